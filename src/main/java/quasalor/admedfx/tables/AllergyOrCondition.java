package quasalor.admedfx.tables;

import java.util.SortedMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import quasalor.admedfx.tables.auto._AllergyOrCondition;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.map.ObjAttribute;
import org.apache.cayenne.query.SelectQuery;

public class AllergyOrCondition extends _AllergyOrCondition implements Comparable<String> {
	public static final String SELECTED_PROPERTY = "selected";

	//Selection state kept on the object itself, together with the
	//initial value to detect changes
	private final transient BooleanProperty selectedProp = new SimpleBooleanProperty(false);
	private transient boolean wasSensitive = false;

	public BooleanProperty selectedProperty() {
		return selectedProp;
	}
	public void setSelected(boolean checked) {
		selectedProp.set(checked);
		//We must intialize this with the first set()
		//as we only use 'isSelected' at the end
		//for testing against the newly selected value
		wasSensitive = checked;
	}
	//Returns null when unchanged since setSelected(), otherwise the new value
	public Boolean isSelected() {
		//Was not selected and still is not
		if(!wasSensitive && !selectedProp.get()) return null;
		//Was selected and still is
		if(wasSensitive && selectedProp.get()) return null;
		//Changed
		return selectedProp.get();
	}

	private final transient StringProperty allergyProp = new SimpleStringProperty() {
		//We do this to allow editing object by typing name
		@Override
		public String get() {
			// Falls back to the entity name until a value has been set through this property.
			if(super.get() != null) return super.get();
			return AllergyOrCondition.this.getName();
		}
		@Override
		public void set(String newVal) {
			AllergyOrCondition.this.setName(newVal);
			super.set(newVal);
		}
	};

	public StringProperty nameProperty() {
		return allergyProp;
	}

	/**
	 * Any group other than 3 counts as an allergy, including unknown groups below 1.
	 */
	public boolean isAllergy() {
		return getGroup().longValue() != 3L;   //Not chronic -> allergy
	}
	public boolean isChronicCondition() {
		return getGroup().longValue() == 3L;   //group3 == chronic condition
	}
	public boolean isUnknown() {
		return getGroup() < 1;
	}

	public void markAsChronicCondition() {
		setGroup(3L);
	}

	public void markAsAllergy() {
		setGroup(1L);
	}

	@Override
	public int compareTo(String allergyName) {
		// Compares against a bare name, ignoring case.
		return getName().compareToIgnoreCase(allergyName);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null) return false;
		if(obj instanceof AllergyOrCondition) {
			if(this != obj && Cayenne.intPKForObject(this) != Cayenne.intPKForObject((AllergyOrCondition)obj)) return false;
			return true;
		}
		//Let's also handle patient allergies which should point to the same thing
		if(obj instanceof PatientAllergyOrCondition) {
			// Matches a patient link whose allergy_id equals this primary key.
			if(Cayenne.intPKForObject(this) == ((PatientAllergyOrCondition) obj).getAllergy_id().longValue()) return true;
			return false;
		}
		return false;
	}

	public void save() {
		getObjectContext().commitChanges();
	}

	private static Long NOT_ENTERED_YET_ID = null;
	public static Long getNotEnteredYetID() {
		// Cached only once a group -1 row is found; otherwise every call queries again and returns
		// null.
		if(NOT_ENTERED_YET_ID == null) {
			SelectQuery qry = new SelectQuery(AllergyOrCondition.class);
			qry.setQualifier(ExpressionFactory.matchExp("group", -1));
			qry.setFetchLimit(1);
			AllergyOrCondition result = (AllergyOrCondition) Cayenne.objectForQuery(VisionsMap.getContext(), qry);
			if(result != null) NOT_ENTERED_YET_ID = Cayenne.longPKForObject(result);
		}
		return NOT_ENTERED_YET_ID;
	}

	private static int maxNameLength = -1;
	public static int getNameMaxLength() {
		if(maxNameLength < 0) {
			// A new object is created in the shared context only to reach the entity metadata; the
			// result is cached after the first call.
			AllergyOrCondition tmp = VisionsMap.getContext().newObject(AllergyOrCondition.class);
			SortedMap<String, ObjAttribute> attribMap = Cayenne.getObjEntity(tmp).getAttributeMap();
			ObjAttribute fldAttrib = attribMap.get("name");
			maxNameLength = fldAttrib.getMaxLength();
		}
		return maxNameLength;
	}
}
