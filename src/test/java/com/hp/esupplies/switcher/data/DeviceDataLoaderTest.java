package com.hp.esupplies.switcher.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hp.printersupplies.NERDCommData;
import com.hp.printersupplies.ShopForSuppliesRequestCreator;
import com.hp.sdd.nerdcomm.devcom2.ConsumablesConfig;
import com.hp.sdd.nerdcomm.devcom2.ShopForSupplies;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.printer.LedmPrinter;

/**
 * DeviceDataLoader against the stand-in printer (LEDM on 127.0.0.1), and the SFSR built from what it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataLoaderTest {

    private LedmPrinter printer;
    private DeviceDataLoader loader;

    @After
    public void tearDown() {
        // Null checks because a test that fails before load leaves the fields unset.
        if (loader != null) {
            loader.destroy();
        }
        if (printer != null) {
            printer.close();
        }
    }

    private NERDCommData load(LedmPrinter.Behaviour behaviour, long timeout) throws Exception {
        printer = LedmPrinter.standard(behaviour).start();
        loader = new DeviceDataLoader(RuntimeEnvironment.getApplication());
        // The timeout is passed straight to loadDeviceData.
        return loader.loadDeviceData("127.0.0.1", timeout);
    }

    @Test
    public void loadsPrinterDataAndBuildsItsSfsr() throws Exception {
        NERDCommData data = load(LedmPrinter.Behaviour.LEDM, 30000);

        assertEquals("HP Stand-in Inkjet", data.productInfo.makeAndModel);
        assertEquals("CN48L1P0QZ", data.productInfo.serialNumber);
        assertEquals("FDP1CN1547AR", data.productInfo.firmwareRevision);
        assertEquals(4, data.consumableList.size());
        assertTrue(ConsumablesConfig.isInkOrToner(data.consumableList.get(2)));
        // The consumable at index 2 is the one that appears as the third Supply in the SFSR below,
        // with the same level 8 and state veryLow.
        assertEquals(8, ConsumablesConfig.getPercentRemaining(data.consumableList.get(2)));
        assertEquals("veryLow", ConsumablesConfig.getLifeStateStatus(data.consumableList.get(2)));
        assertEquals(4, ShopForSupplies.getNumSupplies(ShopForSupplies.getDevice(data.shopForSuppliesData, 0)));
        assertNotNull(data.statusInfo.rawXML);
        assertEquals("HP5F8A10", data.ioConfigDynInfo.hostName);

        // The version "4.2" given here turns up in the request as the referrer
        // "SuSuApp-Android-4.2".
        String sfsr = new ShopForSuppliesRequestCreator(Locale.US).createRequest(data, "4.2");

        Document document = parseXml(sfsr);
        assertEquals("ShopForSuppliesRequest", document.getDocumentElement().getLocalName());
        // "*" matches any namespace, so elements are found by local name alone.
        Element identification = (Element) document.getElementsByTagNameNS("*", "DeviceIdentification").item(0);
        assertEquals("HP Stand-in Inkjet", text(identification, "MakeAndModel"));
        assertEquals("CN48L1P0QZ", text(identification, "SerialNumber"));
        assertEquals("A7F64A", text(identification, "ProductNumber"));
        assertEquals("SuSuApp-Android-4.2", text(document.getDocumentElement(), "Referrer"));
        NodeList supplies = document.getElementsByTagNameNS("*", "Supply");
        assertEquals(4, supplies.getLength());
        Element magenta = (Element) supplies.item(2);
        assertEquals("951", text(magenta, "GloballyUniqueSupplyModelID"));
        assertEquals("3d1e4a06", text(magenta, "GloballyUniqueSupplyID"));
        assertEquals("8", text(magenta, "Level"));
        assertEquals("M", text(magenta, "ConsumableLabelCode"));
        assertEquals("CN051AN", text(magenta, "ProductNumber"));
        assertEquals("veryLow", text(magenta, "ConsumableState"));
        // the device's own documents travel along, as markup
        assertEquals(4, document.getElementsByTagNameNS("*", "DeviceInfoSet").getLength());
        assertEquals(4, document.getElementsByTagNameNS("*", "ConsumableInfo").getLength());
    }

    @Test(expected = TimeoutException.class)
    public void printerThatDoesNotAnswerTimesOut() throws Exception {
        // The silent printer never answers, so the 1500 timeout must run out and raise
        // TimeoutException.
        load(LedmPrinter.Behaviour.SILENT, 1500);
    }

    static Document parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getLocalName and getElementsByTagNameNS; without it,
        // DOM reports null local names.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static String text(Element parent, String localName) {
        // Takes the first matching descendant and trims its text; an absent element ends the test
        // with a NullPointerException.
        return parent.getElementsByTagNameNS("*", localName).item(0).getTextContent().trim();
    }
}
