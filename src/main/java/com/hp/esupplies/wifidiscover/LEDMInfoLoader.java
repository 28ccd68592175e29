/*
 * Fetches a network printer's serial number and model name over HTTP from its ProductConfigDyn.xml
 * resource and records the serial on the printer. The constructor wraps this object in an
 * Observable that runs onSubscribe on a shared background thread and delivers results through
 * AndroidScheduler; async() subscribes with an observer that only logs. onSubscribe checks Wi-Fi
 * and whether a serial is already known, then tries each address through fetchSerialUsingAddress,
 * which parses the XML with Parser, saves the printer and fires SERIAL_NUMBER_RESOLVED on the bus.
 */
package com.hp.esupplies.wifidiscover;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.dalmelia.util.AndroidScheduler;
import com.dalmelia.util.HttpUrlConnector;
import com.dalmelia.util.L;
import com.dalmelia.util.WifiDetector;
import com.hp.esupplies.application.busevents.NetworkPrinterEvent;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrinter;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrintersStorage;
import com.hp.esupplies.util.bus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.concurrency.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * Load printer serial number from local rest api
 * (http://<deviceIp>:<port>/DevMgmt/ProductConfigDyn.xml).
 *
 */
class LEDMInfoLoader implements Observable.OnSubscribeFunc<Pair<String, String>> {
    private static final String TAGNAME_SN = "SerialNumber";
    private static final String TAGNAME_MODEL = "MakeAndModel";
    
    /**
     * Static and single-threaded, so fetches from all loaders run one after another, never in
     * parallel.
     */
    private static final Scheduler sScheduler = Schedulers.executor(Executors.newSingleThreadExecutor());
    private static final L sLog = new L(LEDMInfoLoader.class, 3);

    private final Observable<Pair<String, String>> mObserver;
    private final InetAddress[] mAddresses;
    private final NetworkPrinter mPrinter;
    private final Context mCtx;
    private final EventBus fBus;

    LEDMInfoLoader(Context ctx, NetworkPrinter printer, InetAddress[] addresses, EventBus aBus) {
        
        mObserver = Observable.create(this).subscribeOn(sScheduler).observeOn(AndroidScheduler.getInstance());
        
        mCtx = ctx.getApplicationContext();
        mPrinter = printer;
        mAddresses = addresses;
        fBus = aBus;
        
        dumpAddresses();
        
    }

    private void dumpAddresses() {
        
        sLog.i("start dumpAddresses()");
        
        for ( InetAddress add : mAddresses ) {
            sLog.i("- " + add);
        }
        
        sLog.i("end dumpAddresses()");
        
    }

    /**
     * Default implementation of async fetching.
     * Notice: Subscription will be handled inside.
     * @return Subcription to turn it down.
     */
    Subscription async() {
        // Each call subscribes again and repeats the whole fetch; since the observer only logs,
        // results reach the app solely through the printer update and the bus event.
        return mObserver.subscribe(new Observer<Pair<String, String>>() {
            @Override
            public void onCompleted() {
            	sLog.i("onCompleted() LEDM loading.");
            }

            @Override
            public void onError(Throwable throwable) {
                // EasyException marks expected stops: Wi-Fi off, serial already known, or no
                // address answered; only other failures are logged as errors.
                if (!(throwable instanceof EasyException))
                	sLog.e("onError() LEDM loading.");
            }

            @Override
            public void onNext(Pair<String, String> stringStringPair) {
            	sLog.i("onNext() LEDM loading.");
            }
        });
    }

    private static URL createProductURL(InetAddress address)
            throws MalformedURLException {
        // getHostAddress() gives the numeric address, so building the URL makes no DNS lookup.
        return new URL("http", address.getHostAddress(), 8080,
                "/DevMgmt/ProductConfigDyn.xml");
    }

    /**
     * Returns Pair<SerialNUmber, ModelName> take from LEDM resource.
     */
    public Subscription onSubscribe(Observer<? super Pair<String, String>> observer) {
        // Runs synchronously and emits either onNext then onCompleted, or onError, never both; an
        // empty subscription is returned because the work is finished by then.
        try {
            if (!WifiDetector.getInstance(mCtx).isConnected()) {
                throw new EasyException("Wifi not connected!");
            }

            if (!TextUtils.isEmpty(mPrinter.getSerialNumber())) {
                throw new EasyException("Serial already retrieved");
            }

            Pair<String, String> result = null;
            // Addresses are tried in array order and the first that answers wins; an exception
            // from one address is only logged so the next is tried. With an empty array result
            // stays null and EasyException follows.
            for(InetAddress inetAddress : mAddresses) {
                try {
                    result = fetchSerialUsingAddress(inetAddress);
                    if(null != result) {
                        break;
                    }
                } catch (Exception e) {
                    L.D(this, String.format("Error while trying to get LEDM for printer %s using address %s", mPrinter.getId(), inetAddress), e);
                }
            }
            if(null == result) {
                throw new EasyException("LEDM wasn't fetch");
            } else { /// Got result, report it to observer
                observer.onNext(result);
                observer.onCompleted();
            }

        } catch (Exception e) {
        	sLog.w(String.format("Cann't load LEDM for %s (%s)", mPrinter.getId(), mPrinter), e);
        	observer.onError(e);
        }
        
        return Subscriptions.empty();
    }

    private Pair<String, String> fetchSerialUsingAddress(InetAddress aInetAddress) throws Exception {

        URL url = createProductURL(aInetAddress);

        sLog.i("url " + url);

        HttpURLConnection conn = HttpUrlConnector.getDefault().openConnection(url);
        // A non-200 status becomes an exception that the caller's loop catches, moving on to the
        // next address.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new RuntimeException("Http failure: status code"
                    + conn.getResponseCode() + ", " + url);
        }
        // Parser returns a Pair, never null, though its members may be null when a tag is missing,
        // so any parsable 200 response ends the address loop.
        Pair<String, String> result = Parser.apply(conn.getInputStream(),
                conn.getContentEncoding());

        sLog.i("got data:" + result.first + ", " + result.second);

        // The printer is updated and persisted before the event fires, so listeners reading
        // storage see the new serial.
        mPrinter.setSerialNumber(result.first);
        NetworkPrintersStorage.defaultStorage.storePrinter(mCtx, mPrinter);

        sLog.i(String.format("serial number for printer %s - %s (%s)",
                mPrinter.getId(), mPrinter.getSerialNumber(), mPrinter));

        fBus.fireEvent(new NetworkPrinterEvent(mPrinter, NetworkPrinterEvent.Action.SERIAL_NUMBER_RESOLVED));

        return result;

    }

    /**
     * Simple XML pull-parsing extracting serial number and model name.
     */
    private static class Parser {
        /**
         * Input stream will be closed.
         */
        @SuppressWarnings("all")
        private static Pair<String, String> apply(InputStream in,
                                                  String encoding) throws XmlPullParserException,
                IOException {
            // Pulls events until both a non-empty serial number and model name are seen, matching
            // tag names without regard to case, or until the document ends. For example, with
            // MakeAndModel first and SerialNumber second, the model is kept and the pair is
            // returned at the SerialNumber tag without reading further.
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, encoding);

                String SN = null;
                String modelName = null;
                while (true) {
                    int event = parser.next();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            if (TAGNAME_SN.equalsIgnoreCase(name)) {
                                SN = readText(parser).trim();
                                if(!TextUtils.isEmpty(SN) && !TextUtils.isEmpty(modelName)) {
                                    return new Pair<String, String>(SN, modelName);
                                }
                            } else if (TAGNAME_MODEL.equalsIgnoreCase(name)) {
                                modelName = readText(parser).trim();
                                if (!TextUtils.isEmpty(SN) && !TextUtils.isEmpty(modelName)) {
                                    return new Pair<String, String>(SN, modelName);
                                }
                            }
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            // Reached when a value was never found; that member is null, or empty
                            // if its tag had no text.
                            return new Pair<String, String>(SN, modelName);
                    }
                }
            } finally {
                in.close();
            }
        }
        
        private static String readText(XmlPullParser parser)
                throws IOException, XmlPullParserException {
            String result = "";
            // Consumes one event; for an empty element such as <SerialNumber/> that event is the
            // end tag, so "" is returned. After a text node, nextTag() moves onto the closing tag.
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }
        
    }
    
    /**
     * Unchecked, so onSubscribe can throw it without declaring it; async() looks only at its type.
     */
    private static class EasyException extends RuntimeException {

        EasyException(String message) {
            super(message);
        }
        
    }
    
}
