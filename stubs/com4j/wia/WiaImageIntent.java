/*
 * Stand-in for the com4j wrapper of the Windows Image Acquisition library (wiaaut.dll) that tlbimp
 * generates as com4j.wia.WiaImageIntent, written from its caller in this project (quasalor.javafx.WiaScanner).
 * The WIA image intents (their WIA values).
 */
package com4j.wia;

import com4j.ComEnum;

public enum WiaImageIntent implements ComEnum {
    GrayscaleIntent(2);

    private final int value;

    WiaImageIntent(int value) {
        this.value = value;
    }

    @Override
    public int comEnumValue() {
        return value;
    }
}
