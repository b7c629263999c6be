/*
 * Gives list screens a multi-select "edit mode" built on a contextual ActionMode. A long press, or
 * changeMode(true), starts the mode. EditModeCallback.onCreateActionMode then creates the
 * selection sets, inflates the menu and a custom bar showing the title and count, and turns off
 * long-click. Each tap while the mode is active toggles a row through setItemChecked. Each refresh
 * repaints rows via EditListAdapter.getView and updateBackground. onDestroyActionMode clears the
 * sets and tells the EditModeListener. The selection sets exist only between the mode's creation
 * and destruction; isChecked treats null as "nothing checked". Subclasses supply the adapter, the
 * listener and the click handlers by overriding the new* factories and hooks.
 */
package com.melrolia.safebox.contacts;

import android.annotation.SuppressLint;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This class implements some common list items behaviour, it uses the
 * ActionMode to enter "edit mode" and returns back to "normal list mode".
 * Note : it use the default interface in the Android Framework
 * override the interface methods if the default action is not
 * what you want.
 */

public class EditListFragment extends ListFragment {
    public static final String TAG = "EditListFragment";
    /**
     * enableEditMode is called when the action mode is created, and disableEditMode when it is
     * destroyed.
     */
    public interface EditModeListener{
        public void enableEditMode();
        public void disableEditMode();
    }

    /**
     * onActivityCreated fills this from newEditModeListener only if it is still null, so a
     * listener set earlier through setEditModeListener wins.
     */
    public EditModeListener mEditModeListener;

    /**
     * setItemChecked casts every adapter item to EditItem and stores its id, so any adapter
     * returned from newEditListAdapter must hold EditItem values.
     */
    public static class EditItem {
        public long id; // contact id or call log
                        // id

        public EditItem() {
        }

        public EditItem(long id) {
            this.id = id;
        }
    }

