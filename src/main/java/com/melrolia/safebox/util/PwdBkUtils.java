/*
 * Maps password-book entry types to their label string and small and large icon resources through
 * one fixed table. Lookups by type scan the table for a matching code, and lookups by index read a
 * row by position. Both kinds fall back to row 0 when nothing matches or the index is too large.
 */
package com.melrolia.safebox.util;

import com.melrolia.safebox.R;

public class PwdBkUtils {

    // Each row: type, label string, small icon, big icon
    private static final int[][] mTypeArray = { 
            { 0, R.string.pwb_forum_account,R.drawable.ic_safebox_code_sns,R.drawable.ic_safebox_code_sns_big },
            { 1, R.string.pwb_email_account, R.drawable.ic_safebox_code_email, R.drawable.ic_safebox_code_email_big },
            { 2, R.string.pwb_game_account, R.drawable.ic_safebox_code_game, R.drawable.ic_safebox_code_game_big },
            { 3, R.string.pwb_im_account, R.drawable.ic_safebox_code_tongxun,R.drawable.ic_safebox_code_tongxun_big },
    		{ 4, R.string.pwb_bank_account, R.drawable.ic_safebox_code_bank,R.drawable.ic_safebox_code_bank_big },
            { 5, R.string.pwb_others_account, R.drawable.ic_safebox_code_other,R.drawable.ic_safebox_code_other_big } 
            };

    /**
     * Matches on the type code in column 0, not on row position, so codes need not equal indexes;
     * an unknown code such as 9 yields row 0's label.
     */
    public static int getTypeStringId(int type) {
        for (int i = 0; i < mTypeArray.length; i++) {
            if (mTypeArray[i][0] == type) {
                return mTypeArray[i][1];
            }
        }
        return mTypeArray[0][1];
    }

    /**
     * Same scan as getTypeStringId but reads column 2, so unknown codes fall back to row 0's small
     * icon.
     */
    public static int getTypeIconId(int type) {
        for (int i = 0; i < mTypeArray.length; i++) {
            if (mTypeArray[i][0] == type) {
                return mTypeArray[i][2];
            }
        }
        return mTypeArray[0][2];
    }
    
    public static int getTypeBigIconId(int type) {
        for (int i = 0; i < mTypeArray.length; i++) {
            if (mTypeArray[i][0] == type) {
                return mTypeArray[i][3];
            }
        }
        return mTypeArray[0][3];
    }

    /**
     * Reads the row at a position; only indexes at or past the row count are reset to 0, so
     * callers must not pass a negative index.
     */
    public static int getTypeStringIdByIndex(int index) {
        if (index >= mTypeArray.length) {
            index = 0;
        }
        return mTypeArray[index][1];
    }

    public static int getTypeIconIdByIndex(int index) {
        if (index >= mTypeArray.length) {
            index = 0;
        }
        return mTypeArray[index][2];
    }
    
    public static int getTypeBigIconIdByIndex(int index) {
        if (index >= mTypeArray.length) {
            index = 0;
        }
        return mTypeArray[index][3];
    }

    /**
     * With getTypeCount, lets a caller walk positions 0 to count-1 and recover each row's type
     * code.
     */
    public static int getTypeByIndex(int index) {
        if (index >= mTypeArray.length) {
            index = 0;
        }
        return mTypeArray[index][0];
    }

    public static int getTypeCount() {
        return mTypeArray.length;
    }
}
