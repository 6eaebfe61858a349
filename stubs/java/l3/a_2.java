// Stand-in for the HTTP library's form entity under this obfuscated name:
// the name/value pairs URL-encoded, in the given charset or UTF-8 when it is null.
package l3;

import com.revesoft.http.message.BasicNameValuePair;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class a_2 {
	private final byte[] content;

	public a_2(List<BasicNameValuePair> pairs, Charset charset) {
		Charset cs = charset == null ? StandardCharsets.UTF_8 : charset;
		StringBuilder form = new StringBuilder();
		for (BasicNameValuePair pair : pairs) {
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(pair.getName(), cs)).append('=').append(URLEncoder.encode(pair.getValue(), cs));
		}
		content = form.toString().getBytes(StandardCharsets.US_ASCII);
	}

	public byte[] getContent() {
		return content;
	}
}
