/*
 * Stand-in for the real suggestion server (https://uploads.example/newSuggestion3.php), which
 * can't be had here. StubServer registers it at /newSuggestion3.php. It takes the JSON object that
 * app.calc.SuggestionUploader posts, checks its fields and recomputes the SHA-1 messageID the same
 * way from them, keeps what it accepted in memory, and answers {"result":"OK"} or
 * {"result":"<reason>"}.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SuggestionEndpoint implements HttpHandler {
	/** The fields of the checksum, in the order the uploader joins them; "ID" carries the user id. */
	private static final String[] FIELDS = {"name", "abbreviation", "value", "valueToOrigin",
			"categoryID", "categoryName", "origin", "locale", "ID"};

	private static final List<JSONObject> accepted = new ArrayList<JSONObject>();

	/** The suggestions accepted so far, oldest first. */
	public static synchronized List<JSONObject> accepted() {
		return new ArrayList<JSONObject>(accepted);
	}

	public static synchronized void clear() {
		accepted.clear();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer(exchange, 405, "{\"result\":\"POST only\"}");
			return;
		}
		String result;
		try {
			JSONObject json = new JSONObject(read(exchange.getRequestBody()));
			result = check(json);
			if (result.equals("OK")) {
				synchronized (SuggestionEndpoint.class) {
					accepted.add(json);
				}
			}
		} catch (JSONException e) {
			result = "Invalid JSON";
		}
		answer(exchange, 200, "{\"result\":" + JSONObject.quote(result) + "}");
	}

	/** "OK", or the reason the suggestion is refused. */
	private static String check(JSONObject json) {
		for (String field : new String[] {"name", "value", "valueToOrigin", "categoryID", "locale", "ID"}) {
			if (json.optString(field, "").trim().isEmpty())
				return "Missing " + field;
		}
		for (String field : new String[] {"value", "valueToOrigin"}) {
			try {
				double number = Double.parseDouble(json.getString(field));
				if (!(number > 0) || Double.isInfinite(number))
					return "Invalid " + field;
			} catch (NumberFormatException | JSONException e) {
				return "Invalid " + field;
			}
		}
		// The uploader leaves out null fields; its checksum counts each as the text "null".
		StringBuilder joined = new StringBuilder();
		for (String field : FIELDS)
			joined.append(json.isNull(field) ? "null" : json.optString(field));
		if (!sha1(joined.toString()).equals(json.optString("messageID")))
			return "Invalid messageID";
		return "OK";
	}

	private static String sha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xFF));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
