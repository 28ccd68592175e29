/*
 * Looks up reseller details from the Express web API by reseller code or id and gives callers the
 * parsed ResellerModel as an Observable. Each lookup builds a URL and wraps a blocking XML GET
 * from NetworkCaller in an Observable that emits the model or an error. The work runs on a
 * background scheduler, and results are observed on AndroidScheduler. NetworkCaller opens one
 * HttpURLConnection per execute call, writes an optional POST body, and parses the XML reply into
 * the requested response type. It turns non-2xx statuses into error entries on that response.
 */
package com.hp.esupplies.express;

import com.dalmelia.util.AndroidScheduler;
import com.dalmelia.util.HttpUrlConnector;
import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;
import com.hp.esupplies.express.proto.Errors;
import com.hp.esupplies.express.proto.ExpError;
import com.hp.esupplies.express.proto.ResellerModel;
import com.hp.esupplies.express.request.ExpressRequest2;
import com.hp.esupplies.express.response.MayHaveErrorsResponse;
import com.hp.esupplies.util.AppExecutors;
import com.hp.esupplies.util.ServiceEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

public class EnrollmentLiteService {

	private final static String ENROLLMENT_SERVICE_URL = "https://express-services.example/ExpressApi/Api/";
	
	/**
	 * Path templates appended to the base URL; for example, code "ABC" gives the base followed by
	 * "Reseller/code/ABC".
	 */
	private static final String EXPRESS_FUNCTION_Reseller_Code = "Reseller/code/%s";
	private static final String EXPRESS_FUNCTION_Reseller_Id = "Reseller/%s";

	private static EnrollmentLiteService instance;

	/**
	 * Lazily creates one shared instance; synchronized so that concurrent first calls get the same
	 * object.
	 */
	public synchronized static EnrollmentLiteService i() {
		if (EnrollmentLiteService.instance == null) {
			EnrollmentLiteService.instance = new EnrollmentLiteService();
		}
		return EnrollmentLiteService.instance;
	}

	public Observable<ResellerModel> verifyResellerCode(final String code) {
		final String finalUrl = ENROLLMENT_SERVICE_URL + String.format(EXPRESS_FUNCTION_Reseller_Code, code);
		Observable<ResellerModel> obs = getResellerData(finalUrl);
		return makeAsync(obs);
	}

	public Observable<ResellerModel> verifyResellerId(final String id) {
		final String finalUrl = ENROLLMENT_SERVICE_URL + String.format(EXPRESS_FUNCTION_Reseller_Id, id);
		Observable<ResellerModel> obs = getResellerData(finalUrl);
		return makeAsync(obs);
	}

	private Observable<ResellerModel> getResellerData(final String finalUrl) {
		// The body runs synchronously when subscribed and emits one model then completion, or a
		// single onError for any failure, including a malformed URL rejected by setURL.
		return Observable.create(new Observable.OnSubscribeFunc<ResellerModel>() {
			@Override
			public Subscription onSubscribe(Observer<? super ResellerModel> observer) {
				try {
					ResellerModel resellerModel = new NetworkCaller<>(ResellerModel.class).setMethod("GET").setURL(
							ServiceEndpoint.of(finalUrl)).execute();
					observer.onNext(resellerModel);
					observer.onCompleted();
				}
				catch (Throwable e) {
					observer.onError(e);
				}
				// The blocking call has already finished by this point, so there is nothing left
				// to cancel and an empty subscription is returned.
				return Subscriptions.empty();
			}
		});
	}

	private <T> Observable<T> makeAsync(Observable<T> obs) {
		// Without subscribeOn, the network call would run on whichever thread subscribes.
		return obs.subscribeOn(AppExecutors.schedulerStdPrio()).observeOn(AndroidScheduler.getInstance());
	}

	/**
	 * T must be a MayHaveErrorsResponse so HTTP failures can be recorded on the result through
	 * setErrors; it also needs a no-argument constructor for the fallback in execute.
	 */
	private static class NetworkCaller<T extends MayHaveErrorsResponse> {

