/*
 * Gathers a fixed set of printer data items through the NERDComm device layer and blocks until all
 * of them have answered or a timeout expires. The constructor builds one Device with only the
 * handlers these queries need. loadDeviceData then fires eight asynchronous requests, each tagged
 * with its enum ordinal. A shared callback stores each result in a NERDCommData and clears that
 * ordinal from a pending BitSet. When the set is empty, the callback releases a semaphore that the
 * caller waits on. destroy closes the device.
 */
package com.hp.printersupplies;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.hp.sdd.nerdcomm.devcom2.ConsumablesConfig;
import com.hp.sdd.nerdcomm.devcom2.Device;
import com.hp.sdd.nerdcomm.devcom2.IoMgmt;
import com.hp.sdd.nerdcomm.devcom2.NetApps;
import com.hp.sdd.nerdcomm.devcom2.ProductConfig;
import com.hp.sdd.nerdcomm.devcom2.ProductStatus;
import com.hp.sdd.nerdcomm.devcom2.ProductUsage;
import com.hp.sdd.nerdcomm.devcom2.ShopForSupplies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class DeviceDataLoader
{
    private static final boolean DEBUG = false;
    private static final boolean LOG_TO_FILE = true;
    private static final boolean NERDCOMM_TEST_HARNESS = true;

    private static final String TEST_HARNESS_FILENAME_FORMAT = "%1s/NERDComm/%2s/script.xml";

    private final Context fContext;
    private final Device fDevice;

    public DeviceDataLoader( final Context aContext )
    {
        fContext = aContext;

        // setting Enable&Disable Handlers for NERDComm Actions
        ArrayList<Class> handlersToDisable = new ArrayList<Class>();
        // Starts from every default handler, enabled or disabled, and then drops the needed ones
        // below, so all the others are turned off.
        handlersToDisable.addAll( Arrays.asList( Device.defaultEnabledLEDMHandlers ) );
        handlersToDisable.addAll( Arrays.asList( Device.defaultDisabledLEDMHandlers ) );
        ArrayList<Class> handlersToEnable = new ArrayList<Class>();

        // these are the handlers needed for SFSR requests
        handlersToEnable.add( ProductConfig.class );
        handlersToEnable.add( ProductStatus.class );
        handlersToEnable.add( ConsumablesConfig.class );
        handlersToEnable.add( ShopForSupplies.class );
        handlersToEnable.add( NetApps.class );
        handlersToEnable.add( IoMgmt.class );
        handlersToEnable.add( ProductUsage.class );

        // Removes each needed handler from the disable list before the device is built.
        for ( Class cl : handlersToEnable )
        {
            handlersToDisable.remove( cl );
        }
        // create the new device
        fDevice = new Device( fContext, handlersToEnable, handlersToDisable );
    }

    /**
     * Releases the device built in the constructor.
     */
    public void destroy()
    {
        fDevice.closeDevice();
    }

    /**
     * Blocks the calling thread for up to aTimeout milliseconds. Data is returned only if the
     * device reported itself supported and a consumables list arrived. Other fields may still be
     * null when their request failed or returned an unexpected type.
     */
    public NERDCommData loadDeviceData( final String aDeviceAddress, long aTimeout )
        throws TimeoutException, DeviceUnsupportedException, InterruptedException
    {
        if ( TextUtils.isEmpty( aDeviceAddress ) )
        {
            throw new IllegalArgumentException( "Device Address should not be null or empty" );
        }

        // The semaphore starts with zero permits, so the wait below blocks until the callback
        // releases one.
        final Semaphore mLoadSem;
        mLoadSem = new Semaphore( 0 );

        final BitSet pendingCommands;
        pendingCommands = new BitSet();

        final NERDCommData deviceData = new NERDCommData();

        //Assign keys for each NERDComm data requests
        //Using Ordinal of each NERDCommRequests for the key
        for ( NERDCommRequests query : NERDCommRequests.values() )
        {
            // Sets bits 0 through 7, one for each request; for example, COMMAND_CONSUMABLES_STATUS
            // has ordinal 3.
            pendingCommands.set( query.ordinal() );
        }

        //Set Callback for each request
        //Once a response received from printer, mapping the response value with appropriate object.
        //Call mLoadSem.release when all request processed  
        Device.RequestCallback deviceCallback = new Device.RequestCallback()
        {

            // An error reply (arg1 non-zero) or an object of the wrong type leaves the field at
            // its default, but the request still counts as answered below.
            @Override
            public void requestResult( Device aDevice, Message message )
            {
                //Checks the incoming message errors and mapping response received for that request
                if ( null != message )
                {
                    //Errors free message (arg1 == 0) received for particular request, map the response for get command
                    if ( message.arg1 == 0 )
                    {
                        try
                        {
                            //Map the respective request with incoming value
                            if ( message.what == NERDCommRequests.COMMAND_IS_SUPPORTED.ordinal() )
                            {
                                // The cast accepts null. A null reply would leave isSupported null
                                // instead of FALSE.
                                deviceData.isSupported = Boolean.class.cast( message.obj );
                            }
                            else if ( message.what == NERDCommRequests.COMMAND_CONSUMABLES_STATUS.ordinal() )
                            {
                                deviceData.consumableList = List.class.cast( message.obj );
                            } else if ( message.what == NERDCommRequests.COMMAND_PRODUCT_CONFIG.ordinal() )
                            {
                                deviceData.productInfo = ProductConfig.ProductInfo.class.cast( message.obj );
                            }else if ( message.what == NERDCommRequests.COMMAND_SHOP_FOR_SUPPLIES.ordinal() )
                            {
                                deviceData.shopForSuppliesData = ( message.obj );
                            }
                            else if ( message.what == NERDCommRequests.COMMAND_NETAPPS.ordinal() )
                            {
                                deviceData.netAppsInfo = NetApps.Info.class.cast( message.obj );
                            }
                            else if ( message.what == NERDCommRequests.COMMAND_IOCONFIGDYN.ordinal() )
                            {
                                deviceData.ioConfigDynInfo = IoMgmt.IOConfigDynInfo.class.cast( message.obj );
                            }
                            else if ( message.what == NERDCommRequests.COMMAND_PRODUCT_STATUS.ordinal() )
                            {
                                deviceData.statusInfo = ProductStatus.StatusInfo.class.cast( message.obj );
                            }
                            else if ( message.what == NERDCommRequests.COMMAND_PRODUCT_USAGE.ordinal() )
                            {
                                deviceData.productUsage = message.obj;
                            }
                        }
                        catch ( ClassCastException cce )
                        {
                            /*ignore and continue on*/
                        }

                    }
                }

                // update pending command set
                if ( message != null ) {
                    // The bit is cleared whatever the outcome, so failed requests do not stall the
                    // wait. A null message clears nothing.
                    pendingCommands.clear( message.what );

                    //If all request completed release the semaphore to return the value
                    if ( pendingCommands.isEmpty() )
                    {
                        // The permit is released when the last bit clears. For example, after
                        // seven of the eight replies one bit remains set and nothing is released
                        // yet.
                        mLoadSem.release();
                    }
                }
            }
        };

        //Send a command to Printer to query each request
        fDevice.setHost( aDeviceAddress );
        // The host must be set before any request is sent. Each call passes its enum ordinal as
        // the request id, which the callback matches against message.what.
        Device.isDeviceSupported( fDevice, NERDCommRequests.COMMAND_IS_SUPPORTED.ordinal(), deviceCallback );
        ConsumablesConfig.getConsumablesInfo( fDevice, NERDCommRequests.COMMAND_CONSUMABLES_STATUS.ordinal(),
            deviceCallback );
        ProductConfig.getProductInfo( fDevice, NERDCommRequests.COMMAND_PRODUCT_CONFIG.ordinal(), deviceCallback );
        ShopForSupplies.getSuppliesData( fDevice, NERDCommRequests.COMMAND_SHOP_FOR_SUPPLIES.ordinal(), deviceCallback );
        NetApps.getInfo( fDevice, NERDCommRequests.COMMAND_NETAPPS.ordinal(), deviceCallback );
        IoMgmt.getIoConfigDynInfo( fDevice, NERDCommRequests.COMMAND_IOCONFIGDYN.ordinal(), deviceCallback );
        ProductStatus.getProductStatus( fDevice, NERDCommRequests.COMMAND_PRODUCT_STATUS.ordinal(), deviceCallback );
        ProductUsage.getInfo( fDevice, NERDCommRequests.COMMAND_PRODUCT_USAGE.ordinal(), deviceCallback );

        //Wait until all request processed
        boolean finished;
        try
        {
            // Waits for one permit (01 is simply 1). The timeout counts from here, so an aTimeout
            // of 5000 allows five seconds for all eight replies.
            finished = mLoadSem.tryAcquire( 01, aTimeout, TimeUnit.MILLISECONDS );
            if ( !finished )
            {
                // Requests still outstanding are not cancelled before the exception is thrown.
                throw new TimeoutException( "Timeout during SFSR data retrieving" );
            }
        }
        catch ( InterruptedException e )
        {
            // The interruption propagates unchanged to the caller.
            throw e;
        }

        // isSupported stays FALSE unless the support reply succeeded, so a failed or missing
        // support reply ends here.
        if ( !deviceData.isSupported )
        {
            throw new DeviceUnsupportedException();
        }
        // Consumables are the only other required item, and a failed consumables reply is reported
        // as an unsupported device.
        if (deviceData.consumableList == null)
        {
            throw new DeviceUnsupportedException("Consumable list null");
        }
        return deviceData;
    }

    /**
     * The ordinals double as request ids and BitSet indices. Reordering the constants changes the
     * ids, but they stay consistent within one load.
     */
    private static enum NERDCommRequests
    {
        COMMAND_IS_SUPPORTED,
        COMMAND_PRODUCT_CONFIG,
        COMMAND_PRODUCT_STATUS,
        COMMAND_CONSUMABLES_STATUS,
        COMMAND_SHOP_FOR_SUPPLIES,
        COMMAND_NETAPPS,
        COMMAND_IOCONFIGDYN,
        COMMAND_PRODUCT_USAGE,;
    }

}
