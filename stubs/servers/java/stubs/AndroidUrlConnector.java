// Stand-in for Android's HttpURLConnection behaviour on the JVM: Android reads a response's status even when
// doInput is false (the JDK refuses to); installed through the app's own HttpUrlConnector.setOverrideDefault.
package stubs;

import com.dalmelia.util.HttpUrlConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Opens JDK connections that keep doInput on underneath, so getResponseCode works after setDoInput(false),
 * as on Android; getInputStream still refuses while doInput is false.
 */
public final class AndroidUrlConnector extends HttpUrlConnector {

    public static void install() {
        HttpUrlConnector.setOverrideDefault(new AndroidUrlConnector());
    }

    public static void uninstall() {
        HttpUrlConnector.setOverrideDefault(null);
    }

    @Override
    public HttpURLConnection openConnection(URL url) throws IOException {
        return new Connection((HttpURLConnection) url.openConnection());
    }

    private static final class Connection extends HttpURLConnection {
        private final HttpURLConnection d;

        Connection(HttpURLConnection delegate) {
            super(delegate.getURL());
            d = delegate;
        }

        @Override public void setDoInput(boolean doInput) { this.doInput = doInput; }
        @Override public boolean getDoInput() { return doInput; }
        @Override public InputStream getInputStream() throws IOException {
            if (!doInput) {
                throw new ProtocolException("doInput is false");
            }
            return d.getInputStream();
        }
        @Override public void setRequestMethod(String method) throws ProtocolException { d.setRequestMethod(method); }
        @Override public String getRequestMethod() { return d.getRequestMethod(); }
        /**
         * The getters for these timeouts and for doOutput are not forwarded, so they report this
         * wrapper's own unset fields (0, 0, false), unlike Android.
         */
        @Override public void setConnectTimeout(int timeout) { d.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { d.setReadTimeout(timeout); }
        @Override public void setUseCaches(boolean useCaches) { d.setUseCaches(useCaches); }
        @Override public void setDoOutput(boolean doOutput) { d.setDoOutput(doOutput); }
        /**
         * The long form and setChunkedStreamingMode only set this wrapper's fields, so the
         * delegate sends as if they were never called, unlike Android.
         */
        @Override public void setFixedLengthStreamingMode(int length) { d.setFixedLengthStreamingMode(length); }
        @Override public void setRequestProperty(String key, String value) { d.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { d.addRequestProperty(key, value); }
        @Override public void connect() throws IOException { d.connect(); }
        @Override public URL getURL() { return d.getURL(); }
        @Override public OutputStream getOutputStream() throws IOException { return d.getOutputStream(); }
        @Override public int getResponseCode() throws IOException { return d.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return d.getResponseMessage(); }
        @Override public InputStream getErrorStream() { return d.getErrorStream(); }
        @Override public String getHeaderField(String name) { return d.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return d.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return d.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return d.getHeaderFields(); }
        @Override public String getContentType() { return d.getContentType(); }
        @Override public void disconnect() { d.disconnect(); }
        @Override public boolean usingProxy() { return d.usingProxy(); }
    }
}
