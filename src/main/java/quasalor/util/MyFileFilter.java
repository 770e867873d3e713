/*
 * Accepts files either by a case-insensitive name ending or by a wildcard mask turned into a
 * regular expression, and whichever setter ran last decides the mode accept uses.
 */
package quasalor.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyFileFilter implements FileFilter {
	private String fileType="";
	private boolean retVal, usePattern=false;
	private Pattern wildPat;
	private Matcher filePat;

	public MyFileFilter() {
	}
	
	public MyFileFilter(String fileExtension, String description) {
		setExtension(fileExtension);
	}
	
	public MyFileFilter(String fileName) {
		setFilter(fileName);
	}

	public boolean accept(File file) {
		String fileName=file.getName();
		if(usePattern) {
			filePat=wildPat.matcher(fileName);
			retVal=filePat.matches();
		} else {
			// Return true if this file should be shown
			retVal=fileName.toLowerCase().endsWith(fileType);
		}
		return retVal;
	}
	
	public void setExtension(String fileExtension) {
		// Lowercased to match the lowercased file names compared in accept.
		fileType=fileExtension.toLowerCase();
		usePattern=false;
	}

	/**
	 * A '.' is matched literally, '?' becomes an optional single character and '*' one or more
	 * characters, and the whole name must match regardless of case, so "*.txt" accepts "a.TXT" but
	 * not ".txt".
	 */
	public void setFilter(String fileMask) {
		fileMask=fileMask.replaceAll("\\.", "\\\\.");
		fileMask=fileMask.replaceAll("\\?", "\\.\\?");
		fileMask=fileMask.replace("*", ".+");
		wildPat=Pattern.compile(fileMask, Pattern.CASE_INSENSITIVE);
		usePattern=true;
	}
}
