package com.hp.sdd.nerdcomm.devcom2;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionManagerFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Device is the public interface to Devcom2 itself. After creating a Device instance, call
 * {@link #setHost(String)} or {@link #setHost(String, android.os.Bundle)}
 * to complete initiation of the Device, which will run discovery and query the device to
 * determine which Devcom resource handlers to allocate. This process is asynchronous.
 *
 * <p>Once the Device instance has been properly initialized, incoming requests received from
 * {@link #queueRequest(String, int, Object, int, RequestCallback)} will be acted upon.
 * If a listener/callback is provided, it will receive a message when
 * the request is complete (or has aborted abnormally).
 *
 * <p>
 * Finally, when the Devcom framework is no longer needed, calling
 * {@link #closeDevice()} will shut it down.
 */
public final class Device {

    /**
     * Per-request override of the global HTTP/XML debug logging setting.
     */
    static final int HTTP_REQUEST_DEBUG_OPTION__USE_GLOBAL = 0;
    /**
     * Forces the request, header and body log lines out at priority 0, which log() always writes
     * (at INFO) whatever the configured debug level.
     */
    static final int HTTP_REQUEST_DEBUG_OPTION__ON = 1;
    /**
     * Suppresses the request and response log lines. In parseXMLResponse it also suppresses
     * payload logging, unless no tag handler was given.
     */
    static final int HTTP_REQUEST_DEBUG_OPTION__OFF = 2;

    /**
     * Result codes (<code>Message.arg1</code>) that can be passed back to
     * {@link com.hp.sdd.nerdcomm.devcom2.Device.RequestCallback#requestResult(Device, Message)}
     *
     * REQUEST_RETURN_CODE__WTF -- what a terrible failure
     * REQUEST_RETURN_CODE__OK -- request succeeded
     * REQUEST_RETURN_CODE__NOT_SUPPORTED -- resource not supported by the device
     * REQUEST_RETURN_CODE__FEATURE_DISABLED -- resource handler explicitly disabled
     * REQUEST_RETURN_CODE__PROGRAMMER_FU -- programmer error (e.g. request before setHost())
     * REQUEST_RETURN_CODE__FEATURE_FAILED -- handler enabled, but resource processing failed
     * REQUEST_RETURN_CODE__DATA_NOT_FOUND -- data not available for this device/resource
     * REQUEST_RETURN_CODE__QUITTING -- returned when device is quitting or it is no longer
     * valid to send a message
     */
    public static final int REQUEST_RETURN_CODE__WTF = 0xdead;
    /**
     * These codes travel in Message.arg1, and errorCodeToString maps each to text.
     * REQUEST_RETURN_CODE__WTF has the same value as LEDM_HANDLER_PROCESS_RESULT__FAILED, so the
     * two cannot be told apart by value alone.
     */
    public static final int REQUEST_RETURN_CODE__OK = 0;
    public static final int REQUEST_RETURN_CODE__NOT_SUPPORTED = 1;
    public static final int REQUEST_RETURN_CODE__NOT_IMPLEMENTED = 2;
    public static final int REQUEST_RETURN_CODE__INVALID_PARAMETERS = 3;
    public static final int REQUEST_RETURN_CODE__OUT_OF_MEMORY = 4;
    public static final int REQUEST_RETURN_CODE__FEATURE_DISABLED = 5;
    public static final int REQUEST_RETURN_CODE__PROGRAMMER_FU = 6;
    public static final int REQUEST_RETURN_CODE__FEATURE_FAILED = 7;
    public static final int REQUEST_RETURN_CODE__MISSING_IMPLEMENTATION = 8;
    public static final int REQUEST_RETURN_CODE__TRANSACTION_FAILED = 9;
    public static final int REQUEST_RETURN_CODE__DATA_NOT_FOUND = 10;
    public static final int REQUEST_RETURN_CODE__QUITTING = 11;
    public static final int REQUEST_RETURN_CODE__EXCEPTION = 12;

    /**
     * Handler processing results are kept in LEDMResource.resourceStatus. The request path
     * translates them as follows: UNSUPPORTED becomes NOT_SUPPORTED, DISABLED becomes
     * FEATURE_DISABLED, FAILED becomes FEATURE_FAILED, and any other non-OK value becomes WTF.
     */
    static final int LEDM_HANDLER_PROCESS_RESULT__UNSUPPORTED = 0xBEEF;
    /**
     * Set only by the command handler, when a discovered resource has no enabled handler but is
     * listed by a disabled one.
     */
    private static final int LEDM_HANDLER_PROCESS_RESULT__DISABLED = 0xF00D;
    static final int LEDM_HANDLER_PROCESS_RESULT__FAILED = 0xdead;
    /**
     * Equal to REQUEST_RETURN_CODE__OK (0), so a handler's processResource result can be compared
     * directly with the request OK code.
     */
    static final int LEDM_HANDLER_PROCESS_RESULT__OK = REQUEST_RETURN_CODE__OK;

    /**
     * Resource handler classes enabled by default.
     */
    public static final Class[] defaultEnabledLEDMHandlers = {
            NetApps.class,
            Jobs.class,
            ScanEScl.class,
            ProductConfig.class,
            ProductStatus.class,
            EPrint.class,
            EventMgmt.class,
            InternalPrint.class,
            ConsumablesConfig.class,
            ScanRest.class,
            IoMgmt.class,
            ProductUsage.class,
    };
    /**
     * Resource handler classes disabled by default. Resources supported by these handlers
     * are reported as disabled rather than unsupported.
     */
    public static final Class[] defaultDisabledLEDMHandlers = {
            FileSystem.class,
    };
    /**
     * A negative port makes getHttpUri choose plain HTTP on HTTP_PORT. Only the exact value
     * HTTPS_PORT selects HTTPS.
     */
    public static final int DEFAULT_HTTP_PORT = -1;
    // Application context
    final Context applicationContext;
    // debug flags
    boolean mIsDebuggable = false;
    // Debug static flag
    static boolean mIsDebuggableS = false;
    /**
     * instance state variables
     */
    private final ReentrantLock debugLogLock = new ReentrantLock(true);
    /**
     * 0 means logging is off except for priority-0 messages. Otherwise it is the lowest Log
     * priority that is written, kept between Log.VERBOSE and Log.ASSERT by setDebugOptions.
     */
    private int debugLevel = 0;
    /**
     * Non-null while log output is also being copied to a file on external storage. It is opened
     * and closed only under debugLogLock.
     */
    private FileOutputStream fileDebugOutput = null;
    /**
     * When false and no saved state supplies resources, the command handler skips discovery, so no
     * discovered resources are ever processed.
     */
    private boolean discoveryEnabled = true;
    /**
     * A single namespace handler that is passed to every RestXMLParser through setHandlers. Its
     * state is stored in, and restored from, the saved-instance Bundle.
     */
    RestXMLNSHandler deviceXMLNSHandler;
    /**
     * Read once, on the command thread, when discovery starts.
     */
    private Bundle mSavedInstanceState;
    /**
     * Tasks created by createLongRunningTask that have not yet been cleaned up. The quit sequence
     * keeps re-posting itself until this list is empty.
     */
    private ArrayList<LongRunningTask> deviceTasks;
    /**
     * When its script is valid, HTTP responses come from the harness instead of the network. When
     * it also does not use a device, URIs point at a fixed harness host name.
     */
    private DeviceTestHarness deviceTestHarness;
    /**
     * Devcow host, hostname or IP
     */
    public String deviceHost;
    /**
     * When true, request and response bodies are logged even if the request's own debug setting
     * would not log them.
     */
    private boolean debugXML;
    /**
     * Maps each resource type to its LEDMResource record. It holds every processed discovery
     * entry, including unsupported and disabled ones, plus resources added through
     * addSupportedResource.
     */
    private HashMap<String, LEDMResource> deviceResources;
    /**
     * Maps each resource type to the enabled handler instance that declared it. Several types may
     * share one instance.
     */
    private HashMap<String, LEDMBase> enabledLEDMResources;
    /**
     * Holds one entry per enabled handler instance. It is used for shutdown, saving state and
     * debug dumps.
     */
    private ArrayList<LEDMBase> enabledLEDMResourcesList;
    private HashMap<String, LEDMBase> disabledLEDMResources;
    private ArrayList<LEDMBase> disabledLEDMResourcesList;
    /**
     * Set only on the command thread (when discovery starts) and on each LongRunningTask thread.
     * On any other thread get() returns null and getHttpResponse sends nothing.
     */
    private ThreadLocal<DevcomHttpClient> deviceHttpClients;
    /**
     * Per-thread SAX reader whose content handler is a RestXMLParser. It is set on the same
     * threads as the HTTP clients.
     */
    private ThreadLocal<XMLReader> deviceXMLParsers;
    /**
     * The last response received on this thread. It is drained before the next request so the
     * single connection can be reused.
     */
    private ThreadLocal<HttpResponse> deviceLastHttpResponse;
    /**
     * Maps an event name to the handlers that listed it in getEventNotifiers after a successful
     * processResource call. Filled in during discovery.
     */
    private HashMap<String, ArrayList<LEDMBase>> ledmEventHandlers;
    private Handler deviceCommandHandler;
    /**
     * Applied in milliseconds by DevcomHttpClient.createHttpParams, giving 50 seconds each for
     * connecting and for socket reads.
     */
    private static final int CONNECTION_TIMEOUT = 50000;
    private static final int SOCKET_TIMEOUT = 50000;
    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";
    /**
     * Port used for plain HTTP when the caller passes a negative port. It is also the default port
     * of the registered http scheme.
     */
    private static final int HTTP_PORT = 8080;
    /**
     * Passing exactly this port is what switches getHttpUri to the https scheme.
     */
    private static final int HTTPS_PORT = 443;
    private static final String TAG = "Device";
    /**
     * Message codes for DeviceCommandHandler.handleMessage. Each one is posted by a public or
     * package method and handled only on the command thread.
     */
    private static final int HANDLER_MSG_QUIT = 0x00;
    private static final int HANDLER_MSG_PROCESS_RESOURCE = 0x01;
    private static final int HANDLER_MSG_PROCESS_REQUEST = 0x02;
    private static final int HANDLER_MSG_TASK_CLEANUP = 0x03;
    private static final int HANDLER_MSG_RUN_RAW_REQUEST = 0x04;
    private static final int HANDLER_MSG_EVENTS_NOTIFY = 0x05;
    private static final int HANDLER_MSG_POST_DISCOVERY_PROCESSING = 0x06;
    private static final int HANDLER_MSG_SAVE_INSTANCE_STATE = 0x07;
    private static final int HANDLER_MSG_IS_DEVICE_SUPPORTED = 0x08;
    private static final int HANDLER_MSG_DEBUG = 0xdead;
    /**
     * Creates new Device instance with Default set of resource Handlers.
     * @param context any context; its application context is kept.
     */
    public Device(Context context) {
        // Keeping the application context rather than the caller's context means a Device never
        // holds on to an Activity that was passed in.
        applicationContext = context.getApplicationContext();
        // Null lists make deviceInit fall back to the default enabled and disabled handler arrays.
        deviceInit(null, null);
    }

    /**
     * Create new Device instance with provided resources Handler subsets
     *
     * @param context
     * @param handlersToEnable  list of <code>Class</code> for resource handlers to enable.
     *                          each item in the list must extend <code>LEDMBase</code>.
     * @param handlersToDisable list of <code>Class</code> for resource handlers to disable.
     *                          Same requirements apply as with {@code handlersToEnable}.
     */
    public Device(Context context, List<Class> handlersToEnable, List<Class> handlersToDisable) {
        applicationContext = context.getApplicationContext();
        // deviceInit removes enabled classes from handlersToDisable in place, so the caller's
        // disable list is changed and must allow removal.
        deviceInit(handlersToEnable, handlersToDisable);
    }

    /**
     * Creates one handler per class through its no-argument constructor and records the instance
     * in resourceList. It then maps each resource type from getSupportedResources to that
     * instance. Null classes and classes that fail to instantiate are skipped, the latter with a
     * stack trace. Each class is assigned to Class<LEDMBase>, so it must extend LEDMBase.
     */
    private void extractResources(List<Class> handlers, HashMap<String, LEDMBase> resouceHandlers, ArrayList<LEDMBase> resourceList) {
        if (handlers != null) {
            for (Class<LEDMBase> classHandler : handlers) {
                if (classHandler != null) {
                    try {
                        LEDMBase handler = classHandler.newInstance();
                        if (!resourceList.contains(handler)) {
                            resourceList.add(handler);
                            String[] resources = handler.getSupportedResources();
                            if (resources != null) {
                                for (int x = 0; x < resources.length; x++) {
                                    // A resource type declared by two handlers ends up mapped to
                                    // the handler processed later.
                                    resouceHandlers.put(resources[x], handler);
                                }
                            }
                        }
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Wrapper class to interface for making request on devcows
     */
    final class HttpRequestResponsePair{
        /**
         * The request is set by the do* helpers. The response is set by getHttpResponse and is
         * null on failure. The exception records a protocol or I/O failure, and the payload is
         * filled by parseXMLResponse from what DebugInputStream read.
         */
        public HttpRequestBase request = null;
        public HttpResponse response = null;
        public Exception exception = null;
        public String payload = null;

        /**
         * Only Device code creates pairs, so every pair passes through its request helpers or
         * queueRawHttpRequest.
         */
        private HttpRequestResponsePair() {}
    }
    /**
     * Thread safe internal shared method to get an http response from the Devcow.
     *
     * @param debugSettings
     * @param requestResponsePair Request arriving http request
     * @return HttpRequestResponsePair response from the Devcow to {@code}request{@code}.
     * response may be null, if a) request is null, b) a ClientProtocolException occur or
     * c)an IOException Occurs while doing an execute.
     * <p/>
     * Each thread gets it's own local DefaultHttpClient instance.
     */
    private HttpRequestResponsePair getHttpResponse(final HttpRequestResponsePair requestResponsePair, final int debugSettings) {
        // Returns the same pair object it was given, or null for a null pair. A missing request or
        // URI leaves the response null without any network call.
        HttpRequestResponsePair pair = requestResponsePair;
        if (pair != null) {
            HttpRequestBase request = pair.request;
            HttpResponse response = null;
            // Drains any earlier response on this thread first, so its connection is released
            // before the thread's client sends again.
            httpConsumeContent();
            if (request != null && request.getURI() != null) {
                // Null on threads that never installed a client. In that case an error is logged
                // and the response stays null.
                DevcomHttpClient localHttpClient = deviceHttpClients.get();
                try {
                    if (localHttpClient != null) {
                        // A valid test script replaces the real exchange, but it still needs this
                        // thread's client.
                        if (deviceTestHarness.testScriptValid()) {
                            response = deviceTestHarness.getHttpResponse(localHttpClient, request);
                        } else {
                            response = localHttpClient.execute(request);
                        }
                    } else {
                        log(Log.ERROR, TAG, "Trying to execute command from unknown thread");
                    }
                    if (response != null) {
                        // Held across all the log lines for one response so they are not
                        // interleaved with other threads. The lock is reentrant, so log() can take
                        // it again.
                        lockDebugLog();
                        if (debugSettings == Device.HTTP_REQUEST_DEBUG_OPTION__ON ||
                                (debugSettings == Device.HTTP_REQUEST_DEBUG_OPTION__USE_GLOBAL &&
                                        isLoggable(Log.DEBUG))) {
                            // With ON the level 0 forces output. With USE_GLOBAL the line is
                            // written only when DEBUG passes the current debug level.
                            log(debugSettings == Device.HTTP_REQUEST_DEBUG_OPTION__ON ?
                                            0 : Log.DEBUG,
                                    TAG,
                                    String.format("Http %s request: %s\n\tStatus code: %d",
                                            request.getMethod(),
                                            request.getURI().toString(),
                                            response.getStatusLine().getStatusCode()));
                        }
                        if (debugSettings == Device.HTTP_REQUEST_DEBUG_OPTION__ON ||
                                (debugSettings == Device.HTTP_REQUEST_DEBUG_OPTION__USE_GLOBAL &&
                                        isLoggable(Log.VERBOSE))) {
                            int level = debugSettings == Device.HTTP_REQUEST_DEBUG_OPTION__ON ?
                                    0 : Log.VERBOSE;
                            // Headers need VERBOSE under the global setting. For example, with
                            // debugLevel at DEBUG the status line is logged but the headers are
                            // not.
                            log(level, TAG, String.format("Http %s reasponse headers:", request.getMethod()));
                            Header[] headers = response.getAllHeaders();
                            for (int x = 0; x < headers.length; x++) {
                                log(level, TAG, String.format("\t%s", headers[x].toString()));
                            }
                        }
                        unlockDebugLog();
                    }
                } catch (ClientProtocolException e) {
                    log(Log.WARN, TAG, String.format("Http %s response: %s\nfailed with client protocol exception", request
                            .getMethod(), request.getURI().toString()));
                    // Only ClientProtocolException and IOException are recorded. The caller can
                    // read the exception through getException, and the response is left null.
                    pair.exception = e;
                    response = null;
                } catch (IOException e) {
                    log(Log.WARN, TAG, String.format("Http %s response: %s\nfailed with I/O exception", request
                            .getMethod(), request.getURI().toString())+" "+e.getCause());
                    pair.exception = e;
                    response = null;
                }
            }
            // Remembered so the next request, or httpConsumeContent, on this thread can drain it.
            // A failure stores null.
            deviceLastHttpResponse.set(response);
            pair.response = response;
            if (mIsDebuggable) Log.d("Device", "getHttpResponse exit: " + request.getURI());
        }
        return pair;
    }

    /**
     * Thread safe internal shared utility method to fill out existing http request object
     *
     * @param request
     * @param requestURI
     * @param requestURIQuery
     * @param requestContentType
     * @param requestBody
     * @param debugSettings
     * @param headers
     * @return HttpRequestBase object {@param request}.
     */
    private HttpRequestBase fillOutHttpRequest(final HttpRequestBase request, final String requestURI,
                                               final String requestURIQuery, final String requestContentType, final String requestBody,
                                               final int port,
                                               final int debugSettings, final Header... headers) {
        // Returns the request unchanged, with no URI set, when getHttpUri gives null. The port
        // only chooses the scheme and port, as described at getHttpUri.
        URI uri = getHttpUri(port, requestURI, requestURIQuery);
        if (mIsDebuggable) Log.d("Device", "HttpRequestBase: " + uri);

        if (request != null && uri != null) {
            // Level 0 is used when debugging is forced on, and VERBOSE when following the global
            // level.
            int logLevel = debugSettings == Device.HTTP_REQUEST_DEBUG_OPTION__ON ?
                    0 : Log.VERBOSE;
            boolean debugging = debugSettings == Device.HTTP_REQUEST_DEBUG_OPTION__ON ||
                    (debugSettings == Device.HTTP_REQUEST_DEBUG_OPTION__USE_GLOBAL && isLoggable(Log.VERBOSE));
            request.setURI(uri);
            // Held until all header and body lines have been written, so the request's log lines
            // stay together.
            lockDebugLog();
            if (debugging) {
                log(logLevel,
                        TAG, String.format("Creating Http %s request for: %s", request.getMethod(), uri.toString()));
            }
            // Headers are added in the order given. The varargs array is empty, not null, when no
            // headers are passed.
            for (int x = 0; x < headers.length; x++) {
                if (debugging) {
                    log(logLevel, TAG, String.format("Http %s request header: %s", request.getMethod(), headers[x].toString()));
                }
                request.addHeader(headers[x]);
            }
            // A body is attached only when both a content type and a body are given. The type is
            // lower-cased using Locale.US, so the result does not depend on the user's locale.
            if (requestContentType != null && requestBody != null) {
                String contentType = requestContentType.toLowerCase(Locale.US);
                if (debugging || debugXML) {
                    // When exactly one of debugXML and debugging is true, the level drops to 0 so
                    // the body is always written. For example, debugXML true with USE_GLOBAL and
                    // debugLevel at WARN gives debugging false, so the body is logged at INFO.
                    // When both are true the earlier level is kept.
                    if (debugXML ^ debugging) {
                        logLevel = 0;
                    }
                    log(logLevel, TAG, String.format("Http %s request Content-Type: %s", request.getMethod(), contentType));
                    log(logLevel, TAG, String.format("Http %s request Body:\n%s", request.getMethod(), requestBody));
                }
                try {
                    // Only entity-carrying requests such as HttpPost and HttpPut can take a body.
                    // Any other request type would fail this cast.
                    HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
                    // The body is encoded as UTF-8, and the entity's content type is the
                    // lower-cased value, not the caller's original spelling.
                    StringEntity body = new StringEntity(requestBody, "UTF-8");
                    body.setContentType(contentType);
                    entityRequest.setEntity(body);
                } catch (java.nio.charset.UnsupportedCharsetException e) {
                }
            } else if (requestContentType != null || requestBody != null) {
                // Having only one of content type and body is logged as an error, and the request
                // is sent without a body.
                log(Log.ERROR, TAG, String.format("Http %s request appears to be incomplete, " +
                        "incomplete contentType/requestBody", request.getMethod()));
            }
            unlockDebugLog();
        }
        return request;
    }

    /**
     * Add resource to list of supported resources for this device
     *
     * @param resourceType
     * @param handler
     * @return True if resource was addeds to the list successfully
     */
    boolean addSupportedResource(final String resourceType, final LEDMBase handler) {
        // A resource is added only if its type is non-empty, the handler is non-null, and the type
        // is not already known. The handler's init runs only when it is not yet initialized and
        // must return OK. The record has no discovery info and status 0 (OK), so requests for it
        // go straight to the handler and the debug dump shows it as manually added.
        boolean success = false;
        // Validate input. Resource not previously supported and handler is initialized and ready to handle it
        if (!TextUtils.isEmpty(resourceType) && handler != null && !deviceResources.containsKey(resourceType)
                &&
                (handler.isInitialized() || handler.init(Device.this) == Device.REQUEST_RETURN_CODE__OK)) {
            // instance info regarding supported resources is directly entered into super set of supported resources.
            LEDMResource resouce = new LEDMResource(resourceType, handler, null, 0);
            deviceResources.put(resourceType, resouce);
            success = true;
        }
        return success;
    }

    /**
     * Check if resource is supported by this device
     *
     * @param resourceType
     * @return True if Device maps this resource
     */
    boolean checkResourceSupported(final String resourceType) {
        // True for any known resource, including discovered ones whose status is unsupported,
        // disabled or failed. A true result does not mean that requests will succeed.
        boolean supported = false;
        if (!TextUtils.isEmpty(resourceType)) {
            supported = deviceResources.containsKey(resourceType);
        }
        return supported;
    }

    /**
     * Requests to perform processing of resource data must pass through here. DeviceCommandHandler
     * will take care of pushing requests and data to appropriate threads.
     *
     * @param resourceType
     * @param command
     * @param requestParams
     * @param requestID
     * @param callback
     */
    void queueRequest(final String resourceType, final int command, final Object requestParams, final int requestID,
                      final RequestCallback callback) {
        // Handled later on the command thread, which also calls the callback. Requests made before
        // setHost get PROGRAMMER_FU, and requests made during discovery wait until it is done.
        deviceCommandHandler.sendMessage(deviceCommandHandler.obtainMessage(HANDLER_MSG_PROCESS_REQUEST,
                new DeviceRequestParams(resourceType, command, requestParams, requestID, callback)));
    }

    /**
     * @param events
     */
    void eventsNotify(final ArrayList<String> events) {
        // Null or empty lists are dropped here. The list itself is put in the message without
        // copying and is read later on the command thread.
        if (events != null && !events.isEmpty()) {
            deviceCommandHandler.sendMessage(deviceCommandHandler.obtainMessage(HANDLER_MSG_EVENTS_NOTIFY, events));
        }
    }

    /**
     * If a Handler has been set for resource {@code resourceType}, acknowledge the alerts in {@code alertList}
     * associated with said resource
     *
     * @param resourceType
     * @param alertList
     * @return error code
     */
    int acknowledgeEvents(final String resourceType, final ArrayList<ProductStatus.StatusAlertInfo> alertList) {
        // Runs on the caller's thread, and the checks happen in this order. A null list gives
        // DATA_NOT_FOUND, and an unknown type gives NOT_SUPPORTED. A known resource without a
        // handler, such as a discovered unsupported one, gives PROGRAMMER_FU. An empty list gives
        // OK without calling the handler.
        int ret = REQUEST_RETURN_CODE__WTF;
        if (alertList == null) {
            ret = REQUEST_RETURN_CODE__DATA_NOT_FOUND;
        } else {
            LEDMResource resource = deviceResources.get(resourceType);
            if (resource != null) {
                LEDMBase handler = resource.ledmHandler;
                if (handler != null) {
                    // empty list = no errors
                    ret = (alertList.isEmpty()) ? REQUEST_RETURN_CODE__OK : handler.acknowledgeAlerts(alertList);
                } else {
                    ret = REQUEST_RETURN_CODE__PROGRAMMER_FU;
                }
            } else {
                ret = REQUEST_RETURN_CODE__NOT_SUPPORTED;
            }
        }
        return ret;
    }

    /**
     * Get Http or Https URI depending on port, merge it with {@code}requestURI{@code}.
     * Falls back to parsing {@code}requestURI{@code} on its own if the merged URI is invalid.
     *
     * @param port
     * @param requestURI
     * @param requestURIQuery
     * @return <code>URI</code>
     */
    URI getHttpUri(final int port, final String requestURI, final String requestURIQuery) {
        URI uri = null;
        boolean tryAsNotRelative = false;
        Log.d("Device", "!!! getHttpUri port: " + port + " requestURI: " + requestURI + " requestURIQuery: " + requestURIQuery);
        try {
            String host;
            // A harness that runs without a device takes the fixed host name, so requests can be
            // made even before setHost.
            if (deviceTestHarness.testScriptValid() && !deviceTestHarness.useDevice()) {
                host =  "devcomTestHarness";
            } else {
                host = deviceHost;
            }
            if (host != null) {
                if (port == HTTPS_PORT) {
                    uri = new URI(HTTPS_SCHEME, null, host, (port >= 0) ? port : HTTPS_PORT, requestURI,
                            requestURIQuery, null);
                } else {
                    uri = new URI(HTTP_SCHEME, null, host, (port >= 0) ? port : HTTP_PORT, requestURI,
                            requestURIQuery, null);
                }
                Log.d("Device", "!!! getHttpUri : " + uri);
            }
        } catch (URISyntaxException e) {
            tryAsNotRelative = true;
        }
        if (tryAsNotRelative) {
            try {
                uri = new URI(requestURI);
            } catch (URISyntaxException e) {
            }
        }
        return uri;
    }

    /**
     * Thread safe internal shared method to perform a get on the Devcow.
     * <p/>
     *
     * @param debugSettings
     * @param requestURI      Build and perform Get request on Devcow at the given {@code}requestURI{@code}
     * @param requestURIQuery
     * @param headers         Variable number of request headers
     * @return HttpRequestResponsePair response from the Devcow at to {@code}requestURI{@code}.
     * response may be null, if a) request was bogus or b) a ClientProtocolException occur or
     * c)an IOException Occurs while connection to Devcow.
     * <p/>
     * Each thread gets it's own local DefaultHttpClient instance.
     */
    HttpRequestResponsePair doHttpGet(final String requestURI, final String requestURIQuery, final int debugSettings,
                                      final Header... headers) {
        // Uses the default port, so the request goes over http to port 8080.
        HttpRequestResponsePair httpRequestResponsePair = new HttpRequestResponsePair();
        httpRequestResponsePair.request = fillOutHttpRequest(new HttpGet(), requestURI, requestURIQuery, null, null,
                DEFAULT_HTTP_PORT, debugSettings,
                headers);
        return getHttpResponse(httpRequestResponsePair, debugSettings);
    }

    /**
     * Identical to doHttpGet except that HTTPS_PORT is passed, which makes getHttpUri build an
     * https URI on port 443.
     */
    HttpRequestResponsePair doHttpsGet(final String requestURI, final String requestURIQuery, final int debugSettings,
                                      final Header... headers) {

        if (mIsDebuggable) Log.d("Device", " ** doHttpsGet: Device.HTTPS_PORT " + HTTPS_PORT + " requestURI " + requestURI + " requestURIQuery: " + requestURIQuery);
        HttpRequestResponsePair httpRequestResponsePair = new HttpRequestResponsePair();
        httpRequestResponsePair.request = fillOutHttpRequest(new HttpGet(), requestURI, requestURIQuery, null, null,
                HTTPS_PORT, debugSettings,
                headers);
        return getHttpResponse(httpRequestResponsePair, debugSettings);
    }

    /**
     * Thread safe internal shared method to perform a delete on the Devcow.
     * <p/>
     *
     * @param debugSettings
     * @param requestURI      Build and perform Delete request on Devcow at the given {@code}requestURI{@code}
     * @param requestURIQuery
     * @param headers         Variable number of request headers
     * @return HttpRequestResponsePair response from the Devcow to {@code}requestURI{@code}.
     * response may be null, if a) request was bogus or b) a ClientProtocolException occur or
     * c) an IOException Occurs while connection to Devcow.
     */
    HttpRequestResponsePair doHttpDelete(final String requestURI, final String requestURIQuery, final int debugSettings,
                                         final Header... headers) {
        // Uses http on port 8080 with no body.
        HttpRequestResponsePair httpRequestResponsePair = new HttpRequestResponsePair();
        httpRequestResponsePair.request = fillOutHttpRequest(new HttpDelete(), requestURI, requestURIQuery, null, null, DEFAULT_HTTP_PORT,
                debugSettings,
                headers);
        httpRequestResponsePair = getHttpResponse(httpRequestResponsePair, debugSettings);
        if (mIsDebuggable) Log.d("Device", "doHttpDelete exit");
        return httpRequestResponsePair;
    }

    /**
     * Thread safe internal shared method to perform a post on the Devcow.
     * <p/>
     *
     * @param debugSettings
     * @param requestURI         Build and perform Post request on Devcow at the given {@code}requestURI{@code}
     * @param requestURIQuery
     * @param contentType
     * @param requestBody
     * @param headers            Variable number of request headers
     * @return HttpRequestResponsePair response from the Devcow to {@code}requestURI{@code}.
     * response may be null, if a) request was bogus or b) a ClientProtocolException occur or
     * c) an IOException Occurs while connection to Devcow.
     */
    HttpRequestResponsePair doHttpPost(final String requestURI, final String requestURIQuery, final String contentType,
                                       final String requestBody,
                                       final int debugSettings, final Header... headers) {
        // Attaches the body only when both contentType and requestBody are non-null. It is sent
        // over http on port 8080.
        HttpRequestResponsePair httpRequestResponsePair = new HttpRequestResponsePair();
        httpRequestResponsePair.request = fillOutHttpRequest(new HttpPost(), requestURI, requestURIQuery, contentType, requestBody, DEFAULT_HTTP_PORT,
                debugSettings, headers);
        return getHttpResponse(httpRequestResponsePair, debugSettings);
    }

    /**
     * A PUT with the same body handling as doHttpPost, sent over http on port 8080.
     */
    HttpRequestResponsePair doHttpPut(final String requestURI, final String requestURIQuery, final String contentType,
                                       final String requestBody,
                                       final int debugSettings, final Header... headers) {
        HttpRequestResponsePair httpRequestResponsePair = new HttpRequestResponsePair();
        httpRequestResponsePair.request = fillOutHttpRequest(new HttpPut(), requestURI, requestURIQuery, contentType, requestBody, DEFAULT_HTTP_PORT,
                debugSettings, headers);
        return getHttpResponse(httpRequestResponsePair, debugSettings);
    }

    /**
     * A PUT sent over https on port 443, with the same body handling as doHttpPost.
     */
    HttpRequestResponsePair doHttpsPut(final String requestURI, final String requestURIQuery, final String contentType,
                                       final String requestBody,
                                       final int debugSettings, final Header... headers) {
        Log.d("Device", "doHttpsPut: " + requestURI);

        if (mIsDebuggable) Log.d("Device", " ** doHttpsPut: Device.HTTPS_PORT " + HTTPS_PORT + " requestURI " + requestURI + " requestURIQuery: " + requestURIQuery);
        HttpRequestResponsePair httpRequestResponsePair = new HttpRequestResponsePair();
        httpRequestResponsePair.request = fillOutHttpRequest(new HttpPut(), requestURI, requestURIQuery, contentType, requestBody, HTTPS_PORT,
                debugSettings, headers);
        return getHttpResponse(httpRequestResponsePair, debugSettings);
    }

    /**
     * Thread safe internal shared method to perform custom http operation on the Devcow.
     * <p/>
     *
     * @param debugSettings
     * @param requestURI      Perform the given {@code}request{@code} on Devcow at the given {@code}requestURI{@code}
     * @param requestURIQuery
     * @param headers         Variable number of request headers
     * @return HttpRequestResponsePair response from the Devcow to {@code}requestURI{@code}.
     *         response may be null, if a) request was bogus or b) a ClientProtocolException occur or
     *         c) an IOException Occurs while connection to Devcow.
     */
    HttpRequestResponsePair doRawHttpRequest(
            final String requestURI, final String requestURIQuery,
            final HttpRequestBase request,
            final int debugSettings, final Header... headers) {
        // The caller's request object is filled in and sent. Its URI is replaced, its headers are
        // added to, and no body is attached here.
        HttpRequestResponsePair httpRequestResponsePair = new HttpRequestResponsePair();
        httpRequestResponsePair.request = fillOutHttpRequest(request, requestURI, requestURIQuery, null, null, DEFAULT_HTTP_PORT,
                                                             debugSettings, headers);
        return getHttpResponse(httpRequestResponsePair, debugSettings);
    }

    /**
     * Thread safe internal shared method for parsing REST/XML responses from the Devcow. Default dispatch method.
     *
     * @param httpRequestResponsePair Incoming req/res object with valid response assembled. It may or may not have been
     *                        processed/parsed to REST data structures yet.
     * @param parserOptions                   event handler for parsing Xml data
     */
    void parseXMLResponse(final HttpRequestResponsePair httpRequestResponsePair,
                          final RestXMLTagHandler parserOptions, final int debugSetting) throws IllegalStateException {
        // The debug choice comes from the per-request setting, with USE_GLOBAL or unknown values
        // following debugXML. The response body is run through DebugInputStream, either parsed as
        // XML or simply drained, so the pair's payload always holds what was read.
        DebugInputStream is = null;
        boolean debug = true;
        switch (debugSetting) {
            case HTTP_REQUEST_DEBUG_OPTION__ON:
            case HTTP_REQUEST_DEBUG_OPTION__OFF:
                debug = (debugSetting == HTTP_REQUEST_DEBUG_OPTION__ON);
                break;
            case HTTP_REQUEST_DEBUG_OPTION__USE_GLOBAL:
            default:
                debug = debugXML;
                break;
        }
        // Only threads that installed a reader, namely the command thread and task threads, can
        // parse. Elsewhere only an error is logged.
        XMLReader xmlReader = deviceXMLParsers.get();
        if (xmlReader == null) {
            log(Log.ERROR, TAG, "Trying to parser xml from unknown thread");
        } else if (httpRequestResponsePair != null && httpRequestResponsePair.response != null) {
            HttpEntity entity = httpRequestResponsePair.response.getEntity();
            if (entity != null) {
                Header contentType = entity.getContentType();
                String strContentType = null;
                if (contentType != null) {
                    strContentType = contentType.getValue();
                }
                if (strContentType != null) {
                    strContentType = strContentType.toLowerCase(Locale.US);
                }
                boolean isXML;
                // A missing or empty Content-Type counts as XML, as does any type that contains
                // "xml" after lower-casing. Everything else is drained without parsing.
                isXML = TextUtils.isEmpty(strContentType) || strContentType.contains("xml");
                // The reader's content handler must be a RestXMLParser, as installed wherever
                // deviceXMLParsers is set. The tag handler and the shared namespace handler are
                // swapped in before each parse.
                RestXMLParser parser = (RestXMLParser) xmlReader.getContentHandler();
                parser.setHandlers(parserOptions, deviceXMLNSHandler);
                try {
                    is = new DebugInputStream(httpRequestResponsePair, debug || parserOptions == null);
                    if (!isXML) {
                        long length = entity.getContentLength();
                        byte[] data = new byte[1024];
                        // Reads at most Content-Length bytes in chunks of 1024. For example, a
                        // length of 3000 is read as 1024, 1024 and 952. An unknown length (-1)
                        // skips the loop, so nothing is captured.
                        while (length > 0) {
                            int amt = is.read(data, 0, (int) Math.min(data.length, length));
                            if (amt >= 0) {
                                length -= amt;
                            } else {
                                break;
                            }
                        }
                    } else {
                        xmlReader.parse(new InputSource(is));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (parserOptions != null) {
                        parserOptions.cleanupData();
                    }
                }
                try {
                    // Drains whatever the parser did not read, so the connection is free for the
                    // next request on this thread.
                    httpRequestResponsePair.response.getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // Closing is what turns the captured bytes into mPayload and logs them, so it
                    // must happen before the payload is read.
                    is.close();
                } catch (IOException e) {
                }
                // Null if the entity's stream could not be opened, since nothing was then
                // captured.
                httpRequestResponsePair.payload = is.mPayload;
            }
        }
    }

    /**
     * Consumes contents of response that hasn't already been consumed
     */
    void httpConsumeContent() {
        // Called before each request and after a raw-request callback. A consume failure is only
        // printed, and the stored response is cleared either way.
        HttpResponse response = deviceLastHttpResponse.get();
        if (response != null) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        deviceLastHttpResponse.set(null);
    }

    /**
     * used for long running, usually asynchronous, requests. Once task thread is done, it will be taken care of.
     *
     * @param ledmResource
     * @return the new task, or null if the resource is not supported
     */
    LongRunningTask createLongRunningTask(final String ledmResource) {
        // Only resources whose status is OK get a task, and the task is registered in deviceTasks.
        // An unknown type logs a warning and returns null, while a known but non-OK type returns
        // null silently. The caller must call run() or abort() on the task. Only then does a
        // cleanup message remove it, and until that happens the quit sequence keeps waiting.
        LongRunningTask task = null;
        LEDMResource handler = deviceResources.get(ledmResource);
        if (handler != null) {
            if (handler.resourceStatus == REQUEST_RETURN_CODE__OK) {
                task = new LongRunningTask(handler);
                deviceTasks.add(task);
            }
        } else {
            log(Log.WARN, TAG, "Unsupported resource tried to create a long running task");
        }
        return task;
    }

    /**
     * Must be paired with unlockDebugLog on the same thread. The lock is fair and reentrant, so
     * log() and isLoggable() can still be called while it is held.
     */
    void lockDebugLog() {
        debugLogLock.lock();
    }

    void unlockDebugLog() {
        debugLogLock.unlock();
    }

    /**
     * @return InetAddress of the Devcow. May return <code>null</code> if the host is not set or cannot be resolved.
     */
    InetAddress getDeviceAddress() {
        // The name is resolved on the calling thread, so this may block on a DNS lookup. Null is
        // returned for an empty host or a name that cannot be resolved.
        InetAddress address = null;
        if (!TextUtils.isEmpty(deviceHost)) {
            try {
                address = InetAddress.getByName(deviceHost);
            } catch (UnknownHostException e) {
            }
        }
        return address;
    }

    /**
     * @param resourceType
     * @return Enabled handler for {@code}resourceType{@code} or <code>null</code>
     * if there is none.
     **/
    LEDMBase getDefaultHandler(final String resourceType) {
        // Looks only at enabled handlers. A type known only to a disabled handler gives null,
        // which is how discovery marks such resources as disabled.
        return enabledLEDMResources.get(resourceType);
    }

    /**
     * checks whether the device supports any resources once discovery has run.
     * Message (<code>Message.arg1</code>) will be set with
     * {@code}REQUEST_RETURN_CODE__PROGRAMMER_FU{@code} if called before {@code}setHost(params){@code} has been called
     * or {@code}REQUEST_RETURN_CODE__QUITTING{@code} if device is quitting.
     *
     * @param device <code>Device</code> to be queried. Must not be null.
     * @param requestID
     * @param listener <code>RequestCallback</code> that shall receive the results of the query.

     * @link com.hp.sdd.nerdcomm.devcom2.Device.RequestCallback
     */
    public static void isDeviceSupported(final Device device, final int requestID, final RequestCallback listener) {
        // Posts the query only when LEDBase.initialRequestCheck accepts the arguments. The boxed
        // OK value placed in requestParams is not read by the handler.
        if (LEDMBase.initialRequestCheck(device, requestID, listener)) {
            device.deviceCommandHandler.sendMessage(device.deviceCommandHandler.obtainMessage(HANDLER_MSG_IS_DEVICE_SUPPORTED,
                    device.new DeviceRequestParams(null, 0, Device.REQUEST_RETURN_CODE__OK, requestID, listener)));

        }
    }

    /**
     * Fills in defaults, makes enabled classes win over disabled ones, resets all state, creates
     * the handler instances, and starts the command thread, in that order. The handler needs the
     * maps to exist before any message arrives.
     */
    private void deviceInit(List<Class> handlersToEnable, List<Class> handlersToDisable) {
        // if handlers are null, set to internal defaults(so we can inter/subtersect the lists)
        if(handlersToEnable == null) {
            handlersToEnable = Arrays.asList(defaultEnabledLEDMHandlers);
        }
        if(handlersToDisable == null) {
            // Copied into an ArrayList because removing from the fixed-size list returned by
            // Arrays.asList throws UnsupportedOperationException.
            handlersToDisable = new ArrayList<Class>(Arrays.asList(defaultDisabledLEDMHandlers));
        }
        // remove from disabled list anything in enabled list
        for (Class handler : handlersToEnable) {
            // Removes every copy of an enabled class, so a class listed in both lists ends up
            // enabled only.
            while(handlersToDisable.remove(handler)){
            }
        }
        if (handlersToEnable.isEmpty()) {
            log(Log.ERROR, TAG,
                    "no LEDM handler are enabled...are you sure you know what you're doing 'cause I don't think you do??");
        }

        // Instance variable initialization
        deviceHost = null;
        mSavedInstanceState = null;
        debugXML = false;
        debugLevel = 0;
        enabledLEDMResources = new HashMap<String, LEDMBase>();
        enabledLEDMResourcesList = new ArrayList<LEDMBase>();
        disabledLEDMResources = new HashMap<String, LEDMBase>();
        disabledLEDMResourcesList = new ArrayList<LEDMBase>();
        deviceResources = new HashMap<String, LEDMResource>();
        deviceHttpClients = new ThreadLocal<DevcomHttpClient>();
        deviceXMLParsers = new ThreadLocal<XMLReader>();
        deviceLastHttpResponse = new ThreadLocal<HttpResponse>();
        deviceXMLNSHandler = new RestXMLNSHandler(this);
        deviceTasks = new ArrayList<LongRunningTask>();
        ledmEventHandlers = new HashMap<String, ArrayList<LEDMBase>>();
        deviceTestHarness = new DeviceTestHarness();
        // get enabled/disable handlers set up ASAP and identify all supported resources
        extractResources(handlersToEnable, enabledLEDMResources, enabledLEDMResourcesList);
        extractResources(handlersToDisable, disabledLEDMResources, disabledLEDMResourcesList);
        // A dedicated looper thread, so discovery's blocking network calls and all request
        // processing stay off the caller's thread. It runs until the quit sequence stops its
        // looper.
        HandlerThread handlerThread = new HandlerThread("DeviceCommandHandler");
        handlerThread.start();
        deviceCommandHandler = new DeviceCommandHandler(handlerThread.getLooper(), this);
    }

    /**
     * Set Devcow host for device and start device discovery
     *
     * @param host hostname or IP
     * @throws IllegalStateException     if called more than once
     * @throws InvalidParameterException if set with empty host
     */
    public void setHost(final String host) throws IllegalStateException, InvalidParameterException {
        // Same as setHost with no saved state, so discovery runs unless it was disabled.
        setHost(host, null);
    }

    /**
     * Tell Device to not do discovery. Discovery is automatically done by default.
     * discovery must be disabled before calling setHost()
     * @throws IllegalStateException if called after setHost() has been called
     */
    public void disableDiscovery() throws IllegalStateException {
        // Only takes effect before a host is set. Afterwards it throws, because discovery may
        // already be under way.
        if (deviceHost == null) {
            discoveryEnabled = false;
        }
        else {
            throw new IllegalStateException("host alaready set");
        }
    }

    /**
     * Set Devcow host for device and start device discovery.
     * <p>
     * If {@code}savedInstanceState{@code} holds saved discovery results, they are used instead of
     * running discovery again. Individual resource handlers receive their own saved state
     * when processing their resources.
     * </p>
     *
     * @param host hostname or IP
     * @param savedInstanceState saved state from saveInstanceState
     * @throws IllegalStateException     if called more than once
     * @throws InvalidParameterException if set with empty host
     */
    public void setHost(final String host, final Bundle savedInstanceState) throws IllegalStateException,
            InvalidParameterException {
        // The host can be set only once, and it must be non-empty. The posted PROCESS_RESOURCE
        // message is the first one the command thread sees with a host, so handling it starts the
        // discovery setup.
        if (deviceHost == null) {
            if (!TextUtils.isEmpty(host)) {
                deviceHost = host;
                mSavedInstanceState = savedInstanceState;
                log(Log.INFO, TAG, "Device host set to: "+deviceHost);
                deviceCommandHandler.sendEmptyMessage(HANDLER_MSG_PROCESS_RESOURCE);
            } else {
                throw new InvalidParameterException("provided host is empty");
            }
        } else {
            throw new IllegalStateException("host alaready set");
        }
    }

    /**
     * Null until setHost has been called.
     */
    public final String getHost() {
        return deviceHost;
    }

    /**
     * Shut the device down: handlers are told to shut down and the command handler
     * thread quits once all long running tasks have finished.
     */
    public void closeDevice() {
        // Put at the front of the queue so shutdown starts before any pending requests. If no
        // tasks remain, Looper.quit() then discards messages still in the queue without calling
        // their callbacks.
        deviceCommandHandler.sendMessageAtFrontOfQueue(deviceCommandHandler.obtainMessage(HANDLER_MSG_QUIT));
    }

    /**
     * This is a "raw" http request. No resource processing/data saving will take place.
     * <p>
     * The <code>HttpRequestBase</code> parameter must be fully created, but any URIs set will be ignored and
     * replaced by {@param requestURI} and {@param requestURIQuery}.
     * </p>
     *
     * @param port
     * @param requestURI
     * @param requestURIQuery
     * @param httpRequest
     * @param requestID
     * @param callback
     */
    public void queueRawHttpRequest(final int port, final String requestURI, final String requestURIQuery,
                                    final HttpRequestBase httpRequest, final int requestID, final RequestCallback callback) {
        // A null request is ignored, with no callback. The URI is computed right away on the
        // caller's thread. A null result, such as when no host is set, means nothing is sent and
        // the callback gets DATA_NOT_FOUND.
        if (httpRequest != null) {
            HttpRequestResponsePair requestResponsePair = new HttpRequestResponsePair();
            httpRequest.setURI(getHttpUri(port, requestURI, requestURIQuery));
            requestResponsePair.request = httpRequest;
            deviceCommandHandler.sendMessage(deviceCommandHandler.obtainMessage(HANDLER_MSG_RUN_RAW_REQUEST,
                    new DeviceRequestParams(null, 0, requestResponsePair, requestID, callback)));
        }
    }

    /**
     * The dump runs on the command thread and, while it does, forces debugLevel to DEBUG.
     */
    public void debug() {
        deviceCommandHandler.sendEmptyMessage(HANDLER_MSG_DEBUG);
    }

    /**
     * Set a new <code>DeviceTestHarness</code> for testing the Devcow Handlers.
     * If the harness has a valid script and does not use a real device, processing starts
     * without a host being set.
     * <p>
     * <code>null</code> to reset the default harness.
     *
     * @param testHarness
     */
    public void setTestHarness(DeviceTestHarness testHarness) {
        // Null restores a default harness. With no host set, a harness whose script is valid and
        // does not use a device triggers discovery straight away against the harness host name.
        deviceTestHarness = testHarness != null ?testHarness : new DeviceTestHarness();
        if (deviceHost == null && deviceTestHarness.testScriptValid() && !deviceTestHarness.useDevice()) {
            deviceCommandHandler.sendEmptyMessage(HANDLER_MSG_PROCESS_RESOURCE);
        }
    }

    /**
     * Set whether debug logging is enabled, as well as other configurable options.
     *
     * @param level          logging priority level
     * @param saveToDCIMFile output data also saved to file on external storage
     * @param logXML    outputs raw xml communications
     */
    public void setDebugOptions(final int level, final boolean saveToDCIMFile, final boolean logXML) {
        // The level is clamped between Log.VERBOSE (2) and Log.ASSERT (7). For example, 1 turns
        // logging off (0) and 10 becomes ASSERT. The file is created once, on the external storage
        // root as Device_<millis>.log, and is closed when saveToDCIMFile turns false.
        debugLogLock.lock();
        if (level < Log.VERBOSE) {
            debugLevel = 0;
        } else if (level > Log.ASSERT) {
            debugLevel = Log.ASSERT;
        } else {
            debugLevel = level;
        }
        debugXML = logXML;
        if (saveToDCIMFile && fileDebugOutput == null) {
            File dir = Environment.getExternalStorageDirectory();
            File logFile = new File(dir, "Device_" + System.currentTimeMillis() + ".log");
            try {
                fileDebugOutput = new FileOutputStream(logFile);
                Log.i(TAG, "Device logging being saved to: " + logFile.getAbsolutePath());
            } catch (FileNotFoundException e) {
                fileDebugOutput = null;
                Log.e(TAG, "unable to create log file");
            }
        } else if (!saveToDCIMFile && fileDebugOutput != null) {
            try {
                fileDebugOutput.close();
            } catch (IOException e) {
                // Since we're closing it, it being closed already is a non-issue
            }
            fileDebugOutput = null;
        }
        debugLogLock.unlock();
    }

    /**
     * The level is clamped the same way as in setDebugOptions. Priority 0 is always loggable, and
     * other levels need logging on and a level at or above debugLevel. For example, with
     * debugLevel at DEBUG (3), VERBOSE gives false and WARN gives true.
     */
    public boolean isLoggable(final int level) {
        boolean loggable = true;
        debugLogLock.lock();
        // This local shadows the field, which is read below as this.debugLevel.
        int debugLevel = level;
        if (level < Log.VERBOSE) {
            debugLevel = 0;
        } else if (level > Log.ASSERT) {
            debugLevel = Log.ASSERT;
        }
        if (debugLevel == 0) {
            loggable = true;
        } else {
            loggable = (this.debugLevel != 0 && debugLevel >= this.debugLevel);
        }
        debugLogLock.unlock();
        return loggable;
    }

    /**
     * Filters by the same rule as isLoggable. It writes a header line and the message to the debug
     * file when one is open, then to logcat.
     */
    public void log(final int level, final String tag, final String msg) {
        String logMsg;
        debugLogLock.lock();
        try {
            int debugPriority = level;
            if (level < Log.VERBOSE) {
                debugPriority = 0;
            } else if (level > Log.ASSERT) {
                debugPriority = Log.ASSERT;
            }
            // priority 0 is always logged, at INFO
            if (debugPriority == 0) {
                // Priority 0 bypasses the level check, even when logging is off, and appears in
                // logcat as INFO.
                debugPriority = Log.INFO;
            } else if (debugLevel == 0 || (debugPriority < debugLevel)) {
                return;
            }
            if (fileDebugOutput != null) {
                Date now = new Date(System.currentTimeMillis());
                char prioChar = '?';
                switch (debugPriority) {
                    case Log.VERBOSE:
                        prioChar = 'V';
                        break;
                    case Log.DEBUG:
                        prioChar = 'D';
                        break;
                    case Log.INFO:
                        prioChar = 'I';
                        break;
                    case Log.WARN:
                        prioChar = 'W';
                        break;
                    case Log.ERROR:
                        prioChar = 'E';
                        break;
                    case Log.ASSERT:
                        prioChar = 'A';
                        break;
                }
                try {
                    // Each file entry starts with a header line giving the priority letter, tag,
                    // time and thread, followed by the message text.
                    logMsg = String.format("\n%c/%s %s (%s):\n", prioChar, tag, now.toString(),
                            Thread.currentThread().toString());
                    byte[] bytes = logMsg.getBytes();
                    fileDebugOutput.write(bytes, 0, bytes.length);
                    if (!TextUtils.isEmpty(msg)) {
                        bytes = msg.getBytes();
                        fileDebugOutput.write(bytes, 0, bytes.length);
                    }
                    fileDebugOutput.write('\n');
                } catch (IOException e) {
                    //not much we can do here
                }
            }
            // Sends the message to logcat one line at a time, so multi-line messages appear as
            // separate entries with the same tag and priority.
            String []msgArray = msg.split("\n");
            for(int x=0; x < msgArray.length; x++) {
                if (!TextUtils.isEmpty(msg)) {
                    Log.println(debugPriority, tag, msgArray[x]);
                }
            }
        } finally {
            debugLogLock.unlock();
        }
    }

    /**
     * Only the REQUEST_RETURN_CODE__ values are covered. For example,
     * LEDM_HANDLER_PROCESS_RESULT__UNSUPPORTED gives "Unknown error!", while ..._FAILED shares
     * WTF's value and gives the WTF text.
     */
    public String errorCodeToString(final int errorCode) {
        String errorString;
        switch (errorCode) {
            case REQUEST_RETURN_CODE__OK:
                errorString = "OK";
                break;
            case REQUEST_RETURN_CODE__NOT_SUPPORTED:
                errorString = "Not Supported";
                break;
            case REQUEST_RETURN_CODE__NOT_IMPLEMENTED:
                errorString = "Not Implemented";
                break;
            case REQUEST_RETURN_CODE__INVALID_PARAMETERS:
                errorString = "Invalid Parameters";
                break;
            case REQUEST_RETURN_CODE__OUT_OF_MEMORY:
                errorString = "Out of Memory";
                break;
            case REQUEST_RETURN_CODE__FEATURE_DISABLED:
                errorString = "Feature Disabled";
                break;
            case REQUEST_RETURN_CODE__PROGRAMMER_FU:
                errorString = "Programmer Screw-up";
                break;
            case REQUEST_RETURN_CODE__FEATURE_FAILED:
                errorString = "Feature Failed";
                break;
            case REQUEST_RETURN_CODE__MISSING_IMPLEMENTATION:
                errorString = "Missing Implementation";
                break;
            case REQUEST_RETURN_CODE__TRANSACTION_FAILED:
                errorString = "Transaction Failed";
                break;
            case REQUEST_RETURN_CODE__DATA_NOT_FOUND:
                errorString = "No Data Found";
                break;
            case REQUEST_RETURN_CODE__QUITTING:
                errorString = "Quitting";
                break;
            case REQUEST_RETURN_CODE__WTF:
                errorString = "What a Terrible Failure!!";
                break;
            default:
                errorString = "Unknown error!";
                break;
        }
        return errorString;
    }

    /**
     * Asynchronously collect the current device instance state. The resulting Bundle is delivered to
     * {@code}callback{@code} in <code>Message.obj</code>, with {@code}requestID{@code} in <code>Message.what</code>,
     * and can later be passed to setHost(String, Bundle).
     * @param requestID
     * @param callback
     */
    public void saveInstanceState(int requestID, RequestCallback callback) {

        Log.e(TAG,"saveInstanceState entry");
        // The request ID travels in arg1 and the callback in obj. The command thread builds the
        // Bundle from whatever resources and handler states exist at that moment.
        deviceCommandHandler.sendMessage(deviceCommandHandler.obtainMessage(HANDLER_MSG_SAVE_INSTANCE_STATE,
                                   requestID, 0, callback));
    }
    /**
     * @return the exception recorded for the request, or null if there was none
     */
    public static Exception getException(HttpRequestResponsePair requestResponsePair) {
        // The pair must be non-null. The exception is whatever getHttpResponse recorded, which is
        // null after a successful exchange.
        Exception exception = null;
        if (requestResponsePair.exception != null) {
            exception = requestResponsePair.exception;
            if (mIsDebuggableS) Log.e(TAG,"processRequest: Exception:  "+String.format("Http %s request: %s\nfailed with exception", requestResponsePair.request
                                                                .getMethod(), requestResponsePair.request.getURI().toString())+"  Exception: "+ requestResponsePair.exception+" cause:"+requestResponsePair.exception.getCause());
        }
        return exception;
    }

    /**
     * <code>Device</code> results are sent to callers interface implementing
     * <code>RequestCallback</code>
     *
     * @link com.hp.sdd.nerdcomm.devcom2.Device.RequestCallback#requestResult(Device, Message)
     */
    public interface RequestCallback {

        /**
         * Called on the command thread, with what holding the request ID, arg1 the return code,
         * and obj the result. For raw requests obj is the HttpResponse, whose content is drained
         * as soon as this method returns, so it must be read here.
         */
        void requestResult(Device device, Message request);
    }

    // DefaultHttpClient with manually registered HTTP and HTTPS schemes and fixed timeouts.
    private static class DevcomHttpClient extends DefaultHttpClient {

        /**
         * Registers http on 8080 and https on 443, using an SSL factory built over an empty key
         * store of the default type. It then picks a connection manager the way DefaultHttpClient
         * does: a factory object from the parameters, else a factory class name, else a
         * SingleClientConnManager. Any exception in this process falls back to the superclass's
         * manager.
         */
        @Override
        protected ClientConnectionManager createClientConnectionManager() {

            ClientConnectionManager clientManager;
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null arguments creates an empty key store instead of reading one
                // from a stream.
                trustStore.load(null, null);
                SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

                SchemeRegistry registry = new SchemeRegistry();
                // Scheme default ports apply only to URIs without a port. getHttpUri always sets
                // one explicitly.
                registry.register(new Scheme(HTTP_SCHEME, PlainSocketFactory.getSocketFactory(), HTTP_PORT));
                registry.register(new Scheme(HTTPS_SCHEME, sf, HTTPS_PORT));
                Log.d("Device", "createClientConnectionManager, set up registry and params");

                HttpParams params = getParams();
                ClientConnectionManagerFactory factory = (ClientConnectionManagerFactory) params.getParameter(
                        "http.connection-manager.factory-object");

                if (factory == null) {
                    String className = (String) params.getParameter("http.connection-manager.factory-class-name");
                    if (className != null) {
                        try {
                            Class<?> clazz = Class.forName(className);
                            factory = (ClientConnectionManagerFactory) clazz.newInstance();
                        } catch (ClassNotFoundException e) {
                            // This exception is caught by the outer catch and leads to the default
                            // manager. The two Error types below are not caught and propagate.
                            throw new IllegalStateException("Invalid class name: " + className);
                        } catch (IllegalAccessException e) {
                            throw new IllegalAccessError(e.getMessage());
                        } catch (InstantiationException e) {
                            throw new InstantiationError(e.getMessage());
                        }
                    }
                }

                if (factory != null) {
                    clientManager = factory.newInstance(params, registry);
                } else {
                    // A single connection per client. Each thread has its own client, and the
                    // previous response must be consumed before the next request, as
                    // getHttpResponse does.
                    clientManager = new SingleClientConnManager(getParams(), registry);
                }
            } catch (Exception e) {
                clientManager = super.createClientConnectionManager();
            }
            return clientManager;

        }

        @Override
        protected HttpParams createHttpParams() {
            // Both the connect and read timeouts are set to 50 seconds on every client of this
            // class.
            HttpParams params = super.createHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
            return params;
        }
    }

    /**
     * Wraps a response's content stream and keeps a copy of everything read, for payload capture and debug logging.
     */
    private final class DebugInputStream extends InputStream {

        /**
         * Null when the entity's content could not be opened. Every read, available, close and
         * reset then throws IOException.
         */
        private InputStream is = null;
        /**
         * Collects every byte returned by the read calls until close. Set to null after close, so
         * a second close captures nothing more.
         */
        private ByteArrayOutputStream debugBuffer = null;
        /**
         * Filled in at close, using the platform default charset. parseXMLResponse copies it to
         * the pair.
         */
        private String mPayload = null;
        private final boolean mDebug;
        private HttpRequestBase httpRequest;

        public DebugInputStream(final HttpRequestResponsePair httpRequestResponsePair, final boolean debug) {
            mDebug = debug;
            if (httpRequestResponsePair != null) {
                this.httpRequest = httpRequestResponsePair.request;
                if (httpRequestResponsePair.response != null && httpRequestResponsePair.response.getEntity() != null) {
                    try {
                        is = httpRequestResponsePair.response.getEntity().getContent();
                        debugBuffer = new ByteArrayOutputStream();
                    } catch (IllegalStateException e) {
                    } catch (IOException e) {
                    }
                }
            }
        }

        @Override
        public int read() throws IOException {
            int i;
            if (is == null) {
                throw new IOException();
            }
            i = is.read();
            // Only real bytes are captured. The end-of-stream value -1 is not written to the
            // buffer.
            if (debugBuffer != null && i >= 0) {
                debugBuffer.write(i);
            }
            return i;
        }

        @Override
        public int read(final byte[] buffer, final int offset, final int length) throws IOException,
                IndexOutOfBoundsException {
            int amt;
            if (is == null) {
                throw new IOException();
            }
            amt = is.read(buffer, offset, length);
            // Captures exactly the amt bytes just read, from the caller's offset.
            if (debugBuffer != null && amt >= 0) {
                debugBuffer.write(buffer, offset, amt);
            }
            return amt;
        }

        @Override
        public int available() throws IOException {
            if (is == null) {
                throw new IOException();
            }
            return is.available();
        }

        @Override
        public void close() throws IOException {
            if (is == null) {
                throw new IOException();
            }
            if (debugBuffer != null) {
                debugBuffer.close();
                mPayload = debugBuffer.toString();
                if (mDebug) {
                    // With debugLevel at 0 the level is 0, so the payload is always logged at
                    // INFO. With debugLevel at VERBOSE it is logged at VERBOSE. With a level above
                    // DEBUG, for example ERROR, DEBUG is below the threshold and nothing is
                    // written.
                    log(Math.min(debugLevel, Log.DEBUG), TAG,
                            String.format("Data from %s: \n%s\n", httpRequest.getURI().toString(), debugBuffer.toString()));
                }
                debugBuffer = null;
            }
            is.close();
        }

        @Override
        public void mark(final int readlimit) {
            if (is != null) {
                is.mark(readlimit);
            }
        }

        @Override
        public void reset() throws IOException {
            if (is == null) {
                throw new IOException();
            }
            is.reset();
        }

        @Override
        public boolean markSupported() {
            // Reports no mark support when there is no stream, matching mark, which does nothing
            // in that case.
            return (is != null) ? is.markSupported() : false;
        }
    }

    /**
     * Work run on a new thread that already has its own HTTP client, last-response slot and XML
     * reader. All three are removed once runTask returns.
     */
    interface LongRunningTaskHandler {
        /**
         * Method is run in a separate thread set up to communicate with devcows.
         * That thread has its own http client and XML parser, which are removed once this method returns.
         *
         * @param taskParams task parameters.
         */
        abstract void runTask(Object taskParams);
    }

    /**
     * If a {@code}LongRunningTaskCleanup{@code} has been registered, this method is run
     * in the Device command handler's thread when the task has finished or was aborted.
     */
    interface LongRunningTaskCleanup {
        /**
         * Release anything held by the task.
         *
         * @param taskParams task parameters.
         */
        abstract void cleanupTask(Object taskParams);
    }

    /**
     * A one-shot wrapper around a background thread for a resource. Only the first of run() or
     * abort() takes effect, and either one ends with a TASK_CLEANUP message that runs the cleanup
     * callback and removes the task from deviceTasks.
     */
    final class LongRunningTask {
        private Thread taskThread = null;
        private Object taskParams = null;
        private LongRunningTaskHandler taskHandler = null;
        private LongRunningTaskCleanup taskCleanup = null;
        private boolean taskStartedOrAborted = false;
        private LEDMResource ledmResource;

        private LongRunningTask(final LEDMResource resource) {
            ledmResource = resource;
        }

        public synchronized void run(final LongRunningTaskHandler handler, final Object taskParams, final LongRunningTaskCleanup cleanupCallback) {
            // Rejects a second run or a run after abort, so a task owns at most one thread.
            if (taskThread == null && taskStartedOrAborted == false) {
                taskStartedOrAborted = true;
                this.taskHandler = handler;
                this.taskParams = taskParams;
                this.taskCleanup = cleanupCallback;
                taskThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The thread-locals are installed before runTask, because the request
                        // helpers and parseXMLResponse look them up on the current thread.
                        deviceHttpClients.set(new DevcomHttpClient());
                        deviceLastHttpResponse.set(null);

                        SAXParserFactory newFactory = SAXParserFactory.newInstance();
                        newFactory.setNamespaceAware(true);
                        try {
                            SAXParser tempParser = newFactory.newSAXParser();
                            XMLReader tempReader = tempParser.getXMLReader();
                            RestXMLParser handler = new RestXMLParser();
                            tempReader.setContentHandler(handler);
                            // If building the parser fails, only a stack trace is printed and
                            // runTask still runs, but any XML parsing on this thread then logs an
                            // error and does nothing.
                            deviceXMLParsers.set(tempReader);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                        } catch (SAXException e) {
                            e.printStackTrace();
                        }
                        taskHandler.runTask(taskParams);
                        // Once runTask returns, the thread's connection manager is shut down and
                        // its thread-locals are cleared before cleanup is posted to the command
                        // thread.
                        deviceXMLParsers.remove();
                        deviceHttpClients.get().getConnectionManager().shutdown();
                        deviceHttpClients.remove();
                        deviceLastHttpResponse.remove();
                        deviceCommandHandler.sendMessage(deviceCommandHandler.obtainMessage(HANDLER_MSG_TASK_CLEANUP,
                                LongRunningTask.this));
                    }
                });
                taskThread.start();
            }
        }

        /**
         * Works only before run() has been called. No cleanup callback has been stored at that
         * point, so cleanup() does nothing and the message only removes the task from deviceTasks.
         */
        public synchronized void abort() {
            if (taskThread == null && taskStartedOrAborted == false) {
                taskStartedOrAborted = true;
                deviceCommandHandler.sendMessage(deviceCommandHandler.obtainMessage(HANDLER_MSG_TASK_CLEANUP, this));
            }
        }

        /**
         * Runs on the command thread, from the TASK_CLEANUP message.
         */
        private void cleanup() {
            if (this.taskCleanup != null) {
                this.taskCleanup.cleanupTask(taskParams);
            }
        }

        /**
         * Only after run() has started a thread. The interrupt affects runTask only where it
         * checks for interruption or blocks interruptibly.
         */
        public synchronized void interrupt() {
            if (taskThread != null && taskStartedOrAborted) {
                taskThread.interrupt();
            }
        }

        @Override
        public String toString() {
            return String.format("LongRunningTask for: %s", ledmResource.toString());
        }
    }

    /**
     * Immutable carrier placed in Message.obj. For raw requests requestParams holds the
     * HttpRequestResponsePair, and for isDeviceSupported it holds an unused boxed OK value.
     */
    private final class DeviceRequestParams {

        private final String resourceType;
        private final int command;
        private final Object requestParams;
        private final int requestID;
        private final RequestCallback callback;

        private DeviceRequestParams(final String resourceType, final int command, final Object requestParams, final int reqID,
                                    final RequestCallback callback) {
            this.resourceType = resourceType;
            this.command = command;
            this.requestID = reqID;
            this.requestParams = requestParams;
            this.callback = callback;
        }
    }

    /**
     * A resource known to the device, its handler (may be null) and its processing status.
     */
    private static final class LEDMResource {
        private final String ledmResourceType;
        /**
         * Holds OK, one of the LEDM_HANDLER_PROCESS_RESULT__ codes, or whatever the handler's
         * processResource returned. Any non-OK value blocks requests to the handler.
         */
        public final int resourceStatus;       //returns loosely tied to methods REQUEST_RETURN_CODE__ error codes
        /**
         * Null for manually added resources. Those are left out of saved state and shown as
         * manually added in debug output.
         */
        private final DiscoveryTree.DiscoveryInfo discoveryInfo;
        /**
         * Null when no enabled handler claims the resource, which is the case for unsupported and
         * disabled resources.
         */
        public final LEDMBase ledmHandler;

        private LEDMResource(final String ledmResourceType, final LEDMBase handler, final DiscoveryTree
                .DiscoveryInfo discoveryInfo, final int status) {
            this.ledmResourceType = ledmResourceType;
            this.discoveryInfo = discoveryInfo;
            this.ledmHandler = handler;
            this.resourceStatus = status;
        }

        /**
         * Prints the discovery details when they exist, and otherwise marks the resource as
         * manually added.
         */
        private void debug(final Device device) {
            if (discoveryInfo != null) {
                device.log(Log.DEBUG, TAG, String.format("LEDM Resource: %s\n\tresourceStatus: %d", ledmResourceType, resourceStatus));
                discoveryInfo.debug(device);
            } else {
                device.log(Log.DEBUG, TAG, String.format("LEDM Resource: %s\n\tManually added", ledmResourceType));
            }
        }
    }

    /**
     * Background handler for message passing and post re-enty to Handler
     */
    private static class DeviceCommandHandler extends Handler {

        /**
         * Keys in the saved-instance Bundle: the discovered resource list, the per-handler state
         * list, the handler class name inside each state, and the namespace handler state.
         */
        private static final String BUNDLE_KEY__DEVICE_LEDM_RESOURCES = "deviceLEDMResources";
        private static final String BUNDLE_KEY__LEDM_HANDLER_STATES = "ledmHandlerStates";
        private static final String BUNDLE_KEY__LEDM_BASE_NAME = "ledmBaseName";
        private static final String BUNDLE_KEY__LEDM_NS_STATE = "ledmNSState";

        /**
         * Weak, so a queued message does not keep the Device alive. Once the Device is collected,
         * messages are ignored.
         */
        private WeakReference<Device> deviceRef;

        /**
         * Maps a handler's simple class name to its saved Bundle. The matching Bundle is handed to
         * every processResource call for that handler.
         */
        private HashMap<String,Bundle> savedStateHashMap;
        /**
         * Set once, by the first non-quit message seen after a host or harness exists. Requests
         * arriving before that get PROGRAMMER_FU.
         */
        private boolean discoveryStarted = false;
        /**
         * Once true, requests and support queries are answered instead of re-posted.
         */
        private boolean discoveryDone = false;
        private boolean quitReceived = false;
        /**
         * Consumed from the front, one entry per PROCESS_RESOURCE message.
         */
        private ArrayList<DiscoveryTree.DiscoveryInfo> discoveredResources = null;
        /**
         * Handlers whose processResource returned OK, in the order of first success.
         * POST_DISCOVERY_PROCESSING drains it, one handler per message.
         */
        private ArrayList<LEDMBase> enabledResources = null;
        private ManifestParser manifestParser = null;

        private DeviceCommandHandler(Looper looper, Device device) {
            super(looper);
            this.deviceRef = new WeakReference<Device>(device);
            savedStateHashMap = new HashMap<String,Bundle>();
        }

        /**
         * handles messages sent to the Handler
         *
         * @param msg
         */
        @Override
        public void handleMessage(final Message msg) {
            // Every message is dropped once the Device has been garbage-collected.
            final Device device = deviceRef.get();
            if (device != null) {
                // Setup happens on the command thread, so the HTTP client and XML reader it
                // installs are this thread's thread-locals. It is skipped for QUIT, so a closed
                // device does not start discovery.
                if (!discoveryStarted && msg.what != HANDLER_MSG_QUIT && (!TextUtils.isEmpty(device.deviceHost) ||
                        (device.deviceTestHarness.testScriptValid() && !device.deviceTestHarness.useDevice()))) {
                    discoveryStarted = true;
                    enabledResources = new ArrayList<LEDMBase>();
                    device.deviceHttpClients.set(new DevcomHttpClient());
                    device.deviceLastHttpResponse.set(null);
                    SAXParserFactory newFactory = SAXParserFactory.newInstance();
                    newFactory.setNamespaceAware(true);
                    try {
                        SAXParser tempParser = newFactory.newSAXParser();

                        XMLReader tempReader = tempParser.getXMLReader();
                        RestXMLParser handler = new RestXMLParser();
                        tempReader.setContentHandler(handler);
                        device.deviceXMLParsers.set(tempReader);

                    } catch (ParserConfigurationException e) {
                        Log.wtf(TAG, "Could not create main parser: " + e);
                        e.printStackTrace();
                    } catch (SAXException e) {
                        Log.wtf(TAG, "Could not create main parser: " + e);
                        e.printStackTrace();
                    }

                    if (device.mSavedInstanceState != null) {
                        if (mIsDebuggableS) Log.e(TAG," handleMessage: device.mSavedInstanceState != null: ");
                        // can't pre-validate individual array elements before unmarshalling from parcel;
                        // if it parses, just use it, otherwise scrap it.
                        try {
                            // A class loader is needed to rebuild the custom Parcelable entries
                            // from the Bundle.
                            device.mSavedInstanceState.setClassLoader(device.applicationContext.getClassLoader());
                            discoveredResources = device.mSavedInstanceState.getParcelableArrayList(BUNDLE_KEY__DEVICE_LEDM_RESOURCES);
                            if (discoveredResources != null) {
                                device.deviceXMLNSHandler.restoreState((Bundle)device.mSavedInstanceState.getParcelable(BUNDLE_KEY__LEDM_NS_STATE));
                                // Any exception here only logs, but if discoveredResources was
                                // already read it is kept, so discovery is still skipped with
                                // whatever was restored.
                                ArrayList<Bundle> savedHandlerStates = device.mSavedInstanceState.getParcelableArrayList(BUNDLE_KEY__LEDM_HANDLER_STATES);
                                if (mIsDebuggableS) Log.e(TAG," handleMessage: have  savedHandlerStates");
                                ListIterator<Bundle>iter = savedHandlerStates.listIterator();
                                while(iter.hasNext()){
                                    Bundle handlerState = iter.next();
                                    String handlerName = handlerState.getString(BUNDLE_KEY__LEDM_BASE_NAME);
                                    savedStateHashMap.put(handlerName, handlerState);
                                }
                             }
                        } catch (Exception e) {
                            if (mIsDebuggableS) Log.e(TAG," handleMessage: parcelable exception: "+e);
                        }
                    }
                    if (discoveredResources == null && device.discoveryEnabled) {
                        if ( mIsDebuggableS ) Log.e(TAG,"discoveredResource == null");
                        DiscoveryTree discoveryTree = new DiscoveryTree(device);
                        // Runs synchronously on the command thread, and queued messages wait until
                        // it returns.
                        discoveredResources = discoveryTree.runDeviceDiscovery();
                    }
                    // With nothing to process discovery is done at once, and the PROCESS_RESOURCE
                    // handling in the switch then starts post-discovery processing.
                    if (discoveredResources == null || discoveredResources.size() <= 0) {
                        device.log(Log.INFO, TAG, "handleMessage LEDM Discovery finished");
                        if ( mIsDebuggableS ) Log.d(TAG, "handleMessage LEDM Discovery finished");
                        discoveryDone = true;
                    }
                    else {
                        manifestParser = new ManifestParser(device);
                        // Front of queue, so resource processing runs before requests already
                        // waiting.
                        sendMessageAtFrontOfQueue(obtainMessage(HANDLER_MSG_PROCESS_RESOURCE));
                    }
                }
                switch (msg.what) {
                    case HANDLER_MSG_QUIT:
                        // The first QUIT stops discovery and post-discovery work and calls
                        // shutdown on every initialized enabled handler. Later QUIT messages only
                        // check whether tasks remain.
                        if (!quitReceived) {
                            // It's quitting time
                            quitReceived = true;
                            discoveryDone = true;
                            removeMessages(HANDLER_MSG_PROCESS_RESOURCE);
                            removeMessages(HANDLER_MSG_POST_DISCOVERY_PROCESSING);
                            manifestParser = null;
                            discoveredResources = null;
                            if (enabledResources != null) {
                                enabledResources.clear();
                            }
                            enabledResources = null;
                            // dispatch shutdown to all initialized handlers
                            ListIterator<LEDMBase> iter = device.enabledLEDMResourcesList.listIterator();
                            while (iter.hasNext()) {
                                LEDMBase handler = iter.next();
                                if (handler.isInitialized()) {
                                    handler.shutdown();
                                }
                            }
                        }
                        // keep re-posting until all long running tasks are gone, then quit the looper
                        if (!device.deviceTasks.isEmpty()) {
                            // Checks again every second until every long running task has been
                            // cleaned up.
                            sendEmptyMessageDelayed(HANDLER_MSG_QUIT, 1000);
                        } else {
                            // Closes any debug log file and turns logging off before the looper
                            // stops.
                            device.setDebugOptions(0, false, false);
                            getLooper().quit();
                        }
                        break;
                    case HANDLER_MSG_PROCESS_RESOURCE:

                        // Be extra paranoid about determining if discover finished.
                        DiscoveryTree.DiscoveryInfo discoveryEntry;
                        // A null or empty list means discovery is over, whether it was restored,
                        // discovered or cleared by QUIT.
                        if (discoveredResources == null || discoveredResources.size() == 0) {
                            discoveryDone = true;

                            device.log(Log.INFO, TAG, "LEDM Discovery finished");
                            if ( mIsDebuggableS ) Log.d(TAG, "LEDM Discovery finished");
                        }
                        if (discoveryDone) {
                            // Drops any extra queued PROCESS_RESOURCE messages and starts
                            // post-discovery work at the back of the queue.
                            removeMessages(HANDLER_MSG_PROCESS_RESOURCE);  // just clearing it up
                            sendEmptyMessage(HANDLER_MSG_POST_DISCOVERY_PROCESSING); // start doing the post discovery thing
                            manifestParser = null;
                            discoveredResources = null;
                            break;
                        }
                        else {
                            // Takes one entry per message and re-posts at the front, so each
                            // message handles one resource and other work can run in between. For
                            // example, with entries [A, B], two messages process A and B and a
                            // third finds the list empty.
                            discoveryEntry  = discoveredResources.remove(0);
                            if (discoveryEntry != null) {
                                Log.d(TAG,"processing resource: "+discoveryEntry.resourceType);
                                // Entries with a null or empty type are dropped without a record,
                                // and processing moves on to the next one.
                                if (!TextUtils.isEmpty(discoveryEntry.resourceType)) {
                                    // process resource
                                    device.log(Log.DEBUG, TAG, "Processing resource: " + discoveryEntry.resourceType);
                                    LEDMBase handler = device.getDefaultHandler(discoveryEntry.resourceType);
                                    int status;
                                    if (handler != null) {
                                        if (!handler.isInitialized()) {
                                            // Handlers are initialized lazily, when the first
                                            // resource they own is processed.
                                            handler.init(device);
                                        }
                                        status = handler.processResource(discoveryEntry.resourceType, discoveryEntry.resourceURI, manifestParser, savedStateHashMap.get(handler.getClass().getSimpleName()));
                                        if (status == REQUEST_RETURN_CODE__OK) {
                                            if (!enabledResources.contains(handler)) {
                                                enabledResources.add(handler);
                                            }
                                            String[] events = handler.getEventNotifiers();
                                            // getEventNotifiers must return a non-null array. Each
                                            // listed event gets this handler registered once.
                                            for (int x = 0; x < events.length; x++) {
                                                ArrayList<LEDMBase> eventting = device.ledmEventHandlers.get(events[x]);
                                                if (eventting == null) {
                                                    eventting = new ArrayList<LEDMBase>();
                                                }
                                                if (!eventting.contains(handler)) {
                                                    eventting.add(handler);
                                                }
                                                device.ledmEventHandlers.put(events[x], eventting);
                                            }
                                        }
                                        device.log(((status != REQUEST_RETURN_CODE__OK) ? Log.WARN : Log
                                                .DEBUG), TAG, String.format("\tResource processing status: %d", status));
                                    }
                                    else {
                                        // no enabled handler for this resource
                                        device.log(Log.VERBOSE, TAG, "\tResource not supported");
                                        // No enabled handler: a disabled handler's type is stored
                                        // as disabled, and anything else as unsupported. The
                                        // handler stays null either way.
                                        if (device.disabledLEDMResources.containsKey(discoveryEntry.resourceType)) {
                                            status = LEDM_HANDLER_PROCESS_RESULT__DISABLED;
                                        } else {
                                            status = LEDM_HANDLER_PROCESS_RESULT__UNSUPPORTED;
                                        }
                                    }
                                    // Stored whatever the status, so later requests report why
                                    // they fail instead of PROGRAMMER_FU. A duplicate type
                                    // replaces the earlier record.
                                    LEDMResource resource = new LEDMResource(discoveryEntry.resourceType, handler, discoveryEntry, status);
                                    device.deviceResources.put(resource.ledmResourceType, resource);
                                }
                            }
                            sendMessageAtFrontOfQueue(obtainMessage(HANDLER_MSG_PROCESS_RESOURCE));
                        }
                        break;
                    case HANDLER_MSG_PROCESS_REQUEST:
                        // Requests before discovery starts get PROGRAMMER_FU, requests during
                        // discovery are re-posted to the back of the queue until it is done, and
                        // requests after quit get QUITTING.
                        DeviceRequestParams reqParams = (DeviceRequestParams) msg.obj;
                        //protect against pure stupidity
                        if (!discoveryStarted) {
                            if (reqParams.callback != null) {
                                reqParams.callback.requestResult(device, Message.obtain(null, reqParams.requestID, REQUEST_RETURN_CODE__PROGRAMMER_FU, 0, null));
                            }
                            break;
                        } else if (!discoveryDone) {
                            sendMessage(obtainMessage(msg.what, msg.obj));
                            break;
                        }
                        //looks like we're closing.
                        else if (quitReceived) {
                            if (reqParams.callback != null) {
                                reqParams.callback.requestResult(device, Message.obtain(null, reqParams.requestID, REQUEST_RETURN_CODE__QUITTING, 0, null));
                            }
                            break;
                        }
                        // A non-OK record is mapped to a code. With no record, an enabled
                        // handler's type the device did not report gives NOT_SUPPORTED, a disabled
                        // handler's type gives FEATURE_DISABLED, and anything else gives
                        // PROGRAMMER_FU.
                        LEDMResource resource = device.deviceResources.get(reqParams.resourceType);
                        Message responseMessage;
                        if (resource != null) {
                            if (resource.resourceStatus == REQUEST_RETURN_CODE__OK) {
                                // The handler builds the result Message itself. A null Message
                                // means no callback is made.
                                responseMessage = resource.ledmHandler.processRequest(reqParams.command, reqParams
                                        .requestParams, reqParams.requestID);
                            } else {
                                int errorCode;
                                if (resource.resourceStatus == LEDM_HANDLER_PROCESS_RESULT__DISABLED) {
                                    errorCode = REQUEST_RETURN_CODE__FEATURE_DISABLED;
                                } else if (resource.resourceStatus == LEDM_HANDLER_PROCESS_RESULT__FAILED) {
                                    errorCode = REQUEST_RETURN_CODE__FEATURE_FAILED;
                                } else if (resource.resourceStatus == LEDM_HANDLER_PROCESS_RESULT__UNSUPPORTED) {
                                    errorCode = REQUEST_RETURN_CODE__NOT_SUPPORTED;
                                } else {
                                    errorCode = REQUEST_RETURN_CODE__WTF;
                                }
                                // The Message carries what = request ID, arg1 = error code, arg2 =
                                // 0 and obj = null.
                                responseMessage = Message.obtain(null, reqParams.requestID, errorCode, 0, null);
                            }
                        } else {
                            int errorCode;
                            if (device.enabledLEDMResources.containsKey(reqParams.resourceType)) {
                                errorCode = REQUEST_RETURN_CODE__NOT_SUPPORTED;
                            } else if (device.disabledLEDMResources.containsKey(reqParams.resourceType)) {
                                errorCode = REQUEST_RETURN_CODE__FEATURE_DISABLED;
                            } else {
                                errorCode = REQUEST_RETURN_CODE__PROGRAMMER_FU;
                            }
                            responseMessage = Message.obtain(null, reqParams.requestID, errorCode, 0, null);
                        }
                        if (responseMessage != null) {
                            if (device.isLoggable(Log.VERBOSE)) {
                                device.log(Log.VERBOSE, TAG, String.format("Request with ID %d to command %d for %s returned %d (%s)", reqParams.requestID, reqParams
                                        .command, reqParams.resourceType, responseMessage.arg1, device.errorCodeToString(responseMessage.arg1)));
                            }
                            if (reqParams.callback != null) {
                                reqParams.callback.requestResult(device, responseMessage);
                            } else {
                                // no one to deliver the result to
                                responseMessage.recycle();
                            }
                        }
                        break;
                    case HANDLER_MSG_TASK_CLEANUP:
                        // Runs the task's cleanup callback on this thread, then removes the task
                        // so the quit sequence can finish.
                        LongRunningTask task = (LongRunningTask) msg.obj;
                        task.cleanup();
                        device.deviceTasks.remove(task);
                        break;
                    case HANDLER_MSG_RUN_RAW_REQUEST:
                        // With no callback, debug output is forced on and the body is parsed
                        // without a tag handler only so that it gets logged. Before setHost this
                        // thread has no client, so the result is DATA_NOT_FOUND.
                        DeviceRequestParams paramsRaw = (DeviceRequestParams) msg.obj;
                        HttpRequestResponsePair requestResponsePair = (HttpRequestResponsePair) paramsRaw.requestParams;
                        int returnCode = REQUEST_RETURN_CODE__DATA_NOT_FOUND;
                        if (!quitReceived) {
                            // force debug output of the response if no one else is consuming it
                            requestResponsePair = device.getHttpResponse(requestResponsePair, (paramsRaw.callback == null ?
                                    HTTP_REQUEST_DEBUG_OPTION__ON : HTTP_REQUEST_DEBUG_OPTION__USE_GLOBAL));
                            if (requestResponsePair.response != null) {
                                // OK only means some response arrived. A null response, whether
                                // from an exception or a null URI, gives DATA_NOT_FOUND.
                                returnCode = REQUEST_RETURN_CODE__OK;
                                if (paramsRaw.callback == null) {
                                    device.parseXMLResponse(requestResponsePair, null, HTTP_REQUEST_DEBUG_OPTION__ON);
                                }
                            }
                        } else {
                            returnCode = REQUEST_RETURN_CODE__QUITTING;
                        }
                        if (paramsRaw.callback != null) {
                            // After quit the request is never sent, so obj is null along with
                            // QUITTING.
                            Message message = Message.obtain(null, paramsRaw.requestID, returnCode, 0,
                                    requestResponsePair.response);
                            paramsRaw.callback.requestResult(device, message);
                            // The callback must read the response body before returning, because
                            // it is drained here.
                            device.httpConsumeContent();
                        }
                        break;
                    case HANDLER_MSG_EVENTS_NOTIFY:
                        // Ignored after quit. Each event goes to its registered handlers in the
                        // order they were registered, and events with no handlers are skipped.
                        if (!quitReceived) {
                            ArrayList<String> events = (ArrayList<String>) msg.obj;
                            if (events != null) {
                                ListIterator<String> el = events.listIterator();
                                while (el.hasNext()) {
                                    String event = el.next();
                                    if (device.isLoggable(Log.VERBOSE)) {
                                        device.log(Log.VERBOSE, TAG, String.format("looking up handler for %s event", event));
                                    }
                                    ArrayList<LEDMBase> handlers = device.ledmEventHandlers.get(event);
                                    if (handlers != null) {
                                        Iterator<LEDMBase> i = handlers.iterator();
                                        while (i.hasNext()) {
                                            LEDMBase handler = i.next();
                                            if (device.isLoggable(Log.VERBOSE)) {
                                                device.log(Log.VERBOSE, TAG, String.format("notifing handler of %s event", event));
                                            }
                                            handler.notifyEvent(event);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case HANDLER_MSG_POST_DISCOVERY_PROCESSING:
                        // One handler per message, posted to the back of the queue. Because
                        // discovery is already done, queued requests can run between these steps.
                        if (enabledResources != null && !enabledResources.isEmpty()) {
                            LEDMBase handler = enabledResources.remove(0);
                            handler.postDiscoveryProcessing();
                            if (!enabledResources.isEmpty()) {
                                sendEmptyMessage(HANDLER_MSG_POST_DISCOVERY_PROCESSING);
                                break;
                            }
                        }
                        // Cleared at the end, and also by QUIT, so a late message finds nothing to
                        // do.
                        enabledResources = null;
                        break;
                    case HANDLER_MSG_SAVE_INSTANCE_STATE:
                        Log.d(TAG, "HANDLER_MSG_SAVE_INSTANCE_STATE");

                        // Keeps discovery info only, so manually added resources are not saved and
                        // must be added again after a restore.
                        ArrayList<DiscoveryTree.DiscoveryInfo> resourceList = new ArrayList<DiscoveryTree.DiscoveryInfo>();
                        Iterator<LEDMResource> resourceListIter = device.deviceResources.values().iterator();
                        ArrayList<LEDMBase> ledmHandlersList = new ArrayList<LEDMBase>();
                        while(resourceListIter.hasNext()){
                            LEDMResource entry = resourceListIter.next();
                            if (entry.discoveryInfo != null) {
                                resourceList.add(entry.discoveryInfo);
                            }
                            if (entry.resourceStatus == REQUEST_RETURN_CODE__OK && (!ledmHandlersList.contains(entry.ledmHandler) )) {
                                ledmHandlersList.add(entry.ledmHandler);
                            }
                        }
                        Bundle savedInstanceState = new Bundle();
                        savedInstanceState.putParcelableArrayList(BUNDLE_KEY__DEVICE_LEDM_RESOURCES, resourceList);
                        ArrayList<Bundle> resourceStateList = new ArrayList<Bundle>();
                        ListIterator<LEDMBase> ledmHandlerIter = device.enabledLEDMResourcesList.listIterator();
                        while(ledmHandlerIter.hasNext()) {
                            LEDMBase entry = ledmHandlerIter.next();
                            Bundle handlerSavedInstance = null;
                            // Only initialized enabled handlers that return a Bundle are saved.
                            // Each Bundle is tagged with the handler's simple class name, which is
                            // the key used to look it up on restore.
                            if (entry.isInitialized()) {
                                handlerSavedInstance = entry.saveInstanceState();
                            }
                            if (handlerSavedInstance != null) {
                                handlerSavedInstance.putString(BUNDLE_KEY__LEDM_BASE_NAME, entry.getClass().getSimpleName());
                                resourceStateList.add(handlerSavedInstance);
                            }
                        }
                        savedInstanceState.putParcelableArrayList(BUNDLE_KEY__LEDM_HANDLER_STATES, resourceStateList);
                        savedInstanceState.putParcelable(BUNDLE_KEY__LEDM_NS_STATE, device.deviceXMLNSHandler.saveInstanceState());
                        Log.d(TAG, "HANDLER_MSG_SAVE_INSTANCE_STATE instance state: " + savedInstanceState);
                        device.log(Log.DEBUG, TAG, "HANDLER_MSG_SAVE_INSTANCE_STATE instance state: " + savedInstanceState);

                        if (msg.obj != null) {
                            Device.RequestCallback callback = (Device.RequestCallback) msg.obj;
                            // The result Message has what set to the request ID and obj set to the
                            // Bundle. Without a callback the Bundle is discarded.
                            callback.requestResult(device, Message.obtain(null, msg.arg1, savedInstanceState));
                         }
                        break;
                    case HANDLER_MSG_IS_DEVICE_SUPPORTED:
                        DeviceRequestParams isDeviceSupportedParams = (DeviceRequestParams) msg.obj;
                        // Gated the same way as PROCESS_REQUEST, so the answer reflects finished
                        // discovery.
                        if (!discoveryStarted) {
                            if (isDeviceSupportedParams.callback != null) {
                                isDeviceSupportedParams.callback.requestResult(device,
                                        Message.obtain(null, isDeviceSupportedParams.requestID, REQUEST_RETURN_CODE__PROGRAMMER_FU, 0, null));
                             }
                            break;
                        } else if (!discoveryDone) {
                            sendMessage(obtainMessage(msg.what, msg.obj));
                            break;
                        } else if (quitReceived) {
                            if (isDeviceSupportedParams.callback != null) {
                                isDeviceSupportedParams.callback.requestResult(device,
                                        Message.obtain(null, isDeviceSupportedParams.requestID, REQUEST_RETURN_CODE__QUITTING, 0, null));
                            }
                            break;
                        }
                        // True when any resource record exists, which includes unsupported,
                        // disabled and manually added resources.
                        Message isDeviceSupportedMessage = Message.obtain(null, isDeviceSupportedParams.requestID, REQUEST_RETURN_CODE__OK, 0,
                                Boolean.valueOf(device.deviceResources.size() > 0));
                        if (isDeviceSupportedParams.callback != null) {
                            isDeviceSupportedParams.callback.requestResult(device, isDeviceSupportedMessage);
                        } else {
                            isDeviceSupportedMessage.recycle();
                        }
                        break;
                    case HANDLER_MSG_DEBUG:
                        // The lock is held and debugLevel forced to DEBUG for the whole dump, so
                        // every line is written and no other thread's log output is mixed in. The
                        // old level is restored afterwards.
                        device.lockDebugLog();
                        int oldDebugLevel = device.debugLevel;
                        device.debugLevel = Log.DEBUG;
                        Iterator<String> rstrIt = device.enabledLEDMResources.keySet().iterator();
                        device.log(Log.DEBUG, TAG, "Devcom enabled resources:");
                        while (rstrIt.hasNext()) {
                            device.log(Log.DEBUG, TAG, String.format("\t%s", rstrIt.next()));
                        }
                        device.log(Log.DEBUG, TAG, "\n");
                        ListIterator<LEDMBase> rhdlrIt = device.enabledLEDMResourcesList.listIterator();
                        while (rhdlrIt.hasNext()) {
                            LEDMBase handler = rhdlrIt.next();
                            String hClassName = handler.getClass().getSimpleName();
                            String[] supportedResources = handler.getSupportedResources();
                            device.log(Log.DEBUG, TAG, String.format("%s handler supports resources:", hClassName));
                            // getSupportedResources must be non-null for every handler that is
                            // dumped.
                            for (int x = 0; x < supportedResources.length; x++) {
                                device.log(Log.DEBUG, TAG, String.format("\t%s", supportedResources[x]));
                            }
                            if (handler.isInitialized()) {
                                device.log(Log.DEBUG, TAG, String.format("%s handler debug data start ", hClassName));
                                handler.debug();
                                device.log(Log.DEBUG, TAG, String.format("%s handler debug data end\n", hClassName));
                            }
                        }
                        device.log(Log.DEBUG, TAG, "\n");

                        rstrIt = device.disabledLEDMResources.keySet().iterator();
                        device.log(Log.DEBUG, TAG, "Devcom disabled resources:");
                        while (rstrIt.hasNext()) {
                            device.log(Log.DEBUG, TAG, String.format("\t%s", rstrIt.next()));
                        }
                        device.log(Log.DEBUG, TAG, "\n");
                        rhdlrIt = device.disabledLEDMResourcesList.listIterator();
                        while (rhdlrIt.hasNext()) {
                            LEDMBase handler = rhdlrIt.next();
                            String hClassName = handler.getClass().getSimpleName();
                            String[] supportedResources = handler.getSupportedResources();
                            device.log(Log.DEBUG, TAG, String.format("%s handler supports resources:", hClassName));
                            for (int x = 0; x < supportedResources.length; x++) {
                                device.log(Log.DEBUG, TAG, String.format("\t%s", supportedResources[x]));
                            }
                            if (handler.isInitialized()) {
                                device.log(Log.DEBUG, TAG, String.format("%s handler debug data start ", hClassName));
                                handler.debug();
                                device.log(Log.DEBUG, TAG, String.format("%s handler debug data end\n", hClassName));
                            }
                        }
                        device.log(Log.DEBUG, TAG, "\n");
                        // Ends with every resource record and the namespace handler's own dump.
                        Iterator<LEDMResource> i = device.deviceResources.values().iterator();
                        while (i.hasNext()) {
                            i.next().debug(device);
                        }
                        device.deviceXMLNSHandler.debug();
                        device.debugLevel = oldDebugLevel;
                        device.unlockDebugLog();
                        break;
                    default:
                        // Unknown message codes are only logged as an error.
                        device.log(Log.ERROR, TAG, String.format("Unknonw message received: %d", msg.what));
                }
            }
        }

    }

}
