/*
 * Read-only view of one script item: product, dosage, repeat count and discontinued flag.
 */
package quasalor.admedfx.tables;

public interface ScriptItemInterface {

    public String getProductCode();

    public String getProductName();

    public String getDosage();

    public Integer getRepeat();

    /**
     * True only for a non-null flag starting with an uppercase D.
     */
    public default boolean isDiscontinued() {
        if (getDiscontinued() != null && getDiscontinued().startsWith("D")) {
            return true;
        }
        return false;
    }

    public String getDiscontinued();

}
