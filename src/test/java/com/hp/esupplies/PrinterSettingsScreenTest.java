/*
 * Opens PrinterSettingsActivity for a CN555A printer saved in the curated list, then drives the
 * rename dialog, the low-ink switch and the removal dialog. Each test checks both the stored
 * printer and the screen's result code. The Web rule loads the printer catalog before each test,
 * because the saved CuratedPrinter is built from the catalog entry returned by printerBySku. One
 * test reaches the screen the user's way, from MainActivity's printer pager through AppDriver, and
 * checks that the rename shows in the main title after going back.
 */
package com.hp.esupplies;

import static com.hp.esupplies.TestSupport.await;
import static com.hp.esupplies.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.Application;
import com.hp.esupplies.messagecenter.Message;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.start.AppDriver;
import com.hp.esupplies.start.RealTabHost;
import com.hp.esupplies.util.ObjectPersister;
import com.hp.esupplies.wifidiscover.NetworkPrintersDiscoveryService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** A printer's settings screen, opened from the printer's page: rename, low-ink notifications and removal change my printers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CatalogTestApp.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class PrinterSettingsScreenTest {
    // JUnit applies the rule's before() ahead of @Before, so the catalog is ready when start()
    // looks up the SKU.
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
        // As after the app's start: its locale recorded (else its screens restart it from the splash).
        C.UIPrefs(RuntimeEnvironment.getApplication()).edit().putString("last_locale", Locale.getDefault().toString()).commit();
        // setup() takes the screen through create, start and resume with the intent that
        // openPrinterSettingsForPrinter builds for the saved printer.
        mScreen = Robolectric.buildActivity(PrinterSettingsActivity.class,
                PrinterSettingsActivity.openPrinterSettingsForPrinter(RuntimeEnvironment.getApplication(), cp)).setup().get();
    }

    @After
    public void newProcess() {
        AppDriver.newProcess();
    }

    // The idle attaches a dialog whose show is still pending; the result is null when no dialog
    // with that tag exists.
    private DialogFragment dialog(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) mScreen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // The dialog tag is the activity's class name plus a suffix. The button label is checked
    // before it is clicked, and the final idle lets the save and dismissal finish.
    private void rename(String name) {
        mScreen.findViewById(R.id.change_printer).performClick();
        DialogFragment rename = dialog(PrinterSettingsActivity.class.getName() + ".CHANGE_PRINTER_NAME_DIALOG_TAG");
        assertNotNull(rename);
        ((EditText) rename.getView().findViewById(R.id.printer_name)).setText(name);
        TextView confirm = rename.getView().findViewById(R.id.yes_button);
        assertEquals("Set name", confirm.getText().toString());
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void printerPageButtonOpensItsSettingsAndTheRenameComesBack() throws Exception {
        // Written to its file, where the printers screen reads my printers from.
        await(mMine.save(mMine.get("CN555A")));
        // As after the app's start: its message store loaded.
        Application.sMessagePersister = new ObjectPersister<Message>(RuntimeEnvironment.getApplication(), "message", Message.class);
        // The discovery service is made bindable before launch, as in MainActivityTest.
        AppDriver driver = new AppDriver();
        driver.bindable(NetworkPrintersDiscoveryService.class);
        MainActivity main = (MainActivity) driver.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // waitFor returns the pager once it is non-null, and the next wait lasts until the adapter
        // has two pages.
        ViewPager pager = waitFor(() -> main.findViewById(R.id.printers_pager));
        waitFor(() -> pager.getAdapter().getCount() == 2);
        // Moves to the second page without animation; the settings button is then looked up on the
        // main screen.
        pager.setCurrentItem(1, false);
        driver.click(waitFor(() -> main.findViewById(R.id.bn_printer_settings)));
        mScreen = (PrinterSettingsActivity) driver.top();
        // The settings screen is told which printer to show by the extra_curatedprinter_id extra,
        // and the value is the SKU.
        assertEquals("CN555A", mScreen.getIntent().getStringExtra("extra_curatedprinter_id"));
        rename("Office printer");
        // After back, the main screen is on top again, and its title shows the new name.
        driver.back();
        assertEquals(main, driver.top());
        assertEquals("Office printer", ((TextView) main.findViewById(R.id.activity_title)).getText().toString());
    }

    @Test
    public void renameAndNotificationsChangeThePrinter() {
        // A printer's default name may be longer than 40 characters.
        rename("HP Officejet 6500 e-All-in-One Printer - E709a");
        // The name is 46 characters long and is stored whole.
        assertEquals("HP Officejet 6500 e-All-in-One Printer - E709a", mMine.get("CN555A").friendlyName());
        assertEquals(PrinterSettingsActivity.RESULT_EDITED, shadowOf(mScreen).getResultCode());

        // The switch starts checked for the saved printer, and unchecking it updates the stored
        // printer at once, with no confirm step.
        Switch loi = mScreen.findViewById(R.id.tgbutton);
        assertTrue(loi.isChecked());
        loi.setChecked(false);
        assertFalse(mMine.get("CN555A").isLOIEnabled());
    }

    @Test
    public void removingAsksThenDropsThePrinter() throws Exception {
        mScreen.findViewById(R.id.remove_printer).performClick();
        // The removal prompt is found under the tag "dialog".
        DialogFragment ask = dialog("dialog");
        assertNotNull(ask);
        ask.getView().findViewById(R.id.yes_button).performClick();
        // The removal answers asynchronously; the screen closes once it is done.
        waitFor(mScreen::isFinishing);
        assertNull(mMine.get("CN555A"));
        // The stored printer is gone, and the screen reports RESULT_DELETED to its caller.
        assertEquals(PrinterSettingsActivity.RESULT_DELETED, shadowOf(mScreen).getResultCode());
    }
}
