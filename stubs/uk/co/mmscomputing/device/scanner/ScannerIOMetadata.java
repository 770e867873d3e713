/*
 * Stand-in for the mmscomputing TWAIN library's ScannerIOMetadata, written from its callers in this
 * project (quasalor.javafx.TwainScanner): what a listener is told at each step of an acquire.
 */
package uk.co.mmscomputing.device.scanner;

import java.awt.image.BufferedImage;
import java.io.File;

public class ScannerIOMetadata {

    /** The kind of step a listener is told of. */
    public static class Type {
        private final String name;

        Type(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Settings may be changed through getDevice(). */
    public static final Type NEGOTIATE = new Type("NEGOTIATE");
    /** An image was scanned into memory: getImage(). */
    public static final Type ACQUIRED = new Type("ACQUIRED");
    /** An image was scanned into a file: getFile(). */
    public static final Type FILE = new Type("FILE");
    /** The session changed state; isFinished() tells when it has ended. */
    public static final Type STATECHANGE = new Type("STATECHANGE");

    private final ScannerDevice device;
    private final BufferedImage image;
    private final File file;
    private final boolean finished;

    ScannerIOMetadata(ScannerDevice device, BufferedImage image, File file, boolean finished) {
        this.device = device;
        this.image = image;
        this.file = file;
        this.finished = finished;
    }

    public ScannerDevice getDevice() {
        return device;
    }

    public BufferedImage getImage() {
        return image;
    }

    public File getFile() {
        return file;
    }

    /** The stand-in device is never cancelled from its own side. */
    public boolean getCancel() {
        return false;
    }

    public boolean isFinished() {
        return finished;
    }
}
