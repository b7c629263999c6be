/*
 * Encrypts and decrypts whole files with an AES key built from a string, streaming through
 * CipherInputStream in 100 KB chunks. After each chunk is written, a Handler message with what 1
 * carries the percentage so far in arg1. setCancel sets a volatile flag that is checked after each
 * chunk; it stops the loop and the call returns false. The path being written is kept in mSavePath
 * so that onEnd(false) can delete that output.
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

public class FileAES extends FileEncryptMode {
	private static final String TAG = "FileDES";
	private Key mKey;
	private Cipher mEncryptCipher, mDecryptCipher;

	private String mSavePath;// save path for Encrypt file;
	private volatile boolean mCancel = false;// handle cancel

	private Handler mHandler;

	/**
	 * Uses a fixed built-in key string. The String constructor takes the key from the caller and
	 * leaves the Handler null, so that form reports no progress.
	 */
	public FileAES(Handler hanlder) throws Exception {
		mHandler = hanlder;
		String mEncryptKey = "AES_KEY_PLACEHOLDER";
		initKey(mEncryptKey);
		initCipher();
	}

	public FileAES(String mEncryptKey) throws Exception {
		initKey(mEncryptKey);
		initCipher();
	}

	@Override
	public void setCancel() {
		mCancel = true;
	}

	/**
	 * Builds a 16-byte AES key from the given string.
	 */
	public void initKey(String keyRule) {
		// Bytes come from the platform default charset. The key takes the first 16 and zero-pads
		// shorter input: a 10-byte string leaves bytes 10 to 15 as zero. Bytes past 16 are
		// ignored.
		byte[] keyByte = keyRule.getBytes();
		byte[] byteTemp = new byte[16];
		for (int i = 0; i < byteTemp.length && i < keyByte.length; i++) {
			byteTemp[i] = keyByte[i];
		}
		// 生成AES密钥
		mKey = new SecretKeySpec(byteTemp, "AES");

	}

	/**
	 * Both ciphers are created once here and shared by every encrypt and decrypt call on this
	 * object.
	 */
	private void initCipher() throws Exception {
		mEncryptCipher = Cipher.getInstance("AES");
		mEncryptCipher.init(Cipher.ENCRYPT_MODE, mKey);

		mDecryptCipher = Cipher.getInstance("AES");
		mDecryptCipher.init(Cipher.DECRYPT_MODE, mKey);
	}

	@Override
	public boolean doEncryptFile(String origPath, String savePath)
			throws Exception {
		mSavePath = savePath;
		long hasRead = 0;// file length has been read

		File fileOsrc = new File(origPath);
		if (fileOsrc.exists() && fileOsrc.isFile()) {
			long totalSize = fileOsrc.length();
			// Substituting 100 keeps the percentage division from dividing by zero for an empty
			// source.
			if (totalSize == 0) { // handle an empty file length as 100
				totalSize = 100;
			}

			InputStream in = null;
			CipherInputStream cin = null;
			OutputStream os = null;
			try {
				in = new FileInputStream(origPath);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.logE(TAG, "File Encrypt InputStream==null :" + e);
				return false;
			}

			try {
				cin = new CipherInputStream(in, mEncryptCipher);
				os = new FileOutputStream(savePath);
				byte[] bytes = new byte[100 * 1024];
				int len;
				long begin = System.currentTimeMillis();
				long userTime;

				while (true) {
					len = cin.read(bytes);

					if (len > 0) {
						LogUtils.logV(TAG, "len:" + len);
						hasRead += len;
						os.write(bytes, 0, len);
						LogUtils.logV(TAG, "has read:" + hasRead * 100 /totalSize);
						// report the progress percentage to the handler
						if (mHandler != null) {
							Message msg = new Message();
							msg.what = 1;
							// Counts bytes written against the source length. For example, 300 KB
							// written of a 1,000 KB source gives arg1 30.
							msg.arg1 = (int)(100 * hasRead / totalSize);
							mHandler.sendMessage(msg);
						}
					} else {
						userTime = System.currentTimeMillis() - begin;
						mCancel = false;
						LogUtils.logV(TAG, "File Encrypt success:" + userTime
								/ 1000);
						return true;
					}

					// cancel
					if (mCancel) {
						break;
					}
				}

			} finally {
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
			return false;
		}
		return false;
	}

	@Override
	public boolean doDecryptFile(String savePath, String fileName)
			throws IOException {
		File fileOsrc = new File(savePath);
		if (fileOsrc.exists() && fileOsrc.isFile()) {
			long totalSize = fileOsrc.length();
			InputStream in = null;
			try {
				in = new FileInputStream(savePath);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.logE(TAG, "File Encrypt InputStream==null :" + e);
				return false;
			}

			File dest = new File(fileName);
			File destDir = new File(dest.getParent());

			// Create directory
			if (!destDir.exists() && !destDir.mkdirs()) {
				in.close();
				return false;
			}

			String destfullpath = FileUtils.makePath(dest.getParent(), dest.getName());
			File destFile = new File(destfullpath);
			int nNum = 1;
			String strExt = FileUtils.getExtFromFilename(dest.getName());

			if (strExt != null && !TextUtils.isEmpty(strExt)) {
				strExt = "." + strExt;
			} else {
				strExt = "";
			}

			// handle duplicate file
			while (destFile.exists()) {
				String destName = FileUtils.getNameFromFilename(dest.getName()) + " "
						+ (nNum++) + strExt;

				destfullpath = FileUtils.makePath(dest.getParent(), destName);
				destFile = new File(destfullpath);
			}

			// A positive result from FileUtils.isMaxFileName aborts before any output file is
			// created.
			if (FileUtils.isMaxFileName(destFile.getName()) > 0) {
				// file name too long.
				LogUtils.logE(TAG, "Can not create file with Long name");
				in.close();
				return false;
			}

			// Recorded after renaming, so onEnd deletes the file actually written rather than the
			// requested name.
			mSavePath = destfullpath;

			FileOutputStream outputStream = null;
			CipherInputStream cin = null;

			try {
				cin = new CipherInputStream(in, mDecryptCipher);
				outputStream = new FileOutputStream(mSavePath);
				byte[] bt = new byte[100 * 1024];
				int len;
				long hasRead = 0;
				long begin = System.currentTimeMillis();
				long userTime;

				while (true) {
					len = cin.read(bt);

					if (len != -1) {
						hasRead += len;
						// Progress here is measured against the encrypted file's length.
						LogUtils.logV(TAG, "has read:" + hasRead * 100 / totalSize);
						outputStream.write(bt, 0, len);
						// report the progress percentage to the handler
						if (mHandler != null) {
							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = (int) (100 * hasRead / totalSize);
							mHandler.sendMessage(msg);
						}
					} else {
						outputStream.flush();
						outputStream.close();
						cin.close();
						in.close();
						mCancel = false;
						userTime = System.currentTimeMillis() - begin;
						LogUtils.logV(TAG, "File Decrypt success:" + userTime
								/ 1000);
						LogUtils.logV(TAG, "DES File Decrypt success");
						return true;
					}

					// cancel
					if (mCancel) {
						break;
					}
				}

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
			return false;
		}
		return false;
	}

	@Override
	public void onEnd(boolean bSave) {
		// With bSave false, the last output path is deleted, whether it came from encryption or
		// decryption.
		if (!bSave) {
			if (mSavePath != null && !mSavePath.isEmpty()) {
				File file = new File(mSavePath);
				if (file.exists() && file.isFile()) {
					file.delete();
				}
			}
		}
		mCancel = false;// restore false
	}
}
