/*
 * Stores and reads the lock credentials in one row behind a content provider URI: the password
 * quality, the real and fake passwords, the fingerprint user id and finger, and a
 * password-protection question. Every getter calls readData, which queries the whole row and
 * decrypts it into a Security object; every setter encrypts one or more columns and sends a
 * provider update. An int of -1, or a null or empty string, means "not set" throughout. If the row
 * does not exist yet, readData inserts one filled with those unset markers. The class also has
 * small helpers for the soft keyboard, action bar titles, intent extras and installed-app checks.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.lock.provider.DatabaseHelper;
import com.melrolia.safebox.model.PwdProtection;
import com.melrolia.safebox.util.LogUtils;

/**
 * Utilities to check the quality and get/set of the phone password. 
 */

public final class PwdChecker {
	
	private static final String TAG = "PwdChecker";
	
    /**
     * Pseudo-quality that getPwdType reports when a fingerprint is stored; 1001 is not one of the
     * DevicePolicyManager quality constants that getQualityLabel matches.
     */
    public static final int QUALITY_FINGERPRINT = 1001;
	
	/**
	 * Public key names only; the storage code below uses its own short column names ("q", "p",
	 * "u", "f", "fp", "fu", "ff", "ppqt", "ppqc", "ppa").
	 */
	public static final String QUALITY = "quality";
	public static final String USER_ID = "user_id";
	public static final String FAKE_USER_ID = "fake_user_id";
	public static final String PASSWORD = "password";
	public static final String FINGER = "finger";
	public static final String FAKE_PASSWORD = "fake_password";
	public static final String FAKE_FINGER = "fake_finger";
	public static final String PWD_PROTECTION_QSTN_TYPE = "pwd_question_type";
	public static final String PWD_PROTECTION_QSTN_CONTENT = "pwd_question_content";
	public static final String PWD_PROTECTION_ANSWER = "pwd_protection_answer";
	
	public static final String ACTION_SET_PASSWORD_IF_NONE = "com.melrolia.safebox.identitycheck.set_password_if_none";
	public static final String ACTION_SET_PASSWORD = "android.app.safebox.action.SET_NEW_PASSWORD";
	public static final String ACTION_SET_PASSWORD2 = "com.melrolia.safebox.identitycheck.set_password";
	public static final String ACTION_CONFIRM = "com.melrolia.safebox.identitycheck.confirm";
	public static final String ACTION_CONFIRM_WITH_FAKE = "com.melrolia.safebox.identitycheck.confirm_with_fake";
	public static final String ACTION_SET_PROTECTION = "com.melrolia.safebox.identitycheck.set_protection";
	public static final String ACTION_INSTRUCTION =  "com.melrolia.safebox.identitycheck.instruction";

	public static final String EXTRA_TYPE = "Type";

	public static final String EXTRA_CONFIRM_CREDENTIALS = "confirm_credentials";
	public static final String EXTRA_SET_PASSWORD_IF_NONE = "set_password_if_none";
	public static final String EXTRA_CHOOSE_LOCK_HEADER = "choose_lock_header";
	public static final String EXTRA_CHOOSE_LOCK_TITLE = "choose_lock_title";
	public static final String EXTRA_CHOOSE_LOCK_FOOTER = "choose_lock_footer";

	public static final String EXTRA_PASSWORD_CONFIRMED = "password_confirmed";
	public static final String EXTRA_CLEAR_FAKE_PWD = "clear_fake_pwd";
	public static final String EXTRA_SUPPORT_FINGERPRINT = "support_fingerprint";
	
	public static final String EXTRA_FAKE_PWD = "fake_pwd";
	public static final String EXTRA_INSTRUCTION_TITLE = "instruction_title";
	public static final String EXTRA_INSTRUCTION_DESC = "instruction_desc";

    private static final boolean SAVE_DATA_IN_DATABASE = true;
    private static final boolean SEPARATE_DATABASE = false;
	/**
	 * Created lazily by getDatabaseHelper and shared by all callers for the life of the process.
	 */
	private static DatabaseHelper mDatabaseHelper;

