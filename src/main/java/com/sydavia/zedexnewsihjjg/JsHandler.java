/*
 * Bridges page JavaScript and the web-service reply to one Listener. The @JavascriptInterface
 * methods are callable from the WebView's script and forward straight to the listener, while
 * onData sends an API response to the same onMenuRetrieved. parseJson turns a menu JSON tree into
 * submenu entries and keeps the matching JSON objects.
 */
package com.sydavia.zedexnewsihjjg;

import android.util.Log;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsHandler implements WebService.Listener {

    private static final String TAG = "JsHandler";
    public List<JSONObject> jsonObjects = new ArrayList<>();
    private Listener mListener;

    public JsHandler(Listener listener) {
        this.mListener = listener;
    }

    @JavascriptInterface
    public void onHtmlProcessed() {
        this.mListener.onHtmlProcessed();
    }

    @JavascriptInterface
    public void onMenuRetrieved(String json) {
        this.mListener.onMenuRetrieved(json);
    }

    @JavascriptInterface
    public void getMenuViaApi() {
        this.mListener.getMenuViaApi();
    }

    /**
     * Walks the array depth first, adding entries whose moduleId is empty or "null", that are not
     * hidden and that have a title. index is both id and order, and the next free value is
     * returned. jsonObjects grows in step, so when it starts empty and index starts at 0,
     * jsonObjects.get(id) is the entry for that id. An empty title also skips that entry's
     * subPages, while hidden entries still recurse into theirs.
     */
    public int parseJson(MenuItem item, JSONArray jsonArray, int index) {
        try {

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String moduleId = jsonObject.optString("moduleId");

                if (moduleId.isEmpty() || moduleId.equalsIgnoreCase("null")) {
                    if (!jsonObject.optBoolean("hide")) {
                        String title = jsonObject.optString("title");
                        if (title.isEmpty())
                            continue;
                        item.getSubMenu().add(0, index, index, title);
                        jsonObjects.add(jsonObject);
                        index++;
                    }
                    if (jsonObject.optJSONArray("subPages") != null)

                        index = parseJson(item, jsonObject.optJSONArray("subPages"), index);

                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return index;
    }

    @Override
    public void onData(String json, WebService.RequestCode code) {
        // The request code is ignored; any reply is treated as menu JSON.
        this.mListener.onMenuRetrieved(json);
    }

    public interface Listener {
        void onHtmlProcessed();

        void getMenuViaApi();

        void onMenuRetrieved(String json);
    }
}
