/*
 * Cayenne image record holding raw bytes, with FDataSetter lifecycle hooks, a validation filter
 * and stream access to the bytes.
 */
package quasalor.admedfx.tables;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

import quasalor.admedfx.tables.auto._PatientImage;

import org.apache.cayenne.validation.ValidationFailure;
import org.apache.cayenne.validation.ValidationResult;

public class PatientImage extends _PatientImage implements CayenneInterface {

    @Override
    protected void onPostAdd() {
        FDataSetter.onPostAdd(this);
    }

    @Override
    protected void onPrePersist() {
        FDataSetter.onPrePersist(this);
    }

    @Override
    protected void onPreUpdate() {
        FDataSetter.onPreUpdate(this);
    }

    @Override
    protected void validateForSave(ValidationResult result) {
        // Default validation runs into a separate result, and only failures whose description
        // lacks "runtimeRelationship" are copied over, so those never block a save.
        ValidationResult proxy = new ValidationResult();
        super.validateForSave(proxy); // perform default validation
        for (ValidationFailure fail : proxy.getFailures()) {
            if ( !fail.getDescription().contains("runtimeRelationship") )
                result.addFailure(fail);
        }
    }

    /**
     * Each call wraps the stored bytes in a new stream; null when there are no bytes.
     */
    public InputStream getImageStream() throws SQLException {
        byte[] imgBytes = getImageBytes();
        if (imgBytes != null) {
            return new ByteArrayInputStream(imgBytes);
        }
        return null;
    }
}
