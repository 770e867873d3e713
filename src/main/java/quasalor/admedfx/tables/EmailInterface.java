package quasalor.admedfx.tables;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Read access to a stored email and its attachments.
 */
public interface EmailInterface {

	public String getFrom();
	
	public String getTo();
	
	public String getSubject();
	
	public Date getFdate();
	
	/**
	 * The body may need a separate database read.
	 */
	public String getEmailBody() throws SQLException;
	
	public List <EmailAttachment> getAttachmentList();
	
	/** 
	 * The Date of the Appointment associated with this email. 
	 */
	public java.sql.Date getAppointmentDate();

}
