/*
 * Provides a shared HTTP helper for express-service subclasses. A NetworkCaller is configured with
 * a URL and a method through chained setters. Its execute method then optionally sends an XML body
 * and maps the reply onto a response class with the Simple XML Persister. A reply without a 2xx
 * status still produces a response object: if the parsed body reports no errors, an ExpError built
 * from the status code and the Location header is attached. encodeHpId Base64-encodes an HP ID on
 * a single line.
 */
package com.hp.esupplies.express;

import android.util.Base64;

import com.dalmelia.util.HttpUrlConnector;
import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;
import com.hp.esupplies.express.proto.Errors;
import com.hp.esupplies.express.proto.ExpError;
import com.hp.esupplies.express.request.ExpressRequest2;
import com.hp.esupplies.express.response.MayHaveErrorsResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public abstract class ExpressService {
    public static final String ORDER_SERVICE_URL = "https://express-service.example/ExpressApi/Api/OrderService.svc/rest/";

    /**
     * T must extend MayHaveErrorsResponse so that execute can check the response for errors and
     * attach them. The type field is also instantiated reflectively when an error body cannot be
     * parsed.
     */
    protected static class NetworkCaller<T extends MayHaveErrorsResponse> {
        public final boolean DEBUG_CONTENT = true;
        private final Class<T> type;
        private URL targetUrl;
        /**
         * Static, so one Persister is shared by every NetworkCaller of every response type.
         */
        private static final Serializer SERIALIZER = new Persister();
        /**
         * A body is written only when the method is exactly "POST"; the default GET never sends
         * one.
         */
        private String method = "GET";

        public NetworkCaller(Class<T> respType) {
            this.type = respType;
        }

        /**
         * setURL must be called before execute, because targetUrl starts out null. A malformed URL
         * is rethrown unchecked, which keeps the chained configuration calls free of checked
         * exceptions.
         */
        public NetworkCaller<T> setURL(String url) {
            try {
                this.targetUrl = new URL(url);
                return this;
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }

        public NetworkCaller<T> setMethod(String m) {
            this.method = m;
            return this;
        }

        public T execute() throws Exception {
            return execute(null);
        }

        public T execute(ExpressRequest2 body) throws Exception {
            InputStream is = null;
            OutputStream out = null;
            HttpURLConnection connection = null;
            T response;
            try {
                connection = HttpUrlConnector.getDefault().openConnection(this.targetUrl);
                connection.setRequestMethod(this.method);
                connection.setRequestProperty("Content-Type", "application/xml");
                // Redirects are not followed, so a 3xx status reaches the code below and can be
                // reported with its Location header.
                connection.setInstanceFollowRedirects(false);
                if ("POST".equals(this.method) && body != null) {
                    out = connection.getOutputStream();
                    // Serialize the body to memory first, then send it as UTF-8
                    OutputStream baos = new ByteArrayOutputStream();
                    SERIALIZER.write(body, new OutputStreamWriter(baos, "UTF-8"));
                    String content = baos.toString();
                    out = connection.getOutputStream();
                    IOUtils.pump(IOUtils.toInputStream(content, "UTF-8"), out);
                    // Only the body's class name and character count are logged, not the content
                    // itself.
                    L.I(NetworkCaller.class + " REQ - CONTENT ", body.getClass().getSimpleName() + " (" + content.length() + " chars)");
                    out.flush();
                    IOUtils.closeQuietly(out);
                }
                int statusCode = connection.getResponseCode();
                long l = connection.getContentLength();
                // Only 2xx counts as success. For example, a 302 is read from the input stream but
                // leaves success false, so it ends up reported as an error.
                boolean success = statusCode >= 200 && statusCode < 300;
                // Redirect codes up to 302 are still read from the regular stream
                if (statusCode < 200 || statusCode > 302) {
                    is = connection.getErrorStream();
                } else {
                    is = connection.getInputStream();
                }
                // The whole body is read into a string and then re-wrapped as a stream, so it can
                // be both logged and parsed.
                String content = IOUtils.readAllDefensive(is, "UTF-8");
                is = IOUtils.toInputStream(content, "UTF-8");
                L.I(NetworkCaller.class + " REQ - CONTENT ", statusCode + " (" + content.length() + " chars)");
                try {
                    // The false argument makes the read non-strict, so XML elements that have no
                    // mapping in the response class are ignored rather than failing the parse.
                    response = SERIALIZER.read(this.type, new InputStreamReader(is, "UTF-8"), false);
                    L.I(NetworkCaller.class, "resposse " + response);
                } catch (Throwable th) {
                    if (success) {
                        throw new Exception("Unparseable response body", th);
                    }
                    // Unparseable error body: fall back to an empty response
                    response = this.type.newInstance();
                }
                // For example, a 404 whose body cannot be parsed falls back to a fresh instance.
                // If isError is false, that instance is given a new Errors list holding
                // ExpError(404, location); location is null when the header is absent.
                if (!(success || response.isError())) {
                    String location = connection.getHeaderField("Location");
                    response.setErrors(new Errors());
                    response.getErrors().add(new ExpError(statusCode, location));
                }
            } finally {
                if (out != null) {
                    IOUtils.closeQuietly(out);
                }
                if (is != null) {
                    IOUtils.closeQuietly(is);
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return response;
        }
    }

    /**
     * getBytes uses the platform default charset, and a null hpID throws. For example, "ab"
     * encodes to "YWI=".
     */
    public static String encodeHpId(String hpID) {
        // 2 = Base64.NO_WRAP
        return Base64.encodeToString(hpID.getBytes(), 2);
    }
}
