package com.sydavia.zedexnewsihjjg;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part under Robolectric: runs the backend stand-in, launches MainActivity, starts the
 * services that the app asks for, and lets the web calls finish (each WebService runs in place).
 */
public final class Host {

    private Host() {
    }

    public static BackendServer backend() {
        BackendServer backend = BackendServer.start();
        backend.reset();
        return backend;
    }

    public static MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public static MainActivity launch(Intent intent) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        runStartedServices();
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
                } else {
                    Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The bundled config with a newer ModifiedOn, so that the app fetches it from the backend.
     */
    public static JSONObject newerConfig() throws Exception {
        String bundled = new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")), StandardCharsets.UTF_8);
        JSONObject config = new JSONObject(bundled);
        config.getJSONObject("Configuration").put("ModifiedOn", "2026-12-01T00:00:00");
        return config;
    }

    /**
     * A newer config on the premium plan with the given menu type; set by test code only.
     */
    public static JSONObject premiumConfig(int menuType) throws Exception {
        JSONObject config = newerConfig().put("PlanSelected", 2);
        config.getJSONObject("Configuration").getJSONObject("Menu").put("AndroidMenuType", menuType);
        return config;
    }
}
