package com.melrolia.safebox.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.PopupMenu;

import com.melrolia.safebox.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class CustActionBarTest {

    @Test
    public void selectButtonDropsDownSelectAllMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustActionBar bar = new CustActionBar(activity);
        final List<Integer> clicks = new ArrayList<Integer>();
        bar.setOnActionBarNotifyListener(new CustActionBar.OnActionBarNotifyListener() {
            public void onActionBarClick(int index) { clicks.add(index); }
            public void onActionBarModeChange(int mode, int modeUser) { }
        });
        bar.setActionBarMode(CustActionBar.ACTION_CUST_EDITOR);
        bar.setActionNum(3);
        Button select = (Button) activity.getActionBar().getCustomView().findViewById(R.id.select);
        assertEquals("3 selected", select.getText().toString());

        select.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(R.id.action_select_all);
        assertEquals("Unselect all", item.getTitle().toString());
        org.robolectric.Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        assertEquals(CustActionBar.ACTION_CUST_ITEM_ID_SELECT, (int) clicks.get(0));

        bar.setSelectionText(R.string.actionbar_select);
        select.performClick();
        assertEquals("Select all", ShadowPopupMenu.getLatestPopupMenu().getMenu()
                .findItem(R.id.action_select_all).getTitle().toString());

        activity.getActionBar().getCustomView().findViewById(R.id.back).performClick();
        assertEquals(CustActionBar.ACTION_CUST_ITEM_ID_BACK, (int) clicks.get(1));
    }
}
