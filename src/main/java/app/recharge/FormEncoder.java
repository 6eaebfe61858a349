/*
 * Builds a form body from a map of strings: each entry becomes a name-value pair in the map's
 * iteration order, and the library escapes and joins them, so the test's map gives
 * user=al+ice&card+No=1%262%3D3%2B4%2F%C3%A9.
 */
package app.recharge;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

final class FormEncoder {
	private FormEncoder() {}

	// application/x-www-form-urlencoded in UTF-8, by the same HTTP library encoder as the other requests' form entities
	static String encode(Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<>(params.size());
		for (Map.Entry<String, String> param : params.entrySet()) {
			pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		return URLEncodedUtils.format(pairs, StandardCharsets.UTF_8);
	}
}
