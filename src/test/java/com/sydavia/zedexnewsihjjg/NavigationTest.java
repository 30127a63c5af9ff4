/*
 * Robolectric tests of MainActivity's navigation as the configuration from the backend drives it:
 * tiles, the drawer, the contact dialog, the map screen, notes and web pages. Most tests take
 * Host.premiumConfig with a menu type, edit its Menu MenuItems or Modules where needed, serve it
 * with useConfig and launch. The helpers idle and then find the fragment in R.id.container,
 * collect the TextViews under it depth-first as tiles, and select items by id. Results are read
 * from Robolectric shadows: started intents, the web view's last loaded URL, NavigationView menus
 * and toasts.
 */
package com.sydavia.zedexnewsihjjg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydavia.zedexnewsihjjg.fragments.DrawerMenuFragment;
import com.sydavia.zedexnewsihjjg.fragments.MapFragment;
import com.sydavia.zedexnewsihjjg.fragments.NoteFragment;
import com.sydavia.zedexnewsihjjg.fragments.WebFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static MainActivity launch(JSONObject config) {
        Host.backend().useConfig(config.toString());
        return Host.launch();
    }

    private static Fragment screen(MainActivity activity) {
        // Idling first commits pending fragment transactions, so the lookup sees the current
        // screen.
        Host.idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static List<TextView> tiles(MainActivity activity) {
        List<TextView> found = new ArrayList<>();
        collect(screen(activity).getView(), found);
        return found;
    }

    /**
     * Walks depth-first with children in index order. Buttons are TextViews, so tile buttons are
     * collected; ViewGroups are only walked into, never added.
     */
    private static void collect(View view, List<TextView> found) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        } else if (view instanceof TextView) {
            found.add((TextView) view);
        }
    }

    private static TextView tile(MainActivity activity, String title) {
        for (TextView tile : tiles(activity)) {
            if (tile.getText().toString().equals(title)) {
                return tile;
            }
        }
        // Fails the test and names the title when no collected text matches it exactly.
        throw new AssertionError("no tile " + title);
    }

    private static JSONArray menuItems(JSONObject config) throws Exception {
        return config.getJSONObject("Configuration").getJSONObject("Menu").getJSONArray("MenuItems");
    }

    private static void select(MainActivity activity, int id) {
        activity.onNavigationItemSelected(new RoboMenuItem(id));
        Host.idle();
    }

    @Test
    public void tilesOpenWebPageExternalLinkAndNativeScreen() throws Exception {
        MainActivity activity = launch(Host.premiumConfig(3));

        tile(activity, "Our partner").performClick();
        // An external link tile starts an ACTION_VIEW intent. It is taken from the shadow's queue
        // of started activities, not shown in the app.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.org/", browser.getDataString());

        tile(activity, "Notes").performClick();
        assertTrue(screen(activity) instanceof NoteFragment);

        // Back returns to the tiles, so the next tile lookup searches the tile screen.
        activity.onBackPressed();
        tile(activity, "Latest news").performClick();
        Fragment web = screen(activity);
        assertTrue(web instanceof WebFragment);
        // The shadow WebView records the last URL loaded, which shows that the fragment loaded its
        // configured page.
        assertEquals("http://www.example.com/news", shadowOf(((WebFragment) web).webView).getLastLoadedUrl());
        assertEquals("Latest news", activity.getTitle().toString());
    }

    @Test
    public void drawerItemAfterAHiddenOneOpensItsOwnPage() throws Exception {
        JSONObject config = Host.premiumConfig(3);
        // Replaces the first two configured items: order 0 is hidden and order 1 is visible. The
        // drawer still has an item at index 0, so the visible page sits at index 1, and selecting
        // it must load its own URL.
        menuItems(config).put(0, new JSONObject().put("order", 0).put("title", "Old page").put("url", "http://www.example.com/old").put("hide", true))
                .put(1, new JSONObject().put("order", 1).put("title", "Latest news").put("url", "http://www.example.com/news"));
        MainActivity activity = launch(config);
        Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
        assertEquals("Latest news", drawer.getItem(1).getTitle().toString());

        activity.onNavigationItemSelected(drawer.getItem(1));
        assertEquals("http://www.example.com/news", shadowOf(((WebFragment) screen(activity)).webView).getLastLoadedUrl());
    }

    @Test
    public void contactDialogItemsStartTheirIntents() throws Exception {
        MainActivity activity = launch(Host.premiumConfig(3));
        String[] titles = {"Email", "Phone", "SMS"};
        String[] actions = {Intent.ACTION_SENDTO, Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        String[] uris = {"mailto:news@example.com", "tel:+61 2 5550 1234", "sms:+61 2 5550 1234"};
        // The dialog is opened again in each round, so every click works on a freshly shown list.
        // The items come in the order Email, Phone, SMS; Email uses ACTION_SENDTO, while Phone and
        // SMS use ACTION_VIEW.
        for (int i = 0; i < titles.length; i++) {
            ListView list = contactList(activity);
            assertEquals(3, list.getAdapter().getCount());
            assertEquals(titles[i], list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            Host.idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(actions[i], intent.getAction());
            assertEquals(uris[i], intent.getDataString());
        }
    }

    @Test
    public void contactWithoutPhoneOffersOnlyEmail() throws Exception {
        JSONObject config = Host.premiumConfig(3);
        // Blanks the Phone of the first place in the first module's first content entry, which
        // removes both Phone and SMS and leaves only Email.
        config.getJSONObject("Configuration").getJSONArray("Modules").getJSONObject(0).getJSONArray("ModuleContent")
                .getJSONObject(0).getJSONArray("Places").getJSONObject(0).put("Phone", "");
        ListView list = contactList(launch(config));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Email", list.getAdapter().getItem(0));
    }

    private static ListView contactList(MainActivity activity) {
        select(activity, R.id.action_contact);
        // Cast to the support AlertDialog to reach getListView.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getListView();
    }

    @Test
    public void directionsShowConfiguredPlaceAtZoom17() throws Exception {
        MainActivity activity = launch(Host.premiumConfig(3));
        select(activity, R.id.action_map);
        Fragment map = screen(activity);
        assertTrue(map instanceof MapFragment);
        String text = ((TextView) map.getView()).getText().toString();
        // The map fragment's view is a single TextView that describes the place and zoom; the text
        // is passed to assertTrue so a failure shows it.
        assertTrue(text, text.contains("at -33.8688, 151.2093"));
        assertTrue(text, text.contains("zoom 17.0"));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());
    }

    @Test
    public void placeThatCannotBeLookedUpSaysSo() throws Exception {
        MainActivity activity = launch(Host.premiumConfig(3));
        // Shows the spinner first, so the test can see the failure path hide it again.
        activity.showLoading();
        // Robolectric's Geocoder answers a name only after a 15 s timeout; no name fails at once
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, MapFragment.newInstance((String) null)).commitNow();
        Host.idle();
        assertEquals(activity.getString(R.string.error_location), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());
    }

    @Test
    public void recreatedActivityStartsAgainOnTheTiles() throws Exception {
        Host.backend().useConfig(Host.premiumConfig(3).toString());
        // Host.launch is bypassed here to keep the controller, so the same inline AsyncTask
        // executor is set by hand.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the services started by this creation; after recreate it is called again for the
        // new instance.
        Host.runStartedServices();
        select(controller.get(), R.id.action_map);
        // After recreate the map screen is not restored: the tiles come back, and one back press
        // finishes the activity, so no back stack survives.
        controller.recreate();
        Host.runStartedServices();
        MainActivity activity = controller.get();
        assertTrue(screen(activity) instanceof DrawerMenuFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageMenuInDrawerLayoutFillsTheDrawer() throws Exception {
        MainActivity activity = launch(Host.premiumConfig(3));
        tile(activity, "Latest news").performClick();
        MMAWebView webView = ((WebFragment) screen(activity)).webView;
        ((JsHandler) shadowOf(webView).getJavascriptInterface("JsHandler"))
                .onMenuRetrieved("[{\"order\":6,\"title\":\"Sport\",\"url\":\"http://www.example.com/sport\"}]");
        Host.idle();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
        assertEquals("Sport", drawer.getItem(drawer.size() - 1).getTitle().toString());
    }

    @Test
    public void savedNoteIsThereWhenNotesReopen() throws Exception {
        MainActivity activity = launch(Host.premiumConfig(3));
        select(activity, R.id.action_notes);
        ((EditText) activity.findViewById(R.id.note)).setText("Buy milk");
        select(activity, R.id.action_save_note);
        assertEquals(activity.getString(R.string.info_note_saved), ShadowToast.getTextOfLatestToast());

        // A second launch creates a new activity that reads the same preferences, so the saved
        // note must appear there.
        MainActivity again = Host.launch();
        select(again, R.id.action_notes);
        assertEquals("Buy milk", ((EditText) again.findViewById(R.id.note)).getText().toString());
    }

    @Test
    public void overflowingTilesEndInMoreWhichOpensDrawerWithTheRest() throws Exception {
        JSONObject config = Host.premiumConfig(4);
        // Appends two items with orders 6 and 7 after the config's own items.
        menuItems(config).put(new JSONObject().put("order", 6).put("title", "Sport").put("url", "http://www.example.com/sport"))
                .put(new JSONObject().put("order", 7).put("title", "Weather").put("url", "http://www.example.com/weather"));
        MainActivity activity = launch(config);

        List<TextView> tiles = tiles(activity);
        // With menu type 4, the first five items fill tiles and the sixth tile is More. The
        // remaining items go to the drawer: Notes, then Sport and Weather, 3 in all.
        String[] titles = {"Latest news", "Our partner", "Contact us", "Directions", "Alerts"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tiles.get(i).getText().toString());
        }
        TextView more = tiles.get(5);
        assertEquals(activity.getString(R.string.action_more), more.getText().toString());
        assertEquals(R.id.button_more, more.getId());

        NavigationView navigation = activity.findViewById(R.id.navigation);
        Menu menu = navigation.getMenu();
        assertEquals(3, menu.size());
        assertEquals("Notes", menu.getItem(0).getTitle().toString());
        assertEquals("Sport", menu.getItem(1).getTitle().toString());
        assertEquals("Weather", menu.getItem(2).getTitle().toString());

        more.performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Five steps of 500 ms each, with computeScroll in each, give the drawer's open animation
        // 2.5 s to settle before isDrawerOpen is checked.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(navigation));
    }

    @Test
    public void unusedSlotsHiddenAndHomeBringsTilesBack() throws Exception {
        JSONObject config = Host.premiumConfig(4);
        JSONArray items = menuItems(config);
        // Removes items from the end until only the first three configured items remain.
        while (items.length() > 3) {
            items.remove(3);
        }
        MainActivity activity = launch(config);

        List<TextView> tiles = tiles(activity);
        // The layout has 9 tile slots; with 3 items, the first 3 are visible and the other 6 are
        // GONE.
        assertEquals(9, tiles.size());
        for (int i = 0; i < 9; i++) {
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, tiles.get(i).getVisibility());
        }

        tile(activity, "Latest news").performClick();
        assertTrue(screen(activity) instanceof WebFragment);
        // Home replaces the web page with the tile screen, where the tiles are visible again.
        select(activity, R.id.action_home);
        assertTrue(screen(activity) instanceof DrawerMenuFragment);
        assertEquals(View.VISIBLE, tile(activity, "Contact us").getVisibility());
    }
}
