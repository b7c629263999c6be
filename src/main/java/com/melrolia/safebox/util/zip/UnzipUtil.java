/*
 * Extracts a zip archive into a folder in two passes over the file: GetFileList first counts the
 * entries, then decompressFile reads them again, writes each file through extractFile and sends
 * percentage progress to an optional Handler. Entries whose canonical path falls outside the
 * output folder are skipped through isInsideFolder. The volatile mCancel flag, raised by setCancel
 * from another thread, is checked between the passes, between entries and between buffer writes.
 * decompressFile clears the flag before returning false, so the same instance can be reused.
 */
package com.melrolia.safebox.util.zip;

import android.os.Handler;
import android.os.Message;

import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil {
	private final static int BUFFER_SIZE = 4096;
	private volatile boolean mCancel = false;
	private int mCount = 0;// all file count
	private int mCurrent = 0;// current unzipping file index
	private Handler mHandler;

	/**
	 * Returns false only when cancelled; I/O failures propagate as IOException. The counters and
	 * Handler are reset at the start of each call, so one instance serves one extraction at a
	 * time.
	 */
	@SuppressWarnings("resource")
	public boolean  decompressFile(String zipFileString, String outPathString,
			Handler handler) throws IOException {
		boolean bSuccess = true;
		mCount = 0;
		mCurrent = 0;
		mHandler = handler;
		mCancel = false;
		LogUtils.logE("FileDecryptUtils", "FileDecryptUtils decompressFile begin");
		// 1:calculate all files count;
		mCount = GetFileList(zipFileString, true, true);
		if (mCancel) {
			mCancel = false;
			return false;
		}
		LogUtils.logE("FileDecryptUtils", "FileDecryptUtils GetFileList");
		// 2:start to unzip
		File outPathStringFile = new File(outPathString);// output folder
		if (!outPathStringFile.exists())
			outPathStringFile.mkdir();

		ZipInputStream inZip = new ZipInputStream(new FileInputStream(
				zipFileString));
		ZipEntry zipEntry;
		String szName = "";

		try {
		while ((zipEntry = inZip.getNextEntry()) != null) {
			mCurrent++;
			if(mHandler !=null){
				Message msg = new Message();
				msg.what = 1;
				// Percentage of entries reached so far, sent as what 1: with 4 entries, the third
				// gives 3*100/4 = 75. Multiplying before dividing keeps integer precision.
				msg.arg1 = mCurrent * 100/mCount;
				mHandler.sendMessage(msg);
			}
			szName = zipEntry.getName();

			String filePath = outPathString + File.separator + szName;
			// The branches exclude each other. An entry resolving outside the folder writes
			// nothing, a file goes to extractFile, and a folder entry creates only its own level;
			// extractFile creates a file's missing parents.
			if (!isInsideFolder(outPathStringFile, filePath)) {
				// entry points outside the output folder, skip it
			} else if (!zipEntry.isDirectory()) {

				extractFile(inZip, filePath);
			} else {

				File folder = new File(filePath);
				folder.mkdir();
			}

			inZip.closeEntry();
			if (mCancel)
				break;
		}
		} finally {
			inZip.close();
		}
		if (mCancel) {
			bSuccess = false;
			mCancel = false;
		}
		return bSuccess;
	}

	/**
	 * Compares canonical paths, so '..' segments are resolved first: entry '../x' under /data/out
	 * becomes /data/x and is rejected. The appended separator stops a sibling such as /data/out2
	 * from matching, and an entry resolving to the folder itself also fails.
	 */
	private boolean isInsideFolder(File folder, String filePath) throws IOException {
		String folderPath = folder.getCanonicalPath() + File.separator;
		return new File(filePath).getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * Never overwrites. While the target exists, a space and counter go before the extension,
	 * reusing the current candidate's name part each round: with name part 'a' and extension 'txt'
	 * the candidates run a.txt, a 1.txt, a 1 2.txt.
	 */
	private void extractFile(ZipInputStream inZip, String filePath) throws IOException {
		File file = new File(filePath);
		File filedir = new File(file.getParent());
		if(!filedir.exists()){
			filedir.mkdirs();
		}
		String destfullpath = FileUtils.makePath(file.getParent(), file.getName());
		File destFile = new File(destfullpath);

		int nIndex = 1;
		String strExt = FileUtils.getExtFromFilename(destFile.getName());
		if(strExt !=null && !strExt.isEmpty()){
			strExt = "." + strExt;
		}else{
			strExt= "";
		}
		while (destFile.exists()) {
			String name = FileUtils.getNameFromFilename(destFile.getName())
					+ " " + nIndex++ + strExt;
			destfullpath = FileUtils.makePath(destFile.getParent(), name);
			destFile = new File(destfullpath);
		}
		
		// A positive result from FileUtils.isMaxFileName drops the entry silently; the caller's
		// closeEntry still skips its data.
		if(FileUtils.isMaxFileName(destFile.getName())>0){
			return;
		}
		
		try{
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(destFile));
			int bytesIn = 0;
			byte[] readBuffer = new byte[BUFFER_SIZE];
			try {
			while ((bytesIn = inZip.read(readBuffer)) != -1) {
				bos.write(readBuffer, 0, bytesIn);
				// 检测一下，是否cancle
				if (mCancel)
					break;
			}
			} finally {
				bos.close();
			}
			// On cancel the partly written file is deleted, so no truncated output remains.
			if (mCancel && destFile != null && destFile.exists()) {
				destFile.delete();
			}
			
		}
		catch(FileNotFoundException e){
			LogUtils.logE("UnzipUtil", "extractFile FileNotFoundException:"+e);
			// Renames whatever is at the target path aside with the current time appended, then
			// opens the target again to leave an empty file. The entry's data is not written, and
			// a second failure to open propagates.
			File filefrom = new File(destFile.getAbsolutePath() + System.currentTimeMillis());
			destFile.renameTo(filefrom);
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(destFile));
			if(bos !=null){
				bos.close();
			}
		}
	}

	public void setCancel() {
		mCancel = true;
	}

	/**
	 * Counts entries, adding folders and files according to the two flags. When cancelled it
	 * returns 1 instead of a count, so callers check the cancel flag themselves, as decompressFile
	 * does.
	 */
	public int GetFileList(String zipFileString, boolean bContainFolder,
			boolean bContainFile) throws IOException {

		int totlaSize = 0;

		List<String> fileList = new ArrayList<String>();
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(
				zipFileString));
		ZipEntry zipEntry;
		String szName = "";

		try {
		while ((zipEntry = inZip.getNextEntry()) != null) {
			szName = zipEntry.getName();
			if (mCancel)
				break;
			if (zipEntry.isDirectory()) {
				if (bContainFolder) {
					fileList.add(szName);
				}
			} else {
				if (bContainFile)
					fileList.add(szName);
			}
		}
		} finally {
			inZip.close();
		}
		if (mCancel)
			return 1;

		totlaSize = fileList.size();
		return totlaSize;
	}
	public static void main(String[] args){
		new ZipUtil();
	}
}
