// Stand-in for httpclientandroidlib's MultipartEntity: a multipart/form-data body of file parts.
package ch.boye.httpclientandroidlib.entity.mime;

import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MultipartEntity {
	private final String boundary = UUID.randomUUID().toString();
	private final Map<String, FileBody> parts = new LinkedHashMap<String, FileBody>();

	/**
	 * A repeated name replaces the earlier part here. httpclient's MultipartEntity keeps both.
	 */
	public void addPart(String name, FileBody body) {
		parts.put(name, body);
	}

	public String getContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	public void writeTo(OutputStream out) throws IOException {
		for (Map.Entry<String, FileBody> part : parts.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
					+ "\"; filename=\"" + part.getValue().getFile().getName() + "\"\r\nContent-Type: "
					+ part.getValue().getMimeType() + "\r\n\r\n").getBytes("UTF-8"));
			out.write(Files.readAllBytes(part.getValue().getFile().toPath()));
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
	}
}
