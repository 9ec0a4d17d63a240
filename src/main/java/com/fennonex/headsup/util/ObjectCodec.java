/*
 * Turns a Serializable object into a string of the letters a-p and back. It uses Java object
 * serialization, then writes each byte as two letters. Null becomes the empty string on the way
 * out, and a null or empty string gives null on the way in, so null round-trips.
 */
package com.fennonex.headsup.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectCodec {

    public static String serialize(Serializable obj) throws IOException {
        if (obj == null)
            return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream so = new ObjectOutputStream(bo);
        so.writeObject(obj);
        so.close();
        return encodeLetters(bo.toByteArray());
    }

    public static Object deserialize(String encoded) throws IOException,
            ClassNotFoundException {
        if (encoded == null || encoded.length() == 0)
            return null;
        ByteArrayInputStream bi = new ByteArrayInputStream(decodeLetters(encoded));
        ObjectInputStream si = new ObjectInputStream(bi);
        return si.readObject();
    }

    // encodes each half-byte as one of the letters a-p.
    private static String encodeLetters(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            // Masking the int value keeps each half in the range 0..15 even for negative bytes;
            // for example 0x3C gives 'd' (3) and then 'm' (12).
            int hi = 0xf0 & b;
            hi >>= 4;
            sb.append((char) ('a' + hi));
            int lo = 0x0f & b;
            sb.append((char) ('a' + lo));
        }
        return sb.toString();
    }

    private static byte[] decodeLetters(String encoded) {
        // Expects an even-length string of a-p letters. The first letter goes into the high half
        // and the second is added, so "dm" gives 0x30 + 12 = 0x3C.
        byte[] array = new byte[encoded.length() / 2];
        for (int i = 0; i < encoded.length(); i += 2) {
            char c = encoded.charAt(i);
            array[i / 2] = (byte) ((c - 'a') << 4);
            c = encoded.charAt(i + 1);
            array[i / 2] += (byte) (c - 'a');
        }
        return array;
    }

}
