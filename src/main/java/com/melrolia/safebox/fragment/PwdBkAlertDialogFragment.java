/*
 * Builds a confirmation dialog whose kind and target ids travel in the fragment arguments.
 * TYPE_OVERWRITE gets the overwrite wording, and every other type gets the delete wording. On OK,
 * TYPE_DELETE removes the listed ids through DataBaseManager, and every type then reports
 * CODE_ACTIVITY_NOTIFY_ON_CLICK with the type to the host. Cancel adds nothing to closing the
 * dialog.
 */
package com.melrolia.safebox.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melrolia.safebox.R;
import com.melrolia.safebox.service.DataBaseManager;

import java.util.ArrayList;

public class PwdBkAlertDialogFragment extends BaseDialogFragment {
	public static final int TYPE_DELETE = 1;
	public static final int TYPE_OVERWRITE = 2;
	public static final int CODE_ACTIVITY_NOTIFY_ON_CLICK = 501;

	/**
	 * Passes an empty id list rather than null, so "ids" is always present in the arguments.
	 */
	public static PwdBkAlertDialogFragment newInstance(int type) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		return newInstance(type, ids);
	}

	public static PwdBkAlertDialogFragment newInstance(int type, int id) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.add(id);
		return newInstance(type, ids);
	}

	public static PwdBkAlertDialogFragment newInstance(int type,
			ArrayList<Integer> ids) {
		PwdBkAlertDialogFragment frag = new PwdBkAlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putIntegerArrayList("ids", ids);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int type = args.getInt("type");
		ArrayList<Integer> ids = args.getIntegerArrayList("ids");

		// Delete wording is the default, so TYPE_DELETE and any unknown type keep it.
		int title = R.string.pwb_dialog_title_delete;
		int msg = R.string.pwb_dialog_msg_detail_delete;

		switch (type) {
			case TYPE_DELETE :
				break;
			case TYPE_OVERWRITE :
				title = R.string.pwb_dialog_title_overwrite;
				msg = R.string.pwb_dialog_msg_overwrite;
				break;
			default :
				break;
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The type is read again from the arguments at click time and
								// matches the one used for the wording.
								int type = getArguments().getInt("type");
								switch (type) {
									case TYPE_DELETE :
										DataBaseManager
												.pwdBkDeleteEntities(
														getArguments()
																.getIntegerArrayList(
																		"ids"),
														getActivity());
										break;
									default :

										break;
								}
								// For TYPE_OVERWRITE or any other type, this notification is the
								// only effect of OK.
								notifyActivity(CODE_ACTIVITY_NOTIFY_ON_CLICK,
										type);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();
	}
}