		private static final String METHOD_GET = "GET";
		private static final String METHOD_POST = "POST";
		private static final String ENCODING = "UTF-8";
		private final static Serializer SERIALIZER = new Persister();
		private String method = METHOD_GET;
		private URL targetUrl;
		public final boolean DEBUG_CONTENT = true;
		private final Class<T> type;

		public NetworkCaller(Class<T> respType) {
			super();
			this.type = respType;
		}

		/**
		 * The unchecked rethrow keeps the builder chain free of checked exceptions.
		 */
		public NetworkCaller<T> setURL(String url) {
			try {
				targetUrl = new URL(url);
				return this;
			}
			catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		}

		public NetworkCaller<T> setMethod(String m) {
			method = m;
			return this;
		}

		public T execute() throws Exception {
			return this.execute(null);
		}

		/**
		 * A body is written only for POST; with GET, or a null body, nothing is sent.
		 */
		public T execute(ExpressRequest2 body) throws Exception {
			OutputStream out = null;
			InputStream is = null;
			HttpURLConnection connection = null;
			T response = null;
			try {
				connection = openConnection();
				if (METHOD_POST.equals(method) && body != null) {
					out = connection.getOutputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					out = baos;
					// The body is serialized to a buffer first so the same text can be logged and
					// then copied to the connection.
					SERIALIZER.write(body, new OutputStreamWriter(out, ENCODING));

					String content = baos.toString();
					out = connection.getOutputStream();
					InputStream tempis = IOUtils.toInputStream(content, ENCODING);
					IOUtils.pump(tempis, out);

					if (DEBUG_CONTENT) {
						L.I(NetworkCaller.class + " REQ - CONTENT ", content);
					}
					out.flush();
					IOUtils.closeQuietly(out);
				}
				int statusCode = connection.getResponseCode();
				boolean success = (statusCode >= 200 && statusCode < 300);
				// 3xx replies are read from the normal stream because redirects are not followed,
				// but they still count as failures, since success covers 2xx only.
				if (statusCode >= 200 && statusCode <= 302) {
					is = connection.getInputStream();
				}
				else {
					is = connection.getErrorStream();
				}
				// The whole body is read into a string and rewrapped as a stream so it can be
				// logged and then parsed.
				String content = IOUtils.readAllDefensive(is, ENCODING);
				is = IOUtils.toInputStream(content, ENCODING);
				if (DEBUG_CONTENT) {
					L.I(NetworkCaller.class + " REQ - CONTENT ", content);
				}
				try {
					Class c = getClass();
					// The non-strict read lets the XML carry elements that the response class does
					// not map.
					response = SERIALIZER.read(type, new InputStreamReader(is, ENCODING), false);
					L.I(c, "response " + response);
				}
				catch (Throwable t) {
					// An unparseable 2xx body is a real failure; an unparseable error body is
					// replaced by an empty instance so the status can still be reported.
					if (success) {
						throw new IOException("Unparseable response body", t);
					}
					// unparseable error response: fall back to an empty instance
					response = type.newInstance();
				}

				// Example: a 302 reply whose parsed body reports no error gets one ExpError
				// holding 302 and the Location header, and that replaces any existing Errors.
				if (!success && !response.isError()) {
					String location = connection.getHeaderField("Location");
					response.setErrors(new Errors());
					response.getErrors().add(new ExpError(statusCode, location));
				}
			}
			finally {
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

		private HttpURLConnection openConnection() throws IOException {
			HttpURLConnection connection = HttpUrlConnector.getDefault().openConnection(targetUrl);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept", "application/xml");
			connection.setRequestProperty("Content-Type", "application/xml");
			// Redirects reach execute as 3xx statuses instead of being followed.
			connection.setInstanceFollowRedirects(false);
			return connection;
		}
	}
}
