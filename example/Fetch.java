import java.io.DataInputStream;

import com.zentevex.tools.network.HttpAgent;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Fetches one URL through HttpAgent and prints the response; given a text body, POSTs it instead.
 */
public class Fetch {
	/**
	 * Prints the status, headers and body of one request, then disconnects.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length < 1) {
			System.out.println("usage: java -cp CLASSPATH example/Fetch.java URL [TEXT_BODY]");
			return;
		}
		HttpAgent agent = new HttpAgent();
		// Asking for gzip ourselves leaves the unzipping to HttpAgent, not to OkHttp.
		agent.addHeader(new String[] {"Accept-Encoding" , "gzip"});
		if(args.length > 1) {
			// A second argument becomes a UTF-8 text/plain POST body.
			agent.connect4post(args[0] , RequestBody.create(args[1] , MediaType.get("text/plain; charset=utf-8")));
		}else {
			agent.connect4get(args[0]);
		}
		System.out.println("status: " + agent.getStatusCode());
		System.out.println("content type: " + agent.getContentType() + ", content length: " + agent.getContentLength());
		agent.printHeaders(agent.getResponseHeaders());
		// Text bodies are printed as one decoded string; any other type is only counted byte by
		// byte, so binary data is never decoded as text.
		if(agent.isCharType(agent.getContentType())) {
			System.out.println(agent.rawHtml());
		}else {
			DataInputStream in = agent.byteStream();
			long count = 0;
			while(in.read() != -1) ++count;
			System.out.println(count + " bytes read");
		}
		agent.disconnect();
	}
}
