/*
 * Runs the foundation helpers under Robolectric with the app's real attributes and assets.
 * FontHelper builds a TextView or EditText from the ttf attribute, BoundedFrameLayout measures
 * against its bounded width and height, and C.UIPrefs is read through two contexts. The typeface
 * checks use assertSame, so they need TypeFaceProvider to return the same Typeface object for a
 * name each time it is asked.
 */
package com.dalmelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hp.esupplies.C;
import com.hp.esupplies.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The foundation classes with R, the styleables and the assets, used the way their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class FoundationPipelineTest {

    /**
     * setup() takes the activity through create, start and resume, so it can serve as the Context
     * for building views. A new one is made for each test.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void fontHelperGivesTheFontNamedByTheTtfAttributeFromAssets() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ttf, "HPSimplified_Rg").build();
        // Given the ttf attribute, FontHelper builds the view itself and returns it, instead of
        // leaving inflation to the platform.
        TextView tv = (TextView) FontHelper.i().onCreateView("TextView", mActivity, attrs);
        Typeface rg = TypeFaceProvider.getTypeFace(mActivity, "HPSimplified_Rg");
        // The very object the provider returns for that name, not an equal copy.
        assertSame(rg, tv.getTypeface());
        // The asset was really loaded, not replaced by the platform default.
        assertNotEquals(Typeface.DEFAULT, rg);
        // Without the attribute the inflater is left to build the view.
        assertNull(FontHelper.i().onCreateView("TextView", mActivity, Robolectric.buildAttributeSet().build()));
    }

    @Test
    public void editTextWithAHintSwitchesBetweenTheHintAndTextFonts() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ttf, "HPSimplified_Rg")
                .addAttribute(android.R.attr.hint, "E-mail").build();
        EditText et = (EditText) FontHelper.i().onCreateView("EditText", mActivity, attrs);
        // With a hint and still no text, the hint face is used, not the one named in the ttf
        // attribute.
        assertSame(TypeFaceProvider.getTypeFace(mActivity, "HPSimplified_LtIt"), et.getTypeface());
        // Typing text switches the field to the text face.
        et.setText("a@b.c");
        assertSame(TypeFaceProvider.getTypeFace(mActivity, "HPSimplified_Lt"), et.getTypeface());
    }

    @Test
    public void boundedFrameLayoutReadsItsBoundsAndKeepsTheirRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.bounded_width, "400px")
                .addAttribute(R.attr.bounded_height, "200px").build();
        BoundedFrameLayout frame = new BoundedFrameLayout(mActivity, attrs);
        // Bounds 400 by 200 keep a 2:1 ratio. With an exact width of 300, the height comes out as
        // 300 × 200 / 400 = 150, even though 600 was offered exactly.
        frame.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        assertEquals(300, frame.getMeasuredWidth());
        assertEquals(150, frame.getMeasuredHeight());
    }

    @Test
    public void uiPrefsAreOneStoreForEveryContext() {
        // PrintersFragment saves the page through its activity; the Application reads through itself.
        C.UIPrefs(mActivity).edit().putInt("CURR_PAGE", 3).commit();
        Context app = RuntimeEnvironment.getApplication();
        // Written through the activity and read through the application, both reach the same
        // stored value.
        assertEquals(3, C.UIPrefs(app).getInt("CURR_PAGE", 0));
    }
}
