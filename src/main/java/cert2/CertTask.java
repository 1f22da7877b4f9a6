/*
 * Checks or queries a user's certificate with a mobile gateway, applies for or renews it when
 * needed, keeps keys and certificates in a local store, and delivers the outcome to a
 * ResultCallback on a TaskExecutor thread. run validates its input and dispatches by mode to
 * dialog flows (1), silent flows (3) or a remote status lookup (4). The check and query flows
 * merge the getFnStatus and queryCert answers into one CertStatus, then either post a result or
 * enter runApplyCert. runApplyCert walks NO_KEY, NO_INSTALL and DONE in order, so a run that
 * stopped after one step can resume at the next. Renewal blocks on a SignTask.
 */
package cert2;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import app.certstore.CertDatabase2;
import app.certstore.CertRepository;
import app.certstore.StoreException;
import codec.Base64Codec;
import cert.FailureCallback;
import cert.ResultCallback;
import cert.model.CacheMode;
import cert.model.CertStatus;
import cert.model.TwidKind;
import crypto.CryptoException;
import entity.Cert;
import entity.CertEntityEditor;
import entity.CertIdentity;
import util.CertDateFormat;
import util.DialogHelper;
import util.PrefsReader;
import util.TaskExecutor;
import pki.cert.CertHelper;
import pki.cert.CertInfo;
import pki.cert.CsrResult;
import tmc.service.BaseResponse;
import tmc.service.CacheKey;
import tmc.service.CertQueryResponse;
import tmc.service.ResponseCache;
import tmc.service.StatusResponse;
import tmc.service.TmcService;
import logapi.Logger;
import logapi.LoggerFactory;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static cert.model.CertStatus.ACTIVE;
import static cert.model.CertStatus.APPLIED;
import static cert.model.CertStatus.EXPIRED;
import static cert.model.CertStatus.EXPIRING;
import static cert.model.CertStatus.NOCERT;
import static cert.model.CertStatus.REVOKED;
import static cert2.InstallStatus.DONE;
import static cert2.InstallStatus.NO_INSTALL;
import static cert2.InstallStatus.NO_KEY;

/**
 * Each instance carries one whole request in public fields. progressDialog and failMessageKey are
 * mutable state that the flow methods share while run executes.
 */
public class CertTask implements Runnable {

    public static final Logger LOG = LoggerFactory.getLogger(CertTask.class);

    public Context context;
    /**
     * In modes 1 and 3 this picks the query flow over the check flow; mode 4 ignores it.
     */
    public boolean queryOnly;

    public String vendorId;
    public String uid;
    /**
     * Upper-cased by the constructor, or null when empty. It is compared with the gateway's common
     * name and with stored serials, and renewal cannot proceed without it.
     */
    public String serialNo;
    public String certType;
    /**
     * Only the renewal path of downloadCert uses this, through SignTask; a null signer there fails
     * with PARAM_SIGNER.
     */
    public FailureCallback signer;

    /**
     * Mode 1 shows dialogs, 3 runs silently and 4 only reports remote status. postErrorResult also
     * reads this to suppress the failure dialog in modes 3 and 4.
     */
    public int mode;
    /**
     * A null callback means no result is delivered at all; the posted Runnables read it through
     * getCallback when they run.
     */
    public ResultCallback callback;

    public CertRepository certStore;
    public ResponseCache cache;
    /**
     * Stays null when the constructor is given an empty url.
     */
    public TmcService mgwApi;
    public DeviceConfig config;
    /**
     * showProgress and dismissProgress share this so that consecutive flow steps reuse one dialog
     * instead of stacking several.
     */
    public Dialog progressDialog;

    /**
     * postErrorResult uses this resource key for its failure dialog. runApplyCert switches it to
     * the apply or renew text, so any error raised after that point is reported as an apply or
     * renew failure.
     */
    public String failMessageKey = "tmc_dialog_message_check_failed";

    public CertTask(
            Context context, String url, boolean queryOnly, String vendorId, String uid, String serialNo,
            String certType, String authCode, FailureCallback signer, int mode, ResultCallback callback) {

        this.context = context;
        this.queryOnly = queryOnly;
        this.vendorId = vendorId;
        this.uid = uid;
        // Because of this upper-casing, every later equals check of serialNo against stored
        // serials or the common name compares the upper-case form, and equals is case-sensitive.
        this.serialNo = TextUtils.isEmpty(serialNo) ? null : serialNo.toUpperCase();
        this.certType = TextUtils.isEmpty(certType) ? null : certType;
        this.signer = signer;
        this.mode = mode;
        this.callback = callback;

        this.cache = ResponseCache.getInstance();
        this.config = DeviceConfig.getInstance();
        // Each task opens its own store; run's finally clears it after every outcome.
        this.certStore = new CertDatabase2(context);

        // With an empty url, mgwApi stays null. The first gateway call then throws
        // NullPointerException, which run catches as a RuntimeException and reports as
        // GENERAL_ERROR.
        if (!TextUtils.isEmpty(url)) {
            // Only an agent gateway receives the authCode; otherwise authCode is unused.
            mgwApi = (config.isAgentGateway() ? new TmcService(url, authCode) : new TmcService(url));
        }
    }

    @Override
    public void run() {

        try {
            // Only the IOException and RuntimeException handlers set this. They fall through to
            // the single postError after the inner try, while every other handler posts and
            // returns on its own.
            ResultCode code;

            try {
                // Both parameters are validated before any store or gateway access.
                if (context == null) {
                    postError(ResultCode.PARAM_CONTEXT);
                    return;
                }

                if (uid == null) {
                    postError(ResultCode.PARAM_UID);
                    return;
                }

                // A mode other than 1, 3 or 4 matches no case and returns without posting any
                // result.
                switch (mode) {
                    // with UI
                    case 1: {
                        if (queryOnly) {
                            queryCert();
                        } else {
                            checkCert();
                        }
                        break;
                    }
                    // without UI
                    case 3: {
                        if (queryOnly) {
                            queryCertNoUi();
                        } else {
                            checkCertNoUi();
                        }
                        break;
                    }
                    // remote status only
                    case 4: {
                        queryCertRemote();
                        break;
                    }
                }
                // Each flow posts its own result, so a normal return must not reach the postError
                // below.
                return;

            } catch (IOException e) {
                LOG.error("連接Mobile Gateway失敗", e);
                code = ResultCode.MGW_ERROR;
            } catch (ResultException e) {
                LOG.warn("執行過程發生錯誤", e);
                postException(e);
                return;
            } catch (ResultCodeException e) {
                LOG.warn("回呼簽章錯誤", e);
                postErrorResult(e.getCode(), e.getMessage());
                return;
            } catch (RuntimeException e) {
                LOG.warn("執行過程發生未預期錯誤", e);
                code = ResultCode.GENERAL_ERROR;
            } catch (InterruptedException e) {
                LOG.warn("Task interrupted", e);
                postError(ResultCode.GENERAL_ERROR);
                // Restores the interrupt flag, which catching the exception cleared, so callers
                // further up can still see it.
                Thread.currentThread().interrupt();
                return;
            }

            postError(code);
        } finally {
            // Runs on every path, including early returns and thrown flows, so a progress dialog
            // left open is always closed and the store is cleared.
            dismissProgress();
            certStore.clear();
        }
    }