    /**
     * Starts edit mode from a long press and checks the pressed row. It relies on the selection
     * sets that onCreateActionMode creates while startActionMode builds the mode.
     */
    public class EditItemLongClickListener implements AdapterView.OnItemLongClickListener{

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            mActionMode = getActivity().startActionMode(mActionModeListener);
            Log.e(TAG, "-- on edit item long click");
            mActionModeListener.setItemChecked(position, true);
            // The refresh makes getView run again, so the pressed row is repainted with the
            // selected background.
            mListAdapter.notifyDataSetChanged();
            return true;
        }

    }

    /**
     * Repaints every row in getView. This matters because list rows are recycled: a reused view
     * that was selected must be reset to transparent.
     */
    public class EditListAdapter extends ArrayAdapter<EditItem> {
        public EditListAdapter(Context context, int resource,
               int textViewResourceId, List<EditItem> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            updateBackground(v, position);
            return v;
        }
     }

    /**
     * sSelectedIds holds the item ids and sCheckedPosition holds the list positions of the checked
     * rows. setItemChecked keeps the two in step. Both are null outside edit mode.
     */
    protected HashSet<Long> sSelectedIds;
    protected HashSet<Integer> sCheckedPosition;
    /**
     * One callback instance serves every action mode this fragment starts, so its count and menu
     * item carry over between modes until onDestroyActionMode resets them.
     */
    private EditModeCallback mActionModeListener = new EditModeCallback();
    
    /**
     * A non-null value means edit mode is active. It drives isEditMode, changeMode and the tap
     * toggle in onListItemClick.
     */
    private ActionMode mActionMode;
    private BaseAdapter mListAdapter;
    public static final String ACTIONMODE = "actionMode";
    private static int sDeleteCounter = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mEditModeListener == null) {
            mEditModeListener = newEditModeListener();
        }
        if (mListAdapter == null) {
            mListAdapter = newEditListAdapter();
            setListAdapter(mListAdapter);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemLongClickListener(new EditItemLongClickListener());
        ListView list = getListView();
        list.setSelector(R.drawable.private_contact_listview_item_selector);
        view.setBackgroundColor(getResources().getColor(R.color.contacts_list_color));
        // Only an empty view that is a TextView gets the list's text size and color; any other
        // kind is left unstyled.
        setEmptyText(null);
        View emptyView = getListView().getEmptyView();
        if (emptyView != null && emptyView instanceof TextView) {
            TextView emptyTextView = (TextView) emptyView;
            emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.contact_list_item_text_size));
            emptyTextView.setTextColor(getResources().getColor(R.color.contacts_list_item_text_color));
        }
    }

    /**
     * This method will return the adapter of the EditListFragment
     * The subclass should override this method.
     *
     * @return the adapter of the EditListFragment
     */
    public BaseAdapter newEditListAdapter() {
        List<EditItem> items = new ArrayList<EditItem>();
        for (int i = 0; i < 50; i++) {
            items.add(new EditItem(i) {
                @Override
                public String toString() {
                    return "AAABBBCCCDDDEEEFFFGGG";
                }
            });
        }
        return new EditListAdapter(getActivity(), R.layout.calllog_edit_item, R.id.text, items);
    }

    /**
     * Declared final so that no subclass can skip the edit-mode toggle. In edit mode a tap flips
     * the row, for example from checked to unchecked. The row is then handed to the five-argument
     * hook, along with whether edit mode is active.
     */
    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        if (mActionMode != null) {
            mActionModeListener.setItemChecked(position, !isChecked(position));
            mListAdapter.notifyDataSetChanged();
        }
        onListItemClick(l, v, position, id, mActionMode != null);
    }

    /**
     * This is the hook for subclasses; isInEditMode tells them whether the tap was a selection
     * toggle.
     */
    public void onListItemClick(ListView l, View v, int position, long id, boolean isInEditMode) {

    }

    /**
     * The NewApi suppression covers View.setBackground, which needs API 16. Unchecked rows get a
     * transparent background, which clears any highlight left on a recycled view.
     */
    @SuppressLint("NewApi")
    public void updateBackground(View listItem, int pos){
        if(isChecked(pos)) {
            int backgroundRes = R.drawable.list_selected_holo_light;
            Drawable backgroundDrawable = getResources().getDrawable(backgroundRes);

            listItem.setBackground(backgroundDrawable);
        } else {
            int backgroundRes = android.R.color.transparent;
            listItem.setBackgroundResource(backgroundRes);
        }
    }

    /**
     * Returns false whenever sCheckedPosition is null, i.e. outside edit mode, so every row paints
     * as unselected.
     */
    public boolean isChecked(int pos) {
        return sCheckedPosition != null ? sCheckedPosition.contains(pos) : false;
    }

    /**
     * @return the value returned for the action item click
     */
    public boolean onEditItemClicked(ActionMode actionMode, MenuItem item) {
        return true;
    }

    private String mEditModeTitle;
    private int mEditModeTitleResId = 0;

    /**
     * A resource id takes precedence over a string title. If neither has been set, the result is
     * the empty string.
     */
    private String getEditModeTitle() {
        String title = "";
        if (mEditModeTitleResId != 0)
            title = getString(mEditModeTitleResId);
        else if (mEditModeTitle != null)
            title = mEditModeTitle;
        return title;
    }

    /**
     * Set the edit mode title using a resource ID from your
     * application. This will clear any edit mode title
     * set by {@link #setEditModeTitle(String)}
     * 
     * @param resId
     */
    public void setEditModeTitle(int resId) {
        mEditModeTitleResId = resId;
        mEditModeTitle = null;
    }

    /**
     * Set the edit mode title using a string
     * 
     * @param editModeTitle
     */
    public void setEditModeTitle(String editModeTitle) {
        mEditModeTitle = editModeTitle;
        mEditModeTitleResId = 0;
    }

    /**
     * mCheckedNum counts the rows checked through setItemChecked and drives both the count label
     * and the delete item's enabled state.
     */
    class EditModeCallback implements ActionMode.Callback {
        private TextView mSelectedCount;
        private int mCheckedNum = 0;
        private MenuItem deleteItem;
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Select all and cancel select set every row. Any other item clears the checked
            // positions and leaves sSelectedIds for onEditItemClicked to read.
            switch (item.getItemId()) {
                case R.id.select_all:
                    Log.v(TAG, "EditList -> ModeCallback: select all");
                    setAllItemChecked(mode,true);
                    break;
                case R.id.cancel_select:
                    Log.v(TAG, "EditList -> ModeCallback: unselect all");
                    setAllItemChecked(mode,false);
                    break;
                default:
                    if (sCheckedPosition != null && sCheckedPosition.size() > 0)
                        sCheckedPosition.clear();
                    break;
            }
            return onEditItemClicked(mode, item);
        }

        /**
         * getListView throws IllegalStateException when the content view is not available; the
         * method then returns without changing anything.
         */
        private void setAllItemChecked(ActionMode mode, boolean isSelectAll) {
            ListView listView = null;
            try {
                listView = getListView();
            } catch (java.lang.IllegalStateException e) {
                Log.d("onDestroyActionMode","getListView() has error!");
            }
            if (listView == null) {
                return ;
            }
            int listNumber = listView.getCount();

            // setItemChecked skips rows already in the wanted state. For example, with 3 rows and
            // row 0 checked, select all raises mCheckedNum from 1 to 3.
            for (int i = 0; i < listNumber; i++) {
                 setItemChecked(i, isSelectAll);
            }

            // After select all, delete is enabled only when at least one row was checked, so an
            // empty list leaves it disabled. Unselect all always disables it.
            if(isSelectAll){
                deleteItem.setEnabled(mCheckedNum > 0);
            }else{
                deleteItem.setEnabled(false);
            }
            mListAdapter.notifyDataSetChanged();

        }

        /**
         * Requires an active edit mode, because it uses the sets and mSelectedCount created in
         * onCreateActionMode. The position must be a valid adapter index. If the row is already in
         * the requested state, nothing changes: checking position 2 twice leaves the count at 1.
         */
        public void setItemChecked(int position, boolean check) {
            EditItem item = (EditItem) mListAdapter.getItem(position);
            if (check != isChecked(position)) {
                if (check) {
                    sSelectedIds.add(item.id);
                    sCheckedPosition.add(position);
                    mCheckedNum ++;
                } else {
                    sSelectedIds.remove(item.id);
                    sCheckedPosition.remove(position);
                    mCheckedNum --;
                }
                mSelectedCount.setText(Integer.toString(mCheckedNum));
                if (deleteItem != null) {
                    if (mCheckedNum > 0) {
                        deleteItem.setEnabled(true);
                    } else {
                        deleteItem.setEnabled(false);
                    }
                }
            }
        }

        /**
         * Returning false aborts the action mode when the list view is not available. Otherwise it
         * creates fresh selection sets each time a mode starts.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            ListView listView = null;
            try {
                listView = getListView();
            } catch (java.lang.IllegalStateException e) {
                Log.d("onDestroyActionMode","getListView() has error!");
            }
            if (listView == null) {
                return false;
            }
            MenuInflater inflater = getActivity().getMenuInflater();
            sSelectedIds = new HashSet<Long>();
            sCheckedPosition = new HashSet<Integer>();
            inflater.inflate(R.menu.zzzz_edit_mode_menu_with_selectall, menu);

            deleteItem = menu.findItem(R.id.delete);

            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            View customActionBarView = mInflater.inflate(R.layout.edit_mode_actionbar, null);

            mSelectedCount = (TextView)customActionBarView.findViewById(R.id.selected_count);
            mode.setCustomView(customActionBarView);

            TextView customTitle = (TextView)customActionBarView.findViewById(R.id.title);
            customTitle.setText(getEditModeTitle());
            // Long-click stays off while the mode is active, so a long press cannot start a second
            // mode; onDestroyActionMode turns it back on.
            listView.setLongClickable(false);
            if (mEditModeListener != null) {
                mEditModeListener.enableEditMode();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // If the activity is gone or finishing, cleanup is skipped and the sets and count keep
            // their values.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            ListView listView = null;
            try {
                listView = getListView();
            } catch (java.lang.IllegalStateException e) {
                Log.d("onDestroyActionMode","getListView() has error!");
            }
            if (listView == null) {
                return;
            }
            if (sSelectedIds != null) {
                sSelectedIds.clear();
                sSelectedIds = null;
            }
            if (sCheckedPosition != null) {
                sCheckedPosition.clear();
                sCheckedPosition = null;
            }
            listView.setLongClickable(true);
            mCheckedNum = 0;
            // Clearing the reference here also covers a mode closed by the system rather than by
            // changeMode.
            mActionMode = null;
            mListAdapter.notifyDataSetChanged();
            if (mEditModeListener != null) {
                mEditModeListener.disableEditMode();
            }
        }

        /**
         * Returning false tells the framework the menu was not changed.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    }

    /**
     * Returns no listener by default; subclasses override this to supply one.
     */
    public EditModeListener newEditModeListener() {
        return null;
    }

    public EditModeListener getEditModeListener() {
        return mEditModeListener;
    }

    public void setEditModeListener(EditModeListener listener) {
        mEditModeListener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sSelectedIds != null) {
            sSelectedIds.clear();
            sSelectedIds = null;
        }
        if (sCheckedPosition != null) {
            sCheckedPosition.clear();
            sCheckedPosition = null;
        }
    }

    /**
     * A mode is started only if none is running. finish() leads to onDestroyActionMode; the
     * explicit null here keeps the state right even when that callback returns early.
     */
    public void changeMode(boolean isStartEditMode) {
        if (isStartEditMode && null == mActionMode) {
            mActionMode = getActivity().startActionMode(mActionModeListener);
        }
        if (!isStartEditMode && mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    public boolean isEditMode() {
        return mActionMode != null;
    }
}
