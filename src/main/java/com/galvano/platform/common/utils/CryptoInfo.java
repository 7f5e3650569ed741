/*
 * Holds the cipher transformation, the hex key and the hex IV that CryptoUtil's AES methods read.
 * The transformation is chosen from an integer code.
 */
package com.galvano.platform.common.utils;

public class CryptoInfo {
	private String mEncryptType="";
	private String mGKey;
	private String mIvkey;
	
	public CryptoInfo(int encType, String gKey, String ivKey)
	{
		// Any code other than 1 or 2 leaves the type empty, so IsValidCrypto returns false.
		if(encType == 1)
			mEncryptType ="AES/CFB8/NoPadding";
		else if(encType == 2)
			mEncryptType ="AES/CBC/PKCS5Padding";
			
		mGKey 		= gKey;
		mIvkey 	= ivKey;
	}
	
	public boolean IsValidCrypto() {
		if(ObjectUtils.isEmpty(mEncryptType) ||
				ObjectUtils.isEmpty(mGKey)||
				ObjectUtils.isEmpty(mIvkey))
			return false;
		
		return true;
	}
	
	public String GetEncryptType() {
		return mEncryptType;
	}

	public String GetgKey() {
		return mGKey;
	}

	public String GetIvkey() {
		return mIvkey;
	}	
}
