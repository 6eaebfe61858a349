package app.recharge;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

final class FormEncoder {
	private FormEncoder() {}

	// application/x-www-form-urlencoded: name=value pairs joined by '&', both URL-encoded in UTF-8
	static String encode(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(param.getKey(), "UTF-8"))
					.append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
