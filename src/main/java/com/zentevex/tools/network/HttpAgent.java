/*
 * Fetches HTTP resources through an OkHttp client and exposes the latest response's status,
 * headers and body. Headers are collected in an ordered map, and connect4get or connect4post
 * copies them onto each request. Each connect call first closes the previous response, then stores
 * the new one in mResponse. Until the next connect or disconnect, every getter and stream method
 * reads that shared response. Methods return null, -1 or false while no response is held.
 */
package com.zentevex.tools.network;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

public class HttpAgent {
	private OkHttpClient client;
	private static final String[] MEDIA_TYPE_FOR_CHAR_STREAM = {"text"};
	private static final String[] MEDIA_TYPE_FOR_BYTE_STREAM = {"application", "image"};
	/**
	 * Keeps headers in insertion order. A repeated name overwrites the value but keeps its first
	 * position.
	 */
	private Map<String, String> mRequestHeaders = new LinkedHashMap<String, String>();
	private Response mResponse = null;

	public HttpAgent() {
		// Uses 30 seconds for each of the connect, read and write timeouts.
		this(30 , 30 , 30);
	}

	public HttpAgent(long connectTime , long readTime , long writeTime) {
		client = new OkHttpClient.Builder()
				.connectTimeout(connectTime , TimeUnit.SECONDS)
				.readTimeout(readTime , TimeUnit.SECONDS)
				.writeTimeout(writeTime , TimeUnit.SECONDS)
				.retryOnConnectionFailure(true)
				.build();
	}

	// headers are given as alternating name/value pairs
	public HttpAgent addHeader(String[] headers) {
		// Ignores the whole array when its length is odd, so a stray name is never paired with the
		// wrong value. For example, {"A","1","B"} adds nothing.
		if(headers != null && headers.length > 0 && headers.length % 2 == 0) {
			for(int i=0;i<headers.length-1;i+=2) {
				mRequestHeaders.put(headers[i], headers[i+1]);
			}
		}
		return this;
	}

	public HttpAgent removeHeader(String key) {
		if(key != null) {
			mRequestHeaders.remove(key);
		}
		return this;
	}

	public HttpAgent setHeader(String[] headers) {
		// Replaces all stored headers. Passing null or an odd-length array leaves the map empty.
		mRequestHeaders.clear();
		return addHeader(headers);
	}

	public void connect4get(String url) throws IOException {
		// An empty URL returns before disconnect, so any earlier response stays available.
		if(url == null || url.length() <= 0) return;

		// Closing the old response first releases its connection before mResponse is overwritten.
		disconnect();
		
		// Build request
		Request.Builder requestBuilder = new Request.Builder();
		if(mRequestHeaders != null && mRequestHeaders.size() > 0) {
			for(Map.Entry<String , String> entry : mRequestHeaders.entrySet()) {
				// header() replaces rather than appends, so each name is sent with exactly one
				// value.
				requestBuilder.header(entry.getKey() , entry.getValue());
			}
		}

		requestBuilder.url(url);

		// Send request and get response
		mResponse = client.newCall(requestBuilder.build()).execute();
	}

	public void connect4post(String url , RequestBody requestBody) throws IOException {
		if(url == null || url.length() <= 0 || requestBody == null) return;

		disconnect();
		
		// Build request
		Request.Builder requestBuilder = new Request.Builder();
		if(mRequestHeaders != null && mRequestHeaders.size() > 0) {
			for(Map.Entry<String , String> entry : mRequestHeaders.entrySet()) {
				requestBuilder.header(entry.getKey() , entry.getValue());
			}
		}
		// The POST body is attached before the URL, but the builder order does not matter because
		// build() reads both at the end.
		requestBuilder.post(requestBody);
		requestBuilder.url(url);

		// Send request and get response
		mResponse = client.newCall(requestBuilder.build()).execute();
	}

	public void disconnect() {
		if(mResponse != null) {
			// Closing releases the body and its connection. Nulling the field makes the getters
			// report no response.
			mResponse.close();
			mResponse = null;
		}
	}

	public Map<String , List<String>> getRequestHeaders() {
		if(mResponse == null) return null;
		// Reads the request attached to the response, not mRequestHeaders, so it shows the headers
		// of the request that produced the current response.
		return mResponse.request().headers().toMultimap();
	}

	public Map<String , List<String>> getResponseHeaders() {
		if(mResponse == null) return null;
		return mResponse.headers().toMultimap();
	}

