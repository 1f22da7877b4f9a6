/*
 * Catalogues result codes, each a four-digit code string, a user-facing message and a flag marking
 * messages with one %s placeholder. format and defaultMessage turn an entry into text, and
 * ResultException calls them to build its message.
 */
package cert2;

public enum ResultCode {

    OK("0000", "成功", false),
    GENERAL_ERROR("5001", "一般錯誤", false),
    CERT_NOT_FOUND("5010", "找不到指定憑證", false),
    CERT_FORMAT("5040", "憑證格式錯誤", false),
    GEN_KEY("5065", "產生金鑰失敗", false),
    USER_CANCEL("5070", "使用者按下\"取消\"按鈕", false),
    INVALID_PASSWORD("5071", "密碼錯誤", false),
    LOAD_KEY("5103", "讀取金鑰失敗", false),
    STORE_CERT("5110", "儲存憑證失敗", false),
    IMPORT_CERT("5111", "匯入憑證失敗", false),
    CHANGE_PIN("5121", "變更密碼失敗", false),
    GET_DEVICE_ID("5204", "取得deviceId發生錯誤", false),
    MGW_ERROR("5205", "呼叫MGW失敗，請確定網路連線是否正常", false),
    MGW_APPLY_CERT("5206", "呼叫MGW回傳失敗(ApplyCert: %s)", true),
    MGW_RENEW_CERT("5207", "呼叫MGW回傳失敗(ReNewCert: %s)", true),
    MGW_REPORT_CERT("5208", "呼叫MGW回傳失敗(CertInstallComplete: %s)", true),
    MGW_QUERY_CERT("5209", "呼叫MGW回傳失敗(QueryCert: %s)", true),
    MGW_GET_FN_STATUS("5210", "呼叫MGW回傳失敗(GetFnStatus: %s)", true),
    SIGNER_ERROR("5211", "呼叫簽章失敗(%s)", true),
    PARAM_GW_URL("5300", "缺少參數(gwUrl)", false),
    PARAM_IS_SHOW_CERT_INFO("5301", "缺少參數(isShowCertInfo)", false),
    PARAM_VENDOR_ID("5302", "缺少參數(vendorIdr)", false),
    PARAM_UID("5303", "缺少參數(uid)", false),
    PARAM_AUTH_CODE("5304", "缺少參數(authCode)", false),
    PARAM_SIGNER("5305", "缺少參數(signer)", false),
    PARAM_RESULT_HANDLER("5306", "缺少參數(resultHandler)", false),
    PARAM_CONTEXT("5307", "缺少參數(context)", false),
    PARAM_SN("5308", "缺少參數(sn)", false);

    public String code;
    public String message;
    /**
     * Set only on the five MGW reply entries 5206 to 5210 and on SIGNER_ERROR, whose messages each
     * contain one %s.
     */
    public boolean formatted;

    ResultCode(String code, String message, boolean formatted) {
        this.code = code;
        this.message = message;
        this.formatted = formatted;
    }

    public String getCode() {
        return code;
    }

    /**
     * Fills the placeholder only when formatted is set and otherwise ignores args:
     * MGW_QUERY_CERT.format("E1") puts E1 inside the parentheses, while OK.format("E1") returns
     * OK's message unchanged.
     */
    public String format(Object... args) {
        if (formatted) {
            return String.format(this.message, args);
        }
        return message;
    }

    /**
     * Substitutes an empty string, so SIGNER_ERROR yields its text with empty parentheses instead
     * of a literal %s.
     */
    public String defaultMessage() {
        if (formatted) {
            return String.format(message, "");
        }
        return message;
    }
}
