/*
 * Client for a payment service. fetchOrderNo and fetchOrderNoMth POST form-encoded item details to
 * fixed endpoints and parse the slash-separated reply into a PaymentResult, while reportBill
 * passes a bill URL to Platform command 1. postRequest opens the connection through
 * ResourceStreams, writes the body, connects, reads the whole reply and always disconnects.
 * splitPath breaks the reply on '/', and parseResponse throws PaymentException for any reply it
 * does not accept.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class BillingApi {

    /**
     * Names pair by index with the value arrays built in requestOrderNo, requestOrderNoMth and
     * reportBillUrl, so order and length must match.
     */
    private static final String[] orderParamNames = {
            "contents_id", "item_id", "amount", "product_name", "app_invoke_param" };

    private static final String[] orderMthParamNames = {
            "contents_id", "item_id", "product_name", "app_invoke_param" };

    private static final String[] itemParamNames = { "contents_id", "item_id" };

    private static final String[] orderNoParamNames = { "order_no" };

    private static String postRequest(String url, String parameters, boolean enableGUID)
            throws IOException {

        HttpConnection2 connection = null;
        try {
            String postUrl = null;
            // With enableGUID the URL gets "?guid=ON"; a null url leaves just "?guid=ON".
            if (enableGUID) {
                StringBuffer stringBuffer = new StringBuffer();
                postUrl = stringBuffer.append(url == null ? "" : url).append("?").append("guid=ON")
                        .toString();
            } else {
                postUrl = url;
            }
            connection = openConnection(postUrl);

            // The request body is written before connect() is called, and the reply is read after
            // it.
            writeBody(connection, parameters);

            connection.connect();

            return readResponse(connection);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readResponse(HttpConnection2 connection) throws IOException {

        InputStream responseStream = null;
        try {
            responseStream = connection.getInputStream();

            // Reads one byte per call until read returns -1; the bytes become a String in the
            // platform default charset.
            byte[] tmp = new byte[1];

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            while (responseStream.read(tmp) >= 0) {
                outStream.write(tmp);
            }
            responseStream.close();

            if (outStream.size() == 0) {
                return "";
            }

            return outStream.toString();
        } finally {
            if (responseStream != null) {
                responseStream.close();
            }
        }
    }

    /**
     * Joins name=value pairs with '&', optionally after a uid pair and "guid=ON"; null values
     * become empty and nothing is URL-encoded. Example: both flags off, names
     * {"contents_id","item_id"}, values {"5", null} give "contents_id=5&item_id=". paramValues
     * must be at least as long as paramNames.
     */
    private static String buildQuery(String[] paramNames, String[] paramValues, boolean uidEnabled,
            boolean guidEnabled) {
        int paramLength = paramNames.length;

        StringBuffer sbuf = new StringBuffer();
        if (uidEnabled) {
            sbuf.append("uid=NULLGWDOCOMO");
        }
        if (guidEnabled) {
            if (sbuf.length() != 0) {
                sbuf.append("&");
            }
            sbuf.append("guid=ON");
        }

        for (int i = 0; i < paramLength; i++) {
            if (sbuf.length() != 0) {
                sbuf.append("&");
            }
            sbuf.append(paramNames[i]);
            sbuf.append("=");
            sbuf.append(paramValues[i] == null ? "" : paramValues[i]);
        }

        return sbuf.toString();
    }

    public static PaymentResult fetchOrderNo(long contentsId, int itemId, int amount,
            String productName, String appInvokeParam) throws IOException, PaymentException {
        String requestUrl = "http://appli.docomomarket.ne.jp/iaccep/get_order_no";
        return requestOrderNo(contentsId, itemId, amount, productName, appInvokeParam, requestUrl);
    }

    private static PaymentResult requestOrderNo(long contentsId, int itemId, int amount,
            String productName, String appInvokeParam, String url) throws IOException,
            PaymentException {
        String[] orderParamValues = { String.valueOf(contentsId), String.valueOf(itemId),
                String.valueOf(amount), productName, appInvokeParam };
        // The uid pair goes in the POST body, while guid=ON is added to the URL by postRequest.
        String response = postRequest(url, buildQuery(orderParamNames, orderParamValues, true,
                false), true);
        return parseResponse(splitPath(response), true);
    }

    public static PaymentResult fetchOrderNoMth(long contentsId, int itemId, String productName,
            String appInvokeParam) throws IOException, PaymentException {
        String requestUrl = "http://appli.docomomarket.ne.jp/iaccep/get_order_no_mth";
        return requestOrderNoMth(contentsId, itemId, productName, appInvokeParam, requestUrl);
    }

    private static PaymentResult requestOrderNoMth(long contentsId, int itemId, String productName,
            String appInvokeParam, String url) throws IOException, PaymentException {
        String[] orderParamValues = { String.valueOf(contentsId), String.valueOf(itemId),
                productName, appInvokeParam };
        String response = postRequest(url, buildQuery(orderMthParamNames, orderParamValues, true,
                false), true);
        return parseResponse(splitPath(response), true);
    }

    private static PaymentResult parseResponse(String[] responseArray, boolean mthFlag)
            throws PaymentException {
        PaymentResult result = new PaymentResult();
        // Both fetch methods pass mthFlag true, so a reply with more than two parts fails and at
        // most one order number is ever accepted.
        if ((responseArray.length == 0) || (mthFlag && (responseArray.length > 2))) {
            throw new PaymentException("Payment Failed");
        }

        try {
            result.statusCode = Integer.parseInt(responseArray[0]);
        } catch (NumberFormatException e) {
            throw new PaymentException("Payment Failed");
        }

        // Status 0 needs at least one order number, each exactly 20 characters; for example "0/"
        // followed by 20 characters gives orderNos of length 1.
        switch (result.statusCode) {
        case 0:
            if (responseArray.length == 1) {
                throw new PaymentException("Payment Failed");
            }

            result.orderNos = new String[responseArray.length - 1];

            for (int i = 1; i < responseArray.length; i++) {
                if (responseArray[i].length() != 20) {
                    result.orderNos = new String[0];
                    throw new PaymentException("Payment Failed");
                }
                result.orderNos[i - 1] = responseArray[i];
            }
            break;
        // Statuses 1 to 3 return normally with an empty orderNos; any other status throws.
        case 1:
        case 2:
        case 3:
            result.orderNos = new String[0];
            break;
        default:
            throw new PaymentException("Payment Failed");
        }

        return result;
    }

    public static void reportBill(String orderNo) {
        String reportUrl = "http://appli.docomomarket.ne.jp/bill";
        reportBillUrl(orderNo, reportUrl);
    }

    private static void reportBillUrl(String orderNo, String url) {
        String[] params = { orderNo };
        String queryString = buildQuery(orderNoParamNames, params, true, true);
        // The bill report is not sent here; the full URL with its query string is passed to
        // Platform's handleCommand as command 1.
        Platform.getInstance().handleCommand(1, new String[] { new StringBuffer()
                .append(url == null ? "" : url).append("?").append(queryString).toString() });
    }

    private static void writeBody(HttpConnection2 conn, String body) throws IOException {
        OutputStream os = null;
        try {
            os = conn.getOutputStream();
            os.write(body.getBytes());
            os.close();
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    private static HttpConnection2 openConnection(String url) throws IOException {
        // The result is cast to HttpConnection2, so openResource must return that type for an HTTP
        // URL.
        HttpConnection2 conn = (HttpConnection2) ResourceStreams.openResource(url, 3, true);
        conn.setMethod("POST");
        conn.setHeader("Content-Type", "application/x-www-form-urlencoded");
        return conn;
    }

    /**
     * Splits on '/' and keeps empty inner parts, while a trailing '/' adds nothing. Example:
     * "0/ABC" gives {"0","ABC"}, "a//b/" gives {"a","","b"}, and "" gives an empty array.
     */
    private static String[] splitPath(String path) {
        Vector v = new Vector();
        int pos = 0;
        int offset = 0;
        while (path.length() > offset) {
            pos = path.indexOf("/", offset);
            if (pos < 0) {
                pos = path.length();
            }
            if (offset == pos && path.length() == pos) {
                break;
            }
            v.addElement(path.substring(offset, pos));
            offset = pos + 1;
        }
        String[] part = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            part[i] = (String) v.elementAt(i);
        }
        return part;
    }
}
