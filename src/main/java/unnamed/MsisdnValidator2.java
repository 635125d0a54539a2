/*
 * Validates a phone number with an HTTP GET and returns the server's reply body, following
 * redirects by rebuilding the base URL and retrying. Every failure is reported as a string
 * starting with "ErrorCode:2099" rather than as an exception, so callers must inspect the returned
 * text. SMS validation is passed on to SdccApplication.sendSms.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class MsisdnValidator2 extends MsisdnValidator {
   /**
    * url_number is URL-encoded and appended to the current base URL on each pass, so a base URL
    * ends in a query key such as "?n=". header_number is sent in an msisdn request header only
    * when it is not blank.
    */
   public final String requestValidation(final String validation_url, final String url_number, final String header_number) {
      String url = validation_url;
      try {
         while(true) {
            Log.warn((new StringBuffer()).append("MSISDN validation request to: ").append(url).append(StringUtils.urlEncode(url_number)).toString());
            HttpConnection hc = (HttpConnection)Connector.open((new StringBuffer()).append(url).append(StringUtils.urlEncode(url_number)).toString());
            hc.setRequestMethod("GET");
            if(header_number != null && header_number.trim().length() > 0) {
               Log.info((new StringBuffer()).append("Adding MSISDN to request property: '").append(header_number).append("'").toString());
               hc.setRequestProperty("msisdn", header_number);
            }

            int rc = hc.getResponseCode();
            Log.warn((new StringBuffer()).append("HTTP Response: ").append(rc).append(" ").append(hc.getResponseMessage()).toString());
            switch(rc) {
            case 200:
               // The body is decoded with the encoding the connection reports.
               InputStream entityIs = ((InputConnection)hc).openInputStream();
               final String response = StringUtils.readToString(entityIs, ((ContentConnection)hc).getEncoding());
               Log.info((new StringBuffer()).append("Response received:\n").append(response).toString());
               entityIs.close();
               ((Connection)hc).close();
               return response;
            case 301:
            case 302:
            case 303:
            case 307:
               final String location = hc.getHeaderField("Location");
               Log.warn((new StringBuffer()).append("HTTP response (").append(rc).append(") is a redirect to Location:").append(location).toString());
               if(location == null) {
                  ((Connection)hc).close();
                  return "ErrorCode:2099\nHTTP Redirect without Location";
               }

               int prefixEnd = url.indexOf("://") + 3;
               String newLoc = location;
               if(newLoc.startsWith("/")) {
                  final String host = hc.getHost();
                  String protocol = hc.getProtocol();
                  if(!protocol.endsWith("://")) {
                     protocol = (new StringBuffer()).append(protocol).append("://").toString();
                  }

                  newLoc = (new StringBuffer()).append(protocol).append(host).append(newLoc).toString();
                  Log.info((new StringBuffer()).append(" ...after path concat: ").append(newLoc).toString());
               }

               if(newLoc.indexOf("://") == -1) {
                  newLoc = (new StringBuffer()).append(url.substring(0, prefixEnd)).append(newLoc).toString();
                  Log.info((new StringBuffer()).append(" ...after protocol concat: ").append(newLoc).toString());
               }

               if(newLoc.indexOf("?") == -1) {
                  newLoc = (new StringBuffer()).append(newLoc).append("?").append(hc.getQuery()).toString();
                  Log.info((new StringBuffer()).append(" ...after query concat: ").append(newLoc).toString());
               }

               if(!newLoc.endsWith("=")) {
                  newLoc = newLoc.substring(0, newLoc.indexOf("=") + 1);
                  Log.info((new StringBuffer()).append(" ...after content value cut: ").append(newLoc).toString());
               }

               // The old connection is closed, and the loop then opens a new one on the rebuilt
               // URL.
               url = newLoc;
               Log.info((new StringBuffer()).append("Redirecting to: ").append(url).toString());
               ((Connection)hc).close();
               continue;
            default:
               Log.info((new StringBuffer()).append("Http validation failed, unhandled response code: ").append(rc).toString());
               ((Connection)hc).close();
               return (new StringBuffer()).append("ErrorCode:2099\nUnhandled HTTP response").append(rc).toString();
            }
         }
      } catch (Exception e) {
         Log.fatal("Exception while sending HTTP Validation", e);
         return "ErrorCode:2099\nFailure";
      }
   }

   public final boolean sendValidationSms(String destination, String message) {
      return SdccApplication.sendSms(destination, message);
   }
}