    public final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public final void showProgress() throws InterruptedException {
        // A new dialog is created only when none is showing, so a call from checkCert followed by
        // one from runApplyCert shows a single dialog.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = DialogHelper.showProgressDialog(context);
        }
    }

    /**
     * This is the check flow with dialogs. An ACTIVE answer from queryCert posts the stored
     * certificate immediately; otherwise getFnStatus supplies the state, the apply step and the
     * common name, and the user is asked whether to apply or renew.
     */
    public final void checkCert() throws ResultException, IOException, InterruptedException {

        LOG.info("檢核憑證");

        String deviceType = config.getDeviceType();
        // The stored device id is sent as the token in every gateway call of this flow.
        String token = certStore.getDeviceId(config.getComNo(), uid);

        Date notBefore = null, notAfter = null;

        showProgress();

        // An APPLIED record, or a temp key found by a lookup with no key id, means an earlier
        // apply stopped part way. queryCert is then skipped, so getFnStatus supplies the step to
        // resume from.
        boolean previousInterrupted = !certStore.queryIds(config.getComNo(), uid, APPLIED).isEmpty() || certStore.getTempKey(
                config.getWebSn(), config.getComNo(), uid, null) != null;

        LOG.verbose("前次中斷: {}", previousInterrupted);

        CertStatus certState = null;
        InstallStatus applyStep = null;
        String cn = null;

        if (!previousInterrupted && !TextUtils.isEmpty(serialNo)) {

            boolean query = true;
            // queryCert is used only when no ACTIVE certificate is stored or when the first stored
            // one has the requested serial. A different stored serial forces the getFnStatus path.
            List<Long> ids = certStore.queryIds(config.getComNo(), uid, ACTIVE);
            if (!ids.isEmpty()) {
                Cert existCert = certStore.load(ids.get(0));
                query = existCert.getSerialNo().equals(serialNo);
            }

            LOG.verbose("使用queryCert: {}", query);

            if (query) {
                try {
                    CertQueryResponse response = checkResult(
                            mgwApi.queryCert(uid, deviceType, token, vendorId, serialNo), ResultCode.MGW_QUERY_CERT);
                    // toCertState returns null for any code other than 0, 20, 30 or 31. certState
                    // then stays null, so getFnStatus runs below and overwrites the NO_KEY step
                    // set here.
                    certState = toCertState(response.getCertType());
                    if (certState == ACTIVE) {
                        dismissProgress();
                        postLocalCertResult(certState, response.getNotBefore(), response.getNotAfter(), response.getHexSerial());
                        return;
                    }
                    // Any non-ACTIVE queryCert answer starts the apply at key generation. Its
                    // dates are kept for the EXPIRING prompt and the posted result.
                    applyStep = NO_KEY;
                    notBefore = response.getNotBefore();
                    notAfter = response.getNotAfter();
                } catch (ParseException e) {
                    throw new ResultException(ResultCode.MGW_QUERY_CERT, e);
                }
            }
        }

        boolean goodSerialNo = false;

        if (certState == null) {
            try {
                StatusResponse fnStatus = checkResult(
                        mgwApi.getFnStatus(uid, deviceType, token, vendorId, certType, serialNo), ResultCode.MGW_GET_FN_STATUS);
                certState = parseCertState(fnStatus.getFnStatus());
                applyStep = parseApplyStep(fnStatus.getFnStatus());
                cn = fnStatus.getCommonName();
                // True when the gateway names a different certificate than the one requested and
                // that certificate is ACTIVE, or EXPIRING with a NO_KEY step (&& binds before ||).
                // Example: serialNo "A1", cn "B2" and status "00" give ACTIVE and true; a cn equal
                // to "A1" gives false.
                if (cn != null && (serialNo == null || !serialNo.equals(cn))) {
                    goodSerialNo = (certState == ACTIVE || certState == EXPIRING && applyStep == NO_KEY);
                } else {
                    goodSerialNo = false;
                }
            } catch (ParseException e) {
                throw new ResultException(ResultCode.MGW_GET_FN_STATUS, e);
            }
        }

        // Closed before any confirm prompt; runApplyCert opens it again when it runs with UI.
        dismissProgress();

        if (goodSerialNo) {
            LOG.debug("用戶沒有最新憑證，以申請憑證流程回傳: {}, {}", serialNo, cn);
            // Entering at DONE skips key generation and import. runApplyCert then looks up the
            // certificate named by cn and returns it without asking the user.
            runApplyCert(false, false, InstallStatus.DONE, cn);
            return;
        }

        LOG.info("詢問是否進入申請流程, state: {}", certState);
        boolean gotoApply = false;
        // ACTIVE and APPLIED match no case here, so gotoApply stays false for them.
        switch (certState) {
            case NOCERT: // no break;
            case REVOKED: {
                gotoApply = DialogHelper.showConfirm(this.context,
                        PrefsReader.getString(this.context, "tmc_dialog_button_apply"),
                        PrefsReader.getFormattedString(this.context, "tmc_dialog_message_check_cert_no", uid));
                break;
            }
            case EXPIRED: {
                gotoApply = DialogHelper.showConfirm(this.context,
                        PrefsReader.getString(this.context, "tmc_dialog_button_apply"),
                        PrefsReader.getFormattedString(this.context, "tmc_dialog_message_query_cert_expired", uid));
                break;
            }
            case EXPIRING: {
                // A null formatted date becomes an empty string so the message template still
                // receives its second argument.
                String notAfterText = CertDateFormat.format(notAfter);
                if (notAfterText == null) {
                    notAfterText = "";
                }
                gotoApply = DialogHelper.showConfirm(this.context,
                        PrefsReader.getString(this.context, "tmc_dialog_button_renew"),
                        PrefsReader.getFormattedString(this.context, "tmc_dialog_message_check_cert_expiring", uid, notAfterText));
                break;
            }
        }

        LOG.verbose("進入申請流程: {}", gotoApply);
        if (gotoApply) {
            LOG.trace("開始申請憑證流程: {}, {}, {}", certState, serialNo, certType);
            // Renewal is chosen only for EXPIRING. The step taken from queryCert or getFnStatus
            // decides where runApplyCert starts.
            runApplyCert(certState == EXPIRING, true, applyStep, cn);
        } else {
            // Only ACTIVE returns the stored certificate. Declining any other state posts with
            // userCancel true, which becomes USER_CANCEL. When cn is present it is preferred over
            // the requested serial.
            if (certState == ACTIVE) {
                postLocalCertResult(certState, notBefore, notAfter, cn == null ? serialNo : cn);
            } else if (certState == EXPIRING) {
                postDatedResult(true, certState, notBefore, notAfter, cn == null ? serialNo : cn);
            } else {
                postStateResult(true, certState);
            }
        }
    }

    /**
     * This is the query flow with dialogs. getFnStatus always runs first and supplies the apply
     * step, the common name and goodSerialNo. When a serial was given, queryCert then replaces the
     * state and supplies the dates and the text shown for an ACTIVE certificate.
     */
    public final void queryCert() throws ResultException, IOException, InterruptedException {

        LOG.info("查詢憑證");

        String deviceType = config.getDeviceType();
        String token = certStore.getDeviceId(config.getComNo(), uid);

        Date notBefore = null, notAfter = null;

        showProgress();

        CertStatus certState;
        CertStatus fnCertState;
        InstallStatus applyStep;
        String cn;
        boolean goodSerialNo = false;
        try {
            StatusResponse fnStatus = checkResult(
                    mgwApi.getFnStatus(uid, deviceType, token, vendorId, certType, serialNo), ResultCode.MGW_GET_FN_STATUS);
            applyStep = parseApplyStep(fnStatus.getFnStatus());
            cn = fnStatus.getCommonName();
            certState = parseCertState(fnStatus.getFnStatus());
            // Only used in the log line written before applying, since certState is overwritten by
            // the queryCert answer below.
            fnCertState = certState;
            LOG.verbose("FnStatus憑證狀態: {}", certState);
            if (cn != null && (serialNo == null || !serialNo.equals(cn))) {
                goodSerialNo = (certState == ACTIVE || certState == EXPIRING && applyStep == NO_KEY);
            } else {
                goodSerialNo = false;
            }
        } catch (ParseException e) {
            throw new ResultException(ResultCode.MGW_GET_FN_STATUS, e);
        }

        String certMessage = null;
        if (!TextUtils.isEmpty(serialNo)) {
            try {
                CertQueryResponse response = checkResult(
                        mgwApi.queryCert(uid, deviceType, token, vendorId, serialNo), ResultCode.MGW_QUERY_CERT);
                certState = toCertState(response.getCertType());
                certMessage = buildCertMessage(response);
                notBefore = response.getNotBefore();
                notAfter = response.getNotAfter();
            } catch (ParseException e) {
                throw new ResultException(ResultCode.MGW_QUERY_CERT, e);
            }
            // An unknown queryCert code maps to null and is treated as NOCERT. Without a serial
            // the state is NOCERT regardless of what getFnStatus returned.
            if (certState == null) {
                certState = NOCERT;
            }
        } else {
            certState = NOCERT;
        }

        dismissProgress();

        LOG.info("詢問是否進入申請流程(CertInfo), state: {}", certState);
        boolean gotoApply = false;
        switch (certState) {
            case NOCERT: // no break;
            case REVOKED: {
                gotoApply = DialogHelper.showConfirm(this.context,
                        PrefsReader.getString(this.context, "tmc_dialog_button_apply"),
                        PrefsReader.getFormattedString(this.context, "tmc_dialog_message_query_cert_no", uid));
                break;
            }
            case EXPIRED: {
                gotoApply = DialogHelper.showConfirm(this.context,
                        PrefsReader.getString(this.context, "tmc_dialog_button_apply"),
                        PrefsReader.getFormattedString(this.context, "tmc_dialog_message_query_cert_expired", uid));
                break;
            }
            case EXPIRING: {
                String notAfterText = CertDateFormat.format(notAfter);
                if (notAfterText == null) {
                    notAfterText = "";
                }
                gotoApply = DialogHelper.showConfirm(this.context,
                        PrefsReader.getString(this.context, "tmc_dialog_button_renew"),
                        PrefsReader.getFormattedString(this.context, "tmc_dialog_message_query_cert_expiring", uid, notAfterText));
                break;
            }
            // ACTIVE only displays the certificate details. gotoApply stays false, so the stored
            // certificate is posted below.
            case ACTIVE: {
                DialogHelper.showMessage(this.context,
                        PrefsReader.getString(this.context, "tmc_dialog_message_query_cert_info"), certMessage);
            }
        }

        LOG.verbose("進入申請流程: {}", gotoApply);
        if (gotoApply) {
            // Entering at DONE returns the certificate that getFnStatus named instead of
            // generating a new key.
            if (goodSerialNo) { // 取用FnStatus回傳的狀態為主
                LOG.debug("用戶沒有最新憑證，以申請憑證流程回傳: {}, {}", serialNo, cn);
                runApplyCert(certState == EXPIRING, true, InstallStatus.DONE, cn);
                return;
            }
            LOG.trace("開始申請憑證流程: {}, {}, {}", fnCertState, serialNo, certType);
            runApplyCert(certState == EXPIRING, true, applyStep, cn);
        } else {
            // Here the requested serialNo is used, not cn. Declining a non-ACTIVE state posts
            // USER_CANCEL together with the queryCert dates.
            if (certState == ACTIVE) {
                postLocalCertResult(certState, notBefore, notAfter, serialNo);
            } else {
                postDatedResult(true, certState, notBefore, notAfter, serialNo);
            }
        }
    }

    /**
     * Makes the same decision as checkCert but shows no progress or confirm dialogs. Every state
     * in the switch below enters runApplyCert as if the user had confirmed, with withUi false.
     */
    public final void checkCertNoUi() throws ResultException, IOException, InterruptedException {
        LOG.info("檢核憑證(無UI)");

        final String deviceType = config.getDeviceType();
        final String token = certStore.getDeviceId(config.getComNo(), uid);

        Date notBefore = null, notAfter = null;

        boolean previousInterrupted = !certStore.queryIds(config.getComNo(), uid, APPLIED).isEmpty() || certStore.getTempKey(
                config.getWebSn(), config.getComNo(), uid, null) != null;

        LOG.verbose("前次中斷: {}", previousInterrupted);

        CertStatus certState = null;
        InstallStatus applyStep = null;
        String cn = null;

        if (!previousInterrupted && !TextUtils.isEmpty(serialNo)) {

            boolean query = true;
            List<Long> ids = certStore.queryIds(config.getComNo(), uid, ACTIVE);
            if (!ids.isEmpty()) {
                Cert existCert = certStore.load(ids.get(0));
                query = existCert.getSerialNo().equals(serialNo);
            }

            LOG.verbose("使用queryCert: {}", query);

            if (query) {
                try {
                    CertQueryResponse response = checkResult(
                            mgwApi.queryCert(uid, deviceType, token, vendorId, serialNo), ResultCode.MGW_QUERY_CERT);
                    certState = toCertState(response.getCertType());
                    if (certState == ACTIVE) {
                        postLocalCertResult(certState, response.getNotBefore(), response.getNotAfter(), response.getHexSerial());
                        return;
                    }
                    applyStep = NO_KEY;
                    notBefore = response.getNotBefore();
                    notAfter = response.getNotAfter();
                } catch (ParseException e) {
                    throw new ResultException(ResultCode.MGW_QUERY_CERT, e);
                }
            }
        }

        boolean goodSerialNo = false;

        if (certState == null) {
            try {
                StatusResponse fnStatus = checkResult(
                        mgwApi.getFnStatus(uid, deviceType, token, vendorId, certType, serialNo), ResultCode.MGW_GET_FN_STATUS);
                certState = parseCertState(fnStatus.getFnStatus());
                applyStep = parseApplyStep(fnStatus.getFnStatus());
                cn = fnStatus.getCommonName();
                if (cn != null && (serialNo == null || !serialNo.equals(cn))) {
                    goodSerialNo = (certState == ACTIVE || certState == EXPIRING && applyStep == NO_KEY);
                } else {
                    goodSerialNo = false;
                }
            } catch (ParseException e) {
                throw new ResultException(ResultCode.MGW_GET_FN_STATUS, e);
            }
        }

        // Unlike checkCert, this branch is reached without any dialog having been shown, so the
        // certificate named by cn is returned silently.
        if (goodSerialNo) {
            LOG.debug("用戶沒有最新憑證，以申請憑證流程回傳: {}, {}", serialNo, cn);
            runApplyCert(false, false, InstallStatus.DONE, cn);
            return;
        }

        LOG.info("詢問是否進入申請流程, state: {}", certState);
        boolean gotoApply = false;
        // NOCERT, REVOKED, EXPIRED and EXPIRING all apply automatically; ACTIVE falls through to
        // the result branch below.
        switch (certState) {
            case NOCERT:
            case REVOKED:
            case EXPIRED:
            case EXPIRING:
                gotoApply = true;
                break;
        }

        LOG.verbose("進入申請流程: {}", gotoApply);
        if (gotoApply) {
            LOG.trace("開始申請憑證流程: {}, {}, {}", certState, serialNo, certType);
            runApplyCert(certState == EXPIRING, false, applyStep, cn);
        } else {
            if (certState == ACTIVE) {
                postLocalCertResult(certState, notBefore, notAfter, cn == null ? serialNo : cn);
            } else if (certState == EXPIRING) {
                postDatedResult(true, certState, notBefore, notAfter, cn == null ? serialNo : cn);
            } else {
                postStateResult(true, certState);
            }
        }
    }

    /**
     * Resolves the state exactly as queryCert does but without dialogs. Any state other than
     * ACTIVE starts runApplyCert with withUi false.
     */
    public final void queryCertNoUi() throws ResultException, IOException, InterruptedException {

        LOG.info("查詢憑證(無UI)");

        final String deviceType = config.getDeviceType();
        final String token = certStore.getDeviceId(config.getComNo(), uid);

        Date notBefore = null, notAfter = null;

        CertStatus certState;
        CertStatus fnCertState;
        InstallStatus applyStep;
        String cn;
        boolean goodSerialNo = false;
        try {
            StatusResponse fnStatus = checkResult(
                    mgwApi.getFnStatus(uid, deviceType, token, vendorId, certType, serialNo), ResultCode.MGW_GET_FN_STATUS);
            applyStep = parseApplyStep(fnStatus.getFnStatus());
            cn = fnStatus.getCommonName();
            certState = parseCertState(fnStatus.getFnStatus());
            fnCertState = certState;
            LOG.verbose("FnStatus憑證狀態: {}", certState);
            if (cn != null && (serialNo == null || !serialNo.equals(cn))) {
                goodSerialNo = (certState == ACTIVE || certState == EXPIRING && applyStep == NO_KEY);
            } else {
                goodSerialNo = false;
            }
        } catch (ParseException e) {
            throw new ResultException(ResultCode.MGW_GET_FN_STATUS, e);
        }

        if (!TextUtils.isEmpty(serialNo)) {
            try {
                CertQueryResponse response = checkResult(
                        mgwApi.queryCert(uid, deviceType, token, vendorId, serialNo), ResultCode.MGW_QUERY_CERT);
                certState = toCertState(response.getCertType());
                buildCertMessage(response);
                notBefore = response.getNotBefore();
                notAfter = response.getNotAfter();
            } catch (ParseException e) {
                throw new ResultException(ResultCode.MGW_QUERY_CERT, e);
            }
            if (certState == null) {
                certState = NOCERT;
            }
        } else {
            certState = NOCERT;
        }

        LOG.info("詢問是否進入申請流程(CertInfo), state: {}", certState);
        boolean gotoApply = false;
        // The same four states trigger an automatic apply here as in checkCertNoUi.
        switch (certState) {
            case NOCERT:
            case REVOKED:
            case EXPIRED:
            case EXPIRING:
                gotoApply = true;
                break;
            case ACTIVE: // no break;
            default:
                break;
        }

        LOG.verbose("進入申請流程: {}", gotoApply);
        if (gotoApply) {
            if (goodSerialNo) { // 取用FnStatus回傳的狀態為主
                LOG.debug("用戶沒有最新憑證，以申請憑證流程回傳: {}, {}", serialNo, cn);
                runApplyCert(certState == EXPIRING, false, InstallStatus.DONE, cn);
                return;
            }
            LOG.trace("開始申請憑證流程: {}, {}, {}", fnCertState, serialNo, certType);
            runApplyCert(certState == EXPIRING, false, applyStep, cn);
        } else {
            if (certState == ACTIVE) {
                // An ACTIVE certificate is returned from the store by the requested serial. Any
                // other state that does not apply posts USER_CANCEL with the queryCert dates.
                postLocalCertResult(certState, notBefore, notAfter, serialNo);
            } else {
                postDatedResult(true, certState, notBefore, notAfter, serialNo);
            }
        }
    }

    /**
     * Uses only getFnStatus, with no dialogs and no key handling. ACTIVE and EXPIRING map to their
     * UserStatus values and every other state, including NOCERT, maps to S03_NOVALID. Example:
     * status "01" parses as EXPIRING and posts S02_EXPIERING.
     */
    public final void queryCertRemote() throws ResultException, IOException {

        LOG.info("查詢憑證(遠端)");

        final String deviceType = config.getDeviceType();
        final String token = certStore.getDeviceId(config.getComNo(), uid);

        CertStatus certState;
        try {
            StatusResponse fnStatus = checkResult(
                    mgwApi.getFnStatus(uid, deviceType, token, vendorId, certType, serialNo), ResultCode.MGW_GET_FN_STATUS);
            certState = parseCertState(fnStatus.getFnStatus());
            LOG.verbose("FnStatus憑證狀態: {}", certState);
        } catch (ParseException e) {
            throw new ResultException(ResultCode.MGW_GET_FN_STATUS, e);
        }

        UserStatus status;
        switch (certState) {
            case ACTIVE:
                status = UserStatus.S01_ACTIVE;
                break;
            case EXPIRING:
                status = UserStatus.S02_EXPIERING;
                break;
            default:
                status = UserStatus.S03_NOVALID;
        }

        postUserStatus(status);
    }

    /**
     * Runs the apply steps in order, starting at applyStep. NO_KEY makes a key pair and CSR, saves
     * them as a temp key and downloads a certificate. NO_INSTALL imports the certificate with its
     * matching temp key as an APPLIED record and reports it. DONE only locates the stored
     * certificate. Finally, the certificate is marked ACTIVE and its key set is posted, protected
     * by uid. Here serialNo is the certificate to look up when nothing was imported; it shadows
     * the task field.
     */
    public final void runApplyCert(boolean willRenew, boolean withUi, InstallStatus applyStep, String serialNo) throws
            ResultException, IOException, InterruptedException {

        InstallStatus step = applyStep;

        LOG.trace("runApplyCert: {}, {}, {}, {}", willRenew, withUi, applyStep, serialNo);

        // Set before any step so every failure from here on shows the apply or renew failure text.
        failMessageKey = willRenew ? "tmc_dialog_message_renew_failed" : "tmc_dialog_message_apply_failed";

        if (withUi) {
            showProgress();
        }

        try {
            String deviceType = config.getDeviceType();
            String token = certStore.getDeviceId(config.getComNo(), uid);
            // This StatusResponse is cached per user, token and vendor and may be null. When
            // present, it can supply both the key length and the certificate body.
            StatusResponse st = cache.get(new CacheKey(uid, token, vendorId));

            LOG.info("申請憑證: {}", uid);

            String certPem = null;
            if (step == NO_KEY) {
                LOG.info("申請憑證進入點: 需CSR");
                // Removes temp keys left by an earlier attempt so that only the new key can match
                // the downloaded certificate.
                if (certStore.getTempKey(config.getWebSn(), config.getComNo(), uid, null) != null) {
                    certStore.deleteTempKeys(config.getComNo(), uid);
                }

                LOG.info("申請憑證: gen key");
                CertEntityEditor certEntity = new CertEntityEditor();
                certEntity.setWebSn(config.getWebSn());
                certEntity.setComNo(config.getComNo());
                certEntity.setUid(uid);
                certEntity.setCacheMode(CacheMode.REMEMBER);
                certEntity.setFlagged(true);
                // Both the temp key's pin and the later import password are uid; the stored record
                // switches to the key id after import.
                certEntity.setPin(uid);

                // The key length comes from the cached status when that carries one, and from
                // DeviceConfig otherwise.
                int keyLength = st != null && st.getKeyLength() != null ? st.getKeyLength() : config.getKeyLength();
                try {
                    CsrResult csrResult = CertHelper.makeCsr(keyLength, uid, uid);
                    String csr = csrResult.getCsr();
                    String publicKey = csrResult.getPublicKey();
                    // This key id, derived from the public key's DER bytes, is what later matches
                    // the downloaded certificate to this temp key.
                    String keyId = CertHelper.keyIdFromDer(Base64Codec.decode(publicKey));
                    certEntity.setCsr(csr);
                    certEntity.setPublicKey(publicKey);
                    certEntity.setKeyId(keyId);
                } catch (CryptoException e) {
                    throw new ResultException(ResultCode.GEN_KEY);
                }

                // Saved before the gateway call so the key outlives a failed download; the next
                // check then sees it as previousInterrupted.
                certStore.save(certEntity);

                LOG.debug("申請憑證: 送出CSR並下載憑證");
                // Renewal is requested only when willRenew is set and certType is null or names
                // this device type; otherwise a fresh apply is sent.
                BaseResponse mgwResult = downloadCert(willRenew && isMobileCert(certType), token, certEntity.getCsr());
                certPem = mgwResult.getCertificate();

                step = NO_INSTALL;
            }

            String keySet = null;
            Cert successCert = null;
            if (step == NO_INSTALL) {
                // Logs only when the caller entered at NO_INSTALL rather than arriving here from
                // NO_KEY.
                if (step == applyStep) {
                    LOG.info("申請憑證進入點: 尚未回報憑證");
                }

                // An existing APPLIED record means an earlier run already imported the certificate
                // but did not report it. Import is then skipped and only reportCert runs again.
                boolean isFirstRun = certStore.queryIds(config.getComNo(), uid, APPLIED).isEmpty();
                if (isFirstRun) {
                    if (certPem == null) {
                        LOG.debug("申請憑證: 下載憑證");
                        // When the flow entered at NO_INSTALL, no PEM has been downloaded yet. The
                        // cached body is used first; only without it is applyCert called with no
                        // CSR.
                        if (st != null && st.getCertificateBody() != null) {
                            certPem = st.getCertificateBody();
                        } else {
                            LOG.debug("沒有從fnStatus取得的憑證");
                            certPem = downloadCert(willRenew && isMobileCert(certType), token, null).getCertificate();
                        }
                    }

                    LOG.debug("申請憑證: 匯入憑證");
                    String certKid;
                    try {
                        // The key id read from the certificate selects the temp key generated for
                        // it. If no temp key matches, the apply fails with LOAD_KEY.
                        certKid = CertHelper.keyIdFromCert(Base64Codec.decode(certPem));
                    } catch (CryptoException e) {
                        throw new ResultException(ResultCode.CERT_FORMAT);
                    }
                    CertEntityEditor certEntity = certStore.getTempKey(config.getWebSn(), config.getComNo(), uid, certKid);
                    if (certEntity == null) {
                        LOG.error("沒有儲存的金鑰，作業失敗");
                        throw new ResultException(ResultCode.LOAD_KEY);
                    }

                    Cert cert = (successCert = new Cert());
                    cert.setStatus(APPLIED.getCode());
                    cert.setKeySet(null);
                    cert.setWebSn(config.getWebSn());
                    cert.setTwidKind(TwidKind.OTHER);
                    cert.setAgent(false);
                    CertInfo certInfo;
                    cert.setCacheMode(CacheMode.REMEMBER);
                    cert.setPinned(true);
                    cert.setKeyPwd(uid);
                    try {
                        certInfo = CertHelper.parseCertInfo(certPem);
                    } catch (CryptoException e) {
                        throw new ResultException(ResultCode.CERT_FORMAT);
                    }
                    cert.setSerialNo(certInfo.getSerialNumber().toUpperCase());
                    cert.setCommonName(certInfo.getCommonName());
                    cert.setIssuer(certInfo.getIssuer());
                    cert.setSubject(certInfo.getSubject());
                    cert.setNotAfter(certInfo.getNotAfter());
                    cert.setNotBefore(certInfo.getNotBefore());
                    cert.setIssuerSubject(CertHelper.combineIssuerSubject(certInfo.getIssuer(), certInfo.getSubject()));

                    byte[] certDer = Base64Codec.decode(certPem);

                    try {
                        // importCert returns the key set protected by uid, and that set is what
                        // the caller receives. The stored copy is re-pinned to the temp key's id,
                        // which matches the keyPwd set below.
                        String certSet = CertHelper.importCert(certEntity.getPrivateKey(), certPem, uid);
                        keySet = certSet;
                        cert.setKeySet(CertHelper.changePin(certSet, uid, certEntity.getKeyId()));
                    } catch (CryptoException e) {
                        throw new ResultException(ResultCode.IMPORT_CERT);
                    }
                    cert.setCertBytes(certDer);
                    cert.setKeyPwd(certEntity.getKeyId());

                    // Stores the APPLIED certificate together with its temp key. A false result
                    // aborts with STORE_CERT before anything is reported.
                    if (!certStore.importCert(cert, certEntity)) {
                        throw new ResultException(ResultCode.STORE_CERT);
                    }
                }

                LOG.debug("申請憑證: 回報憑證");
                try {
                    // Runs both after a fresh import and after a skipped one, so a run that
                    // stopped between import and report completes the report here.
                    checkResult(
                            mgwApi.reportCert(uid, deviceType, token, vendorId), ResultCode.MGW_REPORT_CERT);
                } catch (ParseException e) {
                    throw new ResultException(ResultCode.MGW_REPORT_CERT, e);
                }

                step = DONE;
            }

            // True only when the caller entered at DONE, because the earlier steps always move
            // step past applyStep.
            if (step == applyStep) {
                LOG.info("申請憑證進入點: 已完成回報");
            }

            Cert lastCert = successCert;
            // When nothing was imported in this call, the certificate is found by the given
            // serial, or else as the first APPLIED or ACTIVE one for this user. If neither lookup
            // finds one, the apply ends with GENERAL_ERROR.
            if (lastCert == null) {
                Long lastCertId = null;
                if (serialNo != null) {
                    try {
                        lastCertId = certStore.getCertId(new CertSerialRef(serialNo));
                    } catch (StoreException e) {
                        LOG.warn("找不到憑證: {}", serialNo);
                    }
                } else {
                    List<Long> lastCertIds = certStore.queryIds(config.getComNo(), uid, APPLIED, ACTIVE);
                    if (!lastCertIds.isEmpty()) {
                        lastCertId = lastCertIds.get(0);
                    }
                }
                if (lastCertId == null) {
                    LOG.error("沒有儲存的憑證，作業失敗");
                    throw new ResultException(ResultCode.GENERAL_ERROR);
                }
                lastCert = certStore.load(lastCertId);
            }

            // A certificate imported in this run or an earlier one is still APPLIED. It is
            // promoted to ACTIVE only after the report has succeeded.
            if (lastCert.getStatus() == APPLIED.getCode()) {
                LOG.debug("申請憑證: 更新資料庫憑證狀態");
                boolean certActive = certStore.updateState(lastCert.getId(), ACTIVE);
                if (!certActive) {
                    throw new ResultException(ResultCode.GENERAL_ERROR, "更新憑證狀態失敗");
                }
            }

            try {
                // Only a certificate loaded from the store needs re-pinning from its keyPwd to
                // uid, because a fresh import already holds the uid-protected set.
                if (keySet == null) {
                    keySet = CertHelper.changePin(lastCert.getKeySet(), lastCert.getKeyPwd(), uid);
                }
            } catch (CryptoException e) {
                throw new ResultException(ResultCode.GENERAL_ERROR, "回傳前改密碼失敗");
            }

            LOG.info("申請憑證全部完成，回傳憑證");

            // The success message is shown before the result is posted to the callback.
            if (withUi) {
                dismissProgress();
                DialogHelper.showMessage(this.context,
                        PrefsReader.getString(this.context, willRenew ? "tmc_dialog_message_renew_ok" : "tmc_dialog_message_apply_ok"),
                        null);
            }

            postResult(false, keySet, ACTIVE, lastCert.getNotBefore(), lastCert.getNotAfter(), lastCert.getSerialNo());
        } finally {
            if (withUi) {
                dismissProgress();
            }
        }
    }

    /**
     * Reads only the first two characters. A '1' in either position gives NO_KEY; otherwise a '2'
     * in either gives NO_INSTALL; otherwise the result is DONE. Since '1' is checked first, "21"
     * yields NO_KEY. Null or shorter input fails as MGW_GET_FN_STATUS.
     */
    public final InstallStatus parseApplyStep(String fnStatus) throws ResultException {
        if (fnStatus == null || fnStatus.length() < 2) {
            throw new ResultException(ResultCode.MGW_GET_FN_STATUS, "FnStatus state is unavailable");
        }
        char aChar = fnStatus.charAt(0), bChar = fnStatus.charAt(1);
        if (aChar == '1' || bChar == '1') {
            return NO_KEY;
        } else if (aChar == '2' || bChar == '2') {
            return NO_INSTALL;
        }
        return DONE;
    }

    /**
     * Only "00" is ACTIVE. Otherwise a second character of '1' or '2' gives EXPIRING and anything
     * else gives NOCERT, so "01" is EXPIRING and "10" is NOCERT. This method never returns EXPIRED
     * or REVOKED.
     */
    public final CertStatus parseCertState(String fnStatus) throws ResultException {
        if (fnStatus == null || fnStatus.length() < 2) {
            throw new ResultException(ResultCode.MGW_GET_FN_STATUS, "FnStatus state is unavailable");
        }
        char aChar = fnStatus.charAt(0), bChar = fnStatus.charAt(1);
        if (aChar == '0' && bChar == '0') {
            return ACTIVE;
        } else if (bChar == '1' || bChar == '2') {
            return EXPIRING;
        }
        return NOCERT;
    }

    /**
     * Maps the queryCert codes 0, 31, 30 and 20 to ACTIVE, EXPIRING, EXPIRED and REVOKED;
     * stateCode performs the reverse mapping. Any other code returns null, and only a missing code
     * throws.
     */
    public final CertStatus toCertState(Integer code) throws ResultException {
        if (code == null) {
            throw new ResultException(ResultCode.MGW_QUERY_CERT, "QueryCert state is unavailable");
        }
        switch (code) {
            case 0:
                return ACTIVE;
            case 31:
                return EXPIRING;
            case 30:
                return EXPIRED;
            case 20:
                return REVOKED;
        }
        return null;
    }

    /**
     * An OK response passes through unchanged. Any other status becomes a ResultException carrying
     * the caller's step code and the message "status: text"; for example, status 12 with text
     * "fail" gives "12: fail".
     */
    public final <T extends BaseResponse> T checkResult(T response, ResultCode resultCode) throws ResultException {
        if (response.getStatus() != tmc.service.ResultCode.OK) {
            throw new ResultException(resultCode, String.format("%d: %s", response.getStatus().getCode(), response.getMessage()));
        }
        return response;
    }

    /**
     * Renews only when both willRenew and a CSR are present; every other case, including a null
     * CSR, calls applyCert. Renewal needs the task's serialNo and signer. It blocks this thread
     * until the SignTask or its callback counts the latch down, then sends the signed data
     * together with the CSR.
     */
    public final BaseResponse downloadCert(boolean willRenew, String token, String csr) throws ResultException, IOException, InterruptedException {

        LOG.debug("downloadCert, renew: {}, with csr: {}", willRenew, csr != null);

        String deviceType = config.getDeviceType();
        try {
            if (willRenew && csr != null) {
                if (serialNo == null) {
                    throw new ResultException(ResultCode.MGW_RENEW_CERT, "缺少待更新憑證序號");
                }
                if (signer == null) {
                    throw new ResultException(ResultCode.PARAM_SIGNER);
                }
                SignResult result = new SignResult();
                CountDownLatch latch = new CountDownLatch(1);
                TaskExecutor.execute(new SignTask(this, csr, result, latch));
                // Waits without a timeout. An interrupt propagates up to run, which reports
                // GENERAL_ERROR.
                latch.await();
                // An error thrown by the signer takes precedence over a returned code. A non-zero
                // code leaves as a ResultCodeException so that run posts that code as it is.
                if (result.errorMessage != null) {
                    throw new ResultException(ResultCode.SIGNER_ERROR, result.errorMessage);
                } else if (result.code != 0) {
                    throw new ResultCodeException(result.code, result.message);
                }
                return checkResult(mgwApi.renewCert(uid, deviceType, token, vendorId,
                        csr, result.data, serialNo), ResultCode.MGW_RENEW_CERT);
            }
            return checkResult(mgwApi.applyCert(uid, deviceType, token, vendorId, csr), ResultCode.MGW_APPLY_CERT);
        } catch (ParseException e) {
            // A parse failure is attributed to renewal whenever willRenew is set, even when the
            // CSR was null and applyCert was the call made.
            throw new ResultException(willRenew ? ResultCode.MGW_RENEW_CERT : ResultCode.MGW_APPLY_CERT, e);
        }
    }

    /**
     * Returns true for a null cns or one containing "::" followed by the device type. With device
     * type D, "x::D" matches and "x" does not.
     */
    public final boolean isMobileCert(String cns) {
        LOG.debug("isMobileCert? cn: {}");
        return cns == null || cns.contains("::" + config.getDeviceType());
    }

    public final String buildCertMessage(CertQueryResponse response) {

        // Fills the content template with the PEM, both formatted dates and the hex serial, in
        // that order.
        return PrefsReader.getFormattedString(context, "tmc_dialog_message_cert_content",
                response.getPem(),
                CertDateFormat.format(response.getNotBefore()),
                CertDateFormat.format(response.getNotAfter()),
                response.getHexSerial());
    }

    public final void postStateResult(boolean userCancel, CertStatus state) {
        // Posts only the status, without a key set, dates or serial.
        postResult(userCancel, null, state, null, null, null);
    }

    public final void postError(ResultCode code) {
        postErrorResult(code.getCode(), code.defaultMessage());
    }

    public final void postException(ResultException exception) {
        postErrorResult(exception.getResult().getCode(), exception.getMessage());
    }

    /**
     * An empty code is replaced by GENERAL_ERROR's code. The failure dialog is best effort: its
     * errors are logged, and the callback is still posted afterwards.
     */
    public final void postErrorResult(String code, String message) {

        if (TextUtils.isEmpty(code)) {
            code = ResultCode.GENERAL_ERROR.getCode();
        }

        // no failure dialog in the modes without UI (3) and remote (4)
        if (mode != 3 && mode != 4 && failMessageKey != null) {
            try {
                DialogHelper.showMessage(
                        context, PrefsReader.getFormattedString(context, failMessageKey, code), null);
            } catch (RuntimeException e) {
                LOG.warn("執行過程發生未預期錯誤", e);
            } catch (InterruptedException e) {
                LOG.warn("Task interrupted", e);
                Thread.currentThread().interrupt();
            }
        }

        if (callback != null) {
            LOG.debug("post error result: [{}] {}", code, message);
            final String errorCode = code;
            // Delivered on a TaskExecutor thread, so the caller receives the error asynchronously
            // and with null data.
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    getCallback(CertTask.this).onResult(errorCode, message, null);
                }
            });
        }
    }

    /**
     * Always reports OK; the actual status code travels in the data map under "userStatus".
     */
    public final void postUserStatus(UserStatus userStatus) {

        final String code = ResultCode.OK.getCode();
        final String msg = userStatus.getCode();

        LOG.debug("post userStatus result: [{}] {}", code, msg);

        if (callback != null) {
            final Map<String, String> data = new HashMap<String, String>();
            data.put("userStatus", msg);
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    getCallback(CertTask.this).onResult(code, ResultCode.OK.defaultMessage(), data);
                }
            });
        }
    }

    public final void postDatedResult(boolean userCancel, CertStatus state, Date notBefore, Date notAfter, String serialNo) {
        postResult(userCancel, null, state, notBefore, notAfter, serialNo);
    }

    /**
     * Looks up the certificate by serial, or takes the first ACTIVE one for this user when the
     * serial is null. If none is found, it falls back to a dated status result reported as OK. If
     * one is found, its key set is re-pinned from keyPwd to uid and posted with the stored dates
     * and serial rather than the ones passed in.
     */
    public final void postLocalCertResult(CertStatus state, Date notBefore, Date notAfter, String serialNo) throws ResultException {

        LOG.info("postResultWithLocalCert. sn: {}", serialNo);

        Long certId;
        if (serialNo != null) {
            try {
                certId = certStore.getCertId(new CertSerialRef(serialNo));
            } catch (StoreException e) {
                certId = null;
                LOG.info("找不到憑證: {}", serialNo);
            }
        } else {
            List<Long> ids = certStore.queryIds(config.getComNo(), uid, ACTIVE);
            certId = ids.isEmpty() ? null : ids.get(0);
        }

        if (certId == null) {
            LOG.info("沒有儲存的憑證，回傳憑證狀態");
            // Sent with userCancel false, so a missing local certificate still reports OK, with no
            // key set.
            postDatedResult(false, state, notBefore, notAfter, serialNo);
            return;
        }

        Cert cert = certStore.load(certId);

        String keySet;
        try {
            keySet = CertHelper.changePin(cert.getKeySet(), cert.getKeyPwd(), uid);
            LOG.info("回傳前改密碼成功");
        } catch (CryptoException e) {
            throw new ResultException(ResultCode.GENERAL_ERROR, "回傳前改密碼失敗");
        }

        postResult(false, keySet, state, cert.getNotBefore(), cert.getNotAfter(), cert.getSerialNo());
    }

    /**
     * The data map holds only the non-null arguments: keySet together with keyPwd, certStatus
     * through stateCode, the ntb and nta dates, and the upper-cased sn. userCancel selects
     * USER_CANCEL over OK as the result code.
     */
    public final void postResult(
            final boolean userCancel, String keySet, CertStatus state, Date notBefore, Date notAfter, String serialNo) {

        LOG.trace("post result: {}, {}, {}, {}", userCancel, state, notBefore, notAfter);

        if (callback != null) {
            final Map<String, String> data = new HashMap<String, String>();
            if (keySet != null) {
                data.put("keySet", keySet);
                // Every posted key set is protected by uid, so uid is returned as its password.
                data.put("keyPwd", uid);
            }
            if (state != null) {
                data.put("certStatus", stateCode(state));
            }
            if (notBefore != null) {
                data.put("ntb", CertDateFormat.formatDate(notBefore));
            }
            if (notAfter != null) {
                data.put("nta", CertDateFormat.formatDate(notAfter));
            }
            if (serialNo != null) {
                data.put("sn", serialNo.toUpperCase());
            }
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ResultCallback current = getCallback(CertTask.this);
                    ResultCode code = !userCancel ? ResultCode.OK : ResultCode.USER_CANCEL;
                    current.onResult(code.getCode(), code.defaultMessage(), data);
                }
            });
        }
    }

    /**
     * Reverses toCertState. NOCERT, APPLIED and any other state report "40".
     */
    public static String stateCode(CertStatus certStatus) {
        switch (certStatus) {
            case REVOKED:
                return "20";
            case EXPIRED:
                return "30";
            case EXPIRING:
                return "31";
            case ACTIVE:
                return "0";
            default:
                return "40";
        }
    }

    /**
     * Identifies a certificate to getCertId by serial alone; the alias is always null.
     */
    public static class CertSerialRef implements CertIdentity {

        public String serialNo;

        public CertSerialRef(String serialNo) {
            this.serialNo = serialNo;
        }

        @Override
        public String getAlias() {
            return null;
        }

        @Override
        public String getSerialNo() {
            return serialNo;
        }
    }

    /**
     * SignCallback fills this, or SignTask does when the signer throws. downloadCert reads it
     * after latch.await, and the latch makes those writes visible to the waiting thread.
     */
    public static class SignResult {
        public int code;
        public String message;
        public String data;
        public String errorMessage;
    }

    /**
     * The field is read on each call, so a posted Runnable delivers to whichever callback is set
     * at the moment it runs.
     */
    public static ResultCallback getCallback(CertTask task) {
        return task.callback;
    }

    public static FailureCallback getSigner(CertTask task) {
        return task.signer;
    }

    public static Logger getLogger() {
        return LOG;
    }
}
