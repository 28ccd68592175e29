package com.hp.esupplies.loi;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dalmelia.util.L;
import com.dalmelia.util.Lists;
import com.dalmelia.util.Predicate;
import com.dalmelia.util.WifiDetector;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.wifidiscover.NetworkPrintersDiscovery;
import com.hp.esupplies.wifidiscover.NetworkPrintersDiscoveryService;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;

/**
 * Started service that runs one supply-level check. It binds to the discovery service, loads the
 * curated printers, asks for the supply state of each network-backed one, passes the results to
 * LOINotificationHelper and then stops itself.
 */
public class LOIPerformService extends Service {

	private static final L log = new L("LOI BG Service", 3);
	private NetworkPrintersDiscovery mService;
	private List<CuratedPrinter> mCurateds = new ArrayList<CuratedPrinter>();
	private final List<CuratedPrinter> mCuratedsAndRetrieved = new ArrayList<CuratedPrinter>();

	/**
	 * doBindService replaces this connection before every bind, so doUnbindService always unbinds
	 * the connection that was last bound.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected( final ComponentName className, final IBinder service ) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mService = ( ( NetworkPrintersDiscoveryService.LocalBinder )service ).getService();
			log.d( "Service connected" );
			// The list is loaded only after the discovery service is available, because
			// notifyCuratedLoaded calls into mService.
			loadCuratedList();
		}

		public void onServiceDisconnected( final ComponentName className ) {
			// This is called when the connection with the service has been
			// unexpectedly lost.
			mService = null;
			log.d( "Service disconnected connected, stopSelf()" );
			// Without the discovery service the run cannot finish, so the whole service stops.
			stopSelf();
		}
	};

	private void doBindService() {
		final Intent i = new Intent( this, NetworkPrintersDiscoveryService.class );

		// Each bind gets a fresh service connection.
		mConnection = new ServiceConnection() {
			public void onServiceConnected( final ComponentName className, final IBinder service ) {
				// This is called when the connection with the service has been
				// established, giving us the service object we can use to
				// interact with the service. Because we have bound to a explicit
				// service that we know is running in our own process, we can
				// cast its IBinder to a concrete class and directly access it.
				mService = ( ( NetworkPrintersDiscoveryService.LocalBinder )service ).getService();
				log.d( "Service connected" );
				loadCuratedList();
			}

			public void onServiceDisconnected( final ComponentName className ) {
				// This is called when the connection with the service has been
				// unexpectedly lost.
				mService = null;
				log.d( "Service disconnected connected, stopSelf()" );
				stopSelf();
			}
		};

		final boolean result = getApplicationContext().bindService( i, mConnection, Context.BIND_AUTO_CREATE );
		log.i( "doBindService " + result );
	}

	private void notifyCuratedLoaded() {
		log.i( "notifyCuratedLoaded()" );
		dumpPrinters();
		if ( mCurateds.size() == 0 ) {
			processPrinters();
			return;
		}
		// Each subscription reports back through findAndMoveToInk. The run ends when the last
		// curated printer has been moved.
		for ( final CuratedPrinter cp : mCurateds ) {
			// onNext already keeps only network-backed printers, so this check only skips entries
			// that slip through.
			if ( !cp.isNetworkBacked() ) {
				log.e( "found a non network printer! Shouldn't be here. Skipping..." );
				continue;
			}
			final Observable<INetworkPrinter> obs = mService.retrieveSupplyStateFor( cp.getNetworkPrinter() );
			obs.subscribe( new Inker( cp.getNetworkPrinter() ) );
		}

	}

	private void dumpPrinters() {
		log.i( "---- Curated List " + mCurateds.size() + "----" );
		for ( final CuratedPrinter cp : mCurateds ) {
			log.i( "CURATED: " + cp.getId() );
			log.i( "NETWORK: " + cp.getNetworkPrinter() );
			log.i( "***" );
		}
		log.i( "---- End Curated ----\n" );

		log.i( "---- Curated And Retrieved " + mCuratedsAndRetrieved.size() + "----" );
		for ( final CuratedPrinter cp : mCuratedsAndRetrieved ) {
			log.i( "CURATED: " + cp.getId() );
			log.i( "NETWORK: " + cp.getNetworkPrinter() );
			log.i( "***" );
		}
		log.i( "---- End Curated ----\n" );
	}

	private void processPrinters() {
		log.i( "processPrinters()" );
		dumpPrinters();
		if ( mCurateds.size() > 0 ) {
			log.e( "Still some printers to retrieve supplies for!!" );
			mCuratedsAndRetrieved.addAll( mCurateds );
		}
		// The helper gets every printer whose retrieval finished, whether it succeeded or failed.
		LOINotificationHelper.handlePrinterLevelsForNotifications( mCuratedsAndRetrieved, LOIPerformService.this );
		doUnbindService();
	}

	private void loadCuratedList() {
		// Both lists are cleared so that a reconnect never mixes printers from an earlier load.
		mCurateds.clear();
		mCuratedsAndRetrieved.clear();
		AppServices.i().getCuratedPrinterList().load().subscribe( mCuratedListObserver );
	}

	/**
	 * onNext replaces mCurateds with the network-backed subset, so the last list emitted wins.
	 * onCompleted then starts retrieval. Load errors end the run without retrieval.
	 */
	private final Observer<List<CuratedPrinter>> mCuratedListObserver = new Observer<List<CuratedPrinter>>() {

		@Override
		public void onCompleted() {
			log.i( "CuratedPrinter list is loaded" );
			notifyCuratedLoaded();
		}

		@Override
		public void onError( final Throwable e ) {
			log.e( "CuratedPrinter list failed to load", e );
			doUnbindService();
		}

		@Override
		public void onNext( final List<CuratedPrinter> networkPrinter ) {
			mCurateds = Lists.pour( Lists.filter( networkPrinter, new Predicate<CuratedPrinter>() {

				@Override
				public boolean apply( final CuratedPrinter unit ) {
					return unit.isNetworkBacked();
				}
			} ) );
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		log.i( "LOIPerformService onCreate()" );
	}

	@Override
	public void onDestroy() {
		log.i( "LOIPerformService onDestroy()" );
		super.onDestroy();
	}

	@Override
	public IBinder onBind( final Intent intent ) {
		return null;
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {
		log.i( "onStartCommand" );
		// Discovery needs wifi, so without it the run ends before binding.
		if ( !WifiDetector.getInstance( this ).isConnected() ) {
			log.i( "wifi not available! Skip check." );
			stopSelf();
			return Service.START_STICKY;
		}

		doBindService();
		return Service.START_STICKY;
	}

	private void doUnbindService() {
		log.i( "doUnbindService" );
		// mService is null after an unexpected disconnect.
		if ( mService != null ) {
			mService.stopBrowsing();
		}

		// Detach our existing connection.
		try {
			// unbindService throws if this connection is not bound, and the catch absorbs that
			// case.
			getApplicationContext().unbindService( mConnection );
		}
		catch ( final Exception e ) {
			// ignored
		}

		stopSelf();
	}

	/**
	 * Matches by network printer id. Success and error both move the printer, and a second report
	 * for the same printer finds no match. Example: with 3 curated printers, the third report
	 * empties mCurateds and starts processPrinters.
	 */
	private void findAndMoveToInk( final INetworkPrinter inp ) {

		CuratedPrinter found = null;
		for ( final CuratedPrinter cp : mCurateds ) {
			if ( cp.getNetworkPrinter().getId().equals( inp.getId() ) ) {
				found = cp;
				break;
			}
		}
		if ( found != null ) {
			mCurateds.remove( found );
			mCuratedsAndRetrieved.add( found );
		}

		if ( mCurateds.size() == 0 ) {
			processPrinters();
		}
	}

	/**
	 * One observer per printer. onNext and onError each move the printer to the retrieved list;
	 * onCompleted only logs.
	 */
	private class Inker implements Observer<INetworkPrinter> {

		private final INetworkPrinter printer;

		private Inker( final INetworkPrinter pr ) {
			printer = pr;
		}

		@Override
		public void onCompleted() {
			log.i( "onCompleted retrieveSupplyStateFor " + printer.getId() );
		}

		@Override
		public void onError( final Throwable e ) {
			log.e( "onError retrieveSupplyStateFor " + printer.getId(), e );
			findAndMoveToInk( printer );
		}

		@Override
		public void onNext( final INetworkPrinter pr ) {
			log.i( "<-- Retrieved supplies for " + pr );
			// The id match uses the printer given at construction, not the emitted one.
			findAndMoveToInk( printer );
		}
	}
}
