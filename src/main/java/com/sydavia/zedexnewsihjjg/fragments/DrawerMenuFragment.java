/*
 * Shows the home menu as a fixed set of labelled buttons taken from the inflated layout.
 * newInstance stores the menu type and items directly in fields, so the fragment depends on being
 * created through it. onCreateView inflates the layout chosen by the type and collects every
 * TextView in layout order. It fills as many of them as both the type's button count and the item
 * count allow with an icon, title and id, turning the last slot into a "more" button when items
 * overflow. Any TextViews left over are hidden.
 */
package com.sydavia.zedexnewsihjjg.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydavia.zedexnewsihjjg.Config;
import com.sydavia.zedexnewsihjjg.MMAMenuItem;
import com.sydavia.zedexnewsihjjg.MainActivity;
import com.sydavia.zedexnewsihjjg.R;

import java.util.ArrayList;

public class DrawerMenuFragment extends Fragment {
    private static final String TAG = "DrawerMenuFragment";
    private Config.MenuType mMenuType;
    /**
     * Filled by findButtons and consumed from the front while slots are assigned. It is cleared
     * first so that a recreated view does not reuse TextViews from an earlier one.
     */
    private ArrayList<TextView> mButtons = new ArrayList<>();
    private ArrayList<MMAMenuItem> mMenuItems;

    public static DrawerMenuFragment newInstance(@NonNull Config.MenuType menuType, @NonNull ArrayList<MMAMenuItem> menuItems) {
        DrawerMenuFragment homeFragment = new DrawerMenuFragment();
        homeFragment.mMenuType = menuType;
        homeFragment.mMenuItems = menuItems;
        return homeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v;

        getActivity().setTitle(getString(R.string.title_home_tiles));
        ((MainActivity) getActivity()).hideLoading();

        v = inflater.inflate(getLayoutId(), container, false);

        // Checks the global Config.menuType, not this fragment's mMenuType.
        if (!Config.menuType.hasTransparentBackground())
            v.setBackgroundColor(Config.colorViewBackground);

        mButtons.clear();
        findButtons(v);

        int numButtons = mMenuType.getButtonCount();
        // Example: with 6 buttons and 9 items on a type that uses a more button, slots 0 to 4 get
        // items 0 to 4 and slot 5 becomes "more". With 3 items, slots 0 to 2 are filled and the
        // other three are hidden below.
        for (int i = 0; i < numButtons && i < mMenuItems.size(); i++) {
            // Taking from the front keeps layout order, and the TextViews left in mButtons are
            // exactly the unused ones.
            TextView button = mButtons.remove(0);
            String iconId = mMenuItems.get(i).iconId;
            String text = mMenuItems.get(i).title;
            // The view id becomes the item's index in mMenuItems, except for the more slot, which
            // gets R.id.button_more.
            int id = i;
            // The last slot becomes a "more" button when there are more items than slots
            if (i == (numButtons - 1) && mMenuItems.size() > numButtons && mMenuType.usesMoreButton()) {
                iconId = "more";
                text = getString(R.string.action_more);
                id = R.id.button_more;
            }
            // LongButtons puts the icon on the left; every other type puts it on top.
            int iconLeft = (mMenuType == Config.MenuType.LongButtons) ? Config.getDrawableId(iconId) : 0;
            int iconTop = mMenuType != Config.MenuType.LongButtons ? Config.getDrawableId(iconId) : 0;
            button.setVisibility(View.VISIBLE);
            button.setId(id);
            button.setCompoundDrawablesWithIntrinsicBounds(iconLeft, iconTop, 0, 0);
            button.setText(text);
            button.setTextColor(Config.colorTileLabel);
            // Tint the compound drawables with the icon colour
            Drawable[] drawables = button.getCompoundDrawables();
            for (Drawable drawable : drawables) {
                if (drawable != null)
                    DrawableCompat.setTint(drawable, Config.colorTileIcon);
            }
        }

        if (!mButtons.isEmpty()) {
            for (TextView button : mButtons)
                button.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Walks the tree depth-first, so buttons are collected in layout order. Any TextView counts,
     * including Buttons and plain labels inside the layout.
     */
    private void findButtons(View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    findButtons(child);
                }
            } else if (v instanceof TextView) {
                mButtons.add((TextView) v);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Types not listed here fall back to the tiles layout.
     */
    private int getLayoutId() {
        int layoutId;
        switch (mMenuType) {
            case LongButtons:
                layoutId = R.layout.fragment_home_list;
                break;
            case ButtonsWithMore:
            case Buttons9WithMore:
                layoutId = R.layout.fragment_home_classic;
                break;
            case WindowsMobile:
                layoutId = R.layout.fragment_home_winmo;
                break;
            case DrawOnly:
                layoutId = R.layout.fragment_home_drawer;
                break;
            default:
                layoutId = R.layout.fragment_home_tiles;
                break;
        }
        return layoutId;
    }
}
