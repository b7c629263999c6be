/*
 * Shows a dialog with a grid of password-book entry types and reports what happens to it through
 * notifyActivity. The grid's contents come from PwdBkUtils: getTypeCount sizes it, and index
 * lookups supply each cell's icon, label and type value. The host is notified with CREATE when the
 * dialog is built and with CANCEL whenever it is dismissed. When a cell is tapped, the host gets
 * OK with that cell's type, two analytics events are logged, and the dialog is dismissed. Because
 * of that dismiss, a host sees OK followed by CANCEL after a selection.
 */
package com.melrolia.safebox.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.util.PwdBkUtils;

public class PwdBkTypeListFragment extends BaseDialogFragment {

	private static final String TAG = "PwdBkTypeListFragment";
	private static final String PASSWORD_BOOK_VIEW = "password_book_view";
	/**
	 * Codes passed as the first argument to notifyActivity; only OK also carries a value, the
	 * chosen type.
	 */
	public static final int CODE_ACTIVITY_NOTIFY_DIALOG_CREATE=401;
	public static final int CODE_ACTIVITY_NOTIFY_DIALOG_CANCEL=402;
	public static final int CODE_ACTIVITY_NOTIFY_DIALOG_OK=403;
	
	public PwdBkTypeListFragment() {
	}

	public static PwdBkTypeListFragment newInstance() {
		PwdBkTypeListFragment frag = new PwdBkTypeListFragment();
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.pwdbk_type_list_layout, null);
		GridView gridview = (GridView) view.findViewById(R.id.gridview);
		gridview.setAdapter(new GridAdapter(getActivity()));
		gridview.setOnItemClickListener(mClickListener);
		// Sent while the dialog is still being built, before the Builder result is returned.
		notifyActivity(CODE_ACTIVITY_NOTIFY_DIALOG_CREATE, null);
		return new AlertDialog.Builder(getActivity())
						.setView(view)
						.setTitle(R.string.pwb_dialog_add_new_type)
						.create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The host is notified before the base class handles the dismissal, including the
		// dismissal triggered after an item is chosen.
		notifyActivity(CODE_ACTIVITY_NOTIFY_DIALOG_CANCEL, null);
		super.onDismiss(dialog);
	}

	/**
	 * getItem returns the position itself, and getItemId returns the label's string resource id
	 * rather than a row index.
	 */
	public class GridAdapter extends BaseAdapter {
		private Context mContext;

		public GridAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return PwdBkUtils.getTypeCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return PwdBkUtils.getTypeStringIdByIndex(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh cell is inflated on every call and convertView is ignored, so recycled views
			// are never reused.
			View view = LayoutInflater.from(mContext).inflate(R.layout.pwdbk_type_list_item_layout, null);
			ImageView menuimageview = (ImageView) view.findViewById(R.id.menu_image);
			menuimageview.setImageResource(PwdBkUtils.getTypeBigIconIdByIndex(position));
			TextView menutextview = (TextView) view.findViewById(R.id.menu_textView);
			menutextview.setText(PwdBkUtils.getTypeStringIdByIndex(position));
			return view;
		}
	}
	
	public AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The value sent is the type from getTypeByIndex, not the grid position, so the host
			// never needs the grid order.
			notifyActivity(CODE_ACTIVITY_NOTIFY_DIALOG_OK, PwdBkUtils.getTypeByIndex(position));
			// Each type value from 0 to 5 logs a string-named event plus a page/function event;
			// any other type value logs nothing but still sends OK and dismisses.
			if (PwdBkUtils.getTypeByIndex(position) == 0) {
				AnalysisUtil.onEvent(getActivity(), "password_book_forum_button", "password_book_forum_button", 1);
				AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_VIEW, Short.valueOf((short) AppInfoConst.FUNC_PASSWORD_BOOK_FORUM_BUTTON),
					PASSWORD_BOOK_VIEW);
			} else if (PwdBkUtils.getTypeByIndex(position) == 1) {
				AnalysisUtil.onEvent(getActivity(), "password_book_email_button", "password_book_email_button", 1);
				AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_VIEW, Short.valueOf((short) AppInfoConst.FUNC_PASSWORD_BOOK_EMAIL_BUTTON),
					PASSWORD_BOOK_VIEW);
			} else if (PwdBkUtils.getTypeByIndex(position) == 2) {
				AnalysisUtil.onEvent(getActivity(), "password_book_game_button", "password_book_game_button", 1);
				AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_VIEW, Short.valueOf((short) AppInfoConst.FUNC_PASSWORD_BOOK_GAME_BUTTON),
					PASSWORD_BOOK_VIEW);
			} else if (PwdBkUtils.getTypeByIndex(position) == 3) {
				AnalysisUtil.onEvent(getActivity(), "password_book_IM_button", "password_book_IM_button", 1);
				AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_VIEW, Short.valueOf((short) AppInfoConst.FUNC_PASSWORD_BOOK_IM_BUTTON),
					PASSWORD_BOOK_VIEW);
			} else if (PwdBkUtils.getTypeByIndex(position) == 4) {
				AnalysisUtil.onEvent(getActivity(), "password_book_bank_button", "password_book_bank_button", 1);
				AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_VIEW, Short.valueOf((short) AppInfoConst.FUNC_PASSWORD_BOOK_BANK_BUTTON),
					PASSWORD_BOOK_VIEW);
			} else if (PwdBkUtils.getTypeByIndex(position) == 5) {
				AnalysisUtil.onEvent(getActivity(), "password_book_others_button", "password_book_others_button", 1);
				AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_VIEW, Short.valueOf((short) AppInfoConst.FUNC_PASSWORD_BOOK_OTHERS_BUTTON),
					PASSWORD_BOOK_VIEW);
			}
			// Dismissing triggers onDismiss, which adds a CANCEL notification after the OK above.
			dismiss();
		}
	};
}
