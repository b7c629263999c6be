/*
 * Encrypts and decrypts whole files with a DES key built from a string, streaming through a
 * CipherInputStream in 100 KB chunks. When a Handler is given, each chunk posts a what=1 message
 * whose arg1 is the percent done. Another thread may call setCancel; the copy loop then returns
 * false, and onEnd(false) deletes the partial output named in mSavePath and clears the flag. Both
 * ciphers are built once in the constructor and reused for every file, and mSavePath and mCancel
 * are instance fields, so overlapping copies on one instance would share them.
 */
package com.melrolia.safebox.util;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class FileDES extends FileEncryptMode {
	private static final String TAG = "FileDES";
	/**
	 * Written by setCancel, possibly from another thread, and read once per chunk; volatile makes
	 * that write visible to the copying thread. Cleared after a completed copy and in onEnd.
	 */
	private volatile boolean mCancel = false; // cancel flag

	private Key mKey; // key varible
	private Cipher mEncryptCipher; // Encrypt Cipher
	private Cipher mDecryptCipher; // UnEncrypt Cipher

	private Handler mHandler; // update message

	/**
	 * Set before any output is written so onEnd(false) knows which file to remove; in decryption
	 * it holds the free name actually chosen.
	 */
	private String mSavePath; // when cancel. delete encrypt file

	/**
	 * Uses a fixed built-in key string; progress messages go to the given handler.
	 */
	public FileDES(Handler hanlder) throws Exception {
		mHandler = hanlder;
		String key = "YOUR_KEY";
		initKey(key);
		initCipher();
	}

	/**
	 * No handler is kept here, so no progress messages are sent.
	 */
	public FileDES(String key) throws Exception {
		initKey(key);
		initCipher();
	}

	@Override
	public void setCancel() {// set cancel flag
		mCancel = true;
	}

	/**
	 * Copies the first 8 bytes of the string's default-charset encoding into the key; shorter
	 * input is padded with zero bytes and longer input is cut off. Example: a 5-byte string gives
	 * those 5 bytes followed by 3 zeros.
	 */
	public void initKey(String keyRule) {
		byte[] keyByte = keyRule.getBytes();
		byte[] byteTemp = new byte[8];
		for (int i = 0; i < byteTemp.length && i < keyByte.length; i++) {
			byteTemp[i] = keyByte[i];
		}
		mKey = new SecretKeySpec(byteTemp, "DES");
	}

	/**
	 * Must run after initKey, because both ciphers are initialised with mKey.
	 */
	private void initCipher() throws Exception {
		mEncryptCipher = Cipher.getInstance("DES");
		mEncryptCipher.init(Cipher.ENCRYPT_MODE, mKey);

		mDecryptCipher = Cipher.getInstance("DES");
		mDecryptCipher.init(Cipher.DECRYPT_MODE, mKey);
	}

	// EncryptFile method
	@Override
	public boolean doEncryptFile(String filePath, String savePath)
			throws Exception {
		// Returns false when the source is missing, is not a regular file, cannot be opened, or
		// the copy is cancelled; I/O errors during the copy propagate to the caller after the
		// streams are closed.
		boolean result = true;
		mSavePath = savePath;
		File fileOsrc = new File(filePath);
		if (fileOsrc.exists() && fileOsrc.isFile()) {
			long totalSize = fileOsrc.length();
			// Keeps the percent calculation from dividing by zero when the source is empty.
			if (totalSize == 0) {
				totalSize = 100;
			}
			InputStream in = null;
			try {
				in = new FileInputStream(filePath);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.logE(TAG, "File Encrypt InputStream==null :" + e);
				return false;
			}
			CipherInputStream cin = null;
			OutputStream os = null;
			try {
				cin = new CipherInputStream(in, mEncryptCipher);
				os = new FileOutputStream(savePath);
				byte[] bytes = new byte[1024 * 100];
				int len = 0;
				long hasRead = 0;
				long begin = System.currentTimeMillis();
				while ((len = cin.read(bytes)) > 0) {
					LogUtils.logV(TAG, "len:" + len);
					hasRead += len;
					os.write(bytes, 0, len);
					LogUtils.logV(TAG, "has read:" + (hasRead * 100) / (totalSize) );
					if (mHandler != null) {
						Message msg = new Message();
						msg.what = 1;
						// Percent of the source length processed so far, e.g. 204800 bytes read of
						// a 409600-byte file gives 50.
						msg.arg1 = (int) (hasRead * 100 / (totalSize));
						mHandler.sendMessage(msg);
					}
					if (mCancel) {
						// Leaves mCancel true and the partial output on disk; onEnd(false) removes
						// the file and clears the flag.
						return false; // cancelled, streams are closed below
					}
				}
				long userTime = System.currentTimeMillis() - begin;
				mCancel = false;
				LogUtils.logV(TAG, "File Encrypt success:" + userTime / 1000);
			} finally {
				// Closing cin also closes in, and closing a FileInputStream a second time has no
				// effect.
				try {
					if (cin != null) {
						cin.close();
					}
					if (os != null) {
						os.flush();
						os.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			LogUtils.logE(TAG, "File osrc is not exist");
			result = false;
		}
		return result;
	}

	// UnEncrypt method
	@Override
	public boolean doDecryptFile(String filePath, String savePath)
			throws IOException {
		// Unlike encryption, the output may not land at savePath: if that file exists, a numbered
		// variant is chosen. Returns false if the source is unusable, the target directory cannot
		// be created, the chosen name is too long, or the copy is cancelled.
		boolean result = true;
		File fileOsrc = new File(filePath);
		if (fileOsrc.exists() && fileOsrc.isFile()) {
			long totalSize = fileOsrc.length();
			InputStream in = null;
			try {
				in = new FileInputStream(filePath);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.logE(TAG, "File Encrypt InputStream==null :" + e);
				return false;
			}

			// Pick a free target name by appending a number.
			File dest = new File(savePath);
			// savePath must have a parent directory; it is created here if missing.
			File destDir = new File(dest.getParent());
			if (!destDir.exists()) {
				if (!destDir.mkdirs()) {
					in.close();
					return false;
				}
			}

			String destfullpath = FileUtils.makePath(dest.getParent(),
					dest.getName());
			File destFile = new File(destfullpath);
			int suffix = 1;
			String name = FileUtils.getNameFromFilename(dest.getName());
			String strExt = FileUtils.getExtFromFilename(dest.getName());
			if (strExt != null && !TextUtils.isEmpty(strExt)) {
				strExt = "." + strExt;
			} else {
				strExt = "";
			}

			// Each taken name is replaced by name, a space, a counter and the extension, counting
			// up from 1, until no file exists at that path.
			while (destFile.exists()) {
				destfullpath = FileUtils.makePath(dest.getParent(), name + " "
						+ suffix++ + strExt);
				destFile = new File(destfullpath);
			}

			if (FileUtils.isMaxFileName(destFile.getName()) > 0) {
				LogUtils.logE(TAG, "Can not create file with Long name");
				in.close();
				return false;
			}

			// Assigned only after a free name is found, so onEnd(false) never deletes a file that
			// existed before this call.
			mSavePath = destfullpath;
			CipherInputStream cin = null;
			FileOutputStream outputStream = null;
			try {
				cin = new CipherInputStream(in, mDecryptCipher);
				outputStream = new FileOutputStream(mSavePath);
				byte[] bytes = new byte[1024 * 100];
				int len = 0;
				long hasRead = 0;
				long begin = System.currentTimeMillis();
				while ((len = cin.read(bytes)) != -1) {
					hasRead += len;
					LogUtils.logV(TAG, "has read:" + (hasRead * 100) / (totalSize));
					outputStream.write(bytes, 0, len);

					if (mHandler != null) {
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = (int) (hasRead * 100 / (totalSize));
						mHandler.sendMessage(msg);
					}
					if (mCancel) {
						return false; // cancelled, streams are closed below
					}
				}

				outputStream.flush();
				outputStream.close();
				cin.close();
				in.close();
				mCancel = false;
				long userTime = System.currentTimeMillis() - begin;
				LogUtils.logV(TAG, "File Decrypt success:" + userTime / 1000);
				LogUtils.logV(TAG, "DES File Decrypt success");
			} finally {
				try {
					if (cin != null) {
						cin.close();
					}
					if (outputStream != null) {
						outputStream.flush();
						outputStream.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			LogUtils.logE(TAG, "EnFile osrc is not exist");
			result = false;
		}
		return result;
	}

	/**
	 * Deletes the output file on failure or cancel, then clears the cancel flag so the instance
	 * can run another copy.
	 */
	@Override
	public void onEnd(boolean isSuccess) {
		if (!isSuccess) {
			if (mSavePath != null && !mSavePath.isEmpty()) {// Success is false,
															// mSavePath is not
															// NULL
				File file = new File(mSavePath);
				if (file.exists()) {
					if (file.isFile()) {
						file.delete();
					}
				}
			}
		}
		mCancel = false;
	}
}
