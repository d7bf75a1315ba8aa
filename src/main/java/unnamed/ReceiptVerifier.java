/*
 * Verifies purchase receipts by posting them as form data to a coin-register endpoint, and returns
 * the notification ids that the server accepted. parseFields simply delegates to verifyReceipts.
 * The body carries a platform code, an id from a system property, GameConfig.authToken, the
 * encoded signature and the receipt. The whole reply is read and parsed as JSON. Every failure
 * returns an empty array, so an error looks the same as no accepted receipts.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptVerifier extends ReceiptService {
	private final String testUrl = "https://test-android.game.example/api/coinRegister";
	private final String productionUrl = "https://android.game.example/api/coinRegister";

	public ReceiptVerifier() {
	}

	@Override
	public String[] parseFields(int startId, String signedData, String signature) {
		return verifyReceipts(startId, signedData, signature);
	}

	public String[] verifyReceipts(int type, String receipt, String signature) {
		StringBuilder body = new StringBuilder();
		try {
			// The signature is encoded as UTF-8 form data because it is placed in the request
			// body.
			String str = URLEncoder.encode(signature, "UTF-8");
			// testUrl is used when DojaSystem.initialized is true, and productionUrl otherwise.
			URLConnection connection = DojaSystem.initialized ? new URL(testUrl)
					.openConnection() : new URL(productionUrl)
					.openConnection();
			// Enabling output makes the connection send a body; for HTTP this turns the request
			// into a POST.
			connection.setDoOutput(true);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					connection.getOutputStream());
			BufferedWriter bufferedWriter = new BufferedWriter(
					outputStreamWriter);
			bufferedWriter.write("platform_code=android");
			bufferedWriter.write("&galnenia_id="
					+ System.getProperty("galnenia.id"));
			bufferedWriter.write("&galnenia_token=" + GameConfig.authToken);
			bufferedWriter.write("&signature=" + str);
			bufferedWriter.write("&receipt_data=" + receipt);
			// The writers must be closed first, so the body is complete before getInputStream
			// sends the request and reads the reply.
			bufferedWriter.close();
			outputStreamWriter.close();
			InputStream inputStream = connection.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			LineReader lineReader = new LineReader(inputStreamReader);
			String line = "";
			// Lines are joined without separators, which the JSON parser tolerates.
			while ((line = lineReader.readLine()) != null) {
				body.append(line);
			}
			lineReader.close();
			inputStreamReader.close();

			JSONObject jsonTop = new JSONObject(new String(body));
			ArrayList<String> arrayList = new ArrayList<String>();
			JSONArray jSONArray = jsonTop.optJSONArray("receipt_result");
			// A missing receipt_result array counts as zero entries, which gives an empty result.
			int nullOrResult = jSONArray != null ? jSONArray.length() : 0;
			for (int j = 0; j < nullOrResult; j++) {
				JSONObject jSONObject = jSONArray.getJSONObject(j);
				String string = jSONObject.getString("notification_id");
				int resultCode = jSONObject.getInt("result_code");
				// An id is kept when result_code is 0 or lies strictly between 40000 and 50000;
				// for example, 40001 is kept while 40000 and 50000 are dropped.
				if (resultCode == 0) {
					arrayList.add(string);
				} else if (40000 < resultCode && resultCode < 50000) {
					arrayList.add(string);
				}
			}
			System.out.println("WEBAIP:"
					+ arrayList.toArray(new String[arrayList.size()]));
			System.out.println("テスト:" + receipt);
			// Ids come back in the server's order, and duplicates are kept.
			return (String[]) arrayList.toArray(new String[arrayList.size()]);
		} catch (JSONException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after one of the exceptions above.
		return new String[0];
	}
}
