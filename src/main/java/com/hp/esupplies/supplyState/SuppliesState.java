/*
 * Holds one snapshot of supply levels with an optional message, its creation time and the protocol
 * it was read with, and converts it to and from a JSON string with Message, Levels and Date keys.
 * Levels passed to the collection constructors are copied and sorted by color through
 * getSupplyOrder. That method ranks each supply name against the sColorsOrder rules using token
 * counts precomputed in sColorsCount. The JSON constructor keeps levels in stored order and leaves
 * the protocol null, and getJSONRepresentation writes no protocol, so a round trip drops it. A
 * missing or empty level list is stored as null, not as an empty list.
 */
package com.hp.esupplies.supplyState;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the state of a set of supplies at a specific time (e.g. creation date), as well as the
 * protocol used to retrieve the supplies information.
 */
public class SuppliesState implements Serializable {

    private static final long serialVersionUID = -6679725175983614877L;

    /**
     * Rules that provide proper ordering of supplies
     */
    private final static String[] sColorsOrder = {"cyan-magenta-yellow", "tri-color", "tri color",
            "photo-black", "photo black", "matte-black", "matte black", "photo", "magenta", "cyan",
            "yellow", "black", "light-gray", "light gray", "dark-gray", "dark gray",
            "black-cyan-magenta", "cyan-magenta-black", "cyan-magenta-blue", "photo-blue",
            "photo blue", "blue photo", "blue-photo", "black-gray-light gray", "gray-photo",
            "gray photo", "photo-gray", "photo gray", "red", "green", "blue", "orange", "gray",
            "violet", "gold", "silver", "bronze", "light-cyan", "light cyan", "light-magenta",
            "light magenta", "gloss-enhancer", "gloss enhancer", "metallic-red", "metallic red"};

    private static final int[] sColorsCount;

    static {
        sColorsCount = new int[sColorsOrder.length];

        for (int i = 0; i < sColorsOrder.length; i++) {
            // Splits on a space or a hyphen, so "black-gray-light gray" counts 4 tokens and
            // "photo" counts 1; getSupplyOrder uses these counts to prefer the most specific
            // matching rule.
            final String[] theSubcolors = sColorsOrder[i].split("[\\ -]");
            sColorsCount[i] = theSubcolors.length;
        }
    }

    private final List<SupplyLevelInfo> fLevelsInfo;

    private final Date fCreationDate;

    private final String fMessage;

    private final String fProtocol;

    private static final Comparator<? super SupplyLevelInfo> sColorsComparator = new Comparator<SupplyLevelInfo>() {
        @Override
        public int compare(final SupplyLevelInfo aLevel1, final SupplyLevelInfo aLevel2) {
            final int theLevel1Order = getSupplyOrder(aLevel1);
            final int theLevel2Order = getSupplyOrder(aLevel2);

            // Subtraction cannot overflow because every order lies between 0 and
            // sColorsOrder.length + 100.
            return theLevel1Order - theLevel2Order;
        }
    };

    public SuppliesState(final String aMessage, final Collection<? extends SupplyLevelInfo> aLevelsInfo) {
        this(aMessage, aLevelsInfo, null);
    }

    /**
     * @param aProtocol
     *            Protocol used to retrieve the data
     */
    public SuppliesState(final String aMessage, final Collection<? extends SupplyLevelInfo> aLevelsInfo,
            final String aProtocol) {
        super();
        fMessage = aMessage;
        fProtocol = aProtocol;
        if ((aLevelsInfo != null) && !aLevelsInfo.isEmpty()) {
            fLevelsInfo = new LinkedList<SupplyLevelInfo>();
            fLevelsInfo.addAll(aLevelsInfo);
            // Collections.sort is stable, so levels with equal order, such as two names matching
            // no rule, keep their input order.
            Collections.sort(fLevelsInfo, sColorsComparator);
        }
        else {
            // A null or empty collection yields null levels, so callers of getLevelsInfo must
            // check for null.
            fLevelsInfo = null;
        }
        fCreationDate = new Date();
    }

