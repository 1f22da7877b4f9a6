/*
 * Runs a Cordova activity that places a second, separately managed WebView (the portal page) over
 * Cordova's own view. It shows a splash screen and a progress dialog during start-up, and runs a
 * root check only when the platform disallows cleartext traffic. onCreate registers resources and
 * image-change observers, then either calls initWebView or shows a blocking alert, so getWebView
 * stays null on the alert path. loadContent and reloadQueryPage share baseUrl, queryArgs, gotoUrl
 * and backMode, which the getters return with non-null defaults. onMessage turns Cordova page
 * events into progress messages, and sendNativeAction pushes action codes into the Cordova page
 * through JavaScript.
 */
package com.lorvino.rhPortal;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.pedant.safewebviewbridge.HostJsScope;
import cn.pedant.safewebviewbridge.InjectedChromeClient;

import com.google.gson.JsonParser;
import com.lorvino.local.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

import app.portal.web.PortalWebViewClient;
import app.portal.web.SplashScreen;

import ca.CaSignService;
import ca.HomeButton;
import ca.LoaderDialog;
import ca.Logger;

public class RHPortal extends CordovaActivity {

    /**
     * Uses CordovaActivity's class name rather than this class's, so log lines from here carry the
     * Cordova tag.
     */
    private static final String logTag = CordovaActivity.class.getName();

    /** 系統初始化對話框 */
    private LoaderDialog progressDialog;

    /**
     * Created in onCreate and only handed out through getCaManager.
     */
    private CaSignService caManager;

    /** 主網頁 */
    private WebView webView;

    /** 首頁按鈕 */
    private HomeButton homeButton;

    /** Splash 畫面 */
    private SplashScreen splashScreen;

    /** 啟動參數 */
    private String launchParam;

    /** 回到前景時要通知網頁切換的頁面 */
    private String defaultPage = "BGLogin";

    /** 記錄目前的URL */
    private String baseUrl = null;

    /** 記錄目前的參數 */
    private String queryArgs = null;

    /** 記錄下一個動作 URL */
    private String gotoUrl = null;

    /** 記錄回退模式 */
    private String backMode = null;

    /** 是否啟用返回鍵 */
    private boolean backPressEnabled = true;

    /** 首次載入網頁 */
    private boolean firstLoad = true;

    /** 是否啟用背景登入 */
    private boolean backgroundLogin = false;

    /** 由外部設定的旗標，目前未讀取 */
    private boolean keepAlive = false;

    /** 應用程式是否在顯示第一線 */
    private boolean active = false;

    /**
     * The action code is inserted unescaped into a JavaScript string literal, so it must not
     * contain a double quote or backslash; for example, "BGLogin" yields
     * NativeActionReceiver({action:"BGLogin",data:{}}).
     */
    private final String nativeActionScript = "javascript:NativeActionReceiver({action:\"%s\",data:{}})";

    /**
     * Filled by the setContentView(View) override; setRemoteWebViewVisibility dereferences it
     * without a null check, so it must be set before that method runs.
     */
    private View contentView = null;
    private ContentObserver internalObserver;
    private ContentObserver externalObserver;
    private Handler handler;
    /**
     * Every image path already announced is kept here, so each path produces at most one toast;
     * entries are never removed during the activity's life.
     */
    private ConcurrentHashMap<String, String> savedPaths = new ConcurrentHashMap<>();
    /**
     * Set by openFileChooser and answered exactly once in onActivityResult, which then clears it.
     */
    private ValueCallback<Uri[]> fileCallback;

    // 結束活動並關閉對話框
    private void finishAndDismiss(final DialogInterface dialog, final int which) {
        finish();
        dialog.dismiss();
    }

