/*
 * An unchecked SQL failure type, a subclass of android.database.SQLException whose constructors
 * pass the message and cause straight through.
 */
package com.melrolia.safebox.util;

import android.database.SQLException;

public class SafeBoxSQLiteException extends SQLException {

	private static final long serialVersionUID = 1L;

	public SafeBoxSQLiteException() {
		super();
	}

	public SafeBoxSQLiteException(String error) {
		super(error);
	}

	public SafeBoxSQLiteException(String error, Throwable cause) {
		super(error, cause);
	}
}
