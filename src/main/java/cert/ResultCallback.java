/*
 * Gets errCode, errMsg and a result map, which is null from notifyError.
 */
package cert;

import java.util.Map;

/**
 * ::CertOp 回傳結果Callback
 */
public interface ResultCallback {
    void onResult(String errCode, String errMsg, Map<String, String> map);
}
