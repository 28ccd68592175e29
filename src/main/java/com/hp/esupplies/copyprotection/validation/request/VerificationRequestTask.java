package com.hp.esupplies.copyprotection.validation.request;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Pair;

import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;
import com.hp.esupplies.information.SettingsManagerLocale;
import com.hp.esupplies.util.ServiceEndpoint;
import com.hp.esupplies.utilities.OutputParameter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class VerificationRequestTask extends AsyncTask<String,String,VerificationRequestResult>
{
   public static final int kSTART_SENDING_REQUEST_PROGRESS_INDICATOR = -1;
   public static final int kPROCESSING_RESPONSE_PROGRESS_INDICATOR = -2;
   /**
    * Maps a language code to the country used when the user's own country_language pair is not
    * supported; for example "zh" maps to "hk", so the fallback lands on the supported pair
    * "hk_zh".
    */
   private static final Map<String, String> sfLang2SupportedCountry = new HashMap<String, String>();
   /**
    * Lower-case keys that getMappedLocale accepts as they are; keys put the country first, then
    * the language.
    */
   private static final Set<String> sfSupportedLocalePairs;
   static {
      sfLang2SupportedCountry.put("fr", "fr");
      sfLang2SupportedCountry.put("nl", "nl");
      sfLang2SupportedCountry.put("de", "de");
      sfLang2SupportedCountry.put("pt", "pt");
      sfLang2SupportedCountry.put("ru", "ru");
      sfLang2SupportedCountry.put("es", "es");
      sfLang2SupportedCountry.put("zh", "hk");
      sfLang2SupportedCountry.put("ar", "emea_middle_east");

      sfSupportedLocalePairs = new HashSet<String>();
      sfSupportedLocalePairs.add("us_en");
      sfSupportedLocalePairs.add("al_sq");
      sfSupportedLocalePairs.add("emea_middle_east_ar");
      sfSupportedLocalePairs.add("az_az");
      sfSupportedLocalePairs.add("ba_bs");
      sfSupportedLocalePairs.add("bg_bg");
      sfSupportedLocalePairs.add("hr_hr");
      sfSupportedLocalePairs.add("cz_cs");
      sfSupportedLocalePairs.add("dk_da");
      sfSupportedLocalePairs.add("nl_nl");
      sfSupportedLocalePairs.add("ee_et");
      sfSupportedLocalePairs.add("fi_fi");
      sfSupportedLocalePairs.add("fr_fr");
      sfSupportedLocalePairs.add("de_de");
      sfSupportedLocalePairs.add("gr_el");
      sfSupportedLocalePairs.add("il_he");
      sfSupportedLocalePairs.add("hu_hu");
      sfSupportedLocalePairs.add("id_in");
      sfSupportedLocalePairs.add("it_it");
      sfSupportedLocalePairs.add("lv_lv");
      sfSupportedLocalePairs.add("lt_lt");
      sfSupportedLocalePairs.add("mk_mk");
      sfSupportedLocalePairs.add("md_md");
      sfSupportedLocalePairs.add("no_no");
      sfSupportedLocalePairs.add("pl_pl");
      sfSupportedLocalePairs.add("pt_pt");
      sfSupportedLocalePairs.add("ro_ro");
      sfSupportedLocalePairs.add("ru_ru");
      sfSupportedLocalePairs.add("es_es");
      sfSupportedLocalePairs.add("rs_sr");
      sfSupportedLocalePairs.add("sk_sk");
      sfSupportedLocalePairs.add("si_sl");
      sfSupportedLocalePairs.add("sw_sw");
      sfSupportedLocalePairs.add("se_sv");
      sfSupportedLocalePairs.add("tr_tr");
      sfSupportedLocalePairs.add("hk_zh");
      sfSupportedLocalePairs.add("cn_zh");
      sfSupportedLocalePairs.add("jp_ja");
      sfSupportedLocalePairs.add("kr_ko");
      sfSupportedLocalePairs.add("th_th");
      sfSupportedLocalePairs.add("vn_vi");
      sfSupportedLocalePairs.add("ca_en");
      sfSupportedLocalePairs.add("ie_en");
      sfSupportedLocalePairs.add("za_en");
      sfSupportedLocalePairs.add("uk_en");
      sfSupportedLocalePairs.add("au_en");
      sfSupportedLocalePairs.add("in_en");
   }

   /**
    * Builds the HTTP request once the verification URL is known; chosen by whichever constructor
    * ran.
    */
   private final IVerificationRequestFormatter fRequestFormatter;
   private       Context fContext;
   /**
    * Both header values are computed once at construction; a null value means that header is not
    * sent.
    */
   private final String  fUserAgent;
   private final String  fAcceptLanguage;

   /**
    * Fills the output parameters from the mapped user locale; either parameter may be null to skip
    * it. Example: country "ch" with language "fr" is not in the supported set, so the country
    * becomes "fr", giving a User-Agent with "fr-fr" and Accept-Language "fr-FR,fr;q=0.5".
    */
   public static void getRequestParameters(OutputParameter<String> aUserAgent, OutputParameter<String> anAcceptLanguage)
   {
      final String theCountry = SettingsManagerLocale.defaultManager.getUserLocaleCountry();
      final String theLanguage = SettingsManagerLocale.defaultManager.getUserLocaleLanguage();
      final Pair<String, String> theMappedLocale = getMappedLocale(theCountry, theLanguage);
      final String theCountry1 = theMappedLocale.first;
      final String theLanguage1 = theMappedLocale.second;
      final String theAcceptLanguage;

      String theUserAgent;
      // If either part is null or empty, a fixed "us-en" agent is used and no Accept-Language is
      // produced.
      if (theCountry1 != null && theLanguage1 != null && theCountry1.length() > 0 && theLanguage1.length() > 0) {
         theUserAgent = String.format("Mozilla/5.0 (Linux; U; Android 2.3; %s-%s) AppleWebKit/999+ (KHTML, like Gecko) Safari/999.9", theCountry1, theLanguage1);
         // Accept-Language puts the language first with an upper-cased country, then the bare
         // language at lower weight, e.g. "nl-NL,nl;q=0.5".
         theAcceptLanguage = String.format("%s-%s,%s;q=0.5", theLanguage1, theCountry1.toUpperCase(Locale.US), theLanguage1);
      } else {
         theUserAgent = "Mozilla/5.0 (Linux; U; Android 2.3; us-en) AppleWebKit/999+ (KHTML, like Gecko) Safari/999.9";
         theAcceptLanguage = null;
      }
      if (aUserAgent != null) {
         aUserAgent.setValue(theUserAgent);
      }
      if (anAcceptLanguage != null) {
         anAcceptLanguage.setValue(theAcceptLanguage);
      }
   }

   /**
    * Returns (country, language). The supported-set check is case-insensitive because the key is
    * lower-cased, but the fallback map lookup uses aUserLanguage unchanged. Null inputs format as
    * "null_null", which is not in the set, and the map lookup on null gives null, so the pair
    * comes back unchanged.
    */
   static Pair<String, String> getMappedLocale(final String aUserCountry, final String aUserLanguage)
   {
      final String theLocaleKey = String.format(Locale.US, "%s_%s", aUserCountry, aUserLanguage).toLowerCase(Locale.US);
      final Pair<String, String> thePair;

      if (sfSupportedLocalePairs.contains(theLocaleKey)) {
         thePair = new Pair<String, String>(aUserCountry, aUserLanguage);
      } else {
         // Example: "be_nl" is not supported, so the country becomes "nl"; any "ar" locale outside
         // the set gets the country "emea_middle_east".
         String theSupportedCountry = sfLang2SupportedCountry.get(aUserLanguage);
         if (theSupportedCountry != null) {
            thePair = new Pair<String, String>(theSupportedCountry, aUserLanguage);
         } else {
            // For a language with no mapping, the user's own values are kept, so the headers still
            // carry them.
            thePair = new Pair<String, String>(aUserCountry, aUserLanguage);
         }
      }
      return thePair;
   }

   /**
    * Constructs the task for validation of the multipart request.
    *
    * @param anImageInfoFiles Filenames with image information data.
    * @param anImageDataFiles Filenames with image data.
    * @param aContext         The current application context
    */
   public VerificationRequestTask(final Iterable<? extends String> anImageInfoFiles, final Iterable<? extends String> anImageDataFiles, Context aContext)
   {
      // Interleaves the two lists by position, so the n-th info file and the n-th data file share
      // index n, starting at 1. With 2 info files and 1 data file the parts are ImageInfo1,
      // ImageData1, ImageInfo2; once one iterator runs out, only the other adds parts.
      MultipartRequestFormatter theRequestFormatter = new MultipartRequestFormatter();

      final Iterator<? extends String> theInfoIterator = anImageInfoFiles.iterator();
      final Iterator<? extends String> theDataIterator = anImageDataFiles.iterator();
      boolean theMoreInfoFlag = true;
      boolean theMoreDataFlag = true;
      int theIndex = 0;
      // The loop stops only after a pass in which both iterators report no more elements, so that
      // last pass appends nothing.
      while (theMoreInfoFlag || theMoreDataFlag) {
         ++theIndex;
         if (theMoreInfoFlag) {
            theMoreInfoFlag = theInfoIterator.hasNext();
            if (theMoreInfoFlag) {
                theRequestFormatter.appendPart(String.format("ImageInfo%d", theIndex), theInfoIterator.next(), "text/xml;charset=utf-8");
            }
         }
         if (theMoreDataFlag) {
            theMoreDataFlag = theDataIterator.hasNext();
            if (theMoreDataFlag) {
                theRequestFormatter.appendPart(String.format("ImageData%d", theIndex), theDataIterator.next(), "image/jpeg");
            }
         }
      }
      fRequestFormatter = theRequestFormatter;
      fContext = aContext;
      // Headers are fixed here, so a later locale change does not affect this task.
      final OutputParameter<String> theUserAgent = new OutputParameter<String>(null);
      final OutputParameter<String> theAcceptLanguage = new OutputParameter<String>(null);
      getRequestParameters(theUserAgent, theAcceptLanguage);
      fUserAgent = theUserAgent.getValue();
      fAcceptLanguage = theAcceptLanguage.getValue();
   }

   /**
    * Label-code variant; the header setup is the same as for the multipart constructor.
    */
   public VerificationRequestTask(final String aLabelCode, Context aContext) {
       fRequestFormatter = new LabelCodeRequestFormatter(aLabelCode);
       fContext = aContext;
       final OutputParameter<String> theUserAgent = new OutputParameter<String>(null);
       final OutputParameter<String> theAcceptLanguage = new OutputParameter<String>(null);
       getRequestParameters(theUserAgent, theAcceptLanguage);
       fUserAgent = theUserAgent.getValue();
       fAcceptLanguage = theAcceptLanguage.getValue();
   }

    @Override
    protected VerificationRequestResult doInBackground(String... params)
    {
       // With no discovery parameter the task's result is null instead of a result object.
       if (params == null || params.length == 0) {
          return null;
       }
       VerificationRequestResult theResult = new VerificationRequestResult();

       // Only params[0] is used; it is turned into the discovery URI by ServiceEndpoint.of.
       final String theDiscoveryUri = ServiceEndpoint.of(params[0]);
       L.D("Requesting verification");
       final AndroidHttpClient theClient = AndroidHttpClient.newInstance("IBFSMobileImageCaptor");
       final HttpParams paramsClient = theClient.getParams();
       // Limits connection establishment to 10 000 ms.
       paramsClient.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
       HttpProtocolParams.setVersion(paramsClient, new ProtocolVersion("HTTP", 1, 1));
       try {
          publishProgress("Sending request");
          long startTime = System.nanoTime();

          publishProgress("Getting validation url");
          String theURLString = null;
          // Discovery failures are only logged here; the empty-URL check below turns them into an
          // exception so they reach applyRequestError.
          try {
            theURLString = getVerificationURL(theClient, theDiscoveryUri);
          } catch (Exception e) {
             L.D("IBFS MIC Getting verification url except " + e.toString());
          }

          if (theURLString == null || theURLString.length() == 0)
          {
             throw new Exception("unable to retrieve URL to POST!");
          }
          // The SendingProgressListener lets the formatter report bytes as the request body is
          // written.
          HttpUriRequest theRequest = fRequestFormatter.generateRequest(theURLString, new SendingProgressListener());
          if (fUserAgent != null) {
              theRequest.addHeader("User-Agent", fUserAgent);
          }
          if (fAcceptLanguage != null) {
              theRequest.addHeader("Accept-Language", fAcceptLanguage);
          }
          publishProgress("Executing validation");
          HttpResponse theResponse = theClient.execute(theRequest);
          // The elapsed time covers discovery plus the POST up to the response; integer division
          // truncates it to whole seconds, e.g. 2.7 s becomes 2.
          long diff = System.nanoTime() - startTime;
          publishProgress("Elapsed time : " + diff / 1000000000L);
          theResult.setTimeSpent((int)(diff / 1000000000L));
          boolean theXMLResponseFlag = false;
          try {
              // getLastHeader returns null when there is no Content-Type, and the resulting
              // NullPointerException falls to the catch, so such responses are treated as HTML.
              final String theContentType = theResponse.getLastHeader("Content-Type").getValue();
              L.D("Response content: " + (theContentType != null ? theContentType : "null"));
              // Matches case-insensitively, so "Text/XML; charset=utf-8" counts as XML while
              // "application/xml" does not.
              theXMLResponseFlag = theContentType != null && theContentType.toLowerCase(Locale.US).contains("text/xml");
          } catch (Exception e) {
             theXMLResponseFlag = false;
          }
          if (theXMLResponseFlag) {
             L.D("Parsing XML response");
             InputStream theStream = theResponse.getEntity().getContent();
             SAXParser theParser = IOUtils.getParserFactory().newSAXParser();
             // SAX events go to the result's own handler, which fills in the result.
             theParser.parse(theStream, theResult.getResponseParsingHandler());
          } else {
             // here the response was received
             L.D("Treat the response as HTML");
             String theHTML = EntityUtils.toString(theResponse.getEntity());
             L.D(theHTML);
             // The status line, e.g. "HTTP/1.1 200 OK", is passed on together with the body and
             // the URL that was posted to.
             String theHTMLResult = theResponse.getStatusLine().toString();
             theResult.setHTMLResult(theHTML, theURLString, theHTMLResult, fContext);
          }

          publishProgress("Opening results");
       }
       catch (Exception theException) {
          // Every failure, including a failed discovery, is recorded on the result, so the task
          // still returns a non-null result.
          theResult.applyRequestError(theException, fContext);
          L.E("Requesting error", theException);
       }
       finally {
          // The client is closed on every path; a failure while closing is also recorded on the
          // result.
          try {
             IOUtils.closeQuietly(theClient);
          }
          catch (Exception theException) {
             theResult.applyRequestError(theException, fContext);
             L.E("Requesting error", theException);
          }
       }
       return theResult;
    }

    /**
     * Each GET either returns 200, whose whole body is the URL, or names the next URI in its first
     * non-empty Location header. The loop ends on a 200, or on a non-200 response without a usable
     * Location, and in the second case null is returned. Exceptions from execute propagate to the
     * caller.
     */
    private String getVerificationURL(HttpClient aClient, String aDiscoveryURL) throws IOException {
        String theURLString = null;

        String theDiscoveryUri = aDiscoveryURL;
        while (theDiscoveryUri != null && theDiscoveryUri.length() > 0) {

            L.D(this, "CopyProtection: sending discovery request to %s" + theDiscoveryUri);

            HttpGet theDiscoveryRequest = new HttpGet(theDiscoveryUri);
            theDiscoveryRequest.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            if (fUserAgent != null) {
                theDiscoveryRequest.addHeader("User-Agent", fUserAgent);
            }
            if (fAcceptLanguage != null) {
                theDiscoveryRequest.addHeader("Accept-Language", fAcceptLanguage);
            }

            HttpResponse theDiscoveryResponse = aClient.execute(theDiscoveryRequest);

            // Cleared so the loop stops unless a redirect below supplies a new URI.
            theDiscoveryUri = null;


            int theStatusCode = theDiscoveryResponse.getStatusLine().getStatusCode();
            L.D("IBFSMIC: status code: " + theStatusCode);
            if (theStatusCode == HttpStatus.SC_OK) {
                HttpEntity theEntity = theDiscoveryResponse.getEntity();
                L.D(this, "IBFSMIC: got response: " + (theEntity != null ? theEntity.toString() : null));
                theURLString = EntityUtils.toString(theEntity);
                break;
            } else {
                // follow the redirection, if any
                Header[] theHeaders = theDiscoveryResponse.getHeaders("Location");
                if (theHeaders != null && theHeaders.length > 0) {
                    for (Header theHeader : theHeaders) {
                        // The first non-empty Location value wins; later Location headers are
                        // ignored.
                        theDiscoveryUri = theHeader.getValue();
                        if (theDiscoveryUri != null && theDiscoveryUri.length() > 0) {
                            L.D(this, "IBFSMIC: Discovery redirection to " + theDiscoveryUri);
                            break;
                        }
                    }
                }
            }
        }

        if (theURLString != null) {
            // Trimming removes surrounding whitespace from the body, such as a trailing newline.
            theURLString = theURLString.trim();

            L.D(this, "IBFSMIC: Got the verification URL: " + theURLString);
        } else {
            L.D(this, "IBFSMIC: verificatiuon URL is null");
        }
        return theURLString;
    }


    /**
     * An inner class, so it can call publishProgress on the enclosing task.
     */
    private class SendingProgressListener implements RequestSendingProgressListener
    {
       /**
        * Running total of the positive byte counts reported so far.
        */
       private int fRequestedBytes = 0;
       private int fContentLength = 0;

       @Override
       public void onDataRequested(final int aBytesCount)
       {
          if (aBytesCount > 0) {
             fRequestedBytes += aBytesCount;
          }
          final String theProgress;
          // A negative count, or reaching the content length, switches the message to reading the
          // response. Example: with length 1000, reports of 400 and then 600 publish "Sending: 400
          // of 1000 bytes" and then the reading message.
          if (aBytesCount < 0 || fRequestedBytes >= fContentLength) {
             theProgress = "Reading the server response";
          } else {
             theProgress =
                String.format("Sending: %d of %d bytes", fRequestedBytes, fContentLength);
          }
          publishProgress(theProgress);
       }

       @Override
       public void setContentLength(final int aBytesCount)
       {
          // Until this is called the length stays 0, so any onDataRequested call reports that the
          // response is being read.
          fContentLength = aBytesCount;
       }
    }
}
