/*
 * Represents one printer built from mDNS service records that share a short name. The constructor
 * derives a model name and uses the short name as the id. updateWithService and removeService then
 * merge or drop further records for that printer, refreshing host, queue and UUID. The part number
 * can be overridden by a user-chosen SKU, which getPartNumber prefers. promote turns the printer
 * into a CuratedPrinter by looking its SKU up in the catalog service, and falls back to a
 * disambiguation dialog when the SKU is not there. Instances travel as Parcelables and are also
 * Java-serializable.
 */
package com.hp.esupplies.localPrintersBrowser.printersManager;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalmelia.util.BaseActivity;
import com.dalmelia.util.Bus;
import com.dalmelia.util.Callback;
import com.dalmelia.util.L;
import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.network.CatalogPrinter;
import com.hp.esupplies.network.MDNS.serviceBrowser.INetworkService;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.printers.ISureService;
import com.hp.esupplies.printers.PrintersDisambiguationPopupFragment;
import com.hp.esupplies.supplyState.SuppliesState;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.subscriptions.Subscriptions;
import rx.util.functions.Action1;

/**
 * Implementation of a printer discovered with mDNS discovery
 */
public class NetworkPrinter implements INetworkPrinter, Serializable {
    private static final long serialVersionUID = 970004584834915268L;

    /**
     * Keys read from the discovery TXT data; "ty", "product" and "usb_mdl" feed the model-name
     * fallback chain, while "rp" and "uuid" are read only for IPP services.
     */
    static final String kQUEUE_DISCOVERY_KEY = "rp"; //Printer Queue Name
    static final String kPRODUCT_DISCOVERY_KEY = "product";
    static final String kUUID_KEY = "uuid"; //UUID Key
    static final String kUSB_MFG_DISCOVERY_KEY = "usb_mfg"; //USB Manufature name
    static final String kUSB_MDL_DISCOVERY_KEY = "usb_mdl"; //USB Model name
    static final String kTY_DISCOVERY_KEY = "ty"; //Printer name

    /**
     * Rebuilds instances through the private Parcel constructor, which reads fields in the same
     * order that writeToParcel writes them.
     */
    public static final Parcelable.Creator<NetworkPrinter> CREATOR
            = new Parcelable.Creator<NetworkPrinter>() {
        public NetworkPrinter createFromParcel(Parcel aParcel) {
			return new NetworkPrinter(aParcel);
        }

        public NetworkPrinter[] newArray(int aSize) {
            return new NetworkPrinter[aSize];
        }
    };

    private static transient L log = new L("DISAMB", 2);

	/**
	 * Full names of every discovery service currently attributed to this printer; a set, so a
	 * service reported twice is stored once.
	 */
	private final Set<String> fServices = new HashSet<String>();

	private final String fId;
    private final String fModelName;

    private String fPartNumber; //As known from manufacturer via network
    private String fHostName = null;
    private String fQueueName = null;
    /**
     * User-selected SKU from disambiguation; when non-empty it hides fPartNumber in getPartNumber
     * but leaves getWifiPartNumber untouched.
     */
    private String fSkuOverride = null;

    private String fSerialNumber;
	/**
	 * Transient, so a deserialized printer starts at 0; the next updateHost with any later expiry
	 * then replaces the stored host.
	 */
	private transient long fExpirationTime = 0;
	
	private SuppliesState fLastSuppliesState = null;
    private String fCorrespondentModelLocale = null;

    /**
     * Set only from the "uuid" entry of an IPP service record; it stays null until such a record
     * arrives.
     */
    protected String mUUID = null;

	/**
	 * Leaves id and model name empty so subclasses can exist without a service record; equals and
	 * hashCode then work on the empty id.
	 */
	protected NetworkPrinter() {
		super();

		fId = "";
		fModelName = "";
	}

    /**
     * Reads only the service list, id, model name, part number and serial; host, queue, UUID,
     * override and supplies state come back null.
     */
    private NetworkPrinter(final Parcel aParcel) {
        final List<String> that = new LinkedList<String>();
        aParcel.readStringList(that);
        fServices.addAll(that);

        fId = aParcel.readString();
        fModelName = aParcel.readString();

        // An empty part number is stored as null so that "unknown" has a single representation.
        String t = aParcel.readString();
        if( t != null && t.equalsIgnoreCase("") ) {
            t = null;
        }
        fPartNumber = t;
        fSerialNumber = aParcel.readString();
    }

