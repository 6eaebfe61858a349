// Stand-in for the HTTP library's client under this obfuscated name, handing on to java.net.HttpURLConnection:
// the entity goes out as a form body and the reply's body comes back.
package x3;

import com.revesoft.http.o;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class h_2 implements f_2 {
	@Override
	public o d(m3.f_2 request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		connection.setRequestMethod(request.getMethod());
		if (request.getEntity() != null) {
			byte[] content = request.getEntity().getContent();
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(content.length);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(content);
			}
		}
		return new o(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream());
	}
}
