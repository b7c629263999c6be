package com.melrolia.safebox.util.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Bytes kept on disk in one folder, one file per (key, size): the name is the MD5 of both.
 * put writes the file at once.
 */
public class DiskCache {

	private final File mDir;

	public DiskCache(String dirPath) {
		mDir = new File(dirPath);
	}

	private File fileOf(String key, long size) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(
					(key + File.separator + size).getBytes("UTF-8"));
			return new File(mDir, String.format("%032x", new BigInteger(1, md5)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isDataAvailable(String key, long size) {
		return fileOf(key, size).isFile();
	}

	public byte[] get(String key, long size) {
		File f = fileOf(key, size);
		if (!f.isFile()) {
			return null;
		}
		try {
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			try {
				byte[] data = new byte[(int) raf.length()];
				raf.readFully(data);
				return data;
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public void put(String key, byte[] data, long size) {
		if (!mDir.isDirectory() && !mDir.mkdirs()) {
			return;
		}
		File f = fileOf(key, size);
		File tmp = new File(f.getPath() + ".tmp");
		try {
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			tmp.renameTo(f);
		} catch (IOException e) {
			tmp.delete();
		}
	}

	public void flush() {
		// put writes through: nothing is held back.
	}

	public void deleteAll() {
		File[] files = mDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
