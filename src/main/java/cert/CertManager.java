/*
 * Entry point for certificate operations: createCert and getCertInfo check their arguments and
 * then call init. Once per process, init applies PRNG fixes, loads DeviceConfig, stores a default
 * web token and starts TaskExecutor. On every call, init also installs a missing CertHelper
 * gateway or key-id provider. createCert hands the work to a CertTask on TaskExecutor, while
 * getCertInfo answers synchronously with a string map. Both describe failures with the errCode and
 * errMsg keys written by putError.
 */
package cert;

import android.content.Context;
import android.text.TextUtils;

import app.certstore.CertDatabase2;
import app.certstore.CertRepository;
import cert.model.CertStatus;
import cert2.CertTask;
import cert2.DeviceConfig;
import cert2.ResultCode;
import crypto.CryptoException;
import crypto.PrngFixes;
import entity.AppInfo;
import entity.Cert;
import entity.Token;
import util.CertDateFormat;
import util.TaskExecutor;
import pki.cert.CertHelper;
import pki.cert.KeyIdProviderImpl;
import pki.cert.NativeCertGateway;
import logapi.Logger;
import logapi.LoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertManager {

	public static final Logger LOG = LoggerFactory.getLogger(CertManager.class);

	/**
	 * Set only after every step of the init block succeeds, so a throwing insertDefaultWebData
	 * leaves it false and the next init call repeats the whole block, including the PRNG fixes and
	 * DeviceConfig.load.
	 */
	public static boolean initialized = false;

	/** 初始化 */
	public synchronized static void init(Context context) {
		Context ctx = context.getApplicationContext();
		if (!initialized) {
			try {
				// A failure here is only logged and does not stop initialization.
				PrngFixes.apply();
			} catch (Exception e) {
				LOG.warn("error applying PRNG fixes");
			}
			// Must run before insertDefaultWebData, which reads DeviceConfig.getInstance() for the
			// web serial number and the company number.
			DeviceConfig.load(ctx);
			insertDefaultWebData(ctx);
			TaskExecutor.init(ctx);
			initialized = true;
		}
		// These checks sit outside the initialized guard, so a missing gateway or provider is
		// installed on any call, while one already set is kept.
		if (!CertHelper.hasGateway())
			CertHelper.setGateway(new NativeCertGateway(ctx));
		if (!CertHelper.hasProvider())
			CertHelper.setProvider(new KeyIdProviderImpl());
	}

	public static void insertDefaultWebData(Context context) {
		DeviceConfig dc = DeviceConfig.getInstance();
		LOG.trace("insert default web data");
		CertRepository rep = new CertDatabase2(context);
		List<AppInfo> appToDel = Collections.emptyList();
		List<Token> tokensToAdd = new ArrayList<>();
		Token token = new Token();
		token.setWebSn(dc.getWebSn());
		token.setUrl("");
		token.setDesc("");
		token.setCom("");
		token.setComNo(dc.getComNo());
		token.setType(1);
		token.setStatus(1);
		token.setCertLevel("");
		token.setAuthLevel("");
		token.setBusinessCode("");
		token.setTwidRule("");
		token.setOuterRule("*");
		LOG.debug("web to add: {}", token);
		tokensToAdd.add(token);
		// res becomes true only if sync returns true and find then completes without throwing; the
		// result of find is not used.
		boolean res = false;
		try {
			// The delete list is empty and the check always passes, so this sync only adds the
			// single default token.
			boolean synced = rep.sync(appToDel, tokensToAdd, false, new CertRepository.Check() {
				@Override
				public boolean test() {
					return true;
				}
			});
			rep.find(dc.getWebSn());
			res = synced;
		} catch (Exception e) {
			LOG.error("", e);
		}
		// The repository is cleared whether sync succeeded, returned false or threw, and only then
		// is the failure raised as a RuntimeException out of init.
		rep.clear();
		if (!res) {
			throw new RuntimeException("failed to insert default web data");
		}
	}

	/**
	 * Returns a new mutable HashMap, so callers such as getCertInfo can add result keys after
	 * errCode and errMsg.
	 */
	public static Map<String, String> errorMap(ResultCode code) {
		Map<String, String> resultMap = new HashMap<>();
		return putError(code.getCode(), code.defaultMessage(), resultMap);
	}

	/**
	 * Writes into the given map and returns that same map, overwriting any existing errCode and
	 * errMsg entries.
	 */
	public static Map<String, String> putError(String errCode, String errMsg, Map<String, String> resultMap) {
		resultMap.put("errCode", errCode);
		resultMap.put("errMsg", errMsg);
		return resultMap;
	}

	/** 錯誤回報 */
	public static void notifyError(final ResultCallback callback, final ResultCode code) {
		// Logging happens on the calling thread, while the callback runs later through
		// TaskExecutor.post, always with a null result map.
		LOG.warn("[{}] {}", code.getCode(), code.defaultMessage());
		TaskExecutor.post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(code.getCode(), code.defaultMessage(), null);
			}
		});
	}

	/**
	 * ::CertOp 對程式進行憑證操作
	 *
	 * @param context          主程式context
	 * @param url              PKI GW URL
	 * @param vendorId         ::CertOp 廠商id
	 * @param uid              ::CertOp 唯一識別碼
	 * @param serialNo         ::CertOp 憑證序號
	 * @param appVersion       程式版號
	 * @param authCode         ::CertOp 驗證碼
	 * @param failureCallback  執行失敗回報
	 * @param resultCallback   ::CertOp 回傳結果
	 */
	public static void createCert(Context context, String url, boolean queryBeforeIssue, String vendorId, String uid, String serialNo, String appVersion, String authCode, FailureCallback failureCallback, ResultCallback resultCallback) {
		// With no callback there is nowhere to report, so only this check throws synchronously;
		// every later check reports through notifyError and returns.
		if (resultCallback == null) {
			LOG.error("[{}] {}", ResultCode.PARAM_RESULT_HANDLER.getCode(), ResultCode.PARAM_RESULT_HANDLER.defaultMessage());
			throw new IllegalArgumentException(ResultCode.PARAM_RESULT_HANDLER.defaultMessage());
		}

		if (context == null) {
			notifyError(resultCallback, ResultCode.PARAM_CONTEXT);
			return;
		}

		if (TextUtils.isEmpty(url)) {
			notifyError(resultCallback, ResultCode.PARAM_GW_URL);
			return;
		}

		try {
			// Parsed only to reject malformed syntax; the URL object is discarded and the original
			// string is what goes to CertTask.
			new URL(url);
		} catch (MalformedURLException e) {
			notifyError(resultCallback, ResultCode.PARAM_GW_URL);
			return;
		}

		if (TextUtils.isEmpty(vendorId)) {
			notifyError(resultCallback, ResultCode.PARAM_VENDOR_ID);
			return;
		}

		if (TextUtils.isEmpty(uid)) {
			notifyError(resultCallback, ResultCode.PARAM_UID);
			return;
		}

		// Only null is rejected, so an empty auth code passes, unlike vendorId and uid. serialNo
		// and appVersion are not checked.
		if (authCode == null) {
			notifyError(resultCallback, ResultCode.PARAM_AUTH_CODE);
			return;
		}

		try {
			// Any exception from init, including the RuntimeException from insertDefaultWebData,
			// becomes GENERAL_ERROR instead of reaching the caller.
			init(context);
		} catch (Exception e) {
			LOG.error("", e);
			notifyError(resultCallback, ResultCode.GENERAL_ERROR);
			return;
		}
		LOG.info("start new certOp: {}, {}, {}", uid, serialNo, appVersion);
		CertTask certTask = new CertTask(context, url, queryBeforeIssue, vendorId, uid, serialNo, appVersion, authCode, failureCallback, 1, resultCallback);

		// The operation continues on TaskExecutor after this method returns.
		TaskExecutor.execute(certTask);
	}

	/**
	 * 取得憑證相關資訊
	 *
	 * @param context 主程式context
	 * @param uid     ::CertOp 唯一識別碼
	 * @return 憑證資訊
	 */
	public static Map<String, String> getCertInfo(Context context, String uid) {
		// Unlike createCert, this method returns failures as an error map rather than sending them
		// to a callback.
		if (context == null)
			return errorMap(ResultCode.PARAM_CONTEXT);

		if (TextUtils.isEmpty(uid))
			return errorMap(ResultCode.PARAM_UID);

		try {
			init(context);
		} catch (Exception e) {
			LOG.error("", e);
			return errorMap(ResultCode.GENERAL_ERROR);
		}

		LOG.info("start certOp2. uid: {}", uid);

		CertRepository rep = new CertDatabase2(context);

		// CryptoException becomes GENERAL_ERROR and other exceptions propagate; the finally block
		// clears the repository on every path, including the early CERT_NOT_FOUND return.
		try {
			DeviceConfig dc = DeviceConfig.getInstance();

			// 查詢符合當前程式之使用中憑證
			List<Long> ids = rep.queryIds(dc.getComNo(), uid, CertStatus.ACTIVE);

			//判斷憑證可否使用
			if (ids == null || ids.isEmpty()) {
				LOG.info("沒有符合的憑證");
				return errorMap(ResultCode.CERT_NOT_FOUND);
			}

			// 載入憑證
			Cert cert = rep.load(ids.get(0));
			// Only the first matching id is loaded when several active certificates exist.
			// 回傳前確認密碼
			String keySet = CertHelper.changePin(cert.getKeySet(), cert.getKeyPwd(), uid);

			LOG.info("回傳前確認密碼成功");

			Map<String, String> resultMap = errorMap(ResultCode.OK);
			resultMap.put("keySet", keySet);
			// keyPwd reports uid, which is the value passed to changePin as its third argument
			// when keySet was produced.
			resultMap.put("keyPwd", uid);
			resultMap.put("certStatus", CertTask.stateCode(CertStatus.fromCode(cert.getStatus())));
			resultMap.put("ntb", CertDateFormat.format(cert.getNotBefore()));
			resultMap.put("nta", CertDateFormat.format(cert.getNotAfter()));

			return resultMap;
		} catch (CryptoException e) {
			return errorMap(ResultCode.GENERAL_ERROR);
		} finally {
			rep.clear();
		}

	}

}
