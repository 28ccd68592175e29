/*
 * Robolectric tests of the nearby-stores screen. Each test opens the screen with openAt(), which
 * fakes a GPS last-known location so that the screen fetches the stores around it from the web
 * rule's feed. Results are read back from the map fragment's child views through storePins(),
 * which waitFor() polls while idling the main looper, and from the list that showList() brings up.
 * Geocoding is replaced by a shadow, and stop() tears down the screen each test opened.
 */
package com.hp.esupplies.storelocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.hp.esupplies.CatalogTestApp;
import com.hp.esupplies.R;
import com.hp.esupplies.TestSupport;
import com.hp.esupplies.start.NoBackendGeocoder;
import com.hp.esupplies.storelocator.fragments.LocationMapFragment;
import com.hp.esupplies.wheretobuy.CI.CIResellerStoreInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The nearby-stores screen: GPS fix, store feed, list, map markers and details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CatalogTestApp.class, shadows = NoBackendGeocoder.class)
public class NearByStoreActivityTest {
    @Rule
    public final TestSupport.Web mServices = new TestSupport.Web();
    /**
     * Set by openAt; stop() destroys it after each test.
     */
    private ActivityController<NearByStoreActivity> mController;

    @After
    public void stop() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    /**
     * Location and the GPS provider are both switched on before the screen is built, so its first
     * request finds a provider and a last-known fix.
     */
    private NearByStoreActivity openAt(double latitude, double longitude) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time rather than left at zero, so the fix reads as current.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        mController = Robolectric.buildActivity(NearByStoreActivity.class).setup();
        return mController.get();
    }

    /** The map's store pins: marker views whose marker is not the GPS one. */
    private static List<View> storePins(NearByStoreActivity activity) {
        // Finds the map fragment by its tag; the direct children of its view are the markers and
        // any open info window.
        LocationMapFragment map = (LocationMapFragment) activity.getSupportFragmentManager().findFragmentByTag("mapfragment");
        ViewGroup surface = (ViewGroup) map.getView();
        List<View> pins = new ArrayList<>();
        for (int i = 0; i < surface.getChildCount(); i++) {
            Object tag = surface.getChildAt(i).getTag();
            // Markers with a title are skipped; only untitled markers count as store pins.
            if (tag instanceof Marker && ((Marker) tag).getTitle() == null) {
                pins.add(surface.getChildAt(i));
            }
        }
        return pins;
    }

    /**
     * Polls up to 500 times at 10 ms each until the pin count matches, then idles once more so
     * that posted UI work finishes. It asserts nothing, so callers check the count themselves.
     */
    private static void waitFor(NearByStoreActivity activity, int pins) throws InterruptedException {
        for (int i = 0; i < 500 && storePins(activity).size() != pins; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView showList(NearByStoreActivity activity) {
        ((Switch) activity.findViewById(R.id.bottom_switch)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.store_list);
        // Measured and laid out at 1080 by 1920 so that the list has a size to place rows in
        // before any item is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void storesWithinTheRadiusAreListedNearestFirstWithOnePinEach() throws Exception {
        NearByStoreActivity activity = openAt(37.3980, -122.1540);
        waitFor(activity, 4);
        // Sacramento is about 100 miles away, beyond the 50-mile radius.
        assertEquals(4, storePins(activity).size());
        ListView list = showList(activity);
        assertEquals(4, list.getAdapter().getCount());
        // Starts at -1 so that the first distance, which is at least zero, passes the ordering
        // check.
        double last = -1;
        for (int i = 0; i < 4; i++) {
            CIResellerStoreInfo store = (CIResellerStoreInfo) list.getAdapter().getItem(i);
            // Each distance is within 50 and no smaller than the one before, so the list runs
            // nearest first.
            assertTrue(store.getDistance() <= 50 && store.getDistance() >= last);
            last = store.getDistance();
        }
        assertEquals("Inkwell Supply Palo Alto", ((CIResellerStoreInfo) list.getAdapter().getItem(0)).getDisplayName());
        // Tapping a store opens its details.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = (TextView) activity.findViewById(R.id.store_detail_holder).findViewById(R.id.location_popup_seller_name);
        assertEquals("Paper Planet Mountain View", name.getText().toString());
    }

    @Test
    public void aPinsInfoWindowOpensTheStoreDetails() throws Exception {
        NearByStoreActivity activity = openAt(37.3980, -122.1540);
        waitFor(activity, 4);
        View pin = storePins(activity).get(2);
        pin.performClick();
        ViewGroup surface = (ViewGroup) pin.getParent();
        // The info window opened by the tap is the surface's last child.
        View window = surface.getChildAt(surface.getChildCount() - 1);
        assertEquals("Cartridge Corner Cupertino",
                ((TextView) window.findViewById(R.id.location_popup_seller_name)).getText().toString());
        window.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView phone = (TextView) activity.findViewById(R.id.store_detail_holder).findViewById(R.id.location_popup_seller_phone);
        assertEquals("408-555-0103", phone.getText().toString());
    }

    @Test
    public void theMicAsksTheRecognizerForFreeFormSpeech() throws Exception {
        NearByStoreActivity activity = openAt(37.3980, -122.1540);
        activity.findViewById(R.id.speak).performClick();
        Intent speech = null;
        // Drains every started intent and keeps the last speech request, so other screens started
        // alongside it are passed over.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(i.getAction())) speech = i;
        }
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
    }

    @Test
    public void noStoresNearShowsTheEmptyView() throws Exception {
        // A fix with no store within the radius.
        NearByStoreActivity activity = openAt(45.5205, -109.4429);
        // Waits out a fixed 300 passes, about three seconds, instead of calling waitFor: the pin
        // count is zero from the start, so waitFor would return before the feed answers.
        for (int i = 0; i < 300; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, storePins(activity).size());
        ListView list = showList(activity);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_store_list_view).getVisibility());
    }
}
