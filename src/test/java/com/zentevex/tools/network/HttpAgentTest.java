/*
 * Tests HttpAgent against a local MockWebServer: each test queues canned responses, drives one
 * agent through connect4get or connect4post, then checks either the request the server recorded or
 * the agent's response accessors. The agent keeps state between calls within a test. Request
 * headers added once go out on every later call until removed or replaced. Status, headers and
 * body accessors reflect only the latest response, and disconnect resets them.
 */
package com.zentevex.tools.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public class HttpAgentTest {
	// MockWebServer is a JUnit 4 rule: a new server on loopback for every test.
	@Rule
	public MockWebServer mServer = new MockWebServer();
	/**
	 * JUnit builds a new test instance per method, so each test starts with a fresh agent made by
	 * the no-argument constructor.
	 */
	private HttpAgent mAgent = new HttpAgent();

	private String url() {
		// Absolute URL of the server root on its loopback port; every queued response is served in
		// order to whatever path is requested.
		return mServer.url("/").toString();
	}

	private byte[] readAll(InputStream in) throws IOException {
		// Drains the stream to its end so byte bodies can be compared whole.
		return Okio.buffer(Okio.source(in)).readByteArray();
	}

	@Test
	public void readTimeoutEndsTheCall() throws Exception {
		// The 3-second header delay must outlast the limits set by the three 1 arguments below, so
		// connect4get has to throw SocketTimeoutException rather than return.
		mServer.enqueue(new MockResponse().setHeadersDelay(3 , TimeUnit.SECONDS));
		try {
			new HttpAgent(1 , 1 , 1).connect4get(url());
			fail("no timeout");
		}catch(SocketTimeoutException expected) {
		}
	}

	@Test
	public void requestHeadersAreAddedRemovedAndReplaced() throws Exception {
		mServer.enqueue(new MockResponse());
		mServer.enqueue(new MockResponse());
		mAgent.addHeader(new String[] {"X-A" , "1" , "X-B" , "2"});
		// This array has an odd number of entries; the test expects none of it to be added, which
		// is why X-C is absent below.
		mAgent.addHeader(new String[] {"X-C" , "3" , "X-D"});
		mAgent.removeHeader("X-B");
		mAgent.connect4get(url());
		RecordedRequest request = mServer.takeRequest();
		assertEquals("1" , request.getHeader("X-A"));
		assertNull(request.getHeader("X-B"));
		assertNull(request.getHeader("X-C"));
		// The agent's own view of request headers maps each name to a list of values.
		assertEquals(Collections.singletonList("1") , mAgent.getRequestHeaders().get("X-A"));

		// setHeader replaces the whole set, so X-A, still sent before this call, is gone from the
		// second request.
		mAgent.setHeader(new String[] {"X-E" , "5"});
		mAgent.connect4get(url());
		request = mServer.takeRequest();
		assertNull(request.getHeader("X-A"));
		assertEquals("5" , request.getHeader("X-E"));
	}

	@Test
	public void getSendsNothingWithoutUrl() throws Exception {
		// Null and empty URLs make no request and throw nothing.
		mAgent.connect4get(null);
		mAgent.connect4get("");
		assertEquals(0 , mServer.getRequestCount());
		mServer.enqueue(new MockResponse());
		mAgent.connect4get(mServer.url("/a/b?c=d").toString());
		RecordedRequest request = mServer.takeRequest();
		assertEquals("GET" , request.getMethod());
		// Path and query reach the server unchanged.
		assertEquals("/a/b?c=d" , request.getPath());
	}

	@Test
	public void postSendsBodyAndNothingWithoutIt() throws Exception {
		// A null body likewise sends nothing.
		mAgent.connect4post(url() , null);
		assertEquals(0 , mServer.getRequestCount());
		mServer.enqueue(new MockResponse());
		mAgent.addHeader(new String[] {"X-A" , "1"});
		mAgent.connect4post(url() , RequestBody.create("a=1" , MediaType.get("text/plain; charset=utf-8")));
		RecordedRequest request = mServer.takeRequest();
		assertEquals("POST" , request.getMethod());
		assertEquals("a=1" , request.getBody().readUtf8());
		// Content-Type comes from the RequestBody's media type, and headers from addHeader go out
		// on POST as on GET.
		assertEquals("text/plain; charset=utf-8" , request.getHeader("Content-Type"));
		assertEquals("1" , request.getHeader("X-A"));
	}

	@Test
	public void statusBeforeAndAfterConnect() throws Exception {
		// Before any connection: status -1, not successful, no location.
		assertEquals(-1 , mAgent.getStatusCode());
		assertFalse(mAgent.isSuccessful());
		assertNull(mAgent.getLocation());
		mServer.enqueue(new MockResponse().setResponseCode(201).setHeader("Location" , "/new"));
		mServer.enqueue(new MockResponse().setResponseCode(404));
		mAgent.connect4get(url());
		assertEquals(201 , mAgent.getStatusCode());
		// 201 counts as success, while 404 from the next response does not.
		assertTrue(mAgent.isSuccessful());
		// The Location value is returned as sent, still relative.
		assertEquals("/new" , mAgent.getLocation());
		mAgent.connect4get(url());
		assertEquals(404 , mAgent.getStatusCode());
		assertFalse(mAgent.isSuccessful());
	}

	@Test
	public void responseHeadersAreReadAndPrinted() throws Exception {
		mServer.enqueue(new MockResponse().setHeader("X-Served" , "yes"));
		mAgent.connect4get(url());
		assertEquals(Collections.singletonList("yes") , mAgent.getResponseHeaders().get("X-Served"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflushing capture of System.out; the finally block restores it even if printHeaders
		// throws.
		System.setOut(new PrintStream(out , true));
		try {
			mAgent.printHeaders(mAgent.getResponseHeaders());
			mAgent.printHeaders(null);
		}finally {
			System.setOut(stdout);
		}
		String nl = System.lineSeparator();
		// MockWebServer adds Content-Length 0 for the empty body. Each header prints as a
		// lower-case name and its value list, one per line, and the null call prints nothing.
		assertEquals("content-length: [0]" + nl + "x-served: [yes]" + nl , out.toString());
	}

	@Test
	public void contentTypeLengthAndDisposition() throws Exception {
		mServer.enqueue(new MockResponse().setBody("hello")
				.setHeader("Content-Type" , "text/plain")
				.setHeader("Content-Disposition" , "attachment; filename=a.txt"));
		mAgent.connect4get(url());
		assertEquals(MediaType.get("text/plain") , mAgent.getContentType());
		// "hello" is 5 bytes.
		assertEquals(5 , mAgent.getContentLength());
		assertEquals("attachment; filename=a.txt" , mAgent.getContentDisposition());

		// text/plain is a char type; application/json and image/png are byte types; null is
		// neither.
		assertTrue(mAgent.isCharType(mAgent.getContentType()));
		assertFalse(mAgent.isByteType(mAgent.getContentType()));
		assertFalse(mAgent.isCharType(MediaType.get("application/json")));
		assertTrue(mAgent.isByteType(MediaType.get("application/json")));
		assertTrue(mAgent.isByteType(MediaType.get("image/png")));
		assertFalse(mAgent.isCharType(null));
		assertFalse(mAgent.isByteType(null));
	}

	@Test
	public void rawHtmlJoinsLines() throws Exception {
		// Lines split on both CRLF and LF and are rejoined with LF, dropping the trailing one:
		// "a\r\nb\nc\n" becomes "a\nb\nc".
		mServer.enqueue(new MockResponse().setBody("a\r\nb\nc\n").setHeader("Content-Type" , "text/plain"));
		mAgent.connect4get(url());
		assertEquals("a\nb\nc" , mAgent.rawHtml());

		// Encoded as ISO-8859-1, é is the single byte 0xE9, not valid UTF-8, so the expected match
		// shows rawHtml decodes with the charset named in Content-Type.
		mServer.enqueue(new MockResponse().setBody(new Buffer().writeString("caf\u00e9\n\u00fcber" , StandardCharsets.ISO_8859_1))
				.setHeader("Content-Type" , "text/plain; charset=ISO-8859-1"));
		mAgent.connect4get(url());
		assertEquals("caf\u00e9\n\u00fcber" , mAgent.rawHtml());
	}

	@Test
	public void byteBodiesPlainAndGzipped() throws Exception {
		// Zero and 0xFF bytes would not survive a text decode, so a match proves byteStream passes
		// bytes untouched.
		byte[] png = {(byte) 0x89 , 'P' , 'N' , 'G' , 0 , (byte) 0xff};
		mServer.enqueue(new MockResponse().setBody(new Buffer().write(png)).setHeader("Content-Type" , "image/png"));
		mAgent.connect4get(url());
		assertArrayEquals(png , readAll(mAgent.byteStream()));

		Buffer gzipped = new Buffer();
		BufferedSink sink = Okio.buffer(new GzipSink(gzipped));
		sink.write(png).close();
		mServer.enqueue(new MockResponse().setBody(gzipped).setHeader("Content-Encoding" , "gzip"));
		// With Accept-Encoding set by the caller, OkHttp leaves the gzip body compressed, so the
		// test expects inputStream itself to unzip it.
		mAgent.addHeader(new String[] {"Accept-Encoding" , "gzip"});
		mAgent.connect4get(url());
		assertArrayEquals(png , readAll(mAgent.inputStream()));
	}

	@Test
	public void disconnectClosesTheResponse() throws Exception {
		mServer.enqueue(new MockResponse().setBody("body"));
		mAgent.connect4get(url());
		// Stream is taken before disconnect; afterwards reading it must fail and status is back to
		// -1.
		InputStream stream = mAgent.byteStream();
		mAgent.disconnect();
		assertEquals(-1 , mAgent.getStatusCode());
		assertFalse(mAgent.isSuccessful());
		try {
			stream.read();
			fail("read after disconnect");
		}catch(IOException expected) {
		}
	}
}
