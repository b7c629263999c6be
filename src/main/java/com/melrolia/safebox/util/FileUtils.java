/*
 * Static helpers for path and name strings, file copying, size formatting, recursive size and
 * delete, and media-scanner broadcasts. The two copy methods follow one pattern. They choose an
 * unused target name and check its byte length against 255. They consult FileOperator's cancel
 * flag, then stream in chunks of at most 1 MB, capped further by free heap. Progress goes to
 * CommonDlgFragment every ten chunks and once at the end, and the partly written target is deleted
 * when cancelled or failed. Size units are powers of 1024.
 */
package com.melrolia.safebox.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.safebox.R;
import com.melrolia.safebox.fragment.CommonDlgFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;

public class FileUtils {
	
    /**
     * Binary units: GB_SIZE is 2^30 and still fits in an int; callers cast to long before dividing
     * a long size by it.
     */
    public static final int KB_SIZE = 1024;
    public static final int MB_SIZE = 1024 * KB_SIZE;
    public static final int GB_SIZE = 1024 * MB_SIZE;
    
	private static final String TAG = "FileUtils";

	/**
	 * Adds a separator only when path1 lacks a trailing one, so "a/" + "b" and "a" + "b" both give
	 * "a/b"; a null path1 throws NullPointerException.
	 */
	public static String makePath(String path1, String path2) {

	        if (path1.endsWith(File.separator)) {

	            return path1 + path2;

	        } else {

	            return path1 + File.separator + path2;

	        }

	    }

	/**
	 * Keeps everything before the last '/', so "/sdcard/x.txt" gives "/sdcard"; "/x" and a name
	 * with no slash both give an empty string.
	 */
	public static String getPathFromFilepath(String filepath) {

		int pos = filepath.lastIndexOf('/');
		if (pos != -1) {
			return filepath.substring(0, pos);
		}
		return "";

	}

	/**
	 * Returns the text after the last dot, without the dot: "a.tar.gz" gives "gz", "a." gives "".
	 * Only the last dot is found, so a dot in a directory part also counts.
	 */
	public static String getExtFromFilename(String filename) {
		if (filename == null) {
			return "";
		}
		int dotPosition = filename.lastIndexOf('.');
		if (dotPosition != -1) {
			return filename.substring(dotPosition + 1, filename.length());
		}

		return "";

	}

	/**
	 * Strips from the last dot onward: "a.tar.gz" gives "a.tar", ".hidden" gives "", and a name
	 * without a dot comes back unchanged.
	 */
	public static String getNameFromFilename(String filename) {
		if (filename == null) {
			return "";
		}
		
		int dotPosition = filename.lastIndexOf('.');
		if (dotPosition != -1) {
			return filename.substring(0, dotPosition);
		}
		
		return filename;
	}

	/**
	 * Returns how many bytes, in the platform default charset, the name exceeds 255. A positive
	 * result means too long, and zero or less fits. Null gives -1, so callers testing "> 0" treat
	 * it as fitting.
	 */
	public static int isMaxFileName(String strName) {
        if (null == strName) {
			return -1;
		}

		int nLen = strName.getBytes().length;

		int nMaxName = 255;

		return  nLen- nMaxName;
    }

