/*
 * Sends HTTP calls for RestInvoker through one Apache HttpClient held by a singleton. request
 * turns each argument into a name/value pair. For POST the pairs go out as a UTF-8 form body, and
 * otherwise they are appended as query parameters. It returns the response body as a UTF-8 string,
 * or null when the response has no entity.
 */
package com.cytavex.dubbox.plugin.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends RestInvoker's requests: GET with the args as query parameters, POST with them as a form body.
 */
public final class HttpClientInvoker {
	
	private static final HttpClientInvoker instance = new HttpClientInvoker();
	
	/**
	 * Created once with default settings and shared by every request call.
	 */
	private final CloseableHttpClient httpClient = HttpClients.createDefault();
	
	public static HttpClientInvoker getInstance() {
		return instance;
	}
	
	/**
	 * @return the response body; an I/O failure is thrown as UncheckedIOException, whose cause is the IOException
	 */
	public Object request(String url, Map<String, Object> args, int getOrPost) {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> arg : args.entrySet()) {
			// String.valueOf turns a null value into the text "null" and 7 into "7".
			params.add(new BasicNameValuePair(arg.getKey(), String.valueOf(arg.getValue())));
		}
		
		try {
			HttpUriRequest request;
			// Any value other than POST, GET included, takes the query-string branch.
			if(getOrPost == RestInvoker.POST) {
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = post;
			} else {
				// addParameters appends to a query the URL may already have. A URL that does not
				// parse, for example one with a space in its path, ends as
				// IllegalArgumentException.
				request = new HttpGet(new URIBuilder(url).addParameters(params).build());
			}
			// The handler reads and releases the entity itself and never inspects the status, so a
			// 404 body is returned like any other answer.
			return httpClient.execute(request, response -> response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
}
