/*
 * Holds one private contact row for the list: its display name, photo id and an answer-call flag,
 * with the row id kept in the inherited id field.
 */
package com.melrolia.safebox.contacts.list;

import com.melrolia.safebox.contacts.EditListFragment;

/**
 * 联系人，如果需要扩展，在这里添加字段
 */
public class ContactsData extends EditListFragment.EditItem {
    public String name;
    public long photoId;
    public boolean answerCall;

    public ContactsData(long id, String name, long photoId, boolean answer) {
        this.id = id;
        this.name = name;
        this.photoId = photoId;
        this.answerCall = answer;
    }
}
