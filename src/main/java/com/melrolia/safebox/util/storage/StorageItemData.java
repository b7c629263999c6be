package com.melrolia.safebox.util.storage;

/**
 * One storage volume: mount path, description, removable flag and SDCardUtils type.
 */
public class StorageItemData {

    private String mPath;
    private String mName;
    private boolean mRemoveable;
    private int mType;

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean getRemoveable() {
        return mRemoveable;
    }

    public void setRemovealbe(boolean removeable) {
        mRemoveable = removeable;
    }

    public void setType(int type) {
        mType = type;
    }
}
