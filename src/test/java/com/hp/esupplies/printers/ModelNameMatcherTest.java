/*
 * Pins down the score ModelNameMatcher gives a catalog name against a reported model name: zero
 * means no match, and a higher score means a better one. Each case builds a ModelNameInfo from the
 * reported name, scores one candidate and hands the info back. The tests cover the model index,
 * the family word and its alias, the "Color" word, the two-word "Business Inkjet" family, and the
 * suffix and leftover tokens.
 */
package com.hp.esupplies.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** How a printer's reported model name is scored against catalog names (wifi printer to catalog). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelNameMatcherTest {

    /**
     * Takes a ModelNameInfo from obtain(), fills it with init(reference) and scores the candidate
     * with a matcher built on it; release() sits in finally so the info is returned even when
     * matching throws.
     */
    private static int score(String reference, String candidate) {
        ModelNameInfo info = ModelNameInfo.obtain().init(reference);
        try {
            return new ModelNameMatcher(info).matchModelName(candidate);
        } finally {
            info.release();
        }
    }

    @Test
    public void exactIndexBeatsSameSeriesAndOtherSeriesFails() {
        String reported = "HP Deskjet 3050A J611 series";
        // "3050A" with its "J611" token scores above "3070A", which only shares the 30xx hundreds;
        // "2050" lies in a different hundreds and scores zero.
        int exact = score(reported, "HP Deskjet 3050A e-All-in-One Printer J611a");
        int sameHundreds = score(reported, "HP Deskjet 3070A e-All-in-One Printer");
        assertTrue("exact " + exact + " vs near " + sameHundreds, exact > sameHundreds);
        // A same-hundreds match is worth at least 100 on its own.
        assertTrue(sameHundreds >= 100);
        assertEquals(0, score(reported, "HP Deskjet 2050 All-in-One Printer"));
        // Below 100 an index must be equal.
        assertEquals(0, score("HP Officejet 45", "HP Officejet 46"));
    }

    @Test
    public void familyMustMatchUnlessTheReferenceHasNone() {
        // Reference and candidate name different families (Officejet, Deskjet), so the index match
        // alone is not enough.
        assertEquals(0, score("HP Officejet 6500", "HP Deskjet 6500"));
        // A reference with no family word accepts a candidate of any family.
        assertTrue(score("HP 6500", "HP Officejet 6500 e-All-in-One Printer") > 0);
        // "dj" is an alias of deskjet
        assertTrue(score("HP DJ 1000", "HP Deskjet 1000 Printer J110a") > 0);
    }

    @Test
    public void laserjetColorMustAgreeOtherFamiliesOnlyGainFromIt() {
        String colorLaser = "HP Color LaserJet CP1525nw";
        // For LaserJet, "Color" in the reference but not in the candidate gives zero, and the case
        // at the end of this group shows the reverse gives zero too.
        assertEquals(0, score(colorLaser, "HP LaserJet CP1525nw"));
        int both = score(colorLaser, "HP Color LaserJet CP1525nw Printer");
        assertTrue(both > 0);
        assertEquals(0, score("HP LaserJet CP1525nw", "HP Color LaserJet CP1525nw"));

        // For Officejet, "Color" is not required; having it on both sides adds exactly 5, as the
        // difference asserted below shows.
        int ojColor = score("HP Officejet 6500 Color", "HP Officejet 6500 Color Printer");
        int ojMono = score("HP Officejet 6500 Color", "HP Officejet 6500 Printer");
        assertTrue(ojMono > 0);
        assertEquals(5, ojColor - ojMono);
    }

    @Test
    public void businessInkjetNeedsTheWordBusinessBeforeInkjet() {
        assertTrue(score("HP Business Inkjet 1200", "HP Business Inkjet 1200dtn") > 0);
        // Without "Business" before "Inkjet" the candidate's family differs from the reference's,
        // so the score is zero.
        assertEquals(0, score("HP Business Inkjet 1200", "HP Inkjet 1200"));
    }

    @Test
    public void suffixAndLeftoverTokensRaiseTheScore() {
        String reported = "HP LaserJet Pro P1102w";
        // The same "P1102w" with its "w" suffix beats "P1102", and leaving out the "Pro" token
        // also lowers the score.
        int withSuffix = score(reported, "HP LaserJet Pro P1102w Printer");
        int otherSuffix = score(reported, "HP LaserJet Pro P1102 Printer");
        int noPro = score(reported, "HP LaserJet P1102w");
        assertTrue(withSuffix > otherSuffix);
        assertTrue(withSuffix > noPro);
        // Empty and null candidates both score zero rather than throwing.
        assertEquals(0, score(reported, ""));
        assertEquals(0, score(reported, null));
    }
}