	/**
	 * Reads the whole file into one heap array sized from the channel size measured at open time.
	 * Open and read errors propagate to the caller, while close errors are only printed.
	 */
	public static byte[] getByteFrom(File f) throws IOException {
		FileInputStream fs = null;
		FileChannel channel = null;
		ByteBuffer byteBuffer = null;
		try {
			fs = new FileInputStream(f);
			channel = fs.getChannel();
			byteBuffer = ByteBuffer.allocate((int) channel.size());
			// Repeats until read returns 0 because the buffer is full, or -1 at end of stream.
			while ((channel.read(byteBuffer)) > 0) {
			}
		} finally {
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return byteBuffer.array();
	}

	/**
	 * Copies oldFile.length() bytes to newPath through FileChannel.transferFrom, creating or
	 * truncating the target. Returns false for an empty path, a missing or non-regular source, or
	 * any failure. An IOException also shows the not-enough-memory message through Utils.
	 */
	public static boolean copyStorageFile(Context context, String oldPath,
			String newPath) {

		boolean isSuccess = false;
		if (TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)) {
			return isSuccess;
		}

		File oldFile = new File(oldPath);

		if (!oldFile.exists() || !oldFile.isFile()) {

			return isSuccess;

		}
		FileOutputStream fs = null;
		FileInputStream initStream = null;
		FileChannel outFc = null, infc = null;

		try {

			initStream = new FileInputStream(oldPath);

		} catch (FileNotFoundException e1) {
			LogUtils.logV("DecryptUtils", "copyStorageFile error:" + e1);
			return isSuccess;

		} catch (IOException e) {

			Utils.showNoEnoughMemory(context);
			LogUtils.logV("DecryptUtils", "copyStorageFile error:" + e);
			return isSuccess;

		}
		
		try {
			fs = new FileOutputStream(newPath);

			infc = initStream.getChannel();
			outFc = fs.getChannel();

			// Writes from position 0 of the new file, taking the byte count from the source length
			// read just now.
			outFc.transferFrom(infc, 0, oldFile.length());
			isSuccess = true;

		} catch (FileNotFoundException e1) {
			LogUtils.logV("DecryptUtils", "copyStorageFile error:" + e1);
		} catch (IOException e) {
			Utils.showNoEnoughMemory(context);
			LogUtils.logV("DecryptUtils", "copyStorageFile error:" + e);
		} finally {

			// Channels are closed before the streams they came from.
			try {
				if (null != outFc) {
					outFc.close();
				}
				if (null != infc) {
					infc.close();
				}
				if (null != initStream) {
					initStream.close();
				}
				if (null != fs) {
					fs.close();
				}

			} catch (IOException e) {
				LogUtils.logV("DecryptUtils", "copyStorageFile close channel error:" + e);
			}

		}

		return isSuccess;

	}

	/**
	 * Picks the largest unit with at least one whole unit, then prints the whole part, the locale
	 * decimal separator and two truncated fraction digits. For example, 1536 bytes gives iA = 1
	 * and remainder 512, so 512 / 1024 * 100 = 50 and the result is "1.50" plus the KB text. Sizes
	 * under 1024 print the raw count with the byte text and no fraction.
	 */
	public static String formatSize(long size, Context context) {
		NumberFormat nf = NumberFormat.getInstance();
		DecimalFormatSymbols sym;
		char decSeparator = '.';

		// Falls back to '.' when the locale's NumberFormat is not a DecimalFormat.
		if (nf instanceof DecimalFormat) {
			sym = ((DecimalFormat) nf).getDecimalFormatSymbols();
			decSeparator = sym.getDecimalSeparator();
		}
		long iA, iB;
		long iSize;
		String strUnit;
		if ((size / ((long) GB_SIZE)) > 0) {
			strUnit = context.getResources().getString(R.string.fih_file_browser_size_gb_txt);
			iSize = GB_SIZE;
		} else if ((size / ((long) MB_SIZE)) > 0) {
			strUnit = context.getResources().getString(R.string.fih_file_browser_size_mb_txt);
			iSize = MB_SIZE;
		} else if ((size / ((long) KB_SIZE)) > 0) {
			strUnit = context.getResources().getString(R.string.fih_file_browser_size_kb_txt);
			iSize = KB_SIZE;
		} else {
			StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
			strUnit = context.getString(R.string.fih_file_browser_size_byte_txt);
			resultBuffer.append(strUnit);
			return resultBuffer.toString();
		}
		iA = size / iSize;
		// Truncates rather than rounds: 2047 bytes leaves remainder 1023, and 1023 / 1024 * 100 =
		// 99.9 becomes 99, giving "1.99".
		iB = (long) (((double) (size % iSize)) / iSize * 100);
		StringBuilder resultBuffer = new StringBuilder(String.format("%s%c",Long.toString(iA), decSeparator));
		resultBuffer.append(String.format("%02d", iB));
		resultBuffer.append(strUnit);
		return resultBuffer.toString();
	}

