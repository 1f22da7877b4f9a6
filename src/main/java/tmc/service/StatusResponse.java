/*
 * Status reply carrying a two-character state in the message, plus the certificate's common name,
 * key length and certificate data.
 */
package tmc.service;

/**
 * 用戶端 API 同步回應, GetFnStatus2
 * format: code|message|n|n|commonName|n|keyLength|data
 *
 */
public class StatusResponse extends BaseResponse {

	public Integer keyLength;

	public String commonName;

	public String data;

	public StatusResponse() {
		super();
	}

	public StatusResponse(ResultCode status, String message, //
			Integer numFields, Integer code, String commonName, Integer reserve1, Integer keyLength, String data) {
		super(status, message);
		// Stored upper-cased; null stays null.
		this.commonName = commonName != null ? commonName.toUpperCase() : null;
		this.keyLength = keyLength;
		this.data = data;
	}

	/**
	 * @return 兩字元的憑證狀態, 由回應的 message 欄位帶回
	 */
	public String getFnStatus() {
		return getMessage();
	}

	public Integer getKeyLength() {
		return keyLength;
	}

	/**
	 * 去除PEM標頭尾、換行
	 */
	public String getCertificateBody() {
		// Returns the data only for an OK reply, with PEM markers and whitespace removed.
		if (getStatus() == ResultCode.OK) {
			return ResponseParser.stripPem(data);
		}
		return null;
	}

	/**
	 * @return commonName 轉大寫
	 */
	public String getCommonName() {
		return commonName;
	}

}
