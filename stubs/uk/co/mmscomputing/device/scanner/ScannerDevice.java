/*
 * Stand-in for the mmscomputing TWAIN library's ScannerDevice, written from its callers in this
 * project (quasalor.javafx.TwainScanner): the device settings a listener may change while an
 * acquire negotiates. The stand-in device scans at 50 to 300 dpi, 100 dpi unless set.
 */
package uk.co.mmscomputing.device.scanner;

public class ScannerDevice {

    static final double MIN_RESOLUTION = 50, MAX_RESOLUTION = 300;

    private double resolution = 100;

    ScannerDevice() {
    }

    public void setResolution(double dpi) throws ScannerIOException {
        if (dpi < MIN_RESOLUTION || dpi > MAX_RESOLUTION) {
            throw new ScannerIOException("Resolution " + dpi + " dpi is not supported (" + MIN_RESOLUTION + "-" + MAX_RESOLUTION + ")");
        }
        resolution = dpi;
    }

    double getResolution() {
        return resolution;
    }
}
