/*
 * Scores how closely candidate model names resemble one target model name, given as an already
 * parsed ModelNameInfo. The constructor splits the target's model index into a letter prefix, a
 * number and a suffix once. matchModelName then parses each candidate with a pooled ModelNameInfo,
 * and matchModelInfo combines index, family, color and leftover-word checks into an integer where
 * 0 means no match. A matching index adds 100, an exact number adds 1, a color match adds 5, and
 * shared substrings add their length.
 */
package com.hp.esupplies.printers;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class ModelNameMatcher
{
    private final ModelNameInfo mModelNameInfo;
    private boolean mRequireColorMatch = false;

    private String mModelIndexPrefix = null;
    private int mModelIndexValue = 0;
    private String mModelIndexSuffix = null;
    private int mModelIndexToleranceDivider = 0;

    ModelNameMatcher(ModelNameInfo aModelNameInfo)
    {
        mModelNameInfo = aModelNameInfo;

        String theFamilyName = mModelNameInfo.familyName();

        // Only LaserJet targets treat a color mismatch as disqualifying.
        mRequireColorMatch = (theFamilyName != null) ? mModelNameInfo.familyName().equalsIgnoreCase("laserjet") : false;


        AtomicReference<String> theIndexPrefix = new AtomicReference<>();
        AtomicInteger theIndexValue = new AtomicInteger();
        AtomicReference<String> theIndexSuffix = new AtomicReference<>();

        if (splitModelIndex(aModelNameInfo.modelIndex(), theIndexPrefix, theIndexValue, theIndexSuffix))
        {
            mModelIndexPrefix = theIndexPrefix.get();
            mModelIndexValue = theIndexValue.get();
            mModelIndexSuffix = theIndexSuffix.get();
            // The divider groups numbers for comparison: values of 1000 and up compare by
            // hundreds, 100 to 999 by tens, and values below 100 exactly. Example: a target of
            // 8600 with divider 100 accepts 8610 (86 on both sides) but not 8700.
            mModelIndexToleranceDivider = 1;

            if (mModelIndexValue >= 1000)
            {
                mModelIndexToleranceDivider = 100;
            }
            else
            {
                if (mModelIndexValue >= 100)
                {
                    mModelIndexToleranceDivider = 10;
                }
            }
        }
    }

    /**
     * Splits an index into its leading non-digits, its first run of digits and the rest, passing
     * them back through the atomic holders used as out-parameters. Example: "m1132mfp" gives
     * prefix "m", value 1132 and suffix "mfp". An absent part leaves its holder unchanged (null,
     * or 0 for the value), and any non-empty index returns true, even one with no digits.
     */
    private static boolean splitModelIndex(String aModelIndex, AtomicReference<String> aPrefix, AtomicInteger aValue, AtomicReference<String> aSuffix)
    {
        boolean aResult = false;

        if (aModelIndex != null)
        {
            int theLength = aModelIndex.length();

            if (theLength != 0)
            {
                char theCharacter;
                int theIndex;

                for (theIndex = 0; theIndex < theLength; ++theIndex)
                {
                    theCharacter = aModelIndex.charAt(theIndex);

                    if (Character.isDigit(theCharacter))
                    {
                        break;
                    }
                }

                if (theIndex > 0)
                {
                    aPrefix.set(aModelIndex.substring(0, theIndex));
                }

                int theStartIndex = theIndex;

                for (; theIndex < theLength; ++theIndex)
                {
                    theCharacter = aModelIndex.charAt(theIndex);

                    if (!Character.isDigit(theCharacter))
                    {
                        break;
                    }
                }

                if (theIndex > theStartIndex)
                {
                    String theValue = aModelIndex.substring(theStartIndex, theIndex);

                    aValue.set(Integer.parseInt(theValue));
                }

                if (theIndex < theLength)
                {
                    aSuffix.set(aModelIndex.substring(theIndex));
                }

                aResult = true;
            }
        }

        return aResult;
    }

    /**
     * The parsed candidate is released right after scoring, so nothing from it may be kept; null
     * or empty names score 0 without parsing.
     */
    int matchModelName(String aModelName)
    {
        int aResult;

        if (TextUtils.isEmpty(aModelName))
        {
            aResult = 0;
        }
        else
        {
            ModelNameInfo theModelInfo = ModelNameInfo.obtain().init(aModelName);

            aResult = matchModelInfo(theModelInfo);
            theModelInfo.release();
        }

        return aResult;
    }


    /**
     * Scores 0 unless the index matches and, when the target has a family, the candidate has the
     * same family ignoring case. Example: a target of "Officejet Pro 8600" against "Officejet Pro
     * 8610" scores 100 for the index and 3 for the shared word "pro", 103 in all; against
     * "Officejet Pro 8600" the exact number adds 1 for 104.
     */
    private int matchModelInfo(ModelNameInfo aModelNameInfo)
    {
        int aResult = 0;

        int theResult = matchModelIndex(aModelNameInfo.modelIndex());

        if (theResult != 0)
        {
            String theTargetFamily = mModelNameInfo.familyName();
            String theDestinationFamily = aModelNameInfo.familyName();

            if (theTargetFamily == null || (theDestinationFamily != null && theDestinationFamily.equalsIgnoreCase(theTargetFamily)))
            {
                if (mModelNameInfo.isColorPrinter())
                {
                    if (aModelNameInfo.isColorPrinter())
                    {
                        theResult += 5;
                    }
                    else
                    {
                        // This early return gives 0 even though theResult already holds the index
                        // score.
                        if (mRequireColorMatch)
                        {
                            return aResult;
                        }
                    }
                }
                else
                {
                    if (aModelNameInfo.isColorPrinter() && mRequireColorMatch)
                    {
                        return aResult;
                    }
                }

                theResult += matchOtherComponents(aModelNameInfo.otherComponents());

                aResult = theResult;
            }

        }

        return aResult;
    }

    private int matchModelIndex(String aModelIndex)
    {
        int theResult = 0;

        // Without a usable target number (no index, no digits, or a value of 0) no candidate can
        // match; this also keeps the divider, which stays 0 in that case, out of the division
        // below.
        if (mModelIndexValue != 0)
        {
            AtomicReference<String> theIndexPrefix = new AtomicReference<>();
            AtomicInteger theIndexValue = new AtomicInteger();
            AtomicReference<String> theIndexSuffix = new AtomicReference<>();

            if (splitModelIndex(aModelIndex, theIndexPrefix, theIndexValue, theIndexSuffix))
            {
                String thePrefix = theIndexPrefix.get();
                int theValue = theIndexValue.get();
                String theSuffix = theIndexSuffix.get();

                String theModelPrefix;

                if (mModelIndexPrefix == null)
                {
                    theModelPrefix = "";
                }
                else
                {
                    theModelPrefix = mModelIndexPrefix;
                }

                // A missing prefix on either side counts as empty, so "8600" matches "8600" but
                // not "cm8600".
                if (theModelPrefix.equalsIgnoreCase(thePrefix != null ? thePrefix : ""))
                {
                    if ((mModelIndexValue / mModelIndexToleranceDivider) == (theValue / mModelIndexToleranceDivider))
                    {
                        if (mModelIndexValue == theValue)
                        {
                            theResult = 1;
                        }

                        theResult += 100;

                        theResult += matchStrings(theSuffix, mModelIndexSuffix);
                    }
                }
            }
        }

        return theResult;
    }

    /**
     * Each target word takes the first remaining candidate word, scanning from the end, that
     * shares a substring with it, and that word is removed so it scores only once. The copy is
     * needed because otherComponents returns an unmodifiable list. Null on either side scores 0.
     */
    private int matchOtherComponents(List<String> anOtherComponents)
    {
        int theResult;

        List<String> theTargetComponents = mModelNameInfo.otherComponents();

        if ((theTargetComponents == null) || (anOtherComponents == null))
        {
            theResult = 0;
        }
        else
        {
            List<String> theComponents = new ArrayList<>(anOtherComponents);
            theResult = 0;

            for (int i = theTargetComponents.size() - 1; i >= 0; --i)
            {
                String theTargetComponent = theTargetComponents.get(i);

                for (int j = theComponents.size() - 1; j >= 0; --j)
                {
                    int theMatchResult = matchStrings(theTargetComponent, theComponents.get(j));

                    if (theMatchResult > 0)
                    {
                        theResult += theMatchResult;
                        theComponents.remove(j);

                        break;
                    }
                }
            }
        }

        return theResult;
    }

    /**
     * Returns the length of the shorter string when it occurs inside the longer one, else 0; "pro"
     * against "prof" gives 3, and null on either side gives 0. For strings of equal length this
     * reduces to an equality test.
     */
    private int matchStrings(String aFirstString, String aSecondString)
    {
        int aResult = 0;

        if ((aFirstString != null) && (aSecondString != null))
        {
            if (aFirstString.length() > aSecondString.length())
            {
                int theSubstringIndex = aFirstString.indexOf(aSecondString);

                if (theSubstringIndex != -1)
                {
                    aResult = aSecondString.length();
                }
            }
            else
            {
                int theSubstringIndex = aSecondString.indexOf(aFirstString);

                if (theSubstringIndex != -1)
                {
                    aResult = aFirstString.length();
                }
            }
        }

        return aResult;
    }
}
