/*
 * Extends the platform WebView into the app's main browser. Every constructor runs one setup that
 * enables JavaScript, cookies, script-opened windows and a download listener, then installs the
 * inner chrome and view clients. Page loads go through the overridden loadUrl, which hands some
 * URLs to outside apps and clears mScriptInjected when the host changes; when a page finishes, the
 * view client injects Config.script unless that flag is set. Menu JSON arrives through
 * onMenuRetrieved, either directly from a listener or via onData for WebService responses, and is
 * built into the toolbar or navigation menu on the UI thread. A second instance serves as the
 * popup window, and the hosting activity must forward file chooser and permission results here.
 */
package com.sydavia.zedexnewsihjjg;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * Acts as its own JavaScript bridge listener, WebService listener and audio focus listener, so
 * callbacks from all three land on this instance and share its fields.
 */
public class MMAWebView extends WebView implements JsHandler.Listener, WebService.Listener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Set only after a menu has been built from JSON; getMenu checks it so the menu script is not
     * run again. It is volatile so a write from one thread is seen by the others.
     */
    public volatile boolean isMenuLoaded;
    /**
     * When set, the next successful menu build shows a toast saying the menu has loaded, then
     * clears the flag.
     */
    public volatile boolean impatientUser;
    private static final String TAG = "MMAWebView";
    private volatile boolean mShouldPause;
    private ProgressBar mProgressBar;
    /**
     * Holds the latest download built by the download listener so onRequestPermissionsResult can
     * enqueue it once storage permission is granted; each new download replaces it.
     */
    private DownloadManager.Request mDownloadRequest;
    /**
     * The popup window view created in onCreateWindow, null when no popup is open; lifecycle calls
     * are forwarded to it and dismissPopUp removes and destroys it.
     */
    private MMAWebView mWebViewPopUp;
    /**
     * Fallback timer that hides the progress bar and loading indicator five seconds after the last
     * progress update below 100; each update cancels it and starts a new one.
     */
    private CountDownTimer mCountDownTimer;
    private JsHandler mJsHandler;
    private boolean isPlayingAudio;
    /**
     * True when Config.script should not be injected on page finish. It is set by onHtmlProcessed
     * and by loadUrl(url, false), and cleared by loadUrl(url, true) or by navigating to a
     * different host.
     */
    private volatile boolean mScriptInjected;

    /**
     * Used both as the chooser's activity request code and as the read-storage permission request
     * code; onActivityResult acts only on this value.
     */
    protected static final int REQUEST_CODE_FILE_PICKER = 8;
    /**
     * Pending callback from the openFileChooser overloads, which accept one Uri; onActivityResult
     * answers this one before the array callback.
     */
    protected ValueCallback<Uri> mFileUploadCallbackFirst;
    /**
     * Pending callback from onShowFileChooser, which accepts an array of Uris that can hold
     * several entries when multiple selection is allowed.
     */
    protected ValueCallback<Uri[]> mFileUploadCallbackSecond;
    /**
     * MIME filter for the chooser intent; the default accepts any type.
     */
    protected String mUploadableFileTypes = "*/*";

    /**
     * Each constructor ends in setupWebView, so every instance, including popups made in
     * onCreateWindow, gets the same settings, bridge and clients.
     */
    public MMAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView();
    }

    public MMAWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupWebView();
    }

    public MMAWebView(Context context) {
        super(context);
        setupWebView();
    }

    /**
     * Keeps an open popup on the same lifecycle as this view.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mWebViewPopUp != null) {
            mWebViewPopUp.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebViewPopUp != null) {
            mWebViewPopUp.onResume();
        }
        // Cancels notification id 0, the id showNotification posts, whenever the view resumes.
        NotificationManager notificationManager = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
    }

    /**
     * True only when a popup exists and isShown reports it visible, which also requires all its
     * ancestors to be visible.
     */
    public boolean isShowingPopup() {
        return mWebViewPopUp != null && mWebViewPopUp.isShown();
    }

    /**
     * The popup is detached from its container before it is destroyed, and the field is nulled so
     * isShowingPopup and onCreateWindow then see no popup.
     */
    public void dismissPopUp() {
        if (mWebViewPopUp != null) {
            ((ViewGroup) mWebViewPopUp.getParent()).removeView(mWebViewPopUp);
            mWebViewPopUp.destroy();
            mWebViewPopUp = null;
        }
    }

    @Override
    public void loadUrl(String url) {
        // Any URL containing 'javascript' anywhere, not only as its scheme, skips all rewriting
        // and the host check.
        if (url != null && !url.contains("javascript")) {
            // A URL containing 'http' anywhere, including 'https', is left as it is.
            if (!url.contains("http")) {
                if(checkKnownFileType(url)) {
                    return;
                }
                url = "http://www." + url;
            }

            // A change of host clears mScriptInjected so onPageFinished injects the page script
            // again. When there is no current URL or either URL cannot be parsed, the exception is
            // swallowed and the flag is kept.
            try {
                URL currentUrl = new URL(getUrl());
                URL newUrl = new URL(url);
                if(!currentUrl.getHost().equals(newUrl.getHost())) {
                    mScriptInjected = false;
                }
            } catch (Exception e) {

            }
        }
        // Null URLs and javascript URLs also reach the WebView here unchanged.
        super.loadUrl(url);
    }

    /**
     * Stops the current load and sets mScriptInjected to the opposite of isDirty, so a dirty load
     * gets the page script when it finishes and a clean one does not. It then shows the loading
     * indicator and resets window.cleansed on the current document before navigating. The host
     * check inside loadUrl can still clear the flag afterwards.
     */
    public void loadUrl(String url, boolean isDirty) {
        Log.d(TAG, "Loading " + url);
        stopLoading();
        mScriptInjected = !isDirty;
        ((MainActivity)getContext()).showLoading();
        loadUrl("javascript:window.cleansed=false;");
        loadUrl(url);
    }

    /**
     * Same preparation as loadUrl(url, isDirty) before moving back in history, but mScriptInjected
     * is left unchanged.
     */
    @Override
    public void goBack() {
        ((MainActivity)getContext()).showLoading();
        loadUrl("javascript:window.cleansed=false;");
        super.goBack();
    }

    /**
     * Registers mJsHandler under the page-side name JsHandler, then enables DOM storage and
     * JavaScript. It lets scripts open windows, which onCreateWindow handles, fits pages to the
     * screen width, and allows mixed content in compatibility mode on Lollipop and later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupWebView() {
        mJsHandler = new JsHandler(this);
        addJavascriptInterface(mJsHandler, "JsHandler");
        WebSettings webSettings = getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Cookies are accepted globally. Above KitKat, third-party cookies are also enabled for
        // this view, while KitKat and older create CookieSyncManager instead.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            cookieManager.setAcceptThirdPartyCookies(this,true);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getContext());
        }
        setWebViewClient(new MMAWebViewClient());
        setWebChromeClient(new MMAChromeClient());
        // On Marshmallow and later, the download starts at once only if write-storage permission
        // is already held. Otherwise the permission is requested with code 1, and
        // onRequestPermissionsResult enqueues the saved request once it is granted.
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // DownloadManager takes only http and https URLs, not blob: or data:
                if (!URLUtil.isNetworkUrl(url)) {
                    return;
                }
                // The file goes to the public Downloads folder under a name guessed from the URL,
                // Content-Disposition and MIME type, with a notification shown when it completes.
                mDownloadRequest = new DownloadManager.Request(Uri.parse(url));
                mDownloadRequest.allowScanningByMediaScanner();
                mDownloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                mDownloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        startDownload();
                    } else {
                        ActivityCompat.requestPermissions((Activity) getContext(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                    }
                } else {
                    // Storage permission is granted at install time below API 23
                    startDownload();
                }
            }
        });
        // KitKat and later draw with a hardware layer; older versions use a software layer and
        // high render priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        } else {
            getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Enqueues whatever request mDownloadRequest holds at call time, so that field must be set
     * first.
     */
    private void startDownload() {
        DownloadManager dm = (DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(mDownloadRequest);
    }

    /**
     * Supplies the bar that onProgressChanged fills and onPageFinished hides; onProgressChanged
     * skips all bar updates while it is null.
     */
    public void setProgressbar(ProgressBar progressbar) {
        this.mProgressBar = progressbar;
    }

    /**
     * Requests transient audio focus on the music stream with this view as listener, so later
     * focus changes arrive in onAudioFocusChange.
     */
    private void setupAudioManager() {
        AudioManager audioManager = (AudioManager)  getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * Every kind of focus loss, permanent, transient or duckable, sets isPlayingAudio. Regaining
     * focus clears it and cancels notification 0, and any other value is ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        NotificationManager notificationManager = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                isPlayingAudio = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                isPlayingAudio = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                isPlayingAudio = true;
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                notificationManager.cancel(0);
                isPlayingAudio = false;
                break;
        }
    }

    /**
     * Posts an ongoing notification with id 0 that reopens MainActivity when tapped. onResume and
     * a regained audio focus cancel the same id.
     */
    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(getContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Playing audio...")
                .setContentText("Touch to get back to the app")
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        notificationManager.notify(0, builder.build());
    }

    /**
     * Shown when no installed app handles a link. Confirming opens a market: search for keyword in
     * the apps category, and declining just closes the dialog.
     */
    private void showGooglePlayDialog(final String keyword) {
        new AlertDialog.Builder(getContext())
            .setTitle(getResources().getString(R.string.error_bad_intent_title))
            .setMessage(getResources().getString(R.string.error_bad_intent_message))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://search?q=" + keyword + "&c=apps"));
                    getContext().startActivity(intent);
                }})
        .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Sends a JSON request with Config.appId as applicationId to the configured menu endpoint,
     * with this view as listener, so the response comes back through onData.
     */
    @Override
    public void getMenuViaApi() {
        WebService webService = new WebService(getContext(), getResources().getString(R.string.sydavia_json_get_menu), this, WebService.HttpMethod.JSON, WebService.RequestCode.None);
        webService.execute(new BasicNameValuePair("applicationId", Config.appId));
    }

    /**
     * Bridge callback reporting that the page script has run: it marks the script as injected so
     * onPageFinished will not run it again, then asks for the menu.
     */
    @Override
    public void onHtmlProcessed() {
        Log.v(TAG, "Script injected");
        mScriptInjected = true;
        getMenu();
    }

    /**
     * Posted to the UI thread because it changes menu views. Parses result as a JSON array, stores
     * it with Config.convertJsonToMenuItems, and fills the action menu's submenu when there is no
     * support action bar, or the navigation drawer menu otherwise. Any failure, such as bad JSON
     * or a missing view, shows an error toast and leaves isMenuLoaded false, so getMenu can run
     * the script again.
     */
    @Override
    public void onMenuRetrieved(final String result) {
        this.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.v(TAG, "Sites json retrieved...");
                    JSONArray json = new JSONArray(result);

                    Config.convertJsonToMenuItems(json);
                    Menu menu = null;

                    if (((MainActivity) getContext()).getSupportActionBar() == null) {
                        ActionMenuView actionMenuView = getRootView().findViewById(R.id.actionMenuView);
                        MenuItem menuMain = actionMenuView.getMenu().findItem(R.id.action_main_menu);
                        menu = menuMain.getSubMenu();
                        // The submenu is cleared first so rebuilding it does not repeat entries.
                        menu.clear();
                        // With no items the menu entry is hidden, and the whole action menu view
                        // is set to GONE when it also has no child views.
                        if (Config.menuItems.size() == 0) {
                            actionMenuView.getMenu().findItem(R.id.action_main_menu).setVisible(false);
                            if (actionMenuView.getChildCount() == 0) {
                                actionMenuView.setVisibility(GONE);
                            }
                        }

                        Log.v(TAG, "Sites total: " + Config.menuItems.size());
                    } else {
                        final NavigationView navigationView = getRootView().findViewById(R.id.navigation);
                        menu = navigationView.getMenu();
                    }
                    // Both layouts then go through the same population step.
                    Config.prepareMenu(menu);
                    isMenuLoaded = true;

                    if (impatientUser) {
                        Toast.makeText(getContext(), getResources().getString(R.string.info_menu_loaded), Toast.LENGTH_SHORT).show();
                        impatientUser = false;
                    }
                } catch (Exception ex) {
                    Toast.makeText(getContext(), getResources().getString(R.string.error_menu), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, ex.toString());
                }
            }
        });
    }

    /**
     * Posted because WebView methods must run on the UI thread. It runs the menu script only when
     * neither the toolbar nor its menu is hidden in Config and no menu has been loaded yet.
     */
    public void getMenu() {
        this.post(new Runnable() {
            @Override
            public void run() {
                if (!Config.hide_toolbar && !Config.hide_toolbarMenu && !isMenuLoaded) {
                    loadUrl(getResources().getString(R.string.script_getMenu));
                }
            }
        });
    }

    /**
     * WebService responses are dropped once Config.app_cancelled is set. requestCode is not
     * checked, so every response is treated as menu JSON.
     */
    @Override
    public void onData(String result, WebService.RequestCode requestCode) {
        if (!Config.app_cancelled) {
            onMenuRetrieved(result);
        }
    }

    /**
     * URLs that contain '.pdf', or '.mp3' under one fixed file-host prefix, or that match a few
     * other fixed prefixes or substrings, are opened in an outside app with ACTION_VIEW, and true
     * tells the caller to skip loading them. Any other URL returns false with no side effect.
     */
    private boolean checkKnownFileType(String url) {
        boolean result = false;
        if (url.contains(".pdf") || (url.startsWith("https://files.wix.com/secure-files/") && url.contains(".mp3")) || url.startsWith("https://m.me/") || url.contains("maps.google") || url.startsWith("https://app-host.example")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(intent);
            result = true;
        }
        return result;
    }

    /**
     * The hosting activity must pass its results here. For the chooser code, a successful result
     * goes to whichever callback is pending: the single-Uri one gets the intent data. The array
     * one gets the data string as one Uri or, when that is absent, every clip data item from a
     * multiple pick. Each callback is nulled after it is answered.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_FILE_PICKER) {

            if (resultCode == Activity.RESULT_OK) {
                // A successful result without an intent answers neither callback, so both stay
                // pending until openFileInput replaces them.
                if (intent != null) {
                    if (mFileUploadCallbackFirst != null) {
                        mFileUploadCallbackFirst.onReceiveValue(intent.getData());
                        mFileUploadCallbackFirst = null;
                    }
                    else if (mFileUploadCallbackSecond != null) {

                        Uri[] dataUris = null;

                        try {
                            // A single pick arrives as the intent data, while a multiple pick
                            // arrives only as clip data.
                            if (intent.getDataString() != null) {
                                dataUris = new Uri[] {Uri.parse(intent.getDataString()) };
                            }
                            else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    if (intent.getClipData() != null) {
                                        final int numSelectedFiles = intent.getClipData().getItemCount();

                                        dataUris = new Uri[numSelectedFiles];

                                        for (int i = 0; i < numSelectedFiles; i++) {
                                            dataUris[i] = intent.getClipData().getItemAt(i).getUri();
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception ignored) { }

                        // dataUris stays null when neither form is present or reading them throws,
                        // which reports that nothing was chosen.
                        mFileUploadCallbackSecond.onReceiveValue(dataUris);
                        mFileUploadCallbackSecond = null;
                    }
                }
            }
            else {
                // A cancelled or failed pick answers the pending callback with null, so the page
                // sees no file chosen.
                if (mFileUploadCallbackFirst != null) {
                    mFileUploadCallbackFirst.onReceiveValue(null);
                    mFileUploadCallbackFirst = null;
                }
                else if (mFileUploadCallbackSecond != null) {
                    mFileUploadCallbackSecond.onReceiveValue(null);
                    mFileUploadCallbackSecond = null;
                }
            }
        }
    }

    /**
     * The activity must forward its permission results here. Only the first entry is checked, and
     * a granted write-storage permission enqueues the saved download. The request code is not
     * compared, and a read-storage grant for the chooser matches nothing here.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length > 0 && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mDownloadRequest != null) {
                startDownload();
            }
        }
    }

    /**
     * Handles new-window requests, load progress, fullscreen video and file choosing. mDialog
     * holds the fullscreen dialog between onShowCustomView and onHideCustomView.
     */
    class MMAChromeClient extends WebChromeClient {

        private Dialog mDialog;

        /**
         * requestFocusNodeHref puts the focused link's href in the message data under 'url', with
         * an empty string as default. Known file types go to an outside app, and false refuses the
         * window. Otherwise any old popup is removed and a new MMAWebView, which cannot open more
         * windows, is added full size to popupContainer in the parent layout. It is then handed to
         * the WebView through the transport message.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            boolean result = false;
            Message msgHref = view.getHandler().obtainMessage();
            view.requestFocusNodeHref(msgHref);
            String url = msgHref.getData().getString("url", "");
            if (!checkKnownFileType(url)) {
                // A new window needs a WebView that has loaded nothing, so it replaces an open popup
                dismissPopUp();
                if (mWebViewPopUp == null) {
                    mWebViewPopUp = new MMAWebView(getContext());
                    mWebViewPopUp.getSettings().setJavaScriptEnabled(true);
                    mWebViewPopUp.getSettings().setSupportMultipleWindows(false);
                    mWebViewPopUp.getSettings().setLoadWithOverviewMode(true);
                    mWebViewPopUp.getSettings().setUseWideViewPort(true);
                    mWebViewPopUp.getSettings().setBuiltInZoomControls(true);
                    // Created inside this inner class, the client is bound to the main view, so
                    // its page hooks read and change the main view's fields and progress bar.
                    mWebViewPopUp.setWebViewClient(new MMAWebViewClient());
                    // Sharing this chrome client sends the popup's progress and close events to
                    // the same handlers as the main view.
                    mWebViewPopUp.setWebChromeClient(this);
                    mWebViewPopUp.mScriptInjected = true;
                    mWebViewPopUp.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    ((FrameLayout) ((FrameLayout) view.getParent())
                            .findViewById(R.id.popupContainer)).addView(mWebViewPopUp);
                }
                // Setting the popup on the transport and sending the message makes the WebView
                // load the new window into it; true confirms the window was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(mWebViewPopUp);
                resultMsg.sendToTarget();
                result = true;
            }
            return result;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(VISIBLE);
                mProgressBar.setProgress(progress);
                if (mCountDownTimer != null){
                    mCountDownTimer.cancel();
                }
                if (progress == 100) {
                    mProgressBar.setVisibility(INVISIBLE);
                    ((MainActivity)getContext()).hideLoading();
                } else {
                    mCountDownTimer = new CountDownTimer(5000, 1000){
                        public void onTick(long millisUntilFinished){
                        }
                        public void onFinish(){
                            mProgressBar.setVisibility(INVISIBLE);
                            ((MainActivity)getContext()).hideLoading();
                        }
                    }.start();
                }
            }
            // When Config.hide_siteMenu is set, the removal script runs on every progress update,
            // not once per page.
            if (Config.hide_siteMenu) {
                loadUrl(getResources().getString(R.string.script_removeHtmlMenu));
            }
        }

        @Override
        public void onCloseWindow(WebView window) {
            Log.i("onCloseWindow", "called");
            dismissPopUp();
            super.onCloseWindow(window);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mDialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                view.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.black));
                mDialog.setContentView(view);
                mDialog.show();
            }
        }

        /**
         * Above Lollipop, dismisses the dialog made in onShowCustomView and locks the activity to
         * portrait; it relies on mDialog having been set by that earlier call.
         */
        public void onHideCustomView() {
            super.onHideCustomView();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                mDialog.dismiss();
                ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            FrameLayout frameLayout = new FrameLayout(getContext());
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return frameLayout;
        }

        /**
         * All three overloads end in openFileInput with only the single-Uri callback. acceptType
         * and capture are not used, so the filter is always mUploadableFileTypes.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileInput(uploadMsg, null, false);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            boolean isMultiple = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions((Activity) getContext(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CODE_FILE_PICKER);
                else {

                    if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                        isMultiple = true;
                    }

                    openFileInput(null, filePathCallback, isMultiple);

                    // Returning true tells the WebView that the file chooser is handled here.
                    isMultiple = true;


                }
            }

            return isMultiple;
        }

        /**
         * Any callback still pending from an earlier chooser is answered with null before being
         * replaced, so it is not left waiting. Then a GET_CONTENT chooser for openable content of
         * mUploadableFileTypes starts under REQUEST_CODE_FILE_PICKER, and its result comes back
         * through onActivityResult.
         */
        protected void openFileInput(final ValueCallback<Uri> fileUploadCallbackFirst, final ValueCallback<Uri[]> fileUploadCallbackSecond, final boolean allowMultiple) {

                if (mFileUploadCallbackFirst != null) {
                    mFileUploadCallbackFirst.onReceiveValue(null);
                }
                mFileUploadCallbackFirst = fileUploadCallbackFirst;

                if (mFileUploadCallbackSecond != null) {
                    mFileUploadCallbackSecond.onReceiveValue(null);
                }
                mFileUploadCallbackSecond = fileUploadCallbackSecond;

                // File chooser
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Multiple selection is only requested from Jelly Bean MR2 on.
                if (allowMultiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                i.setType(mUploadableFileTypes);

                ((Activity)getContext()).startActivityForResult(Intent.createChooser(i, null), REQUEST_CODE_FILE_PICKER);

        }

    }

    /**
     * Sends non-web links and intent URLs to other apps, toggles the error view when a page
     * starts, and injects the page script when a page finishes.
     */
    private class MMAWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView webview, String url) {
            // Any loaded resource whose URL contains this video host string sets mShouldPause.
            if (url.contains("youtube.com")) {
                mShouldPause = true;
            }
            super.onLoadResource(webview, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    PackageManager pm = getContext().getPackageManager();
                    if (intent.resolveActivity(pm) != null) {
                        getContext().startActivity(intent);
                    } else {
                        Log.d(TAG, "No Intent available to handle action");
                        String keyword = url.substring(0, url.indexOf(":"));
                        showGooglePlayDialog(keyword);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
                int index = url.indexOf(':');
                if (index != -1) {
                    String keyword = url.substring(0, index);
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=" + keyword));
                    getContext().startActivity(intent);
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (url.startsWith("intent")) {
                // Fallback used only when parsing the intent URI fails.
                Intent intent = new Intent(Intent.ACTION_CHOOSER, Uri.parse(url));
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    Log.d(TAG, e.toString());
                }
                String packageName = "";
                if (url.contains("package")) {
                    packageName = url.split("package=")[1];
                    packageName = packageName.substring(0, packageName.indexOf(";"));

                    intent.setPackage(packageName);
                }
                PackageManager pm = getContext().getPackageManager();
                if (intent.resolveActivity(pm) != null) {
                    getContext().startActivity(intent);
                } else {
                    Log.d(TAG, "No Intent available to handle action");
                    if (!packageName.isEmpty()) {
                        showGooglePlayDialog(packageName);
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.error_bad_intent_title), Toast.LENGTH_SHORT).show();
                    }
                }
                dismissPopUp();
            } else {
                setVisibility(VISIBLE);
                // The root view must contain an error_webpage view, which is hidden whenever a
                // normal page starts.
                view.getRootView().findViewById(R.id.error_webpage).setVisibility(GONE);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            ((MainActivity) getContext()).hideLoading();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            ((MainActivity)getContext()).hideLoading();
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ((MainActivity)getContext()).hideLoading();
            setVisibility(VISIBLE);
            mProgressBar.setVisibility(INVISIBLE);
            if (!Config.app_cancelled && Config.planSelected == Config.Plan.Free && Config.script != null && !mScriptInjected) {
                loadUrl(Config.script);
            }
            super.onPageFinished(view, url);
        }

    }
}
