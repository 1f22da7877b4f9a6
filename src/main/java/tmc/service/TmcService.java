/*
 * Client for the certificate API: each method fills an ordered parameter map, sends it through the
 * configured HttpClient, and parses the pipe-delimited reply into a response object. Status
 * lookups go through a shared ResponseCache keyed by user, device and vendor id. Apply, renew and
 * report drop that entry first, so the next status call fetches fresh data. queryCert converts the
 * serial to decimal for the request, and the reply converts it back to hex.
 */
package tmc.service;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import logapi.Logger;
import logapi.LoggerFactory;

/**
 * 用戶端 API
 * 
 */
public class TmcService {

	public static final Logger LOG = LoggerFactory.getLogger(TmcService.class);

	public String baseUrl;

	public HttpClient client;

	/**
	 * Always the process-wide ResponseCache.INSTANCE, so every TmcService shares the cached
	 * statuses.
	 */
	public ResponseCache cache;

	/**
	 * 
	 * @param baseUrl API base URL
	 */
	public TmcService(String baseUrl) {
		this(baseUrl, null);
	}

	/**
	 * 
	 * @param baseUrl API base URL
	 * @param macKey  MAC key; null 時不附 checkCode
	 */
	public TmcService(String baseUrl, String macKey) {
		LOG.debug("new TmcService: {}", baseUrl);
		// A null key selects the unsigned client and the localName paths; any other key signs
		// requests and uses the agentName paths.
		if (macKey == null) {
			client = new HttpClient();
		} else {
			client = new SignedHttpClient(macKey);
		}
		// baseUrl must not be null. A trailing slash is added once, so "x/api" and "x/api/" both
		// give "x/api/GetFnStatus2" for a status call.
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";

		cache = ResponseCache.getInstance();
	}

	/**
	 * 取得憑證狀態, 狀態為 OK 時快取結果
	 * 
	 * @throws IOException
	 * @throws ParseException
	 */
	public StatusResponse getFnStatus(String id, String deviceType, String deviceId, String venderId, String cn, String hexSerial) throws IOException, ParseException {

		// deviceType, cn and hexSerial are not part of the key, so a cached reply is returned even
		// when they differ.
		CacheKey cacheKey = new CacheKey(id, deviceId, venderId);
		StatusResponse cachedResponse = cache.get(cacheKey);
		if (cachedResponse != null) {
			LOG.info("get FnStatus from cache");
			return cachedResponse;
		}

		LOG.info("getFnStatus2: {}, {}, {}, {}, {}, {}", id, deviceType, deviceId, venderId, cn, hexSerial);
		// Insertion order is kept because SignedHttpClient concatenates the values in map order to
		// compute checkCode.
		Map<String, String> params = new LinkedHashMap<>();
		params.put("id", id);
		params.put("deviceType", deviceType);
		params.put("deviceId", deviceId);
		params.put("venderId", venderId);
		params.put("cn", cn);
		params.put("hexSerial", hexSerial);
		String text = client.request(baseUrl, ApiMethod.GET_FN_STATUS_2, params);

		LOG.debug(text);

		int fieldLimit = 8;
		// Allows up to eight fields; missing ones become null and parse to null. Fewer than two
		// fields, or a non-numeric number, throws before anything is cached.
		String[] fields = ResponseParser.splitResponse(text, fieldLimit);
		StatusResponse response = new StatusResponse(//
				ResponseParser.parseResultCode(fields[0]), //
				fields[1], //
				ResponseParser.parseOptionalInt(fields[2]), //
				ResponseParser.parseOptionalInt(fields[3]), //
				fields[4], //
				ResponseParser.parseOptionalInt(fields[5]), //
				ResponseParser.parseOptionalInt(fields[6]), //
				fields[7]);

		// Only OK replies are cached, so error replies are fetched again on the next call.
		if (response.getStatus() == ResultCode.OK) {
			cache.put(cacheKey, response);
		}

		return response;
	}

