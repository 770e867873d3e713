/*
 * Patient miscellaneous field definitions stored through Cayenne, with extra settings such as
 * choices and print kept as named MiscellaneousProperty children in the properties map. createNew
 * and getFields get fields from the shared context. setFieldType(type, choices) creates or updates
 * the choices property for choice boxes. save commits and reports the outcome as a SaveResult. The
 * print flag comes from the print property, or, for fields without one, from whether the type is
 * Checkbox.
 */
package quasalor.admedfx.tables;

import java.util.Arrays;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;

import quasalor.admedfx.tables.auto._MiscellaneousField;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.access.OptimisticLockException;

public class MiscellaneousField extends _MiscellaneousField implements CayenneInterface
{

public static enum FieldType
{
TEXT, CHECK, CHOICE
}

public static String COLUMN_NAME_PROPERTY = "columnName";
public static String PRINT_PROPERTY = "print";


public static MiscellaneousField createNew()
{
final MiscellaneousField newField = VisionsMap.getContext().newObject(MiscellaneousField.class);
newField.setExamType("PatientMiscellaneous");
newField.setParentID(0L);
return newField;
}


public static List<MiscellaneousField> getFields(boolean refresh)
{
return (List) VisionsMap.getContext().performQuery("getPatientMiscellaneousFields", refresh);
}//getFields()

/**
 *
 * @return the maximum allowed length of a field name
 */
public static int getFieldNameMaxLength()
{
    // A new object is registered in the shared context just so the mapped length of fieldName can
    // be read from it.
    MiscellaneousField dummy = VisionsMap.getContext().newObject( MiscellaneousField.class );
    return CayenneUtils.getPropertyLength( dummy, "fieldName" );
}

/**
 *
 * @return the maximum allowed length of the field choices
 */
public static int getFieldChoicesMaxLength()
{
    // Choices are stored in a MiscellaneousProperty value, so their limit is that column's length.
    MiscellaneousProperty dummy = VisionsMap.getContext().newObject( MiscellaneousProperty.class );
    return CayenneUtils.getPropertyLength( dummy, "value" );
}

public long getID()
{
return Cayenne.longPKForObject(this);
}



public List<String> getChoiceList()
{
    // Splits on a bar with at most one space on each side, e.g. "Red | Blue|Green" gives Red, Blue
    // and Green.
    return Arrays.asList( getChoices().split( " ?\\| ?" ) );
}

public String getChoices()
{
    // Precondition: a choices property must exist, as set by setFieldType with type Choicebox.
    return getProperties().get( "choices" ).getValue();
}


@Deprecated
@Override
public void setFieldType( String type )
{
    // Setting the type is only allowed through setFieldType(type, choices), so that the choices
    // property is handled with it.
    throw new UnsupportedOperationException( "Use setFieldType( type, choices ) instead." );
}//setFieldType()


public void setFieldType( final String type, String choices )
{
    super.setFieldType( type );
    // Only the exact type Choicebox gets choices: an existing choices property is reused,
    // otherwise one is created, linked to this field and added to the map. Other types leave any
    // existing choices property as it is.
    if (type.equals( "Choicebox" ))
    {
        MiscellaneousProperty prop = getProperties().get( "choices" );
        if (prop == null)
        {
        prop = getObjectContext().newObject( MiscellaneousProperty.class );
        prop.setMiscField( this );
        prop.setName( "choices" );
        addToProperties( prop );
        }
        prop.setValue( choices );

    }//if
}//setFieldType()


@Override
protected void onPostAdd()
{
FDataSetter.onPostAdd(this);
}//onPostAdd


@Override
protected void onPrePersist()
{
FDataSetter.onPrePersist(this);
}//onPrePersist

@Override
protected void onPreUpdate()
{
FDataSetter.onPreUpdate(this);
}//onPreUpdate

/**
 * An optimistic lock failure refreshes this object from the database and returns HAS_CHANGED; any
 * other exception is printed and returns FAILED.
 */
public SaveResult save()
{
try
{
getObjectContext().commitChanges();
return SaveResult.SUCEEDED;
}
catch (OptimisticLockException e)
{
getObjectContext().invalidateObjects(this);
}
catch (Exception EX)
{
EX.printStackTrace();
return SaveResult.FAILED;
}

return SaveResult.HAS_CHANGED;
}//method save()


/**
 * get ignores the stored value and reads isPrint each time, so it always follows the print
 * property.
 */
private final transient Property<Boolean> printProp = new SimpleBooleanProperty()
{
@Override
public boolean get()
{
return isPrint() ;
}

@Override
public void set(boolean value)
{
super.set(value);
}
};

public Property<Boolean> printProperty()
{
return printProp;
}//printProperty

public boolean isPrint()
{
    MiscellaneousProperty property = getProperties().get("print");
     if (property == null)
     {
     // With no print property, checkboxes print by default and other types do not; otherwise only
     // the value Y counts.
     return getFieldType().equals( "Checkbox" );
     }
     return "Y".equals( property.getValue() );
}//isPrint


public String getColumnName()
{
return "ID";
}//getColumnName()
}
