/*
 * Link from a message to an appointment or patient, identified by a type name and key text; the
 * description is a display label kept only in memory.
 */
package quasalor.admedfx.tables;

import java.util.HashMap;
import java.util.Map;

import quasalor.admedfx.tables.auto._MessageAttachment;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.query.SQLTemplate;

public class MessageAttachment extends _MessageAttachment
{
	private transient String description;

	public MessageAttachment()
	{
	}
	public MessageAttachment(String typeName, String typeLink)
	{
		writePropertyDirectly("typeName", typeName);
		writePropertyDirectly("typePK", typeLink);
	}

	public Appointment getAppointment()
	{
		switch (getTypeName()) {
		case "Appointment":
			// Appointment keys hold a date and a number separated by a comma, so "D,17" gives
			// APPOINT_DATE D and APPOINT_NO 17; text without a comma throws
			// ArrayIndexOutOfBoundsException.
			String[] aptPK = getTypePK().split(",");
			Map<String, String> pkMap = new HashMap<>();
			pkMap.put("APPOINT_DATE", aptPK[0]);
			pkMap.put("APPOINT_NO", aptPK[1]);
			return Cayenne.objectForPK(VisionsMap.getContext(), Appointment.class, pkMap);
		case "Patient":
			// Returns an Appointment registered with no context, carrying just the patient number
			// and patient, in place of a stored appointment.
			Appointment dummy = new Appointment();
			Patient pt = Cayenne.objectForPK(VisionsMap.getContext(), Patient.class, getTypePK());
			dummy.writePropertyDirectly("client_id", pt.getPatientNo());
			dummy.writePropertyDirectly("patientInfo", pt);
			return dummy;
		}
		return null; // unknown attachment type
	}


	public void setDescription(String description)
	{
		this.description = description;
	}

	void changeAttachmentToPatient(String ptID)
	{
		String sqlUpdate = "update MESSAGE_LINKS set MES_L_TYPE='Patient', MES_L_ATT_ID=#bind($ptID) where MES_L_ATT_ID=#bind($typePK)";
		SQLTemplate updateQry = new SQLTemplate(MessageAttachment.class, sqlUpdate);
		Map<String, Object> params = new HashMap<>();
		params.put("ptID", ptID);
		params.put("typePK", getTypePK());
		updateQry.setParameters(params);
		// Runs immediately and leaves this object's typeName and typePK unchanged in memory.
		VisionsMap.getContext().performNonSelectingQuery(updateQry);
	}

	@Override
	public String toString()
	{
		return description;
	}
}
