/*
 * Checks that Convert writes lowercase hex and reads uppercase hex back, including 0x80 and 0xff,
 * which are negative as Java bytes.
 */
package com.valnera.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertTest {

    @Test
    public void hexGoesBothWaysWithBytesOver0x7F() {
        byte[] bytes = {0x00, 0x0a, 0x7f, (byte) 0x80, (byte) 0xff};
        assertEquals("000a7f80ff", Convert.bytesToHexString(bytes));
        assertArrayEquals(bytes, Convert.hexStringToBytes("000A7F80FF"));
    }
}
