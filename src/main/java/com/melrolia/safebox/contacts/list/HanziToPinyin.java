package com.melrolia.safebox.contacts.list;

import android.icu.text.Transliterator;
import android.text.TextUtils;

/**
 * Sort keys for names: each Chinese character becomes its lower-case pinyin, followed by a space
 * when more text follows; every other character stays as it is.
 */
public class HanziToPinyin {
    private static Transliterator sHanToLatin;

    public static synchronized String getSortKey(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        if (sHanToLatin == null) {
            sHanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
        }
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                key.append(sHanToLatin.transliterate(String.valueOf(c)));
                if (i < name.length() - 1) {
                    key.append(' ');
                }
            } else {
                key.append(c);
            }
        }
        return key.toString();
    }
}
