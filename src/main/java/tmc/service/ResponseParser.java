/*
 * Static helpers that turn pipe-delimited replies into fields, numbers and result codes, convert
 * serials between decimal and hex, and strip PEM armour. Malformed numbers surface as
 * ParseException with offset 0, not as NumberFormatException.
 */
package tmc.service;

import android.text.TextUtils;

import java.text.ParseException;

public class ResponseParser {


	public static String decimalToHex(String decimal) throws ParseException {
		if (TextUtils.isEmpty(decimal)) {
			return decimal;
		}
		try {
			long value = Long.valueOf(decimal);
			// The result is uppercase and padded to an even length: "255" gives "FF", and "10"
			// gives "A", then "0A". Null or empty input is returned unchanged.
			String s = Long.toHexString(value).toUpperCase();
			if (s.length() % 2 != 0) {
				s = "0" + s;
			}
			return s;
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid number", 0);
		}
	}

	/**
	 * 以 '|' 分割成最多 limit 個欄位, 不足的欄位為 null
	 */
	public static String[] splitFields(String baseFieldsData, int limit) {
		// baseFieldsData must not be null. A positive limit keeps trailing empty fields and leaves
		// any extra '|' inside the last field; for example, "a|b" with limit 4 gives a, b, null,
		// null.
		String[] fields = baseFieldsData.split("\\|", limit);

		// 检查数组是否小于limit
		if (fields.length < limit) {
			// 创建新的数组来存放结果
			String[] newFields = new String[limit];
			// 复制已有的欄位
			for (int i = 0; i < fields.length; i++) {
				newFields[i] = fields[i];
			}

			// 返回扩展后的数组
			return newFields;
		}

		// 返回原始数组
		return fields;
	}

	public static String hexToDecimal(String s) throws ParseException {
		if (TextUtils.isEmpty(s)) {
			return s;
		}
		try {
			// "0A" gives "10". Hex beyond the signed long range throws ParseException.
			long value = Long.valueOf(s, 16);
			return Long.toString(value);
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid number", 0);
		}
	}

	/**
	 * 一般同步回應format: code|message|...
	 * 至少需有兩個欄位, 不足 limit 的欄位為 null
	 */
	public static String[] splitResponse(String baseResponseString, int limit) throws ParseException {
		String[] fields = baseResponseString.split("\\|", limit);
		// An input without '|', including the empty string, yields one field and is rejected.
		if (fields.length < 2) {
			throw new ParseException("Invalid response: " + baseResponseString, 0);
		}
		// 检查数组是否小于limit
		if (fields.length < limit) {
			// 创建新的数组来存放结果
			String[] newFields = new String[limit];
			// 复制已有的欄位
			for (int i = 0; i < fields.length; i++) {
				newFields[i] = fields[i];
			}

			// 返回扩展后的数组
			return newFields;

		}
		return fields;
	}

	public static ResultCode parseResultCode(String code) throws ParseException {
		int i = parseResultNumber(code);
		ResultCode status = ResultCode.fromCode(i);
		if (status == null) {
			throw new ParseException("unexpected code: " + i, 0);
		}
		return status;
	}

	public static int parseResultNumber(String code) throws ParseException {
		if (TextUtils.isEmpty(code)) {
			throw new ParseException("Invalid response, missing number", 0);
		}
		try {
			// Accepts a sign, so "-1" parses and later maps to SYSTEM_ERROR; surrounding spaces
			// are rejected.
			return Integer.valueOf(code);
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid response", 0);
		}
	}

	public static Integer parseOptionalInt(String s) throws ParseException {
		if (TextUtils.isEmpty(s)) {
			return null;
		}
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid response", 0);
		}
	}

	/**
	 * 去除PEM標頭尾、換行
	 */
	public static String stripPem(String pem) {
		if (pem == null) {
			return null;
		}
		// Drops markers such as "-----BEGIN CERTIFICATE-----" and all whitespace, leaving the
		// base64 body on one line.
		return pem.replaceAll("-----[A-Za-z ]+-----", "").replaceAll("\\s", "");
	}

}
