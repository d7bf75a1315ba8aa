package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HttpFetcher  {
   /**
* Establishes a connection to given http/https url, and returns the response content as byte array.
*
* @param maxAttempt number of retry attempts
* @param url        http/https url
* @return the response content as byte array
* @throws IOException                              on connection error
*/
   public static byte[] fetch(int maxAttempt, String url) throws IOException {
       return fetchWithRetry(maxAttempt, url, null);
   }
   public static byte[] fetchWithRetry(int maxAttempt, String url, byte[] body) throws IOException {
       // Attempts run from 0 to maxAttempt, so maxAttempt 2 allows three tries in all; any runtime
       // or IO failure triggers a retry.
       for (int retry = 0; ; retry++) {
           try {
       	 // Mode 3 opens for both input and output, and cacheable gives the 30 second timeout.
       	 HttpConnection2 connection = new HttpConnection(url, 3, true);
               try {
                   if (body != null) {
                       connection.setMethod("POST");
                       OutputStream out = connection.getOutputStream();
                       try {
                           out.write(body);
                       } finally {
                           out.close();
                       }
                   } else {
                       connection.setMethod("GET");
                   }
                   connection.connect();
                   ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                   DataInputStream in = connection.openInput();
                   try {
                       byte[] chunk = new byte[8192];
                       int n;
                       while ((n = in.read(chunk)) != -1) {
                           buffer.write(chunk, 0, n);
                       }
                   } finally {
                       in.close();
                   }
                   return buffer.toByteArray();
                } catch (ErrorCodeException e) {
                   // a 404 answer yields null instead of an error
                   if (e.getCode() == 10 && connection.getResponseCode() == 404) {
                       return null;
                   }
                   throw e;
               } finally {
                   // The connection is released on every path, including the retry paths.
                   connection.disconnect();
               }
           } catch (RuntimeException e) {
               if (retry >= maxAttempt) throw e;
           } catch (IOException e) {
               if (retry >= maxAttempt) throw e;
           }
      }
   }
}
