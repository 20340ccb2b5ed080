/*
 * Binds the native se-msc-io library through JNA; the shared constant loads it when the interface
 * is first used, and callers open a device file, exchange byte buffers, then close.
 */
package com.pelmera.SEAPI.transport;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

/**
 * Low-level binding to the native se-msc-io library.
 */
interface Jna extends Library {

  public final static Jna lib = Native.loadLibrary("se-msc-io", Jna.class);

  public abstract int mscOpen(String deviceFilePath);

  public abstract int mscClose();

  public abstract int mscWrite(byte[] buf, int length, short timeout);

  public abstract int mscRead(byte[] buf, IntByReference length, int offset,
      int timeout);

}
