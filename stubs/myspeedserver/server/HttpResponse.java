// Stand-in for the host server's class: a plug-in's answer to an HTTP request, sent back by the
// host (Boot).
package myspeedserver.server;

public class HttpResponse {

	public final int status;
	public final String contentType;
	public final byte[] content;

	public HttpResponse(int status) {
		this(status, null, null);
	}

	public HttpResponse(int status, String contentType, byte[] content) {
		this.status = status;
		this.contentType = contentType;
		this.content = content;
	}
}