    /**
     * Throws IllegalArgumentException when no model name can be derived, which includes a null
     * service or a record without discovery data.
     */
    public NetworkPrinter(final INetworkService aService) throws IllegalArgumentException {
        fModelName = getServiceModelName(aService);

        if(fModelName == null) {
            throw new IllegalArgumentException();
        }

        fId = aService.getShortName();

        updateHost(aService);
        updateQueue(aService);

        fServices.add(aService.getName());
    }

    /**
     * Returns the first non-null value among "ty", "product" (with its parentheses stripped),
     * "usb_mdl" and the service name; it returns null when there is no discovery record or data
     * map.
     */
    private static String getServiceModelName(final INetworkService aService) {
        String theResult = null;
        INetworkService.IDiscoveryInfo theRecord = aService != null ? aService.getDiscoveryInfo() : null;

        if( theRecord != null ) {
            Map<String, ? extends String> theDiscoveryData = theRecord.getData();
            if( theDiscoveryData != null ) {
                theResult = theDiscoveryData.get(kTY_DISCOVERY_KEY);

                if( theResult == null ) {
                    theResult = theDiscoveryData.get(kPRODUCT_DISCOVERY_KEY);
                    if( theResult != null ){
                        int theLen = theResult.length();
                        if( theLen > 0 ) {
                            // Strip surrounding parentheses
                            int theStart = theResult.startsWith("(") ? 1 : 0;

                            if( theResult.endsWith(")") )
                                theLen -= 1;

                            // For "(Foo 100)" the start is 1 and theLen drops from 9 to 8, so
                            // substring(1, 8) gives "Foo 100"; a value without parentheses is kept
                            // whole.
                            theResult = theResult.substring(theStart, theLen);
                        }
                    }
                }

                if( theResult == null )
                    theResult = theDiscoveryData.get(kUSB_MDL_DISCOVERY_KEY);

                if ( theResult == null )
                    theResult = aService.getName();
            }
        }

        return theResult;
    }

    @Override
    public String getId() {
		return fId;
	}

	@Override
    public String getModelName() {
		return fModelName;
	}

    @Override
    public String getPartNumber() {
        // For example, with fPartNumber "A1" and an override "B2" this returns "B2"; with the
        // override null or "" it returns "A1".
        return TextUtils.isEmpty(fSkuOverride) ? fPartNumber : fSkuOverride;
    }

    @Override
    public String getSerialNumber() {
        return fSerialNumber;
    }

    /**
     * Raw part number as reported over the network, ignoring any override; promote uses this value
     * to decide whether disambiguation is needed.
     */
    public String getWifiPartNumber() {
        return fPartNumber;
    }

    @Override
	public String getHostName() {
		return fHostName;
	}

	@Override
	public long getExpirationTime() {
		return fExpirationTime;
	}

    @Override
	public SuppliesState getLastSuppliesState() {
		return fLastSuppliesState;
	}
	
	@Override
	public Collection<? extends String> getServices() {
		return fServices;
	}
	
	@Override
	public String getQueueName() {
		return fQueueName;
	}

    @Override
	public void updateLastSuppliesState(final SuppliesState aState) {
		// Null states are ignored, so the last known state survives a failed query.
		if( aState != null )
			fLastSuppliesState = aState;
	}

    @Override
	public void updatePartNumber(final String aPartNumber) {
		// A null argument keeps the current part number; an empty string is accepted and stored.
		if( aPartNumber != null )
			fPartNumber = aPartNumber;
	}
	
	@Override
	public String getUUID() {
		return mUUID;
	}

    @Override
    public void setSkuOverride(String sku) {
        this.fSkuOverride = sku;
    }

    public void setSerialNumber( String sn ){
        this.fSerialNumber = sn;
    }

	/**
	 * Returns true when the service's short name equals this printer's id, even when the service
	 * name is already known; host and queue are refreshed in either case.
	 */
	public boolean updateWithService(final INetworkService aService) {
		final String theShortName = aService != null ? aService.getShortName() : null;

		if( theShortName != null && theShortName.equals(fId) ) {
			final String theName = aService.getName();
			
			if( !fServices.contains(theName) )
				fServices.add(aService.getName());
			
			updateHost(aService);
			updateQueue(aService);
			
			return true;
		}
		
		return false;
	}

