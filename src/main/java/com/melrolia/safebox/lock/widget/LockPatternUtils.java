package com.melrolia.safebox.lock.widget;

import java.util.List;

/** Turns a drawn pattern into the text that is stored and compared. */
public class LockPatternUtils {

    /** One digit per cell, '1' to '9' row by row: the top row gives "123". */
    public static String patternToString(List<LockPatternView.Cell> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.size());
        for (LockPatternView.Cell cell : pattern) {
            sb.append((char) ('1' + cell.row * 3 + cell.column));
        }
        return sb.toString();
    }
}
