/*
 * Checks that CheckIDCard17 completes each 17-digit number with its expected check character and
 * that CheckIDCard18 then accepts the completed 18-character result.
 */
package com.calvidor.mhub.nethospital.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdCardHelperTest {

    @Test
    public void seventeenDigitsGetTheirCheckCharacterAndPassTheEighteenDigitCheck() {
        String[][] cases = {{"11010519491231002", "x"}, {"44030419900307152", "0"}, {"33010219850101012", "9"}};
        for (String[] c : cases) {
            // CheckIDCard17 writes the completed number into this one-element array, which serves
            // as its out parameter.
            String[] completed = new String[1];
            assertTrue(c[0], IdCardHelper.CheckIDCard17(c[0], completed));
            assertEquals(c[0] + c[1], completed[0]);
            assertTrue(IdCardHelper.CheckIDCard18(completed[0]));
        }
    }
}
