/*
 * Signs text for a web caller using per-ID key material held in KeyHolder objects, and drives
 * certificate issuance through CertManager. Holders are cached per idno in a concurrent map.
 * loadKey fills a holder from the device's stored certificate info while its serial number or PIN
 * is still empty, and storeKey writes a key set and password into it. sign parses a JSON request,
 * signs with the loaded holder and answers with a JSON result carrying seqno, code and desc.
 * startCaOperation loads the holder, then runs CertManager.createCert on the UI thread with two
 * inner callbacks that sign on request and store the issued keys.
 */
package ca;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.lorvino.local.R;
import com.lorvino.rhPortal.RHPortal;
import com.lorvino.rhPortal.RHPortalResources;

import cert.CertManager;
import cert.ErrorCallback;
import cert.FailureCallback;
import cert.ResultCallback;

import signing.KeyHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CaSignService
{

    /**
     * One holder per idno, shared by sign, startCaOperation and both callbacks; no entry is ever
     * removed here.
     */
    private ConcurrentHashMap<String, KeyHolder> keyCache;
    /**
     * Generic failure code used when no specific one is known; SignCallback parses it to an int.
     */
    private final String errorCode;
    /**
     * Filled lazily on the first errorMessage call.
     */
    private final HashMap<Integer, String> errorMessages;
    private RHPortal portal;
    private static final String TAG = "z0.e";

    public CaSignService()
    {
        this.errorMessages = new HashMap<Integer, String>();
        this.keyCache = new ConcurrentHashMap<String, KeyHolder>();
        this.errorCode = "9999";
        this.portal = RHPortalResources.getPortal();
    }

    /**
     * Returns the cached holder for idno, creating it on first use. A null or empty idno gets a
     * fresh holder that is not cached, so anything stored into it is lost after the call.
     */
    private KeyHolder getCachedKeyHolder(String idno)
    {
        if (TextUtils.isEmpty(idno))
        {
            return new KeyHolder();
        }
        KeyHolder keyHolder = keyCache.get(idno);
        if (keyHolder == null)
        {
            keyHolder = new KeyHolder();
            // putIfAbsent keeps a single holder per idno when two threads miss at once; the thread
            // that loses the race adopts the winner's holder, so both see the same key state.
            KeyHolder oldKeyHolder = keyCache.putIfAbsent(idno, keyHolder);
            if (oldKeyHolder != null)
            {
                keyHolder = oldKeyHolder;
            }
        }
        return keyHolder;
    }

    /**
     * Maps a native error code to its fixed message; a code without an entry comes back as its
     * decimal text, e.g. 12 gives "12".
     */
    private String errorMessage(int errCode)
    {
        if (errorMessages.size() == 0)
        {
            errorMessages.put(32769, "產生金鑰失敗");
            errorMessages.put(32770, "產生CSR失敗");
            errorMessages.put(32771, "載入金鑰檔失敗");
            errorMessages.put(32772, "簽章失敗");
            errorMessages.put(32773, "沒有簽章資料");
            errorMessages.put(32774, "匯入憑證失敗");
            errorMessages.put(32775, "沒有憑證資訊");
            errorMessages.put(32776, "沒有宣告記憶體");
            errorMessages.put(36865, "沒把twcajni.so放至assets");
            errorMessages.put(36866, "其他錯誤");
            errorMessages.put(36867, "寫入Jni檔失敗");
            errorMessages.put(36868, "載入Jni檔失敗");
            errorMessages.put(36869, "Jni檔沒找到");
        }
        String message = errorMessages.get(errCode);
        if (message == null)
        {
            message = Integer.toString(errCode);
        }
        return message;
    }

    /**
     * Returns the holder for idno. It asks CertManager for stored certificate info only while the
     * holder's serial number or PIN is empty; once both are set, later calls return the cached
     * holder with no lookup. On any failure the holder is returned as it was, possibly still
     * without a key.
     */
    synchronized private KeyHolder loadKey(String idno)
    {
        KeyHolder keyHolder = this.getCachedKeyHolder(idno);
        String sn = keyHolder.getSn();
        String pin = keyHolder.getPin();
        // Null and empty are treated alike so that the single isEmpty test below decides whether a
        // lookup is needed.
        if (sn == null)
        {
            sn = "";
        }
        if (pin == null)
        {
            pin = "";
        }
        if (TextUtils.isEmpty(sn) || TextUtils.isEmpty(pin))
        {
            try
            {
                // CertManager gets a dialog-themed context, so any UI it shows uses the alert
                // dialog style.
                ContextThemeWrapper context = new ContextThemeWrapper(this.portal, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                Map<String, String> result = CertManager.getCertInfo(context, idno);
                // "0000" is the success code; the keySet and keyPwd entries are then copied into
                // the cached holder by storeKey.
                if (result != null && "0000".equals(result.get("errCode")))
                {
                    try
                    {
                        String keySet = result.get("keySet");
                        String keyPwd = result.get("keyPwd");
                        // storeKey synchronizes on this same object, which this thread already
                        // holds, so the reentrant lock lets it proceed.
                        keyHolder = storeKey(idno, keySet, keyPwd);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    Logger.logErrorMessage(TAG, result.get("errCode"), " : ", result.get("errMsg"));
                }
            }
            catch (Exception ex)
            {
                Logger.logError(TAG, ex, "GenKey CAOperation JSONException");
                ex.printStackTrace();
                // Any exception from the lookup, including one thrown while logging a failed
                // result, ends in an error dialog instead of propagating.
                this.showErrorDialog(this.portal, "9999-嘗試自手機端讀取憑證資訊失敗");
            }
        }
        return keyHolder;
    }

    /**
     * Writes the key set and PIN into the cached holder for idno; if either is null the holder is
     * left unchanged and still returned.
     */
    synchronized private KeyHolder storeKey(String idno, String keySet, String pin)
    {
        KeyHolder keyHolder = this.getCachedKeyHolder(idno);
        if ((keySet != null) && (pin != null))
        {
            keyHolder.setKeyInfo(keySet, pin, idno);
        }
        return keyHolder;
    }

    /**
     * Shows a non-cancelable error dialog whose only button closes it with no further action.
     */
    private void showErrorDialog(RHPortal portal, String desc)
    {
        ContextThemeWrapper themedContext = new ContextThemeWrapper(portal, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(themedContext);
        dlgAlert.setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        dlgAlert.setTitle(R.string.error);
        dlgAlert.setMessage(desc);
        dlgAlert.setCancelable(false).create().show();
    }

    /**
     * Builds a failure response with the given seqno, code and desc and empty sn, signed and
     * base64 fields. If filling it throws, it retries with the generic code, shows an alert whose
     * button hides the remote web view, and schedules the progress dialog to close. The return
     * inside finally hands back the object in every case.
     */
    synchronized private JSONObject buildResult(String seqno, String code, String desc)
    {
        JSONObject result = new JSONObject();
        try
        {
            result.put("seqno", seqno);
            result.put("code", code);
            result.put("desc", desc);
            result.put("sn", "");
            result.put("signed", "");
            result.put("base64", "");
        }
        catch (JSONException ex)
        {
            try
            {
                result.put("seqno", seqno);
                result.put("code", this.errorCode);
                result.put("desc", "未知的錯誤!");
                result.put("sn", "");
                result.put("signed", "");
                result.put("base64", "");
                ex.printStackTrace();
                Logger.logError(TAG, ex, "GenKey signErrCallback JSONException");
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(portal, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
                builder.setTitle(R.string.alertPrompt).setMessage("簽章過程發生異常,無法回應!")
                        .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        portal.setRemoteWebViewVisibility(View.INVISIBLE, true);
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
                portal.getProgressDialog().dismissDelayed();
            }
            catch (Throwable jsonEx)
            {
            }
        }
        finally
        {
            return result;
        }
    }

    synchronized public JSONObject sign(String message)
    {
        JSONObject result = null;
        String text = "";
        String encodedText = "";
        // Kept outside the try so the catch can still echo the seqno; if parsing fails before
        // seqno is read, the error result carries an empty seqno.
        String seqno = "";
        try
        {
            final JSONObject args = new JSONObject(message);
            text = args.getString("tosign");
            seqno = args.getString("seqno");
            String signed = "";
            String method = args.getString("method");
            // loadKey runs only after tosign, seqno and method are read, so a request missing any
            // of them fails without touching the key cache.
            KeyHolder keyHolder = this.loadKey(args.getString("idno"));
            int code = 0;
            if ("P7".equals(method))
            {
                code = keyHolder.signPkcs7(text);
            }
            else
            {
                code = keyHolder.sign(text);
            }
            if (code == 0)
            {
                signed = keyHolder.getSigned();
                // NO_WRAP keeps the Base64 on one line, e.g. the text "abc" becomes "YWJj".
                encodedText = Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
                result = new JSONObject();
                result.put("seqno", seqno);
                result.put("code", "0000");
                result.put("desc", "簽章成功");
                result.put("sn", keyHolder.getSn());
                result.put("signed", signed);
                result.put("base64", encodedText);
                result.put("method", method);
                result.put("after", keyHolder.getNotAfter());
                result.put("before", keyHolder.getNotBefore());
            }
            else
            {
                // Example: a code of 7 with no table entry yields code "7" and a desc made of the
                // failure prefix followed by "7".
                result = this.buildResult(seqno, String.valueOf(code), "簽章失敗：" + this.errorMessage(code));
            }
        }
        catch (Exception ex)
        {
            try
            {
              // Reached for malformed JSON, a missing field or an exception while signing; the
              // code is always the generic "9999".
              result = this.buildResult(seqno, this.errorCode, "簽章失敗：" + ex.getMessage());
            }
            catch (Throwable jsonEx)
            {
            }
        }
        finally
        {
            return result;
        }
    }

    /**
     * 呼叫CertManager介面進行憑證作業, 完成後更新金鑰資訊並執行callback
     */
    public void startCaOperation(final String authCode, final String uid, final boolean queryBeforeIssue, final String url, String vendorId, final Runnable callback)
    {
        // 撈取原本的sn跟pin
        final KeyHolder keyHolder = this.loadKey(uid);
        // loadKey above runs on the calling thread; only the CertManager call is moved to the UI
        // thread.
        portal.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ContextThemeWrapper themedContext = new ContextThemeWrapper(portal, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                // The holder's current serial and PIN, which may still be null if loadKey found
                // nothing, are passed along with the two callbacks bound to this uid.
                CertManager.createCert(themedContext, url, queryBeforeIssue, vendorId, uid,
                        keyHolder.getSn(), keyHolder.getPin(), authCode, new SignCallback(uid), new KeyResultCallback(uid, callback));
            }
        });
    }

    /**
     * Receives the outcome of createCert. On "0000" it stores the returned keySet and keyPwd for
     * its idno, otherwise it logs the code and message. The caller's callback runs in both cases,
     * so it cannot assume the keys were stored.
     */
    class KeyResultCallback implements ResultCallback
    {

        private String idno;
        private Runnable callback;

        public KeyResultCallback(String idno, Runnable callback)
        {
            this.idno = idno;
            this.callback = callback;
        }

        @Override
        public void onResult(String errCode, String errMsg, Map<String, String> dataMap)
        {
            if ("0000".equals(errCode))
            {
                try
                {
                    // If dataMap lacks either entry, storeKey receives null and leaves the holder
                    // as it was.
                    String keySet = dataMap.get("keySet");
                    String keyPwd = dataMap.get("keyPwd");
                    storeKey(this.idno, keySet, keyPwd);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                Logger.logErrorMessage(TAG, errCode, " : ", errMsg);
            }
            // callback may be null, in which case only the key update happens.
            if (callback != null)
            {
                callback.run();
            }
        }
    }

    /**
     * Signs data on request during certificate issuance with the idno's loaded key and reports
     * through the given ErrorCallback: code 0 with "OK" and the signature on success, or the
     * signer's nonzero code on failure.
     */
    class SignCallback implements FailureCallback
    {
        private String idno;

        public SignCallback(String idno)
        {
            this.idno = idno;
        }

        @Override
        public void onFailure(String message, ErrorCallback callback)
        {
            // Starts at 9999 so an exception before sign returns reports the generic code; an
            // exception thrown after sign returned reports the code it returned.
            int code = Integer.parseInt(errorCode);
            try
            {
                KeyHolder keyHolder = loadKey(idno);
                code = keyHolder.sign(message);
                if (code == 0)
                {
                    callback.onError(0, "OK", keyHolder.getSigned());
                }
                else
                {
                    callback.onError(code, "簽章失敗!", null);
                }
            }
            catch (Exception ex)
            {
                Logger.logError(TAG, ex, "GenKey CAOperation onSign call JSONException");
                ex.printStackTrace();
                callback.onError(code, "Error", null);
            }
        }
    }
}
