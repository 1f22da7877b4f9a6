/*
 * Common contract for enums that expose an int code; AppKind and CertStatus implement it.
 */
package cert.model;

public interface CodedValue {
	public int getCode();
}