	/**
	 * 申請證書完成回報
	 * 
	 * @throws IOException
	 * @throws ParseException
	 */
	public BaseResponse reportCert(String id, String deviceType, String deviceId, String venderId) throws IOException, ParseException {

		CacheKey cacheKey = new CacheKey(id, deviceId, venderId);
		// Removed before the request, so the entry is gone even if the request then fails.
		cache.remove(cacheKey);

		LOG.info("reportCert: {}, {}, {}, {}", id, deviceType, deviceId, venderId);
		Map<String, String> params = new LinkedHashMap<>();
		params.put("id", id);
		params.put("deviceType", deviceType);
		params.put("deviceId", deviceId);
		params.put("venderId", venderId);

		// With limit 2, the second field keeps everything after the first '|'.
		int fieldLimit = 2;
		String text = client.request(baseUrl, ApiMethod.REPORT_CERT, params);
		String[] fields = ResponseParser.splitResponse(text, fieldLimit);
		BaseResponse response = new BaseResponse(ResponseParser.parseResultCode(fields[0]), fields[1]);

		return response;
	}

	/**
	 * 申請證書
	 * 
	 * @throws IOException
	 * @throws ParseException
	 */
	public BaseResponse applyCert(String id, String deviceType, String deviceId, String venderId, String csr) throws IOException, ParseException {

		CacheKey cacheKey = new CacheKey(id, deviceId, venderId);
		cache.remove(cacheKey);

		LOG.info("applyCert: {}, {}, {}, {}, {}", id, deviceType, deviceId, venderId, csr);
		Map<String, String> params = new LinkedHashMap<>();
		params.put("id", id);
		params.put("deviceType", deviceType);
		params.put("deviceId", deviceId);
		params.put("venderId", venderId);
		// A null passwd adds nothing to checkCode.
		params.put("passwd", null);
		params.put("csr", csr);

		int fieldLimit = 2;
		String text = client.request(baseUrl, ApiMethod.APPLY_CERT, params);
		LOG.debug(text);

		String[] fields = ResponseParser.splitResponse(text, fieldLimit);
		BaseResponse response = new BaseResponse(ResponseParser.parseResultCode(fields[0]), fields[1]);

		return response;
	}

	/**
	 * 換證
	 * 
	 * @throws IOException
	 * @throws ParseException
	 */
	public BaseResponse renewCert(String id, String deviceType, String deviceId, String venderId, String csr, String sign, String certSn) throws IOException, ParseException {

		CacheKey cacheKey = new CacheKey(id, deviceId, venderId);
		cache.remove(cacheKey);

		LOG.info("renewCert: {}, {}, {}, {}, {}, {}, {}", id, deviceType, deviceId, venderId, csr, sign, certSn);
		Map<String, String> params = new LinkedHashMap<>();
		params.put("id", id);
		params.put("deviceType", deviceType);
		params.put("deviceId", deviceId);
		params.put("venderId", venderId);
		params.put("csr", csr);
		params.put("sign", sign);
		params.put("certSn", certSn);

		int fieldLimit = 2;
		String text = client.request(baseUrl, ApiMethod.RENEW_CERT, params);
		LOG.debug(text);

		String[] fields = ResponseParser.splitResponse(text, fieldLimit);
		BaseResponse response = new BaseResponse(ResponseParser.parseResultCode(fields[0]), fields[1]);

		return response;
	}

	/**
	 * 憑證查詢, 依serial查詢憑證
	 * 
	 * @throws IOException
	 * @throws ParseException
	 */
	public CertQueryResponse queryCert(String id, String deviceType, String deviceId, String venderId, String serial) throws IOException, ParseException {

		// Unlike the other calls, queries neither read nor clear the status cache.
		LOG.info("queryCert: {}, {}, {}, {}, {}", id, deviceType, deviceId, venderId, serial);
		Map<String, String> params = new LinkedHashMap<>();
		params.put("id", id);
		params.put("deviceType", deviceType);
		params.put("deviceId", deviceId);
		params.put("venderId", venderId);
		// The caller passes hex: "0A" is sent as "10", and null or empty is passed through.
		params.put("serial", ResponseParser.hexToDecimal(serial));

		// Limit 2 hands the whole remainder, such as "n|serial|type|pem|from|to", to
		// CertQueryResponse, which splits it into six fields.
		int fieldLimit = 2;
		String text = client.request(baseUrl, ApiMethod.QUERY_CERT, params);
		LOG.debug(text);

		String[] fields = ResponseParser.splitResponse(text, fieldLimit);
		CertQueryResponse response = new CertQueryResponse(ResponseParser.parseResultCode(fields[0]), fields[1]);

		return response;
	}
}
