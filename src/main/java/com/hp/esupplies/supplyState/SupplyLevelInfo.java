/*
 * Holds one printer supply's reported name, color string, type and low/high/current levels, and
 * derives display data from them. The public constructor trims the name and clamps the levels. The
 * package-private JSON constructor and getJSONRepresentation carry the six stored values under
 * fixed keys. On first use, getColorId, getSupplyColors and getHumanReadableName call
 * parseSupplyName, which finds the first known color phrase in the name and fills transient
 * prefix, color part, suffix and color id fields. The color id is then the key for the localizer
 * lookup and for the per-scheme IPP color strings, which are decoded into RGB ints and cached.
 */
package com.hp.esupplies.supplyState;

import android.graphics.Color;
import android.util.SparseArray;

import com.hp.esupplies.R;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the six final fields are serialized; every derived field is transient, so after
 * deserialization the caches start as null and are rebuilt on first access.
 */
public class SupplyLevelInfo implements Serializable {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -5179261939749465666L;

    /**
     * Keys are lower-case, so lookups must lower-case their input first, as getColorId does;
     * spelling variants with hyphen or space map to the same drawable id, which then serves as the
     * color id.
     */
    static final private Map<String, Integer> kCOLOR_NAME_MAP;
    /**
     * Words compared in lower case and dropped from the name prefix and suffix, so "Ink Cartridge"
     * after the color contributes nothing to the display name.
     */
    static final private Set<String> kNAME_WORDS_TO_REMOVE;

    static {
        kCOLOR_NAME_MAP = new HashMap<String, Integer>();
        kCOLOR_NAME_MAP.put("cyan", R.drawable.bg_hp_button_primary);
        kCOLOR_NAME_MAP.put("magenta", R.drawable.bg_hp_button_secondary);
        kCOLOR_NAME_MAP.put("yellow", R.drawable.bg_hp_edittext);
        kCOLOR_NAME_MAP.put("black", R.drawable.bg_hp_white_button);
        kCOLOR_NAME_MAP.put("red", R.drawable.bg_popup);
        kCOLOR_NAME_MAP.put("green", R.drawable.bg_popup_no_padding);
        kCOLOR_NAME_MAP.put("blue", R.drawable.bg_selectaprinter_tab);
        kCOLOR_NAME_MAP.put("orange", R.drawable.border_cartridge_list);
        kCOLOR_NAME_MAP.put("gray", R.drawable.btn_target_default);
        kCOLOR_NAME_MAP.put("violet", R.drawable.card_c_default);
        kCOLOR_NAME_MAP.put("gold", R.drawable.card_c_selected);
        kCOLOR_NAME_MAP.put("silver", R.drawable.card_cmb_selected);
        kCOLOR_NAME_MAP.put("bronze", R.drawable.card_cmy_default);
        kCOLOR_NAME_MAP.put("light-cyan", R.drawable.bg_selectaprinter_tab_pressed);
        kCOLOR_NAME_MAP.put("light cyan", R.drawable.bg_selectaprinter_tab_pressed);
        kCOLOR_NAME_MAP.put("light-magenta", R.drawable.bg_subheader_cmy);
        kCOLOR_NAME_MAP.put("light magenta", R.drawable.bg_subheader_cmy);
        kCOLOR_NAME_MAP.put("photo-black", R.drawable.card_g_default);
        kCOLOR_NAME_MAP.put("photo black", R.drawable.card_g_default);
        kCOLOR_NAME_MAP.put("matte-black", R.drawable.btn_target_selected);
        kCOLOR_NAME_MAP.put("matte black", R.drawable.btn_target_selected);
        kCOLOR_NAME_MAP.put("light-gray", R.drawable.btn_target_disabled);
        kCOLOR_NAME_MAP.put("light gray", R.drawable.btn_target_disabled);
        kCOLOR_NAME_MAP.put("dark-gray", R.drawable.card_b_default);
        kCOLOR_NAME_MAP.put("dark gray", R.drawable.card_b_default);
        kCOLOR_NAME_MAP.put("gloss-enhancer", R.drawable.card_b_selected);
        kCOLOR_NAME_MAP.put("gloss enhancer", R.drawable.card_b_selected);
        kCOLOR_NAME_MAP.put("metallic-red", R.drawable.card_cmy_selected);
        kCOLOR_NAME_MAP.put("metallic red", R.drawable.card_cmy_selected);
        kCOLOR_NAME_MAP.put("black-cyan-magenta", R.drawable.card_g_default);
        kCOLOR_NAME_MAP.put("cyan-magenta-black", R.drawable.card_g_default);
        kCOLOR_NAME_MAP.put("photo", R.drawable.card_g_default);
        kCOLOR_NAME_MAP.put("cyan-magenta-yellow", R.drawable.card_dg_selected);
        kCOLOR_NAME_MAP.put("tri-color", R.drawable.card_dg_selected);
        kCOLOR_NAME_MAP.put("tri color", R.drawable.card_dg_selected);
        kCOLOR_NAME_MAP.put("tricolor", R.drawable.card_dg_selected);
        kCOLOR_NAME_MAP.put("cyan-magenta-blue", R.drawable.card_gn_selected);
        kCOLOR_NAME_MAP.put("photo-blue", R.drawable.card_gn_selected);
        kCOLOR_NAME_MAP.put("photo blue", R.drawable.card_gn_selected);
        kCOLOR_NAME_MAP.put("blue photo", R.drawable.card_gn_selected);
        kCOLOR_NAME_MAP.put("blue-photo", R.drawable.card_gn_selected);
        kCOLOR_NAME_MAP.put("black-gray-light gray", R.drawable.card_g_selected);
        kCOLOR_NAME_MAP.put("gray-photo", R.drawable.card_g_selected);
        kCOLOR_NAME_MAP.put("gray photo", R.drawable.card_g_selected);
        kCOLOR_NAME_MAP.put("photo-gray", R.drawable.card_g_selected);
        kCOLOR_NAME_MAP.put("photo gray", R.drawable.card_g_selected);
        kCOLOR_NAME_MAP.put("unknown", R.drawable.card_ic_selected);
    }

