/*
 * Hosts an ImageEnFragment that fills the content area. It copies the type_fragment, album_id and
 * album_name extras into the fragment's arguments. Back presses and dialog OK and FAIL results are
 * handed to that fragment.
 */
package com.melrolia.safebox.activity;

import android.os.Bundle;
import android.view.Menu;

import com.melrolia.safebox.fragment.ImageEnFragment;
import com.melrolia.safebox.util.Constants;

public class ImageGridActivity extends BaseActivity {
    private ImageEnFragment mCommonFragment;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A new fragment is built on every onCreate, and replace removes any restored one from the
		// container.
		mCommonFragment = new ImageEnFragment();
		mCommonFragment.setContext(getApplicationContext());
		int type = getIntent().getIntExtra("type_fragment", 0);
		Long album_id = getIntent().getLongExtra("album_id", 0);
		String album_name = getIntent().getStringExtra("album_name");
		Bundle bundle = new Bundle();
		bundle.putInt("type_fragment", type);
		bundle.putLong("album_id", album_id);
		bundle.putString("album_name", album_name);
		mCommonFragment.setArguments(bundle);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, mCommonFragment)
				.commitAllowingStateLoss();
		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
	

	  @Override
	      public void onBackPressed() {
	    	  // super.onBackPressed is never called here, so the fragment alone decides what back
	    	  // does.
	    	  if (mCommonFragment != null) {
	    		  mCommonFragment.onBackPressed();
	    	  }
	      }
	  
	  @Override
		public void onActivityNotify(int code, Object obj) {
			switch (code) {
			
			// obj must be an Integer for both cases; the base class is notified after the
			// fragment.
			case Constants.MSG_DIALOG_OK:
				if (mCommonFragment != null)
					mCommonFragment.doNext((Integer) obj);
				break;
			
			case Constants.MSG_DIALOG_FAIL:
				if (mCommonFragment != null)
			    mCommonFragment.showFailDialog((Integer) obj);
				break;
				
			}
			super.onActivityNotify(code, obj);
		}
}
