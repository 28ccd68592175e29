/*
 * Drives the label verifier screens with Robolectric. Code entry is filtered and gates the verify
 * button, and verifying opens WebViewVerificationResultActivity on a URL whose page, served by the
 * TestSupport.Web rule, names the result. The help screen plays the training video and opens the
 * privacy page, and the settings pager has four pages and finishes with RESULT_OK. Views are found
 * by resource name at run time through view(), and the expected URL prefix comes from the
 * esupplies.services system property.
 */
package com.hp.esupplies.copyprotection.labelverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.VideoView;

import com.hp.esupplies.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The label verifier's own screens: code input, help video and settings. */
@RunWith(RobolectricTestRunner.class)
public class LabelVerifierScreensTest {
    @Rule
    public final TestSupport.Web services = new TestSupport.Web();

    /**
     * Resolves the view id from its name at run time; the generic return type lets each caller
     * assign the view class it expects, and a wrong class fails with a ClassCastException at that
     * assignment.
     */
    private static <T extends View> T view(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void codeInputRefusesEmptyAndShortCodes() {
        CodeInputActivity activity = Robolectric.buildActivity(CodeInputActivity.class).setup().get();
        EditText field = view(activity, "mic_enter_code_to_verify_field");
        Button verify = view(activity, "mic_enter_code_verify_button");

        assertFalse("an empty code cannot be verified", verify.isEnabled());
        // Neither clicking the disabled button nor pressing GO in the field with a short code may
        // start an activity, which the null next-started intent after both confirms.
        verify.performClick();
        field.setText("ABC1234");
        assertFalse("a short code cannot be verified", verify.isEnabled());
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        verify.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Only letters and digits count, letters are upper-cased, and the code stops at 11.
        field.setText("abc-1234 5678XYZ");
        assertEquals("ABC12345678", field.getText().toString());
        assertTrue(verify.isEnabled());
    }

    @Test
    public void genuineCodeShowsGenuineResultAndFakeOneTheOther() throws Exception {
        // The two codes differ only in what the server answers; the heading of the returned page
        // tells genuine from not genuine.
        assertEquals("Genuine supply", resultPageFor("ABC12345678"));
        assertEquals("Not a genuine supply", resultPageFor("ZZZ99999999"));
    }

    /** Types the code, verifies, and reads the result page the result screen is opened on. */
    private String resultPageFor(String code) throws Exception {
        CodeInputActivity activity = Robolectric.buildActivity(CodeInputActivity.class).setup().get();
        ((EditText) view(activity, "mic_enter_code_to_verify_field")).setText(code);
        ((Button) view(activity, "mic_enter_code_verify_button")).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewVerificationResultActivity.class.getName(), started.getComponent().getClassName());
        // The extra's key is the result activity's class name followed by ".BASE_URL".
        String url = started.getStringExtra("com.hp.esupplies.copyprotection.labelverifier.WebViewVerificationResultActivity.BASE_URL");
        // startsWith leaves room for anything the screen appends after the code; the URL is the
        // message shown if the check fails.
        assertTrue(url, url.startsWith(System.getProperty("esupplies.services") + "/supplies.example/go/qr?id=" + code));
        // The result screen is started with the same intent to show that it accepts it; the page
        // is then fetched with HttpURLConnection from that same URL.
        Robolectric.buildActivity(WebViewVerificationResultActivity.class, started).setup();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // (?s) lets . match line breaks, and the greedy prefix means the text of the last h1
            // is kept; a page without an h1 would come back whole.
            return page.replaceAll("(?s).*<h1>(.*)</h1>.*", "$1");
        }
    }

    @Test
    public void helpVideoScreenOpensOnTheTrainingVideo() {
        HelpVideoActivity activity = Robolectric.buildActivity(HelpVideoActivity.class).setup().get();
        VideoView video = view(activity, "mic_helpvideo_view");
        assertNotNull(video);
        int raw = activity.getResources().getIdentifier("capture_training", "raw", activity.getPackageName());
        assertEquals("android.resource://" + activity.getPackageName() + "/" + raw, shadowOf(video).getVideoURIString());

        // The privacy link opens the same web result activity, passing the page address in the
        // BASE_URL extra.
        view(activity, "mic_priv_policy_web_link").performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://supplies.example/privacy",
                link.getStringExtra("com.hp.esupplies.copyprotection.labelverifier.WebViewVerificationResultActivity.BASE_URL"));
    }

    @Test
    public void settingsScreenOpensAndStoresThePages() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ViewPager pager = view(activity, "mic_settings_pager");
        assertEquals(4, pager.getAdapter().getCount());

        // The handlers are called with a null view since no button is clicked; the next button
        // moves the pager from page 0 to page 1, and done sets RESULT_OK and finishes the screen.
        activity.onNextPageButtonClick(null);
        assertEquals(1, pager.getCurrentItem());
        activity.onDoneButtonClick(null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
