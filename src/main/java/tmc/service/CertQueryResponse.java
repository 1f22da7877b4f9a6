/*
 * Reply to a certificate query. Its message is split into serial, type, PEM body and validity
 * dates as soon as the object is constructed.
 */
package tmc.service;

import java.text.ParseException;
import java.util.Date;

import util.CertDateFormat;

/**
 * 用戶端 API 同步回應, QueryCert
 * message format: n|serial|certType|pem|notBefore|notAfter
 *
 */
public class CertQueryResponse extends BaseResponse {

	public String hexSerial;

	public Integer certType;

	public String pem;

	public Date notBefore;

	public Date notAfter;

	public CertQueryResponse(ResultCode status, String message) throws ParseException {
		super(status, message);
		parseFields();
	}

	public final void parseFields() throws ParseException {
		// Non-OK replies and a null message leave every parsed field null.
		if (getStatus() != ResultCode.OK || getMessage() == null) {
			return;
		}
		// Missing trailing fields come back null, so decimalToHex and parseOptionalInt return null
		// for them. A non-numeric serial, type or first field throws ParseException.
		String[] part = ResponseParser.splitFields(getMessage(), 6);
		// the first field is only validated
		ResponseParser.parseOptionalInt(part[0]);
		// The serial arrives in decimal; for example, "10" becomes "0A".
		hexSerial = ResponseParser.decimalToHex(part[1]);
		certType = ResponseParser.parseOptionalInt(part[2]);
		pem = part[3];
		notBefore = CertDateFormat.parse(part[4]);
		notAfter = CertDateFormat.parse(part[5]);
	}

	/**
	 * @return 憑證PEM
	 */
	public String getPem() {
		return pem;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	public String getHexSerial() {
		return hexSerial;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public Integer getCertType() {
		return certType;
	}
}