    public SuppliesState(final String aJSONRepresentation) throws JSONException {
        super();
        if (aJSONRepresentation != null) {
            fProtocol = null;
            final JSONObject theObject = new JSONObject(aJSONRepresentation);
            final String theDate = theObject.getString("Date");
            // The date is read with the same SHORT US format that getJSONRepresentation writes;
            // text in any other format fails here and surfaces as a JSONException.
            final DateFormat theDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
            try {
                fCreationDate = theDateFormat.parse(theDate);
            }
            catch (final ParseException theException) {
                throw new JSONException(theException.getMessage());
            }
            // The null fallback keeps a missing Message as null, matching getJSONRepresentation,
            // which writes Message only when it is non-null.
            fMessage = theObject.optString("Message", null);

            List<SupplyLevelInfo> theLevels = null;
            // If the Levels key is missing, getJSONArray throws before theLevels is created and it
            // stays null; if an entry fails midway, the entries before it are kept.
            try {
                final JSONArray theLevelsArray = theObject.getJSONArray("Levels");
                theLevels = new LinkedList<>();
                final int theLength = theLevelsArray.length();
                for (int i = 0; i < theLength; i++) {
                    theLevels.add(new SupplyLevelInfo(theLevelsArray.getJSONObject(i)));
                }
            }
            catch (final JSONException theException) {
                // Levels are optional; keep whatever was parsed so far
            }

            if ((theLevels != null) && !theLevels.isEmpty()) {
                fLevelsInfo = theLevels;
            }
            else {
                fLevelsInfo = null;
            }
        }
        else {
            // Null input has no JSON to read and is reported as a JSONException with an empty
            // message.
            throw new JSONException("");
        }
    }

    public String getJSONRepresentation() throws JSONException {
        final JSONObject theObject = new JSONObject();

        if (fMessage != null) {
            theObject.put("Message", fMessage);
        }

        if ((fLevelsInfo != null) && !fLevelsInfo.isEmpty()) {
            final JSONArray theLevelsArray = new JSONArray();

            for (final SupplyLevelInfo theLevel : fLevelsInfo) {
                theLevelsArray.put(theLevel.getJSONRepresentation());
            }

            theObject.put("Levels", theLevelsArray);
        }

        // The SHORT time format has no seconds, so a date written here and read back by the JSON
        // constructor comes back truncated to the minute.
        final DateFormat theDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
        final String theDate = theDateFormat.format(fCreationDate);

        theObject.put("Date", theDate);

        return theObject.toString();
    }

    public String getMessage() {
        return fMessage;
    }

    public List<SupplyLevelInfo> getLevelsInfo() {
        return fLevelsInfo;
    }

    public Date getCreationDate() {
        return fCreationDate;
    }

    /** @return the protocol */
    public String getProtocol() {
        return fProtocol;
    }

    static private int getSupplyOrder(final SupplyLevelInfo aLevel) {
        final String theName = aLevel.getSupplyName();
        int theIndex;

        if (theName == null) {
            // Null names rank after all others: with 45 rules this gives 145, against 55 for names
            // that match no rule.
            theIndex = sColorsOrder.length + 100;
        }
        else {
            final String theNameLC = theName.toLowerCase(Locale.US);
            theIndex = sColorsOrder.length + 10;

            // Choose the most appropriate ordering rule by selecting the rule matching suppplies
            // name
            // with the highest number of subcomponents.
            // A subcomponent in this case is any word delimited by "-" or spaces (think "tokenized"
            // string.
            // e.g. photo-cyan contains 2 elements: "photo" and "cyan"
            int theMaxCount = 0;
            // Strict > means that among matching rules with equal token counts the earliest wins.
            // Example: "Light Cyan" becomes "light cyan", which contains "cyan" (index 9, 1 token)
            // and "light cyan" (index 38, 2 tokens); 9 is taken first, then 38 replaces it because
            // 2 > 1, so the order is 38.
            for (int i = 0; i < sColorsOrder.length; i++) {
                if (theNameLC.contains(sColorsOrder[i])) {
                    if (sColorsCount[i] > theMaxCount) {
                        theMaxCount = sColorsCount[i];
                        theIndex = i;
                    }
                }
            }
        }
        return theIndex;
    }

    @Override
    public String toString() {
        return "SuppliesState{"
                + "fMessage='" + fMessage + '\''
                + ", fLevelsInfo=" + fLevelsInfo
                + ", fCreationDate=" + fCreationDate
                + ", fProtocol='" + fProtocol + '\''
                + '}';
    }
}
