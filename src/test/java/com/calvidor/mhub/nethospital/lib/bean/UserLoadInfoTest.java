/*
 * Checks that UserLoadInfo starts with no password and gives back the password it was set,
 * including non-ASCII text, and that RC4.encryptToString returns lowercase hex.
 */
package com.calvidor.mhub.nethospital.lib.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calvidor.mhub.nethospital.lib.utils.RC4;

@RunWith(RobolectricTestRunner.class)
public class UserLoadInfoTest {

    @Test
    public void passwordRoundTripsThroughRc4() {
        UserLoadInfo info = new UserLoadInfo();
        // Before any setPassWord, the getter returns null and not an empty string.
        assertNull(info.getPassWord());
        info.setPassWord("abc密码123");
        assertEquals("abc密码123", info.getPassWord());
    }

    @Test
    public void rc4MatchesTheStandardTestVector() {
        // The upgrade server's login relies on plain RC4 (key "Key", "Plaintext" -> BBF316E8D940AF0AD3).
        assertEquals("bbf316e8d940af0ad3", RC4.encryptToString("Plaintext", "Key"));
    }
}
