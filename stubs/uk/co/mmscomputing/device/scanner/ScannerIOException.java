/*
 * Stand-in for the mmscomputing TWAIN library's ScannerIOException (uk.co.mmscomputing.device.scanner),
 * written from its callers in this project (quasalor.javafx.TwainScanner, TwainTest).
 */
package uk.co.mmscomputing.device.scanner;

import java.io.IOException;

public class ScannerIOException extends IOException {

    private static final long serialVersionUID = 1L;

    public ScannerIOException(String message) {
        super(message);
    }
}
