/*
 * Builds a case-insensitive regex from a folder-name template by filling in a patient's surname,
 * initials, title and date of birth as loose patterns. accept then takes only file names made
 * entirely of matches of that regex.
 */
package quasalor.admedfx.media;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import quasalor.admedfx.tables.Patient;

public class FolderFilter implements FileFilter{
	
	private final Pattern folderPattern;
	private String dobValue;
	private final boolean DEBUG = false;

	protected FolderFilter(String fieldTemplate, Patient pt){
		// A space in the template matches any run of spaces, including none.
		fieldTemplate = fieldTemplate.replace(" ", " *");
		Map<String, Object> ptInfo = new HashMap<>();
		ptInfo.put("[surname]", pt.getSurname());
		ptInfo.put("[initials]", pt.getInitials());
		ptInfo.put("[dob:", pt.getDateOfBirth());
		ptInfo.put("[title]", pt.getTitle());
		
		for(Map.Entry<String, Object> e: ptInfo.entrySet()){
			Object value = e.getValue();
			String key = e.getKey();
			switch(key){
			case "[initials]":
				// Makes the last initial optional, so "JS" becomes "JS?" and matches "J" or "JS".
				if(value != null && value.toString().length() > 1)
					value = value + "?";
				break;
			case "[title]":
				value = "[a-z]{0,4}+";
				break;
			case "[dob:":
				// For "[dob:dd.MM.yyyy]" and 6 Feb 2000, the date formats as "06.02.2000". The
				// century then becomes optional as "06.02.(20)?00", and each leading zero becomes
				// optional as "0?6.0?2.(20)?00". The whole result is wrapped as optional, and the
				// key is widened to the full placeholder so it can be replaced.
				int dobStart = fieldTemplate.indexOf(key);
				if(dobStart > -1) {
					dobStart += key.length();
					int dobEnd = fieldTemplate.indexOf(']', dobStart);
					String dobForm = fieldTemplate.substring(dobStart, dobEnd);
					if(value == null) value = "";
					else {
						int yyyyStart = dobForm.indexOf("yyyy");
						SimpleDateFormat dob = new SimpleDateFormat(dobForm);
						dobValue = dob.format(value);
						if(yyyyStart > -1){
							int yyyyEnd = yyyyStart+4;
							String ccyy = dobValue.substring(yyyyStart, yyyyEnd);
							String cc = ccyy.substring(0, 2);
							String yy = ccyy.substring(2);
							dobValue = dobValue.replaceFirst(ccyy, "("+cc+")?" + yy);
						}
						dobValue = dobValue.replaceAll("0(?=\\d\\p{Punct})", "0?");  // Allow for optional leading 0 eg: 6.2.2000
						value = "(" + dobValue + ")" + "?";
					}
					key += dobForm + "]";
				}
				break;
			case "[fileNo]":
				break;
			case "[surname]":
				// Drops text from the first " (" and lets inner spaces be a space, an underscore
				// or nothing: "Van Dyk (Jo)" gives "Van[ _]?Dyk".
				String[] parts = value.toString().split(" *\\(");  // Remove nickname from surname 
				value = parts[0].replaceAll(" ", "[ _]?");
				break;
			}
			if(value == null) value = "";
			fieldTemplate = fieldTemplate.replaceAll(Pattern.quote(key), value.toString());
		}
		folderPattern = Pattern.compile(fieldTemplate, Pattern.CASE_INSENSITIVE);
	}

	@Override
	public boolean accept(File file) {
		// Split leaves no pieces only when back-to-back matches cover the whole name, because
		// trailing empty strings are dropped.
		String[] matches = folderPattern.split(file.getName());
		if(matches.length == 0) {
			return true;
		} else {
			return false;
		}
	}
}
