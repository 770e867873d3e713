/*
 * Adnexa checkbox grid; descriptions replace "Adnexa" in node ids with the eye side.
 */
package quasalor.admedfx.activities.eye;

public class ClinicalOrbitAdnexa extends ClinicalAbstract
{
	@Override protected String getIdBase() {  return "Adnexa"; }
}
