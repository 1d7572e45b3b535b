package com.veldetia.smpl.net;

import android.util.Log;

import com.veldetia.smpl.interaction.InteractionModels.ErrorInfo;
import com.veldetia.smpl.support.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public final class RegInfoCrypto {

    public static String encrypt(final String id,
                                 final String msisdn,
                                 final String salt)
            throws NetworkException {
        String cryptotext = "";
        try {
            CryptoUtils.EncryptedText ciphertext =
                    CryptoUtils.encrypt(id,
                            deriveKey(msisdn, salt));
            cryptotext = ciphertext.toString();
        } catch (GeneralSecurityException | UnsupportedEncodingException
                | RuntimeException e) {
            Log.e("RegInfoHelper", "Unable to encrypt RegInfo for id: "
                    + id, e);
            org.greenrobot.eventbus.EventBus.getDefault().post(new ErrorInfo(Thread.currentThread().getName(), e));
            throw new NetworkException(
                    "Unable to encrypt registration info", e);
        }
        return cryptotext;
    }

    public static String decrypt(final String crypted,
                                 final String msisdn,
                                 final String salt)
            throws NetworkException {
        String plaintext = null;
        try {
            plaintext =
                    CryptoUtils.decrypt(new CryptoUtils.EncryptedText(crypted),
                            deriveKey(msisdn, salt));
        } catch (GeneralSecurityException | UnsupportedEncodingException
                | RuntimeException e) {
            Log.e("RegInfoHelper", "Unable to decrypt RegInfo for id: "
                    + crypted, e);
            org.greenrobot.eventbus.EventBus.getDefault().post(new ErrorInfo(Thread.currentThread().getName(), e));
            throw new NetworkException(
                    "Unable to decrypt registration info", e);
        }
        return plaintext;
	}
	
	// builds the key password from the last characters of the key source
	private static CryptoUtils.DerivedKey deriveKey(final String msisdn, 
	    final String key) 
	    throws GeneralSecurityException {
	    
	    final int srcLen = key.length() >= 6 ? key.length() - 6 
	        : key.length() / 2;
	    final String srcStr = key.substring(srcLen, key.length());
	    StringBuilder sb = new StringBuilder(srcStr);
        sb.reverse().insert(2, srcStr.charAt(4)).append(srcStr.charAt(2)
            ).append(srcStr.replaceAll("0", "1"));

	    CryptoUtils.DerivedKey dkey = CryptoUtils.createKey(sb.toString(), msisdn);	    
        return dkey;
    }

    public static String generateSalt() throws NetworkException {
        String salt = "";
        try {
            byte[] rawsalt = CryptoUtils.generateSalt();
            salt = CryptoUtils.encode(rawsalt);
        } catch (GeneralSecurityException e) {
            Log.e("RegInfoHelper", "Unable to set" +
                    " salt for encrypting RegInfo", e);
            org.greenrobot.eventbus.EventBus.getDefault().post(new ErrorInfo(Thread.currentThread().getName(), e));
            throw new NetworkException("Unable to set" +
                    " salt for encrypting RegInfo", e);
        }
        return salt;
    }
}