	public static void fileScan(Context context, String filePath) {
		Uri fileUri = Uri.parse("file://" + filePath);
		context.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
	}

	/**
	 * Instance method, unlike the rest of the class. It recurses into every subdirectory and scans
	 * each regular file whose name contains ".mp3" anywhere.
	 */
	public void folderScan(Context context, String folderPath) {
		File file = new File(folderPath);
		if (file.isDirectory()) {
			File[] array = file.listFiles();
			for (int i = 0; i < array.length; i++) {
				File f = array[i];
				if (f.isFile()) {
					if (f.getName().contains(".mp3")) {
						fileScan(context, f.getAbsolutePath());
					}
				} else {
					folderScan(context, f.getAbsolutePath());
					
				}
			}
		}
	}

    public static Uri getUri(File file){
        if (file != null) {
            return Uri.fromFile(file);
        }
        return null;
    }

    /**
     * Uses only the Uri's path and ignores its scheme; returns null when the Uri or its path is
     * null.
     */
    public static File getFile(Uri uri){
        if(uri != null) {
            String filepath = uri.getPath();
            if(filepath != null) {
                return new File(filepath);
            }
        }
        return null;
    }
    
	/**
	 * Free bytes on primary external storage, computed as block size times available blocks; any
	 * exception yields 0.
	 */
	public static long getSdAvailableSize() {
        long sdSize = 0;
        try {
            File sd_path = Environment.getExternalStorageDirectory();
            StatFs sd_stat = new StatFs(sd_path.getPath());
            long sd_blockSize = sd_stat.getBlockSize();
            long sd_availableBlocks = sd_stat.getAvailableBlocks();
            sdSize = sd_blockSize * sd_availableBlocks;
        } catch (Exception e) {
        }
        return sdSize;
    }	

