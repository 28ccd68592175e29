/*
 * Checks that PersistentQueue keeps its entries on disk under a name in the app's storage. The
 * tests push through one instance, then build a new instance with the same name and call load() to
 * see what a restart would find. Pushes and pops on one instance show up in a later instance's
 * load without any explicit save call.
 */
package com.hp.esupplies.rulesengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The rules engine's event queue: what a restart finds on disk. */
@RunWith(RobolectricTestRunner.class)
public class PersistentQueueTest {

    /**
     * Builds an event map holding only its event_type, the one field compared after a reload.
     */
    private static HashMap<String, String> event(String type) {
        HashMap<String, String> e = new HashMap<String, String>();
        e.put("event_type", type);
        return e;
    }

    @Test
    public void eventsSurviveARestartAndAPoppedOneIsGoneFromDisk() {
        Context ctx = RuntimeEnvironment.getApplication();
        // HashMap.class is the element type the queue uses when it rebuilds entries on load.
        PersistentQueue<HashMap> queue = new PersistentQueue<HashMap>(ctx, "rules_engine", HashMap.class);
        queue.push(event("FirstDownload"));
        queue.push(event("PrinterAdd"));
        // peak() shows the head, the first event pushed, without removing it.
        assertEquals("FirstDownload", queue.peak().get("event_type"));
        assertEquals(2, queue.size());

        // A second instance with the same name stands for the app after a restart; it sees nothing
        // until load() is called.
        PersistentQueue<HashMap> restarted = new PersistentQueue<HashMap>(ctx, "rules_engine", HashMap.class);
        restarted.load();
        restarted.load(); // a second load replaces, it doesn't add
        assertTrue(restarted.isLoaded());
        assertEquals(2, restarted.size());

        // Popping on the reloaded instance also removes the event from disk: a third instance
        // finds one event left, and it is not the popped one.
        HashMap popped = restarted.pop();
        PersistentQueue<HashMap> again = new PersistentQueue<HashMap>(ctx, "rules_engine", HashMap.class);
        again.load();
        assertEquals(1, again.size());
        assertTrue(!again.peak().get("event_type").equals(popped.get("event_type")));
    }

    @Test
    public void anEventReportedTwiceIsStillQueuedAfterOneIsSent() {
        Context ctx = RuntimeEnvironment.getApplication();
        PersistentQueue<HashMap> queue = new PersistentQueue<HashMap>(ctx, "rules_engine", HashMap.class);
        // Two equal events are stored as two entries; the pop below takes away only one of them.
        queue.push(event("PrinterAdd"));
        queue.push(event("PrinterAdd"));
        queue.pop();

        PersistentQueue<HashMap> restarted = new PersistentQueue<HashMap>(ctx, "rules_engine", HashMap.class);
        restarted.load();
        assertEquals(1, restarted.size());
        assertEquals("PrinterAdd", restarted.peak().get("event_type"));
    }

    @Test
    public void emptyQueueGivesNull() {
        // A name with a slash that has never been written loads as an empty queue.
        PersistentQueue<HashMap> queue = new PersistentQueue<HashMap>(RuntimeEnvironment.getApplication(), "empty/nested", HashMap.class);
        queue.load();
        assertTrue(queue.isEmpty());
        // On an empty queue pop() and peak() return null rather than throwing.
        assertNull(queue.pop());
        assertNull(queue.peak());
    }
}
