// Stand-in for httpclientandroidlib's HttpEntity (no registry serves that library): a request or response body.
package ch.boye.httpclientandroidlib;

import java.io.IOException;
import java.io.InputStream;

public interface HttpEntity {
	InputStream getContent() throws IOException;
}
