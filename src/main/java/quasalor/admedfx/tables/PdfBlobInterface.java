/*
 * Supplies a PDF's raw bytes from a resource that must be closed.
 */
package quasalor.admedfx.tables;

public interface PdfBlobInterface extends AutoCloseable {

    byte[] getData();
}
