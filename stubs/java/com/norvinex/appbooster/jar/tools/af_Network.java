// Stand-in of the ad SDK (appbooster.jar): plain HTTP GET/POST through the app's server setting.
package com.norvinex.appbooster.jar.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

import io.kam.studio.Configuration;

public class af_Network {

	/**
	 * Posts the values form-encoded. Returns the reply body, or null on any failure or a status other than 200.
	 */
	public static String postRequest(String url, List<NameValuePair> values) {
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair value : values) {
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(value.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value.getValue() == null ? "" : value.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return readReply(conn);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the reply body, or null on any failure or a status other than 200.
	 */
	public static String getRequest(String url) {
		try {
			return readReply(open(url));
		} catch (Exception e) {
			return null;
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(Configuration.rewriteUrl(url)).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn;
	}

	private static String readReply(HttpURLConnection conn) throws Exception {
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
