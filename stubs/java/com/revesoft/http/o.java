// Stand-in for the HTTP library's response under this obfuscated name: a() gives its body, null when there is none.
package com.revesoft.http;

import java.io.InputStream;

public final class o {
	private final InputStream body;

	public o(InputStream body) {
		this.body = body;
	}

	public InputStream a() {
		return body;
	}
}