    private static Boolean sSaveDataInSettingsGlobal = null;
    /**
     * Every read and write below goes through this single URI, and readData uses only the first
     * row it returns.
     */
    private static final Uri SAFEBOX_SECURITY_URI = Uri.parse("content://com.melrolia.safebox.provider/security");
	/**
	 * Every encrypt and decrypt call below passes this same seed.
	 */
	private static final String SEED_PWDCHECKER = "iamsafeboxpwdcheckerxilihualala";

	/**
	 * Only static members; the class is never instantiated.
	 */
	private PwdChecker() {
	}

	public static void showKeyboard(final Context context, final TextView view) {
		view.requestFocus();
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, normally the UI thread; the 10 ms delay lets the focus request take effect
		// before the keyboard is asked for.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				// show the keyboard
				imm.showSoftInput(view, 0x01);
			}
		}, 10);
	}

	public static void hideKeyboard(final Context context, final TextView view) {
		view.requestFocus();
		// "context" must be an Activity, Service or another Context subclass
		// that has access to the window token. The context of an Activity
		// context is valid. However, if you call this function from within any
		// Receiver, the application context may be a poor choice. In this case,
		// you can use the context of the Service receiving the event, if the
		// service is in the same process as the view, or create a new receiver
		// subclass and pass this one in.
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves a keyboard that the user forced open; the returned flag is only
		// logged.
		boolean isHide = imm.hideSoftInputFromWindow(view.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		LogUtils.logD(TAG, "---- hide keyboard isHide: " + isHide);
	}

	public static void setActivityTitle(Activity activity,
			CharSequence againTitle) {
		// A default resource id of 0 means "no fallback title".
		setActivityTitle(activity, againTitle, 0);
	}

	public static void setActivityTitle(Activity activity, int defaultStrId) {
		// A null title makes the resource id the one that is used.
		setActivityTitle(activity, null, defaultStrId);
	}

	public static void setActivityTitle(Activity activity, CharSequence again,
			int defaultStrId) {
		// Without an action bar there is nowhere to show the title, so the call does nothing.
		if (activity == null || activity.getActionBar() == null) {
			return;
		}
		// A non-empty text wins; otherwise a non-zero resource id is used; if neither applies the
		// current title stays. Example: (null, R.string.x) sets R.string.x, while ("", 0) changes
		// nothing.
		if (!TextUtils.isEmpty(again)) {
			activity.getActionBar().setTitle(again);
		} else if (defaultStrId != 0) {
			activity.getActionBar().setTitle(defaultStrId);
		}
	}

	public static SharedPreferences getLockPreferences(Context context) {
		// Nothing else in this class reads or writes these preferences; credentials live in the
		// provider row.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp;
	}

	public static boolean isPasswordSet(final Context context) {
		// -1 is the unset marker that readData keeps on a missing row or on a decryption failure.
		return getQuality(context) != -1;
	}

	public static boolean isFakePwdSet(final Context context) {
		// A fake credential counts as set if the fake password reads back non-null, or if both the
		// fake user id and the fake finger are set; each getter runs its own provider query, so
		// this can take three queries.
		return (getPwd(context, true) != null
				|| (getUserId(context, true) != -1 
				&& getFinger(context, true) != -1));
	}

	public static boolean isFingerprintSet(final Context context) {
		// Both columns must hold a value; a user id without a finger still counts as no
		// fingerprint.
		return getUserId(context, false) != -1 
			&& getFinger(context, false) != -1;
	}

	public static boolean isProtectionSet(final Context context) {
		// The question type is stored as a plain number, and -1 means no question was chosen.
		return getPwdProtection(context).getType() != -1;
	}

	public static int getQuality(final Context context) {
		int quality = -1;
        if (!isSaveDataInSettingsGlobal(context)) {
            Security s = readData(context);
            quality = s.QUALITY;
        }
		return quality;
	}

	/**
	 * -1 is written as the literal "-1"; other values are encrypted first.
	 */
	public static void putQuality(Context context, int quality) {
        if (!isSaveDataInSettingsGlobal(context)) {
		    writeData(context, "q", quality);
        }
	}

	public static void putPwdProtectionArgs(Context context, int type,
			String content, String answer) {
        if (!isSaveDataInSettingsGlobal(context)) {
            ContentValues values = new ContentValues();
            // The type is written as a plain decimal string, while the content and the answer are
            // encrypted; an empty content or answer is stored as "".
            putValues2(values, "ppqt", type);
            putValues(values, "ppqc", encryptStringData(content));
            putValues(values, "ppa", encryptStringData(answer));
            // All three columns go out in a single update.
            doWriteData(context, values);
        }
	}

	public static String getQualityLabel(Context context) {
		String label = context.getString(R.string.unlock_set_unlock_none_title);
		
		// A stored fingerprint takes precedence over the password quality for the label.
		if(isFingerprintSet(context)) {
			label = context.getString(R.string.unlock_set_unlock_fingerprint_title);
		} else {
            int quality = getQuality(context);
            switch(quality) {
                // UNSPECIFIED, -1 and any unknown value keep the "none" label; for example,
                // PASSWORD_QUALITY_NUMERIC gives the PIN title.
                case DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED:
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                    label = context.getString(R.string.unlock_set_unlock_pattern_title);
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                    label = context.getString(R.string.unlock_set_unlock_pin_title);
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                    label = context
                            .getString(R.string.unlock_set_unlock_password_title);
                    break;
            }
		}
		
		return label;
	}

	// ///////////////////////////////////////////////////////////////////////
	// Fingerprint
	// ///////////////////////////////////////////////////////////////////////
	public static int getUserId(final Context context, boolean fake) {
		// fake selects the "fu" column, otherwise "u"; each call reads the whole row.
		int userId = -1;
        if (!isSaveDataInSettingsGlobal(context)) {
            Security s = readData(context);
		    userId = fake ? s.FAKE_USER_ID : s.USER_ID;
        }

		return userId;
	}

	public static void putUserId(Context context, int userId, boolean fake) {
        if (!isSaveDataInSettingsGlobal(context)) {
		    if (fake) {
		    	// Fake and real fingerprint ids live in separate columns, so writing one never
		    	// touches the other.
		    	writeData(context, "fu", userId);
		    } else {
		    	writeData(context, "u", userId);
		    }
        }
	}

	public static int getFinger(final Context context, boolean fake) {
		int finger = -1;
		if (!isSaveDataInSettingsGlobal(context)) {
			Security s = readData(context);
			// Same pattern as getUserId, reading "ff" for the fake finger and "f" for the real
			// one.
			finger = fake ? s.FAKE_FINGER : s.FINGER;
		}

		return finger;
	}

	public static void putFinger(Context context, int finger, boolean fake) {
        if (!isSaveDataInSettingsGlobal(context)) {
		    if (fake) {
		    	writeData(context, "ff", finger);
		    } else {
		    	writeData(context, "f", finger);
		    }
        }
	}

	// ///////////////////////////////////////////////////////////////////////
	// Password
	// ///////////////////////////////////////////////////////////////////////
	public static String getPwd(final Context context, boolean fake) {
		// Null when the stored value is empty or cannot be decrypted, so a password saved as ""
		// reads back as null.
		String pwd = null;
        if (!isSaveDataInSettingsGlobal(context)) {
            Security s = readData(context);
            pwd = fake ? s.FAKE_PASSWORD : s.PASSWORD;
        }
		return pwd;
	}

	public static PwdProtection getPwdProtection(final Context context) {
		PwdProtection pwdProtection = null;
        if (!isSaveDataInSettingsGlobal(context)) {
            Security s = readData(context);
		    // Content and answer come back null when they were stored empty; the type is -1 when
		    // unset.
		    pwdProtection = new PwdProtection(s.PWD_PROTECTION_QSTN_TYPE,
		    		s.PWD_PROTECTION_QSTN_CONTENT, 
		    		s.PWD_PROTECTION_ANSWER);
        }
		return pwdProtection;
	}

	public static void putPwd(Context context, String pwd, boolean fake) {
        if (!isSaveDataInSettingsGlobal(context)) {
            // A null or empty password is stored as "", which later reads back as null and so
            // clears it in effect.
            if (fake) {
            	writeData(context, "fp", pwd);
            } else {
            	writeData(context, "p", pwd);
            }
        }
	}

	public static void savePwd(Context context, int quality, String pwd,
			boolean fake) {
		// Two separate provider updates, quality first, then the password.
		putQuality(context, quality);
		putPwd(context, pwd, fake);
	}

	public static void saveFingerprint(Context context, int userId, int finger,
			boolean fake) {
		// Two separate updates: the user id first, then the finger.
		putUserId(context, userId, fake);
		putFinger(context, finger, fake);
	}

	public static void sendResultAsBroadcast2(Context context, int resultCode) {
		Log.d(TAG, "-- sendBroadcast: com.melrolia.identitycheck.confirm.result");

		// Any receiver registered for this action gets the result code in the "resultCode" extra.
		Intent intent = new Intent("com.melrolia.identitycheck.confirm.result");
		intent.putExtra("resultCode", resultCode);

		context.sendBroadcast(intent);
	}

	public static boolean isAppExisted(Context context, String pkgName) {
		boolean result = false;
		try {
			// True only if the package is installed and enabled; a missing package throws
			// NameNotFoundException, which leaves the result false.
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(pkgName, 0);
			if (info != null && info.enabled) {
				result = true;
			}
		} catch (PackageManager.NameNotFoundException exc) {
		}
		return result;
	}

	// ///////////////////////////////////////////////////////////////////////
	// Clear password
	// ///////////////////////////////////////////////////////////////////////
	public static void clearPwd(Context context) {
        // Resets only the real quality, password, user id and finger; the fake columns and the
        // protection question keep their values.
        if (!isSaveDataInSettingsGlobal(context)) {
            clearDbData(context);
        }
	}

    public static void clearFakePwd(Context context) {
        if (!isSaveDataInSettingsGlobal(context)) {
            // Resets only the fake password, user id and finger.
            clearDbFakeData(context);
        }
    }

    private static synchronized boolean isSaveDataInSettingsGlobal(Context context) {
        // Always false, so every storage branch guarded by this check runs.
        return false;
    }

	public static boolean isPwdTypeChanged(Context context, int fingerMode,
			int pwdQuality) {
		boolean result = false;
		// Any fingerMode other than -1 maps to QUALITY_FINGERPRINT. Example: with a fingerprint
		// stored, fingerMode -1 and PASSWORD_QUALITY_NUMERIC give a mode different from
		// getPwdType, so the result is true.
		int mode = (fingerMode != -1) ? QUALITY_FINGERPRINT : pwdQuality;
		if (mode != getPwdType(context)) {
			result = true;
		}
		return result;
	}

	public static int getPwdType(Context context) {
		// A stored fingerprint is reported as QUALITY_FINGERPRINT whatever quality is saved.
		return isFingerprintSet(context) ? QUALITY_FINGERPRINT : getQuality(context);
	}
	
	public static String getPwdInfo(final Context context) {
		// The text includes the decrypted real and fake passwords and takes seven separate
		// provider reads.
		StringBuilder pwdInfo = new StringBuilder();
		pwdInfo.append("Quality: ").append(getQuality(context)).append('\n');
		pwdInfo.append("Password: ").append(getPwd(context, false)).append('\n');
		pwdInfo.append("User ID: ").append(getUserId(context, false)).append('\n');
		pwdInfo.append("Finger: ").append(getFinger(context, false)).append('\n');
		pwdInfo.append("Fake Password: ").append(getPwd(context, true)).append('\n');
		pwdInfo.append("Fake User ID: ").append(getUserId(context, true)).append('\n');
		pwdInfo.append("Fake Finger: ").append(getFinger(context, true));
		return pwdInfo.toString();
	}
	// ///////////////////////////////////////////////////////////////////////
	// Helper
	// ///////////////////////////////////////////////////////////////////////
	public static CharSequence getCharSequence(Resources r, Bundle extras,
			String name) {
		CharSequence result = null;
		// A missing key yields -1, so the result is null; a stored 0 gives an empty string; any
		// other value is read as a resource id. Example: an extra of 0 gives "".
		int resid = extras.getInt(name, -1);
		if (resid == 0) {
			result = "";
		} else if (resid != -1) {
			result = r.getText(resid);
		}
		return result;
	}

	public static int isFakeSet(Context context) {
		int sIsFakeSet = 0;
		// Queries a different authority from SAFEBOX_SECURITY_URI and returns the int in the first
		// column of the first row, or 0 when there is no cursor or no row.
		Uri uri = Uri.parse("content://identitycheck/isFakeSet");
		Cursor cursor = context.getContentResolver().query(uri, null, null,
				null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				sIsFakeSet = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return sIsFakeSet;
	}

	// ///////////////////////////////////////////////////////////////////////
	// Database
	// ///////////////////////////////////////////////////////////////////////

    private static DatabaseHelper getDatabaseHelper(Context context) {
        // Built once, from the context of the first caller; later contexts are ignored.
        if (mDatabaseHelper == null) {
            synchronized (PwdChecker.class) {
                if (mDatabaseHelper == null) {
                    mDatabaseHelper = new DatabaseHelper(context);
                }
            }
        }
        return mDatabaseHelper;
    }
    
	private static ContentResolver getContentResolver(Context context) {
		// A null context yields null, and both readData and doWriteData then skip the provider.
		return context == null ? null : context.getContentResolver();
	}

    /**
     * Decrypted snapshot of the row; its defaults use the same unset markers that readData inserts
     * and the clear methods write.
     */
    static class Security {
        public int QUALITY = -1;
        public String PASSWORD;
        public int USER_ID = -1;
        public int FINGER = -1;
        public String FAKE_PASSWORD;
        public int FAKE_USER_ID = -1;
        public int FAKE_FINGER = -1;
        public int PWD_PROTECTION_QSTN_TYPE = -1;
        public String PWD_PROTECTION_QSTN_CONTENT = "";
        public String PWD_PROTECTION_ANSWER = "";
    }
    
    private static void readCursor(final Security s, final Cursor cursor) {
        // These columns hold encrypted text; getColumnIndexOrThrow throws on a missing column,
        // readData catches it, and fields already filled keep their values while the rest stay at
        // their defaults.
        s.QUALITY = decryptIntData(cursor.getString(cursor.getColumnIndexOrThrow("q")));
        s.PASSWORD = decryptStringData(cursor.getString(cursor.getColumnIndexOrThrow("p")));
        s.USER_ID = decryptIntData(cursor.getString(cursor.getColumnIndexOrThrow("u")));
        s.FINGER = decryptIntData(cursor.getString(cursor.getColumnIndexOrThrow("f")));
        s.FAKE_PASSWORD = decryptStringData(cursor.getString(cursor.getColumnIndexOrThrow("fp")));
        s.FAKE_USER_ID = decryptIntData(cursor.getString(cursor.getColumnIndexOrThrow("fu")));
        s.FAKE_FINGER = decryptIntData(cursor.getString(cursor.getColumnIndexOrThrow("ff")));
        // The type is read as a plain int, because putPwdProtectionArgs writes it unencrypted.
        s.PWD_PROTECTION_QSTN_TYPE = cursor.getInt(cursor.getColumnIndex("ppqt"));
        s.PWD_PROTECTION_QSTN_CONTENT = decryptStringData(cursor.getString(cursor.getColumnIndex("ppqc")));
        s.PWD_PROTECTION_ANSWER = decryptStringData(cursor.getString(cursor.getColumnIndex("ppa")));
    }
	
    private static Security readData(Context context) {
        Security s = new Security();
		Cursor myCursor = null;
		try {
			if (getContentResolver(context) != null) {
				myCursor = getContentResolver(context).query(SAFEBOX_SECURITY_URI, 
						null, null, null, null);
				// Only the first row is read; any later rows are ignored.
				if (myCursor != null && myCursor.moveToFirst()) {
                    readCursor(s, myCursor);
				} else {
					// No row yet: insert one holding the "not set" defaults
					ContentValues values = new ContentValues();
					// The unset markers are inserted as plain strings, which decryptIntData and
					// decryptStringData map to -1 and null without decrypting. The returned
					// Security still holds its class defaults on this path.
					values.put("q", "-1");
					values.put("p", "");
					values.put("u", "-1");
					values.put("f", "-1");
					values.put("fp", "");
					values.put("fu", "-1");
					values.put("ff", "-1");
					values.put("ppqt", "-1");
					getContentResolver(context).insert(SAFEBOX_SECURITY_URI, values);
				}
			}
		} catch (Exception ex) {
			// Any provider or decryption failure is only printed, and the caller gets whatever
			// Security holds at that point.
			ex.printStackTrace();
		} finally {
            if (myCursor != null) {
                myCursor.close();
            }
		}

        return s;
	}

    private static boolean doWriteData(Context context, ContentValues values) {
        boolean success = false;
        try {
            if (getContentResolver(context) != null) {
                // No selection is passed, so the update goes to whatever rows the provider matches
                // for this URI. success reports only that no exception was thrown; the row count
                // that update returns is not checked.
                getContentResolver(context).update(SAFEBOX_SECURITY_URI, values, null, null);
                success = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
			success = false;
        }

        return success;
    }
    
    private static boolean writeData(Context context, String column,
            int value) {

        ContentValues values = new ContentValues();
        // If encryption throws, encryptIntData returns null and putValues puts nothing for the
        // column.
        putValues(values, column, encryptIntData(value));
        return doWriteData(context, values);
    }

    private static boolean writeData(Context context, String column,
            String value) {

        ContentValues values = new ContentValues();
        // Null and empty strings become "" and are not encrypted.
        putValues(values, column, encryptStringData(value));
        return doWriteData(context, values);
    }
    
    private static boolean clearDbData(Context context) {
    	Security sdata = new Security();
        ContentValues values = new ContentValues();
        // Written as plain "-1" and "" so that the read helpers treat them as unset without
        // decrypting.
        putValues2(values, "q", sdata.QUALITY);
        // PASSWORD defaults to null, and putValues2 turns that into "".
        putValues2(values, "p", sdata.PASSWORD);
        putValues2(values, "u", sdata.USER_ID);
        putValues2(values, "f", sdata.FINGER);
        return doWriteData(context, values);
    }

    private static boolean clearDbFakeData(Context context) {
    	Security sdata = new Security();
        ContentValues values = new ContentValues();
        // FAKE_PASSWORD defaults to null and is written as ""; the fake ids become "-1".
        putValues2(values, "fp", sdata.FAKE_PASSWORD);
        putValues2(values, "fu", sdata.FAKE_USER_ID);
        putValues2(values, "ff", sdata.FAKE_FINGER);
        return doWriteData(context, values);
    }
    
    private static void putValues(ContentValues values, String column, String value) {
        // Null is skipped rather than written, so that column keeps its old value.
        if (value != null) {
            values.put(column, value);
        }
    }

    private static void putValues2(ContentValues values, String column, String value) {
        // Null and empty both become "", the unset marker for string columns.
        if (!TextUtils.isEmpty(value)) {
            values.put(column, value);
        } else {
            values.put(column, "");
        }
    }

    private static void putValues2(ContentValues values, String column, int value) {
        // Stored as a plain decimal string, for example 3 becomes "3", with no encryption.
        values.put(column, String.valueOf(value));
    }
    
    private static int decryptIntData(String enData) {

        try {
            // Empty and "-1" short-circuit to -1 without calling decrypt, and a decryption or
            // parse failure also returns -1.
            if (!TextUtils.isEmpty(enData) && !enData.equals("-1")) {
                String decrypted = SimpleCrypto.decrypt(SEED_PWDCHECKER, enData);
                return Integer.parseInt(decrypted);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }
    
    private static String encryptIntData(int data) {

        String encryptString = null;
        try {
            // -1 is stored as the literal "-1", matching decryptIntData; if encryption throws, the
            // method returns null.
            if (data != -1) {
                encryptString = SimpleCrypto.encrypt(SEED_PWDCHECKER, 
                        String.valueOf(data));
            } else {
                encryptString = "-1";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return encryptString;
    }

    private static String decryptStringData(String enData) {

        try {
            // Empty input returns null, and so does a decryption failure.
            if (!TextUtils.isEmpty(enData)) {
                return SimpleCrypto.decrypt(SEED_PWDCHECKER, enData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    private static String encryptStringData(String data) {

        String encryptString = null;
        try {
            // Empty or null input gives "", and an encryption failure gives null.
            if (!TextUtils.isEmpty(data)) {
                encryptString = SimpleCrypto.encrypt(SEED_PWDCHECKER, data);
            } else {
                encryptString = "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return encryptString;
    }
    
    public static boolean checkSetFakePwd(Context context) {
    	boolean bSet = false;
        // Checks only that the "fp" column holds a non-empty string, without decrypting it; unlike
        // isFakePwdSet, a fake fingerprint alone gives false.
        Cursor c = context.getContentResolver().query(SAFEBOX_SECURITY_URI, 
                new String[]{"fp"}, null, null, null);
        if (c != null && c.moveToFirst()) {
            String s = c.getString(c.getColumnIndex("fp"));
            bSet = !TextUtils.isEmpty(s);
        }
        if (c != null) c.close();
        return bSet;
    }
}
