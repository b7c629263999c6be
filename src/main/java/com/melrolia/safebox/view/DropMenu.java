package com.melrolia.safebox.view;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.PopupMenu;

import java.util.ArrayList;

/**
 * Drop-down menus hung under buttons: each one is a PopupMenu anchored to its button. One item
 * listener serves all the menus added here.
 */
public class DropMenu {

    private final Activity mActivity;
    private final ArrayList<DropDownMenu> mMenus = new ArrayList<DropDownMenu>();

    public DropMenu(Activity activity) {
        mActivity = activity;
    }

    public DropDownMenu addDropDownMenu(Button anchor, int menuRes) {
        DropDownMenu menu = new DropDownMenu(anchor, menuRes);
        mMenus.add(menu);
        return menu;
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        for (DropDownMenu menu : mMenus) {
            menu.mPopup.setOnMenuItemClickListener(listener);
        }
    }

    public class DropDownMenu {
        private final PopupMenu mPopup;

        DropDownMenu(Button anchor, int menuRes) {
            mPopup = new PopupMenu(mActivity, anchor);
            mPopup.inflate(menuRes);
        }

        public void show() {
            mPopup.show();
        }

        public MenuItem findItem(int id) {
            return mPopup.getMenu().findItem(id);
        }
    }
}
