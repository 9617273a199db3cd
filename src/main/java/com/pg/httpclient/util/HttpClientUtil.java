package com.pg.httpclient.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

public final class HttpClientUtil {

	private static final HttpClient SYSTEM_CLIENT = HttpClients.createSystem();

	private HttpClientUtil() {
	}

	/**
	 * One client shared by every call, taking TLS trust and proxy settings from the JVM's system
	 * properties. Its connections are pooled, so each caller reads or releases every answer's body.
	 */
	public static HttpClient getSSlConnection() {
		return SYSTEM_CLIENT;
	}
}
