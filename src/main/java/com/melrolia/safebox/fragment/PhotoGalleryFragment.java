/*
 * Shows the images of one album full screen in a swipeable gallery, loading their rows through a
 * CursorLoader that filters by album id and sorts newest first. The selected position drives three
 * things: the action bar title, a delayed preview update sent through the handler, and the single
 * id that the restore and delete dialogs act on. One Handler runs the delayed work, both the
 * preview updates and hiding the action bar and navigation bar three seconds after the last
 * interaction. Position and album id are kept in saved state across recreation. When dialogOK is
 * called, it restarts the loader and steps the position back by one.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.view.CustActionBar;
import com.melrolia.safebox.view.PhotoGallery;

import java.util.ArrayList;

public class PhotoGalleryFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "PhotoGalleryFragment";

	/**
	 * Set in onAttach. onCreate reads the custom action bar from it, so it relies on onAttach
	 * having run first.
	 */
	private BaseActivity mContext;

	private LinearLayout mPhoto_navi_bar;
	private ImageView mPhoto_navi_pre;
	private ImageView mPhoto_navi_next;

	private PhotoGallery gallery;
	private PhotoGalleryAdapter mPhotoGalleryAdapter;
	/**
	 * The one loader id that initLoader, restartLoader and destroyLoader all share.
	 */
	private final int CURSOR_ID = 1;
	/**
	 * Defaults to 1 when neither the arguments nor the saved state supply "album_id". It is the
	 * only selection argument of the loader query.
	 */
	private long mAlbumID = 1;

	private CustActionBar mCustActionBar;

	private Bitmap mRecycalBmp;
	
	/**
	 * Index of the image currently shown. onItemSelected updates it, and the navigation buttons,
	 * menu actions and each finished load read it.
	 */
	private int mPosition;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mContext = (BaseActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCustActionBar = mContext.getCustActionBar();
		// image gallery mode
		mCustActionBar.setActionBarMode(CustActionBar.ACTION_CUST_MASK);
		mCustActionBar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);

		setHasOptionsMenu(true);

		Bundle bundle = getArguments();
		if (bundle != null) {
			mAlbumID = bundle.getLong("album_id", 1);
		}
		
		mPosition = getActivity().getIntent().getIntExtra("position", 0);
		
		// Saved state is read last, so after recreation it overrides both the arguments and the
		// intent's "position" extra.
		if (savedInstanceState != null) {
			mPosition = savedInstanceState.getInt("position", 0);
			mAlbumID = savedInstanceState.getLong("album_id", 1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.photo_gallery_layout, container, false);

		mPhoto_navi_bar = (LinearLayout) parentView.findViewById(R.id.photo_navi_bar);
		
		mPhoto_navi_pre = (ImageView) parentView.findViewById(R.id.photo_navi_pre);
		mPhoto_navi_pre.setOnClickListener(this);
		mPhoto_navi_next = (ImageView) parentView.findViewById(R.id.photo_navi_next);
		mPhoto_navi_next.setOnClickListener(this);
	
		gallery = (PhotoGallery) parentView.findViewById(R.id.photogallery);
		gallery.setVerticalFadingEdgeEnabled(false);
        gallery.setHorizontalFadingEdgeEnabled(false);
        
        // Each callback toggles both bars and restarts the auto-hide timer.
        gallery.setOnActionBarStateListener(new PhotoGallery.ActionBarStateListener() {
			
			@Override
			public void OnActionBarStateChange() {
				setActionBarStatebyClick();
				
			}
		});
        
		mPhotoGalleryAdapter = new PhotoGalleryAdapter(mContext);
		mPhotoGalleryAdapter.setHandle(mHandler);
		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int positon, long id) {
				LogUtils.logD(TAG, "yoyo-onItemSelected " + positon);
				mPosition = positon;
				// The title is one-based: position 4 in a 10-row cursor shows "5/10".
				String barText = new StringBuilder(String.valueOf(
						positon + 1)).append("/")
						.append(mPhotoGalleryAdapter.getCount()).toString();
				 
				mCustActionBar.setTitle(barText);
				
				if (view != null) {
					PhotoGalleryAdapter.ViewHolderGallery vh = (PhotoGalleryAdapter.ViewHolderGallery) view
							.getTag();
					// image preview delay
					mHandler.removeMessages(Constants.MSG_IMAGE_PREVIEW_DELAY);
					// Removing the pending preview first means that during fast swiping only the
					// holder selected last is updated, 400 ms after the selection settles.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(
							Constants.MSG_IMAGE_PREVIEW_DELAY, vh), 400);
					
				}
				
				 // Resets the zoom fields so the new image starts unscaled at factor 1.0.
				 currentScale =1.0f;
		         isScale=false;
		         beforeLenght=0.0f;
		         afterLenght=0.0f;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		// Started after the adapter exists, because onLoadFinished calls setCursor on it.
		getLoaderManager().initLoader(CURSOR_ID, null, mImageCursorLoader);
		
		// fade out the navigation bar
		mHandler.sendMessageDelayed(mHandler.obtainMessage(Constants.MSG_ACTION_BAR_NO_SHOW), 3000);
		
		return parentView;
	}

	@Override
	protected void initViews(Bundle savedInstanceState,
			Configuration newConfig) {
		super.initViews(savedInstanceState, newConfig);

		// The adapter is null until onCreateView has run, so this guard skips rebinding before
		// that.
		if (mPhotoGalleryAdapter != null) {

			mPhotoGalleryAdapter.notifyDataSetChanged();

			gallery.setAdapter(mPhotoGalleryAdapter);
			gallery.setSelection(mPosition);

		}
	}

	private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {

		@Override
		public void onActionBarModeChange(int actionBarMode, int nextMode) {
		}

		@Override
		public void onActionBarClick(int key) {
			switch (key) {
			// left action bar button
			case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
				getActivity().finish();
				break;

			}
		}
	};
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first stops the items from being added twice when the menu is rebuilt.
		menu.clear();
		inflater.inflate(R.menu.photo_gallery_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (mPhotoGalleryAdapter != null) {

			ArrayList<Long> list = new ArrayList<Long>();
			// The dialog always acts on exactly one id, the image shown.
			list.add((long) mPhotoGalleryAdapter.getPositonId(mPosition));

			LogUtils.logD(TAG, "yoyo-onOptionsItemSelected list" + list);

			switch (item.getItemId()) {
			case R.id.restore: {
				// The dialog receives mHandler and a one-element id list. The same list is built
				// for any menu item but is used only by these two cases.
				TaskDialog dialogRestore = new TaskDialog(getFragmentManager(),
						list, mHandler, TaskDialog.RESTORE_DIALOG, 0);
				dialogRestore.show(getFragmentManager(), "RESTORE");
				break;
			}

			case R.id.delete: {

				TaskDialog dialogDelete = new TaskDialog(getFragmentManager(),
						list, mHandler, TaskDialog.DELETE_DIALOG, 0);
				dialogDelete.show(getFragmentManager(), "DELETE");
				break;
			}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {

		// Dropping every pending message stops delayed preview or hide work from touching views
		// after the fragment is gone.
		mHandler.removeCallbacksAndMessages(null);

		// The loader is destroyed after the adapter cache is cleared, and both happen before
		// super.onDestroy.
		mPhotoGalleryAdapter.clearMyCache();

		getLoaderManager().destroyLoader(CURSOR_ID);
		
		super.onDestroy();
		
	}

	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Created when the fragment is constructed, so it is bound to that thread's looper. It
			// is also handed to the adapter through setHandle and to TaskDialog, so messages may
			// come from them as well as from this fragment.
			switch (msg.what) {

			// image preview delay
			case Constants.MSG_IMAGE_PREVIEW_DELAY:

				LogUtils.logD(TAG, "yoyo-MSG_IMAGE_PREVIEW_DELAY ");

				// msg.obj is the ViewHolder taken from the selected view's tag in onItemSelected.
				PhotoGalleryAdapter.ViewHolderGallery nextHodler = (PhotoGalleryAdapter.ViewHolderGallery) msg.obj;
				mPhotoGalleryAdapter.updateViewHolder(nextHodler);

				break;

			// image preview decode delay
			case Constants.MSG_IMAGE_PREVIEW_DECODE_DELAY:

				LogUtils.logD(TAG, "yoyo-MSG_IMAGE_PREVIEW_DECODE_DELAY ");

				PhotoGalleryAdapter.ViewHolderGallery nowHodler = (PhotoGalleryAdapter.ViewHolderGallery) msg.obj;
				mPhotoGalleryAdapter.updateView(nowHodler);

				break;

			// fade out the navigation bar
			case Constants.MSG_ACTION_BAR_NO_SHOW:
				
				setActionBarNoShow();
				break;
				
			default:
				break;
			}

			super.handleMessage(msg);

		}
	};

	private LoaderManager.LoaderCallbacks<Cursor> mImageCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			// Selects album_image rows whose album_id equals mAlbumID, highest _id first, so
			// position 0 is the newest row.
			Uri baseUri = Safebox.Album.CONTENT_URI_ALBUM_IMAGE;
			String sortOrder = "_id DESC";
			String[] projection = Safebox.Album.Projection_View;
			String selection = "album_id=?";
			String[] selectionArgs = { String.valueOf(mAlbumID) };

			return new CursorLoader(mContext, baseUri, projection, selection,
					selectionArgs, sortOrder);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// The gallery is only re-attached and repositioned when rows exist; an empty result
			// (the last photo was restored or deleted) leaves the viewer.
			if (cursor != null && cursor.getCount() > 0) {

				// The adapter is re-attached and setSelection is applied on every load, so a
				// reload after restore or delete lands on the adjusted mPosition.
				mPhotoGalleryAdapter.setCursor(cursor);
				gallery.setAdapter(mPhotoGalleryAdapter);
				gallery.setSelection(mPosition);
				
			} else {

				mPhotoGalleryAdapter.setCursor(null);
				getActivity().finish();
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the cursor when the loader resets, so the adapter stops reading data the
			// loader is releasing.
			mPhotoGalleryAdapter.setCursor(null);
		}
	};
	
	private boolean isScale =false;
    private float beforeLenght =0.0f;
    private float afterLenght=0.0f;
    private float currentScale=1.0f;
	
	/**
	 * Euclidean distance between the first two pointers, for example 3 and 4 pixels apart gives 5.
	 * The event must carry at least two pointers, or getX(1) fails.
	 */
	private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	public void onClick(View v) {
		
		// mPosition is not changed here; only the gallery selection is moved.
		int positon = mPosition;
		int count = mPhotoGalleryAdapter.getCount();
		
		switch (v.getId()) {
		
			case R.id.photo_navi_pre:
				// Clamped at the first image: at position 0 the selection stays 0, otherwise it
				// moves back by one.
				gallery.setSelection(positon == 0? 0: positon - 1);
				// Restarting MSG_ACTION_BAR_NO_SHOW keeps the bars up 3 seconds past the last tap.
				mHandler.removeMessages(Constants.MSG_ACTION_BAR_NO_SHOW);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(Constants.MSG_ACTION_BAR_NO_SHOW), 3000);
				break;
			case R.id.photo_navi_next:
				// Clamped at the last image: with 5 rows, position 4 stays 4, and position 2 moves
				// to 3.
				gallery.setSelection(positon == count -1? count-1: positon + 1);
				mHandler.removeMessages(Constants.MSG_ACTION_BAR_NO_SHOW);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(Constants.MSG_ACTION_BAR_NO_SHOW), 3000);
				break;
				
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// Paired with the reads in onCreate, so rotation keeps both the image and the album.
		outState.putInt("position", mPosition);
		outState.putLong("album_id", mAlbumID);
	}
	
	
	/**
	 * The action bar's isShowing state decides the direction for both bars, which keeps them in
	 * step.
	 */
	private void setActionBarStatebyClick(){
		
	
		if(mCustActionBar!=null && mPhoto_navi_bar!=null){
			
			
			if(mCustActionBar.isShowing()){
				mCustActionBar.hide();
				
				mPhoto_navi_bar.setVisibility(View.INVISIBLE);
				
			}else{
				
				mCustActionBar.show();
				
				mPhoto_navi_bar.setVisibility(View.VISIBLE);
			}
			
			// The timer restarts in both directions. If the bars were just hidden, the later
			// message does nothing, because setActionBarNoShow checks isShowing.
			mHandler.removeMessages(Constants.MSG_ACTION_BAR_NO_SHOW);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(Constants.MSG_ACTION_BAR_NO_SHOW), 3000);
		}
		
		
	}
	
	/**
	 * Unlike the toggle, this method only hides. It never shows a bar, so repeated timer messages
	 * are harmless.
	 */
	private void setActionBarNoShow(){
		
		if(mCustActionBar!=null && mPhoto_navi_bar!=null){
			
			if(mCustActionBar.isShowing()){
				mCustActionBar.hide();
				
				AnimationSet  as = new AnimationSet(true);
				// Scales Y from 1 to 0 around the bottom edge (pivot 1.0 relative to self),
				// collapsing the bar downward over 300 ms.
				ScaleAnimation sa = new ScaleAnimation(1f,1f,1f,0f,Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
				sa.setDuration(300);
				as.addAnimation(sa);
				mPhoto_navi_bar.startAnimation(as);
				
				mPhoto_navi_bar.setVisibility(View.INVISIBLE);
				
			}
		}
 
	}
	
	/**
	 * Recycles the held bitmap only if it exists and is not yet recycled, then clears the
	 * reference and requests garbage collection.
	 */
	private void doRecycle(){
		
		if(mRecycalBmp!=null)
		   LogUtils.logD(TAG, "yoyo doRecycle mImageBitmap.isRecycled()"+mRecycalBmp.isRecycled());
		
		if(mRecycalBmp!=null && !mRecycalBmp.isRecycled()){
			mRecycalBmp.recycle();
			mRecycalBmp = null;
			System.gc();
		}
	}
	
	/**
	 * After a restore or delete, the viewer reloads the album and moves to the previous image.
	 */
	public void dialogOK(){
	
		int positon = mPosition;
		int count = mPhotoGalleryAdapter.getCount();
		
	    // count is read before the loader is restarted; a reload that comes back empty finishes.
	    if(count == 0) {
	    	getActivity().finish();
	    }else {
	       getLoaderManager().restartLoader(CURSOR_ID, null, mImageCursorLoader);
	       // Example: while showing position 3, this sets 2, and onLoadFinished then selects index
	       // 2 of the reloaded cursor. Position 0 stays 0.
	       mPosition = positon == 0 ? 0:positon-1;
	    }
	    
	    doRecycle();
	}

}
