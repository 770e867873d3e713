/*
 * Stand-in for the mmscomputing TWAIN library's ScannerListener, written from its callers in this
 * project (quasalor.javafx.TwainScanner): told of every step of an acquire.
 */
package uk.co.mmscomputing.device.scanner;

public interface ScannerListener {

    void update(ScannerIOMetadata.Type type, ScannerIOMetadata metadata);
}
