package com.melrolia.safebox.contacts;

import static org.junit.Assert.assertEquals;

import com.melrolia.safebox.contacts.list.HanziToPinyin;
import com.melrolia.safebox.contacts.utils.ContactsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The private contacts list is ordered by these keys (the provider stores them in sort_key). */
@RunWith(RobolectricTestRunner.class)
public class SortKeyTest {
    @Test
    public void sortKeysPutPinyinThenCapitalFirst() {
        assertEquals("Zzhang san", ContactsUtil.getSortKey(HanziToPinyin.getSortKey("张三")));
        assertEquals("Aalice", ContactsUtil.getSortKey(HanziToPinyin.getSortKey("alice")));
        assertEquals("Bob", ContactsUtil.getSortKey(HanziToPinyin.getSortKey("Bob")));
        assertEquals("Wwang 5", ContactsUtil.getSortKey(HanziToPinyin.getSortKey("王5")));
        assertEquals("", ContactsUtil.getSortKey(HanziToPinyin.getSortKey("")));
    }
}