	/**
	 * Returns true for any service whose short name matches the id, whether or not it was listed;
	 * host, queue and UUID are left as they were.
	 */
	public boolean removeService(final INetworkService aService) {
		final String theShortName = aService != null ? aService.getShortName() : null;

		if( theShortName != null && theShortName.equals(fId) ) {
			final String theName = aService.getName();
			
			if( fServices.contains(theName) )
				fServices.remove(theName);
			
			return true;
		}
		
		return false;
	}
	
	private void updateHost(final INetworkService aService) {
        INetworkService.IServiceInfo theRecord = (aService != null) ? aService.getServiceInfo() : null;

		if( theRecord != null ) {
            final String theHost = theRecord.getHost();

			if( theHost != null ) {
                final long theTime = theRecord.getExpirationTime();

				// The host is taken when none is set yet or when the new record expires later;
				// with a stored expiry of 100, a record at 200 replaces it and one at 50 is
				// ignored.
				if( fHostName == null || fExpirationTime < theTime ) {
					fExpirationTime = theTime;
					fHostName = theHost;
				}
			}
		}
	}

	private void updateQueue(final INetworkService aService) {
		// Only records of type "_ipp._tcp.local." carry the queue and UUID; absent keys keep the
		// previous values, so a sparse record never clears them.
		if( aService != null && "_ipp._tcp.local.".equals(aService.getType()) ) {
            String uuid = null;
            INetworkService.IDiscoveryInfo theRecord = aService.getDiscoveryInfo();
            final Map<String, ? extends String> theData = theRecord != null ? theRecord.getData() : null;
            final String theQueue = theData != null ? theData.get(kQUEUE_DISCOVERY_KEY) : null;

			if( theQueue != null ) {
				fQueueName = theQueue;
			}

            //Update UUID
            uuid = theData != null ? theData.get(kUUID_KEY) : null;
            if( uuid != null ) {
                mUUID = uuid;
            }
		}
	}

    /**
     * The write order here must match the reading order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(final Parcel aDestination, final int aFlags) {
        final List<String> that = new LinkedList<String>(fServices);
        aDestination.writeStringList(that);

        aDestination.writeString(fId);
        aDestination.writeString(fModelName);
        aDestination.writeString(fPartNumber);
        aDestination.writeString(fSerialNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

	/**
	 * Identity is the id alone, consistent with hashCode, so two instances built from different
	 * records of the same printer compare equal.
	 */
	@Override
	public boolean equals(final Object o) {
        boolean theResult = true;

		if( this != o ) {
            if( o == null || getClass() != o.getClass() ) {
                theResult = false;
            } else {
				final NetworkPrinter that = (NetworkPrinter)o;

                if( !fId.equals(that.fId) ) {
	        		theResult = false;
	        	}
	        }
		}

		return theResult;
	}
	
	@Override
	public int hashCode() {
		return fId.hashCode();
	}

	@Override
	public String toString() {
		return "NetworkPrinter{" +
                "fServices=" + fServices +
                ", fId='" + fId + '\'' +
                ", fModelName='" + fModelName + '\'' +
                ", fPartNumber='" + fPartNumber + '\'' +
                ", fHostName='" + fHostName + '\'' +
                ", fQueueName='" + fQueueName + '\'' +
                ", fSerialNumber='" + fSerialNumber + '\'' +
				", fExpirationTime=" + fExpirationTime +
				", fLastSuppliesState=" + fLastSuppliesState +
                ", fCorrespondentModelLocale='" + fCorrespondentModelLocale + '\'' +
                '}';
	}

    /**
     * Looks the effective part number (override first) up in the SURE catalog; it returns null
     * when that number is empty or not in the catalog.
     */
    private CatalogPrinter findAssociatedCatalogPrinter(final Context ctx) {
        CatalogPrinter p = null;
        final String sku = getPartNumber();
        if( !TextUtils.isEmpty(sku) ){
            final ISureService sure = AppServices.i().getSureService();
            p = sure.printerBySku(sku);
        }
        return p;
    }

    @Override
    public String identificator() {
        return getId();
    }

    @Override
    public String readableName(final Context ctx) {
        final CatalogPrinter p = findAssociatedCatalogPrinter(ctx);
        return (p != null) ? p.displayName() : getModelName();
    }

