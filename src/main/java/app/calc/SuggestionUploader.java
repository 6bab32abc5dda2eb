package app.calc;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import androidx.emoji2.text.DatabaseAccess;

import com.syrevan.ucp_universal.DatabaseProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads pending user-submitted unit suggestions to the remote server
 * asynchronously via HTTP POST (JSON body).
 *
 * Submitted suggestions are stored locally and flushed by this task when a
 * network connection is available. A SHA-1 checksum (messageID) is computed
 * for each payload.
 *
 * Entries whose attempt count lies outside 0–3 are removed from the local
 * queue. Successfully uploaded entries are deleted on server confirmation.
 */
public final class SuggestionUploader extends AsyncTask<Context, Void, Integer> {

	/**
	 * Each queued suggestion is POSTed here as one JSON object.
	 */
	private static final String URL_NEW_SUGGESTION =
			"https://uploads.example/newSuggestion3.php";

	/**
	 * Reads the full text body of a connected HTTP response and closes the
	 * reader.
	 *
	 * @param connection an open, post-request {@link HttpURLConnection}
	 * @return the complete response body as a {@code String}
	 * @throws IOException if reading fails
	 */
	public static String readResponse(HttpURLConnection connection) throws IOException {
		// readLine() drops line terminators, so a multi-line body is joined without newlines.
		BufferedReader reader =
				new BufferedReader(new InputStreamReader(connection.getInputStream()));
		StringBuilder builder = new StringBuilder();
		String nextLine;
		while ((nextLine = reader.readLine()) != null) {
			builder.append(nextLine);
		}
		reader.close();
		return builder.toString();
	}

