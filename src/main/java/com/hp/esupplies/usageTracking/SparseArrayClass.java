/*
 * A SparseArray of strings that can be recycled through one static pool. obtain takes an instance
 * through the pool, whose manager builds new ones with newInstance and clears each on acquire, and
 * release hands it back. mNext and mIsPooled hold the chain link and membership flag that the
 * Poolable methods expose to the pool. Callers must not use an instance after release, since a
 * later obtain may hand it out again and clear it.
 */
package com.hp.esupplies.usageTracking;

import android.util.SparseArray;

import com.dalmelia.util.Pool;
import com.dalmelia.util.Poolable;
import com.dalmelia.util.PoolableManager;
import com.dalmelia.util.Pools;

public class SparseArrayClass extends SparseArray<String> implements Poolable<SparseArrayClass>	
{
    /**
     * Method used to produce arrays when more are needed (i.e. the pool is empty)
     * Also modifies the class's internal state when the object is acquired/released from the Pool.
     */
    private static PoolableManager<SparseArrayClass> sPoolManager = new PoolableManager<SparseArrayClass>()
    {
        @Override
        public SparseArrayClass newInstance()
        {
            return new SparseArrayClass();
        }

        @Override
        public void onAcquired(SparseArrayClass element)
        {
            // Clearing on acquire rather than on release means a released array keeps its entries
            // until it is reused.
            element.clear();
        }

        @Override
        public void onReleased(SparseArrayClass element)
        {
        }
    };
    //	the actual pool
    private static Pool<SparseArrayClass> sPool = Pools.simplePool(sPoolManager);
    
	private SparseArrayClass mNext = null;
	private boolean mIsPooled = false;

	
	//----------------------------------------------------------------------------------------------
	public static SparseArrayClass obtain()
	{
		return sPool.acquire();
	}
	
	//----------------------------------------------------------------------------------------------
	public void release()
	{
		sPool.release(this);
	}
	
    @Override
    public void setNextPoolable(SparseArrayClass element) 
    { 
    	mNext = element; 
    }

    @Override
    public SparseArrayClass getNextPoolable() 
    { 
    	return mNext; 
    }

    @Override
    public boolean isPooled() 
    { 
    	return mIsPooled; 
    }

    @Override
    public void setPooled(boolean isPooled) 
    { 
    	mIsPooled = isPooled; 
    }	
    
}
