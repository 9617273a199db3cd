package com.pg.httpclient.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

public final class HttpClientUtil {

	private HttpClientUtil() {
	}

	/**
	 * A new client for each call, taking TLS trust and proxy settings from the JVM's system
	 * properties. Callers may leave a response unread, so no pool is shared between calls.
	 */
	public static HttpClient getSSlConnection() {
		return HttpClients.createSystem();
	}
}
