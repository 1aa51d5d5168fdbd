/*
 * A single callback that takes raw bytes to write and returns a boolean result.
 */
package com.valnera.app.ty.cardspremote.fragment;

public interface MainListener {
    boolean writeData(byte[] value);
}
