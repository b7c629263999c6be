/*
 * Two interfaces that turn into each other: encrypted data decrypts to raw, raw encrypts back.
 */
package com.melrolia.safebox.model;

public interface Crypto {

	interface CryptoData {
		RawData decrypt();
	}

	interface RawData {
		CryptoData encrypt();
	}
}
