/*
 * Shows one saved password-book account in a form that switches between "view", "new" and "edit"
 * modes, loads the record through DataBaseManager by id, and writes it back as an insert or an
 * update. The mode comes from the fragment arguments in onCreate, and setEditorMode writes each
 * change back there. Every mode change refreshes field editability, hints, password masking,
 * visible widgets and the options menu. Text typed into the fields is kept across recreation
 * through the saved-instance Bundle. Delete, overwrite and type choice are handed to dialog
 * fragments, and page analytics are reported only while creating a new record.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.model.PasswordBKEntity;
import com.melrolia.safebox.service.DataBaseManager;
import com.melrolia.safebox.util.PwdBkUtils;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.view.CustActionBar;
import com.melrolia.safebox.view.SafeEditText;

public class PwdBkDetailFragment extends BaseFragment {


    private static final String TAG = "PwdBkEditPwdFragment";
    private LinearLayout mBgLayout;
    private LinearLayout mTypeLayout;
    private LinearLayout mTelLayout;
    private TextView mTypeName;
    private ImageView mTypeIcon;
    private TextView mTypeChange;

    private SafeEditText mName;
    private SafeEditText mWebsite;
    private ImageView mLinkTo;

    private SafeEditText mAccount;
    private SafeEditText mTele;
    private SafeEditText mPassword;
    private TextView mShwoPwd;
    private SafeEditText mMemo;
    /**
     * One of "view", "new" or "edit"; the branches in this class test only these three strings.
     */
    private String mMode;

    /**
     * Category index of the account; onCreate replaces -1 with the "type" argument or 0, and a
     * database load replaces it again with the stored type.
     */
    private int mAccountType = -1;
    /**
     * Database key of the record being shown or edited; it is also passed to the delete dialog and
     * set on the entity in savePassword when updating.
     */
    private int mAccountId = -1;
    /**
     * When true, back always finishes the activity, even in edit mode, instead of going back to
     * view mode.
     */
    private boolean mBackFinish = false;
    /**
     * When true, the record is loaded from the database even when the mode is not "view", for
     * example to prefill an edit.
     */
    private boolean mLoadDb = false;

    private BaseActivity mContext;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        mContext = (BaseActivity)activity;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // An empty Bundle is installed when none was given, so the reads below and later putString
        // calls in setEditorMode never hit null arguments.
        if(getArguments()==null){
            Bundle b = new Bundle();
            setArguments(b);
        }
        mMode = getArguments().getString("mode");
        // A missing mode defaults to "view" and is stored back so later reads of the arguments see
        // the same value.
        if(mMode == null){
            mMode = "view";
            getArguments().putString("mode", mMode);
        }
        
        // Missing "type" or "_id" arguments give 0, not the -1 field defaults.
        mAccountType = getArguments().getInt("type", 0);
        mAccountId = getArguments().getInt("_id", 0);
        mBackFinish = getArguments().getBoolean("back_finish",false);
        mLoadDb = getArguments().getBoolean("load_db",false);
        
        // Without this the options menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
        
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View parentView=inflater.inflate(R.layout.pwdbk_edit_pwd_layout, container,false);
        return parentView;
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        actionbar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
        actionbar.setActionBarMode(CustActionBar.ACTION_CUST_NORMAL);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items left from an earlier inflate, since invalidateOptionsMenu
        // rebuilds the menu on every mode change.
        menu.clear();
        inflater.inflate(R.menu.pwdbk_account_edit_menu, menu);
        initMenuItem(menu); 
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()){
            case R.id.delete:
                showDeleteDialog();
                break;
            case R.id.edit:
                setEditorMode("edit");
                break;
            // The save item is visible only in "new" and "edit" mode, so only those two modes
            // reach this branch.
            case R.id.save:
                if(checkNecessary()){
                    // In edit mode the overwrite confirmation dialog is shown instead of saving at
                    // once; in new mode the record is inserted right away.
                    if(mMode.equals("edit")){
                        showOverwriteDialog();
                    }else{
                        savePassword();
                    }
                }else{
                    SmartToast.makeText(mContext, R.string.pwb_toast_necessary_data, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mBgLayout = (LinearLayout) view.findViewById(R.id.bg_layout);
        mTypeLayout = (LinearLayout) view.findViewById(R.id.type_layout);
        mTelLayout = (LinearLayout) view.findViewById(R.id.layout_tel);
        mTypeName = (TextView) view.findViewById(R.id.type_name);
        mTypeIcon = (ImageView) view.findViewById(R.id.type_icon);
        mTypeChange = (TextView) view.findViewById(R.id.type_change);
        mTypeChange.setOnClickListener(mOnClickListener);
        
        mName = (SafeEditText) view.findViewById(R.id.name);
        mWebsite = (SafeEditText) view.findViewById(R.id.website);
        mLinkTo = (ImageView) view.findViewById(R.id.linkto);
        
        mAccount = (SafeEditText) view.findViewById(R.id.account);
        mTele = (SafeEditText) view.findViewById(R.id.tel);
        mPassword = (SafeEditText) view.findViewById(R.id.pwd);
        mShwoPwd = (TextView) view.findViewById(R.id.show_pwd);
        mMemo = (SafeEditText) view.findViewById(R.id.memo);
        
        // Text length limits per field: 64 characters for short fields, 2048 for the website and
        // 1024 for the memo.
        mName.setMaxTextCnt(64);
        mWebsite.setMaxTextCnt(2048);
        mAccount.setMaxTextCnt(64);
        mTele.setMaxTextCnt(64);
        mPassword.setMaxTextCnt(64);
        mMemo.setMaxTextCnt(1024);
        
        mBgLayout.setOnClickListener(mOnClickListener);
        mShwoPwd.setOnClickListener(mOnClickListener);
        mLinkTo.setOnClickListener(mOnClickListener);

        // Masks the password before anything else; view mode never calls this again, so a viewed
        // password starts hidden.
        setPasswordMode(true);
        // Example: opened with mode "view" and _id 7, record 7 is read and fills every field; in
        // "new" mode without load_db the fields stay empty.
        if(mLoadDb||mMode.equals("view")){
            PasswordBKEntity entry = DataBaseManager.pwdBkGetEntity(mAccountId,mContext);
            mAccountType = entry.getType();
            mName.setText(entry.getName());
            mWebsite.setText(entry.getWebsite());
            mAccount.setText(entry.getAccount());
            mTele.setText(entry.getTel());
            mPassword.setText(entry.getPwd());
            mMemo.setText(entry.getMemo());
        }
        if(mMode.equals("view")){
            setEditTextEditable(false); 
            mShwoPwd.setVisibility(View.VISIBLE);
        }else if(mMode.equals("new")){
            setEditTextEditable(true); 
            mShwoPwd.setVisibility(View.GONE);
        }else if(mMode.equals("edit")){
            setEditTextEditable(true); 
            mShwoPwd.setVisibility(View.GONE);
        }
        // Runs after the database load so the icon and label show the stored type rather than the
        // argument value.
        setAccountType(mAccountType);
        setEditorMode(mMode);
        
        // Restoring after the database load lets text the user had typed before recreation win
        // over the stored values; with a null Bundle nothing changes.
        retrieveTextString(savedInstanceState, "mName",
                mName);
        retrieveTextString(savedInstanceState, "mWebsite",
                mWebsite);
        retrieveTextString(savedInstanceState, "mAccount",
                mAccount);
        retrieveTextString(savedInstanceState, "mTele",
                mTele);
        retrieveTextString(savedInstanceState, "mPassword",
                mPassword);
        retrieveTextString(savedInstanceState, "mMemo",
                mMemo);
        //force use "sans-serif" font 
        mName.setTypeface(Typeface.SANS_SERIF);
        mWebsite.setTypeface(Typeface.SANS_SERIF);
        mAccount.setTypeface(Typeface.SANS_SERIF);
        mTele.setTypeface(Typeface.SANS_SERIF);
        mPassword.setTypeface(Typeface.SANS_SERIF);
        mMemo.setTypeface(Typeface.SANS_SERIF);

        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saves the current text of every field under fixed keys that retrieveTextString reads
        // back in onViewCreated.
        putTextString(outState, "mName",
                mName);
        putTextString(outState, "mWebsite",
                mWebsite);
        putTextString(outState, "mAccount",
                mAccount);
        putTextString(outState, "mTele",
                mTele);
        putTextString(outState, "mPassword",
                mPassword);
        putTextString(outState, "mMemo",
                mMemo); 
       
        super.onSaveInstanceState(outState);
    }


    private void putTextString(Bundle outState,String key, SafeEditText value) {
      // Both guards let this run safely before the views are bound or with no Bundle.
      if (value != null && outState != null) {
          outState.putString(key, value.getText().toString());
      }
    }

    /**
     * Writes the Bundle text for key into the field; with a null Bundle or field the field keeps
     * its current text.
     */
    private void retrieveTextString(Bundle outState,String key, SafeEditText value) {

      if (value != null && outState != null) {
          String text = outState.getString(key);
          value.setText(text);
      }
    }

    //*********************** operate for input data base **********************//
    public void savePassword(){
        // finish() only asks the activity to close, so the fields are still readable in the lines
        // below.
        getActivity().finish();
        PasswordBKEntity entry = new PasswordBKEntity();
        entry.setType(mAccountType);
        entry.setName(mName.getText().toString());
        entry.setWebsite(mWebsite.getText().toString());
        entry.setAccount(mAccount.getText().toString());
        entry.setTel(mTele.getText().toString());
        entry.setPwd(mPassword.getText().toString());
        entry.setMemo(mMemo.getText().toString());
        // In edit mode the existing id makes this an update of that record; in any other mode a
        // new record is inserted.
        if(mMode.equals("edit")){
            entry.set_id(mAccountId);
            DataBaseManager.pwdBkUpdateEntity(entry, mContext);
        }else{
            DataBaseManager.pwdBkInsertEntity(entry, mContext);
        }
    }
    
    //***************** operate for edit password **********************//
    private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {

        @Override
        public void onActionBarModeChange(int mode, int sub_mode) {
            // ACTION_CUST_NORMAL turns the options menu back on and rebuilds it. ACTION_CUST_EDITOR
            // turns it off.
            switch (mode) {
                case CustActionBar.ACTION_CUST_NORMAL:
                    setHasOptionsMenu(true);
                    getActivity().invalidateOptionsMenu();
                    break;
                case CustActionBar.ACTION_CUST_EDITOR:
                    setHasOptionsMenu(false);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onActionBarClick(int item_id) {
            // Only the back item is handled; other action bar items are ignored.
            switch (item_id) {
                case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
                    onUserBack();
                    break;

                default:
                    break;
            }

        }
    };
    
    /**
     * Handles back: finishes the activity in view or new mode or when back_finish is set, and in
     * edit mode only returns to view mode. The text in the fields is not reloaded on leaving edit
     * mode. Returns false only for an unknown mode, letting the caller handle back itself.
     */
    public boolean onUserBack(){
        boolean result = true;
        if(mBackFinish){
              getActivity().finish();
        }else{
            if(mMode.equals("view")){
                getActivity().finish();
            }else if(mMode.equals("new")){
                getActivity().finish();
            }else if(mMode.equals("edit")){
                setEditorMode("view");
            }else{
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Applies one of the three modes to the widgets and the options menu. An unknown mode is still
     * stored but changes no widgets. Storing the mode in the arguments lets a recreated fragment
     * start again in the mode the user last chose, e.g. after tapping edit and rotating, onCreate
     * reads "edit".
     */
    private void setEditorMode(String mode){
        mMode = mode;
        getArguments().putString("mode", mMode);
        if(mMode.equals("view")){
            mTypeLayout.setVisibility(View.VISIBLE);
            // Type changing is hidden while viewing; only edit mode offers the type change link.
            mTypeChange.setVisibility(View.GONE);
            mShwoPwd.setVisibility(View.VISIBLE);
            setEditTextEditable(false); 
            setEditTextHint(false);
            setShowMaxCntToast(false);
            // Rebuilds the menu so initMenuItem shows the items for this mode.
            getActivity().invalidateOptionsMenu();
        }else if(mMode.equals("new")){
            // The whole type row is hidden while creating a new record.
            mTypeLayout.setVisibility(View.GONE);
            mShwoPwd.setVisibility(View.GONE);
            setEditTextEditable(true);
            // Leaving view mode re-masks the password even if the user had revealed it.
            setPasswordMode(true);
            setEditTextHint(true);
            setShowMaxCntToast(true);
            getActivity().invalidateOptionsMenu();
        }else if(mMode.equals("edit")){
            mTypeLayout.setVisibility(View.VISIBLE);
            mTypeChange.setVisibility(View.VISIBLE);
            mShwoPwd.setVisibility(View.GONE);
            setEditTextEditable(true);
            setEditTextHint(true);
            setShowMaxCntToast(true);
            setPasswordMode(true);
            getActivity().invalidateOptionsMenu();
        }
    }

    //*********************** operate for handle mode changed **********************//
    private void setEditTextHint(boolean show){
        // The memo field gets no hint in either case.
        if(show){
            mName.setHint(R.string.pwb_account_hint_input_name);
            mAccount.setHint(R.string.pwb_account_hint_input_account);
            mWebsite.setHint(R.string.pwb_account_hint_input_link);
            mTele.setHint(R.string.pwb_account_hint_input_tel);
            mPassword.setHint(R.string.pwb_account_hint_input_password);
        }else{
            mName.setHint("");
            mAccount.setHint("");
            mWebsite.setHint("");
            mTele.setHint("");
            mPassword.setHint("");
        }
    }

    /**
     * Passes the same flag to setShowToast on all six fields; it is true only in new and edit
     * mode.
     */
    private void  setShowMaxCntToast(boolean show){
        mName.setShowToast(show);
        mWebsite.setShowToast(show);
        mAccount.setShowToast(show);
        mTele.setShowToast(show);
        mPassword.setShowToast(show);
        mMemo.setShowToast(show);
    }

    /**
     * true masks the password and labels the toggle "show"; false uses the visible-password input
     * type and labels it "hide".
     */
    private void setPasswordMode(boolean password){
        if(password){
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mShwoPwd.setText(R.string.pwb_account_show_pwd);
        }else{
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mShwoPwd.setText(R.string.pwb_account_hide_pwd);
        }
    }
    
    /**
     * Derives the current state from the toggle label: true means the label reads the "show" text,
     * i.e. the password is masked right now.
     */
    private boolean getPasswordMode(){
        boolean result = false;
        result = mShwoPwd.getText().equals(mContext.getText(R.string.pwb_account_show_pwd));
        return result;
    }

    /**
     * Flips between masked and visible based on the label read by getPasswordMode.
     */
    private void swapPasswordMode(){
        if(getPasswordMode()){
            setPasswordMode(false);
        }else{
            setPasswordMode(true);
        }
    }

    /**
     * Enables or disables the six text fields together; disabled in view mode, enabled in new and
     * edit mode.
     */
    private void setEditTextEditable(boolean edit){
        mName.setEnabled(edit);
        mWebsite.setEnabled(edit);
        mAccount.setEnabled(edit);
        mTele.setEnabled(edit);
        mPassword.setEnabled(edit);
        mMemo.setEnabled(edit);
    }

    //*********************** operate for handle menu **********************//
	private void initMenuItem(Menu menu) {
		// All three items must exist in pwdbk_account_edit_menu, or the setVisible calls below
		// throw.
		MenuItem edit = menu.findItem(R.id.edit);
		MenuItem save = menu.findItem(R.id.save);
		MenuItem delete = menu.findItem(R.id.delete);

		// Everything is hidden first, then only the items for the current mode are shown; an
		// unknown mode ends with an empty menu.
		edit.setVisible(false);
		save.setVisible(false);
		delete.setVisible(false);

		if (mMode.equals("view")) {
			edit.setVisible(true);
		} else if (mMode.equals("new")) {
			save.setVisible(true);
		} else if (mMode.equals("edit")) {
			save.setVisible(true);
			delete.setVisible(true);
		}
	}
	
	/**
	 * mName,mAccount,mPassword must not empty
	 */
	private boolean checkNecessary(){
	    // Only length is checked, so a field holding only spaces passes; website, phone and memo
	    // may be empty.
	    boolean check = true;
	    if(mName.getText().length()==0 
	            ||mAccount.getText().length()==0
	            ||mPassword.getText().length()==0){
	        check = false;
	    }
	    return check;
	}

    //*********************** operate for type change **********************//
	public void setAccountType(int type) {
		mAccountType = type;
		if (mTypeIcon != null) {
			// PwdBkUtils maps the type index to the icon and string resources shown in the type
			// row.
			mTypeIcon.setImageResource(PwdBkUtils.getTypeIconId(mAccountType));
		}
		if (mTypeName != null) {
			mTypeName.setText(PwdBkUtils.getTypeStringId(mAccountType));
		}
	}

    /**
     * One listener serves the type link, the password toggle, the background and the website link
     * button, chosen by view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.type_change:
                    showTypeDialog();
                    break;

                case R.id.show_pwd:
                    swapPasswordMode();
                    break;
                
                // Tapping the background hides the soft keyboard, using the name field as the view
                // the keyboard is closed from.
                case R.id.bg_layout:
                    if(mName != null){
                        Utils.hiddenSoftInputMethod(mName,getActivity());
                    }
                    break;
                
                case R.id.linkto:
                    if(mWebsite != null){
                    // Empty website text does nothing; otherwise the trimmed text must pass
                    // Patterns.WEB_URL before a browser is opened.
                    String url = (String)mWebsite.getText().toString();
                        if(!TextUtils.isEmpty(url)){
                            url = url.trim();
                    if(Patterns.WEB_URL.matcher(url).matches()){
                        String lowerCasePatten ="(http|https|Http|Https|rtsp|Rtsp).*";
                        String completeUrl;
                                if (url.matches(lowerCasePatten)) {
                                    completeUrl = url;
                                } else {
                                    completeUrl = "http://" + url;
                                }
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(completeUrl);
                                    intent.setData(content_url);
                                    mContext.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    SmartToast.makeText(mContext, R.string.pwb_toast_no_browser, Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SmartToast.makeText(mContext,
                                            R.string.pwb_toast_invalid_url,
                                            Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                SmartToast.makeText(mContext,R.string.pwb_toast_invalid_url, Toast.LENGTH_SHORT).show();
                    }
                }
                    }

                // The linkto case has no break and runs on into this empty default, which does
                // nothing.
                default:
                    break;
            }
        }
    };


    private void showTypeDialog() {
        // Opens the type list dialog, which can pick a new type for this record.
        BaseDialogFragment newFragment = PwdBkTypeListFragment.newInstance();
        newFragment.show(getFragmentManager(), "dialog");
    }

    
    //*********************** operate for delete dialog **********************//
    private void showDeleteDialog() {
        // Passes 1 and the record id to the alert dialog used for deletion.
        BaseDialogFragment newFragment = PwdBkAlertDialogFragment.newInstance(
                1,mAccountId);
        newFragment.show(getFragmentManager(), "dialog");
    }
    
    private void showOverwriteDialog() {
    	
        // Passes 2 to the same alert dialog class for the overwrite confirmation shown before
        // saving an edit.
        BaseDialogFragment newFragment = PwdBkAlertDialogFragment.newInstance(2);
        newFragment.show(getFragmentManager(), "dialog");
    }
    
    //*********************** Analysis **********************//
    
    @Override
    public void onPause() {
        super.onPause();
        // Page analytics are reported only in new mode, and only for type indices 0 to 5; any
        // other type reports nothing.
        if (mMode.equals("new")) {
            if (mAccountType == 0) {
                // Each page is reported twice, once under a literal name and once under an
                // AppInfoConst constant; onResume must use the same pairs so pause and resume
                // match up.
                AnalysisUtil.onPause(getActivity(), "password_book_forum_view");
                AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_FORUM_VIEW);
            } else if (mAccountType == 1) {
                AnalysisUtil.onPause(getActivity(), "password_book_email_view");
                AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_EMAIL_VIEW);
            } else if (mAccountType == 2) {
                AnalysisUtil.onPause(getActivity(), "password_book_game_view");
                AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_GAME_VIEW);
            } else if (mAccountType == 3) {
                AnalysisUtil.onPause(getActivity(), "password_book_IM_view");
                AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_IM_VIEW);
            } else if (mAccountType == 4) {
                AnalysisUtil.onPause(getActivity(), "password_book_bank_view");
                AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_BANK_VIEW);
            } else if (mAccountType == 5) {
                AnalysisUtil.onPause(getActivity(), "password_book_others_view");
                AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_OTHERS_VIEW);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause with the same mode check, type indices and page names.
        if (mMode.equals("new")) {
            if (mAccountType == 0) {
                AnalysisUtil.onResume(getActivity(), "password_book_forum_view");
                AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_FORUM_VIEW);
            } else if (mAccountType == 1) {
                AnalysisUtil.onResume(getActivity(), "password_book_email_view");
                AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_EMAIL_VIEW);
            } else if (mAccountType == 2) {
                AnalysisUtil.onResume(getActivity(), "password_book_game_view");
                AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_GAME_VIEW);
            } else if (mAccountType == 3) {
                AnalysisUtil.onResume(getActivity(), "password_book_IM_view");
                AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_IM_VIEW);
            } else if (mAccountType == 4) {
                AnalysisUtil.onResume(getActivity(), "password_book_bank_view");
                AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_BANK_VIEW);
            } else if (mAccountType == 5) {
                AnalysisUtil.onResume(getActivity(), "password_book_others_view");
                AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_PASSWORD_BOOK_OTHERS_VIEW);
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Start and stop are reported in every mode, unlike the page calls in onResume and
        // onPause.
        AnalysisUtil.onStart(getActivity());
    }
    @Override
    public void onStop() {
        super.onStop();
        AnalysisUtil.onStop(getActivity());
    }
}
