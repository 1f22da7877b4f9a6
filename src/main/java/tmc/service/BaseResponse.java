/*
 * Parsed reply holding a result code and the raw message text; the richer response types extend
 * it.
 */
package tmc.service;

/**
 * 用戶端 API 同步回應 format: code|message
 *
 */
public class BaseResponse {

	public ResultCode status;
	public String message;

	public BaseResponse() {
		super();
	}

	public BaseResponse(ResultCode code, String message) {
		super();
		status = code;
		this.message = message;
	}

	/**
	 * 去除PEM標頭尾、換行
	 */
	public String getCertificate() {
		// Only an OK reply's message is treated as a certificate; any other status yields null.
		if (getStatus() == ResultCode.OK) {
			return ResponseParser.stripPem(getMessage());
		}
		return null;
	}

	public ResultCode getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
