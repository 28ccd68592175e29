/*
 * Recreates screens in Robolectric while a popup is shown, and checks what the fragment manager
 * holds under BaseActivity.TAG_DIALOG afterwards. The data-collection information popup comes back
 * with the new screen. A printer-choice popup whose callback was bound to the old activity
 * instance ends up closed.
 */
package com.hp.esupplies;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalmelia.util.BaseActivity;
import com.dalmelia.util.Callback;
import com.hp.esupplies.application.FreshStartApplication;
import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.network.CatalogPrinter;
import com.hp.esupplies.printers.PrintersDisambiguationPopupFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** Popups that are open while the system recreates their screen, as a rotation does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApplication.class)
public class RecreatedPopupsTest {

    @Test
    public void dataCollectionInformationComesBackWithItsPopup() {
        // The popup is shown during setup, so it already exists under TAG_DIALOG before the
        // recreate.
        ActivityController<DataCollectionInformation> screen = Robolectric.buildActivity(DataCollectionInformation.class).setup();
        // recreate() destroys the activity and builds a new one from its saved state; the idle
        // lets restored fragments settle.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag(BaseActivity.TAG_DIALOG)
                instanceof PopupFragment);
    }

    @Test
    public void printerChoiceWhoseCallerIsGoneClosesOnTheRecreatedScreen() throws Exception {
        ActivityController<SureActivity> screen = Robolectric.buildActivity(SureActivity.class).setup();
        // A minimal catalog entry with only a SKU and a model name is enough to list one printer
        // in the popup.
        CatalogPrinter printer = CatalogPrinter.JSONParser.parse(new ByteArrayInputStream(
                "{\"sku\":\"CN555A\",\"modelName\":\"HP Officejet 6500\"}".getBytes(StandardCharsets.UTF_8)));
        // The popup is given the current activity as its caller; after the recreate that instance
        // is gone.
        screen.get().showDialogFragment(PrintersDisambiguationPopupFragment.newInstance(Collections.singletonList(printer),
                screen.get(), new Callback<CatalogPrinter>() {
                    @Override
                    public void done(CatalogPrinter result, Exception error) {
                    }
                }));
        // Idling before the recreate commits the popup, so it is part of the saved state that gets
        // restored.
        shadowOf(Looper.getMainLooper()).idle();
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is left under TAG_DIALOG on the new instance.
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag(BaseActivity.TAG_DIALOG));
    }
}
