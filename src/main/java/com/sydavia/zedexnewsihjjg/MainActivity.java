/*
 * Hosts the app's single screen. On creation it registers for push messages when Play Services are
 * present, shows any pending pushed alert, and starts a chain of server requests whose replies
 * arrive in onData. That chain checks the script version and fetches a new script if needed, then
 * checks the config version and fetches new config if needed, and only then calls startApp.
 * startApp sets the content view, builds either a bottom action menu or a navigation drawer from
 * Config, and shows the first fragment. Menu, toolbar, drawer and view clicks all lead to
 * processMenuAction or onMmaMenuItemClick, which launch external intents or swap fragments in the
 * container through switchFragment.
 */
package com.sydavia.zedexnewsihjjg;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.sydavia.zedexnewsihjjg.fragments.DrawerMenuFragment;
import com.sydavia.zedexnewsihjjg.fragments.MapFragment;
import com.sydavia.zedexnewsihjjg.fragments.NoteFragment;
import com.sydavia.zedexnewsihjjg.fragments.WebFragment;
import com.sydavia.zedexnewsihjjg.fragments.targetedalert.AlertHistoryFragment;
import com.sydavia.zedexnewsihjjg.fragments.targetedalert.TargetedAlertFragment;
import com.sydavia.zedexnewsihjjg.gcm.RegistrationIntentService;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * One onMenuItemClick(MenuItem) method satisfies the ActionMenuView, Toolbar and PopupMenu
 * listener interfaces at once, so clicks from all three take the same path.
 */
