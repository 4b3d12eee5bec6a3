/*
 * HTTP helpers built on HttpURLConnection with 20-second connect and read timeouts. GET appends
 * params to the query string; POST sends either a URL-encoded form or, when any value is a
 * FileBody, a multipart body built with the HttpClient mime library. Non-2xx responses and any
 * exception both give null. String results are read fully and decoded as UTF-8.
 */
package com.tc.net;

import com.tc.TCUtil;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

// The boolean parameter is not read: callers pass true only for the upload whose params hold a
// FileBody, and a FileBody value alone makes the post multipart.
public class TCNetUtil {
	private static final int TIMEOUT = 20000;

	public static String httpGet2String(String url, Map<String, Object> params, boolean unused) {
		return stream2String(httpGet2InputStream(url, params, unused));
	}

	public static InputStream httpGet2InputStream(String url, Map<String, Object> params, boolean unused) {
		try {
			String query = encodeParams(params);
			if (query.length() > 0) {
				// Example: path?a=1 with {b=2} becomes path?a=1&b=2; a URL without ? gets the
				// query joined by ?.
				url += (url.contains("?") ? "&" : "?") + query;
			}
			return getResponse(openConnection(url));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String httpPost2String(String url, Map<String, Object> params, boolean unused) {
		try {
			MultipartEntityBuilder builder = null;
			if (params != null) {
				// A single FileBody anywhere in the values switches the whole body to multipart.
				for (Object value : params.values()) {
					if (value instanceof FileBody) {
						builder = MultipartEntityBuilder.create();
					}
				}
			}
			HttpEntity entity;
			if (builder != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					if (entry.getValue() instanceof FileBody) {
						builder.addPart(entry.getKey(), (FileBody) entry.getValue());
					} else {
						// Values that are not files go in as UTF-8 text parts through
						// String.valueOf.
						builder.addTextBody(entry.getKey(), String.valueOf(entry.getValue()), ContentType.TEXT_PLAIN.withCharset("UTF-8"));
					}
				}
				entity = builder.build();
			} else {
				// Null or empty params give an empty form body.
				entity = new StringEntity(encodeParams(params), ContentType.create("application/x-www-form-urlencoded", "UTF-8"));
			}
			HttpURLConnection conn = openConnection(url);
			conn.setDoOutput(true);
			// The header is taken from the entity so the multipart boundary matches the body.
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			OutputStream out = conn.getOutputStream();
			entity.writeTo(out);
			out.close();
			return stream2String(getResponse(conn));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static HttpURLConnection openConnection(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static InputStream getResponse(HttpURLConnection conn) throws Exception {
		int code = conn.getResponseCode();
		// Disconnects before returning null so the failed connection is released.
		if (code < 200 || code >= 300) {
			conn.disconnect();
			return null;
		}
		return conn.getInputStream();
	}

	public static String encodeParams(Map<String, Object> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// URLEncoder turns a space into + and a null value into the text null, so {q="a
				// b"} gives q=a+b; pairs follow the map's iteration order.
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static String stream2String(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TCUtil.copy(in, out);
			// copy has already closed the input stream at this point.
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
