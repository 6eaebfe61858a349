// Stand-in for the HTTP library's request that carries an entity, under this obfuscated name: k(entity) sets it.
package m3;

import l3.a_2;

public abstract class f_2 {
	private final String url;
	private a_2 entity;

	protected f_2(String url) {
		this.url = url;
	}

	public abstract String getMethod();

	public String getUrl() {
		return url;
	}

	public a_2 getEntity() {
		return entity;
	}

	public void k(a_2 entity) {
		this.entity = entity;
	}
}
