package com.fennonex.immobilizer.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The codec's rules that both ends of the link (shared/PROTOCOL.md) rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommandCodecTest {

    private static byte[] frame(int command, int... data) {
        byte[] frame = new byte[16];
        frame[0] = 0x0C;
        frame[1] = 0x15;
        frame[2] = 0x16;
        frame[3] = (byte) command;
        frame[4] = (byte) data.length;
        for (int i = 0; i < data.length; i++) frame[5 + i] = (byte) data[i];
        frame[6 + data.length] = 0x0D;
        frame[14] = CommandCodec.getKey()[14];
        frame[15] = CommandCodec.getKey()[15];
        return frame;
    }

    @Test
    public void encodeHidesAFrameAndDecodeGivesItBack() {
        byte[] plain = frame(0x13, 0x00);
        CommandCodec.prepare(plain);
        byte[] sent = CommandCodec.encode(plain);
        assertEquals(16, sent.length);
        assertFalse(Arrays.equals(plain, sent));
        assertArrayEquals(sent, CommandCodec.encode(plain.clone()));
        assertArrayEquals(plain, CommandCodec.decode(sent));
    }

    @Test
    public void prepareStoresTheLowByteOfTheSumAfterTheData() {
        byte[] status = frame(0x13, 0x00);
        CommandCodec.prepare(status);
        assertEquals(0x2B + 0x13 + 1, status[6]);
        assertEquals(0x0D, status[7]);

        byte[] carry = frame(0xF0, 0xFF, 0xFF, 0xFF);
        byte[] expected = carry.clone();
        expected[8] = (byte) ((0x2B + 0xF0 + 3 + 3 * 0xFF) & 0xFF);
        CommandCodec.prepare(carry);
        assertArrayEquals(expected, carry);
    }
}
