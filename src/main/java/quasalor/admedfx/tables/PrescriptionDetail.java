/*
 * Adapts a prescription line to JavaFX table editing. The dosage and repeat properties write
 * through to the entity and fall back to its stored values when unset. The dosage check sets a CSS
 * class on the row when the text exceeds the column limit. The product name is kept only in its
 * property, and lifecycle callbacks hand the object to FDataSetter.
 */
package quasalor.admedfx.tables;

import java.util.SortedMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import quasalor.admedfx.tables.auto._PrescriptionDetail;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.map.ObjAttribute;

public class PrescriptionDetail extends _PrescriptionDetail implements TableRowStyleInterface {
    /**
     * Names matching the removeScriptDetailProperty and dummyProductNameProperty accessors.
     */
    public static final String REMOVE_ITEM_PROPERTY = "removeScriptDetail";
    public static final String DUMMY_PRODUCT_NAME = "dummyProductName";
    /**
     * Per-row remove flag, false by default.
     */
    private transient final BooleanProperty removeProp = new SimpleBooleanProperty(false);

    /**
     * Dosage column limit shared by all instances; -1 until first read.
     */
    private static int maxDosageLength = -1;

    private transient final StringProperty productNameProp = new SimpleStringProperty() {

        @Override
        public void set(String newValue) {
            super.set(newValue);
        }

        @Override
        public String get() {
            // A null name reads as empty text.
            if (super.get() == null) return "";
            return super.get();
        }
    };

    // styleProperty is a trick to assign a CSS style to a row
    private transient final StringProperty styleProp = new SimpleStringProperty();

    @Override
    public StringProperty rowStyleProperty() {
        return styleProp;
    }
    private transient final StringProperty dosageProp = new SimpleStringProperty() {

        @Override
        public void set(String newValue) {
            // If the limit were 60, a 61-character dosage would set check-cell, while shorter or
            // null text clears the style.
            if (newValue != null && newValue.length() > getDosageMaxLength())
                styleProp.set("check-cell");
            else styleProp.set(null);
            // The entity is updated first, so the stored dosage follows every edit.
            setDosage(newValue);
            super.set(newValue);
        }

        @Override
        public String get() {
            // An unset property shows the stored dosage, so loaded rows need no initialisation.
            if (super.get() == null) return getDosage();
            return super.get();
        }
    };
    private transient final IntegerProperty repeatProp = new SimpleIntegerProperty() {

        @Override
        public void set(int newValue) {
            setRepeat(newValue);
            super.set(newValue);
        }

        @Override
        public int get() {
            // 0 counts as unset and shows the stored repeat.
            if (super.get() == 0) return getRepeat();
            return super.get();
        }
    };

    public StringProperty dosageProperty() {
        return dosageProp;
    }
    public IntegerProperty repeatProperty() {
        return repeatProp;
    }
    public StringProperty dummyProductNameProperty() {
        return productNameProp;
    }
    public void setDummyProductName(String name) {
        productNameProp.set(name);
    }
    public String getDummyProductName() {
        return productNameProp.get();
    }
    public BooleanProperty removeScriptDetailProperty() {
        return removeProp;
    }
    /**
     * Reads the limit once. A transient detail has no context, so a throwaway detail in the shared
     * context supplies the entity.
     */
    public int getDosageMaxLength() {
        if (maxDosageLength < 0) {
            final SortedMap<String, ObjAttribute> attribMap;
            if (getPersistenceState() == PersistenceState.TRANSIENT) {
                final PrescriptionDetail tmp = VisionsMap.getContext().newObject(getClass());
                attribMap = Cayenne.getObjEntity(tmp).getAttributeMap();
            } else attribMap = Cayenne.getObjEntity(this).getAttributeMap();
            ObjAttribute fldAttrib = attribMap.get("dosage");
            maxDosageLength = fldAttrib.getMaxLength();
        }
        return maxDosageLength;
    }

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
}
