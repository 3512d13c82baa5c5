/*
 * Checks that parseNetMessageSuccess turns a null, empty, non-JSON or ErrorCode-less reply into a
 * code other than 0 and -1, while an explicit ErrorCode still comes through. Also checks that
 * parseJsonHospital gives an empty list for an error reply.
 */
package com.calvidor.mhub.nethospital.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NethospitalUtilTest {

    /** -1 to a 20001 request logs the user in without a code, so an unreadable reply must be neither 0 nor -1. */
    @Test
    public void unreadableReplyIsNeitherSuccessNorNoCodeNeeded() {
        for (byte[] reply : new byte[][] {null, "".getBytes(), "<html>".getBytes(), "{\"ErrorMsg\":\"x\"}".getBytes()}) {
            int code = NethospitalUtil.parseNetMessageSuccess(reply);
            assertNotEquals(0, code);
            assertNotEquals(-1, code);
        }
        // The guard for unreadable replies must not swallow a real -1, which still comes back
        // unchanged.
        assertEquals(-1, NethospitalUtil.parseNetMessageSuccess("{\"ErrorCode\":-1}".getBytes()));
        assertTrue(NethospitalUtil.parseJsonHospital("{\"ErrorCode\":3}".getBytes()).isEmpty());
    }
}
