/*
 * Stand-in for the com4j wrapper of the Windows Image Acquisition library (wiaaut.dll) that tlbimp
 * generates as com4j.wia.IImageFile, written from its caller in this project (quasalor.javafx.WiaScanner).
 * A transferred image.
 */
package com4j.wia;

import com4j.Com4jObject;

public interface IImageFile extends Com4jObject, AutoCloseable {

    int height();

    int width();

    int pixelDepth();

    void saveFile(String fileName);

    IVector fileData();

    @Override
    void close();
}
