// Stand-in for httpclientandroidlib's FileBody: a file sent as one part of a multipart body.
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.File;

public class FileBody {
	private final File file;
	private final String mimeType;

	public FileBody(File file, String mimeType) {
		this.file = file;
		this.mimeType = mimeType;
	}

	public File getFile() {
		return file;
	}

	public String getMimeType() {
		return mimeType;
	}
}
