package com.hp.esupplies.network;

import android.content.Context;
import android.util.JsonReader;

import com.dalmelia.util.BaseActivity;
import com.hp.esupplies.CuratedCandidate;
import com.hp.esupplies.R;
import com.hp.esupplies.printers.CuratedPrinter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

/**
 * A catalog entry parsed from JSON. Text fields missing from the JSON stay "unknown", while sku
 * and the image URLs stay null.
 */
public class CatalogPrinter implements CuratedCandidate {

    private String mCategory = "unknown";

    private String mSeries = "unknown";

    private String mModelNumber = "unknown";

    private String mModelName = "unknown";

    private URL mImageUrl = null;

    private URL mBigImageUrl = null;

    private URL mSmallImageUrl = null;

    private String mSku = null;

    private String mProductIdentifier = "unknown";
    
    private boolean mIsRegionalized = false;

    public String category() {
        return mCategory;
    }

    public String series() {
        return mSeries;
    }

    /**
     * Same as {@link #modelName()}
     */
    public String displayName() {
        return modelName();
    }

    public String modelNumber() {
        return mModelNumber;
    }

    public String modelName() {
        return mModelName;
    }

    /**
     * Image url
     */
    public URL imageUrl() {
        return mImageUrl;
    }

    /**
     * @return The big image url, or {@link #imageUrl()} when none was given
     */
    public URL bigImageUrl() {
        return mBigImageUrl != null ? mBigImageUrl : mImageUrl;
    }

    /**
     * @return The small image url, or {@link #imageUrl()} when none was given
     */
    public URL smallImageUrl() {
        return mSmallImageUrl != null ? mSmallImageUrl : mImageUrl;
    }

    /**
     * SKU is used as the unique key for products, see {@link #identificator()}.
     */
    public String sku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "CatalogPrinter{" +
                "mCategory='" + mCategory + '\'' +
                ", mSeries='" + mSeries + '\'' +
                ", mModelNumber='" + mModelNumber + '\'' +
                ", mProductIdentifier='" + mProductIdentifier + '\'' +
                ", mIsRegionalized=" + mIsRegionalized +
                ", mModelName='" + mModelName + '\'' +
                ", mImageUrl=" + mImageUrl +
                ", mSku='" + mSku + '\'' +
                '}';
    }
    
    @Override
    public String identificator() {
        return sku();
    }

    @Override
    public String readableName(Context ctx) {
        return displayName();
    }

    @Override
    public String imageUrl(Context ctx) {
        // Falls back to the main image URL, and to an empty string when neither is set.
        return smallImageUrl() != null ? smallImageUrl().toString() : "";
    }

    @Override
    public Observable<CuratedPrinter> promote(final BaseActivity ctx) {
        // Nothing is built until subscription. Each subscriber gets a new CuratedPrinter, emitted
        // once synchronously and followed by completion.
        Observable<CuratedPrinter> observable = Observable.create(new Observable.OnSubscribeFunc<CuratedPrinter>() {
            @Override
            public Subscription onSubscribe(Observer<? super CuratedPrinter> observer) {
                CuratedPrinter curatedPrinter = new CuratedPrinter(CatalogPrinter.this);
                curatedPrinter.setFriendlyName(ctx.getString(R.string.my) + " " + displayName());
                observer.onNext(curatedPrinter);
                observer.onCompleted();
                return Subscriptions.empty();
            }
        });
        return observable;
    }
    
    /**
     * Utility to parse catalog printers from json
     */
    public static class JSONParser {

        /**
         * Parses a json document of categories, each holding series of printers
         * 
         * @param in The json to parse
         * @return The printers found in the json
         * @throws IOException
         */
        public static List<CatalogPrinter> parseCollection(final InputStream in) throws IOException {

            final ArrayList<CatalogPrinter> toret = new ArrayList<CatalogPrinter>();

            // Expected shape: {"Inkjet": {"SeriesA": [{...}, {...}]}} yields two printers with
            // category "Inkjet" and series "SeriesA".
            JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(in, "UTF-8")));
            try {
                CatalogPrinter cp;
                String category;
                // In the root of this document there are categories
                reader.beginObject();
                while (reader.hasNext()) {
                    // For every category there are series
                    category = reader.nextName();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String series = reader.nextName();
                        // Under series there are an array of printers
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // finally a printer
                            cp = parse(reader, category, series);
                            toret.add(cp);
                        }
                        reader.endArray();

                    }
                    reader.endObject();
                }

                reader.endObject();
            } finally {
                // Closing the reader also closes the wrapped input stream, on success and on
                // failure.
                reader.close();
            }
            return toret;
        }

        /**
         * Parses a singularly object from the reader, only consuming the next object from the
         * reader. Note, that the caller should provide the category and series of the object
         * 
         * @param reader The JSON reader positioned at the beggining of a the module object
         * @param category The category name
         * @param series The series name
         * @return A representaton of a printer, except for the category and series that are
         *         artificially created
         * @throws IOException
         */
        private static CatalogPrinter parse(final JsonReader reader, final String category,
                final String series) throws IOException {
            reader.beginObject();

            // The caller-given category and series replace the "unknown" defaults, even when they
            // are null.
            final CatalogPrinter toret = new CatalogPrinter();
            toret.mCategory = category;
            toret.mSeries = series;

            while (reader.hasNext()) {
                final String name = reader.nextName();
                if (name.equals("modelNumber")) {
                    toret.mModelNumber = reader.nextString();
                } else if (name.equals("regionalised")) {
                    // The value is read as a string. "true" in any letter case gives true, and any
                    // other text gives false.
                    toret.mIsRegionalized = Boolean.parseBoolean(reader.nextString());
                } else if (name.equals("modelName")) {
                    toret.mModelName = reader.nextString();
                } else if (name.equals("sku")) {
                    toret.mSku = reader.nextString();
                } else if ("productIdentifier".equals(name)) {
                    toret.mProductIdentifier = reader.nextString();
                } else if (name.equals("imageUrl")) {
                    try {
                        // nextString() consumes the value before the URL constructor can throw, so
                        // the reader stays in step and the field keeps null.
                        toret.mImageUrl = new URL(reader.nextString());
                    } catch (MalformedURLException exc) {
                        // mImageUrl = null
                    }
                } else if (name.equals("imageUrl1")) {
                    try {
                        toret.mBigImageUrl = new URL(reader.nextString());
                    } catch (MalformedURLException exc) {
                        // mBigImageUrl = null
                    }
                } else if (name.equals("imageUrl2")) {
                    try {
                        toret.mSmallImageUrl = new URL(reader.nextString());
                    } catch (MalformedURLException exc) {
                        // mSmallImageUrl = null
                    }
                } else {
                    try {
                        reader.skipValue();
                    } catch (RuntimeException exc) {
                        // Failures while skipping unknown values are ignored
                    }
                }
            }
            reader.endObject();
            return toret;
        }

        /**
         * Parses the json of a particular printer
         * 
         * @param in The json to parse
         * @return A representation of the printer
         * @throws IOException
         */
        public static CatalogPrinter parse(final InputStream in) throws IOException {

            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            try {
                // A single printer carries no category or series, so both become null instead of
                // "unknown".
                return parse(reader, null, null);
            } finally {
                reader.close();
            }
        }
    }

}
