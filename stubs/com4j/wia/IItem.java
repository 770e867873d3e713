/*
 * Stand-in for the com4j wrapper of the Windows Image Acquisition library (wiaaut.dll) that tlbimp
 * generates as com4j.wia.IItem, written from its caller in this project (quasalor.javafx.WiaScanner).
 * One scan item; formats(index) is the default-property overload of its Formats collection (1-based).
 */
package com4j.wia;

import com4j.Com4jObject;

public interface IItem extends Com4jObject, AutoCloseable {

    String formats(int index);

    @Override
    void close();
}
