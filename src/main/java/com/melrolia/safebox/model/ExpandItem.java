/*
 * A settings entry built from title and summary objects, whose getResId always returns 0.
 */
package com.melrolia.safebox.model;

import android.content.Context;

public class ExpandItem extends SettingComponent {

	public ExpandItem(Object titleId, Object summaryId) {
		super(titleId, summaryId);
	}

	@Override
	public int getResId(Context context) {
		return 0;
	}

}
