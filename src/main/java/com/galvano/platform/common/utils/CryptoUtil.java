/*
 * Offers two separate schemes that share the hex helpers. The first is a repeating-key XOR, where
 * enCrypt and deCrypt undo each other. The second is AES through javax.crypto, with the
 * transformation, key and IV taken from CryptoInfo. Output is lowercase hex text, and the decrypt
 * side expects that same form.
 */
package com.galvano.platform.common.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	private CryptoUtil() { }

	// String -> String
	public static String enCrypt(String string, String keystring) throws CryptoException {
		if(string==null || keystring==null){
			throw new CryptoException("string : null or keystring : null");	
		}
		// An empty input string gives an empty byte array, and byteArrayToHex turns that into
		// null.
		String result = byteArrayToHex(XorCrypt(string.getBytes(),keystring)); 
		return result;
	}
	public static String deCrypt(String hexstring, String keystring) throws CryptoException, UnsupportedEncodingException {
		if(hexstring==null || keystring==null){
			throw new CryptoException("string : null or keystring : null");	
		}
		// hexToByteArray returns null for an empty string, so XorCrypt then fails with a
		// NullPointerException on its length.
		byte[] check = hexToByteArray(hexstring);
		byte[] data = XorCrypt(check, keystring); 
	    String result = new String(data,"UTF-8");
		return result;
	}
	 
	/**
	 * Each byte is XORed with the key character at the same index modulo the key length. With a
	 * 3-character key, byte 4 uses character 1. Applying it twice restores the input. An empty key
	 * causes an ArithmeticException from the modulo.
	 */
	static byte[] XorCrypt(byte[] byteArray, String keystring) {
		byte[] result = new byte[byteArray.length];
		int keyStringLength = keystring.length();
		for(int i=0; i<byteArray.length; ++i ){
			result[i] = (byte) (byteArray[i] ^ keystring.charAt(i%keyStringLength));	
		}
		return result;
	}
 
	static byte[] hexToByteArray(String hex){
		if(hex==null || hex.length()==0){
			return null; 
		}
		// Takes two hex digits per byte; with an odd length the last digit is ignored, so "abc"
		// gives the single byte 0xab.
		byte[] ba = new byte[hex.length()/2];
		for(int i=0; i<ba.length; i++){
			ba[i] = (byte)Integer.parseInt(hex.substring(2*i,2*i+2),16);
		}
		return ba;
	}
 
	static String byteArrayToHex(byte[] ba){
		if(ba==null || ba.length==0){
			return null; 
		}
		
		StringBuffer sb = new StringBuffer(ba.length*2);
		String hexNumber;
		for(int i=0; i<ba.length; i++){
			// Masking with 0xff maps a negative byte into 0–255. Prefixing "0" and keeping the
			// last two characters pads the result, so 5 becomes "05" and -1 becomes "ff".
			hexNumber = "0"+Integer.toHexString(0xff & ba[i]);
			sb.append(hexNumber.substring(hexNumber.length()-2));
		}
		return sb.toString();
	}
	
	public static String AesEncryptWithCryptoInfo(String decryptSource,CryptoInfo cryptoInfo)
		throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{		
		// The key and IV are hex text decoded to raw bytes. cipher.init throws if the key length
		// is not one AES accepts or if the IV does not fit the chosen mode.
		SecretKeySpec keySpec = new SecretKeySpec(hexToByteArray(cryptoInfo.GetgKey()),"AES");
		IvParameterSpec ivSpec = new IvParameterSpec(hexToByteArray(cryptoInfo.GetIvkey()));
				
		Cipher cipher = Cipher.getInstance(cryptoInfo.GetEncryptType());
		
		//암호화 모드로 변경
		cipher.init(cipher.ENCRYPT_MODE, keySpec, ivSpec);
		
		//암호화
		byte[] encrypted = cipher.doFinal(decryptSource.getBytes("UTF-8"));

		//Hex형태로 인코딩			
		return  byteArrayToHex(encrypted);	
	}

	
	public static String AesDecryptWithCryptoInfo(String encryptSource,CryptoInfo cryptoInfo,String crypto,String title)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		SecretKeySpec keySpec = new SecretKeySpec(hexToByteArray(cryptoInfo.GetgKey()),"AES");
		IvParameterSpec ivSpec = new IvParameterSpec(hexToByteArray(cryptoInfo.GetIvkey()));
					
		Cipher cipher = Cipher.getInstance(cryptoInfo.GetEncryptType());
		
		//복호화 모드로 변경
		cipher.init(cipher.DECRYPT_MODE, keySpec, ivSpec);
		
		//복호화 
		byte[] original =  cipher.doFinal(hexToByteArray(encryptSource));

		//UTF-8 문자열로 변환
		return new String(original, "UTF-8");
	}
}
