package com.melrolia.safebox.contacts.list;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Sort keys for names: each Chinese character becomes its lower-case pinyin, followed by a space
 * when more text follows; every other character stays as it is.
 */
public class HanziToPinyin {
    private static HanyuPinyinOutputFormat sFormat;

    public static synchronized String getSortKey(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        if (sFormat == null) {
            sFormat = new HanyuPinyinOutputFormat();
            sFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        }
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            String[] pinyin;
            try {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, sFormat);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                pinyin = null;
            }
            if (pinyin != null && pinyin.length > 0) {
                // ü is written "u:" here and as a plain u in the key.
                key.append(pinyin[0].replace("u:", "u"));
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
