/*
 * Stand-in for the com4j wrapper of the Windows Image Acquisition library (wiaaut.dll) that tlbimp
 * generates as com4j.wia.IItems, written from its caller in this project (quasalor.javafx.WiaScanner).
 * The collection of selected scan items (1-based); closing it releases the COM object.
 */
package com4j.wia;

import com4j.Com4jObject;

public interface IItems extends Com4jObject, AutoCloseable {

    int count();

    IItem item(int index);

    @Override
    void close();
}
