package com.hp.esupplies.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import com.hp.esupplies.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A supply (cartridge, pack or media) of the catalog, parsed from JSON. Text fields missing
 * from the JSON stay null, a missing color list gives no colors and a missing quantity stays
 * null.
 */
public class CatalogSupply implements Parcelable {

    /**
     * The colors a supply holds. Names are stored as they are (name()), so valueOf reads them
     * back.
     */
    public enum Color {
        BLACK(R.string.color_black),
        CYAN(R.string.color_cyan),
        MAGENTA(R.string.color_magenta),
        YELLOW(R.string.color_yellow),
        BLUE(R.string.color_blue),
        CYAN_LIGHT(R.string.color_cyan_light),
        MAGENTA_LIGHT(R.string.color_magenta_light),
        GRAY(R.string.color_gray),
        GRAY_LIGHT(R.string.color_gray_light),
        PHOTO(R.string.color_photo),
        TRI_COLOR(R.string.color_tri_color),
        MEDIA(R.string.color_media),
        UNKNOWN(R.string.color_unknown);

        private final int mNameRes;

        Color(int nameRes) {
            mNameRes = nameRes;
        }

        public String getColorName(Context ctx) {
            return ctx.getString(mNameRes);
        }

        /**
         * Reads a catalog color name such as "black", "Cyan-Light" or "tri_color". Anything else
         * gives UNKNOWN.
         */
        public static Color fromCatalogName(String name) {
            if (name == null) {
                return UNKNOWN;
            }
            String key = name.trim().toUpperCase(Locale.US).replace('-', '_').replace(' ', '_');
            try {
                return valueOf(key);
            } catch (IllegalArgumentException e) {
                return UNKNOWN;
            }
        }
    }

    /** Capacity values of the catalog. */
    public static final String CAPACITY_HIGH = "high";
    public static final String CAPACITY_STANDARD = "standard";

    private String mSku;
    private String mSelNo;
    private String mName;
    private List<Color> mColors = new ArrayList<Color>();
    private int[] mQuantity;
    private int mYield;
    private String mCapacity;

    public String sku() {
        return mSku;
    }

    /** The number printed on the cartridge, e.g. "61" */
    public String selNo() {
        return mSelNo;
    }

    public String name() {
        return mName;
    }

    public List<Color> colors() {
        return mColors;
    }

    /** One entry per color: how many of that color the supply holds. May be null. */
    public int[] quantity() {
        return mQuantity;
    }

    public boolean isHighCapacity() {
        return CAPACITY_HIGH.equalsIgnoreCase(mCapacity);
    }

    /** "~190 pages", or an empty string when the yield is unknown. */
    public String yieldString(Context ctx) {
        return mYield > 0 ? ctx.getString(R.string.supply_yield_pages, mYield) : "";
    }

    public String getCapacityTitle(Context ctx) {
        return ctx.getString(isHighCapacity() ? R.string.cartridge_yield_high_yield : R.string.cartridge_yield_standard);
    }

    /** The color names joined with " / ", e.g. "Cyan / Magenta / Yellow". */
    public String getColorTitle(Context ctx) {
        StringBuilder sb = new StringBuilder();
        for (Color c : mColors) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append(c.getColorName(ctx));
        }
        return sb.toString();
    }

    /**
     * Ranks two supplies for a cartridge preference (1: high yield, otherwise standard): the
     * one whose capacity fits the preference ranks higher, then the one that prints more
     * pages. A null other ranks lower than any supply.
     *
     * @return positive when this supply ranks higher than other
     */
    public int compareTo(CatalogSupply other, int pref) {
        if (other == null) {
            return 1;
        }
        boolean wantHigh = pref == 1;
        int fit = (isHighCapacity() == wantHigh ? 1 : 0) - (other.isHighCapacity() == wantHigh ? 1 : 0);
        if (fit != 0) {
            return fit;
        }
        return mYield < other.mYield ? -1 : (mYield == other.mYield ? 0 : 1);
    }

    @Override
    public String toString() {
        return "CatalogSupply{" +
                "mSku='" + mSku + '\'' +
                ", mSelNo='" + mSelNo + '\'' +
                ", mName='" + mName + '\'' +
                ", mColors=" + mColors +
                ", mQuantity=" + Arrays.toString(mQuantity) +
                ", mYield=" + mYield +
                ", mCapacity='" + mCapacity + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSku);
        dest.writeString(mSelNo);
        dest.writeString(mName);
        dest.writeInt(mColors.size());
        for (Color c : mColors) {
            dest.writeString(c.name());
        }
        dest.writeIntArray(mQuantity);
        dest.writeInt(mYield);
        dest.writeString(mCapacity);
    }

    public static final Creator<CatalogSupply> CREATOR = new Creator<CatalogSupply>() {
        @Override
        public CatalogSupply createFromParcel(Parcel in) {
            CatalogSupply cs = new CatalogSupply();
            cs.mSku = in.readString();
            cs.mSelNo = in.readString();
            cs.mName = in.readString();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                cs.mColors.add(Color.valueOf(in.readString()));
            }
            cs.mQuantity = in.createIntArray();
            cs.mYield = in.readInt();
            cs.mCapacity = in.readString();
            return cs;
        }

        @Override
        public CatalogSupply[] newArray(int size) {
            return new CatalogSupply[size];
        }
    };

    /**
     * Utility to parse catalog supplies from json
     */
    public static class JSONParser {

        /**
         * Parses a json array of supplies, e.g.
         * [{"sku":"CH561WN","selNo":"61","name":"...","colors":["black"],"quantity":[1],
         * "yield":190,"capacity":"standard"}]. The stream is left open: callers may still read
         * or close it.
         */
        public static List<CatalogSupply> parseCollection(final InputStream in) throws IOException {
            final ArrayList<CatalogSupply> toret = new ArrayList<CatalogSupply>();
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            reader.beginArray();
            while (reader.hasNext()) {
                toret.add(parse(reader));
            }
            reader.endArray();
            return toret;
        }

        private static CatalogSupply parse(final JsonReader reader) throws IOException {
            final CatalogSupply toret = new CatalogSupply();
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else if (name.equals("sku")) {
                    toret.mSku = reader.nextString();
                } else if (name.equals("selNo")) {
                    toret.mSelNo = reader.nextString();
                } else if (name.equals("name")) {
                    toret.mName = reader.nextString();
                } else if (name.equals("colors")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        toret.mColors.add(Color.fromCatalogName(reader.nextString()));
                    }
                    reader.endArray();
                } else if (name.equals("quantity")) {
                    List<Integer> q = new ArrayList<Integer>();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        q.add(reader.nextInt());
                    }
                    reader.endArray();
                    toret.mQuantity = new int[q.size()];
                    for (int i = 0; i < q.size(); i++) {
                        toret.mQuantity[i] = q.get(i);
                    }
                } else if (name.equals("yield")) {
                    toret.mYield = reader.nextInt();
                } else if (name.equals("capacity")) {
                    toret.mCapacity = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            toret.mColors = Collections.unmodifiableList(toret.mColors);
            return toret;
        }
    }
}
