/*
 * Stand-in for the com4j wrapper of the Windows Image Acquisition library (wiaaut.dll) that tlbimp
 * generates as com4j.wia.WiaImageBias, written from its caller in this project (quasalor.javafx.WiaScanner).
 * The WIA image biases (their WIA values).
 */
package com4j.wia;

import com4j.ComEnum;

public enum WiaImageBias implements ComEnum {
    MinimizeSize(65536);

    private final int value;

    WiaImageBias(int value) {
        this.value = value;
    }

    @Override
    public int comEnumValue() {
        return value;
    }
}
