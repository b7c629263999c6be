/*
 * Limits an EditText to mMaxTextCnt characters by deleting the characters a change inserts beyond
 * the limit, and shows a toast when that happens. onTextChanged records where the extra characters
 * landed, and afterTextChanged removes them from the Editable. The limit is only applied while
 * setShowToast(true) is on and the view is enabled; mMaxTextCnt starts at 0. Every text change
 * also calls kickdog() on the SafeboxKeyGuard singleton.
 */
package com.melrolia.safebox.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.service.SafeboxKeyGuard;
import com.melrolia.safebox.util.SmartToast;

/**
 * 扩展自EditText，主要的功能是限制输入的字符个数。
 * 当输入文本超过 mMaxTextCnt个字符时，截取mMaxTextCnt个字符并显示警告提示文本。
 * 比如 mMaxTextCnt设置为5，当输入123456时，显示已预期的警告文本，且输入框只显示前5个字符如12345。
 */
public class SafeEditText extends EditText{
    private Context mContext;
    private int mMaxTextCnt;
    private int mRemovedStart;
    private int mRemovedCount;
    private int mChangeCount;
    private boolean mShowToast;

    public SafeEditText(Context context) {
        // Goes through the two-argument constructor, so the watcher is always registered.
        this(context, null);
    }

    public SafeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Field initializers run before the constructor body, so mTextWatcher is already set here.
        this.addTextChangedListener(mTextWatcher);
    }
    
    public SafeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		mContext = context;
		this.addTextChangedListener(mTextWatcher);
    }

    /**
     * 设置最大文本个数
     * @param maxTextCnt
     *      最大文本个数
     */
    public void setMaxTextCnt(int maxTextCnt){
        mMaxTextCnt = maxTextCnt;
    }

    /**
     * 当超过最大文本个数时，是否需要显示提示toast。 默认false
     * @param showToast
     *          true:显示 false:不显示
     */
    public void setShowToast(boolean showToast){
        mShowToast = showToast;
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //trigger dog
            onUserWakeup();

            // The keyguard is kicked before this check, so it happens even when no limit applies.
            if (!mShowToast || !isEnabled()) {
                return;
            }
            if (s.length() > mMaxTextCnt) {
                SmartToast.makeText(mContext, R.string.pwb_toast_max_text_cnt,
                        Toast.LENGTH_SHORT).show();
                mRemovedStart = start;
                // The count is capped at the characters this change inserted, so text that was
                // already there is never deleted. For example, with a limit of 5, pasting "567" at
                // index 4 of "1234" gives length 7, so 2 characters are removed out of 3 changed.
                mRemovedCount = Math.min(s.length() - mMaxTextCnt, count);
                mChangeCount = count;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!mShowToast || !isEnabled()) {
                return;
            }
            try {
                if (s.length() > mMaxTextCnt && mRemovedCount > 0) {
                    // Continuing that example: ss = 4 + (3 - 2) = 5, and replacing 5..7 leaves
                    // "12345".
                    final int ss = mRemovedStart + (mChangeCount - mRemovedCount);
                    // The replace calls the watcher again. That call inserts nothing, so
                    // nothing more is removed.
                    s.replace(ss, ss + mRemovedCount, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    
	private void onUserWakeup() {
		// kick the dog
	    if (mContext != null){
	    	// Uses the application context to get the keyguard singleton, not the view's context.
	    	SafeboxKeyGuard.getInstance(mContext.getApplicationContext()).kickdog();
	    }
	}
}
