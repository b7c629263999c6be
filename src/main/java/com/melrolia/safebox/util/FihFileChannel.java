/*
 * Gives byte-indexed read access to a region of a file opened with RandomAccessFile. The region is
 * memory-mapped through a FileChannel, or, when position or size exceeds the int range, read into
 * a byte array. Both forms are wrapped in FihMappedByteBuffer so callers read with get(index).
 * close releases the channel (if one was opened by map) and then the file.
 */
package com.melrolia.safebox.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class FihFileChannel {
	public String mFileName;
	public String mMode;
	private RandomAccessFile randomFile = null;
	private FileChannel fileChannel = null;

	public FihFileChannel(String filename, String mode)
			throws FileNotFoundException {
		mFileName = filename;
		mMode = mode;
		randomFile = new RandomAccessFile(filename, mode);
	}

	public FihMappedByteBuffer map(FileChannel.MapMode mapmode, long position, long size)
			throws IOException {
		FihMappedByteBuffer bb = null;
		// Mapping is used only when both values fit in an int. For example, position 3,000,000,000
		// is above 2,147,483,647, so it takes the read path.
		if (position <= Integer.MAX_VALUE && size <= Integer.MAX_VALUE) {
			fileChannel = randomFile.getChannel();
			MappedByteBuffer mb = fileChannel.map(mapmode, position, size);
			bb = new FihMappedByteBuffer(mb);
		} else {
			// the size read at once is expected to be less than 2GB
			bb = new FihMappedByteBuffer((int) size);
			randomFile.seek(position);
			randomFile.read(bb.buf);
		}

		return bb;
	}

	public void close() throws IOException {
		if (fileChannel != null) {
			fileChannel.close();
		}
		if (randomFile != null) {
			randomFile.close();
		}
	}

	/**
	 * Type 1 wraps a mapped buffer and type 2 a heap array. get returns 0 when the chosen backing
	 * is missing, and force and clear only act on the mapped form.
	 */
	public class FihMappedByteBuffer {
		MappedByteBuffer mMappedByteBuffer;
		int type; // 1: MappedByteBuffer 2:byte []
		byte[] buf = null;

		public FihMappedByteBuffer(int size) {
			type = 2;
			buf = new byte[size];
		}

		public FihMappedByteBuffer(MappedByteBuffer memory) {
			type = 1;
			mMappedByteBuffer = memory;
		}

		public byte get(int index) {
			if (type == 1 && mMappedByteBuffer != null) {
				return mMappedByteBuffer.get(index);
			} else if (type == 2 && buf != null) {
				return buf[index];
			}
			return 0;
		}

		public void force() {
			if (type == 1 && mMappedByteBuffer != null) {
				mMappedByteBuffer.force();
			}
		}

		public void clear() {
			if (type == 1 && mMappedByteBuffer != null) {
				mMappedByteBuffer.clear();
			}
		}
	}
}
