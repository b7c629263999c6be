/*
 * Binds a list of SettingComponent items to setting_list_item rows, in one of two modes fixed at
 * construction. Page type 0 is a navigation list: each row shows a secondary status text and a
 * next arrow, and each item's value must be an Integer. Page type 1 is a choice list: each value
 * must be a Boolean, enabled rows get a check icon and a highlight color, and the last enabled row
 * bound is kept as the mark view. With any other page type the secondary text, image, divider and
 * color are left as inflated or as recycled.
 */
package com.melrolia.safebox.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.model.SettingComponent;
import com.melrolia.safebox.model.TimeOut;

import java.util.ArrayList;

public class SettingListAdapter extends BaseAdapter {
	private ArrayList<SettingComponent> mListItem;
	private Context mContext;
	private final int mPageType;
	/**
	 * Holds the last bound row whose value was true. Rows are recycled, so it may later show a
	 * different item, and callers can replace it through setMarkView.
	 */
	private View mMarkView;

	public SettingListAdapter(Context context, ArrayList<SettingComponent> list, int pageType) {
		mContext = context;
		mListItem = list;
		mPageType = pageType;
	}

	@Override
	public int getCount() {
		return mListItem.size();
	}

	@Override
	public Object getItem(int position) {
		return mListItem.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View set, ViewGroup viewGroup) {
		View view = set;
		// Rows are reused, so each setter below must reset everything it changes in both branches,
		// or old state would carry over to the next item.
		if (view == null) {
			LayoutInflater layout = LayoutInflater.from(mContext.getApplicationContext());
			view = layout.inflate(R.layout.setting_list_item, null);
		}
		SettingComponent data = mListItem.get(position);
		setMainText(view, data);
		setSecondaryText(view, data);
		setImageView(view, data);
		setDivider(view, data);
		setTextColor(view, data);
		// The row's position is stored as its tag so handlers holding only the View can find the
		// item.
		view.setTag(Integer.valueOf(position));
		return view;
	}

	private void setMainText(View view, SettingComponent data) {
		TextView mainText = (TextView) view.findViewById(R.id.main_text);
		mainText.setText(data.getResId(mContext));
	}

	private void setSecondaryText(View view, SettingComponent data) {
		TextView secondaryText = (TextView) view.findViewById(R.id.secondary_text);
		if (mPageType == 0) {
			String secondText = getSecondaryText(data);
			secondaryText.setText(secondText);
		} else if (mPageType == 1) {
			secondaryText.setVisibility(View.GONE);
		}
	}

	private void setTextColor(View view, SettingComponent data) {
		TextView mainText = (TextView) view.findViewById(R.id.main_text);
		if (mPageType == 0) {

		} else if (mPageType == 1) {
			// A value that is not a Boolean makes this cast throw, so page type 1 lists must hold
			// Boolean values.
			boolean isEnable = ((Boolean) data.getValue()).booleanValue();
			if (isEnable) {
				mainText.setTextColor(mContext.getResources().getColor(R.color.setting_text1_color));
			} else {
				mainText.setTextColor(mContext.getResources().getColor(R.color.setting_text2_color));
			}
		}
	}

	private void setImageView(View view, SettingComponent data) {
		ImageView image = (ImageView) view.findViewById(R.id.image_view);
		if (mPageType == 0) {
			image.setVisibility(View.VISIBLE);
			image.setImageResource(R.drawable.setting_next_icon);
		} else if (mPageType == 1) {
			boolean isEnable = ((Boolean) data.getValue()).booleanValue();
			if (!isEnable) {
				image.setVisibility(View.GONE);
			} else {
				// Recorded during binding, so after a full pass it refers to the last visible
				// enabled row.
				mMarkView = view;
				image.setVisibility(View.VISIBLE);
				image.setImageResource(R.drawable.setting_check);
			}
		}
	}

	private void setDivider(View view, SettingComponent data) {
		View divider = view.findViewById(R.id.divider);
		if (mPageType == 0) {
			divider.setBackgroundResource(R.color.setting_text1_color);
		} else if (mPageType == 1) {
			divider.setBackgroundResource(R.color.setting_text2_color);
		}
	}

	/**
	 * SETTING_TIMEOUT maps its Integer state through TimeOut. SETTING_IDENTITY shows empty text.
	 * All other types show setting_complete.
	 */
	private String getSecondaryText(SettingComponent data) {
		// This default covers every type not named in the switch.
		int secondResId = R.string.setting_complete;
		// Both the type and the value must be Integers, or these casts throw in page type 0.
		int type = ((Integer) data.getType()).intValue();
		int state = ((Integer) data.getValue()).intValue();
		switch (type) {
		case SettingComponent.SETTING_TIMEOUT:
			secondResId = TimeOut.getResId(state);
			break;
		case SettingComponent.SETTING_IDENTITY:
			// Returns before the resource lookup, so identity rows always get empty secondary
			// text.
			return "";
		case SettingComponent.SETTING_DISGUISE:
			secondResId = R.string.setting_complete;
			break;
		default:
			break;
		}
		return mContext.getString(secondResId);
	}

	public View getMarkView() {
		return mMarkView;
	}

	public void setMarkView(View view) {
		mMarkView = view;
	}
}
