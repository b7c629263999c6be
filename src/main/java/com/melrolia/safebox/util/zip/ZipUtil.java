/*
 * Writes a list of files and folders into one zip archive. compressFiles first gathers the files
 * under the first source into mListFolders to set the progress total, then adds each source.
 * Folders go in recursively through addFolderToZip under their own name, and plain files go at the
 * archive root through addFileToZip. Progress goes to an optional Handler as a percentage, only
 * for files found inside folders. setCancel raises a volatile flag that compressFiles clears
 * before returning false.
 */
package com.melrolia.safebox.util.zip;

import android.os.Handler;
import android.os.Message;

import com.melrolia.safebox.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	private static final String TAG = "ZipUtil";
	private static final int BUFFER_SIZE = 4096;
	private int mCount = 0;
	private int mCurrent = 0;
	private volatile boolean mCancel = false;
	private Handler mHandler;
	private ArrayList<File> mListFolders;

	@SuppressWarnings("resource")
	public boolean compressFiles(List<File> srcFiles,String destZipFile, Handler handler)
			throws FileNotFoundException, IOException {
		// first calculate how many files will run
		mCount = 0;
		mCurrent = 0;
		mHandler = handler;
		mListFolders = new ArrayList<File>();
		// Only the first source is walked for the total, and initFiles lists it as a folder, so
		// srcFiles must be non-empty and start with a directory.
		initFiles(srcFiles.get(0));
		mCount = mListFolders.size();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
				destZipFile));
		try {
			for (File file : srcFiles) {
				if (mCancel)
					break;
				if (file.isDirectory())
					addFolderToZip(file, file.getName(), zos);
				else
					addFileToZip(file, zos);
			}
		} finally {
			// finish writes the archive's central directory. It runs even after an exception or
			// cancel, and close runs even if finish fails.
			try {
				zos.flush();
				zos.finish();
			} finally {
				zos.close();
			}
		}
		boolean bSuccess = true;

		if (mCancel) {
			bSuccess = false;
			mCancel = false;
		}
		return bSuccess;
	}

	/**
	 * Writes an explicit directory entry, then each child under the same prefix joined with '/'. A
	 * folder photos holding a.jpg and a subfolder b with c.jpg yields photos/, photos/a.jpg,
	 * photos/b/ and photos/b/c.jpg.
	 */
	private void addFolderToZip(File folder, String parentFolder,
			ZipOutputStream zos) throws FileNotFoundException, IOException {

		// 创建一个文件夹
		zos.putNextEntry(new ZipEntry(parentFolder + "/"));
		zos.closeEntry();
		for (File file : folder.listFiles()) {
			if (mCancel) {
				return;
			}
			if (file.isDirectory()) {
				// 在zip文件中增加一个文件夹
				addFolderToZip(file, parentFolder + "/" + file.getName(), zos);
			} else {
				mCurrent++;
				// The mCount check keeps the division from running when the first source held no
				// files. Reaching the 3rd of 8 files sends 37.
				if(mHandler !=null && mCount > 0){
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = mCurrent * 100/mCount;
					mHandler.sendMessage(msg);
				}
				zos.putNextEntry(new ZipEntry(parentFolder + "/" + file.getName()));
				if (mCancel)
					return;
				long bytesReadV = 0;
				BufferedInputStream bis = null;
				try {
					bis = new BufferedInputStream(new FileInputStream(file));
				} catch (FileNotFoundException fe) {
					// the file can't be opened, leave its entry empty
					if (zos != null) {
						zos.closeEntry();
					}
					continue;
				}
				try {
					byte[] bytesIn = new byte[BUFFER_SIZE];
					int read = 0;
					while ((read = bis.read(bytesIn)) != -1) {
						zos.write(bytesIn, 0, read);
						bytesReadV += read;
						LogUtils.logV(TAG, "Zip read one file:"+bytesReadV);
						if (mCancel)
							break;
					}
				} finally {
					if (bis != null) {
						bis.close();
					}
					if (zos != null) {
						zos.closeEntry();
					}
				}

			}
		}
	}

	/**
	 * Adds the file at the archive root under its bare name and copies it whole; the cancel flag
	 * is not read here.
	 */
	private void addFileToZip(File file, ZipOutputStream zos)
			throws FileNotFoundException, IOException {
		zos.putNextEntry(new ZipEntry(file.getName()));
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
				file));
		long bytesReadV = 0;
		try {
			byte[] bytesIn = new byte[BUFFER_SIZE];
			int read = 0;
			while ((read = bis.read(bytesIn)) != -1) {
				zos.write(bytesIn, 0, read);
				bytesReadV += read;
			}
		} finally {
			if (bis != null) {
				bis.close();
			}
			if (zos != null) {
				zos.closeEntry();
			}
		}
	}

	/**
	 * Recursively adds every non-directory file below folder to mListFolders; directories
	 * themselves are not counted.
	 */
	private ArrayList<File> initFiles(File folder) {
		File[] files = folder.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				initFiles(file);
			} else {
				mListFolders.add(file);
			}
		}
		return mListFolders;
	}
	public void setCancel() {
		mCancel = true;
	}
}