public class MainActivity extends AppCompatActivity implements ActionMenuView.OnMenuItemClickListener, WebService.Listener, Toolbar.OnMenuItemClickListener, PopupMenu.OnMenuItemClickListener, NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";

    /**
     * Request code handed to the Play Services error dialog in checkPlayServices; onActivityResult
     * does not filter on it and forwards every result to the web view.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Created in startApp for the non-drawer layout, or lazily by onMmaMenuItemClick in the drawer
     * layout, so lifecycle and result callbacks must null-check it.
     */
    private WebFragment mWebFragment;

    private AlertHistoryFragment mAlertHistoryFragment;

    private NoteFragment mNoteFragment;

    private MapFragment mMapFragment;

    private TargetedAlertFragment mTargetedAlertFragment;

    /**
     * Only set in the drawer layout; the home action shows it again after clearing the back stack.
     */
    private DrawerMenuFragment mDrawerMenuFragment;


    /**
     * Stays null in the non-drawer layout because setupToolbar runs only in startApp's drawer
     * branch, hence the null checks in onBackPressed and processMenuAction.
     */
    private DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle mDrawerToggle;



    private NavigationView mNavigationView;

    private Toolbar mToolbar;


    private Toast mExitToast;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // startApp builds the screen anew, so the fragments of a destroyed instance are not restored
        super.onCreate(null);

        // Started on every creation, before the orientation lock and the network chain.
        startService(new Intent(getBaseContext(), OnClearFromRecentService.class));
        // Lock portrait orientation if needed
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // Requesting portrait here can recreate the activity, which is one reason onCreate
            // discards the saved state.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Initialize config
        Config.init(this);

        // Check devices for Play Services APK. If check succeeds, proceed with GCM.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            // Config.init has run just above, so Config.appId is available for the registration
            // service.
            intent.putExtra("appId", Config.appId);
            startService(intent);
        }

        // Open Alert
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When this flag is true, showAlertPopup runs and resets it to false, so the same alert is
        // not shown again on the next creation.
        if (preferences.getBoolean("pendingNotification", false)) {
            // Show pending notification
            showAlertPopup(getIntent());
        }

        // Check if script is up to date
        WebService webService = new WebService(this, getString(R.string.sydavia_check_script_update), this, WebService.HttpMethod.JSON, WebService.RequestCode.CheckScriptUpdate);
        // The reply arrives in onData as CheckScriptUpdate. No content view is set until the chain
        // reaches startApp, so the screen stays empty while the requests run.
        webService.execute(new BasicNameValuePair("applicationId", Config.appId), new BasicNameValuePair("deviceType", "android"), new BasicNameValuePair("version", Config.script_version));

        // Prepare the exit toast
        mExitToast = Toast.makeText(this, "Press back again to exit...", Toast.LENGTH_SHORT);
    }


    /**
     * Must run after setContentView(activity_main_drawer), because every findViewById here looks
     * up a view that exists only in the drawer layout.
     */
    private void setupToolbar() {
        // setup toolbar
        mToolbar = findViewById(R.id.toolbar_top);
        setSupportActionBar(mToolbar);
        mToolbar.setOnMenuItemClickListener(this);


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // setup drawer
        mDrawerLayout = findViewById(R.id.drawer_layout);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Invalidating the options menu on open and close makes the toolbar rebuild its items to
        // match the drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, 0, 0) {
            public void onDrawerClosed(View view) {
                MainActivity.this.supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                MainActivity.this.supportInvalidateOptionsMenu();
            }
        };

        // The toggle is registered as a drawer listener so that its arrow icon follows the
        // drawer's slide and its open/close callbacks fire.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        // setup navigation
        mNavigationView = findViewById(R.id.navigation);
        mNavigationView.setNavigationItemSelectedListener(this);



        // The colours come from Config, which the request chain has filled before startApp calls
        // this method.
        mToolbar.setBackgroundColor(Config.colorNavBar);
        mToolbar.setTitleTextColor(Config.colorNavBarTitle);
        mNavigationView.setBackgroundColor(Config.colorMenuBackground);
        mNavigationView.setItemTextColor(ColorStateList.valueOf(Config.colorLabel));


        mDrawerToggle.getDrawerArrowDrawable().setColor(Config.colorNavBarTitle);


        // For menu types without a navigation bar the toolbar is hidden; startApp then also locks
        // the drawer closed and stretches the navigation view.
        if (!Config.menuType.usesNavigationBar()) {
            mToolbar.setVisibility(View.GONE);
        }


        // Called after the listener and indicator are set, so the hamburger icon reflects whether
        // the drawer is currently open.
        mDrawerToggle.syncState();
    }

    //region LifeCycle methods
    @Override
    public void onPause() {
        super.onPause();


        // The web view can still be null if the fragment's view has not been created yet.
        if (mWebFragment != null && mWebFragment.webView != null) {
            mWebFragment.webView.onPause();

        }
    }

    public void onDestroy()
    {

        NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes any notification posted with id 0 whenever the activity is destroyed.
        nMgr.cancel(0);
        super.onDestroy();
        // isFinishing is false when the activity is only being recreated, for example on rotation;
        // only a real finish ends the process with System.exit.
        if (isFinishing()) {
            System.exit(0);
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        if (mWebFragment != null && mWebFragment.webView != null) {
            mWebFragment.webView.onResume();

        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only intents that carry a gcm_message extra show the popup; showAlertPopup further
        // requires a broadcastId.
        if (intent.getStringExtra("gcm_message") != null) {
            showAlertPopup(intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install follows super.attachBaseContext because it needs the attached base
        // context.
        MultiDex.install(this);
    }
    //endregion

    /**
     * Shows a popup with the alert
     */
    private void showAlertPopup(Intent intent) {
        // Log the push notification click through to the server
        String broadcastId = intent.getStringExtra("broadcastId");
        // Both the click-through log and the dialog depend on broadcastId. An intent that has
        // gcm_message but no broadcastId shows nothing and only clears the pending flag.
        if (broadcastId != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // If no push token has been stored yet, an empty device ID is sent.
            String deviceId = preferences.getString(getString(R.string.pref_gcm_token), "");
            // The server's reply comes back to onData as LogOpenedGCM, which only logs it.
            WebService log_click_through = new WebService(this, getString(R.string.sydavia_json_log_opened_gcm), this, WebService.HttpMethod.JSON, WebService.RequestCode.LogOpenedGCM);
            log_click_through.execute(new BasicNameValuePair("deviceId", deviceId), new BasicNameValuePair("broadcastId", broadcastId));

            // Prepare view
            String msg = intent.getStringExtra("gcm_message");
            AlertDialog.Builder popup = new AlertDialog.Builder(this);
            popup.setMessage(msg);
            popup.setPositiveButton("OK", null);
            AlertDialog alertPopup = popup.create();
            alertPopup.show();
        }

        // Reset switch
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() writes synchronously, so the cleared flag is on disk before any later onCreate
        // reads it.
        sharedPreferences.edit().putBoolean("pendingNotification", false).commit();
    }

    //region Initialize
    private void startApp() {
        // Show welcome toast
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // first_time defaults to true, so the welcome toast shows on the first launch only; the
        // value is then stored as false.
        if (preferences.getBoolean("first_time", true)) {
            Toast.makeText(this, getString(R.string.info_first_start), Toast.LENGTH_LONG).show();
            preferences.edit().putBoolean("first_time", false).commit();
        }

        // Initiate Flurry agent
        FlurryAgent.init(this, Config.flurry_key);
        FlurryAgent.setVersionName("android");

        // Remains null when the toolbar is hidden, the app is cancelled, or the main-menu item is
        // removed, in which case Config.prepareMenu is skipped.
        Menu menu = null;
        // Create the main menu
        Fragment fragment;
        // A cancelled app, or a menu type without a drawer, gets the single web-fragment layout
        // with a bottom action menu; every other case gets the drawer layout.
        if (Config.app_cancelled || !Config.menuType.usesDrawer()) {
            // Setup view
            setContentView(R.layout.activity_main);
            mWebFragment = WebFragment.newInstance(Config.url, getString(R.string.title_home));
            fragment = mWebFragment;

            // Show or hide the Hamburger menu
            ActionMenuView actionMenu = findViewById(R.id.actionMenuView);
            if (Config.app_cancelled || Config.hide_toolbar) {
                actionMenu.setVisibility(View.GONE);
            } else {
                // The global menu is inflated in full, and the items whose Config data is missing
                // are then removed one by one.
                getMenuInflater().inflate(R.menu.global, actionMenu.getMenu());

                if (Config.hide_toolbarMenu) {
                    actionMenu.getMenu().removeItem(R.id.action_main_menu);
                } else {
                    menu = actionMenu.getMenu().findItem(R.id.action_main_menu).getSubMenu();
                }

                if (Config.phone == null || Config.phone.isEmpty()) {
                    actionMenu.getMenu().removeItem(R.id.action_contact);
                }

                if (Config.email == null || Config.email.isEmpty()) {
                    actionMenu.getMenu().removeItem(R.id.action_email);
                }

                if (Config.address == null || Config.address.isEmpty()) {
                    actionMenu.getMenu().removeItem(R.id.action_map);
                }

                // Targeted alerts and alert history are mutually exclusive. With non-empty
                // targets, the targeted item stays and history is removed; with null or empty
                // targets, the reverse happens.
                if (Config.targets == null || Config.targets.isEmpty()) {
                    actionMenu.getMenu().removeItem(R.id.action_targeted);
                } else {
                    actionMenu.getMenu().removeItem(R.id.action_history);
                }

                // The notes item is always removed from this menu.
                actionMenu.getMenu().removeItem(R.id.action_notes);

                actionMenu.setOnMenuItemClickListener(this);
                actionMenu.setVisibility(View.VISIBLE);
                actionMenu.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom));
                actionMenu.animate();
            }
        } else {
            // Setup view
            setContentView(R.layout.activity_main_drawer);
            setupToolbar();

            mDrawerMenuFragment = DrawerMenuFragment.newInstance(Config.menuType, Config.menuItems);
            fragment = mDrawerMenuFragment;

            // Without a navigation bar, the drawer cannot be opened by swiping. The navigation
            // view is made full-screen and anchored to the right, and onClick opens it from
            // button_more.
            if (!Config.menuType.usesNavigationBar()) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.RIGHT;
                mNavigationView.setLayoutParams(lp);
            }

            menu = mNavigationView.getMenu();
        }

        // Prepare menu
        if (menu != null) {
            Config.prepareMenu(menu);
        }

        // Add fragment to container
        if (Config.menuType == Config.MenuType.ToolbarWithBackground) {
            // This menu type shows no initial fragment; only the loading spinner is hidden.
            hideLoading();
        } else {
            // The first fragment is not put on the back stack, so pressing back on it leaves the
            // activity instead of showing an empty container.
            switchFragment(fragment, false);
        }

        // Load ad
        if (Config.showAd) {
            AdView adView = findViewById(R.id.adView);
            // The ad is loaded only when ads are enabled and the plan is Free; otherwise the ad
            // view keeps its layout visibility.
            if (Config.planSelected == Config.Plan.Free) {
                adView.setVisibility(View.VISIBLE);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }

    }
    //endregion
    //----------------------------------------------------------------------------------------------

    //region Activity Result

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (mWebFragment != null) {
            // Every result, whatever its request code, is passed on to the web view.
            mWebFragment.webView.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (mWebFragment != null) {
            // Permission results are forwarded to the web view in the same way, so it can resume
            // whatever requested the permission.
            mWebFragment.webView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onData(String response, WebService.RequestCode requestCode) {
        // The usual order is CheckScriptUpdate, then GetScript if needed, then CheckConfigUpdate,
        // then GetConfig if needed, then startApp. For example, "true" for the script and "false"
        // for the config runs GetScript, checkConfigVersion and startApp, in that order.
        switch (requestCode) {
            case GetConfig:
                try {
                    // If parsing throws, the exception is only logged and startApp is not called
                    // for this reply.
                    Config.parseConfig(response, this);
                    startApp();
                } catch (Exception ex) {
                    Log.w(TAG, ex);
                }
                break;
            case CheckConfigUpdate:
                // Only the exact reply "true" triggers a fetch; any other text is treated as up to
                // date.
                if (response.equals("true")) {
                    Log.v(TAG, "Fetching new config...");
                    WebService webService = new WebService(this, getString(R.string.sydavia_json_get_app_config), this, WebService.HttpMethod.JSON, WebService.RequestCode.GetConfig);
                    webService.execute(new BasicNameValuePair("applicationId", Config.appId));
                } else {
                    Log.v(TAG, "Config is up to date.");
                    startApp();
                }
                break;

            case CheckScriptUpdate:
                if (response.equals("true")) {
                    Log.v(TAG, "New script version found, updating...");
                    WebService webService = new WebService(this, getString(R.string.sydavia_json_get_script), this, WebService.HttpMethod.JSON, WebService.RequestCode.GetScript);
                    webService.execute(new BasicNameValuePair("applicationId", Config.appId), new BasicNameValuePair("deviceType", "android"));
                } else {
                    Log.v(TAG, "Script is up to date");
                    // Whether or not the script changed, the chain continues to the config check.
                    checkConfigVersion();
                }
                break;
            case GetScript:
                Config.parseScript(response, this);
                Log.v(TAG, "Script updated");
                // parseScript's result is not checked, so the chain moves on to the config check
                // after any reply.
                checkConfigVersion();
                break;
            case LogOpenedGCM:
                if (response.equals("true")) {
                    Log.v(TAG, "Click through logged to the server.");
                }
                break;
        }
    }
    //endregion

    private void checkConfigVersion() {
        // Check whether configs are up to date
        WebService webService = new WebService(this, getString(R.string.sydavia_json_check_for_update), MainActivity.this, WebService.HttpMethod.JSON, WebService.RequestCode.CheckConfigUpdate);
        // Config.date is sent as lastUpdated, and the server answers in onData as
        // CheckConfigUpdate.
        webService.execute(new BasicNameValuePair("applicationId", Config.appId), new BasicNameValuePair("lastUpdated", Config.date));
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false, which skips GCM registration in onCreate. A
        // resolvable error shows Google's dialog, and an unresolvable one closes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }


    @Override
    public void onBackPressed() {
        // close drawer if necessary
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mNavigationView)) {
            mDrawerLayout.closeDrawers();
            return;
        }

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The web view's own back handling applies only while the web fragment is the one in the
        // container.
        if (currentFragment != null && currentFragment == mWebFragment) { // handle webView back event
            if (mWebFragment.webView.isShowingPopup()) {
                mWebFragment.webView.dismissPopUp();
                return;
            }

            if (mWebFragment.webView.canGoBack()) {
                mWebFragment.webView.goBack();
                return;
            }
        }

        super.onBackPressed();
    }

    //region Action Method Clicks

    /**
     * This method takes care of all concrete view elements click events.
     *
     * @param v The view of this click event.
     */
    public void onClick(View v) {
        // The history id goes straight to processMenuAction. Any other id is treated as a
        // configured menu item and looked up through Config.getMenuItem.
        if (v.getId() == R.id.button_more) {
            mDrawerLayout.openDrawer(mNavigationView);
        } else if (v.getId() == R.id.action_history) {
            processMenuAction(v.getId());
        } else {
            onMmaMenuItemClick(Config.getMenuItem(v.getId()));
        }

    }

    /**
     * This method takes care of all menu elements click events.
     *
     * @param menuItem The menu item of this click event.
     * @return Tells the system if this event should be consumed.
     */
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The save action belongs to the targeted alert screen and is passed to it before the plan
        // check.
        if (menuItem.getItemId() == R.id.action_save) {
            return mTargetedAlertFragment.onMenuItemClick(menuItem);
        }
        // On the Free plan, navigation waits until the web fragment reports its menu as loaded.
        // Until then a toast is shown and impatientUser is set on the web view.
        if (Config.planSelected == Config.Plan.Free && !mWebFragment.isMenuLoaded()) {
            Toast.makeText(this, getString(R.string.info_menu_loading), Toast.LENGTH_SHORT).show();

            mWebFragment.webView.impatientUser = true;
        } else {
            onNavigationItemSelected(menuItem);
        }

        return true;
    }
    //endregion

    //region Toolbar Item Methods

    private void switchFragment(Fragment fragment, boolean addToBackStack) {
        try {
            // Each fragment class declares its own TAG field, used as transaction tag
            Field field = fragment.getClass().getDeclaredField("TAG");
            field.setAccessible(true);
            String tag = field.get(fragment).toString();
            // A fragment that is already visible is not replaced, which avoids re-adding it and
            // replaying the animations.
            if (!fragment.isVisible()) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                        .replace(R.id.container, fragment, tag);
                if (addToBackStack) {
                    // The back-stack entry is named after the same tag used for the transaction.
                    fragmentTransaction.addToBackStack(tag);
                }
                fragmentTransaction.commit();
            }
            // otherwise fragment is already visible
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }
    //endregion

    //----------------------------------------------------------------------------------------------
    //region Private interface

    public void showLoading() {
        findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        findViewById(R.id.loading_spinner).setVisibility(View.GONE);
    }

    //endregion

    //region Drawer Item Methods
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        processMenuAction(menuItem.getItemId());

        return true;
    }

    private void onMmaMenuItemClick(MMAMenuItem mmaMenuItem) {
        Map<String, String> params = new HashMap<>();
        // The Flurry event name is the menu GUID followed by "::" and the map's string form, for
        // example {Home=url}.
        params.put(mmaMenuItem.title, mmaMenuItem.url);
        FlurryAgent.logEvent(Config.guids.get(getString(R.string.flurry_code_menu)) + "::" + params);


        // There are three routes: external links open in another app, items without a module id
        // open in the web fragment, and module items become native actions.
        if (mmaMenuItem.externalLink) { // external URL should be opened in web browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mmaMenuItem.url));
            startActivity(intent);
        } else if (mmaMenuItem.moduleId == null) { // Web page has to be opened in the web fragment
            // Create web fragment
            if (mWebFragment == null) {
                mWebFragment = WebFragment.newInstance(mmaMenuItem.url, mmaMenuItem.title);
            } else {
                // When the web fragment is already visible, the drawer layout navigates through
                // the fragment, while the other layout sets the activity title and loads the URL
                // directly into the web view.
                if (mWebFragment.isVisible()) {
                    if (Config.menuType.usesDrawer()) {
                        mWebFragment.navigateToPage(mmaMenuItem.url, mmaMenuItem.title);
                    } else {
                        setTitle(mmaMenuItem.title);
                        mWebFragment.webView.loadUrl(mmaMenuItem.url);
                    }
                } else {
                    mWebFragment.navigateToPage(mmaMenuItem.url, mmaMenuItem.title);
                }
            }

            // Clear entire backstack
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // Assign to container
            switchFragment(mWebFragment, true);
        } else { // Assuming that the user clicked on a native feature
            // Config.getActionId turns the item's module into one of the R.id actions handled by
            // processMenuAction's switch.
            processMenuAction(Config.getActionId(mmaMenuItem));
        }
    }
    private void processMenuAction(int id) {
        Intent intent = new Intent();
        String flurry_code = null;
        // The intent is filled in by the switch and started only after Flurry logging, when
        // startIntent was set.
        boolean startIntent = false;

        switch (id) {
            // This item only opens its submenu, so nothing happens here beyond closing the drawer
            // below.
            case R.id.action_main_menu:

                break;
            case R.id.action_save_note:
                mNoteFragment.save();
                Toast.makeText(this, getString(R.string.info_note_saved), Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_notes:
                if (mNoteFragment == null) {
                    mNoteFragment = NoteFragment.newInstance();
                }
                switchFragment(mNoteFragment, true);
                break;
            case R.id.action_contact:
                // Email is always offered; phone and SMS are added only when a phone number is
                // configured. With a phone number the list is email, phone, SMS.
                ArrayList<String> items = new ArrayList<>();
                items.add(getString(R.string.action_email));
                if (Config.phone != null && !Config.phone.isEmpty()) {
                    items.add(getString(R.string.action_phone));
                    items.add(getString(R.string.action_sms));
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String[] contactItems = items.toArray(new String[items.size()]);

                builder.setItems(contactItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PopupMenu p = new PopupMenu(MainActivity.this, null);
                        Menu menu = p.getMenu();
                        MainActivity.this.getMenuInflater().inflate(R.menu.popup_contact, menu);
                        // The chosen position indexes into the popup_contact menu, so the dialog
                        // entries depend on that menu listing its items in the same order. The
                        // chosen item then goes through onMenuItemClick, including the Free-plan
                        // check.
                        onMenuItemClick(menu.getItem(which));
                    }
                });
                builder.show();
                break;
            case R.id.action_email:
                intent.setAction(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a mailto: URI opens an email app addressed to Config.email.
                intent.setData(Uri.parse("mailto:" + Config.email));
                flurry_code = getString(R.string.flurry_code_email);
                startIntent = true;
                break;
            case R.id.action_phone:
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("tel:" + Config.phone));
                flurry_code = getString(R.string.flurry_code_call);
                startIntent = true;
                break;
            case R.id.action_sms:
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("sms:" + Config.phone));
                // SMS is logged under the same Flurry code as a phone call.
                flurry_code = getString(R.string.flurry_code_call);
                startIntent = true;
                break;
            case R.id.action_map:
                if (mMapFragment == null) {
                    // The map fragment is created once with the coordinates held at that moment
                    // and is reused afterwards.
                    mMapFragment = MapFragment.newInstance(Config.lat, Config.lon);
                }
                switchFragment(mMapFragment, true);
                flurry_code = getString(R.string.flurry_code_direction);
                break;
            case R.id.action_targeted:
                if (mTargetedAlertFragment == null) {
                    // Like the map fragment, it is built once from Config.appId and Config.targets
                    // and then reused.
                    mTargetedAlertFragment = TargetedAlertFragment.newInstance(Config.appId, Config.targets);
                }
                switchFragment(mTargetedAlertFragment, true);
                break;
            // Home pops the whole back stack and shows the drawer menu fragment without adding it
            // to the stack.
            case R.id.action_home:
                // Clear entire backstack
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // Display drawer fragment
                switchFragment(mDrawerMenuFragment, false);
                break;
            case R.id.action_history:
                if (mAlertHistoryFragment == null) {
                    mAlertHistoryFragment = AlertHistoryFragment.newInstance();
                }
                switchFragment(mAlertHistoryFragment, true);
                break;
            default:
                // Any other id is treated as a configured menu item and handed back to
                // onMmaMenuItemClick.
                onMmaMenuItemClick(Config.getMenuItem(id));
                break;
        }

        // Log events to Flurry
        if (flurry_code != null) {
            // The event name is the GUID stored under the code, then "::", then the code itself.
            FlurryAgent.logEvent(Config.guids.get(flurry_code) + "::" + flurry_code);
        }

        // Start associated activities if necessary
        if (startIntent) {
            startActivity(intent);
        }

        // Close drawer
        if (mDrawerLayout != null) {
            // The drawer is closed after every action, including those that only open a dialog.
            mDrawerLayout.closeDrawers();
        }
    }
    //endregion

}
