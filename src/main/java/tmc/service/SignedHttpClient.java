/*
 * Client that signs each request before posting it to the operation's agentName path.
 */
package tmc.service;

import java.io.IOException;
import java.util.Map;

import codec.Base64Codec;

import crypto.CryptoException;
import crypto.CryptoUtils;

import logapi.Logger;
import logapi.LoggerFactory;

/**
 * 附加 checkCode 的請求
 * <p>
 * checkCode 由 macKey 加上依序串接的 params value (null 略過) 計算, 並以 agentName 送出。
 * 
 */
public class SignedHttpClient extends HttpClient {

	public static final Logger LOG = LoggerFactory.getLogger(SignedHttpClient.class);

	public String macKey;

	public SignedHttpClient(String macKey) {
		this.macKey = macKey;
	}

	@Override
	public String request(String baseUrl, ApiMethod api, Map<String, String> params) throws IOException {

		StringBuilder builder = new StringBuilder();
		// Only values are signed, in the map's iteration order, so the caller must use an ordered
		// map. For example, values "A", null, "B" give data "AB".
		for (String s : params.values()) {
			if (s != null) {
				builder.append(s);
			}
		}
		String data = builder.toString();
		LOG.debug("需認證資料: {}", data);
		String macString;
		try {
			macString = Base64Codec.encode(CryptoUtils.sha256String(macKey + data));
		} catch (CryptoException e) {
			throw new IOException("failed to calculate mac", e);
		}
		LOG.debug("MAC: {}", macString);
		// Added to the caller's map after data is built, so checkCode is not part of its own
		// input.
		params.put("checkCode", macString);

		return postForm(baseUrl + api.getAgentName(), params);
	}

}
