/*
 * Holds a date with an optional note and an optional style class name, all fixed when the object
 * is built. hasNote and hasStyle count both null and empty text as absent.
 */
package others.schudt.fxcontrols.calendar;

import java.util.Date;

public class DateAnnotation {
	private final Date theDate;
	private final String note;
	private final String style;
	
	public DateAnnotation(final Date day, final String comment, final String styleClass) {
		this.theDate = day;
		this.style = styleClass;
		this.note = comment;
	}
	
	public Date getDate(){
		return theDate;
	}
	
	public boolean hasNote(){
		if(this.note == null || this.note.isEmpty())
			return false;
		return true;
	}
	
	public String getNote(){
		return note;
	}
	
	public boolean hasStyle(){
		if(this.style == null || this.style.isEmpty())
			return false;
		return true;
	}
	
	public String getStyleClass(){
		return style;
	}
}
