/*
 * Stand-in for the com4j wrapper of the Windows Image Acquisition library (wiaaut.dll) that tlbimp
 * generates as com4j.wia.IVector, written from its caller in this project (quasalor.javafx.WiaScanner).
 * The WIA Vector holding an image file's bytes.
 */
package com4j.wia;

import com4j.Com4jObject;
import com4j.Variant;

public interface IVector extends Com4jObject {

    /** A Variant whose get() is the byte[] of the file. */
    Variant binaryData();
}
