/*
 * Launches the app through Host in the same way the tests do, then prints the title, the container
 * fragment's class, the action menu when visible, the drawer items, every visible text on the
 * screen, the ad text when visible, any showing dialog and the latest toast. It then draws the
 * window's decor view into an ARGB_8888 bitmap and saves it as a PNG. Native graphics mode makes
 * drawing produce pixels, and the qualifiers fix a 360 by 640 dp screen at xhdpi, so the decor
 * view has a size.
 */
package com.sydavia.zedexnewsihjjg;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host would (the README's start command): the backend stand-in, then MainActivity,
 * the services it starts and its start-up calls; then prints what the screen shows and writes
 * target/screen.png. Kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.backend();
        MainActivity activity = Host.launch();

        System.out.println("Title: " + activity.getTitle());
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Prints "none" when nothing is in the container.
        System.out.println("Screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        android.support.v7.widget.ActionMenuView actionMenu = activity.findViewById(R.id.actionMenuView);
        // The action menu is printed only when the view exists and is visible.
        if (actionMenu != null && actionMenu.getVisibility() == View.VISIBLE) {
            printMenu("Menu", actionMenu.getMenu());
        }
        android.support.design.widget.NavigationView navigation = activity.findViewById(R.id.navigation);
        if (navigation != null) {
            printMenu("Drawer", navigation.getMenu());
        }
        if (screen != null && screen.getView() != null) {
            printTexts(screen.getView());
        }
        TextView ad = activity.findViewById(R.id.adView);
        // adView is read without a null check, so the activity's layout must contain it.
        if (ad.getVisibility() == View.VISIBLE) {
            System.out.println("Ad: " + ad.getText());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + dialog);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; 360 by 640 dp at xhdpi (2x) gives 720
        // by 1280 px. createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so it must already exist;
        // try-with-resources closes the stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void printMenu(String name, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            // Prints each item's title; for an item with a submenu, it adds that submenu's item
            // count, labelled as site pages.
            System.out.println(name + ": " + menu.getItem(i).getTitle() + (menu.getItem(i).hasSubMenu() ? " (" + menu.getItem(i).getSubMenu().size() + " site pages)" : ""));
        }
    }

    private static void printTexts(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("Shows: " + ((TextView) view).getText());
        }
    }
}
