/*
 * Loads the app's configuration into static fields that the rest of the app reads. init takes the
 * JSON from the copy saved in default shared preferences or, on first run, from the bundled
 * config.json asset. parseConfig fills URLs, contact details, module guids, alert categories, menu
 * flags, colors and menu items, then saves the JSON back so later launches use it. The injected
 * page script and its version come from a saved JSON or from string resources. The enums turn
 * config integers into layout choices, and prepareMenu and getActionId turn parsed menu items into
 * Android menu entries, so init must run before any of these are read.
 */
package com.sydavia.zedexnewsihjjg;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config {
    private static final String TAG = "Config";

    public static String url, date, appId, gcm_token, address, phone, email, flurry_key, lat, lon, script, script_version;
    /**
     * Maps each module's unique identifier to its module name, and for the contact and directions
     * modules also maps resource code strings back to the guid, so it holds keys of both kinds.
     */
    public static HashMap<String, String> guids;

    public static boolean showAd, hide_siteMenu;
    /**
     * Set first from the Menu JSON in parseConfig, then possibly overwritten by MenuType.parse for
     * plans other than Free.
     */
    @Deprecated
    public static boolean hide_toolbar;
    @Deprecated
    public static boolean hide_toolbarMenu;
    public static MenuType menuType;
    public static Plan planSelected;
    /**
     * Both lists are cleared at the start of every parseConfig and refilled from the JSON.
     */
    public static ArrayList<String> targets = new ArrayList<>();
    public static ArrayList<MMAMenuItem> menuItems = new ArrayList<>();
    public static String externalIdProvider;
    public static boolean app_cancelled;

    public static void init(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // guids is reset only here, so a later direct parseConfig call keeps old entries and
            // only overwrites matching keys.
            guids = new HashMap<>();

            String json;

            // Resource colors load first so that any Design colors parsed afterwards override
            // them.
            initColor(context);

            if (!prefs.contains("config")) {
                StringBuilder sb = new StringBuilder();
                InputStream is = context.getAssets().open("config.json");
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                // Lines are joined without separators, which keeps valid JSON valid because
                // newlines there are only whitespace.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                json = sb.toString();
            } else {
                json = prefs.getString("config", "");
            }

            // On success parseConfig stores this JSON under "config", so the next init skips the
            // asset and reads the stored copy.
            parseConfig(json, context);

            String savedScript = prefs.getString("script", "");
            // An empty string means no script was ever saved, so the resource defaults apply.
            if (savedScript.isEmpty()) {
                script = context.getString(R.string.script_processHtml);
                script_version = context.getString(R.string.script_version);
            } else
                parseScript(savedScript, context);

        } catch (Exception e) {
            // Any failure, such as a missing asset, is only logged and the fields keep whatever
            // values were set before it.
            Log.w(TAG, e.toString());
        }
    }

    public static int colorNavBar, colorNavBarTitle, colorLabel, colorMenuBackground, colorViewBackground,
            colorTileBackground, colorTileIcon, colorTileLabel;

    private static void initColor(Context context) {
        colorNavBar = ContextCompat.getColor(context, R.color.navbar);
        colorLabel = ContextCompat.getColor(context, R.color.label);
        colorMenuBackground = ContextCompat.getColor(context, R.color.menu_background);
        colorViewBackground = ContextCompat.getColor(context, R.color.view_background);
        colorTileBackground = ContextCompat.getColor(context, R.color.tile_background);
        colorTileIcon = ContextCompat.getColor(context, R.color.tile_icon);
        colorTileLabel = ContextCompat.getColor(context, R.color.tile_label);
        colorNavBarTitle = ContextCompat.getColor(context, R.color.navbar_title);
    }

    /**
     * Each getX call throws on a missing key, which skips the rest of the method including the
     * final save, so statics set earlier stay changed and the preference is not written. The json
     * variable is reassigned to nested objects, which is why the text is parsed again from
     * jsonString further down.
     */
    public static void parseConfig(String jsonString, Context context) {
        String moduleName, guid;
        try {

            JSONObject json = new JSONObject(jsonString);
            menuItems.clear();
            targets.clear();

            planSelected = Plan.parse(json.getInt("PlanSelected"));
            appId = json.getString("ApplicationId");
            // True only when Status is exactly the string "3".
            app_cancelled = json.getString("Status").equals("3");
            externalIdProvider = json.getString("ExternalIdProvider");

            json = json.getJSONObject("Configuration");
            date = json.getString("ModifiedOn");
            json = json.getJSONObject("SharedData");

            url = json.getString("WebsiteUrl");
            flurry_key = json.getString("FlurryApiKeyAndroid");

            json = new JSONObject(jsonString);
            json = json.getJSONObject("Configuration");
            JSONArray jsonArr = json.getJSONArray("Modules");

            for (int i = 0; i < jsonArr.length(); i++) {
                // Every module needs Module.ModuleName and UniqueIdentifier; one missing key
                // aborts the whole parse.
                moduleName = jsonArr.getJSONObject(i).getJSONObject("Module").getString("ModuleName");
                guid = jsonArr.getJSONObject(i).getString("UniqueIdentifier");
                guids.put(guid, moduleName);

                JSONArray jsonArr2;

                // Only the first ModuleContent entry, and for contactus the first Place, is read;
                // other module names are only recorded in guids.
                switch (moduleName) {
                    case "contactus":
                        json = jsonArr.getJSONObject(i);
                        json = json.getJSONArray("ModuleContent").getJSONObject(0);
                        json = json.getJSONArray("Places").getJSONObject(0);

                        address = json.getString("Address");
                        email = json.getString("Email");
                        phone = json.getString("Phone");

                        guids.put(context.getString(R.string.flurry_code_call), guid);
                        guids.put(context.getString(R.string.flurry_code_email), guid);
                        break;
                    case "directions":
                        json = jsonArr.getJSONObject(i);
                        json = json.getJSONArray("ModuleContent").getJSONObject(0);

                        lat = json.getString("Latitude");
                        lon = json.getString("Longitude");

                        guids.put(context.getString(R.string.flurry_code_direction), guid);
                        break;
                    case "targetedalerts":
                        json = jsonArr.getJSONObject(i);
                        json = json.getJSONArray("ModuleContent").getJSONObject(0);
                        jsonArr2 = json.getJSONArray("Categories");

                        for (int j = 0; j < jsonArr2.length(); j++)
                            targets.add(jsonArr2.getString(j));
                        break;
                }
            }

            json = new JSONObject(jsonString);
            json = json.getJSONObject("Configuration");
            hide_toolbar = json.getJSONObject("Menu").optBoolean("HideToolbar");
            hide_toolbarMenu = json.getJSONObject("Menu").optBoolean("HideToolbarMenu");
            // HideSiteMenu defaults to true when absent, while the two toolbar flags default to
            // false.
            hide_siteMenu = json.getJSONObject("Menu").optBoolean("HideSiteMenu", true);

            showAd = json.optBoolean("ShowAd", true);

            // The Design section is optional; without it the resource colors from initColor stay.
            if (json.has("Design"))
                parseColors(json.getJSONObject("Design").getJSONArray("colors"));

            json = new JSONObject(jsonString);
            json = json.getJSONObject("Configuration");
            json = json.getJSONObject("Menu");

            // The Free plan gets Toolbar without calling MenuType.parse, so the hide flags from
            // the JSON stand; otherwise parse overwrites them, e.g. AndroidMenuType 0 gives None
            // with hide_toolbar true and hide_siteMenu false.
            if (planSelected == Plan.Free) {
                menuType = MenuType.Toolbar;
            } else {
                menuType = MenuType.parse(json.optInt("AndroidMenuType", 1));
            }
            // MenuItems is required for every plan, since a missing array throws before the save,
            // but only Premium turns it into menuItems; other plans leave the list empty.
            jsonArr = json.getJSONArray("MenuItems");
            if (planSelected == Plan.Premium) {
                convertJsonToMenuItems(jsonArr);
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // commit writes synchronously, so the stored copy exists before init returns.
            prefs.edit().putString("config", jsonString).commit();

        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * On success the raw JSON is stored under "script", which init reads on the next launch; on
     * any failure the stored values are removed and the resource script and version are used.
     */
    public static void parseScript(String jsonString, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            JSONObject json = new JSONObject(jsonString);

            script_version = json.getString("version");
            script = json.getString("script");

            // Turns each escaped \' in the script text into a plain single quote.
            script = script.replace("\\'", "'");

            prefs.edit().putString("script", jsonString).commit();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            prefs.edit().remove("script_version").remove("script").commit();
            script = context.getString(R.string.script_processHtml);
            script_version = context.getString(R.string.script_version);
        }
    }

    /**
     * Gson fills each item from the JSON keys named in MMAMenuItem; an item without url gets a
     * goTo call, e.g. title "News" becomes "javascript: goTo('News');". A parse failure throws to
     * parseConfig's catch, leaving items added so far in the list.
     */
    public static void convertJsonToMenuItems(JSONArray jsonArray) throws Exception {
        JSONObject jsonObject;
        Gson gson = new Gson();
        MMAMenuItem mmaMenuItem;
        for (int pos = 0; pos < jsonArray.length(); pos++) {
            jsonObject = jsonArray.getJSONObject(pos);
            mmaMenuItem = gson.fromJson(jsonObject.toString(), MMAMenuItem.class);
            if (mmaMenuItem.url == null) {
                mmaMenuItem.url = String.format("javascript: goTo('%s');", mmaMenuItem.title);
            }
            menuItems.add(mmaMenuItem);
        }
    }

    /**
     * For more-button types the menu is cleared, and when items outnumber buttons it receives only
     * items from index buttonCount-1 on: Buttons9WithMore with 12 items starts at 8 and adds items
     * 8 to 11 with orders 8, 9, 10, 11. Other types keep existing entries and add every item from
     * 0. Hidden items are skipped without using up an order value. The id is the list index when
     * moduleId is null, otherwise getActionId. Errors, such as menuType still being null, are only
     * logged.
     */
    public static void prepareMenu(Menu menu) {
        try {
            int pos = 0;
            MMAMenuItem menuItem;

            if (menuType.usesMoreButton()) {
                menu.clear();
                if (menuItems.size() > menuType.getButtonCount()) {
                    pos = menuType.getButtonCount() - 1;
                }
            }

            for (int k = pos; k < menuItems.size(); k++) {
                menuItem = menuItems.get(k);
                if (!menuItem.hide) {
                    if (menuItem.moduleId == null) {
                        menu.add(0, k, pos, menuItem.title);
                    } else {
                        menu.add(0, getActionId(menuItem), pos, menuItem.title);
                    }
                    pos++;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public static MMAMenuItem getMenuItem(int pos) {
        // A negative pos is not checked and throws from the list.
        return pos >= menuItems.size() ? null : menuItems.get(pos);
    }

    /**
     * Resolves a drawable by reflection on R.drawable after removing hyphens, e.g. "ic-home" looks
     * up the field ichome; "more" maps to the overflow icon. A missing field or a null name is
     * logged and about01 is returned.
     */
    public static int getDrawableId(String name) {
        try {
            int resourceId;
            if ("more".equals(name)) {
                resourceId = R.drawable.ic_action_overflow;
            } else {
                name = name.replace("-", "");
                Field field = R.drawable.class.getDeclaredField(name);
                resourceId = field.getInt(null);
            }
            return resourceId;
        } catch (Exception e) {
            Log.w(TAG, "No image found for: " + name, e);
            return R.drawable.about01;
        }
    }

    public static int getActionId(MMAMenuItem item) {
        int result;
        // Items with no moduleId, with "toolbar", or with a guid not in guids fall back to their
        // order value as the id.
        if (item.moduleId == null || "toolbar".equals(item.moduleId) || !guids.containsKey(item.moduleId)) {
            result = item.order;
        } else {
            // The guid is mapped to its module name, and four known names get fixed action ids,
            // e.g. a guid registered as contactus gives R.id.action_contact.
            switch (guids.get(item.moduleId)) {
                case "targetedalerts":
                    result = R.id.action_history;
                    break;
                case "notes":
                    result = R.id.action_notes;
                    break;
                case "contactus":
                    result = R.id.action_contact;
                    break;
                case "directions":
                    result = R.id.action_map;
                    break;
                default:
                    result = item.order;
                    break;
            }
        }
        return result;
    }

    public enum MenuType {
        None(0), Toolbar(1), ToolbarWithoutMenu(2), ButtonsWithSideBar(3), ButtonsWithMore(4), LongButtons(5),
        DrawOnly(6), WindowsMobile(7), ToolbarWithBackground(8), Buttons3WithSideBar(9),
        Buttons9WithMore(10);
        /**
         * Matches the AndroidMenuType number from the Menu JSON.
         */
        private int value;

        MenuType(int value) {
            this.value = value;
        }

        /**
         * Sets the static hide flags as a side effect before the lookup. Value 1 only clears
         * hide_toolbar and leaves the other flags as read from the JSON. An unknown value such as
         * 42 takes the default branch for the flags and then returns Toolbar.
         */
        public static MenuType parse(int value) {
            switch (value) {
                case 0:
                    hide_toolbar = true;
                    hide_siteMenu = false;
                    break;
                case 1:
                    hide_toolbar = false;
                    break;
                case 2:
                    hide_toolbar = false;
                    hide_toolbarMenu = true;
                    break;
                default:
                    hide_toolbar = false;
                    hide_toolbarMenu = false;
                    hide_siteMenu = true;
                    break;
            }
            for (MenuType type : MenuType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return MenuType.Toolbar;
        }

        public boolean usesDrawer() {
            boolean result;
            switch (this) {
                case ButtonsWithSideBar:
                case ButtonsWithMore:
                case LongButtons:
                case DrawOnly:
                case WindowsMobile:
                case Buttons3WithSideBar:
                case Buttons9WithMore:
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        public boolean usesNavigationBar() {
            boolean result;
            switch (this) {
                case ButtonsWithSideBar:
                case LongButtons:
                case DrawOnly:
                case WindowsMobile:
                case Buttons3WithSideBar:
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        public boolean usesMoreButton() {
            boolean result;
            switch (this) {
                case ButtonsWithMore:
                case Buttons9WithMore:
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        /**
         * Returns 0 for types without buttons; prepareMenu consults it only for the more-button
         * types.
         */
        public int getButtonCount() {
            int result;
            switch (this) {
                case ButtonsWithSideBar:
                case ButtonsWithMore:
                case WindowsMobile:
                    result = 6;
                    break;
                case LongButtons:
                    result = 5;
                    break;
                case Buttons3WithSideBar:
                    result = 3;
                    break;
                case Buttons9WithMore:
                    result = 9;
                    break;
                default:
                    result = 0;
                    break;
            }
            return result;
        }

        public boolean hasTransparentBackground() {
            boolean result;
            switch (this) {
                case DrawOnly:
                case WindowsMobile:
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
    }

    public enum Plan {
        Free(1), Premium(2);

        private int value;

        private Plan(int value) {
            this.value = value;
        }

        /**
         * Any value other than 1 or 2 falls back to Free.
         */
        public static Plan parse(int value) {
            for (Plan plan : Plan.values()) {
                if (plan.value == value) {
                    return plan;
                }
            }
            return Plan.Free;
        }
    }

    /**
     * Constant names must match the Design "type" strings exactly because parseColors looks them
     * up with valueOf.
     */
    public enum AppColors {
        Navbar, Label, MenuBackground, ViewBackground, TileBackground, TileIcon, TileLabel, NavbarTitle
    }


    public static void parseColors(JSONArray colors) {
        AppColors color;
        JSONObject data;
        for (int i = 0; i < colors.length(); i++) {
            // A missing color object, or a type that matches no constant, throws; nothing here
            // catches it, so it aborts the rest of parseConfig.
            data = colors.optJSONObject(i).optJSONObject("color");
            color = AppColors.valueOf(data.optString("type"));
            // value is "r,g,b,a"
            String[] rgba = data.optString("value").replace(" ", "").split(",");
            // The fourth part becomes alpha: "255,0,0,128" gives argb(128, 255, 0, 0). Fewer than
            // four parts throws an index exception.
            int colorInt = Color.argb(Integer.parseInt(rgba[3]), Integer.parseInt(rgba[0]), Integer.parseInt(rgba[1]),
                    Integer.parseInt(rgba[2]));
            switch (color) {
                case Label:
                    colorLabel = colorInt;
                    break;
                case MenuBackground:
                    colorMenuBackground = colorInt;
                    break;
                case Navbar:
                    colorNavBar = colorInt;
                    break;
                case TileBackground:
                    colorTileBackground = colorInt;
                    break;
                case TileIcon:
                    colorTileIcon = colorInt;
                    break;
                case TileLabel:
                    colorTileLabel = colorInt;
                    break;
                case ViewBackground:
                    colorViewBackground = colorInt;
                    break;
                case NavbarTitle:
                    colorNavBarTitle = colorInt;
                    break;
            }
        }
    }

}
