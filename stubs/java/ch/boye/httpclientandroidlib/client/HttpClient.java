// Stand-in for httpclientandroidlib's HttpClient: executes requests.
package ch.boye.httpclientandroidlib.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;

import java.io.IOException;

public interface HttpClient {
	HttpResponse execute(HttpPost request) throws IOException;

	ClientConnectionManager getConnectionManager();
}
