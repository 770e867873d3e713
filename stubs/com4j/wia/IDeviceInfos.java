/*
 * Stand-in for the com4j wrapper of the Windows Image Acquisition library (wiaaut.dll) that tlbimp
 * generates as com4j.wia.IDeviceInfos, written from its caller in this project (quasalor.javafx.WiaScanner).
 * The collection of installed WIA devices.
 */
package com4j.wia;

import com4j.Com4jObject;

public interface IDeviceInfos extends Com4jObject {

    int count();
}
