// Stand-in for httpclientandroidlib's HttpPost: a POST of an entity to a url.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;

public class HttpPost {
	private final String uri;
	private MultipartEntity entity;

	public HttpPost(String uri) {
		this.uri = uri;
	}

	public String getURI() {
		return uri;
	}

	public void setEntity(MultipartEntity entity) {
		this.entity = entity;
	}

	public MultipartEntity getEntity() {
		return entity;
	}
}
