/*
 * Base fragment that loads rows from a content provider with a CursorLoader and shows them in a
 * ListView through a FileEnAdapter that a subclass supplies. Subclasses set the query fields in
 * setLoader, which onCreateLoader calls just before building the loader; they also build the
 * adapter and set up the empty view. onActivityCreated starts the loader. onLoadFinished shows or
 * hides the list by row count, then posts MSG_REFRESH_ACTIONBAR to mHandler, which updates the
 * action-bar selection count. mHandler also sends dialog results to doNext and shows a toast for
 * MSG_NOFILE.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.SafeboxManagerApp;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.SmartToast;

public abstract class CommonListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener
{
    /**
     * Message codes for mHandler. A code that is not a dialog result or MSG_NOFILE reaches
     * refreshAcionBar, so MSG_REFRESH_ACTIONBAR only updates the selected count.
     */
    public static final int MSG_REFRESH_ACTIONBAR = 10000;
    public static final int MSG_SELECTALL = 10001;
    public static final int MSG_UNSELECTALL = 10002;
    public static final int MSG_NOFILE = 10003;
    /**
     * One loader id, shared by intLoader and destroyLoader.
     */
    private static final int LOADERID_DEFAULT = 0;

    protected Context mContext;
    protected BaseActivity mActivity;

    public static final String TYPE_FRAGMENT = "type_fragment";
    public static final int TYPE_IMAGE_FRAGMENT = 0;
    public static final int TYPE_VIDEO_FRAGMENT = 1;

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    public SafeboxManagerApp mAP = null;

    /**
     * Query inputs for the CursorLoader; a subclass must fill them in setLoader.
     */
    protected String[] projection;
    protected String[] mSelectionArgs;
    protected String mSelection;
    protected String sortOrder;
    protected Uri uri;
 
    /**
     * After onCreateView this refers to the same ListView as mGridView; the load callbacks use
     * this field.
     */
    protected AbsListView mCustView;

    protected ImageView mEmptyImage;
    protected TextView mEmptyText;
    
    private ListView mGridView;
    /**
     * Null until the first load that has rows, when getAdapter creates it; later loads reuse it.
     */
    protected FileEnAdapter mAdapter;

    public CommonGridFragment.OptionState mOptionState = CommonGridFragment.OptionState.OPTION_NORMAL;
    private ProgressBar mProgressbar;

    public CommonListFragment()
    {
    }
    
    /**
     * Only this constructor and setContext assign mContext; onAttach does not.
     */
    public CommonListFragment(Context context)
    {
    	super();
    	mContext = context;
    }

    public void setContext(Context context){
    	mContext = context;
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        // The host activity must be a BaseActivity and its application a SafeboxManagerApp, or
        // these casts throw ClassCastException.
        mActivity = (BaseActivity) activity;
        mAP = (SafeboxManagerApp) activity.getApplication();
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mAP = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The options menu is rebuilt after each successful load in onLoadFinished.
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// With a null root, the root's layout_ attributes are not applied to a parent and the view
    	// is not attached here; the fragment attaches the returned view.
    	View linearlayout = inflater.inflate(R.layout.grid_list_view, null, false);
    	View emptyLayout = linearlayout.findViewById(R.id.media_empty_content);
    	mProgressbar = (ProgressBar)linearlayout.findViewById(R.id.prgbar);
		mGridView = (ListView)linearlayout.findViewById(R.id.grid_view);
		mEmptyImage = (ImageView)linearlayout.findViewById(R.id.media_empty_image);
		mEmptyText = (TextView)linearlayout.findViewById(R.id.media_empty_text);
		// The ListView shows emptyLayout whenever its adapter has no rows.
		mGridView.setEmptyView(emptyLayout);
		mGridView.setVisibility(View.VISIBLE);
		mCustView = mGridView;
		// This runs after mEmptyImage and mEmptyText are assigned, so the subclass can fill them
		// in.
		setEmptyView();
		return linearlayout;    	
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The loader starts only once the views exist, because onLoadFinished uses mCustView and
        // mProgressbar.
        intLoader();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy()
    {
        // The adapter lets go of its cursor before the loader that owns the cursor is destroyed.
        if (mAdapter != null)
        {
            mAdapter.swapCursor(null);
        }
        destroyLoader();
        super.onDestroy();
    }
    
    protected void destroyLoader()
    {
        getLoaderManager().destroyLoader(LOADERID_DEFAULT);
    }

    protected void intLoader()
    {
        // If a loader with this id already exists it is reused and onCreateLoader is skipped;
        // otherwise onCreateLoader builds a new one.
        getLoaderManager().initLoader(LOADERID_DEFAULT, null, this);
    }



    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // setLoader must run first; otherwise the CursorLoader gets null or stale query fields.
        setLoader();
        return new CursorLoader(getActivity(), uri, projection, mSelection, mSelectionArgs, sortOrder);
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
    	// A null or closed cursor only clears the adapter and hides the list. The progress bar,
    	// action bar and menu are left as they are, and nothing happens if no adapter exists yet.
    	if(cursor != null && !cursor.isClosed()){
	        if (cursor != null)
	        {
	            // moveToFirst returns false when there are no rows. An existing adapter still
	            // takes the empty cursor so old rows go away, and the list is hidden.
	            if (cursor.moveToFirst())
	            {
	                mCustView.setVisibility(View.VISIBLE);
	                if (mAdapter == null)
	                {
	                	// For example, a first load with 3 rows creates the adapter and binds it.
	                	// A later load with 0 rows keeps the adapter, gives it the empty cursor
	                	// and hides the list.
	                	mAdapter = (FileEnAdapter) getAdapter(cursor);
	                	mAdapter.changeCursor(cursor);
	                    mAdapter.notifyDataSetChanged();
	                }
	                else
	                {
	                	mAdapter.changeCursor(cursor);
	                    mAdapter.notifyDataSetChanged();
	                }
	
	                // The adapter and click listener are set again on each load that has rows;
	                // onItemClick comes from the subclass.
	                mCustView.setAdapter(mAdapter);
	                mCustView.setOnItemClickListener(this);
	            }
	            else
	            {
	                if (mAdapter != null)
	                {
	                    mAdapter.changeCursor(cursor);
	                    mAdapter.notifyDataSetChanged();
	                }
	                mCustView.setVisibility(View.GONE);
	            }
	        }
	        // Sent after every usable load, with or without rows, so the selected count stays in
	        // step with the new data.
	        mHandler.sendEmptyMessage(MSG_REFRESH_ACTIONBAR);
	        if (null != mProgressbar)
	        {
	            mProgressbar.setVisibility(View.GONE);
	        }
	        getActivity().invalidateOptionsMenu();
	    } else {
	    	if(mAdapter != null){
	    		mAdapter.changeCursor(null);
	    		mCustView.setVisibility(View.GONE);
	    	}
	    }	    
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // The adapter drops its cursor so it does not read from one the loader is about to close.
        if (mAdapter != null)
        {
        	mAdapter.changeCursor(null);
        }
    }

    public CommonGridFragment.OptionState getAdapterMode()
    {
        // Reports the normal mode until the first load with rows creates the adapter.
        return mAdapter == null ? CommonGridFragment.OptionState.OPTION_NORMAL : mAdapter.getMode();
    }
    
    /**
     * Built without a Looper argument, so it runs messages on the thread that creates the
     * fragment.
     */
    protected Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            // task finished: arg1 holds the finished operation
            case Constants.MSG_DIALOG_OK:
                doNext(msg.arg1);
                break;
            case Constants.MSG_DIALOG_FAIL:
                break;
		    case MSG_NOFILE:
		    	SmartToast.makeText_2(getActivity(), getActivity().getString(R.string.file_no_exist),
		                Toast.LENGTH_SHORT).show();
		    	break;
            default:
                refreshAcionBar(msg.what);
                break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Select-all and unselect-all change the label text; every other code only updates the count.
     */
    protected void refreshAcionBar(int what)
    {
    	switch (what)
    	{
            case MSG_SELECTALL:
            	getCustActionBar().setSelectionText(R.string.actionbar_select);
            	break;
            case MSG_UNSELECTALL:
            	getCustActionBar().setSelectionText(R.string.actionbar_unselect);
                break;
            default:
                break;
    	}
        // The count is the size of the adapter's selected list. This step is skipped before the
        // first load that has rows.
        if (mAdapter != null)
        {
            getCustActionBar().setActionNum(mAdapter.getSelectedList().size());
        }	
    }
    
    /**
     * Codes 0 and 1 both call onBackPressed, which does nothing unless a subclass overrides it.
     * Code 2 shows a success dialog whose OK button finishes the host activity. Any other code is
     * ignored.
     */
    public void doNext(int action)
    {
        switch (action)
        {
            case 0:
                onBackPressed();
                break;
            case 1:
                onBackPressed();
                break;
            case 2:
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_encode_ok, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.encode_success)).setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        }).create();
                builder.show();
                break;
            default:
                break;
        }
    }

    /**
     * Mode 1 shows a restore failure with eCount and a tips line. Mode 2 shows an encode failure
     * with eCount and no tips text. Any other mode shows nothing.
     */
    public void showFailDialog(TaskFileDialog.FileDialogResult result)
    {
        switch (result.mode)
        {
            case 1:
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_encode_ok, null);
                ImageView icon = (ImageView) view.findViewById(R.id.icon_ok);
                icon.setImageResource(R.drawable.warning_icon);
                TextView message = (TextView) view.findViewById(R.id.message);
                message.setText(getActivity().getString(R.string.restore_fail, result.eCount));
                TextView tips = (TextView) view.findViewById(R.id.tips);
                tips.setText(R.string.restore_fail_tips);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.restore_fail_title)).setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                            }
                        }).create();
                builder.show();
                break;
            case 2:
            	view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_encode_ok, null);
                icon = (ImageView) view.findViewById(R.id.icon_ok);
                icon.setImageResource(R.drawable.warning_icon);
                message = (TextView) view.findViewById(R.id.message);
                message.setText(getActivity().getString(R.string.encode_fail, result.eCount));
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.encode_fail_title)).setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            	dialog.dismiss();
                            }
                        }).create();
                builder.show();
            default:
                break;
        }
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    public void onBackPressed()
    {
    }

    
    
    /**
     * Must set uri, projection, mSelection, mSelectionArgs and sortOrder before the loader is
     * built.
     */
    protected abstract void setLoader(); 
    
    /**
     * The returned adapter must be a FileEnAdapter, because onLoadFinished casts it.
     */
    protected abstract FileEnAdapter getAdapter(Cursor cursor);
    
    protected abstract void setEmptyView();

    /**
     * Both scroll callbacks do nothing.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
        }
    };

}
