/*
 * Base fragment that shows provider rows in a grid, loaded through a single CursorLoader and bound
 * to a subclass-built CommonAdapter. Control runs from onCreateView, which inflates the grid and
 * sets columns by orientation, to onActivityCreated, which starts loader 0. onCreateLoader then
 * asks the subclass to fill uri, projection, selection and sortOrder, and onLoadFinished binds the
 * cursor and posts a selection message to mHandler. The Handler then refreshes the custom action
 * bar's select/unselect text and selected count, or shows the encode/restore result dialogs.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.SafeboxManagerApp;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.activity.ImageGridActivity;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.view.OnSafeboxItemClickListener;

/**
 * Subclasses supply the query through setLoader, the adapter through getAdapter, the empty-state
 * content through setEmptyView, and the item handling through onSafeboxItemClick.
 */
public abstract class CommonGridFragment extends BaseFragment 
											implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * The literal 4 tested in doNext against FileSelectActivity.getFromFragmentType() matches
	 * TYPE_ALBUM_FRAGMENT.
	 */
	public static final String TYPE_FRAGMENT = "type_fragment";
	public static final int TYPE_IMAGE_FRAGMENT = 0;
	public static final int TYPE_VIDEO_FRAGMENT = 1;
	public static final int TYPE_ALBUM_FRAGMENT = 4;
	
	/**
	 * Codes for mHandler: any what not matched by the two dialog codes or MSG_NOFILE falls through
	 * to refreshAcionBar.
	 */
	public static final int MSG_REFRESH_ACTIONBAR = 10000;
	public static final int MSG_SELECTALL = 10001;
	public static final int MSG_UNSELECTALL = 10002;
	public static final int MSG_NOFILE = 10003;
	
	public SafeboxManagerApp mAP = null;
	protected ImageView mEmptyImage;
	protected TextView mEmptyText;
	protected String mStrTitle;
	protected int mFragmentType = -1;
	protected BaseActivity mActivity;
	protected long mAlbumID = 1;

	protected Context mContext;
	public void setContext(Context mContext) {
		this.mContext = mContext;
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must be a BaseActivity, otherwise this cast throws ClassCastException
		// on attach.
		mActivity = (BaseActivity) activity;
		mAP = (SafeboxManagerApp)activity.getApplication();
		super.onAttach(activity);
	}


	@Override
	public void onDetach() {
		super.onDetach();
		// After detach mAP is null, so any later use of it has to check for null first.
		mAP = null;
	}
	
	public CommonGridFragment(){
		
	}
	
	private BaseActivity mActivityNew;
	public CommonGridFragment(Context context) {
		this.mContext = context;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// doNext and showFailDialog(int) build their dialogs from this activity captured in
		// onCreate, not from getActivity().
		mActivityNew = (BaseActivity)getActivity();
	}

	 private GridView mGridView;
	 private ProgressBar mProgressbar;
	//View : media_empty_content, prgbar
	//GridView : grid_view
	//ImageView : media_empty_image
	//TextView : media_empty_text
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, and the fragment framework attaches the returned view itself.
		View	view = inflater.inflate(R.layout.gridview, null, false);
		View emptyView = view.findViewById(R.id.media_empty_content);
		mProgressbar = (ProgressBar)view.findViewById(R.id.prgbar);
		mGridView = (GridView)view.findViewById(R.id.grid_view);
		mEmptyImage = (ImageView)view.findViewById(R.id.media_empty_image);
		mEmptyText = (TextView)view.findViewById(R.id.media_empty_text);
		
		// The GridView hides itself and shows emptyView whenever its adapter is null or reports
		// zero items.
		mGridView.setEmptyView(emptyView);
		mGridView.setVisibility(View.VISIBLE);
		// mCustView is the view the loader callbacks show, hide and bind, and here it is the same
		// grid.
		mCustView = mGridView;
		// Five columns in landscape and three in portrait. Any other orientation value keeps the
		// layout's own column count.
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			mGridView.setNumColumns(5);
		}else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			mGridView.setNumColumns(3);
		}
		getArguments();
		// Runs after the empty image and text are looked up, so the subclass can fill them.
		setEmptyView();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The adapter keeps its own column count, so it is set again here to match a rotation that
		// happened while paused.
		if(mAdapter != null){
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				mAdapter.setColumn(5);
			}else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				mAdapter.setColumn(3);
			}
		}
	}
	

	@Override
	protected void initViews(Bundle savedInstanceState, Configuration newConfig) {
		super.initViews(savedInstanceState, newConfig);
		// Columns are applied to both the grid and the adapter so they agree, then the adapter is
		// bound again and told to redraw.
		if (mAdapter != null) {
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
						if(mGridView != null){
							mGridView.setNumColumns(5);
						}
						mAdapter.setColumn(5);
			}else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				if(mGridView != null){
					mGridView.setNumColumns(3);
				}
				mAdapter.setColumn(3);
			}
				mGridView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}

	protected abstract void setEmptyView();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Starts loader 0 before the superclass's onActivityCreated.
		intLoader();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		if(mAdapter != null){
			// The adapter's worker is stopped and its cursor released before the loader that owns
			// the cursor is destroyed.
			mAdapter.finisThread();
			mAdapter.swapCursor(null);
		}
		
		destroyLoader();
		super.onDestroy();
	}
	
	
	
	protected void destroyLoader(){
		// Uses the same id 0 that intLoader registers.
		getLoaderManager().destroyLoader(LOADERID_DEFAULT);
	}
	
	private static final int LOADERID_DEFAULT = 0;
	
	protected   String[] projection;
	protected String mSelection ;
	protected String[] mSelectionArgs;
	protected String sortOrder;
	protected Uri uri;
	
	/**
	 * initLoader reuses a live loader with id 0 if one exists, so onCreateLoader and setLoader
	 * only run when none does.
	 */
	protected void intLoader(){
		getLoaderManager().initLoader(LOADERID_DEFAULT, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// setLoader must assign uri, projection, mSelection, mSelectionArgs and sortOrder, because
		// they are read right after it returns.
		setLoader();
		return new CursorLoader(getActivity(),
				uri, projection, mSelection, mSelectionArgs,sortOrder);
	}
	
	protected abstract void setLoader();

	protected CommonAdapter mAdapter;
	protected AbsListView mCustView;
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Three cases are handled. A null or closed cursor clears the adapter, hides the grid and
		// returns early, with no handler message, so the progress bar stays. A cursor with rows
		// shows the grid. An empty cursor hides the grid and hides the selection control.
		getCustActionBar().setSelectionVisible(true);
		if (null == cursor ||cursor.isClosed()) {
			getCustActionBar().setSelectionVisible(false);
			if(null != mAdapter){
				mAdapter.changeCursor(null);
	        	mCustView.setVisibility(View.GONE);
			}
			return;
		}else if(cursor != null && cursor.moveToFirst()){
			cursor.getCount();
	        mCustView.setVisibility(View.VISIBLE);
	        if(mAdapter == null){
	        	// On the first load with rows the subclass builds the adapter. Later loads only
	        	// swap the cursor in.
	        	mAdapter = getAdapter(cursor);

	    		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
		        		mAdapter.setColumn(5);
	    		}else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
							mAdapter.setColumn(3);
	    		}
				mAdapter.changeCursor(cursor);
				mAdapter.notifyDataSetChanged();
	        }else{
				mAdapter.changeCursor(cursor);
				mAdapter.notifyDataSetChanged();
	        }
			// Adapter and click listener are bound again on every load that has rows.
			mCustView.setAdapter(mAdapter);
			mCustView.setOnItemClickListener(getSafeboxItemClickListener());
		}else{
			getCustActionBar().setSelectionVisible(false);
			mCustView.setVisibility(View.GONE);
			if(mAdapter != null){
				mAdapter.changeCursor(cursor);
			}
		}
		// Example: 10 items with 10 selected sends MSG_UNSELECTALL; 10 items with 3 selected sends
		// MSG_SELECTALL; an empty cursor gives 0 == 0, so MSG_UNSELECTALL. With no adapter,
		// MSG_REFRESH_ACTIONBAR leaves the text as it is.
		int msg = MSG_REFRESH_ACTIONBAR;
		if(mAdapter != null){
			if(mAdapter.getCount() == mAdapter.getSelectedList().size()){
				msg = MSG_UNSELECTALL;
			}else {
				msg = MSG_SELECTALL;
			}
		}
		// Posted rather than called directly, so the action bar refresh runs on a later turn of
		// the main loop.
		mHandler.sendEmptyMessage(msg);
		if(null != mProgressbar){
			mProgressbar.setVisibility(View.GONE);
		}
		// Makes the activity rebuild its options menu for the new data.
		getActivity().invalidateOptionsMenu();
	}
	
	private OnSafeboxItemClickListener getSafeboxItemClickListener(){
		// Chooses between the delayed and the plain listener from the current flag.
		return bOnClickDelayed ? mOnSafeboxItemDelayClickListener : mOnSafeboxItemClickListener;
	}
	
	/**
	 * Evaluated during construction, before a subclass's own fields are initialized, so an
	 * override must not depend on them.
	 */
	private boolean bOnClickDelayed = onClickDelayed();
	protected boolean onClickDelayed(){
		return false;
	}
	
	public void setOnClickDelayed(boolean delay){
		// The grid's listener is replaced at once, so the change takes effect without waiting for
		// the next load.
		bOnClickDelayed = delay;
		if(mCustView != null){
			mCustView.setOnItemClickListener(null);
			mCustView.setOnItemClickListener(getSafeboxItemClickListener());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Lets go of the cursor the loader is about to close.
		if(mAdapter != null){
			mAdapter.changeCursor(null);
		}
	}

	protected abstract CommonAdapter getAdapter(Cursor cursor);


	public enum OptionState {
	     OPTION_NORMAL,
	     OPTION_SELECT,
	     OPTION_DETAIL,
	     OPTION_RENAME,
	}
	public OptionState mOptionState = OptionState.OPTION_NORMAL;
	public OptionState getAdapterMode(){
		// Reports OPTION_NORMAL until the first load with rows has created an adapter.
		return mAdapter == null ? OptionState.OPTION_NORMAL : mAdapter.getMode();
	}
	
	/**
	 * For MSG_DIALOG_OK and MSG_DIALOG_FAIL, arg1 carries the value for doNext and the error count
	 * for showFailDialog.
	 */
	protected Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// MSG_DIALOG_OK passes arg1 to doNext, and MSG_DIALOG_FAIL passes it to showFailDialog
			// as the error count.
			switch (msg.what) {
			case Constants.MSG_DIALOG_OK:
				doNext(msg.arg1);
				break;
			case Constants.MSG_DIALOG_FAIL:
				showFailDialog(msg.arg1);
				break;
			case MSG_NOFILE:
				SmartToast.makeText_2(CommonGridFragment.this.getActivity(), getActivity().getString(R.string.file_no_exist), Toast.LENGTH_SHORT).show();
				break;
			default:
				refreshAcionBar(msg.what);
				break;
			}
				super.handleMessage(msg);
		}
		
	};

	/**
	 * MSG_REFRESH_ACTIONBAR and unknown codes leave the selection text unchanged. Every call
	 * prunes items that no longer exist and then shows the selected count.
	 */
	protected void refreshAcionBar(int what){
		switch (what) {
		case MSG_REFRESH_ACTIONBAR:
			break;
		case MSG_SELECTALL:
			getCustActionBar().setSelectionText(R.string.actionbar_select);
			break;
		case MSG_UNSELECTALL:
			getCustActionBar().setSelectionText(R.string.actionbar_unselect);
			break;
		default:
			break;
		}
		if(mAdapter != null){
			mAdapter.removeInexistentItem();
			getCustActionBar().setActionNum(mAdapter.getSelectedList().size());
		}
	}
	
	/**
	 * Types 0 and 1 call onBackPressed, which does nothing here unless a subclass overrides it.
	 * Type 2 shows the success dialog. Any other value does nothing.
	 */
	public void doNext(int type){
		switch (type) {
		case 0:
		case 1:
			onBackPressed();
			break;
		case 2:
			View view = LayoutInflater.from(mActivityNew).inflate(R.layout.dialog_encode_ok, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivityNew).setTitle(this.mActivityNew.getString(R.string.encode_success)).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												mActivityNew.finish();
												// After finishing, a file-select screen opened from
												// the album fragment reopens that album's
												// ImageGridActivity with its id and name.
												if(mActivityNew instanceof FileSelectActivity && ((FileSelectActivity)mActivityNew).getFromFragmentType() == 4){
													Intent intent = new Intent(mActivityNew,ImageGridActivity.class);
													intent.putExtra("album_id",((FileSelectActivity)mActivityNew).getAlbumID());
													intent.putExtra("album_name",((FileSelectActivity)mActivityNew).getAlbumName());
													mActivityNew.startActivity2(intent);
												}
											}
										});
			AlertDialog appDialog = builder.create();
			// The dialog can still close with the back key, but touches outside it do not close
			// it.
			appDialog.setCanceledOnTouchOutside(false);
			appDialog.show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reuses the success layout, swapping in the warning icon and a message formatted with
	 * errorCount. Pressing OK clears the selection and sends MSG_SELECTALL so the button reads
	 * select again.
	 */
	public void showFailDialog(int errorCount){
		View view = LayoutInflater.from(mActivityNew).inflate(R.layout.dialog_encode_ok, null);
		ImageView im = (ImageView)view.findViewById(R.id.icon_ok);
		im.setImageResource(R.drawable.warning_icon);
		TextView tm = (TextView)view.findViewById(R.id.message);
		tm.setText(mActivityNew.getString(R.string.encode_fail, errorCount));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivityNew).setTitle(mActivityNew.getString(R.string.encode_fail_title)).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									if(mAdapter != null){
										mAdapter.unSelecAll();
										 mHandler.sendEmptyMessage(CommonGridFragment.MSG_SELECTALL);
									}
								}
							});
		builder.create();
		builder.show();
	}
	
	/**
	 * Mode 1 shows the restore failure and mode 2 the encode failure, both with result.eCount. Any
	 * other mode shows nothing. Both cases build from getActivity() rather than mActivityNew.
	 */
	public void showFailDialog(TaskFileDialog.FileDialogResult result){
		switch(result.mode)
		{
		case 1:
			{
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_encode_ok, null);
			ImageView im = (ImageView)view.findViewById(R.id.icon_ok);
			im.setImageResource(R.drawable.warning_icon);
			TextView tm = (TextView)view.findViewById(R.id.message);
			tm.setText(getActivity().getString(R.string.restore_fail, result.eCount));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.restore_fail_title)).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if(mAdapter != null){
											mAdapter.unSelecAll();
											 mHandler.sendEmptyMessage(CommonGridFragment.MSG_SELECTALL);
										}
									}
								});
			builder.create();
			builder.show();
			}
			break;
		case 2:
		{
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_encode_ok, null);
			ImageView im = (ImageView)view.findViewById(R.id.icon_ok);
			im.setImageResource(R.drawable.warning_icon);
			TextView tm = (TextView)view.findViewById(R.id.message);
			tm.setText(getActivity().getString(R.string.encode_fail, result.eCount));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.encode_fail_title)).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if(mAdapter != null){
											mAdapter.unSelecAll();
											 mHandler.sendEmptyMessage(CommonGridFragment.MSG_SELECTALL);
										}
									}
								});
			builder.create();
			builder.show();
		}
			break;
		}
		
	}
	
	/**
	 * Hook called by doNext for types 0 and 1. It does nothing in this class.
	 */
	public void onBackPressed() {
		
	}
	public abstract void onSafeboxItemClick(AdapterView<?> parent, View view, int position, long id);
	
	/**
	 * Both listeners forward to the same abstract onSafeboxItemClick. This one is built with the
	 * no-argument constructor.
	 */
	private OnSafeboxItemClickListener mOnSafeboxItemClickListener = new OnSafeboxItemClickListener() {
		@Override
		public void onSafeboxItemClick(AdapterView<?> parent, View view, int position, long id) {
			CommonGridFragment.this.onSafeboxItemClick(parent, view, position, id);
		}
	};
	
	/**
	 * Built with the true flag, and selected when bOnClickDelayed is set.
	 */
	private OnSafeboxItemClickListener mOnSafeboxItemDelayClickListener = new OnSafeboxItemClickListener(true) {
		@Override
		public void onSafeboxItemClick(AdapterView<?> parent, View view, int position, long id) {
			CommonGridFragment.this.onSafeboxItemClick(parent, view, position, id);
		}
	};
}