    // 初始化Android 資源處理器物件
    private void initResources() {
        RHPortalResources.init(this);
        try {
            // Must follow init, because getSecurePrefs returns the instance that init creates; a
            // failure here is only printed and start-up continues.
            RHPortalResources.getSecurePrefs().clearRemoteValues();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 圖片媒體有變動時（如螢幕截圖），顯示Toast 提示訊息
    private void onMediaChanged(final Uri imageUri) {
        // active is true only between onResume and onPause, so changes seen in the background are
        // neither announced nor recorded, and the same path can still toast later.
        if (imageUri != null && active) {
            String path = imageUri.getPath();
            // putIfAbsent returns null only for the first insertion, so two change notifications
            // for the same image path give one toast.
            if (path != null && savedPaths.putIfAbsent(path, path) == null) {
                Toast.makeText(getApplicationContext(), R.string.screenshot_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Configure the chooser Intent
    private void openFileChooser(ValueCallback<Uri[]> filePathCallback) {
        // Stored before the picker opens so onActivityResult can answer it; a second call replaces
        // an earlier pending callback without answering it.
        fileCallback = filePathCallback;
        launchImagePicker();
    }

    // navigate to Image Picker
    private void launchImagePicker() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        // The request code must match the first code accepted in onActivityResult, or the result
        // is dropped and the callback stays pending.
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), 0x1435);
    }

    // Process Killer，防止背景活動
    private void startProcessKiller(final Context context) {
        // Started from onDestroy, this thread loops with no exit condition, re-reading the running
        // process list each pass, and only ends when the process itself dies.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                String processName = getApplicationInfo().processName;
                do {
                    List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
                    for (ActivityManager.RunningAppProcessInfo procInfo : procList)
                        if (procInfo.processName.equals(processName)) {
                            // A larger importance value means a less important process, so
                            // background and cached states trigger the kill request for this
                            // package; anything more important only yields and polls again.
                            if (procInfo.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                                am.killBackgroundProcesses(getPackageName());
                            } else {
                                Thread.yield();
                            }
                            // Stops scanning this list once this app's own entry is found; the
                            // do-while then fetches a fresh list.
                            break;
                        }
                } while (true);
            }
        }, "Process Killer").start();
    }

    // 設置WebView 作為主畫面
    private void attachWebView(final WebView webView) {
        this.webView = webView;

        // rh_main comes from the rh_portal layout set at the top of onCreate, so this must run
        // after that call.
        RelativeLayout layout = findViewById(R.id.rh_main);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(webView, params);
    }

    // 檢測su 執行檔是否存在
    private boolean hasSuBinaryFile() {
        String suName = "su";
        // Any existing file named su in these directories counts, whatever its permissions.
        String[] places = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
        for (String where : places) {
            if (new File(where + suName).exists()) {
                return true;
            }
        }
        return false;
    }

    // 確認是否可啟用su 指令
    private boolean hasSuCommand() {
        Process process = null;
        String line;
        try {
            // Any line printed by which counts as root; if the command cannot run, the exception
            // path destroys the process and reports false.
            process = Runtime.getRuntime().exec(new String[]{"which", "su"});
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            line = br.readLine();
        } catch (Throwable ignored) {
            if (process != null) {
                process.destroy();
            }
            return false;
        }
        process.destroy();
        return line != null;
    }

