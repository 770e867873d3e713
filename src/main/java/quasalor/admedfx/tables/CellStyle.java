package quasalor.admedfx.tables;

/**  Class to centralize the CSS class names for the cell styles. */
public class CellStyle {
	/**
	 * Each value is a CSS class name, so renaming one means renaming the matching stylesheet rule.
	 */
	public static final String MANDATORY = "mandatory-cell";
	public static final String TO_CHECK = "check-cell";
	public static final String DB_CHANGED = "changed-cell";
	public static final String NOT_SAVED = "not-saved-cell";
}