	/**
	 * Builds a {@link JSONObject} from a {@link SuggestionData} record and
	 * computes a SHA-1 checksum ("messageID") over the concatenation of all
	 * string fields.
	 */
	public static JSONObject buildRequestJson(SuggestionData s) throws JSONException {
		// The checksum depends on this field order, so reordering changes messageID for identical
		// data. A null field contributes the text "null".
		String concatenated = s.name + s.abbreviation + s.value + s.valueToOrigin
				+ s.categoryID + s.categoryName + s.origin + s.locale + s.userID;
		String checksum = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] bytes = concatenated.getBytes(StandardCharsets.UTF_8);
			md.update(bytes, 0, bytes.length);
			checksum = toHex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		JSONObject json = new JSONObject();
		json.accumulate("name", s.name);
		json.accumulate("abbreviation", s.abbreviation);
		json.accumulate("value", s.value);
		json.accumulate("valueToOrigin", s.valueToOrigin);
		json.accumulate("categoryID", s.categoryID);
		json.accumulate("categoryName", s.categoryName);
		json.accumulate("origin", s.origin);
		json.accumulate("locale", s.locale);
		// userID is sent under the key "ID".
		json.accumulate("ID", s.userID);
		json.accumulate("messageID", checksum);
		return json;
	}

	/**
	 * Streams a JSON object to the output stream of a connected request.
	 */
	public static void sendJson(HttpURLConnection connection, JSONObject json) throws IOException {
		OutputStream out = connection.getOutputStream();
		BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(out, StandardCharsets.UTF_8));
		writer.write(json.toString());
		writer.flush();
		writer.close();
		out.close();
	}

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first. For example, 0xAB gives "ab",
	 * and a 20-byte SHA-1 digest gives 40 characters.
	 */
	public static final char[] hexDigits = "0123456789abcdef".toCharArray();

	private static String toHex(byte[] raw) {
		char[] chars = new char[raw.length * 2];
		for (int i = 0; i < raw.length; i++) {
			// Masking with 0xFF stops negative bytes from sign-extending before the shift.
			int b = raw[i] & 0xFF;
			chars[i * 2]     = hexDigits[b >>> 4];
			chars[i * 2 + 1] = hexDigits[b & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * Iterates the local suggestion queue, uploads each entry over HTTP, removes
	 * confirmed entries, and discards entries whose attempt count is out of range.
	 *
	 * @param params single element: the application context
	 * @return 1 on any failure, 0 on clean completion
	 */
	@Override
	public final Integer doInBackground(Context... params) {
		// Without a Wi-Fi or mobile connection the task returns 1 and leaves the queue untouched.
		Context appContext = params[0];
		int returnVal = 1;

		ConnectivityManager connManager = (ConnectivityManager)
				appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifi;
		try {
			wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		} catch (NullPointerException e) {
			return 1;
		}
		boolean wifiConnected = wifi != null && wifi.isConnected();
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean mobileConnected = mobile != null && mobile.isConnected();

		if (!wifiConnected && !mobileConnected) {
			return 1;
		}

		DatabaseAccess helper = new DatabaseAccess(appContext, 0);
		Context ctx = helper.context;

		// Ordering by _id uploads the oldest suggestions first.
		Cursor cursor = appContext.getContentResolver().query(
				DatabaseProvider.AUTHORITY_URI, null,
				"SELECT * FROM Suggestions ORDER BY _id ASC", null, null);

		ArrayList<SuggestionData> pending = new ArrayList<SuggestionData>();
		// With an empty table the loop is skipped and the task returns 0.
		if (cursor.moveToFirst()) {
			do {
				int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				int attempt = cursor.getInt(cursor.getColumnIndexOrThrow("Attempt"));
				String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
				String abbreviation = cursor.getString(cursor.getColumnIndexOrThrow("Abbreviation"));
				String value = cursor.getString(cursor.getColumnIndexOrThrow("Value"));
				String valueToOrigin = cursor.getString(cursor.getColumnIndexOrThrow("ValueToOrigin"));
				String categoryID = cursor.getString(cursor.getColumnIndexOrThrow("CategoryID"));
				String categoryName = cursor.getString(cursor.getColumnIndexOrThrow("CategoryName"));
				String origin = cursor.getString(cursor.getColumnIndexOrThrow("Origin"));
				String locale = cursor.getString(cursor.getColumnIndexOrThrow("Locale"));
				String userID = cursor.getString(cursor.getColumnIndexOrThrow("UserID"));

				SuggestionData item = new SuggestionData();
				item.name = name;
				item.abbreviation = abbreviation;
				item.value = value;
				item.valueToOrigin = valueToOrigin;
				item.categoryID = categoryID;
				item.categoryName = categoryName;
				item.origin = origin;
				item.locale = locale;
				item.userID = userID;
				item.rowId = rowId;
				item.attemptCount = attempt;
				pending.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		for (SuggestionData item : pending) {
			int attempt = item.attemptCount;
			int rowId = item.rowId;

			// Rows whose attempt count falls outside 0 to 3 are deleted without being uploaded.
			if (attempt > 3 || attempt < 0) {
				// Attempt count out of range; remove from local queue.
				String deleteQuery = "DELETE FROM Suggestions WHERE _id="
						+ Integer.toString(rowId);
				ctx.getContentResolver().delete(
						DatabaseProvider.AUTHORITY_URI, deleteQuery, null);
				continue;
			}

			String responseBody = null;
			int responseCode = 0;
			try {
				JSONObject json = buildRequestJson(item);
				URL url = new URL(URL_NEW_SUGGESTION);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				// The JDK's connection (Robolectric's host) refuses a request body without it.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"application/json; charset=utf-8");
				sendJson(connection, json);
				// getOutputStream() in sendJson already opened the connection, so this call has no
				// further effect.
				connection.connect();
				responseBody = readResponse(connection);
				responseCode = connection.getResponseCode();
			} catch (JSONException | NullPointerException | IOException e) {
				e.printStackTrace();
			}
			// Any exception above leaves responseCode at 0, which counts as a failed upload.
			boolean uploadOk = responseCode == HttpURLConnection.HTTP_OK && responseBody != null;

			boolean remove = false;
			if (uploadOk) {
				try {
					JSONObject resp = new JSONObject(responseBody);
					if (!resp.getString("result").equals("OK")) {
						Log.e("JsonDispatcher", " Suggestion adding failed > "
								+ resp.getString("result"));
						// On a rejected or unparseable reply, helper.countAttempt is called with the row id
						// and the row is kept.
						helper.countAttempt(rowId);
						uploadOk = false;
					} else {
						Log.e("JsonDispatcher", "Suggestion added successfully > "
								+ resp.getString("result"));
						remove = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					helper.countAttempt(rowId);
					Log.e("JSON Data", "JSON data error!");
					uploadOk = false;
				}
			} else {
				helper.countAttempt(rowId);
				Log.e("JSON Data", "JSON data error!");
			}

			if (remove) {
				String deleteQuery = "DELETE FROM Suggestions WHERE _id="
						+ Integer.toString(rowId);
				ctx.getContentResolver().delete(
						DatabaseProvider.AUTHORITY_URI, deleteQuery, null);
			}

			// The first failure ends the run with 1. Later entries wait for the next run.
			if (!uploadOk) return returnVal;
		}

		// This is reached only when every entry was uploaded or discarded.
		returnVal = 0;
		return returnVal;
	}
}
