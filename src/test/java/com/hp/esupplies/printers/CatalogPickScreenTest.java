/*
 * Runs MainActivity under the TestSupport.Web rule set up with catalog(), with RealTabHost and its
 * Spec as shadows. Setup gives the drawer a message store and keeps the Wi-Fi discovery service
 * from binding. The test then opens the catalog tab, searches for a model, adds it from its list
 * row, and waits for the printer to show up both in the curated list and as the selected second
 * page of the printer pager. Finally the catalog service is asked for that printer's supplies, and
 * the sorted SKUs are compared.
 */
package com.hp.esupplies.printers;

import static com.hp.esupplies.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.hp.esupplies.CatalogTestApp;
import com.hp.esupplies.MainActivity;
import com.hp.esupplies.R;
import com.hp.esupplies.TestSupport;
import com.hp.esupplies.start.RealTabHost;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.Application;
import com.hp.esupplies.messagecenter.Message;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.util.ObjectPersister;
import com.hp.esupplies.wifidiscover.NetworkPrintersDiscoveryService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** My printers: the catalog tab finds a model, "Add" puts it in the pager, with its cartridges. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CatalogTestApp.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class CatalogPickScreenTest {
    @Rule
    public final TestSupport.Web mWeb = new TestSupport.Web().catalog();
    private MainActivity mMain;

    @Before
    public void start() throws Exception {
        // The drawer menu reads the message count that the app's start sets up.
        Application.sMessagePersister = new ObjectPersister<Message>(RuntimeEnvironment.getApplication(), "message", Message.class);
        // The Wi-Fi tab opens first; its discovery service is left unbound here.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), NetworkPrintersDiscoveryService.class));
        // setup takes the activity through create, start and resume; idling the main looper then
        // runs what those steps posted.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addingACatalogModelShowsItsPageAndCartridges() throws Exception {
        ((TabHost) mMain.findViewById(R.id.tabHost)).setCurrentTab(1);
        // waitFor is handed suppliers that return null until ready, so here it yields the field
        // once the catalog tab has built it.
        EditText search = waitFor(() -> (EditText) mMain.findViewById(R.id.catalog_search_field));
        search.setText("Deskjet 1000");
        ListView list = mMain.findViewById(R.id.catalog_printer_list);
        // A failing condition is returned as null rather than false, so waitFor keeps polling
        // until exactly one model matches.
        waitFor(() -> list.getAdapter().getCount() == 1 ? true : null);

        // The row for item 0 is built straight from the adapter, so it need not be on screen for
        // its button to be clicked.
        PrinterLine line = (PrinterLine) list.getAdapter().getView(0, null, list);
        assertEquals("HP Deskjet 1000 Printer", ((TextView) line.findViewById(R.id.printer_name)).getText().toString());
        line.findViewById(R.id.bn_add_to_list).performClick();

        // The add has gone through once the curated list holds an entry for CH340A.
        waitFor(() -> AppServices.i().getCuratedPrinterList().get("CH340A"));
        ViewPager pager = mMain.findViewById(R.id.printers_pager);
        // One page was there before, so the added printer makes two pages and is selected at index
        // 1.
        waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1 ? true : null);

        // The new page names the model, and the catalog service gives the printer's cartridges.
        waitFor(() -> {
            // Any child page naming the model passes, whatever its position among the pager's
            // children.
            for (int i = 0; i < pager.getChildCount(); i++) {
                TextView model = pager.getChildAt(i).findViewById(R.id.printer_model);
                if (model != null && "HP Deskjet 1000 Printer".contentEquals(model.getText())) return true;
            }
            return null;
        });
        AtomicReference<List<CatalogSupply>> cartridges = new AtomicReference<>();
        // The curated printer's part number keys the supplies request.
        AppServices.i().getSureService().suppliesForPrinter(AppServices.i().getCuratedPrinterList().get("CH340A").getPartNumber(),
                (result, error) -> {
                    // Answered first from the cache (empty at first), then once downloaded.
                    if (result != null && !result.isEmpty()) cartridges.set(result);
                });
        List<String> skus = new ArrayList<>();
        for (CatalogSupply cs : waitFor(cartridges::get)) skus.add(cs.sku());
        // Sorting makes the check independent of the order in which the service returns the
        // supplies.
        Collections.sort(skus);
        assertEquals(List.of("CH561WN", "CH562WN", "CH563WN"), skus);
    }
}
