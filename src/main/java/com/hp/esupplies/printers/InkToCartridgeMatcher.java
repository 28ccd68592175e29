/*
 * Translates printer ink information into catalog supply colors so that ink levels reported by a
 * printer can be compared with catalog cartridges. forInkColor maps the drawable resource id held
 * by a SupplyLevelInfo to a CatalogSupply.Color. flattenToColors reduces a list of catalog
 * supplies to a list of colors, collapsing three-color cartridges into a single TRI_COLOR entry so
 * that the count lines up with one reported ink per cartridge.
 */
package com.hp.esupplies.printers;

import com.hp.esupplies.R;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.supplyState.SupplyLevelInfo;

import java.util.ArrayList;
import java.util.List;

public class InkToCartridgeMatcher {
    private static final boolean DEBUG = false;

    /**
     * Resource ids listed together share a color, and any id not listed yields UNKNOWN, so every
     * input gets a non-null result.
     */
    private static CatalogSupply.Color forInkColor(int color) {
        CatalogSupply.Color toreturn = CatalogSupply.Color.UNKNOWN;
        switch (color) {
            // TODO: deal with triple
            case R.drawable.card_dg_selected:
            case R.drawable.card_gn_selected:
                toreturn = CatalogSupply.Color.TRI_COLOR;
                break;
            case R.drawable.bg_hp_button_primary:
                toreturn = CatalogSupply.Color.CYAN;
                break;
            case R.drawable.bg_hp_button_secondary:
            case R.drawable.bg_popup:
                toreturn = CatalogSupply.Color.MAGENTA;
                break;
            case R.drawable.bg_hp_edittext:
                toreturn = CatalogSupply.Color.YELLOW;
                break;
            case R.drawable.bg_hp_white_button:
                toreturn = CatalogSupply.Color.BLACK;
                break;
            case R.drawable.bg_selectaprinter_tab:
                toreturn = CatalogSupply.Color.BLUE;
                break;
            case R.drawable.bg_selectaprinter_tab_pressed:
                toreturn = CatalogSupply.Color.CYAN_LIGHT;
                break;
            case R.drawable.bg_subheader_cmy:
                toreturn = CatalogSupply.Color.MAGENTA_LIGHT;
                break;
            case R.drawable.btn_target_default:
                toreturn = CatalogSupply.Color.GRAY;
                break;
            case R.drawable.btn_target_disabled:
                toreturn = CatalogSupply.Color.GRAY_LIGHT;
                break;
            case R.drawable.btn_target_pressed:
            case R.drawable.card_g_default:
                toreturn = CatalogSupply.Color.PHOTO;
                break;
            default:
                toreturn = CatalogSupply.Color.UNKNOWN;
        }
        return toreturn;
    }

    /**
     * Only the color id is used, and reading it means sli must not be null.
     */
    public static CatalogSupply.Color forInkColor(SupplyLevelInfo sli) {
        return forInkColor(sli.getColorId());
    }

    /**
     * Supplies with a null quantity array, or whose color count differs from the quantity length,
     * add nothing. Example: [BLACK] with quantity [1], then [CYAN, MAGENTA, YELLOW] with quantity
     * [1,1,1], then [BLACK] again gives [BLACK, TRI_COLOR].
     */
    public static List<CatalogSupply.Color> flattenToColors(List<CatalogSupply> compCatalogSupplies) {
        List<CatalogSupply.Color> result = new ArrayList<>();

        for (CatalogSupply cs : compCatalogSupplies) {
            // only supplies with one quantity entry per color are considered
            if (cs.quantity() != null && cs.colors().size() == cs.quantity().length) {

                // TODO: There should be a check for the entire thing to be tri-color
                if (cs.colors().size() == 3 && cs.quantity().length == 3) {
                    // can't provide three individual colors here, as then the number of ink blobs will not match
                    // the number of colors.  Will treat it as a 'tri-color' and make it match later.
                    result.add(CatalogSupply.Color.TRI_COLOR);
                } else {
                    for (CatalogSupply.Color color : cs.colors()) {
                        // The duplicate check covers only individual colors; each three-color
                        // supply appends its own TRI_COLOR, so two such supplies yield TRI_COLOR
                        // twice.
                        if (!result.contains(color)) {
                            result.add(color);
                        }
                    }
                }
            }
        }

        return result;
    }
}
