/*
 * Stand-in for the platform's android.net.http.AndroidHttpClient, which Android no longer has:
 * an HTTP client with the given user agent, handing on to httpclient's DefaultHttpClient.
 */
package com.dordarix;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {

	private final DefaultHttpClient client = new DefaultHttpClient();

	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient instance = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(instance.client.getParams(), userAgent);
		return instance;
	}

	/**
	 * Unlike the platform client, this one follows redirects.
	 */
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public void close() {
		client.getConnectionManager().shutdown();
	}
}
