package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._Diagnosis;

/**
 * Read-only ICD code, ordered by its code so lists of it can be binary-searched with a probe that
 * only has its code set.
 */
public class Diagnosis extends _Diagnosis implements Comparable<Diagnosis> {

	/**
	 * Injury and poisoning codes (chapter XIX, S00-T98) must be followed by an external cause code.
	 */
	public boolean needsExternalCause() {
		String code = getIcdCode();
		return code != null && !code.isEmpty() && (code.charAt(0) == 'S' || code.charAt(0) == 'T');
	}

	@Override
	public int compareTo(Diagnosis other) {
		return getIcdCode().compareTo(other.getIcdCode());
	}

	@Override
	public String toString() {
		return getIcdCode() + "  " + getDescription();
	}
}
