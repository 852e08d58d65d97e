// Stand-in for httpclientandroidlib's DefaultHttpClient: sends the POST over HttpURLConnection.
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpClient implements HttpClient {
	@Override
	public HttpResponse execute(HttpPost request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getURI()).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", request.getEntity().getContentType());
		OutputStream out = connection.getOutputStream();
		request.getEntity().writeTo(out);
		out.close();
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		final byte[] body = in == null ? new byte[0] : in.readAllBytes();
		connection.disconnect();
		return new HttpResponse() {
			public HttpEntity getEntity() {
				return new HttpEntity() {
					public InputStream getContent() {
						return new ByteArrayInputStream(body);
					}
				};
			}
		};
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return new ClientConnectionManager() {
			// This stub does nothing here, unlike httpclient, where shutdown closes the manager's
			// connections.
			public void shutdown() {
			}
		};
	}
}
