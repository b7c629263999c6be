/*
 * Backs an app-lock list with two sections, locked apps under a first header and unlocked apps
 * under a second, and moves entries between them when a row's button is tapped. The lists, the
 * context and the service flag are static, so every adapter instance and any class reading them
 * share one state, and each constructor call replaces it. Each move updates the in-memory lists,
 * refreshes the list and inserts or deletes a row in the app-lock content provider, keyed by the
 * entry's intent string. Locking while the flag says the service is stopped starts the lock
 * service and its alarm. Unlocking until the provider holds no locked apps stops them.
 */
package com.melrolia.safebox.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.AppsLockActivity;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.applock.AppLockUtil;
import com.melrolia.safebox.applock.ApplockDataProvider;

import java.util.List;

public class AppsLockListAdapter extends BaseAdapter implements
		ListAdapter {

	/**
	 * Set by the constructor; the static insert and delete helpers use it, so an adapter must have
	 * been built before they are called.
	 */
	static Context mContext;
	/**
	 * Row positions are derived from the sizes of these two lists at bind time, so any change to
	 * them needs a notifyDataSetChanged to keep positions and indices in step.
	 */
	public static List<AppsInfoEntry> mUnlockAppData;
	public static List<AppsInfoEntry> mLockAppData;
	/**
	 * Written just before AppsLockActivity.unlockSettingsAlterDialog is called with the same index
	 * and entry.
	 */
	public static int mLockSettingsId;
	public static AppsInfoEntry mLockSettingsInfoEntry;
	private static SharedPreferences mSettingsDialogSharedPreferences;
	/**
	 * Tells whether the lock service and its alarm are taken to be running. Each bind of an
	 * unlocked row recomputes it from the provider, and the click handlers start or stop the
	 * service based on it.
	 */
	public static boolean hasStartlockService =false ;


	LayoutInflater mInflater = null;

	/**
	 * Each section has a one-row header; the position arithmetic in getView and getCount depends
	 * on these values.
	 */
	private static final int HEADER_LENGTH_ADDED = 1;
	private static final int HEADER_LENGTH_NOT_ADDED = 1;

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getAddedHeaderPosition() {
		return 0;
	}

	/**
	 * With 3 locked apps the locked rows take positions 1 to 3, so the second header sits at 4.
	 */
	public int getNotAddedHeaderPosition() {
		return HEADER_LENGTH_ADDED + mLockAppData.size();
	}

	/**
	 * True only for the two section header positions; every other position is an app row.
	 */
	public boolean isHeaderView(int position) {
		return position == getAddedHeaderPosition()
				|| position == getNotAddedHeaderPosition();
	}

	public AppsLockListAdapter(Context context,
			List<AppsInfoEntry> allUnLockApp, List<AppsInfoEntry> allLockedApp) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mUnlockAppData = allUnLockApp;
		mLockAppData = allLockedApp;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (isHeaderView(position)) {
			HeadViewHolder holder;
			// The list mixes header and app layouts, so a recycled view is reused only when its
			// tag holds the matching holder; otherwise a fresh layout is inflated.
			if (convertView != null && convertView.getTag() instanceof HeadViewHolder) {
				holder = (HeadViewHolder) convertView.getTag();
			}else{
				convertView = mInflater.inflate(R.layout.apps_select_header,
						null);
				holder = new HeadViewHolder();
				holder.labelView = (TextView) convertView
						.findViewById(R.id.header_title_label);
				holder.descriptionView = (TextView) convertView
						.findViewById(R.id.none_description_label);
				holder.countView = (TextView) convertView
						.findViewById(R.id.count_number);
				convertView.setTag(holder);
			}
			
			View noneLayer = convertView.findViewById(R.id.none_label);

			if (position == getAddedHeaderPosition()) {

				TextView advice_lable = (TextView) convertView
						.findViewById(R.id.advice_lable);

				String text = new String();
				holder.labelView.setText(mContext
						.getString(R.string.selected_Apps_label));
				holder.descriptionView.setText(mContext
						.getString(R.string.selected_Apps_none_label));
				holder.countView.setVisibility(View.VISIBLE);
				holder.descriptionView.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.top_divider_simple).setVisibility(View.VISIBLE);
				advice_lable.setVisibility(View.GONE);
				String appsCountString;
				// Counts of 0 and 1 both use the singular count string and larger counts use the
				// plural one; the none label shows only when nothing is locked.
				if (mLockAppData.size() > 0) {
					noneLayer.setVisibility(View.GONE);
					if (mLockAppData.size() == 1)
						appsCountString = mContext.getString(
								R.string.added_apps_count_str_single,
								mLockAppData.size());
					else
						appsCountString = mContext.getString(
								R.string.added_apps_count_str,
								mLockAppData.size());
					holder.countView.setText(appsCountString);

				} else {

					noneLayer.setVisibility(View.VISIBLE);
					appsCountString = mContext.getString(
							R.string.added_apps_count_str_single,
							mLockAppData.size());
					holder.countView.setText(appsCountString);
				}
			}else if(position == getNotAddedHeaderPosition()){

				TextView advice_lable = (TextView) convertView
						.findViewById(R.id.advice_lable);
				View top_divider_simple = convertView.findViewById(R.id.top_divider_simple);
				holder.countView.setVisibility(View.GONE);
				holder.labelView.setText(mContext
						.getString(R.string.unselected_apps_label));
				holder.descriptionView.setText(mContext
						.getString(R.string.unselected_apps_none_label));

				noneLayer = convertView.findViewById(R.id.none_label);

				// With unlocked apps present, the divider and the empty description give way to
				// the advice label; otherwise the description is shown instead.
				if (mUnlockAppData.size() > 0) {
					top_divider_simple.setVisibility(View.GONE);
					holder.descriptionView.setVisibility(View.GONE);
					advice_lable.setVisibility(View.VISIBLE);
				}else{
					
					advice_lable.setVisibility(View.GONE);
					holder.descriptionView.setVisibility(View.VISIBLE);
				}

			}
		} else {
			AppsViewHolder holder;
			if (convertView != null && convertView.getTag() instanceof AppsViewHolder) {
				holder = (AppsViewHolder) convertView.getTag();
			}else{
				convertView = mInflater.inflate(R.layout.apps_select_item, null);
				holder = new AppsViewHolder();
				holder.appName = (TextView) convertView
						.findViewById(R.id.apps_name);
				holder.adviceFlag = (TextView) convertView
						.findViewById(R.id.is_advice);
				holder.appImageView = (ImageView) convertView
						.findViewById(R.id.apps_image);
				convertView.setTag(holder);
			}
			
			// The lock button is looked up on every bind because the holder does not cache it.
			ImageView appButton = ((ImageView) convertView
					.findViewById(R.id.apps_is_selected));

			// Positions before the second header belong to locked apps; the header position itself
			// was already handled as a header view.
			if (position < getNotAddedHeaderPosition()) {
				// Locked rows start right after the first header, so position 2 maps to index 1 of
				// mLockAppData.
				final int id = position - HEADER_LENGTH_ADDED;

				if (mLockAppData.size() > 0) {
					
					holder.appImageView.setImageDrawable(mLockAppData.get(id)
							.getAppIcon());
					holder.appName.setText(mLockAppData.get(id).getAppLabel());
					holder.adviceFlag.setVisibility(View.INVISIBLE);
					appButton
							.setBackgroundResource(R.drawable.ic_safebox__lock);
					appButton.setEnabled(true);
					// The listener captures the index computed at bind time; notifyDataSetChanged
					// rebinds the rows, so the indices are recomputed after each move.
					appButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							final AppsInfoEntry infoEntry = mLockAppData.get(id);
							// On Lollipop or later, when usage access has been started and the
							// user has not chosen never to see the tip, unlocking the settings app
							// is handed to an activity dialog instead of happening here.
							if (infoEntry.getPkgName().equals(
									"com.android.settings")) {
								mSettingsDialogSharedPreferences = mContext.getSharedPreferences(
										"permission_tips_data",
										Context.MODE_PRIVATE);
								if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && AppsLockActivity.isStartUsageAccess
										&& !mSettingsDialogSharedPreferences.getBoolean(
												"lock_settings_never_show", false)) {
									// While the activity asks for the dialog to be suppressed, the
									// tap does nothing.
									if (!AppsLockActivity.isNeedDismissUnlockSettingsAlterDialog) {
										mLockSettingsInfoEntry = infoEntry;
										mLockSettingsId = id;
										AppsLockActivity.unlockSettingsAlterDialog(id, infoEntry);
									}
								}else {
									// Otherwise the settings entry is unlocked directly and
									// appended to the end of the unlocked list.
									mLockAppData.remove(id);
									mUnlockAppData.add(infoEntry);
									notifyDataSetChanged();
									deleteAppUnLockInfo(infoEntry.getIntent()
											.toString());

								}
							} else {
								mLockAppData.remove(id);
								// flagState 0 entries go to the top of the unlocked list and
								// flagState 1 entries go to the end, so the flagged ones stay
								// grouped first.
								if(infoEntry.flagState == 0){
									mUnlockAppData.add(0,infoEntry);
								}else if(infoEntry.flagState == 1){
									mUnlockAppData.add(infoEntry);
								}
								
								notifyDataSetChanged();
								deleteAppUnLockInfo(infoEntry.getIntent()
										.toString());

								// Unlock the remaining entries of the same package too
								for (int i = 0; i < AppsLockListAdapter.mLockAppData
										.size(); i++) {
									if (
									(AppsLockListAdapter.mLockAppData.get(i)
											.getPkgName())
											.equals(infoEntry.getPkgName())) {
										final AppsInfoEntry infoEntry1 = AppsLockListAdapter.mLockAppData
												.get(i);
										AppsLockListAdapter.mLockAppData
												.remove(i);
										if(infoEntry1.flagState == 0){
											AppsLockListAdapter.mUnlockAppData
											.add(0,infoEntry1);
										}else if(infoEntry1.flagState == 1){
											AppsLockListAdapter.mUnlockAppData
											.add(infoEntry1);
										}
										
										notifyDataSetChanged();
										deleteAppUnLockInfo(infoEntry1
												.getIntent().toString());

										// remove(i) shifts the next entry into slot i, so the
										// index steps back to examine that entry on the next pass.
										i--;

									}
								}

							}
							
							// The provider is checked rather than the in-memory list, so the
							// service stops only once no locked rows remain stored.
							if(AppLockUtil.getLockAppsDbInfo(mContext).isEmpty()){
								
								AppLockUtil.stopAppLockService(mContext);
								AppLockUtil.stopAlarmManageApplockService(mContext);
								hasStartlockService = false;
							}
						}
					});
				}
			} else if (position > getNotAddedHeaderPosition()) {
				// Unlocked rows follow both headers and all locked rows; with 3 locked apps,
				// position 6 maps to 6 - (1 + 3 + 1) = index 1.
				int id = position - (HEADER_LENGTH_ADDED + 
									 AppsLockListAdapter.mLockAppData.size() + 
									 HEADER_LENGTH_NOT_ADDED);


				// Refreshed on every bind of an unlocked row, so the start check in the click
				// handler matches the stored lock list.
				if (AppLockUtil.getLockAppsDbInfo(mContext).isEmpty()) {
					hasStartlockService = false;
				} else {
					hasStartlockService = true;
				}
				if (mUnlockAppData.size() > 0) {
					
					holder.appImageView.setImageDrawable(mUnlockAppData.get(id)
							.getAppIcon());
					holder.appName.setText(AppsLockListAdapter.mUnlockAppData
							.get(id).getAppLabel());							
					// flagState 0 rows get the red unlock icon and a visible advice marker;
					// flagState 1 rows get the plain icon without it.
					if (AppsLockListAdapter.mUnlockAppData.get(id).flagState == 0) {
						appButton
								.setBackgroundResource(R.drawable.ic_safebox__redunlock);
						holder.adviceFlag.setVisibility(View.VISIBLE);
					} else if (AppsLockListAdapter.mUnlockAppData.get(id).flagState == 1) {
						appButton
								.setBackgroundResource(R.drawable.ic_safebox__unlock);
						holder.adviceFlag.setVisibility(View.GONE);
					}
					appButton.setEnabled(true);
					appButton.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View view) {
							// Tapping an unlocked row appends it to the locked list and stores a
							// provider row with its package name and intent string.
							final AppsInfoEntry infoEntry = mUnlockAppData
									.get(id);
							mUnlockAppData.remove(id);
							mLockAppData.add(infoEntry);
							notifyDataSetChanged();

							/**
							 * 添加加锁数据
							 * */
							saveAppLockedInfo(infoEntry.getPkgName(),
									infoEntry.getIntent().toString());

							// Lock the remaining entries of the same package too
							for (int i = 0; i < AppsLockListAdapter.mUnlockAppData
									.size(); i++) {
								if (
								(AppsLockListAdapter.mUnlockAppData.get(i).getPkgName())
										.equals(infoEntry.getPkgName())) 
								{
									final AppsInfoEntry infoEntry1 = AppsLockListAdapter.mUnlockAppData
											.get(i);
									AppsLockListAdapter.mUnlockAppData
											.remove(i);
									AppsLockListAdapter.mLockAppData
											.add(infoEntry1);

									notifyDataSetChanged();
									/**
									 * 添加加锁数据
									 * */
									saveAppLockedInfo(infoEntry1
											.getPkgName(), infoEntry1
											.getIntent().toString());

									// Same step-back as in the unlock loop, because remove(i)
									// shifts later entries down by one.
									i--;

								}
							}
							
							// Two analytics events record the lock tap, the first carrying the
							// package name.
							AnalysisUtil.onEvent(mContext, "applock_packagename_button", infoEntry.getPkgName(), 1);
							AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_APPLOCK_MANAGE_VIEW,
									Short.valueOf((short) AppInfoConst.FUNC_APPLOCK_PACKAGENAME_BUTTON), "applock_manage_view");
							// The service and its alarm are started only when the flag says they
							// are not running, so further locks don't start them again.
							if (!hasStartlockService) {
								AppLockUtil.startAppLockService(mContext);
								AppLockUtil.startAlarmManageApplockService(mContext);
								hasStartlockService = true;
							}

						}
					});
					
				}	
			

			}

		}
		return convertView;
	}

	/**
	 * Deletes every provider row whose app_type equals the given intent string, which is how a
	 * stored locked entry is matched.
	 */
	public static void deleteAppUnLockInfo(String type) {
		Uri uri = ApplockDataProvider.URI_APPLOCK;
		mContext.getContentResolver().delete(uri,
				"app_type=?", new String[] { type });

	}

	/**
	 * 保存加锁data
	 * */
	public static void saveAppLockedInfo(String pkgName, String intent) {

		// Stores one row pairing the package name with the intent string; deleteAppUnLockInfo
		// later matches on that same intent string.
		ContentValues values = new ContentValues();
		Uri mUri = ApplockDataProvider.URI_APPLOCK;
		values.put("app_packagename ", pkgName);
		values.put("app_type", intent); // 应用包名以及activity
		mContext.getContentResolver().insert(mUri, values);
	}

	@Override
	public int getCount() {
		
		int count;
		// When both lists are empty, only the two headers are counted.
		if(
		   (mUnlockAppData == null &&  mLockAppData.size() == 0) ||
		   (mUnlockAppData == null &&  mLockAppData == null )    ||
		   (mUnlockAppData.size() == 0 && mLockAppData == null   ) ||
		   (mUnlockAppData.size() == 0 && mLockAppData.size() == 0   )  )
		{
			count = HEADER_LENGTH_NOT_ADDED + HEADER_LENGTH_ADDED ;
		} else {
			// For example, 3 locked and 5 unlocked apps give 1 + 1 + 5 + 3 = 10 rows.
			count = HEADER_LENGTH_NOT_ADDED + HEADER_LENGTH_ADDED
					+ mUnlockAppData.size() + mLockAppData.size();
		}

		return count;
	}

	/**
	 * Caches the icon, label and advice-marker views of an app row so that recycled rows skip
	 * findViewById.
	 */
	private class AppsViewHolder {

		public ImageView appImageView;

		public TextView appName;

		public TextView adviceFlag;
	}

	/**
	 * Caches the title, empty-description and count views of a section header.
	 */
	private class HeadViewHolder {

		TextView labelView;
		TextView descriptionView;
		TextView countView;
	}

}
