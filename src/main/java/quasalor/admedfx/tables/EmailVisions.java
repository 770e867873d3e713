/*
 * Reads an e-mail that is stored as one text document and exposes it through EmailInterface.
 * Recipients, subject and body are parsed from getData() on first access and kept in fields. The
 * only attachment is the PDF of the linked document, and the appointment date is taken from fdate.
 */
package quasalor.admedfx.tables;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import quasalor.admedfx.tables.auto._EmailVisions;

import org.apache.cayenne.Cayenne;

public class EmailVisions extends _EmailVisions implements EmailInterface {
    private String toWhom;
    private String subject;
    private String body;
    private Date appointmentDate;
    /**
     * Length of the fixed header that is skipped before the address lines begin.
     */
    private static final int START_POS ="E-Mail Document\n\r".length();
    private static final String BODY_MARKER = "Attachment";

    @Override
    public String getTo() {
        if(toWhom==null){
            extractData();
        }
        return toWhom;
    }

    @Override
    public String getSubject() {
        if(subject==null){
            extractData();
        }
        return subject;
    }

    @Override
    public String getEmailBody() throws SQLException {
        if(body==null){
            extractData();
        }
        return body;
    }

    /**
     * Splits the stored document text into recipients, subject and body.
     */
    private void extractData(){
        String data = getData();
        toWhom = null;

        int BODY_POS = data.indexOf(BODY_MARKER);
        // Every line between the header and the first "Attachment" is scanned. Lines with '@' are
        // joined as recipients with ", ", and any other line becomes the subject, so the last
        // non-address line, even a blank one, wins.
        String[] addresses = data.substring(START_POS, BODY_POS).split("\n");
        for(String addres:(addresses)){
            // Index greater than zero means a line starting with '@' is treated as a subject, not
            // an address.
            if(addres.indexOf('@')>0){//addres
                if(toWhom==null){
                    toWhom = addres;
                }
                else{
                    toWhom+=", "+addres;
                }
            }
            else{//subject
                subject = addres;
            }
        }
        // The body starts after the end of the line that holds the marker, so that line itself is
        // left out.
        BODY_POS = data.indexOf("\n",BODY_POS);
        body = data.substring(BODY_POS+1);
    }

    @Override
    public List<EmailAttachment> getAttachmentList() {
        DocumentMeta pdfMeta =  Cayenne.objectForPK(VisionsMap.getContext(), DocumentMeta.class, getDocID());
        // Made with new rather than in a context, so a commit does not store it; its size is set
        // to -1.
        EmailAttachment attachment = new EmailAttachment();
        attachment.setDescription(pdfMeta.getReference()+".pdf");
        attachment.setSourceId(getDocID());
        attachment.setSource("DOCUMENT");
        attachment.setSize(-1);
        List<EmailAttachment> list=new ArrayList<>();
        list.add(attachment);
        return list;
    }

    /**
     * Returns the e-mail's fdate as its appointment date.
     */
    @Override
    public Date getAppointmentDate() {
        if(appointmentDate==null){
            // Cached on first call, so a later change to fdate is not reflected here.
            appointmentDate = new Date(getFdate().getTime());
        }
        return appointmentDate;
    }
}
