// Stand-in for the library helper under this obfuscated name that reads a response body into a String.
package androidx.lifecycle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class a1_2 {
	private a1_2() {}

	public static String f(InputStream body) throws IOException {
		try (InputStream in = body) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}
}