    // 確認是否为JSON字串 ({xxx:yyy})
    private boolean isJson(String json) {
        try {
            // Only JSON objects pass: an array, a primitive or a query string such as
            // goto=Menu&backMode=1 makes getAsJsonObject or parse throw, and a null string fails
            // in the parser, so all of these return false.
            new JsonParser().parse(json).getAsJsonObject();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 關閉仍在顯示的Splash 畫面
    private void dismissSplash() {
        // Checks the showing state first, so repeated calls from hideSplashScreen do nothing after
        // the first dismissal.
        if (splashScreen != null && splashScreen.isSplashShowing()) {
            splashScreen.dismissSplash();
        }
    }

    /**
     * With urlEncoded false, webUrl is HTML markup loaded directly and the shared state is
     * untouched. With urlEncoded true, gotoUrl and backMode are reset and baseUrl and queryArgs
     * recorded; a JSON object is posted as arg=<json>, while a query string is posted raw only
     * when it has a non-empty goto parameter, and otherwise nothing loads.
     */
    public void loadContent(final boolean urlEncoded, String webUrl, String queryString) {
        if (urlEncoded) {
            String gotoParam = null;
            backMode = null;
            gotoUrl = null;
            boolean isJsonStr = isJson(queryString);
            baseUrl = webUrl;
            queryArgs = queryString;
            if (!isJsonStr) {
                if (queryString != null) {
                    String backModeParam = null;
                    try {
                        // The query is parsed by appending it to the base URL; for
                        // base?goto=Menu&backMode=1, goto is "Menu" and backMode is "1", already
                        // URL-decoded.
                        Uri uri = Uri.parse(getBaseUrl() + "?" + queryString);
                        backModeParam = uri.getQueryParameter("backMode");
                        gotoParam = uri.getQueryParameter("goto");
                    } catch (Exception e) {
                        // 參數無法解析時不切換頁面
                    }
                    if (!TextUtils.isEmpty(gotoParam)) {
                        gotoUrl = gotoParam;
                        backMode = backModeParam;
                        // History is cleared before the post so back navigation cannot return to
                        // pages shown before this load.
                        getWebView().clearView();
                        getWebView().clearHistory();
                        getWebView().postUrl(getBaseUrl(), queryString.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } else {
                getWebView().clearView();
                getWebView().clearHistory();
                // The JSON text is appended without URL encoding, so queryArgs {"a":1} produces
                // the body arg={"a":1}.
                getWebView().postUrl(getBaseUrl(), ("arg=" + queryArgs).getBytes(StandardCharsets.UTF_8));
            }
        } else {
            getWebView().loadData(webUrl, "text/html", "UTF-8");
        }
    }

    /**
     * Replays the queryArgs recorded by the last urlEncoded loadContent. In the non-JSON case it
     * issues a GET to the goto value itself rather than posting to the base URL; with queryArgs
     * null, parsing base?null finds no goto and nothing loads.
     */
    public void reloadQueryPage() {
        String gotoParam = null;
        backMode = null;
        gotoUrl = null;
        if (!isJson(queryArgs)) {
            String backModeParam = null;
            try {
                Uri uri = Uri.parse(getBaseUrl() + "?" + queryArgs);
                backModeParam = uri.getQueryParameter("backMode");
                gotoParam = uri.getQueryParameter("goto");
            } catch (Exception e) {
                // 參數無法解析時不切換頁面
            }
            if (!TextUtils.isEmpty(gotoParam)) {
                gotoUrl = gotoParam;
                backMode = backModeParam;
                getWebView().clearView();
                getWebView().clearHistory();
                getWebView().loadUrl(gotoParam);
            }
        } else {
            getWebView().clearView();
            getWebView().clearHistory();
            getWebView().postUrl(getBaseUrl(), ("arg=" + queryArgs).getBytes(StandardCharsets.UTF_8));
        }
    }


    /**
     * 發送行動程式作業回饋訊息，回饋回應處理動作
     */
    public void sendNativeAction(final String action) {
        // Targets Cordova's appView, not the portal WebView, and only when that view is a WebView;
        // post moves the evaluation onto the UI thread.
        View v = appView.getView();
        if (v instanceof WebView) {
            final WebView webView = (WebView) v;
            webView.post(() -> evaluateNativeAction(webView, action));
        }
    }

    /**
     * 控制主網頁與首頁按鈕的顯示消長
     *
     * @param animate 是否同時切換首頁按鈕
     */
    public void setRemoteWebViewVisibility(int visibility, boolean animate) {
        // With animate true, nothing happens unless the visibility differs; VISIBLE also shows the
        // home button and INVISIBLE hides it. Without animate, any value other than VISIBLE ends
        // as GONE. In both branches contentView is enabled exactly when the portal page is not
        // visible.
        if (animate) {
            if (getWebView().getVisibility() != visibility) {
                getWebView().setVisibility(visibility);
                if (View.VISIBLE == visibility) {
                    homeButton.show();
                    lockOrientation(true);
                    contentView.setEnabled(false);
                    getWebView().setVisibility(View.VISIBLE);
                } else if (View.INVISIBLE == visibility) {
                    homeButton.hide();
                    lockOrientation(false);
                    contentView.setEnabled(true);
                    // An INVISIBLE request ends as GONE, so a later INVISIBLE call never matches
                    // the current state and repeats the hide steps.
                    getWebView().setVisibility(View.GONE);
                }
            }
        } else {
            getWebView().setVisibility(visibility);
            if (View.VISIBLE == visibility) {
                contentView.setEnabled(false);
                getWebView().setVisibility(View.VISIBLE);
            } else {
                contentView.setEnabled(true);
                getWebView().setVisibility(View.GONE);
            }
        }
    }

    // 將選取的圖像回傳給網頁的檔案選擇器
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other request codes return before the callback is touched, leaving any
        // pending callback in place.
        if (requestCode != 0x1435 && requestCode != 2) {
            return;
        }
        if (null == fileCallback) {
            return;
        }
        Uri[] results = null;
        // A cancelled or empty result still passes null to the callback, which completes the web
        // page's chooser.
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                ClipData clipData;
                String dataString;
                clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // When the intent carries both, the single data URI replaces the list built from
                // the clip data.
                dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        fileCallback.onReceiveValue(results);
        // Cleared so a later result cannot answer a callback that was already used.
        fileCallback = null;
    }

    // 主程式活動生命週期建構階段
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設定內容版面
        setContentView(R.layout.rh_portal);

        // 顯示Splash 畫面
        SplashScreen ss = new SplashScreen(this);
        ss.showSplash();
        this.splashScreen = ss;

        // 鎖定螢幕方向
        lockOrientation(false);

        // 初始化RHPortal 資源
        initResources();

        this.caManager = new CaSignService();

        // 初始化進度對話框
        progressDialog = new LoaderDialog();
        // The message shown here is replaced by onMessage as the Cordova pages start and finish.
        progressDialog.show(true, getResources().getString(R.string.pdSysInit));

        // 清除背景登入的旗標
        setBackgroundLogin(false);

        // 宣告螢幕截圖處理器
        HandlerThread handlerThread = new HandlerThread("MediaContentObserver");
        // Observer callbacks run on this background looper rather than the main thread; onDestroy
        // quits it.
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        this.internalObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, Uri imageUri) {
                super.onChange(selfChange, imageUri);
                onMediaChanged(imageUri);
            }
        };
        this.externalObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, Uri imageUri) {
                super.onChange(selfChange, imageUri);
                onMediaChanged(imageUri);
            }
        };

