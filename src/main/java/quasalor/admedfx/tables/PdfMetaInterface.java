/*
 * Describes a stored PDF by reference, with its blob and a close step.
 */
package quasalor.admedfx.tables;

public interface PdfMetaInterface {

    String getReference();
    PdfBlobInterface getDocument();
    void close();
}