    /**
     * parseSupplyName stops at the first entry found anywhere in the name, so compound and
     * qualified names must stay before their single-word parts: with "cyan" listed before "light
     * cyan", the name "light cyan" would match "cyan" and get the plain cyan id.
     */
    static final private String[] kKNOWN_COLORS = new String[] {
            "black-cyan-magenta",
            "cyan-magenta-black",
            "black-gray-light gray",

            "cyan-magenta-blue",
            "cyan-magenta-yellow",

            "photo-blue",
            "photo blue",
            "blue-photo",
            "blue photo",
            "photo-gray",
            "photo gray",
            "gray-photo",
            "gray photo",

            "tri-color",
            "tri color",
            "tricolor",

            "light cyan",
            "light-cyan",
            "light magenta",
            "light-magenta",
            "light gray",
            "light-gray",
            "photo black",
            "photo-black",
            "matte black",
            "matte-black",
            "dark gray",
            "dark-gray",
            "gloss enhancer",
            "gloss-enhancer",
            "metallic red",
            "metallic-red",

            "cyan",
            "magenta",
            "yellow",
            "black",
            "red",
            "green",
            "blue",
            "orange",
            "gray",
            "violet",
            "gold",
            "silver",
            "bronze",

            "photo",

            // Supposed to be the last option (if no one matches)
            "unknown"
    };

    /**
     * Keyed by color id from kCOLOR_NAME_MAP; each value is an IPP marker-colors string of one or
     * more "#RRGGBB" groups that overrides the color string the supply reported.
     */
    static private SparseArray<String>    kDARK_COLORS_ADJUSTMENT_MAP;
    static private SparseArray<String>    kLIGHT_COLORS_ADJUSTMENT_MAP;

