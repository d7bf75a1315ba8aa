/*
 * Obtains a service token in two HTTPS exchanges over raw TLS sockets. fetchGoogleToken gets an
 * auth token of type "ah" for a named Google account from AccountManager, and runs any sign-in
 * intent that comes back with it. fetchServiceToken sends that token to a login URL and reads an
 * ACSID cookie from the response headers. It then presents the cookie to /authcreate and takes a
 * line of the body as the service token. Both methods block on the account manager and on socket
 * reads, so they belong on a background thread, and every socket comes from openSocket.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AuthTokenProvider {
    /**
     * Connects on port 443 and finishes the handshake, then checks the host name, because a bare
     * SSLSocket does not match the certificate to the host. On a mismatch the socket is closed and
     * SSLPeerUnverifiedException is thrown, so callers only receive sockets that passed the check.
     */
    private static Socket openSocket(String host) throws IOException {
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, 443);
        socket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
            socket.close();
            throw new SSLPeerUnverifiedException("Host name mismatch: " + host);
        }
        return socket;
    }
    /**
     * Makes up to 2 token attempts of 3 cookie requests each, then up to 3 token requests. Only a
     * missing cookie or token triggers a retry; any IOException from a socket ends the whole call.
     * When either value is never found, the call ends in a RuntimeException rather than returning
     * null.
     */
    public static String fetchServiceToken(Activity activity, String googleId) throws android.accounts.AuthenticatorException, android.accounts.OperationCanceledException, java.io.IOException {
        String googleToken = null;
        // Starts empty rather than null, so the final check can tell that no response supplied a
        // token.
        String serviceToken = "";

        {
            // Kept outside both loops, so a cookie found by any request ends the retries.
            String acsid = null;
            String AppEngineHost = "auth-service.example";

            for (int n1 = 0; n1 < 2; n1 = n1 + 1) {
                // On the second outer pass, fetchGoogleToken is asked to invalidate and re-fetch,
                // for the case where the first token got no cookie.
                googleToken = AuthTokenProvider.fetchGoogleToken(activity, googleId, n1 > 0);
                for (int n2 = 0; n2 < 3; n2 = n2 + 1) {
                    Socket socket = openSocket(AppEngineHost);
                    OutputStream output = socket.getOutputStream();
                    BufferedReader socketStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    // HTTP/1.0 without keep-alive lets the server close the connection after the
                    // response, and that close is what ends the readLine loop below with null.
                    String query = String.format("HEAD /_ah/login?continue=/authcreate&auth=%s HTTP/1.0\r\nHost: %s\r\nAccept: */*\r\n\r\n",
                            googleToken,
                            AppEngineHost);

                    output.write(query.getBytes());
                    output.flush();

                    while (true) {
                        String responseLine = socketStream.readLine();
                        if (responseLine == null) {
                            break;
                        }
                        if (responseLine.startsWith("Set-Cookie:")) {
                            // The lazy match stops at the first semicolon or at end of line, so
                            // "Set-Cookie: ACSID=abc; path=/" yields "abc". A later matching
                            // header overwrites an earlier one.
                            Matcher m = Pattern.compile("ACSID=(.+?)(;|$)").matcher(responseLine);
                            if (m.find()) {
                                acsid = m.group(1);
                            }
                        }
                    }

                    socket.close();

                    if ((acsid == null) || acsid.length() <= 0) {
                        /* IGNORE */
                    } else {
                        break;
                    }
                }

                if (acsid != null) {
                    break;
                }
            }

            // Reached after 2 × 3 = 6 HEAD requests without a cookie.
            if (acsid == null) {
                throw new RuntimeException("ACSID Not Found");
            }

            for (int n = 0; n < 3; n = n + 1) {
                Socket socket = openSocket(AppEngineHost);
                OutputStream output = socket.getOutputStream();
                BufferedReader socketStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                String query = String.format("GET /authcreate HTTP/1.0\r\nHost: %s\r\nAccept: */*\r\nCookie: ACSID=%s\r\n\r\n",
                        AppEngineHost,
                        acsid
                );

                output.write(query.getBytes());
                output.flush();

                String responseLine = socketStream.readLine();
                // The body is read only after a 200 status line; any other status leaves
                // serviceToken unchanged and counts as a failed attempt.
                if (Pattern.matches("HTTP/\\S+\\s+200\\s+.*", responseLine)) {
                    while (true) {
                        responseLine = socketStream.readLine();
                        if (responseLine == null) {
                            break;
                        }
                        // The blank line that ends the headers makes the next line the token. Each
                        // later blank line in the body replaces it with the line after that, and a
                        // blank line just before end of stream yields null.
                        if (responseLine.length() == 0) {
                            serviceToken = socketStream.readLine();
                        }
                    }
                }

                socket.close();

                // Null or empty means this attempt failed; a non-empty token stops the retries.
                if ((serviceToken == null) || (serviceToken.length() <= 0)) {
                    /* IGNORE */
                } else {
                    break;
                }
            }
            if ((serviceToken == null) || (serviceToken.length() == 0)) {
                throw new RuntimeException("ServiceToken Not Found");
            }
        }

        return serviceToken;
    }

    /**
     * Finds the account by exact name among accounts of type "com.google" and returns a non-empty
     * token, or throws RuntimeException. With invalidate true it runs two passes, and the second
     * pass first invalidates the token from the first, so the account manager has to issue a new
     * one.
     */
    public static String fetchGoogleToken(Activity activity, String googleId, boolean invalidate) throws android.accounts.AuthenticatorException, android.accounts.OperationCanceledException, java.io.IOException {
        AccountManager accountManager = AccountManager.get(activity);
        Account[] array = accountManager.getAccountsByType("com.google");

        Account userAccount = null;
        for (int i = 0; i < array.length; i = i + 1) {
            if (array[i].name.equals(googleId)) {
                userAccount = array[i];
                break;
            }
        }

        if (userAccount == null) {
            throw new RuntimeException("NoSuchGoogleId:" + userAccount);
        }

        String googleToken = null;

        for (int n1 = 0; n1 < ((invalidate) ? 2 : 1); n1 = n1 + 1) {
            if (n1 > 0) {
                accountManager.invalidateAuthToken(userAccount.type, googleToken);
            }

            // getResult blocks until the account manager answers. Because notifyAuthFailure is
            // false, a needed user prompt comes back as an intent in the bundle instead of as a
            // notification.
            AccountManagerFuture<Bundle> future = accountManager.getAuthToken(userAccount, "ah", false, null, null);
            Bundle bundle = future.getResult();

            Intent intent = (Intent) bundle.get("intent");
            googleToken = bundle.getString("authtoken");

            // An intent means the user must act. The cached token is dropped, the intent is run
            // until it finishes, and the token is polled up to 10 times, 100 ms apart, about one
            // second in all.
            if (intent != null) {
                accountManager.invalidateAuthToken(userAccount.type, googleToken);

                DojaSystem.startActivityAndWait(activity, intent);

                for (int wait = 0; wait < 10; wait = wait + 1) {
                    System.out.println("/////");
                    future = accountManager.getAuthToken(userAccount, "ah", false, null, null);
                    bundle = future.getResult();
                    googleToken = bundle.getString("authtoken");
                    if ((googleToken == null) || googleToken.length() <= 0) {
                        accountManager.invalidateAuthToken(userAccount.type, googleToken);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException interruptedException) {
                        }
                    } else {
                        break;
                    }
                }
            } else {
                googleToken = bundle.getString("authtoken");
            }

            // Checked on every pass, so a pass that still has no token after polling ends the
            // call.
            if (googleToken == null || googleToken.length() == 0) {
                throw new RuntimeException("GoogleToken Not Found");
            }
        }

        return googleToken;
    }
}
