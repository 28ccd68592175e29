/*
 * Tests a simple pool built from a PoolableManager: acquire hands out released instances again,
 * and onAcquired runs on every acquire. Item carries the next link and pooled flag that Poolable
 * asks for. The uses and mCreated counters show when onAcquired ran and when a new instance had to
 * be made.
 */
package com.dalmelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PoolsTest {

    static class Item implements Poolable<Item> {
        Item next;
        boolean pooled;
        int uses;

        public Item getNextPoolable() { return next; }
        public boolean isPooled() { return pooled; }
        public void setNextPoolable(Item n) { next = n; }
        public void setPooled(boolean p) { pooled = p; }
    }

    private int mCreated;

    /**
     * A field initializer, so each test gets its own pool and mCreated starts at zero.
     */
    private final Pool<Item> mPool = Pools.simplePool(new PoolableManager<Item>() {
        public Item newInstance() { mCreated++; return new Item(); }
        public void onAcquired(Item item) { item.uses++; }
        public void onReleased(Item item) { }
    });

    @Test
    public void releasedInstancesAreReusedAndOnAcquiredRunsEachTime() {
        Item a = mPool.acquire();
        Item b = mPool.acquire();
        assertNotSame(a, b);
        mPool.release(a);
        assertSame(a, mPool.acquire());
        // uses is 2: once for the first acquire and once when a came back out. Only a and b were
        // ever created.
        assertEquals(2, a.uses);
        assertEquals(2, mCreated);
    }

    @Test
    public void releasingTwiceNeverHandsTheSameInstanceOutTwice() {
        Item a = mPool.acquire();
        mPool.release(a);
        // Releases the same instance a second time.
        mPool.release(a);
        Item first = mPool.acquire();
        Item second = mPool.acquire();
        assertSame(a, first);
        // The second acquire must make a new instance rather than hand out a again.
        assertNotSame(first, second);
    }
}
