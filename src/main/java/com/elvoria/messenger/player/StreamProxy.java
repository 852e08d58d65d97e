package com.elvoria.messenger.player;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * Local HTTP server on 127.0.0.1 for the audio player: a request for "/<url>" fetches url, streams
 * it to the player while saving it to a file, and once the whole track is there hands the file to
 * the player that was current when the request came, if it still is.
 */
public class StreamProxy implements Runnable {
	private ServerSocket socket;
	private Thread thread;

	/**
	 * Must run before start and getPort. If binding fails, the socket stays null.
	 */
	public void init() {
		try {
			// Port 0 takes any free port, read back by getPort. Bound to the loopback address, so
			// only connections from this device reach it.
			socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			Log.d("vkmdebug", "", e);
		}
	}

	public void start() {
		thread = new Thread(this, "StreamProxy");
		// A daemon thread, so it doesn't keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	@Override
	public void run() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				// Each client gets its own thread, so a long download doesn't hold up the next
				// accept.
				new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				}).start();
			} catch (IOException e) {
				Log.d("vkmdebug", "", e);
			}
		}
	}

	private void serve(Socket client) {
		try {
			BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			// "GET /<url> HTTP/1.1" gives "<url>".
			String target = request.readLine().split(" ")[1].substring(1);
			// Taken before the download, so the hand-over at the end goes only to this player.
			AudioPlayer requester = AudioPlayer.buf.getCurrentPlayer();
			HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
			InputStream in = connection.getInputStream();
			OutputStream out = client.getOutputStream();
			StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nContent-Type: ");
			// Defaults to audio/mpeg, and sends a length only when the source gives one.
			head.append(connection.getContentType() == null ? "audio/mpeg" : connection.getContentType());
			if (connection.getContentLength() >= 0)
				head.append("\r\nContent-Length: ").append(connection.getContentLength());
			out.write(head.append("\r\nConnection: close\r\n\r\n").toString().getBytes("UTF-8"));
			File file = File.createTempFile("vkm-audio", ".mp3");
			FileOutputStream saved = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			boolean playerListening = true;
			try {
				for (int n; (n = in.read(buffer)) != -1; ) {
					// The file is written first, so the player going away doesn't cut the file
					// short.
					saved.write(buffer, 0, n);
					if (playerListening)
						try {
							out.write(buffer, 0, n);
						} catch (IOException gone) {
							// the player stopped reading; the file is still completed
							playerListening = false;
						}
				}
			} finally {
				saved.close();
				in.close();
			}
			if (requester != null && requester == AudioPlayer.buf.getCurrentPlayer())
				requester.switchToFile(file);
		} catch (Exception e) {
			Log.d("vkmdebug", "", e);
		} finally {
			try {
				client.close();
			} catch (IOException ignored) {
			}
		}
	}
}
