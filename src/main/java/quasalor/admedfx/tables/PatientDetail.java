/*
 * Cayenne patient record implementing PatientInterface, adding display helpers that join
 * multi-line addresses and a formal name, handling of a single PatientImage mugshot, and save and
 * rollback through the object's context. The stream setter reuses or creates the image and fills
 * its bytes, while the relationship setter deletes an image that is cleared or replaced. save
 * commits the whole context and detaches this object when a fault failure occurs.
 */
package quasalor.admedfx.tables;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.SQLException;

import quasalor.admedfx.tables.auto._PatientDetail;

import org.apache.cayenne.DataObject;
import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.PersistenceState;

public class PatientDetail extends _PatientDetail implements PatientInterface {

    /**
     * Path expression that follows the medicalScheme relationship to its schemeName.
     */
    public static final String MEDICAL_AID_FUND = "medicalScheme.schemeName";
    /**
     * Property name matching the derived getPostalAddress value.
     */
    public static final String POSTAL_ADDRESS = "postalAddress";

    /**
     * Empty string when there is no PO box line; otherwise each non-null suburb, city and code is
     * appended on its own line, e.g. "PO Box 5\nTown\n0001".
     */
    public String getPostalAddress() {
        if (getPobox() == null)
            return "";
        String postAdr = getPobox();
        if (getPoboxSuburb() != null) {
            postAdr += "\n" + getPoboxSuburb();
        }
        if (getPoboxCity() != null) {
            postAdr += "\n" + getPoboxCity();
        }
        if (getPoboxCode() != null) {
            postAdr += "\n" + getPoboxCode();
        }
        return postAdr;
    }

    /**
     * Same pattern as the postal address: empty without a residential line, else non-null parts
     * joined by newlines.
     */
    public String getResidentialAddress() {
        if (getResidential() == null)
            return "";
        String homeAdr = getResidential();
        if (getResidentialSuburb() != null) {
            homeAdr += "\n" + getResidentialSuburb();
        }
        if (getResidentialCity() != null) {
            homeAdr += "\n" + getResidentialCity();
        }
        if (getResidentialCode() != null) {
            homeAdr += "\n" + getResidentialCode();
        }
        return homeAdr;
    }

    @Override
    public void setMedicalScheme(final PatientScheme medicalAid) {
        // The scheme is first brought into this object's context with localObject; false leaves
        // the reverse relationship unset.
        setToOneTarget("medicalScheme",
                medicalAid == null ? null : (DataObject) getObjectContext().localObject(medicalAid), false);
    }



    public InputStream getMugshotStream() throws SQLException {
        PatientImage mugshot = getMugshot();
        if ( mugshot == null ) return null;
        return mugshot.getImageStream();
    }

    /**
     * Reuses the existing image or creates one in the same context and links it through
     * super.setMugshot; the patient itself is then forced into MODIFIED state as well.
     */
    public void setMugshotStream (ByteArrayOutputStream byteOutput) {
        PatientImage mugshot = getMugshot();

        if (mugshot == null) {
            mugshot = getObjectContext().newObject(PatientImage.class);
            super.setMugshot(mugshot);
        }
        mugshot.setImageBytes(byteOutput.toByteArray());
        setPersistenceState(PersistenceState.MODIFIED);
    }

    @Override
    public void setMugshot(PatientImage newMugshot) {
        // Matching ObjectIds mean the same image, so setting the current image again keeps it.
        PatientImage previous = getMugshot();
        if (previous != null) {
            // The old image is deleted when it is cleared or a different object replaces it.
            if (newMugshot == null || !previous.getObjectId().equals(newMugshot.getObjectId()))
                getObjectContext().deleteObjects(previous);
        }
        super.setMugshot(newMugshot);
    }

    @Override
    public String getFormalName() {
        // Title and initials are each followed by two spaces when present, e.g. "Mr  J  Smith".
        String formalName = getTitle() != null ? getTitle() + "  " : "";
        formalName += getInitials() != null ? getInitials() + "  " : "";
        formalName += getSurname();
        return formalName;
    }

    public boolean isDeleted() {
        // TRANSIENT is the state Cayenne gives an object once its deletion is committed or it
        // leaves its context.
        if (getPersistenceState() == PersistenceState.TRANSIENT)
            return true;
        else
            return false;
    }

    @Override
    protected void onPreUpdate() {
        FDataSetter.onPreUpdate(this);
    }

    @Override
    public SaveResult save() {
        // Transient objects are not committed; a fault during commit detaches this object from its
        // context and FAILED is returned. The commit covers every change in the context, not only
        // this patient.
        if (getPersistenceState() != PersistenceState.TRANSIENT) {
            try {
                getObjectContext().commitChanges();
                return SaveResult.SUCEEDED;
            } catch (FaultFailureException e) {
                setObjectContext(null);
            }
        }
        return SaveResult.FAILED;
    }



    @Override
    public void rollbackChanges() {
        // Without a context, for example after save detached the object, the NullPointerException
        // is printed and ignored.
        try {
            getObjectContext().rollbackChanges();
        } catch (NullPointerException NPE) {
            NPE.printStackTrace();
        }
    }


}
