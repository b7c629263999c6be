/*
 * Shows the password-book entries from the Safebox Pwd_bk provider in a list, decrypting each
 * row's type, name and memo before display. It has two modes: in "view" a tap opens
 * PwdBkDetailActivity, and in "edit" rows carry checkboxes for multiple selection. A CursorLoader
 * feeds AccountListAdapter. The mode string is kept both in mMode and in the fragment arguments,
 * and initCustActionBar maps the action bar's mode onto the ListView choice mode. Selection
 * changes go from a row checkbox into the ListView's checked state and are reported to the host
 * through notifyActivity codes, and analytics page events are paired by mode.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.activity.PwdBkDetailActivity;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.model.PasswordBKCryptoEntity;
import com.melrolia.safebox.model.PasswordBKEntity;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.PwdBkUtils;
import com.melrolia.safebox.view.CustActionBar;

import java.util.ArrayList;

public class PwdBkAccountListFragment extends BaseListFragment {
	/**
	 * These codes go to the host through notifyActivity: SHOW or EMPTY after each load, NUM with
	 * the checked count, and SELECT with "select" or "unselect" after a selection change.
	 */
	public static final int CODE_ACTIVITY_NOTIFY_ACCOUNT_LIST_SHOW = 201;
	public static final int CODE_ACTIVITY_NOTIFY_ACCOUNT_LIST_NUM = 202;
	public static final int CODE_ACTIVITY_NOTIFY_ACCOUNT_LIST_SELECT = 203;
	public static final int CODE_ACTIVITY_NOTIFY_ACCOUNT_LIST_EMPTY = 204;

	private static final int LOADER_ID = 1;
	private static final String TAG = "PwdBkAccountListFragment";

	private String mMode;
	private BaseActivity mContext;
	private AccountListAdapter mCursorAdapter;
	/**
	 * getCheckedItems clears and refills this one list on every call, so a caller still holding an
	 * earlier result sees it change.
	 */
	private ArrayList<Integer> mCheckedIds = new ArrayList<Integer>();
	/**
	 * In edit mode a tap only flips the row's checkbox, and the checkbox listener then records the
	 * ListView state, so row taps and checkbox taps share one path. Any other mode opens the
	 * detail screen for the row.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tag is the ViewHolder set in newView, and its _id was written by the latest
			// bindView for this recycled view.
			ViewHolder viewHolder = (ViewHolder) view.getTag();

			if (mMode.equals("edit")) {
				boolean isChecked = viewHolder.check.isChecked();
				viewHolder.check.setChecked(!isChecked);
			} else {
				// 查看条目
				Intent intent = new Intent(mContext, PwdBkDetailActivity.class);
				intent.putExtra("mode", "view");
				intent.putExtra("_id", viewHolder._id);
				mContext.startActivity2(intent);
			}
		}

	};

	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The position comes from the holder that bindView stored as the checkbox tag.
			// bindView's own setChecked call also lands here, re-applying the same state and
			// re-sending the counts.
			int position = ((ViewHolder) buttonView.getTag()).position;
			mListView.setItemChecked(position, isChecked);
			updateActionBarText();
		}
	};

	private ListView mListView;

	/******************************** overide begin ********************************/

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = (BaseActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The loader starts before the list view exists, and onLoadFinished treats a null
		// mCursorAdapter as an empty result.
		getLoaderManager().initLoader(LOADER_ID, null, mCursorLoader);

		// Arguments are created when absent, so onCreate and setListMode can always write the mode
		// into them.
		if (getArguments() == null) {
			Bundle args = new Bundle();
			setArguments(args);
		}

		mMode = getArguments().getString("mode");
		// A missing mode defaults to "view" and is saved back, so later reads of the arguments
		// agree with mMode.
		if (mMode == null) {
			mMode = "view";
			getArguments().putString("mode", mMode);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_view, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (view != null) {
			view.setBackgroundResource(R.color.pwd_background_color);
		}

		mListView = this.getListView();
		// The adapter starts without a cursor, so rows appear only once onLoadFinished hands one
		// over.
		mCursorAdapter = new AccountListAdapter(mContext, null, 0);
		mListView.setAdapter(mCursorAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setDivider(null);

		// Re-applies the mode from the arguments, so the action bar matches it each time the view
		// is created.
		setListMode(mMode);
	}

	/**
	 * 设置列表模式下特有的ActionBar
	 */
	@Override
	public void initCustActionBar(CustActionBar actionbar) {
		// Before onViewCreated sets mListView this returns early, which also skips
		// super.initCustActionBar.
		if (actionbar == null || mListView == null) {
			return;
		}
		// ACTION_CUST_NORMAL is view and ACTION_CUST_EDITOR is edit, matching setListMode. Leaving
		// edit clears every selection.
		switch (actionbar.getActionBarMode()) {
		case CustActionBar.ACTION_CUST_NORMAL:
			mListView.clearChoices();
			mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			break;
		case CustActionBar.ACTION_CUST_EDITOR:
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			AnalysisUtil.onResume(getActivity(),
					"password_book_select_view");
			AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_SELECT_VIEW);
			break;
		}
		// After the choice mode changes, the count and select label are re-sent, and
		// invalidateViews rebinds the visible rows so their checkboxes show or hide for the new
		// mode.
		updateActionBarText();
		mListView.invalidateViews();

		super.initCustActionBar(actionbar);
	}

	/******************************** customize begin ********************************/
	public void setListMode(String mode) {
		// A mode other than "view" or "edit" is stored but leaves the action bar unchanged.
		mMode = mode;
		getArguments().putString("mode", mMode);

		// 更新ActionBar
		if (getCustActionBar() != null) {
			if (mMode.equals("view")) {
				getCustActionBar().setActionBarMode(CustActionBar.ACTION_CUST_NORMAL);
			} else if (mMode.equals("edit")) {
				getCustActionBar().setActionBarMode(CustActionBar.ACTION_CUST_EDITOR);
			}
		}

	}

	public void setListSelectAll(boolean isCheckAll) {
		if (mListView != null) {
			for (int i = 0; i < mListView.getCount(); i++) {
				mListView.setItemChecked(i, isCheckAll);
			}
			updateActionBarText();
		}
	}

	/**
	 * If any row is unchecked, every row is checked, otherwise all are cleared. With 3 of 5
	 * checked, one call checks all 5.
	 */
	public void swapSelectAll() {
		if (!isCheckedAll()) {
			setListSelectAll(true);
		} else {
			setListSelectAll(false);
		}
	}

	public boolean isCheckedAll() {
		// On an empty list both counts are 0, so this returns true and updateActionBarText sends
		// "unselect". mListView must already be set.
		return mListView.getCheckedItemCount() == mListView.getCount();
	}

	public int getCheckedItemCount() {
		return mListView.getCheckedItemCount();
	}

	public boolean onUserBack() {
		boolean handled = false;
		// Edit mode returns to view and closes the select-page analytics, while view or null mode
		// finishes the activity. Any other mode returns false, leaving back handling to the
		// caller.
		if (mMode != null && !mMode.equals("view")) {
			if (mMode.equals("edit")) {
				setListMode("view");
				AnalysisUtil.onPause(getActivity(),
						"password_book_select_view");
				AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_SELECT_VIEW);
				handled = true;
			}
		} else {
			getActivity().finish();
			handled = true;
		}

		return handled;
	}

	public ArrayList<Integer> getCheckedItems() {
		mCheckedIds.clear();
		if (mListView == null) {
			return mCheckedIds;
		}

		// The keys are list positions, and each true entry is turned into that row's _id through
		// the adapter's cursor, so callers get database ids, not positions.
		SparseBooleanArray sparseBooleanArray = mListView
				.getCheckedItemPositions();
		if (sparseBooleanArray != null) {
			for (int i = 0; i < sparseBooleanArray.size(); i++) {
				if (sparseBooleanArray.valueAt(i)) {
					Cursor cursor = (Cursor) mListView
							.getItemAtPosition(sparseBooleanArray.keyAt(i));
					// A row whose id can't be read is skipped, so the result can hold fewer ids
					// than getCheckedItemCount.
					try {
						mCheckedIds
								.add(cursor.getInt(cursor
										.getColumnIndexOrThrow("_id")));
					} catch (Exception e) {
						// skip rows whose id cannot be read
					}
				}
			}
		}
		return mCheckedIds;
	}

	/**
	 * Requires mListView to be set, since both calls read it.
	 */
	private void updateActionBarText() {
		notifyActivity(CODE_ACTIVITY_NOTIFY_ACCOUNT_LIST_NUM,
				mListView.getCheckedItemCount());

		if (!isCheckedAll()) {
			notifyActivity(CODE_ACTIVITY_NOTIFY_ACCOUNT_LIST_SELECT, "select");
		} else {
			notifyActivity(CODE_ACTIVITY_NOTIFY_ACCOUNT_LIST_SELECT, "unselect");
		}
	}

	/******************************** inner class begin ********************************/
	class ViewHolder {
		ImageView typeIcon;
		TextView name;
		TextView memo;
		LinearLayout more;
		CheckBox check;

		/**
		 * _id and position are overwritten on each bind, because a recycled view's holder may have
		 * belonged to another row.
		 */
		int _id;
		int position;
	}

	class AccountListAdapter extends CursorAdapter {
		private LayoutInflater mInflater;

		public AccountListAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		/**
		 * 将获取的列表值赋给每一个tag
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// For a closed cursor nothing is bound, so the view keeps whatever row it last showed.
			if (!cursor.isClosed()) {
				final ViewHolder viewHolder = (ViewHolder) view.getTag();

				// These column names must be in the loader projection, or getColumnIndexOrThrow
				// throws. decrypt() yields the entity whose fields are displayed.
				PasswordBKCryptoEntity cryOjb = new PasswordBKCryptoEntity();
				cryOjb.setType(cursor.getInt(cursor
						.getColumnIndexOrThrow("type")));
				cryOjb.setName(cursor.getString(cursor
						.getColumnIndexOrThrow("name")));
				cryOjb.setMemo(cursor.getString(cursor
						.getColumnIndexOrThrow("memo")));
				cryOjb.set_id(cursor.getInt(cursor
						.getColumnIndexOrThrow("_id")));

				PasswordBKEntity obj = cryOjb.decrypt();

				viewHolder._id = obj.get_id();
				viewHolder.typeIcon
						.setImageResource(PwdBkUtils.getTypeIconId(obj.getType()));
				viewHolder.name.setText(obj.getName());
				// An empty memo is hidden and cleared, so a recycled view shows no stale memo.
				if (TextUtils.isEmpty(obj.getMemo())) {
					viewHolder.memo.setVisibility(View.GONE);
					viewHolder.memo.setText("");
				} else {
					viewHolder.memo.setVisibility(View.VISIBLE);
					viewHolder.memo.setText(obj.getMemo());
				}
				viewHolder.position = cursor.getPosition();
				viewHolder.check.setTag(viewHolder);

				// For a mode that is neither "view" nor "edit", no visibility is touched and the
				// recycled row keeps its previous state.
				if (mMode != null && !mMode.equals("view")) {
					if (mMode.equals("edit")) {
						viewHolder.check.setVisibility(View.VISIBLE);
						viewHolder.more.setVisibility(View.GONE);
					}
				} else {
					viewHolder.check.setVisibility(View.GONE);// 查看条目只是查看，不需要显示checkbox
					viewHolder.more.setVisibility(View.VISIBLE);
				}

				// The checkbox is synced to the ListView only in multiple-choice mode. This
				// setChecked also fires mOnCheckedChangeListener.
				if (mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
					viewHolder.check.setChecked(mListView
							.isItemChecked(viewHolder.position));
				}
			}
		}

		/**
		 * 创建列表的每一项
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final ViewHolder vHoder = new ViewHolder();

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = mInflater.inflate(
					R.layout.pwdbk_account_list_item_layout, parent, false);

			vHoder.typeIcon = (ImageView) view.findViewById(R.id.type_icon);
			vHoder.name = (TextView) view.findViewById(R.id.name);
			vHoder.memo = (TextView) view.findViewById(R.id.memo);
			vHoder.more = (LinearLayout) view.findViewById(R.id.more);
			vHoder.check = (CheckBox) view.findViewById(R.id.check);
			vHoder.check.setOnCheckedChangeListener(mOnCheckedChangeListener);

			// bindView and onItemClick both read this holder back through getTag.
			view.setTag(vHoder);
			return view;
		}
	}

	private LoaderManager.LoaderCallbacks<Cursor> mCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
			Uri baseUri = Safebox.Pwd_bk.CONTENT_URI;
			String[] projection = {
					"_id",
					"type",
					"name",
					"memo" };
			String selection = null;
			String[] selectionArgs = null;
			String orderBy = "name DESC";

			return new CursorLoader(getActivity(), baseUri, projection,
					selection, selectionArgs, orderBy);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
			// No adapter, a null or closed cursor, or zero rows (moveToFirst returns false) all
			// count as empty: the adapter's cursor is cleared and EMPTY is sent.
			if (mCursorAdapter == null || c == null || c.isClosed()
					|| !c.moveToFirst()) {

				if (mCursorAdapter != null) {
					mCursorAdapter.changeCursor(null);
				}

				setListShown(true);
				setEmptyText(mContext.getString(R.string.empty));
				notifyActivity(CODE_ACTIVITY_NOTIFY_ACCOUNT_LIST_EMPTY, null);
			} else {
				notifyActivity(CODE_ACTIVITY_NOTIFY_ACCOUNT_LIST_SHOW, null);
				setListShown(true);
				mCursorAdapter.changeCursor(c);
				mCursorAdapter.notifyDataSetChanged();
			}

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			if (mCursorAdapter != null) {
				// swapCursor, unlike changeCursor, does not close the old cursor, so the loader
				// keeps ownership of it.
				mCursorAdapter.swapCursor(null);
			}
		}
	};

	// for analysis
	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onResume: edit closes the select page and view or null closes the view page, so
		// each resume event gets a matching pause.
		if (mMode != null && !mMode.equals("view")) {
			if (mMode.equals("edit")) {
				AnalysisUtil.onPause(getActivity(),
						"password_book_select_view");
				AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_SELECT_VIEW);
			}
		} else {
			AnalysisUtil.onPause(getActivity(),
					"password_book_view");
			AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_VIEW);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mMode != null && !mMode.equals("view")) {
			if (mMode.equals("edit")) {
				AnalysisUtil
						.onResume(getActivity(),
								"password_book_select_view");
				AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_SELECT_VIEW);
			}
		} else {
			AnalysisUtil.onResume(getActivity(),
					"password_book_view");
			AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_VIEW);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalysisUtil.onStart(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalysisUtil.onStop(getActivity());
	}
}
