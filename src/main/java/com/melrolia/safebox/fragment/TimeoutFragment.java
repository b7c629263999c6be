/*
 * Shows the timeout choices as a list with one checked row, and stores the chosen one when the
 * save menu item is tapped. The stored type is read from SettingPreference in onActivityCreated. A
 * pick that is not yet saved lives in mSelectType, which survives recreation through the
 * instance-state bundle. initArrayList decides the checked row from these two values,
 * onListItemClick moves the check and updates the content text, and the save item writes the pick
 * back and leaves the screen.
 */
package com.melrolia.safebox.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.SettingPreference;
import com.melrolia.safebox.model.SettingComponent;
import com.melrolia.safebox.model.TimeOut;
import com.melrolia.safebox.service.SafeboxKeyGuard;

import java.util.ArrayList;

public class TimeoutFragment extends BaseListFragment {

	/**
	 * Besides the rows, the adapter tracks the row view that holds the current check (its mark
	 * view), which onListItemClick swaps.
	 */
	private SettingListAdapter mAdapter;
	
	private ListView mListView;

	/**
	 * List position of the unsaved pick; -1 means nothing new was picked, so saving only goes
	 * back.
	 */
	private int mSelectPositon = -1;
	
	/**
	 * Timeout type picked but not yet saved, or -1; it takes priority over mSavedType when
	 * choosing the checked row and the text shown.
	 */
	private int mSelectType = -1;
	
	private int mSavedType;
	
	private TextView mTitleView;
	private TextView mContentView;
	private LinearLayout mTitleLayout;
	private ArrayList<SettingComponent> mList;
	
	private static final String SELECT_TYPE = "select_TYPE";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring here, before onCreateView and initArrayList run, lets a recreated screen keep
		// the unsaved pick.
		if (savedInstanceState != null) {
			mSelectType = savedInstanceState.getInt(SELECT_TYPE);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_view, container, false);
		int contentResId;
		// mSavedType is only read in onActivityCreated, which runs after this, so when nothing is
		// picked this text comes from its default value and is then replaced there by
		// changeTitleContent.
		if (mSelectType != -1) {
			contentResId = TimeOut.getResId(mSelectType);
		} else {
			contentResId = TimeOut.getResId(mSavedType);
		}
		
        mTitleLayout = (LinearLayout)view.findViewById(R.id.maintitlebar);
        mTitleLayout.setVisibility(View.VISIBLE);
		mTitleView = (TextView) view.findViewById(R.id.text_title);
		mTitleView.setText(R.string.setting_timeout);
		mContentView = (TextView) view.findViewById(R.id.text_setting_content);
		mContentView.setText(contentResId);
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// Removes the separator lines between rows.
		getListView().setDivider(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSavedType = SettingPreference.getTimeoutType(getActivity());
		// Needs mContentView, so it relies on onCreateView having run first.
		changeTitleContent(mSelectType != -1 ? mSelectType : mSavedType);
		
		init();
	}

	@Override
	public void onListItemClick(ListView listview, View view, int position,
			long id) {
		SettingComponent data = (SettingComponent) listview.getItemAtPosition(position);
		// A tap on the row that is already checked does nothing.
		if (!(Boolean) data.getValue()) {
			//save select position
			mSelectPositon = position;
			mSelectType = (Integer) data.getType();
			
			//change UI
			ImageView image = (ImageView) view.findViewById(R.id.image_view);
			image.setVisibility(View.VISIBLE);
			image.setImageResource(R.drawable.setting_check);
			data.setValue(true);

			TextView mainText = (TextView) view.findViewById(R.id.main_text);
			mainText.setTextColor(getResources().getColor(R.color.setting_text1_color));
			
			//change the last position ui 
			View markView = mAdapter.getMarkView();
			int markPosition = (Integer) markView.getTag();
			SettingComponent markData = (SettingComponent) mAdapter.getItem(markPosition);
			
			ImageView markImage = (ImageView) markView.findViewById(R.id.image_view);
			markImage.setVisibility(View.GONE);
			mAdapter.setMarkView(view);
			markData.setValue(false);
			TextView markMainText = (TextView) markView.findViewById(R.id.main_text);
			markMainText.setTextColor(getResources().getColor(R.color.setting_text2_color));
			//change the content title content 
			changeTitleContent((Integer) data.getType());
		}
	}
	private void init() {
		initArrayList();
		
		// initArrayList must run first because the adapter is built on mList.
		mAdapter = new SettingListAdapter(getActivity(), mList, 1);
		setListAdapter(mAdapter);
		mListView = getListView();
		mListView.setFooterDividersEnabled(false);
		mListView.setHeaderDividersEnabled(false);
		mListView.setPadding(15, 0, 5, 0);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only the setting_timeout items in the menu.
		menu.clear();
		inflater.inflate(R.menu.setting_timeout, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case R.id.save:
			// A pick made by a tap, or restored through mSelectType (initArrayList sets its
			// position), is written; in both branches the screen then goes back.
			if(mSelectPositon !=-1)
			{
				SettingComponent data = (SettingComponent) getListView().getItemAtPosition(mSelectPositon);
				
				SettingPreference.setTimeoutType(getActivity(), (Integer)data.getType());
				// Once the new type is stored, kickdog is called on the key guard singleton
				// obtained with the application context.
				SafeboxKeyGuard.getInstance(getActivity().getApplicationContext()).kickdog();
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
			}
			else {
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SELECT_TYPE, mSelectType);
	}
	
	private void initArrayList() {
		mList = new ArrayList<SettingComponent>();
		for (int i = 0; i < TimeOut.ARRAY_TIMEOUT.length; i++) {
			// Types run in order from TIMEOUT_NEVER, one for each entry of ARRAY_TIMEOUT; for
			// example, index 2 gets TIMEOUT_NEVER + 2.
			int type = i+SettingComponent.TIMEOUT_NEVER;
			boolean isEnable = false;
			// An unsaved pick wins and also restores mSelectPositon; the saved type is checked
			// only when there is no pick, so at most one row starts checked.
			if(mSelectType == type) {
				isEnable = true;
				mSelectPositon = i;
			} else if (mSavedType == type && mSelectType == -1) {
				isEnable = true;
			}
			TimeOut item = new TimeOut(type, isEnable);
			mList.add(item);
		}
	}
	private void changeTitleContent(int type) {
		int contentResId = TimeOut.getResId(type);
		mContentView.setText(contentResId);
	}
	
	
}