	public void printHeaders(Map<String,List<String>> headers) {
		if(headers == null || headers.isEmpty()) return;
		for(Map.Entry<String , List<String>> entry : headers.entrySet()) {
			System.out.println(entry.getKey() + ": " + entry.getValue());
		}
	}

	public boolean isRedirect() {
		if(mResponse == null) return false;
		return mResponse.isRedirect();
	}

	public boolean isSuccessful() {
		if(mResponse == null) return false;
		return mResponse.isSuccessful();
	}

	public int getStatusCode() {
		if(mResponse == null) return -1;
		return mResponse.code();
	}

	public String getLocation() {
		if(mResponse == null) return null;
		return mResponse.header("Location");
	}

	public String getContentDisposition() {
		if(mResponse == null) return null;
		return mResponse.header("Content-Disposition");
	}

	public MediaType getContentType() {
		if(mResponse == null) return null;

		ResponseBody responseBody = mResponse.body();
		if(responseBody != null) {
			return responseBody.contentType();
		}else {
			return null;
		}
	}

	public long getContentLength() {
		// Also returns -1 when the server declared no length.
		if(mResponse == null) return -1;

		ResponseBody responseBody = mResponse.body();
		if(responseBody != null) {
			return responseBody.contentLength();
		}else {
			return -1;
		}
	}

	public boolean isCharType(MediaType mediaType) {
		if(mediaType == null) return false;

		String type = mediaType.type();

		if(type == null) return false;

		// Compares only the top-level type. For example, "text/html" matches "text", while
		// "application/json" matches only the byte list.
		for(String charType : MEDIA_TYPE_FOR_CHAR_STREAM) {
			if(charType.equals(type)) {
				return true;
			}
		}

		return false;
	}

	public boolean isByteType(MediaType mediaType) {
		if(mediaType == null) return false;

		String type = mediaType.type();

		if(type == null) return false;

		for(String byteType : MEDIA_TYPE_FOR_BYTE_STREAM) {
			if(byteType.equals(type)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The response body is a one-shot stream, so after this or another stream method consumes it,
	 * later reads find nothing.
	 */
	public String rawHtml() throws IOException {
		if(mResponse == null) return null;

		BufferedReader reader = charStream();
		if(reader == null) return null;
		StringBuilder textBuilder = new StringBuilder();
		String line;
		int count = 0;
		while((line = reader.readLine()) != null) {
			// Joins lines with "\n" and no trailing newline. For example, a body "a\r\nb\n"
			// becomes "a\nb".
			if(count > 0) textBuilder.append("\n");
			textBuilder.append(line);
			++count;
		}
		reader.close();
		return textBuilder.toString();
	}

	public DataInputStream byteStream() {
		if(mResponse == null) return null;
		return new DataInputStream(new BufferedInputStream(inputStream()));
	}

	public BufferedReader charStream() {
		if(mResponse == null) return null;
		// Decodes with the charset that Content-Type declares, UTF-8 where it declares none.
		MediaType contentType = getContentType();
		// For example, "text/html; charset=ISO-8859-1" decodes as ISO-8859-1, while "text/html"
		// falls back to UTF-8.
		Charset charset = contentType == null ? StandardCharsets.UTF_8 : contentType.charset(StandardCharsets.UTF_8);
		return new BufferedReader(new InputStreamReader(inputStream() , charset));
	}

	public InputStream inputStream() {
		if(mResponse == null) return null;

		// gzip-encoded bodies are decompressed here
		String contentEncoding = mResponse.header("Content-Encoding");
		// The match is exact, so a value such as "GZIP" or "gzip, br" is passed through undecoded.
		if(contentEncoding != null && "gzip".equals(contentEncoding)) {
			return gzipSource().inputStream();
		}else {
			return bufferedSource().inputStream();
		}
	}

	private BufferedSource bufferedSource() {
		if(mResponse == null) return null;
		ResponseBody responseBody = mResponse.body();
		if(responseBody != null) {
			return responseBody.source();
		}else {
			return null;
		}
	}

	private BufferedSource gzipSource() {
		if(mResponse == null) return null;
		ResponseBody responseBody = mResponse.body();
		if(responseBody != null) {
			// Wraps the raw source so reads yield the decompressed bytes.
			return Okio.buffer(new GzipSource(responseBody.source()));
		}else {
			return null;
		}
	}
}
