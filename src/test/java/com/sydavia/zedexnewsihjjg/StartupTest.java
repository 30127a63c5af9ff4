/*
 * Robolectric tests of what the app does when it starts: the home screen and menus that a free or
 * a premium configuration gives, keeping a fetched config and script so that Config.init reads
 * them back, registering the push token with the backend and dropping a replaced one, cancelling
 * the notification when the task is swiped away, and WebService calls made at once from several
 * threads. setUp takes the backend server before each test. Tests that need other data hand it a
 * config or script before Host.launch, because the app reads them while starting. Config keeps its
 * values in static fields, so the test that reloads them clears some of them first.
 */
package com.sydavia.zedexnewsihjjg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sydavia.zedexnewsihjjg.fragments.DrawerMenuFragment;
import com.sydavia.zedexnewsihjjg.fragments.WebFragment;
import com.sydavia.zedexnewsihjjg.gcm.RegistrationIntentService;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private BackendServer backend;

    @Before
    public void setUp() {
        // Kept in a field so that each test can change what the server returns before it launches
        // the activity.
        backend = Host.backend();
    }

    @Test
    public void freePlanStartsOnTheSiteWithActionMenuAndAd() {
        MainActivity activity = Host.launch();

        WebFragment web = (WebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // With the backend's default data the home fragment is the web page, and the last URL its
        // WebView loaded is the site root.
        assertEquals("http://www.example.com/", shadowOf(web.webView).getLastLoadedUrl());
        Menu menu = ((ActionMenuView) activity.findViewById(R.id.actionMenuView)).getMenu();
        assertNotNull(menu.findItem(R.id.action_main_menu));
        assertNotNull(menu.findItem(R.id.action_contact));
        assertNotNull(menu.findItem(R.id.action_targeted));
        // Menu.findItem gives null for an id the menu lacks, so these two checks prove that the
        // free plan leaves out history and notes.
        assertNull(menu.findItem(R.id.action_history));
        assertNull(menu.findItem(R.id.action_notes));
        assertEquals("Advertisement (stand-in)", ((TextView) activity.findViewById(R.id.adView)).getText());
        // ShadowToast keeps only the latest text, so any toast shown after the first-start one
        // would make this check fail.
        assertEquals(activity.getString(R.string.info_first_start), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void premiumDrawerTypeStartsOnTheTilesWithoutAd() throws Exception {
        // The server returns this text unchanged from GetAppConfig, so the app sees exactly the
        // JSON built here.
        backend.useConfig(Host.premiumConfig(3).toString());
        MainActivity activity = Host.launch();

        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(home instanceof DrawerMenuFragment);
        // In the tile fragment, the view with id 0 carries the first menu title.
        assertEquals("Latest news", ((TextView) home.getView().findViewById(0)).getText());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
        assertNotNull(drawer.findItem(R.id.action_home));
        assertEquals("Notes", drawer.findItem(R.id.action_notes).getTitle());
        // GONE rather than INVISIBLE, so the ad takes no space on the premium screen.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void newerConfigAndScriptAreFetchedKeptAndReadAtTheNextStart() throws Exception {
        JSONObject config = Host.premiumConfig(1);
        // A WebsiteUrl that differs from the default lets the test tell the fetched config from
        // any earlier one.
        config.getJSONObject("Configuration").getJSONObject("SharedData").put("WebsiteUrl", "http://news.example.net/");
        backend.useConfig(config.toString());
        // CheckScriptUpdate answers true while the version the app sends differs from this "2", so
        // the app has to fetch the script with GetScript.
        backend.useScript(new JSONObject().put("version", "2").put("script", "javascript:window.v2=true;").toString());
        Host.launch();
        assertEquals("http://news.example.net/", Config.url);
        assertEquals("javascript:window.v2=true;", Config.script);

        // These are cleared before Config.init so that the values asserted next can only come from
        // what the launch saved, not from memory.
        Config.url = null;
        Config.script_version = null;
        Config.init(RuntimeEnvironment.getApplication());
        assertEquals("http://news.example.net/", Config.url);
        assertEquals("2", Config.script_version);
        // The counts show that init also rebuilt the menu and target lists from the saved config.
        assertEquals(6, Config.menuItems.size());
        assertEquals(3, Config.targets.size());
    }

    @Test
    public void registersThePushTokenAndUnregistersAChangedOne() {
        MainActivity activity = Host.launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String key = activity.getString(R.string.pref_gcm_token);
        String token = prefs.getString(key, null);
        assertNotNull(token);
        assertEquals(token, Config.gcm_token);
        // The server records a token only when RegisterDevice came with the configured
        // applicationId and a non-empty token.
        assertTrue(backend.isRegistered(token));

        // Wiping the stored instance id makes the next registration get a different token, which
        // the test then expects to replace the old one.
        activity.getSharedPreferences("instance_id", Context.MODE_PRIVATE).edit().clear().commit();
        activity.startService(new Intent(activity, RegistrationIntentService.class).putExtra("appId", Config.appId));
        // Under Robolectric, startService only records the intent, so the queued service has to be
        // run here.
        Host.runStartedServices();
        String changed = prefs.getString(key, null);
        assertNotEquals(token, changed);
        // UnregisterDevice removes a token only for the applicationId it was registered with, so
        // this also shows that the app sent the matching id.
        assertFalse(backend.isRegistered(token));
        assertTrue(backend.isRegistered(changed));
    }

    @Test
    public void clearingFromRecentsCancelsTheNotificationAndStops() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first so that the service has one to cancel.
        notifications.notify(0, new NotificationCompat.Builder(app, "audio").setSmallIcon(android.R.drawable.ic_media_play).build());
        // startCommand(0, 1) delivers a start with no flags and start id 1, as a started service
        // would get.
        ServiceController<OnClearFromRecentService> service = Robolectric.buildService(OnClearFromRecentService.class).create().startCommand(0, 1);

        // Called directly, as the system does when the user swipes the app's task out of recents.
        service.get().onTaskRemoved(new Intent());
        // Zero notifications left means the service cancelled the one posted above.
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void webCallsAtTheSameTimeEachGetTheirAnswer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Forty calls on four threads let up to four requests overlap, each with its own
        // WebService.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<String>> answers = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            WebService call = new WebService(context, context.getString(R.string.sydavia_check_script_update), null, WebService.HttpMethod.JSON);
            // doInBackground is called straight from a pool thread, so the calls run side by side
            // instead of one after another.
            answers.add(threads.submit(() -> call.doInBackground(new BasicNameValuePair("applicationId", Config.appId))));
        }
        for (Future<String> answer : answers) {
            // Every reply the server can give to this path is non-empty, so an empty string means
            // a call lost its answer.
            assertNotEquals("", answer.get());
        }
        // Shut down only after every get has returned, so no call is cut off.
        threads.shutdown();
    }
}
