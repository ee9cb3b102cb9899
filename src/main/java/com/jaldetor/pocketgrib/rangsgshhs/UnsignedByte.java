/*
 * Masks a byte to 0..255, so -1 becomes 255.
 */
package com.jaldetor.pocketgrib.rangsgshhs;

public class UnsignedByte {
    public static int toInt(byte b) {
        return ((int) b) & 0xff;
    }
}
