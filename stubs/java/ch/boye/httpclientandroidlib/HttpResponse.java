// Stand-in for httpclientandroidlib's HttpResponse: the answer to an executed request.
package ch.boye.httpclientandroidlib;

public interface HttpResponse {
	HttpEntity getEntity();
}
