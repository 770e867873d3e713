/*
 * Persistent detail row of a summary view that exposes its label and result as JavaFX string
 * properties for table binding. Each property reads and writes through the entity's own getters
 * and setters, so cell edits land on the entity and are saved when its context commits. Lifecycle
 * hooks hand off to FDataSetter, and getTemplate wraps the result text in a Text report element.
 */
package quasalor.admedfx.tables;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import quasalor.admedfx.tables.auto._SummaryViewDetails;

import org.apache.cayenne.PersistenceState;

public class SummaryViewDetails extends _SummaryViewDetails {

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
    
    /**
     * Transient keeps it out of serialization; get returns the entity value, not the property's
     * own stored value.
     */
    private final transient StringProperty labelProp = new SimpleStringProperty(){
        @Override
        public String get() {
            // super.get() marks the property valid again, so the next set notifies listeners.
            super.get();
            return getLabel();
        }

        @Override
        public void set(String newValue) {
            // The entity is written first, so listeners fired by super.set already see the new
            // value through get.
            setLabel(newValue);
            super.set(newValue);
        }
        
    };
    
    public StringProperty labelProperty(){
        return labelProp;
    }
    
    private final transient StringProperty resultProp = new SimpleStringProperty(){
        @Override
        public String get() {
            // super.get() marks the property valid again, so the next set notifies listeners.
            super.get();
            return getResult();
        }

        @Override
        public void set(String newValue) {
            setResult(newValue);
            super.set(newValue);
        }
        
    };
    
    public StringProperty resultProperty(){
        return resultProp;
    }

    public List<String[]> getTemplate() {
        ReportSectionElement rse = new ReportSectionElement();
        rse.setType("Text");
        rse.setText(getResult());
        return rse.getTemplate();
    }
    
    public boolean isNew() {
        if (getPersistenceState() == PersistenceState.NEW) {
            return true;
        }
        return false;
    }
    
    public void delete(){
        // This only marks the row for deletion; nothing is removed until the context commits.
        getObjectContext().deleteObjects(this);
    }
    
}
