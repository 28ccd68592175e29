/*
 * Checks how InkToCartridgeMatcher turns supplies into catalog colours, both from a printer's
 * reported supply names and from catalog supplies parsed out of JSON. The first test passes only a
 * name through forSupply. The other two build a catalog list with supplies() and compare the exact
 * ordered list that flattenToColors returns, so both order and repeats matter.
 */
package com.hp.esupplies.printers;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.network.CatalogSupply.Color;
import com.hp.esupplies.supplyState.SupplyLevelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** From a printer's reported supplies and the catalog's supplies to the colours shown and shopped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InkToCartridgeMatcherTest {

    /**
     * Parses a JSON array of catalog supplies from its UTF-8 bytes with the same CatalogSupply
     * parser, so each test can write its catalog data inline.
     */
    private static List<CatalogSupply> supplies(String json) throws IOException {
        return CatalogSupply.JSONParser.parseCollection(
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static Color forSupply(String name) {
        // Only the first argument, the reported name, varies between calls; the rest of the
        // SupplyLevelInfo is fixed, so each expected colour must come from the name alone.
        return InkToCartridgeMatcher.forInkColor(new SupplyLevelInfo(name, "", "ink", 0, 100, 50));
    }

    @Test
    public void reportedSupplyNamesMapToCatalogColors() {
        assertEquals(Color.BLACK, forSupply("Black Cartridge"));
        assertEquals(Color.TRI_COLOR, forSupply("Tri-color Cartridge"));
        assertEquals(Color.CYAN, forSupply("Cyan Ink"));
        assertEquals(Color.MAGENTA, forSupply("Magenta Toner"));
        assertEquals(Color.YELLOW, forSupply("Yellow Ink"));
        // A name with none of the colour words gives UNKNOWN even though it contains "Toner", the
        // same word that yields MAGENTA in "Magenta Toner".
        assertEquals(Color.UNKNOWN, forSupply("Waste Toner Box"));
    }

    @Test
    public void threeColorSupplyCountsAsTriColorAndColorsAreKeptOnce() throws IOException {
        // Four supplies: A and C are black, B and D are cyan, magenta and yellow together; each
        // has one quantity per colour.
        List<Color> colors = InkToCartridgeMatcher.flattenToColors(supplies("["
                + "{\"sku\":\"A\",\"colors\":[\"black\"],\"quantity\":[1]},"
                + "{\"sku\":\"B\",\"colors\":[\"cyan\",\"magenta\",\"yellow\"],\"quantity\":[1,1,1]},"
                + "{\"sku\":\"C\",\"colors\":[\"black\"],\"quantity\":[2]},"
                + "{\"sku\":\"D\",\"colors\":[\"cyan\",\"magenta\",\"yellow\"],\"quantity\":[1,1,1]}]"));
        // C adds no second BLACK, while B and D each add a TRI_COLOR; the three-colour supplies
        // are not split into CYAN, MAGENTA and YELLOW.
        assertEquals(Arrays.asList(Color.BLACK, Color.TRI_COLOR, Color.TRI_COLOR), colors);
    }

    @Test
    public void suppliesWithoutOneQuantityPerColorAreSkipped() throws IOException {
        // A has no quantity list and B has two colours but one quantity, so neither counts; C has
        // two colours with two quantities.
        List<Color> colors = InkToCartridgeMatcher.flattenToColors(supplies("["
                + "{\"sku\":\"A\",\"colors\":[\"black\"]},"
                + "{\"sku\":\"B\",\"colors\":[\"cyan\",\"magenta\"],\"quantity\":[1]},"
                + "{\"sku\":\"C\",\"colors\":[\"photo\",\"gray\"],\"quantity\":[1,1]}]"));
        // C's two colours come out as two separate entries in their listed order, not merged into
        // one combined colour.
        assertEquals(Arrays.asList(Color.PHOTO, Color.GRAY), colors);
    }
}
