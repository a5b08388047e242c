/*
 * Sends HTTP GET and multipart POST requests through Apache HttpClient, building a new client with
 * 15-second connect and read timeouts for each call. doHttpGet and doHttpPost return a 200
 * response body as UTF-8 text. They return null for any other status and for any exception.
 * doHttpGetDown returns the raw entity instead and throws on a non-200 status.
 */
package com.velnemex.taste.http;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求工具：GET、POST与下载，失败时返回null
 */
public class HttpUtil {

	/**
	 * In milliseconds, used for both connecting and waiting on reads.
	 */
	private static final int TIMEOUT = 15000;
	private static HttpUtil util;

	public static HttpUtil getInstance() {
		// The instance holds no state, since each request builds its own client.
		return util == null ? util = new HttpUtil() : util;
	}

	private HttpClient getClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return new DefaultHttpClient(params);
	}

	/** GET请求，返回应答的文本 */
	public String doHttpGet(String url) {
		try {
			HttpResponse response = getClient().execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Only 200 counts. A 404, a 500 or a network error all give the same null, so
				// callers can't tell them apart.
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** POST表单（含文件）请求，返回应答的文本 */
	public String doHttpPost(String url, MultipartEntity entity) {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(entity);
			HttpResponse response = getClient().execute(post);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** 下载用的GET请求，返回应答的实体；请求失败时抛出异常 */
	public HttpEntity doHttpGetDown(String url) throws IOException {
		HttpResponse response = getClient().execute(new HttpGet(url));
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + ": " + url);
		}
		// The entity's content is still open on the connection, so the caller reads it.
		return response.getEntity();
	}
}