    @Override
    public String imageUrl(final Context ctx) {
        final CatalogPrinter p = findAssociatedCatalogPrinter(ctx);
        return (p != null) ? p.smallImageUrl().toString() : null;
    }

    /**
     * Emits one CuratedPrinter linked to the catalog entry for getPartNumber(), which after
     * disambiguation is the override, and then completes the observer.
     */
    private void finalizePromotion(final Context ctx, final ISureService ss, final INetworkPrinter printer, final Observer<? super CuratedPrinter> observer) {
        final String sku = getPartNumber();
        CuratedPrinter curatedPrinter = new CuratedPrinter(printer);
        final CatalogPrinter catalogPrinter = ss.printerBySku(sku);
        curatedPrinter.assoc(catalogPrinter);
        curatedPrinter.setFriendlyName(ctx.getString(R.string.my) + " " + catalogPrinter.displayName());
        observer.onNext(curatedPrinter);
        observer.onCompleted();
        log.i("finalizePromotion " + sku + " " + observer);
    }

    /**
     * Nothing runs until subscription, and the work runs again on each subscription; it ends in
     * one of three ways: error when no network SKU is known, direct promotion when the catalog
     * knows the SKU, or a user choice among catalog matches.
     */
    @Override
    public Observable<CuratedPrinter> promote(final BaseActivity ctx) {
        log.i("promote in NetworkPrinter");
        final ISureService ss = AppServices.i().getSureService();
        final NetworkPrinter printer = this;
        final Observable<CuratedPrinter> observable = Observable.create(new Observable.OnSubscribeFunc<CuratedPrinter>() {
            @Override
            public Subscription onSubscribe(final Observer<? super CuratedPrinter> observer) {
                log.i("call OBS: " + observer);
                final String sku = getWifiPartNumber();
                log.i("Sku Detected from SNMP: " + sku);
                if (TextUtils.isEmpty(sku)) {
                    log.i("Cannot disambiguate network printer with no SKU fetched.");
                    observer.onError(new Exception());
                } else if (ss.printerBySku(sku) != null) {
                    log.i("Printer SKU found in catalog. No need to disambiguate.");
                    finalizePromotion(ctx, ss, printer, observer);
                } else {
                    log.i("Printer SKU not found in catalog. Going to disambiguation");
                    ss.matchingWith(printer)
                            .subscribe(new Action1<List<CatalogPrinter>>() {
                                @Override
                                public void call(final List<CatalogPrinter> catalogPrinters) {
                                    // Toast creation is posted to the UI thread because this
                                    // callback may run elsewhere. With no candidates the observer
                                    // receives an error.
                                    if (catalogPrinters.size() == 0) {
                                        ctx.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(ctx, R.string.unknown_printer, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        observer.onError(new Exception());
                                    } else {
                                        final PrintersDisambiguationPopupFragment newFragment = PrintersDisambiguationPopupFragment
                                                .newInstance(catalogPrinters, ctx, new Callback<CatalogPrinter>() {
                                                    @Override
                                                    public void done(final CatalogPrinter result, final Exception e) {
                                                        if (result != null) {
                                                            // Storing the chosen SKU as an override makes
                                                            // getPartNumber, and so finalizePromotion, resolve
                                                            // to the picked catalog entry; the Bus message tells
                                                            // other listeners about the changed printer.
                                                            printer.setSkuOverride(result.sku());
                                                            log.i("override " + result.sku());
                                                            Bus.i().publish(4, printer);
                                                            finalizePromotion(ctx, ss, printer, observer);
                                                        } else {
                                                            L.E("Select printer Canceled");
                                                            observer.onError(new Exception());
                                                        }
                                                    }
                                                });
                                        // A freshly created fragment is normally neither added nor
                                        // visible, so the dialog is shown and the disambiguation
                                        // usage event is logged.
                                        if (!newFragment.isVisible() && !newFragment.isAdded()) {
                                            ctx.showDialogFragment(newFragment);
                                            AppServices.i().getUsageTracker().logAddPrinterDisambiguation();
                                        }
                                    }
                                }
                            });
                }

                // The empty subscription means unsubscribing does not cancel a pending catalog
                // match or an open dialog.
                return Subscriptions.empty();
            }
        });
        return observable;
    }
}
