/*
 * Builds MainActivity in Robolectric, once from a deep-link intent whose "uri" extra carries a
 * PrinterSKU, and once running, with new intents carrying the message-center and open-printer
 * actions. The fragment in content_frame shows which drawer screen is current. RealTabHost shadows
 * are configured for the activity's tabs.
 */
package com.hp.esupplies;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.hp.esupplies.application.FreshStartApplication;
import com.hp.esupplies.messagecenter.fragments.MessageListFragment;
import com.hp.esupplies.printers.PrintersFragment;
import com.hp.esupplies.start.AppDriver;
import com.hp.esupplies.start.RealTabHost;
import com.hp.esupplies.wifidiscover.NetworkPrintersDiscoveryService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer main screen: what the deep link and the notifications open. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApplication.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class MainActivityTest {

    // JUnit runs this after every test, even a failed one.
    @After
    public void newProcess() {
        AppDriver.newProcess();
    }

    // Returns null while no fragment is attached to content_frame.
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void deepLinkSkuIsHandedOutOnce() {
        // The SKU is given in lower case to check that the activity upper-cases it.
        Intent link = new Intent().putExtra("uri", "https://qr.example/p?PrinterSKU=a7f64a");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).create().get();
        // The first call returns the SKU in upper case and clears it, and the second returns null,
        // so the SKU is opened only once.
        assertEquals("A7F64A", main.getAndNullifySkyToOpen());
        assertNull(main.getAndNullifySkyToOpen());
    }

    @Test
    public void notificationsOpenMessageCenterOrTheirPrinterOnTheRunningScreen() {
        // Registered before setup, because setup takes the activity through create, start and
        // resume.
        new AppDriver().bindable(NetworkPrintersDiscoveryService.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(shown(main) instanceof PrintersFragment);

        // newIntent delivers the intent to the running instance; the idle lets the fragment switch
        // commit before it is checked.
        controller.newIntent(new Intent(main, MainActivity.class).setAction(MainActivity.ACTION_OPEN_MESSAGE_CENTER));
        shadowOf(main.getMainLooper()).idle();
        assertTrue(shown(main) instanceof MessageListFragment);
        assertEquals(main.getString(R.string.mainmenu_message_center), ((android.widget.TextView) main.findViewById(R.id.activity_title)).getText().toString());

        // Even a printer id the list does not hold switches the screen back to PrintersFragment.
        controller.newIntent(new Intent(main, MainActivity.class).setAction(MainActivity.ACTION_OPEN_PRINTER)
                .putExtra("EXTRA_PRINTER_ID", "no-such-printer"));
        shadowOf(main.getMainLooper()).idle();
        assertTrue(shown(main) instanceof PrintersFragment);
        // PrintersFragment reads the printer from the activity's intent; an unknown one stays there.
        assertEquals("no-such-printer", main.getIntent().getStringExtra("EXTRA_PRINTER_ID"));
    }
}
