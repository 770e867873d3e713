/*
 * Adds to the blob metadata contract a way to set raw bytes and to reach the metadata.
 */
package quasalor.admedfx.tables;

public interface BlobNewInterface extends BlobMetaInterface {
    public abstract BlobMetaInterface getBlobMeta();

    public abstract void setBlob(byte[] blob);
}
