/*
 * Posterior checkbox grid; descriptions replace "Posterior Segment" in ids with the eye side.
 */
package quasalor.admedfx.activities.eye;

public class ClinicalPosterior extends ClinicalAbstract
{
	@Override protected String getIdBase() { return "Posterior Segment"; }
}
