/*
 * Encrypts and decrypts registration strings with a CryptoUtils key made from a salt and the last
 * digits of the msisdn, and also produces that salt. Each failure is logged, posted on EventBus as
 * an ErrorInfo and rethrown as NetworkException, so callers handle a single checked type.
 */
package com.veldetia.smpl.net;

import android.util.Log;

import com.veldetia.smpl.interaction.InteractionModels.ErrorInfo;
import com.veldetia.smpl.support.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public final class RegInfoCrypto {

    public static String encrypt(final String id,
                                 final String salt,
                                 final String msisdn)
            throws NetworkException {
        String cryptotext = "";
        try {
            // Returns the EncryptedText's string form. decrypt rebuilds an EncryptedText from that
            // same string, so its salt and msisdn must match the ones used here.
            CryptoUtils.EncryptedText ciphertext =
                    CryptoUtils.encrypt(id,
                            deriveKey(salt, msisdn));
            cryptotext = ciphertext.toString();
        } catch (GeneralSecurityException | UnsupportedEncodingException
                | RuntimeException e) {
            // RuntimeException is caught too, so a short msisdn that makes deriveKey index out of
            // range also surfaces as NetworkException.
            Log.e("RegInfoHelper", "Unable to encrypt RegInfo for id: "
                    + id, e);
            org.greenrobot.eventbus.EventBus.getDefault().post(new ErrorInfo(Thread.currentThread().getName(), e));
            throw new NetworkException(
                    "Unable to encrypt registration info", e);
        }
        return cryptotext;
    }

    public static String decrypt(final String crypted,
                                 final String salt,
                                 final String msisdn)
            throws NetworkException {
        String plaintext = null;
        try {
            plaintext =
                    CryptoUtils.decrypt(new CryptoUtils.EncryptedText(crypted),
                            deriveKey(salt, msisdn));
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
	
	// builds the key password from the last characters of the msisdn
	private static CryptoUtils.DerivedKey deriveKey(final String salt, 
	    final String msisdn) 
	    throws GeneralSecurityException {
	    
	    // Takes the last six characters, or the second half when the msisdn is shorter. charAt(4)
	    // below needs at least five characters, so any msisdn under six characters throws
	    // StringIndexOutOfBoundsException.
	    final int srcStart = msisdn.length() >= 6 ? msisdn.length() - 6 
	        : msisdn.length() / 2;
	    final String srcStr = msisdn.substring(srcStart, msisdn.length());
	    StringBuilder sb = new StringBuilder(srcStr);
        // Example: msisdn 5551020304 gives 020304. Reversed it is 403020, inserting char 4 ('0')
        // at index 2 gives 4003020, appending char 2 ('0') gives 40030200, and appending 020304
        // with its zeros turned to ones (121314) yields 40030200121314.
        sb.reverse().insert(2, srcStr.charAt(4)).append(srcStr.charAt(2)
            ).append(srcStr.replaceAll("0", "1"));

        return CryptoUtils.createKey(sb.toString(), salt);
    }

    public static String generateSalt() throws NetworkException {
        String salt = "";
        try {
            byte[] rawsalt = CryptoUtils.generateSalt();
            // The raw salt is encoded to a string so that it can be stored in RegInfo and passed
            // back to decrypt.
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
