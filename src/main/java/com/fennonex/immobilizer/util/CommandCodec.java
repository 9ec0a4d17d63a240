/*
 * Encrypts and decrypts 16-byte central frames with AES in ECB mode, always under the one fixed
 * key, and writes the checksum byte of a frame. Encode and decode both go through crypt, which
 * builds a new Cipher on every call, so calls share no cipher state. The key and suffix arrays are
 * only ever handed out as copies, so a caller cannot change what later calls use.
 */
package com.fennonex.immobilizer.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Codec of the 16-byte frames exchanged with a central: AES-128 (ECB, no padding) under the app's
 * fixed key, the checksum rule and the padding of the authentication frames.
 */
public class CommandCodec {

    private static final byte[] KEY = {
            (byte) 0x76, (byte) 0x02, (byte) 0x35, (byte) 0xE2, (byte) 0x08, (byte) 0xBA, (byte) 0x1D, (byte) 0xD6,
            (byte) 0x4C, (byte) 0x47, (byte) 0xC8, (byte) 0x69, (byte) 0xE0, (byte) 0x57, (byte) 0xAF, (byte) 0x8A
    };

    private static final byte[] SUFFIX = {(byte) 0x5A, (byte) 0xA5, (byte) 0x3C};

    /**
     * The app's 16-byte key. Screens copy some of its bytes into the tail of their frames.
     */
    public static byte[] getKey() {
        // clone returns a new array, so a screen that writes into the result leaves KEY, used by
        // every crypt call, unchanged.
        return KEY.clone();
    }

    /**
     * The three bytes that fill the tail of the two authentication (unpack) frames.
     */
    public static byte[] suffixBytes() {
        return SUFFIX.clone();
    }

    public static byte[] encode(byte[] frame) {
        // With NoPadding the input length must be a multiple of 16; any other length makes doFinal
        // throw, and crypt rethrows that as IllegalStateException.
        return crypt(Cipher.ENCRYPT_MODE, frame);
    }

    public static byte[] decode(byte[] frame) {
        return crypt(Cipher.DECRYPT_MODE, frame);
    }

    /**
     * Sets the checksum of a frame with n = frame[4] data bytes: the low byte of the sum of bytes
     * 1 to 4 + n, stored at 5 + n.
     */
    public static void prepare(byte[] frame) {
        // The mask reads the count as 0 to 255. The frame must be at least 6 + n bytes long or the
        // loop or store goes out of bounds; with n = 3, bytes 1 to 7 are summed and byte 8 is
        // written. Byte 0 is never part of the sum.
        int n = frame[4] & 0xFF;
        int sum = 0;
        for (int i = 1; i <= 4 + n; i++) {
            sum += frame[i] & 0xFF;
        }
        // The cast keeps the low 8 bits, so a sum of 0x1F4 is stored as 0xF4.
        frame[5 + n] = (byte) sum;
    }

    private static byte[] crypt(int mode, byte[] frame) {
        try {
            // A cipher is made per call rather than kept in a field, so concurrent callers never
            // share one instance.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"));
            return cipher.doFinal(frame);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
