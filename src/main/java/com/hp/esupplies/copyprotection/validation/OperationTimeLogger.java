package com.hp.esupplies.copyprotection.validation;

import java.util.concurrent.atomic.AtomicReference;

/**
 * This is a special small class to allow to log computation times of some operations. Only 1 log results can be
 * exposed; any additional logging is ignored.
 * To use: create an object based on given operation name, call startLogging(), then group your actions between
 * startOperation()/endOperation() calls. Finally, call stopLogging() method and this will save logged result; call
 * getLogText() method to obtain it.
 */
public class OperationTimeLogger
{
    /**
     * Only the published text is atomic. The other fields have no synchronization.
     */
    private final AtomicReference<String>   fLogtext = new AtomicReference<String>();
    private long                            fStartTime = 0;
    private final String                    fName;
    
    private StringBuilder                   fOperations = null;
    private long                            fOperationTime = 0;
    
    public OperationTimeLogger(String aName)
    {
        fName = aName;
    }
    
    /**
     * Start logging.
     */
    public void startLogging()
    {
        fStartTime = System.currentTimeMillis();
    }

    /**
     * Stop logging and publish its results, unless results were already published.
     */
    public void stopLogging()
    {
        // Once text is published, further stopLogging calls do nothing, so the first result is
        // kept.
        if (getLogText() == null)
        {
            // 0 means startLogging was not called, or logging was already stopped.
            if (fStartTime > 0)
            {
                long theTime = System.currentTimeMillis() - fStartTime;
                
                // Closes any operation still open so that its time is included.
                endOperation();
                
                if (fOperations != null)
                    fLogtext.set(String.format("%s time: %d ms [%s]", fName, theTime, fOperations.toString()));
                else
                    fLogtext.set(String.format("%s time: %d ms", fName, theTime));
                
                fStartTime = 0;
            }
        }
    }
   
    /**
     * Called to mark the operation start.
     */
    public void startOperation(final String anOperationName)
    {
        // Only one operation is timed at a time. A null name, or a start while one is open, is
        // ignored.
        if ((anOperationName != null) && (fOperationTime == 0))
        {
            fOperationTime = System.currentTimeMillis();
            if (fOperations == null)
                fOperations = new StringBuilder(anOperationName);
            else
                fOperations.append("; ").append(anOperationName);
        }
    }
    
    /**
     * Called to close the started operation.
     */
    public void endOperation()
    {
        if ((fOperationTime != 0) && (fOperations != null))
        {
            long theTime = System.currentTimeMillis() - fOperationTime;
            // Builds text such as "decode: 12 ms; detect: 5 ms".
            fOperations.append(": ").append(theTime).append(" ms");
            fOperationTime = 0;
        }
    }
    
    /**
     * Gets the logged string, or null if logging has not been stopped yet.
     */
    public String getLogText()
    {
        return fLogtext.get();
    }
}
