/*
 * Stand-in for the com4j wrapper of the Windows Image Acquisition library (wiaaut.dll) that tlbimp
 * generates as com4j.wia.IDevice, written from its caller in this project (quasalor.javafx.WiaScanner).
 * A connected WIA device.
 */
package com4j.wia;

import com4j.Com4jObject;

public interface IDevice extends Com4jObject {
}
