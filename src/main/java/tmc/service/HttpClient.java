/*
 * Unsigned form-POST client. The endpoint is the base URL followed by the operation's localName,
 * and FormPoster does the sending.
 */
package tmc.service;

import java.io.IOException;
import java.util.Map;

import util.FormPoster;

public class HttpClient {

	public String request(String baseUrl, ApiMethod api, Map<String, String> params) throws IOException {
		return postForm(baseUrl + api.getLocalName(), params);
	}

	public String postForm(String url, Map<String, String> params) throws IOException {
		return FormPoster.post(url, params);
	}

}
