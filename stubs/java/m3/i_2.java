// Stand-in for the HTTP library's POST request to a URL, under this obfuscated name.
package m3;

public final class i_2 extends f_2 {
	public i_2(String url) {
		super(url);
	}

	@Override
	public String getMethod() {
		return "POST";
	}
}
