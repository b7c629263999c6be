package com.melrolia.safebox.util;

/**
 * MIME type of a file extension, looked up in the system table. An unknown or empty extension
 * gives the wildcard type, never null.
 */
public class MimeTypeMap {
	private static final MimeTypeMap sInstance = new MimeTypeMap();

	public static MimeTypeMap getSingleton() {
		return sInstance;
	}

	public String getMimeTypeFromExtension(String extension) {
		String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return type == null ? "*/*" : type;
	}
}
