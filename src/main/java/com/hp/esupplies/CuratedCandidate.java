/*
 * Describes an item that can be shown by name and image and turned into a CuratedPrinter
 * asynchronously through an RxJava Observable. Util.withIdentificator builds a minimal candidate
 * from a single string.
 */
package com.hp.esupplies;

import android.content.Context;

import com.dalmelia.util.BaseActivity;
import com.hp.esupplies.printers.CuratedPrinter;

import rx.Observable;

public interface CuratedCandidate {
    String identificator();

    Observable<CuratedPrinter> promote(BaseActivity base);

    String readableName(Context context);

    String imageUrl(Context context);

    public static class Util {
        /**
         * The string serves as both the identificator and the readable name, and the image URL is
         * a fixed example address. promote returns null rather than an Observable, so callers must
         * check before subscribing.
         */
        public static CuratedCandidate withIdentificator(final String s) {

            return new CuratedCandidate() {
                @Override
                public String identificator() {
                    return s;
                }

                @Override
                public String readableName(Context c) {
                    return s;
                }

                @Override
                public String imageUrl(Context c) {
                    return "http://www.example.com";
                }

                @Override
                public Observable<CuratedPrinter> promote(BaseActivity base) {
                    return null;
                }
            };
        }

    }
}