        // notifyForDescendants is true so changes to single image rows arrive with that row's URI,
        // which is what onMediaChanged deduplicates on.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, internalObserver);
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, externalObserver);

        /*
         * 檢查網路安全協定
         */
        if (NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted()) {
            /*
             * 允許Cleartext網路存取時，略過Root 檢查
             */
            initWebView();
        } else {

            /*
             * 檢查Root 權限
             */
            boolean isRoot = false;

            /*
             * 查詢su 執行檔
             */
            if (hasSuBinaryFile()) {

                /*
                 * 發現su，存在Root 風險
                 */
                isRoot = true;
            }

            // The su command is probed only when no su file was found, so no process is spawned in
            // that case.
            if (!isRoot) {

                /*
                 * 確認是否可呼叫su 指令
                 */
                isRoot = hasSuCommand();
            }
            if (isRoot) {

                /*
                 * 裝置已Root，建立警示視窗，並結束應用程式
                 */
                AlertDialog.Builder dialog = new AlertDialog.Builder(RHPortal.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

                /*
                 * 設置警示視窗
                 */
                dialog.setCancelable(false);
                dialog.setTitle(R.string.root_warning_title);
                dialog.setMessage(R.string.root_warning_message);
                // The alert cannot be cancelled and this is its only button, so the only way past
                // it finishes the activity.
                dialog.setNegativeButton(R.string.root_warning_button,
                        (dialog_, which) -> finishAndDismiss(dialog_, which));

                /*
                 * 顯示警示視窗
                 */
                dialog.show();
            } else {

                /*
                 * 裝置為安全，繼續初始化網頁畫面
                 */
                initWebView();
            }
        }
    }

    // 終止主程式活動生命週期
    @Override
    public void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(internalObserver);
        getContentResolver().unregisterContentObserver(externalObserver);
        // quitSafely lets media callbacks already queued finish before the looper stops.
        handler.getLooper().quitSafely();

        // The killer starts last, after both observers are unregistered.
        startProcessKiller(this);
    }

    // 處理按鍵行為
    @Override
    @SuppressWarnings("deprecation")
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always intercepted here and always asks for confirmation;
        // backPressEnabled is not consulted.
        if (KeyEvent.KEYCODE_BACK == keyCode) {  // 如果监控到【返回】被按下
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(RHPortal.this, android.R.style.Theme_Holo_Light_Dialog));
            builder.setTitle(R.string.alertPrompt)
                    .setMessage(R.string.alertExit)
                    .setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // finish runs 150 ms after the click, on the main looper that this Handler
                    // binds to.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // getPortal returns the instance registered through
                            // RHPortalResources.init and throws PortalNotStartedException once
                            // that reference has been cleared.
                            RHPortalResources.getPortal().finish();
                        }
                    }, 150);
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.setCancelable(false);
            builder.create().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 處理來自網頁中的JavaScript 之動作
     *
     * @param id   動作代碼
     * @param data 動作參數
     * @return 返回動作結果
     */
    @Override
    public Object onMessage(String id, Object data) {
        // Pages are matched by substring of the URL text. On the first load, MPortal.html starting
        // sets the settings-read message and RHPortal.html finishing sets the version-check
        // message and clears firstLoad; later loads only refresh the dialog with its current
        // message.
        Logger.logVerbose(logTag, "RHPortal.onMessage(" + id + "," + data + ")");
        if ("onPageStarted".equals(id)) {
            if (data.toString().contains("MPortal.html")) {
                if (firstLoad) {
                    progressDialog.setMessage(getResources().getString(R.string.pdSettingRead));
                }
                runOnUiThread(progressDialog.getUpdateRunnable());
            } else if (data.toString().contains("skinLoader.html")) {
                progressDialog.setMessage(getResources().getString(R.string.pdInstallChk));
                runOnUiThread(progressDialog.getUpdateRunnable());
            }
        } else if ("onPageFinished".equals(id)) {
            if (data.toString().contains("RHPortal.html")) {
                if (firstLoad) {
                    firstLoad = false;
                    progressDialog.setMessage(getResources().getString(R.string.pdVersionChk));
                }
                runOnUiThread(progressDialog.getUpdateRunnable());
            }
        }
        // The event is still passed to CordovaActivity, so its handling continues after the dialog
        // update.
        return super.onMessage(id, data);
    }

    // 停止主程式活動生命週期
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing active stops screenshot toasts while the activity is not in front.
        active = false;
    }

    // 恢复主程式活動生命週期
    @Override
    protected void onResume() {
        // While background login is set, every return to the foreground tells the Cordova page to
        // switch to defaultPage, and this happens before super.onResume.
        if (isBackgroundLogin()) {
            sendNativeAction(defaultPage); // 告訴網頁回到指定的頁面
        }
        if (null != webView) {
            // The portal WebView's cache is cleared on every resume; it is null until initWebView
            // has run.
            webView.clearCache(true); // 清除Cache
        }
        super.onResume();
        active = true;
    }

    @Override
    public void setContentView(View view) {

        //設定內容view
        this.contentView = view;
        // Adds the view as a child of rh_main instead of replacing the layout, so the rh_portal
        // layout must already be set; each call adds another child.
        RelativeLayout layout = findViewById(R.id.rh_main);
        layout.addView(this.contentView);
    }

    /**
     * 排定關閉Splash 畫面的工作
     */
    public void hideSplashScreen() {
        // Posting to the decor view runs the dismissal on the UI thread whichever thread calls
        // this.
        getWindow().getDecorView().post(this::dismissSplash);
    }


    /**
     * 初始化WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {

        // Loads Cordova's start page first; Cordova sets up appView on this call when it does not
        // exist yet, and the appView cast further down depends on that.
        loadUrl(this.launchUrl);

        /*
         * 產生自訂網頁ViewClient
         */
        PortalWebViewClient ctrl = new PortalWebViewClient();

        /*
         * 建立網頁檢視
         */
        WebView webView = new WebView(this);

        /*
         * 將網頁檢視放到螢幕上
         */
        attachWebView(webView);

        /*
         * 設定首頁按鈕
         */
        this.homeButton = new HomeButton();
        // Starts hidden without animation, which leaves the portal page GONE and contentView
        // enabled; contentView must already be set.
        setRemoteWebViewVisibility(View.INVISIBLE, false);

        /*
         * 掛上網頁控制物件
         */
        getWebView().setWebViewClient(ctrl);

        /*
         * Add JS API bridge.
         */
        getWebView().setWebChromeClient(new InjectedChromeClient("MLNative_API", HostJsScope.class, this::openFileChooser));

        /*
         * 取得網頁設定
         */
        WebSettings webSettings = getWebView().getSettings();

        /*
         * 建立網頁的快取目錄
         */
        getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();

        /*
         * 設定網頁文字內容尺寸
         */
        webSettings.setTextZoom(100);

        /*
         * 允許網頁檔案存取
         */
        webSettings.setAllowFileAccess(true);

        /*
         * 啟用網頁快取
         */
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        /*
         * 允許網頁執行JavaScript
         */
        webSettings.setJavaScriptEnabled(true);

        /*
         * 允許網頁的localStorage 資料存取
         */
        webSettings.setDomStorageEnabled(true);

        /*
         * 設定網頁的版面配置
         */
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        /*
         * 允許調整網頁大小
         */
        webSettings.setUseWideViewPort(true);
        // These settings apply to the portal WebView only; the Cordova view is configured
        // separately below.
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setEnableSmoothTransition(true);

        // The cast assumes Cordova's view is a WebView; unlike sendNativeAction there is no
        // instanceof check here.
        final WebView appWebView = (WebView) appView.getView();

        /*
         * 設置無法長按
         */
        appWebView.setOnLongClickListener(v -> true);

        /*
         * 開啟硬體加速
         */
        getWebView().setLayerType(View.LAYER_TYPE_HARDWARE, null);

        /*
         * 設定優先權
         */
        try {
            // Any failure in these calls is logged and initWebView still returns; calls after the
            // failing one, such as the cache clear, are skipped.
            appWebView.getSettings().setTextZoom(100);
            appWebView.getSettings().setRenderPriority(android.webkit.WebSettings.RenderPriority.HIGH);
            appWebView.getSettings().setDomStorageEnabled(true);
            appWebView.clearCache(true);
        } catch (Throwable throwable) {
            Logger.logError(logTag, throwable, "setRenderPriority ERROR!");
        }
    }

    private static void onJsResult(String result) {
    }

    /**
     * 執行行動程式作業JS 指令
     *
     * @param webView 網頁檢視器
     * @param action  動作代碼
     */
    private void evaluateNativeAction(final WebView webView, final String action) {
        // String.format fills the single %s; for example, action "BGLogin" produces the script
        // with action:"BGLogin".
        String js = String.format(this.nativeActionScript, action);
        // evaluateJavascript parses the leading javascript: as a statement label, so the call
        // after it still runs.
        webView.evaluateJavascript(js, result -> onJsResult(result));
    }

    // 取回回退模式
    public String getBackMode() {
        // Returns "0" when no backMode was parsed, for example after a JSON load or a query
        // without a backMode parameter.
        String s = backMode;
        if (s == null) {
            s = "0";
        }
        return s;
    }

    public CaSignService getCaManager() {
        return caManager;
    }

    public void setGotoUrl(String url) {
        gotoUrl = url;
    }

    // 取回要切換的下一頁
    public String getGotoUrl() {
        // Returns "" when no goto was parsed or set.
        String s = gotoUrl;
        if (s == null) {
            s = "";
        }
        return s;
    }

    /**
     * 判斷是否啟用背景登入
     */
    private boolean isBackgroundLogin() {
        return backgroundLogin;
    }

    /**
     * 鎖定螢幕方向，不隨感應器旋轉
     *
     * @param lock 未使用
     */
    private void lockOrientation(boolean lock) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    /**
     * 設定首頁按鈕的圖示
     */
    public void setHomeIcon(int iconId) {
        // homeButton is created in initWebView, so calling this earlier, or on the root-alert
        // path, throws a NullPointerException.
        homeButton.setIcon(iconId);
    }

    /**
     * 允許焦點可以移到前端網頁並接收輸出
     */
    public void focusWebView() {
        // Focuses the portal WebView, not Cordova's view.
        getWebView().requestFocus();
    }

    /**
     * 設定是否啟用返回鍵
     *
     * @param app_back true：啟用，false：不啟用
     */
    public void setBackPressEnabled(boolean app_back) {
        backPressEnabled = app_back;
    }

    /**
     * 設定回到前景時是否通知網頁切回預設頁面
     *
     * @param backgroundLogin 是否啟用背景登入
     */
    public void setBackgroundLogin(boolean backgroundLogin) {
        // Read on every onResume; while true, each return to the foreground sends defaultPage to
        // the Cordova page.
        this.backgroundLogin = backgroundLogin;
    }

    public void setKeepAlive(boolean b) {
        keepAlive = b;
    }

    /**
     * 設定啟動參數
     */
    public void setLaunchParam(String param) {
        launchParam = param;
    }

    /**
     * 清除歷史紀錄
     */
    public void clearWebHistory() {
        getWebView().clearHistory();
    }

    // 取回是否啟用返回鍵
    public boolean isBackPressEnabled() {
        return backPressEnabled;
    }

    // 取回Cordova WebView物件
    public CordovaWebView getCordovaWebView() {
        // This is Cordova's view, separate from the portal WebView returned by getWebView.
        return appView;
    }

    // 取回主網頁
    public WebView getWebView() {
        // Null until initWebView attaches the portal WebView, and it stays null when the root
        // alert was shown.
        return webView;
    }

    public LoaderDialog getProgressDialog() {
        return progressDialog;
    }

    public String getBaseUrl() {
        // An unset base yields "", so loadContent parses just "?" followed by the query.
        String url = baseUrl;
        if (url == null) {
            url = "";
        }
        return url;
    }
}
