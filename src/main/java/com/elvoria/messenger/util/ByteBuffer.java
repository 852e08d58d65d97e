/*
 * Holds one private byte array field and declares no methods.
 */
package com.elvoria.messenger.util;

public class ByteBuffer
{
    private byte[] array;
}