    static {
        kNAME_WORDS_TO_REMOVE = new HashSet<String>();
        kNAME_WORDS_TO_REMOVE.add("ink");
        kNAME_WORDS_TO_REMOVE.add("cartridge");
        kNAME_WORDS_TO_REMOVE.add("supply");
        kNAME_WORDS_TO_REMOVE.add("toner");

        // Ids absent here, such as photo black or black, fall back to the supply's own reported
        // color string in the dark scheme.
        kDARK_COLORS_ADJUSTMENT_MAP = new SparseArray<String>();
        kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_hp_button_primary,"#3aaded"); //Color Cyan
        kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_hp_button_secondary,"#e7008c"); //Color Magenta
        kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_hp_edittext,"#fae72b"); //Color Yellow
        kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.card_dg_selected,"#00aeef#ed0a90#ffde00");// "Tri-Color"
        kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_selectaprinter_tab_pressed,"#8adbfd");  // "Light Cyan"
        kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_subheader_cmy,"#fc77d0"); // "Light Magenta"
        kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.btn_target_default,"#505050"); // "Gray"
        kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.btn_target_disabled,"#646464"); // Light Gray
        kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.card_b_default,"#3c3c3c"); //Dark Gray


        // Covers the dark-scheme ids plus the black variants; the grays are listed with different
        // values from the dark map.
        kLIGHT_COLORS_ADJUSTMENT_MAP = new SparseArray<String>();
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_hp_button_primary,"#3aaded"); //Color Cyan
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_hp_button_secondary,"#e7008c"); //Color Magenta
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_hp_edittext,"#fae72b"); //Color Yellow
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.card_dg_selected,"#00aeef#ed0a90#ffde00");// "Tri-Color"
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_selectaprinter_tab_pressed,"#8adbfd");  // "Light Cyan"
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_subheader_cmy,"#fc77d0"); // "Light Magenta"
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.btn_target_default,"#646464"); // Gray
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.btn_target_disabled,"#7F7F7F"); // Light Gray
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.card_b_default,"#505050"); // Dark Gray
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.card_g_default,"#3c3c3c"); // Photo Black
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.btn_target_selected,"#303030"); // Matte Black
        kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_hp_white_button,"#1f1f1f"); // Black

    }

    /**
     * Lazy caches filled by parseSupplyName, getSupplyColors and getHumanReadableName; null means
     * not yet computed.
     */
    private transient String fHumanReadableName = null;

    private transient String    fNamePrefix         = null;
    private transient Integer   fColorId            = null;
    private transient String    fNameSuffix         = null;
    private transient String    fNameColorPart      = null;
    private transient int[]     fSupplyColors       = null;

    /* Shared */
    private final String        fSupplyName;
    /**
     * Levels keep the clamping done by the public constructor; the JSON constructor stores them as
     * read.
     */
    private final String        fSupplyColorName;
    private final String        fSupplyType;
    private final int           fHighLevel;
    private final int           fLowLevel;
    private final int           fCurrentLevel;

    public SupplyLevelInfo(String aSupplyName, String aColorName, String aSupplyType,
                           int aLowLevel, int aHighLevel, int aCurrentLevel) {
        // Trailing control or punctuation characters are cut here, before the name is ever parsed
        // or serialized.
        fSupplyName         = removeNonPrintableSuffix(aSupplyName);
        fSupplyColorName    = aColorName;
        fSupplyType         = aSupplyType;
        // A non-positive high level becomes 100, so the high level is always positive on this
        // path; e.g. 0 becomes 100.
        fHighLevel          = aHighLevel > 0 ? aHighLevel : 100;
        // Uses the already corrected fHighLevel: low 120 with high 100 becomes 0, which keeps low
        // strictly below high.
        fLowLevel           = aLowLevel >= fHighLevel ? 0 : aLowLevel;
        // Only the top is clamped: current 150 with high 100 becomes 100, while a current below
        // the low level, even a negative one, is kept.
        fCurrentLevel       = aCurrentLevel >= fHighLevel ? fHighLevel : aCurrentLevel;
    }

    /* ------------------------- Serialization -------------------------------- */
    SupplyLevelInfo(JSONObject anObject) throws JSONException  {
        // Values are read as stored, with no trimming or clamping; a missing key or non-integer
        // level makes the org.json getters throw JSONException.
        if (anObject == null)
            throw new JSONException("");

        fSupplyName         = anObject.getString ("Name");
        fSupplyType         = anObject.getString("Type");
        fSupplyColorName    = anObject.getString("Color");
        fLowLevel           = anObject.getInt("LowLevel");
        fHighLevel          = anObject.getInt("HighLevel");
        fCurrentLevel       = anObject.getInt("CurrentLevel");
    }

    /**
     * Accepts exactly one "#RRGGBB" group (seven characters); any other length or a parse failure
     * gives null, since Color.parseColor's exception is swallowed.
     */
    private static Integer colorWithIPPHexRGBComponents(String aRGBComponents) {
        Integer theResult = null;
        if (aRGBComponents != null && 7 == aRGBComponents.length()) {
            try {
                theResult = Color.parseColor(aRGBComponents);
            } catch (Exception anException) {
            }
        }
        return theResult;
    }

    /*
     * IPP Format example: "#FF0000#00FF00#0000FF"
     */
    private static int[] colorsWithIPPMarkerColorsString(String anIPPColors) {
        int[] theResult = null;
        if (anIPPColors != null && anIPPColors.length() != 0) {
            // Example: "#00aeef#ed0a90#ffde00" becomes "#00AEEF#ED0A90#FFDE00", and split on "#"
            // gives "", "00AEEF", "ED0A90", "FFDE00".
            String theUpperCaseColors = anIPPColors.trim().toUpperCase(Locale.US);
            if (theUpperCaseColors.charAt(0) == '#') {
                String[] theRGBValues = theUpperCaseColors.split("#");
                // The empty token before the leading '#' is skipped, so the array has one slot per
                // color: three in the example.
                theResult = new int [theRGBValues.length -1];

                for (int i = 1; i < theRGBValues.length; i++) {
                    Integer theColorValue = colorWithIPPHexRGBComponents("#" + theRGBValues[i]);
                    // One bad group discards the whole result, so callers get either every color
                    // or null.
                    if (theColorValue == null) {
                        Logger.trace("Cannot create Color from string: +", theRGBValues[i]);
                        theResult = null;
                        break;
                    }
                    theResult[i - 1] = theColorValue;
                }
            } else {
                // A string not starting with '#' yields null, which getSupplyColors returns
                // unchanged.
                Logger.trace("Incorrect marker-colors string: +", theUpperCaseColors);
            }
        }
        return theResult;
    }

    /**
     * Returns 0 for any name not in kCOLOR_NAME_MAP; the argument must be non-null.
     */
    private static Integer getColorId (String aColor) {
        Integer theMappedColor = kCOLOR_NAME_MAP.get(aColor.toLowerCase(Locale.US));
        if (theMappedColor == null)
            theMappedColor = 0;
        return theMappedColor;
    }

    /**
     * Splits on single spaces and drops empty pieces and filler words, rejoining with one space: "
     * XL Ink" gives "XL", and "ink cartridge" gives an empty string.
     */
    private static String formatHumanReadableName(String aName) {
        String theFormattedName = null;
        if (aName != null) {
            String[] theNameParts = aName.split(" ");

            if (theNameParts.length != 0) {
                StringBuilder theFormattedNameBuilder = new StringBuilder();
                for (String thePart : theNameParts) {
                    if (thePart.length() > 0) {
                        String theLowerCasePart = thePart.toLowerCase(Locale.US);
                        if (!kNAME_WORDS_TO_REMOVE.contains(theLowerCasePart)) {
                            if (theFormattedNameBuilder.length() > 0)
                                theFormattedNameBuilder.append(" ");
                            theFormattedNameBuilder.append(thePart);
                        }
                    }
                }

                if (theFormattedNameBuilder.capacity() != 0) {
                    theFormattedName = theFormattedNameBuilder.toString();
                }
            }
        }
        return theFormattedName;
    }

    /*
     * Supply names may end with non-printable characters. Trim every trailing
     * character that is not a letter or digit.
     */
    private static String removeNonPrintableSuffix(String aName) {

        // Scans backwards from the last character until a letter or digit is found. Example:
        // "Cyan" followed by a newline and a NUL starts at limit 6, steps past both, stops at 'n'
        // with limit 4, and returns "Cyan". A name with no letter or digit drops to limit 0 and
        // becomes "". Null and empty names are returned unchanged.
        final String theName = aName;

        final int theNameLength = theName != null ? theName.length() : 0;

        if (aName != null && aName.length() != 0) {
            int thePrintableSymbolsLimit = theNameLength;
            do {
                char theCharacter = theName.charAt(thePrintableSymbolsLimit - 1);
                if (Character.isLetterOrDigit(theCharacter))
                    break;
            } while (--thePrintableSymbolsLimit > 0);

            if (thePrintableSymbolsLimit != theNameLength) {
                aName = theName.substring(0, thePrintableSymbolsLimit);
            }

        }

        return aName;
    }


    /* ------------------------- Public --------------------------------------- */
    public String getSupplyName() {
        return fSupplyName;
    }

    public String getSupplyColorName() {
        return fSupplyColorName;
    }

    public String getSupplyType() {
        return fSupplyType;
    }

    public int getLowLevel() {
        return fLowLevel;
    }

    public int getColorId () {
        // Worked out on first use like the other name-derived parts; 0 for an empty name.
        if (fColorId == null)
            parseSupplyName();
        return fColorId != null ? fColorId : 0;
    }

    public int getHighLevel() {
        return fHighLevel;
    }

    public int getCurrentLevel() {
        return fCurrentLevel;
    }

    public int[] getSupplyColors(ColorScheme aScheme) {
        // Computed once; a later call with the other scheme gets the cached array from the first
        // call, while a null result is retried on each call.
        if (fSupplyColors == null) {
            if (fColorId == null)
                parseSupplyName();

            String theColorName = null;
            // Id 0 means no known color was found or the name was empty, so the scheme maps are
            // skipped and the reported color string is used.
            int theKey = fColorId != null ? fColorId : 0;
            if (theKey != 0) {
                SparseArray<String> theMap = aScheme.equals(ColorScheme.kColorSchemeLight) ?
                        kLIGHT_COLORS_ADJUSTMENT_MAP : kDARK_COLORS_ADJUSTMENT_MAP;
                theColorName = theMap.get(theKey);
            }

            // Covers both id 0 and an id the chosen scheme map lacks, e.g. black under the dark
            // scheme.
            if (theColorName == null)
                theColorName = fSupplyColorName;

            fSupplyColors = colorsWithIPPMarkerColorsString(theColorName);

        }
        return fSupplyColors;
    }

    public String getHumanReadableName(ColorNameLocalizer aColorNameLocalizer) {
        // Built once, so the localizer given on the first call decides the name for every later
        // call.
        if (fHumanReadableName == null) {
            if (fColorId == null)
                parseSupplyName();

            aColorNameLocalizer = aColorNameLocalizer == null ? ColorNameLocalizer.DEFAULT : aColorNameLocalizer;

            // When the localizer has no name for the id, the matched phrase from the name is used
            // as written in kKNOWN_COLORS, or the whole supply name if nothing matched.
            String theColorName = aColorNameLocalizer.getLocalizedColorName(fColorId != null ? fColorId : 0);
            if (theColorName == null)
                theColorName = fNameColorPart;

            // Joins prefix, color and suffix with single spaces, skipping empty parts: prefix
            // "XL", color "Light Cyan", empty suffix gives "XL Light Cyan".
            StringBuilder theBuilder = new StringBuilder();
            if (fNamePrefix != null && fNamePrefix.length() > 0)
                theBuilder.append(fNamePrefix);

            if (theColorName != null && theColorName.length() > 0) {
                if (theBuilder.length() > 0)
                    theBuilder.append(' ');
                theBuilder.append(theColorName);
            }
            if (fNameSuffix != null && fNameSuffix.length() > 0) {
                if (theBuilder.length() > 0)
                    theBuilder.append(' ');
                theBuilder.append(fNameSuffix);
            }

            fHumanReadableName = theBuilder.toString();
        }
        return fHumanReadableName;
    }

    /**
     * Writes the same six keys the JSON constructor reads, so an object built here can be read
     * back by it.
     */
    JSONObject getJSONRepresentation() throws JSONException {
        JSONObject theObject = new JSONObject();

        theObject.put("Name", fSupplyName);
        theObject.put("Type", fSupplyType);
        theObject.put("Color", fSupplyColorName);
        theObject.put("LowLevel", fLowLevel);
        theObject.put("HighLevel", fHighLevel);
        theObject.put("CurrentLevel", fCurrentLevel);
        return theObject;
    }

    /* ------------------------- Private -------------------------------------- */

    private void parseSupplyName() {
        // For a null or empty name nothing is set and fColorId stays null, so callers reparse each
        // time and treat the id as 0.
        if (fSupplyName != null && fSupplyName.length() != 0) {
            String theLowerCaseSupplyName = fSupplyName.toLowerCase(Locale.US);
            // Cleared before scanning in case an earlier parse left a prefix or suffix behind.
            fNameColorPart = null;
            fNameSuffix = null;
            fNamePrefix = null;
            for (int i = 0; i < kKNOWN_COLORS.length; i++) {
                String theColor = kKNOWN_COLORS[i];
                // Matches anywhere in the lower-cased name, not only on word boundaries, and the
                // first entry found in kKNOWN_COLORS wins.
                int theIndex = theLowerCaseSupplyName.indexOf(theColor);
                if (theIndex >= 0) {
                    fNameColorPart = theColor;
                    fColorId = SupplyLevelInfo.getColorId(theColor);

                    // Equal lengths with a match mean the name is just the color, so there is no
                    // prefix or suffix. Example: "XL Light Cyan Ink" matches "light cyan" at 3;
                    // the prefix "XL " gives "XL", and the suffix from 13, " Ink", gives "".
                    if (theColor.length() != fSupplyName.length()) {
                        if (theIndex > 0) {
                            fNamePrefix = formatHumanReadableName(fSupplyName.substring(0, theIndex));
                        }
                        // Positions found in the lower-cased copy are used to cut the original
                        // name, keeping its capitalization in the prefix and suffix.
                        int theMaxRange = theIndex + theColor.length();
                        if (theMaxRange < fSupplyName.length()) {
                            fNameSuffix = formatHumanReadableName(fSupplyName.substring(theMaxRange));
                        }
                    }
                    break;
                }
            }

            // With no match, the whole name stands in as the color part and the id becomes 0.
            if (fNameColorPart == null)
                fNameColorPart = fSupplyName;
            if (fColorId == null)
                fColorId = 0;
        }
    }

    /**
     * Chooses between the light and dark adjustment maps in getSupplyColors.
     */
    public enum ColorScheme {kColorSchemeLight, kColorSchemeDark}

    /**
     * Maps a color id, 0 when unknown, to a display name; returning null makes
     * getHumanReadableName fall back to the text matched in the supply name.
     */
    public static interface ColorNameLocalizer {
        ColorNameLocalizer DEFAULT = new ColorNameLocalizer() {
            @Override
            public String getLocalizedColorName(int aColorId) {
                return ColorConstants.getDefaultColorName(aColorId);
            }
        };

        String getLocalizedColorName(int aColorId);
    }

    /**
     * Returns a fraction of the range between low and high, not a value out of 100.
     */
    public float getPercentage() {
        int range = getHighLevel() - getLowLevel();
        int progress = getCurrentLevel() - getLowLevel();
        // Example: low 10, high 110, current 60 gives 50 / 100 = 0.5; a current below the low
        // level gives a negative value.
        float f_progress = ((float) progress) / range;
        return f_progress;
    }

    /**
     * Shows the transient caches as they stand, so fields not yet computed print as null.
     */
    @Override
    public String toString() {
        return "SupplyLevelInfo{" +
                "fSupplyName='" + fSupplyName + '\'' +
                ", fHumanReadableName='" + fHumanReadableName + '\'' +
                ", fNamePrefix='" + fNamePrefix + '\'' +
                ", fColorId=" + fColorId +
                ", fNameSuffix='" + fNameSuffix + '\'' +
                ", fNameColorPart='" + fNameColorPart + '\'' +
                ", fSupplyColorName='" + fSupplyColorName + '\'' +
                ", fSupplyType='" + fSupplyType + '\'' +
                ", fLowLevel=" + fLowLevel +
                ", fHighLevel=" + fHighLevel +
                ", fCurrentLevel=" + fCurrentLevel +
                ", fSupplyColors=" + Arrays.toString(fSupplyColors) +
                '}';
    }
}
