/*
 * Stand-in for the com4j wrapper of the Windows Image Acquisition library (wiaaut.dll) that tlbimp
 * generates as com4j.wia.IDeviceManager, written from its caller in this project (quasalor.javafx.WiaScanner).
 * The WIA DeviceManager object.
 */
package com4j.wia;

import com4j.Com4jObject;

public interface IDeviceManager extends Com4jObject {

    IDeviceInfos deviceInfos();
}
