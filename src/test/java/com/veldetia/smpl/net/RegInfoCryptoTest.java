package com.veldetia.smpl.net;

import android.content.Context;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.pojo.RegInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RegInfoCryptoTest {

    private static final String REGID = "REGID0123456789ABCDEFGHJ";
    private static final String PHONE = "01812345678";

    @After
    public void tearDown() {
        // This clears the Account and RegInfoHolder singletons, so the number set below does not
        // carry into other tests.
        JobRunner.reset();
    }

    @Test
    public void encryptedWithThePhoneNumberDecryptsOnlyWithIt() throws Exception {
        String salt = RegInfoCrypto.generateSalt();
        String crypted = RegInfoCrypto.encrypt(REGID, salt, PHONE);

        assertNotEquals(REGID, crypted);
        assertEquals(REGID, RegInfoCrypto.decrypt(crypted, salt, PHONE));
        // This number differs from PHONE only in its last digit. decrypt must throw rather than
        // return other text.
        try {
            RegInfoCrypto.decrypt(crypted, salt, "01812345679");
            fail("another number must not decrypt");
        } catch (NetworkException expected) {
            // the MAC check refuses the wrong key
        }
    }

    @Test
    public void regInfoHolderDecryptsTheStoredRegInfoWithTheAccountNumber() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The number must be on the account before the holder is created, because the holder
        // decrypts with the account's number.
        Account.getInstance(context).phoneNumber = PHONE;
        String salt = RegInfoCrypto.generateSalt();
        // Any base64 text will do here; it only has to come back unchanged after the encrypt and
        // decrypt round trip.
        String regkey = "a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2U=";
        RegInfo stored = new RegInfo();
        stored.setSalt(salt);
        stored.setRegid(RegInfoCrypto.encrypt(REGID, salt, PHONE));
        stored.setRegkey(RegInfoCrypto.encrypt(regkey, salt, PHONE));
        // Both stored values must read as encrypted, or the assertions below would not show the
        // holder decrypting them.
        assertTrue(stored.isRegIdUsingEncryption() && stored.isRegKeyUsingEncryption());

        RegInfo plain = RegInfoHolder.getInstance(context, stored).regInfo;

        assertEquals(REGID, plain.getRegid());
        assertEquals(regkey, plain.getRegkey());
    }
}
