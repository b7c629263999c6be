/*
 * Builds the fixed 1024-byte header that marks and describes a protected file. The constructor
 * allocates one array per header field, fills each from the source path and the chosen method
 * code, then calls totalHead to lay the fields end to end at the start of Head. The fields take
 * 170 bytes, which equals OBITMAP_SIZE, and the rest of Head stays zero. The init methods read
 * only srcPath and method, so both must be set before they run. encodeOHead reuses the generated
 * key to transform another byte block with the same method.
 */
package com.melrolia.safebox.model;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class HeadInfo {
	public static final int HeadLength = 1024;
	public static final int OBITMAP_SIZE = 170;

	public static final int OBITMAP_SIZE_LENGTH = 8;

	static final int LABLE_LEN = 14;
	static final int VERSION_LEN = 2;
	static final int TYPE_LEN = 14;
	static final int FILE_LEN = 8;
	static final int METHOD_LEN = 2;
	static final int KEYLEN_LEN = 2;
	static final int KEY_LEN = 128;

	static final int METHOD_XOR = 1;
	static final int METHOD_DES = 2;
	static final int METHOD_MD5 = 3;
	static final int METHOD_AES = 4;

	/**
	 * Each array below is one header field, sized by the matching *_LEN constant; totalHead copies
	 * them in declaration order.
	 */
	public byte[] lable;
	public byte[] version;
	public byte[] Head;
	public String srcPath;
	public int method;
	public byte[] type;
	public byte[] fileLen;
	public byte[] enMethod;
	public byte[] keyLen;
	public byte[] key;

	public byte[] getHead() {
		return Head;
	}

	public HeadInfo(String path, int md) {
		srcPath = path;
		method = md;
		Head = new byte[HeadLength];
		lable = new byte[LABLE_LEN];
		version = new byte[VERSION_LEN];
		type = new byte[TYPE_LEN];
		fileLen = new byte[FILE_LEN];
		enMethod = new byte[METHOD_LEN];
		keyLen = new byte[KEYLEN_LEN];
		key = new byte[KEY_LEN];
		initLable();
		initVersion();
		initType();
		initFileLen();
		initMethod();
		initKeyLen();
		initKey();
		// Must run last, because it snapshots the arrays that the init calls have just filled.
		totalHead();
	}

	/**
	 * Resulting offsets: label 0–13, version 14–15, type 16–29, length 30–37, method 38–39, key
	 * length 40–41, key 42–169. The label is copied at its own length, so these offsets hold only
	 * while getLable yields LABLE_LEN bytes.
	 */
	public void totalHead() {
		int i = 0;
		int j = 0;
		while (i < lable.length) {
			Head[j] = lable[i];
			i++;
			j++;
		}
		i = 0;
		while (i < version.length) {
			Head[j] = version[i];
			i++;
			j++;
		}
		i = 0;
		while (i < type.length) {
			Head[j] = type[i];
			i++;
			j++;
		}
		i = 0;
		while (i < fileLen.length) {
			Head[j] = fileLen[i];
			i++;
			j++;
		}
		i = 0;
		while (i < enMethod.length) {
			Head[j] = enMethod[i];
			i++;
			j++;
		}
		i = 0;
		while (i < keyLen.length) {
			Head[j] = keyLen[i];
			i++;
			j++;
		}
		i = 0;
		while (i < key.length) {
			Head[j] = key[i];
			i++;
			j++;
		}
	}

	public void initLable() {
		lable = getLable();
	}

	public void initVersion() {
		version[0] = 0x00;
		version[1] = 0x01;
	}

	/**
	 * Stores the extension only when the last dot comes after the last slash, so a dot in a
	 * directory name is not taken as one; for example "dir/pic.jpg" gives j,p,g,'$','$' and then
	 * zeros.
	 */
	public void initType() {// $$ : file
							// without
							// ext
		byte[] b = null;
		int i;
		if (srcPath.lastIndexOf("/") < srcPath.lastIndexOf(".")) {
			String s = srcPath.substring(srcPath.lastIndexOf(".") + 1,
					srcPath.length());

			try {
				b = s.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Extensions of 12 or more bytes are cut to 12 so the two '$' (0x24) markers still fit
			// in the 14-byte field.
			if (b.length >= 12) {
				for (i = 0; i < 12; i++) {
					type[i] = b[i];
				}
				type[12] = 0x24;
				type[13] = 0x24;
			} else {
				for (i = 0; i < TYPE_LEN; i++) {
					if (i < b.length) {
						type[i] = b[i];
					} else if (i == b.length) {
						type[i] = 0x24;
					} else if (i == b.length + 1) {
						type[i] = 0x24;
					} else {
						type[i] = 0x00;
					}
				}
			}
		} else {
			type[0] = '$';
			type[1] = '$';
			int ii = 2;
			while (ii < TYPE_LEN) {
				type[ii] = 0x00;
				ii++;
			}
		}
	}

	public void initFileLen() {
		File file = new File(srcPath);
		long filelen = file.length();
		// A missing or empty file leaves fileLen at its allocated eight zero bytes.
		if (filelen > 0) {
			fileLen = getFileLen(filelen);
		}
	}

	public void initMethod() {
		// Both this and keyLen are two-byte values with the high byte zero; a method code outside
		// 1–4 leaves the low byte zero.
		enMethod[0] = 0x00;

		switch (method) {
		case METHOD_XOR:
			enMethod[1] = 0x01;
			break;
		case METHOD_DES:
			enMethod[1] = 0x02;
			break;
		case METHOD_MD5:
			enMethod[1] = 0x03;
			break;
		case METHOD_AES:
			enMethod[1] = 0x04;
			break;
		}
	}

	public void initKeyLen() {
		keyLen[0] = 0x00;
		switch (method) {
		case METHOD_XOR:
			keyLen[1] = 0x01;
			break;
		case METHOD_DES:
			keyLen[1] = 0x08;
			break;
		case METHOD_MD5:
			keyLen[1] = 0x08;
			break;
		case METHOD_AES:
			keyLen[1] = 0x10;
			break;
		}
	}

	public void initKey() {
		switch (method) {
		case METHOD_XOR:
			// Math.random() * 255 truncates to 0–254 and is then narrowed to a signed byte.
			key[0] = (byte) ((Math.random() * 255));
			break;
		// DES and AES get fixed ASCII bytes filling 8 and 16 slots to match initKeyLen; the MD5
		// case leaves the key all zero.
		case METHOD_DES:
			key[0] = "K".getBytes()[0];
			key[1] = "E".getBytes()[0];
			key[2] = "Y".getBytes()[0];
			key[3] = "_".getBytes()[0];
			key[4] = "P".getBytes()[0];
			key[5] = "L".getBytes()[0];
			key[6] = "H".getBytes()[0];
			key[7] = "D".getBytes()[0];
			break;
		case METHOD_AES:
			key[0] = "K".getBytes()[0];
			key[1] = "E".getBytes()[0];
			key[2] = "Y".getBytes()[0];
			key[3] = "_".getBytes()[0];
			key[4] = "P".getBytes()[0];
			key[5] = "L".getBytes()[0];
			key[6] = "A".getBytes()[0];
			key[7] = "C".getBytes()[0];
			key[8] = "E".getBytes()[0];
			key[9] = "H".getBytes()[0];
			key[10] = "O".getBytes()[0];
			key[11] = "L".getBytes()[0];
			key[12] = "D".getBytes()[0];
			key[13] = "E".getBytes()[0];
			key[14] = "R".getBytes()[0];
			key[15] = "_".getBytes()[0];
			break;
		}
	}

	/**
	 * Stores each pair of decimal digits as one byte valued 0–99. Example: 123456 gives byte 5 =
	 * 12, leaving 3456; byte 6 = 34, leaving 56; byte 7 = 56. Bytes 0–2 are always zero.
	 */
	public byte[] getFileLen(long l) {
		byte[] byteLen = new byte[8];
		byteLen[0] = 0x00;
		byteLen[1] = 0x00;
		byteLen[2] = 0x00;
		byteLen[3] = (byte) (((l / 1000000000) * 10) + ((l / 100000000) % 10));
		l -= byteLen[3] * 100000000L;
		byteLen[4] = (byte) (((l / 10000000) * 10) + ((l / 1000000) % 10));
		l -= byteLen[4] * 1000000L;
		byteLen[5] = (byte) (((l / 100000) * 10) + ((l / 10000) % 10));
		l -= byteLen[5] * 10000L;
		byteLen[6] = (byte) (((l / 1000) * 10) + ((l / 100) % 10));
		l -= byteLen[6] * 100L;
		byteLen[7] = (byte) (((l / 10) * 10) + ((l / 1) % 10));
		return byteLen;
	}

	public byte[] getLable() {
		String s = "InfocusSafebox";
		byte[] b = null;
		try {
			b = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Only the XOR method changes the bytes, applying key[0] to every byte; the output has the
	 * same length as the input.
	 */
	public byte[] encodeOHead(byte[] Ohead) {
		byte[] enOHead = new byte[Ohead.length];
		switch (method) {
		case METHOD_XOR:
			for (int i = 0; i < Ohead.length; i++) {
				enOHead[i] = (byte) (Ohead[i] ^ key[0]);
			}
			break;
		default:
			break;
		}
		return enOHead;
	}
}
