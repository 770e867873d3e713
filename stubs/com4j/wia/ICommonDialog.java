/*
 * Stand-in for the com4j wrapper of the Windows Image Acquisition library (wiaaut.dll) that tlbimp
 * generates as com4j.wia.ICommonDialog, written from its caller in this project (quasalor.javafx.WiaScanner).
 * The WIA CommonDialog object: device, region and transfer dialogs.
 */
package com4j.wia;

import com4j.Com4jObject;

public interface ICommonDialog extends Com4jObject {

    IDevice showSelectDevice(WiaDeviceType deviceType, boolean alwaysSelectDevice, boolean cancelError);

    IItems showSelectItems(IDevice device, WiaImageIntent intent, WiaImageBias bias, boolean singleSelect,
            boolean useCommonUI, boolean cancelError);

    IImageFile showTransfer(IItem item, String formatID, boolean cancelError);
}
