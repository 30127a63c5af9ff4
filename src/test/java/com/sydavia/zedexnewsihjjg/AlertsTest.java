/*
 * Robolectric tests of MainActivity's alert features: intents carrying "gcm_message" and
 * "broadcastId" extras, the targeted-alert settings screen, and the alert history list. Each test
 * starts the backend with Host.backend(), launches with Host.launch(), and calls Host.idle() so
 * posted work and web calls finish before it asserts. The helpers read the application's default
 * preferences, build alert intents, lay out RecyclerViews so their rows exist, and read or click
 * row views. Click-throughs recorded by the backend are compared as the device token, a space and
 * the broadcast id.
 */
package com.sydavia.zedexnewsihjjg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sydavia.zedexnewsihjjg.fragments.targetedalert.AlertHistoryFragment;
import com.sydavia.zedexnewsihjjg.fragments.targetedalert.TargetedAlertFragment;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String token() {
        // The device token the app stores. It is "" when the app never stored one, which
        // settingsFailWithoutRegisteredDevice relies on.
        return prefs().getString("pref_gcm_token", "");
    }

    private static Intent alert(String message, String broadcastId) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("gcm_message", message).putExtra("broadcastId", broadcastId);
    }

    private static void assertPopup(String message) {
        // Robolectric tracks the last dialog created; the check fails if it is not showing or its
        // message view holds different text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private static Fragment open(MainActivity activity, int id) {
        // Calls the same handler a drawer tap would, using a RoboMenuItem that carries only the
        // id. It then idles so the fragment transaction commits before the container is looked up.
        activity.onNavigationItemSelected(new RoboMenuItem(id));
        Host.idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static RecyclerView laidOut(View root, int id) {
        RecyclerView list = root.findViewById(id);
        // A RecyclerView creates its child views only during layout. An exact 480 by 1600 measure
        // and layout attaches the rows, so getChildCount and getChildAt can see them. Only rows
        // that fit in that height are created.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Reads the attached children in on-screen order, not the adapter's items.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static void check(RecyclerView list, String... categories) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView box = list.getChildAt(i).findViewById(R.id.checkBox);
            if (Arrays.asList(categories).contains(box.getText().toString())) {
                // performClick toggles the box and fires the adapter's listener, so a box that is
                // already checked would be unchecked.
                box.performClick();
            }
        }
    }

    @Test
    public void alertFromNotificationShowsPopupAndLogsClickThrough() {
        BackendServer backend = Host.backend();
        MainActivity activity = Host.launch();
        assertTrue(backend.isRegistered(token()));
        // An intent without the alert extras must not open a dialog.
        activity.onNewIntent(new Intent(activity, MainActivity.class));
        assertNull(ShadowDialog.getLatestDialog());
        activity.onNewIntent(alert("Sydney wins the derby 2-1", "bc-1003"));
        Host.idle();
        assertPopup("Sydney wins the derby 2-1");
        // Opening the alert logs exactly one click-through, in the form token, space, broadcast
        // id.
        assertEquals(Arrays.asList(token() + " bc-1003"), backend.openedBroadcasts());
    }

    @Test
    public void pendingAlertShowsAtStartOnly() {
        BackendServer backend = Host.backend();
        // Without the pendingNotification flag the alert intent is ignored at start: no popup and
        // nothing logged.
        Host.launch(alert("Storm warning for the coast tonight", "bc-1004"));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(backend.openedBroadcasts().isEmpty());
        prefs().edit().putBoolean("pendingNotification", true).commit();
        Host.launch(alert("Storm warning for the coast tonight", "bc-1004"));
        assertPopup("Storm warning for the coast tonight");
        assertEquals(Arrays.asList(token() + " bc-1004"), backend.openedBroadcasts());
        // The default true means this passes only if the app stored false, not if it merely
        // removed the key.
        assertFalse(prefs().getBoolean("pendingNotification", true));
    }

    @Test
    public void alertSettingsSavedAndHistoryButtonShowsTheirAlerts() {
        Host.backend();
        MainActivity activity = Host.launch();
        View screen = ((TargetedAlertFragment) open(activity, R.id.action_targeted)).getView();
        RecyclerView list = laidOut(screen, R.id.list);
        assertEquals(Arrays.asList("News", "Sports", "Weather"), texts(list, R.id.checkBox));
        // Checks two of the three categories and leaves Sports unchecked.
        check(list, "News", "Weather");
        screen.findViewById(R.id.save).performClick();
        Host.idle();
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        // Compared as sets, because the app stores the selection as a string set under "alerts",
        // so order does not count.
        assertEquals(new HashSet<>(Arrays.asList("News", "Weather")), prefs().getStringSet("alerts", null));
        screen.findViewById(R.id.action_history).performClick();
        Host.idle();
        Fragment history = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(history instanceof AlertHistoryFragment);
        // After saving, the history lists four messages, more than alertHistoryListsMessageAndTime
        // sees without saved settings.
        assertEquals(Arrays.asList("Welcome to Zedex News alerts", "Breaking: harbour bridge reopens",
                "Storm warning for the coast tonight", "New app version available"),
                texts(laidOut(history.getView(), R.id.recycler), R.id.textView_message));
    }

    @Test
    public void toolbarSaveInDrawerLayoutSavesSettings() throws Exception {
        // Menu type 3 in a premium config; the save action is then reached through the top
        // toolbar's menu.
        Host.backend().useConfig(Host.premiumConfig(3).toString());
        MainActivity activity = Host.launch();
        View screen = open(activity, R.id.action_targeted).getView();
        check(laidOut(screen, R.id.list), "Sports");
        Host.idle();
        // performIdentifierAction returns true only when an item with that id was found and
        // performed.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar_top)).getMenu().performIdentifierAction(R.id.action_save, 0));
        Host.idle();
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals(new HashSet<>(Arrays.asList("Sports")), prefs().getStringSet("alerts", null));
    }

    @Test
    public void settingsFailWithoutRegisteredDevice() throws Exception {
        BackendServer backend = Host.backend();
        // A config with another ApplicationId and a newer ModifiedOn, so the app fetches it; the
        // token check below shows no device was registered.
        backend.useConfig(Host.newerConfig().put("ApplicationId", "other-app").toString());
        MainActivity activity = Host.launch();
        assertEquals("", token());
        backend.reset();
        View screen = open(activity, R.id.action_targeted).getView();
        check(laidOut(screen, R.id.list), "News");
        screen.findViewById(R.id.save).performClick();
        Host.idle();
        assertEquals(activity.getString(R.string.error_alert_settings), ShadowToast.getTextOfLatestToast());
        // The failure path must hide the loading spinner again.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());
    }

    @Test
    public void alertHistoryListsMessageAndTime() {
        Host.backend();
        MainActivity activity = Host.launch();
        View screen = ((AlertHistoryFragment) open(activity, R.id.action_history)).getView();
        RecyclerView rows = laidOut(screen, R.id.recycler);
        assertEquals(Arrays.asList("Welcome to Zedex News alerts", "New app version available"),
                texts(rows, R.id.textView_message));
        assertEquals(Arrays.asList("2026-08-01T09:00:00", "2026-08-04T10:00:00"), texts(rows, R.id.textView_time));
        assertEquals(View.GONE, screen.findViewById(R.id.loading_spinner).getVisibility());
    }

    @Test
    public void emptyHistoryShowsEmptyViewAndFailureNoRows() throws Exception {
        BackendServer backend = Host.backend();
        // An empty alert array must show the empty view and hide the list.
        backend.useAlerts("[]");
        View empty = open(Host.launch(), R.id.action_history).getView();
        assertEquals(View.VISIBLE, empty.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.recycler).getVisibility());

        backend.reset();
        MainActivity activity = Host.launch();
        // The config is swapped after this launch, so the history request fails; the adapter must
        // then have no rows, and the spinner must still end hidden.
        backend.useConfig(Host.newerConfig().put("ApplicationId", "other-app").toString());
        View screen = open(activity, R.id.action_history).getView();
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.loading_spinner).getVisibility());
    }
}
