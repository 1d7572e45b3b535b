/*
 * Keeps one process-wide copy of registration info with its id and key decrypted, using the salt
 * carried in the input and the account's phone number as the key. The first successful getInstance
 * call builds it, and reset drops it so that the next call builds it again.
 */
package com.veldetia.smpl.net;

import android.content.Context;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.pojo.RegInfo;

public class RegInfoHolder {

    private static volatile RegInfoHolder instance;

    /**
     * After the first successful build, later arguments are ignored. If the constructor throws,
     * instance stays null and a later call tries again.
     */
    public static RegInfoHolder getInstance(Context context, RegInfo encryptedRegInfo) throws
                                                                                      NetworkException {
        if (instance == null) {
            synchronized (RegInfoHolder.class) {
                if (instance == null) {
                    instance = new RegInfoHolder(context, encryptedRegInfo);
                }
            }
        }

        return instance;
    }

    public static void reset() {
        instance = null;
    }

    RegInfo regInfo;

    private RegInfoHolder(Context context, RegInfo encryptedRegInfo) throws NetworkException {
        if (!encryptedRegInfo.isRegIdUsingEncryption() && !encryptedRegInfo.isRegKeyUsingEncryption()) {
            regInfo = encryptedRegInfo.copy();
        } else {
            String salt = encryptedRegInfo.getSalt();
            Account account = Account.getInstance(context);

            String accountKey = account.phoneNumber;
            
            // The copy comes first so that only the flagged fields are overwritten.
            regInfo = encryptedRegInfo.copy();
            
            if (encryptedRegInfo.isRegIdUsingEncryption()) {
                regInfo.setRegid(RegInfoCrypto.decrypt(encryptedRegInfo.getRegid(), salt, accountKey));
            }
            
            if (encryptedRegInfo.isRegKeyUsingEncryption()) {
                regInfo.setRegkey(RegInfoCrypto.decrypt(encryptedRegInfo.getRegkey(), salt, accountKey));
            }
        }
    }
}
