/*
 * Stand-in for the com4j wrapper of the Windows Image Acquisition library (wiaaut.dll) that tlbimp
 * generates as com4j.wia.ClassFactory, written from its caller in this project (quasalor.javafx.WiaScanner).
 * WIA exists only on Windows and no generated wrapper is present, so both factories fail like a WIA
 * installation without devices: com4j.ComException with HRESULT 0x80210015 (WIA_S_NO_DEVICE_AVAILABLE),
 * the failure WiaScanner hands over to TWAIN for. (On Linux the real com4j's COM4J.cleanUp() in WiaScanner's
 * finally cannot load its Windows DLL, and that error replaces this one.)
 */
package com4j.wia;

import com4j.ComException;

public abstract class ClassFactory {

    /** WIA_S_NO_DEVICE_AVAILABLE */
    static final int NO_DEVICE_AVAILABLE = 0x80210015;

    private ClassFactory() {
    }

    public static IDeviceManager createDeviceManager() {
        throw new ComException("No WIA device available: WIA is a Windows-only library", NO_DEVICE_AVAILABLE);
    }

    public static ICommonDialog createCommonDialog() {
        throw new ComException("No WIA device available: WIA is a Windows-only library", NO_DEVICE_AVAILABLE);
    }
}
