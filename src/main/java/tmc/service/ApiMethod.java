/*
 * Remote API operations, each carrying two endpoint path names.
 */
package tmc.service;

/**
 * localName 供一般請求使用, agentName 供帶 checkCode 的請求使用
 */
public enum ApiMethod {

	/**
	 * 取得憑證狀態
	 */
	GET_FN_STATUS_2("GetFnStatus2", "AgentGetFnStatus2"),

	/**
	 * 申請憑證
	 */
	APPLY_CERT("ApplyCert", "AgentApplyCert"),

	/**
	 * 換發憑證
	 */
	RENEW_CERT("ReNewCert", "AgentReNewCert"),

	/**
	 * 憑證安裝完成回報
	 */
	REPORT_CERT("CertInstallComplete", "AgentCertInstallComplete"),

	/**
	 * 依序號查詢憑證
	 */
	QUERY_CERT("QueryCert", "AgentQueryCert");

	/**
	 * Appended to the base URL by SignedHttpClient.request, which is the path used when a MAC key
	 * is configured.
	 */
	public String agentName;

	/**
	 * Appended to the base URL by HttpClient.request when no MAC key is set.
	 */
	public String localName;

	private ApiMethod(String localName, String agentName) {
		this.localName = localName;
		this.agentName = agentName;
	}

	public String getAgentName() {
		return agentName;
	}

	public String getLocalName() {
		return localName;
	}
}