	/**
	 * For a regular file, returns its length. Otherwise it walks the tree breadth first with
	 * folderArray as a queue, adding the length of each directory entry and each file. A null or
	 * missing path gives 0.
	 */
	public static long getFileLength(String path) {
        long size = 0;
        if (path != null) {
            File curFile = new File(path);
            if (curFile.isFile()) {
                size = curFile.length();
            } else {
                ArrayList<String> folderArray = new ArrayList<String>();
                size += curFile.length(); // if empty, return + 0
                folderArray.add(curFile.getAbsolutePath());
                while (!folderArray.isEmpty()) {
                    String curPath = folderArray.remove(0);
                    File[] files = new File(curPath).listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.exists() && file.isFile()) {
                                size += file.length();
                            } else if (file.exists() && file.isDirectory()) {
                                folderArray.add(file.getAbsolutePath());
                                size += file.length();
                            }
                        }
                    }
                }
            }
        }
        return size;
	}	

    /**
     * Copies srcFile into directory dstPath, creating it if needed. On a name clash, " 1", " 2"
     * and so on go before the extension, so "a.txt" becomes "a 1.txt". Returns the new full path,
     * or null on any failure, cancellation or overlong name.
     */
    public static String copyFile(String srcFile, String dstPath) {
        boolean bHasException = false;
        File in = new File(srcFile);
        if (!in.exists() || in.isDirectory()) {
            LogUtils.logV("FileUtils", "copyFile: file not exist or is directory, " + srcFile);
            return null;
        }
        String dstName = null;
        FileOutputStream fsOut = null;
        FileInputStream fsIn = null;
        try {
            fsIn = new FileInputStream(in);
            File outPlace = new File(dstPath);
            if (outPlace.exists() || outPlace.mkdirs()) {
                String dstFileName = in.getName();
                dstName = makePath(dstPath, dstFileName);
                File out = new File(dstName);
                int i = 1;
                String strExt = FileUtils.getExtFromFilename(in.getName());
                if (null == strExt || TextUtils.isEmpty(strExt)) {
					strExt = "";
				} else {
					strExt = "." + strExt;
				}
                
                // Append " 1", " 2", ... to the name until it is unused
                while (out.exists()) {
                    dstFileName = FileUtils.getNameFromFilename(in.getName()) + " " + i++ + strExt;
                    dstName = makePath(dstPath, dstFileName);
                    out = new File(dstName);
                }
                // Checks the name finally chosen, suffix included, against the 255-byte limit.
                if (FileUtils.isMaxFileName(out.getName()) > 0) {
                    LogUtils.logE(TAG, "Can not create file with Long name");
                    return null;
                }
                // Cancellation is checked before anything is created. createNewFile returns false
                // if the name was taken after the exists() loop. No file of this call exists yet,
                // so nothing is deleted.
                if (FileOperator.getOperationCancelStatus() || out.createNewFile() == false) {
                    return null;
                }
                fsOut = new FileOutputStream(out);
            } else {
                return null;
            }
			// Read in chunks of at most 1 MB, bounded by the free heap
			long readCount = getFreeHeapSize();
			if (readCount > MB_SIZE) {
				readCount = MB_SIZE;
			}
			Log.d(TAG, "ReadCount: [" + readCount + "]");
			byte[] buf = new byte[(int) readCount];
			int readLen = 0;
			long sizeLastTime = 0;
			int nLoopCount =0;
			while ((readLen = fsIn.read(buf, 0, (int)readCount)) != -1) {
				// Cancellation between chunks is treated as failure, so the finally block deletes
				// the partial target and the method returns null.
				if (FileOperator.getOperationCancelStatus()) {
					bHasException = true;
					break;
				}
				fsOut.write(buf, 0, readLen);
				sizeLastTime += readLen;
				nLoopCount++;
				// Each report carries only the bytes since the previous one, and the call after
				// the loop sends the rest, so the reports add up to the bytes written; with 1 MB
				// chunks that is about every 10 MB.
				if(nLoopCount % 10 == 0)
				{
					CommonDlgFragment.updateProgress(sizeLastTime);
					sizeLastTime = 0;
				}
			}
			CommonDlgFragment.updateProgress(sizeLastTime);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "copyFile: file not found, " + srcFile);
			bHasException = true;
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "copyFile: " + e.toString());
			bHasException = true;
		} finally {
			try {
				// dstName is still null if the source could not be opened, so no target is deleted
				// in that case.
				if (bHasException && dstName != null) {
					File dstFile = new File(dstName);
					dstFile.delete();
				}
				if (fsIn != null) {
					fsIn.close();
				}
				if (fsOut != null) {
					fsOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bHasException) {
			return null;
		}
		return dstName;
	}
    
    /**
     * Like copyFile, but dstName is the full target path and clash suffixes are built from the
     * target's own name. Returns the path actually written, or null.
     */
    public static String copyNewFile(String srcFile, String dstName) {
    	boolean bHasException = false;
    	File in = new File(srcFile);
    	if (!in.exists() || in.isDirectory()) {
    		LogUtils.logV("FileUtils", "copyFile: file not exist or is directory, " + srcFile);
    		return null;
    	}
    	FileOutputStream fsOut = null;
    	FileInputStream fsIn = null; 
    	try {
    		fsIn = new FileInputStream(in);
    		File out = new File(dstName);
    		int i = 1;
    		String strExt = FileUtils.getExtFromFilename(out.getName());
    		if (null == strExt || TextUtils.isEmpty(strExt)) {
    			strExt = "";
    		} else {
    			strExt = "." + strExt;
    		}
    		
    		// Append " 1", " 2", ... to the name until it is unused
    		while (out.exists()) {
    			// Each pass bases the name on out.getName(), which already carries the earlier
    			// suffix. So "a.txt" becomes "a 1.txt", then "a 1 2.txt".
    			String dstFileName = FileUtils.getNameFromFilename(out.getName()) + " " + i++ + strExt;
    			dstName = makePath(out.getParent(), dstFileName);				
    			out = new File(dstName);
    		}
			if (FileUtils.isMaxFileName(out.getName()) > 0) {
				LogUtils.logE(TAG, "Can not create file with Long name");
				return null;
			}
    		if (FileOperator.getOperationCancelStatus() || out.createNewFile() == false) {
    			return null;
    		}   		
    		fsOut = new FileOutputStream(out);
    		
			// Read in chunks of at most 1 MB, bounded by the free heap
			long readCount = getFreeHeapSize();
			if (readCount > MB_SIZE) {
				readCount = MB_SIZE;
			}			
			Log.d(TAG, "ReadCount: [" + readCount + "]");
			byte[] buf = new byte[(int) readCount];
			int readLen = 0;
			long sizeLastTime = 0;
			int nLoopCount =0;
			while ((readLen = fsIn.read(buf, 0, (int)readCount)) != -1) {
				if (FileOperator.getOperationCancelStatus()) {
					bHasException = true;
					break;
				}
				fsOut.write(buf, 0, readLen);
				nLoopCount++;
				sizeLastTime += readLen;
				if(nLoopCount % 10 == 0)
				{
					CommonDlgFragment.updateProgress(sizeLastTime);
					sizeLastTime = 0;
				}
			}
			CommonDlgFragment.updateProgress(sizeLastTime);
    	} catch (FileNotFoundException e) {
    		Log.e(TAG, "copyFile: file not found, " + srcFile);
    		bHasException = true;
    		e.printStackTrace();
    	} catch (IOException e) {
    		Log.e(TAG, "copyFile: " + e.toString());
    		bHasException = true;
    	} finally {
    		try {
    			if (bHasException) {
    				File dstFile = new File(dstName);
    				dstFile.delete();
    			}
    			if (fsIn != null) {
    				fsIn.close();
    			}	
    			if (fsOut != null) {
    				fsOut.close();
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}    	
    	if (bHasException) {
    		return null;
    	}else{
    		return dstName;
    	}
    }

    /**
     * Reports free memory within the heap currently allocated to the runtime, not the maximum it
     * could grow to.
     */
    private static long getFreeHeapSize() {
        Runtime r = Runtime.getRuntime();

        return r.freeMemory();
    }     
    
	/**
	 * Formats with fixed English labels and no GB unit. The fraction is an integer percentage
	 * without zero padding: 1536 gives "1.50 KB", 1034 gives 100*10/1024 = 0, so "1.0 KB", and 500
	 * gives "500 Bytes".
	 */
	static String convertFileSize(long filesize) {
		String strUnit = "Bytes";
		String strAfterComma = "";
		int intDivisor = 1;
		if (filesize >= MB_SIZE) {
			strUnit = "MB";
			intDivisor = MB_SIZE;
		} else if (filesize >= KB_SIZE) {
			strUnit = "KB";
			intDivisor = KB_SIZE;
		}
		if (intDivisor == 1)
			return filesize + " " + strUnit;
		strAfterComma = "" + 100 * (filesize % intDivisor) / intDivisor;
		if (strAfterComma == "")
			strAfterComma = ".0";
		return filesize / intDivisor + "." + strAfterComma + " " + strUnit;
	}

	/**
	 * Deletes depth first, children before their directory. It stops and returns false at the
	 * first child that cannot be removed. A path that does not exist returns false, and so does a
	 * directory whose listFiles() returns null, which is left in place.
	 */
	public static boolean delAllFile(String path) {
		boolean bSuccess = false;
		File file = new File(path);
		if (file == null || !file.exists()) {
			return bSuccess;
		}
		if (file != null) {
			/* listFiles() returns null on an I/O error. */
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null) {
					for (File child : files) {
						if (child != null) {
							bSuccess = delAllFile(child.getAbsolutePath());
							if (!bSuccess)
								return bSuccess;
						}
					}
				} else {
					return bSuccess;
				}
			}
			bSuccess = deleteSingleFile(file);
		} else {
			Log.e(TAG, "DeleteFile: null parameter");
		}
		return bSuccess;
	}

	/**
	 * A failed delete still counts as success when the file is already gone, for example if it was
	 * removed by someone else in between.
	 */
	static boolean deleteSingleFile(File file) {
		boolean bRet = false;

		bRet = file.delete();
		if (!bRet && !file.exists()) {
			bRet = true;
		}
		return bRet;
	}	
}
