/*
 * Tests the shared Bus: a publish reaches only the Invokables subscribed to that id, and each gets
 * the id as its methodId. Each recorder writes "name:methodId:payload" into mSeen, so one string
 * compare checks who heard what and in what order. Because Bus.i() is shared between tests, each
 * Invokable made here is remembered in mSubscribed and unsubscribed from every id after the test.
 */
package com.dalmelia.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class BusTest {

    private final List<String> mSeen = new ArrayList<String>();
    /**
     * Lets tearDown remove everything a test subscribed, so a leftover recorder cannot write into
     * a later test's mSeen.
     */
    private final List<Invokable> mSubscribed = new ArrayList<Invokable>();

    private Invokable recorder(final String name) {
        Invokable inv = new Invokable() {
            @Override
            public void invoke(int methodId, Object o) {
                mSeen.add(name + ":" + methodId + ":" + o);
            }

            @Override
            public void invoke(int methodId, int arg1, int arg2) {
                mSeen.add(name + ":" + methodId + ":" + arg1 + "," + arg2);
            }
        };
        mSubscribed.add(inv);
        return inv;
    }

    @After
    public void tearDown() {
        // Unsubscribe with no ids drops every id of that Invokable, as the third test shows.
        for (Invokable inv : mSubscribed) Bus.i().unsubscribe(inv);
    }

    @Test
    public void deliversToSubscribersOfThatIdOnlyWithTheIdAsMethodId() {
        Bus.i().subscribe(recorder("a"), 13, 21, 8);
        Bus.i().subscribe(recorder("b"), 21);
        Bus.i().publish(21, "x");
        // No one is subscribed to 166 or 99 yet, so neither publish records anything.
        Bus.i().publish(166, 0, -1);
        Bus.i().publish(99, "nobody");
        // Both a and b got id 21 in subscription order. The other ids a subscribed to were never
        // published.
        assertEquals("[a:21:x, b:21:x]", mSeen.toString());
        // Subscribing after earlier publishes gets only later ones: the earlier 166 is not
        // replayed to c.
        Bus.i().subscribe(recorder("c"), 166);
        Bus.i().publish(166, 0, -1);
        assertEquals("[a:21:x, b:21:x, c:166:0,-1]", mSeen.toString());
    }

    @Test
    public void subscribingTwiceDeliversOnce() {
        // SelectAPrinterWifiFragment subscribes its restarter to 1 again whenever wifi is off.
        Invokable r = recorder("r");
        Bus.i().subscribe(r, 1);
        // The second subscribe of the same Invokable to the same id adds no second delivery.
        Bus.i().subscribe(r, 1);
        Bus.i().publish(1, true);
        assertEquals("[r:1:true]", mSeen.toString());
    }

    @Test
    public void unsubscribeWithoutIdsDropsEveryIdWithIdsOnlyThose() {
        Invokable a = recorder("a"), b = recorder("b");
        Bus.i().subscribe(a, 12, 28);
        Bus.i().subscribe(b, 12, 28);
        Bus.i().unsubscribe(a);
        // a loses both ids, while b loses only 12 and keeps 28.
        Bus.i().unsubscribe(b, 12);
        // The null payload is recorded as "null" through string concatenation.
        Bus.i().publish(12, null);
        Bus.i().publish(28, null);
        assertEquals("[b:28:null]", mSeen.toString());
    }

    @Test
    public void unsubscribingDuringDeliveryKeepsTheRestOfThatDelivery() {
        final Invokable[] self = new Invokable[1];
        self[0] = new Invokable() {
            @Override
            public void invoke(int methodId, Object o) {
                mSeen.add("once");
                // Removes itself from inside its own delivery.
                Bus.i().unsubscribe(self[0]);
            }
        };
        mSubscribed.add(self[0]);
        Bus.i().subscribe(self[0], 2);
        Bus.i().subscribe(recorder("next"), 2);
        Bus.i().publish(2, null);
        Bus.i().publish(2, null);
        // "next" still got the first publish although the subscriber list changed during it. The
        // second publish reached only "next".
        assertEquals("[once, next:2:null, next:2:null]", mSeen.toString());
    }
}
