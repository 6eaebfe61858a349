// Stand-in for the HTTP library's client type under this obfuscated name: d(request) executes the request.
package x3;

import com.revesoft.http.o;

import java.io.IOException;

public interface f_2 {
	o d(m3.f_2 request) throws IOException;
}
