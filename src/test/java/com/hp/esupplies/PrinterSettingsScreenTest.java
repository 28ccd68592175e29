package com.hp.esupplies;

import static com.hp.esupplies.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Switch;

import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.printers.CuratedPrinter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A printer's settings screen: rename, low-ink notifications and removal change my printers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CatalogTestApp.class)
public class PrinterSettingsScreenTest {
    @Rule
    public final TestSupport.Web mWeb = new TestSupport.Web().catalog();
    private ICuratedPrinterList mMine;
    private PrinterSettingsActivity mScreen;

    @Before
    public void start() throws Exception {
        mMine = AppServices.i().getCuratedPrinterList();
        CuratedPrinter cp = new CuratedPrinter(AppServices.i().getSureService().printerBySku("CN555A"))
                .setFriendlyName("My Officejet");
        mMine.save(cp);
        mScreen = Robolectric.buildActivity(PrinterSettingsActivity.class,
                PrinterSettingsActivity.openPrinterSettingsForPrinter(RuntimeEnvironment.getApplication(), cp)).setup().get();
    }

    private DialogFragment dialog(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) mScreen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void renameAndNotificationsChangeThePrinter() {
        mScreen.findViewById(R.id.change_printer).performClick();
        DialogFragment rename = dialog(PrinterSettingsActivity.class.getName() + ".CHANGE_PRINTER_NAME_DIALOG_TAG");
        assertNotNull(rename);
        ((EditText) rename.getView().findViewById(R.id.printer_name)).setText("Office printer");
        rename.getView().findViewById(R.id.yes_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Office printer", mMine.get("CN555A").friendlyName());
        assertEquals(PrinterSettingsActivity.RESULT_EDITED, shadowOf(mScreen).getResultCode());

        Switch loi = mScreen.findViewById(R.id.tgbutton);
        assertTrue(loi.isChecked());
        loi.setChecked(false);
        assertFalse(mMine.get("CN555A").isLOIEnabled());
    }

    @Test
    public void removingAsksThenDropsThePrinter() throws Exception {
        mScreen.findViewById(R.id.remove_printer).performClick();
        DialogFragment ask = dialog("dialog");
        assertNotNull(ask);
        ask.getView().findViewById(R.id.yes_button).performClick();
        // The removal answers asynchronously; the screen closes once it is done.
        waitFor(mScreen::isFinishing);
        assertNull(mMine.get("CN555A"));
        assertEquals(PrinterSettingsActivity.RESULT_DELETED, shadowOf(mScreen).getResultCode());
    }
}
