// Stand-in for httpclientandroidlib's ClientConnectionManager: the client's connections, closed by shutdown.
package ch.boye.httpclientandroidlib.conn;

public interface ClientConnectionManager {
	void shutdown();
}
