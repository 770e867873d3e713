package quasalor.javafx;

import javafx.scene.control.TextField;

/**
 * A TextField that prevents typing of certain characters, including preventing
 * typing past the maxLength if set.<br>
 * Typed characters ; ' " [ ] { } \ ? $ % ^ * + are rejected.<br>
 * Pasted text is changed as follows:<br>
 * semicolon -> comma<br>
 * single and double quote -> back quote<br>
 * back slash -> forward slash<br>
 * ? $ ^ * + and % removed<br>
 */
public class SafeTextField extends TextField {
	
	public SafeTextField() { }
	
	/** maxNoChars = 0 for no max characters */
	public SafeTextField(int maxNoChars) {
		super();
		// The preferred column count doubles as the maximum length; negative values become 0,
		// meaning no limit.
		setPrefColumnCount(Math.max(0, maxNoChars));
	}
	
	public SafeTextField(String defaultValue) {
		super(defaultValue);
	}
	
	/** maxNoChars = 0 for no max characters */
	public SafeTextField(String defaultValue, int maxNoChars) {
		super(defaultValue);
		setPrefColumnCount(Math.max(0, maxNoChars));
	}
	
	@Override
	public void replaceText(int start, int end, String text) {		
		super.replaceText(start, end, checkText(text, end - start));
	}
	
	protected String checkText(String text, int replaceLen) {
		int maxLen = getPrefColumnCount();
		if(maxLen == DEFAULT_PREF_COLUMN_COUNT) maxLen = 0; // default value for text field
		// Length left after the replaced range is removed, e.g. 10 characters with 3 selected and
		// replaced leaves 7.
		int length = getLength() - replaceLen;
		// Empty text from a deletion falls to the single character branch, where indexOf("") is 0,
		// so "" is returned unchanged.
		if(text.length() > 1) {
			// a paste
			text = text
				.replaceAll(";",",")
				.replaceAll("['\"]", "`")
				.replace('\\', '/')
				.replaceAll("[?$%^*+]", "");
			if(maxLen > 0) {
				if(length + text.length() > maxLen) {
					// E.g. limit 10, 7 left, a 5 character paste keeps 3; Math.max gives "" when
					// already at or over the limit.
					text = text.substring(0, Math.max(0, maxLen - length));   // cut text to fit
				}
			}
		} else {
			// single character check
			if(";'\"[]{}\\?$%^*+".indexOf(text) > -1) {
				return "";
			} else if(maxLen > 0) {
				// single character
				if(length >= maxLen) return "";
			} 
		}
		return text;
	}
}
