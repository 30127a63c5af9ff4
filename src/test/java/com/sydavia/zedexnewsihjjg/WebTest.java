/*
 * Robolectric tests of the web page screen. They cover the site menu that the page's script
 * reports through the JsHandler bridge or that the backend supplies, how URLs are rewritten or
 * handed to other apps, downloads that wait on storage permission, popup windows, and the plain
 * page a cancelled app shows. The helpers reach the WebFragment in R.id.container, the JsHandler
 * object the WebView registered, and the titles of the action menu's site submenu. Tests drive the
 * flow by calling client callbacks and bridge methods by hand, as the WebView and the page would,
 * and call Host.idle before checking the results.
 */
package com.sydavia.zedexnewsihjjg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sydavia.zedexnewsihjjg.fragments.WebFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    private static WebFragment page(MainActivity activity) {
        return (WebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static JsHandler js(MMAWebView webView) {
        // ShadowWebView records each addJavascriptInterface by name; this returns the object added
        // as "JsHandler", or null if none was.
        return (JsHandler) shadowOf(webView).getJavascriptInterface("JsHandler");
    }

    private static Menu actionMenu(MainActivity activity) {
        return ((ActionMenuView) activity.findViewById(R.id.actionMenuView)).getMenu();
    }

    /**
     * Titles come back in the submenu's order, so a test can compare them with a list.
     */
    private static List<String> siteMenu(MainActivity activity) {
        Menu menu = actionMenu(activity).findItem(R.id.action_main_menu).getSubMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void siteMenuComesFromThePage() {
        Host.backend();
        MainActivity activity = Host.launch();
        MMAWebView webView = page(activity).webView;
        ShadowWebView shadow = shadowOf(webView);
        // Called as the WebView would call it when the page ends; the client answers by passing
        // Config.script to loadUrl.
        shadow.getWebViewClient().onPageFinished(webView, Config.url);
        assertEquals(Config.script, shadow.getLastLoadedUrl());
        // The page reports through the bridge that its HTML is done, and the app answers by
        // loading the getMenu script.
        js(webView).onHtmlProcessed();
        Host.idle();
        assertEquals(activity.getString(R.string.script_getMenu), shadow.getLastLoadedUrl());
        activity.onMenuItemClick(actionMenu(activity).findItem(R.id.action_main_menu));
        // Tapping the site menu before any menu has arrived only shows the loading toast.
        assertEquals(activity.getString(R.string.info_menu_loading), ShadowToast.getTextOfLatestToast());
        // Each item carries order, title and url; the two here become the submenu entries Front
        // page and Sport, in that order.
        js(webView).onMenuRetrieved("[{\"order\":0,\"title\":\"Front page\",\"url\":\"http://www.example.com/front\"},"
                + "{\"order\":1,\"title\":\"Sport\",\"url\":\"http://www.example.com/sport\"}]");
        Host.idle();
        assertEquals(Arrays.asList("Front page", "Sport"), siteMenu(activity));
        assertEquals(activity.getString(R.string.info_menu_loaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badMenuSaysErrorAndBackendMenuIsFetchedOnce() {
        Host.backend();
        MainActivity activity = Host.launch();
        MMAWebView webView = page(activity).webView;
        // HTML instead of a JSON array gives the error toast and leaves the menu marked as not
        // loaded.
        js(webView).onMenuRetrieved("<ul><li>not json</li></ul>");
        Host.idle();
        assertEquals(activity.getString(R.string.error_menu), ShadowToast.getTextOfLatestToast());
        assertFalse(page(activity).isMenuLoaded());
        // The fallback calls the backend's GetMenu, which returns the MenuItems array of the
        // configuration it holds: six items with the default data.
        js(webView).getMenuViaApi();
        Host.idle();
        assertEquals(Arrays.asList("Latest news", "Our partner", "Contact us", "Directions", "Alerts", "Notes"),
                siteMenu(activity));
        // Once a menu is loaded, another onHtmlProcessed must not load the getMenu script again,
        // so the last URL stays as it was.
        String last = shadowOf(webView).getLastLoadedUrl();
        js(webView).onHtmlProcessed();
        Host.idle();
        assertEquals(last, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void bareDomainGetsWwwAndBackGoesBackInPage() {
        Host.backend();
        MainActivity activity = Host.launch();
        MMAWebView webView = page(activity).webView;
        ShadowWebView shadow = shadowOf(webView);
        webView.loadUrl("example.com/page");
        assertEquals("http://www.example.com/page", shadow.getLastLoadedUrl());
        // When there is history to go back to, Back moves the WebView back once and keeps the
        // activity open.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otherSchemesAndFilesGoToOtherApps() throws Exception {
        Host.backend();
        MainActivity activity = Host.launch();
        MMAWebView webView = page(activity).webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity started = shadowOf(activity);
        // false means the WebView loads the http link itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://www.example.com/next"));

        // Robolectric's package manager resolves no intent until it is told to, so a mail app is
        // registered for the mailto view intent.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        Intent mail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:news@example.com"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        // true means the app took the link and started the resolved app with the mailto URI as
        // data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:news@example.com"));
        assertEquals("mailto:news@example.com", started.getNextStartedActivity().getDataString());

        // No app handles the scheme foo, so a dialog titled error_bad_intent_title appears.
        assertTrue(client.shouldOverrideUrlLoading(webView, "foo:bar"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_bad_intent_title), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("market://search?q=foo&c=apps", started.getNextStartedActivity().getDataString());

        String link = "intent://compose/#Intent;scheme=mail;package=com.example.mail;end";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(Intent.parseUri(link, Intent.URI_INTENT_SCHEME), mailApp);
        // These links are caught in onPageStarted rather than shouldOverrideUrlLoading, and the
        // app starts the parsed intent.
        client.onPageStarted(webView, link, null);
        Intent app = started.getNextStartedActivity();
        assertEquals("mail://compose/", app.getDataString());
        assertEquals("com.example.mail", app.getPackage());

        String last = shadowOf(webView).getLastLoadedUrl();
        // This PDF URL goes to another app as a VIEW intent with the URL exactly as given, without
        // the www rewrite shown above, and the WebView does not load it.
        webView.loadUrl("files.example.com/report.pdf");
        Intent file = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertEquals("files.example.com/report.pdf", file.getDataString());
        assertEquals(last, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void downloadStartsOnlyForHttpAndWhenStorageIsAllowed() {
        Host.backend();
        MainActivity activity = Host.launch();
        DownloadListener download = shadowOf(page(activity).webView).getDownloadListener();
        // A blob: URL is not an http download, so it must not reach the download manager.
        download.onDownloadStart("blob:http://www.example.com/1", "", "", "text/plain", 1);
        // This http download waits until storage permission is granted.
        download.onDownloadStart("http://www.example.com/report.zip", "", "", "application/zip", 1);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // An empty result, as when the request is interrupted, starts nothing, and neither does a
        // denial.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(0, downloads.getRequestCount());
        // After the grant the count is one, so only the http download reached the manager and the
        // blob URL did not.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads.getRequestCount());
    }

    /**
     * Does what WebView does for window.open: it sends onCreateWindow a message aimed at the
     * opener's handler with an empty transport, which the chrome client fills with the new
     * WebView.
     */
    private static WebView openWindow(MMAWebView webView, WebView opener) {
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // false and true mean the window is not a dialog and comes from a user gesture.
        shadowOf(webView).getWebChromeClient().onCreateWindow(opener, false, true, Message.obtain(opener.getHandler(), 0, transport));
        return transport.getWebView();
    }

    @Test
    public void secondPopupReplacesTheFirstWithANewWebView() {
        Host.backend();
        MainActivity activity = Host.launch();
        MMAWebView webView = page(activity).webView;
        // Robolectric's WebView has no handler: the page asks for the window from one beside it that has
        WebView opener = new WebView(activity) {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }
        };
        ((ViewGroup) webView.getParent()).addView(opener);
        WebView first = openWindow(webView, opener);
        WebView second = openWindow(webView, opener);
        // The second request gets a fresh WebView, and the popup container then holds only that
        // one.
        assertNotSame(first, second);
        ViewGroup popups = activity.findViewById(R.id.popupContainer);
        assertEquals(1, popups.getChildCount());
        assertSame(second, popups.getChildAt(0));
        // Back closes the open popup before it leaves the page.
        activity.onBackPressed();
        assertEquals(0, popups.getChildCount());
    }

    @Test
    public void cancelledAppShowsPlainPage() throws Exception {
        // The newer config with Status set to 3 is the case that this test's name calls a
        // cancelled app.
        Host.backend().useConfig(Host.newerConfig().put("Status", "3").toString());
        MainActivity activity = Host.launch();
        // The action menu is hidden in this case.
        assertEquals(View.GONE, activity.findViewById(R.id.actionMenuView).getVisibility());
        MMAWebView webView = page(activity).webView;
        // Finishing the page loads no script here, so the last URL stays the site root.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Config.url);
        assertEquals("http://www.example.com/", shadowOf(webView).getLastLoadedUrl());
        // Comparing toast counts shows that the menu fallback stays silent, and the final check
        // shows it loads nothing.
        int toasts = ShadowToast.shownToastCount();
        js(webView).getMenuViaApi();
        Host.idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(page(activity).isMenuLoaded());
    }
}
