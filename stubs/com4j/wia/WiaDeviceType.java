/*
 * Stand-in for the com4j wrapper of the Windows Image Acquisition library (wiaaut.dll) that tlbimp
 * generates as com4j.wia.WiaDeviceType, written from its caller in this project (quasalor.javafx.WiaScanner).
 * The WIA device types (their WIA values).
 */
package com4j.wia;

import com4j.ComEnum;

public enum WiaDeviceType implements ComEnum {
    ScannerDeviceType(1);

    private final int value;

    WiaDeviceType(int value) {
        this.value = value;
    }

    @Override
    public int comEnumValue() {
        return value;
    }
}
