/*
 * Wraps RSA with PKCS#1 padding through the "BC" provider. The constructor asks the native library
 * for a hex-encoded public key, decodes it to bytes, and init(byte[]) builds an X.509 public key
 * with no private half. init(int) instead generates a full key pair. Both encrypt and decrypt
 * re-initialise the one shared Cipher with the public key on each call.
 */
package com.melrolia.DataCollect.Common.Crypt;

import com.melrolia.DataCollect.Common.Logger;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class CryptAsyn 
{
    public final static String TAG = CryptAsyn.class.getSimpleName();
	public native String loadDefault();
	/**
	 * Runs when the class loads, so the native loadDefault method is bound before any constructor
	 * calls it.
	 */
	static
	{
		// load the library
		System.loadLibrary("DataCollect");
	}
	
    protected Cipher m_ciCipher = null;
    protected KeyPair m_skKey = null;
    
    public String m_szPubKey = ""; 
    
    /**
     * Any exception is only logged; m_skKey and m_ciCipher then stay as they were, possibly null.
     */
    public CryptAsyn() {
    	try {
    		m_szPubKey = loadDefault();
			byte []bPublicKey = hexStringToByteArray(m_szPubKey);
    		init( bPublicKey );
    	} catch (Exception e) {
            Logger.e(TAG, "CryptAsyn() Exception = " + e );
    	}
        
    }
    
    /**
     * Generates a new key pair of the given size in bits, so after this both getPublicKey and
     * getPrivateKey return encoded keys.
     */
    public void init( int iKeyLength ) throws Exception 
    {
    	KeyPairGenerator kgGenerator = KeyPairGenerator.getInstance("RSA", "BC");
    	kgGenerator.initialize(iKeyLength);
    	m_skKey = kgGenerator.genKeyPair();
    	    
    	m_ciCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
    }
    
    /**
     * Expects DER-encoded X.509 public key bytes; with null input the key pair holds no public
     * key. The private half is always null here, so getPrivateKey returns null after this init.
     */
    public void init( byte []m_yPubKey ) throws Exception 
    {
    	PublicKey pkKey = null;
		PrivateKey pkPrivateKey = null;
    	KeyFactory kfKeyFactory = KeyFactory.getInstance("RSA", "BC");
    	
    	if( m_yPubKey != null )
    	{
    		X509EncodedKeySpec kspKeySpec = new X509EncodedKeySpec(m_yPubKey);
    		pkKey = kfKeyFactory.generatePublic(kspKeySpec);
    	}
    	
    	m_skKey = new KeyPair(pkKey, pkPrivateKey);
    	m_ciCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
    }
    
    public byte []getPublicKey()
    {
    	return ( m_skKey != null ) && ( m_skKey.getPublic() != null ) ?
    			m_skKey.getPublic().getEncoded() : null;
    }
    
    public byte []getPrivateKey()
    {
    	return ( m_skKey != null ) && ( m_skKey.getPrivate() != null ) ?
    			m_skKey.getPrivate().getEncoded() : null;
    }
    
    /**
     * With PKCS#1 v1.5 padding one call takes at most the key size in bytes minus 11; for a
     * 2048-bit key that is 245 bytes.
     */
    public byte[] encryptPublic( byte []byMessage ) throws Exception
    {
    	m_ciCipher.init( Cipher.ENCRYPT_MODE, m_skKey.getPublic() );
        byte[] baCipherText = m_ciCipher.doFinal(byMessage); 
    	
		return baCipherText;
    }
    
    /**
     * Decrypts with the public key, which recovers data that was encrypted with the matching
     * private key.
     */
    public byte[] decryptPublic( byte []byCipherText ) throws Exception
    {
    	m_ciCipher.init( Cipher.DECRYPT_MODE, m_skKey.getPublic() );
        byte[] baPlainText = m_ciCipher.doFinal(byCipherText);  
    	
		return baPlainText;
    }

	/**
	 * An odd-length string gets a leading '0', so "abc" becomes "0abc" and decodes to 0x0A, 0xBC.
	 * Each pair becomes one byte: "1f" gives (1 << 4) + 15 = 31. A single non-hex character makes
	 * the whole result null.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] b = null;
		if (s.length() % 2 == 1)
			s = "0" + s;
		int j = s.length();
		b = new byte[j / 2];
		for (int i = 0; i < j; i += 2) {
			if (!isHexCharacter(s.charAt(i)) || !isHexCharacter(s.charAt(i + 1))) {
				b = null;
				break;
			}
			b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}

		return b;
	}

	/**
	 * Codes 65 to 70 are 'A' to 'F' and 97 to 102 are 'a' to 'f'.
	 */
	public static boolean isHexCharacter(Character c) {
		int c1 = (int) c.charValue();
		return Character.isDigit(c.charValue()) || ((c1 > 64) && (c1 < 71))
				|| ((c1 > 96) && (c1 < 103));
	}
}
