/*
 * Non-work days shown as whole-day agenda items. Start and end times are built lazily from the
 * stored date and then cached. Every AgendaItem setter here is empty, so the item is driven only
 * by the date, description and activity type. New rows get a per-date sequential id from a max
 * query just before insert. changeYear shifts the cached calendars, and getMondayClone makes an
 * unsaved, read-only copy one day later.
 */
package quasalor.admedfx.tables;

import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import quasalor.admedfx.tables.auto._NonWorkDay;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SQLTemplate;

import others.jfxtras.api.AgendaItem;
import others.jfxtras.api.AgendaItemGroup;

public class NonWorkDay extends _NonWorkDay implements AgendaItem
{

/**
 * Built once and then reused; changeYear edits them in place, and a later setDate does not reset
 * them.
 */
private transient Calendar aptStartCal, aptEndCal;
private final transient SimpleStringProperty summaryProperty = new SimpleStringProperty();
private final transient BooleanProperty editable = new SimpleBooleanProperty( true );
/**
 * Stays false in this class; isLunar reports it, and only code in the same package can change it.
 */
transient boolean lunarBased = false;


@Override
public void setStartTime(Calendar c)
{

}

@Override
public Calendar getStartTime()
{
// The calendar starts at now so that the current year and month are read before the stored date
// replaces them.
if (aptStartCal == null)
{
    aptStartCal = Calendar.getInstance();
    int currentYear = aptStartCal.get(Calendar.YEAR);
    int currentMonth = aptStartCal.get(Calendar.MONTH);
    aptStartCal.setTime(getDate()); // use the day
    // A stored year above 6666 is replaced by the current year, and a January date viewed in
    // December moves to the next year. For example, a January date with year 9999, viewed in
    // December of year Y, becomes January of Y+1.
    if (aptStartCal.get(Calendar.YEAR) > 6666)
    {
        if (aptStartCal.get(Calendar.MONTH) == Calendar.JANUARY && currentMonth == Calendar.DECEMBER) currentYear++;
        aptStartCal.set(Calendar.YEAR, currentYear);
    }//if
    aptStartCal.set(Calendar.HOUR_OF_DAY, 0); //use midnight
    aptStartCal.set(Calendar.MINUTE, 0);
}
return aptStartCal;
}//getStartTime


@Override
public void setEndTime(Calendar c)
{

}

@Override
public Calendar getEndTime()
{
if (aptEndCal == null)
{
    aptEndCal = Calendar.getInstance();
    int currentYear = aptEndCal.get(Calendar.YEAR);
    int currentMonth = aptEndCal.get(Calendar.MONTH);
    aptEndCal.setTime(getDate()); // use the day
    // As in getStartTime, a January date viewed in December goes to the coming year.
    if (aptEndCal.get(Calendar.YEAR) > 6666)
    {
        if (aptEndCal.get(Calendar.MONTH) == Calendar.JANUARY && currentMonth == Calendar.DECEMBER) currentYear++;
        aptEndCal.set(Calendar.YEAR, currentYear);
    }//if
    // End is 23:59 of the same day; seconds and milliseconds stay as the stored date gives them.
    aptEndCal.set(Calendar.HOUR_OF_DAY, 23); //last minute of the day
    aptEndCal.set(Calendar.MINUTE, 59);
}
return aptEndCal;
}//getEndTime


@Override
public void setWholeDay(Boolean b)
{

}

@Override
public Boolean isWholeDay()
{
// Always whole-day, whatever setWholeDay receives.
return true;
}//isWholeDay()

@Override
public void setSummary(String s)
{

}

@Override
public StringProperty summaryProperty()
{
// The property is refilled from the description on each call, so it only shows the value from the
// latest call.
summaryProperty.set( getDescription() ); //set the value on request and return the property
return summaryProperty;
}//summaryProperty

@Override
public String getSummary()
{
return getDescription();
}//getSummary()


@Override
public void setLocation(String s)
{

}

@Override
public String getLocation()
{
return getActivityType();
}

@Override
public String getTooltipText()
{
return null;
}

@Override
public void setItemGroup(AgendaItemGroup s)
{

}

@Override
public AgendaItemGroup getItemGroup()
{
// A new group with style class group17 is built on every call.
AgendaItemGroup aptGroup = new AgendaItemGroup().withStyleClass( "group17" );
aptGroup.setDescription( "group17" );
return aptGroup;
}


@Override
public void setEditable(Boolean b)
{

}

@Override
public BooleanProperty editableProperty()
{
return editable;
}//editableProperty()

@Override
public Boolean isEditable()
{
return editable.getValue();
}

public void save()
{
// Commits every pending change in this object's context.
getObjectContext().commitChanges();
}


public void delete()
{
// The delete is committed at once, together with any other pending changes in the context.
getObjectContext().deleteObjects(this);
getObjectContext().commitChanges();
}


@Override
protected void onPostAdd()
{
FDataSetter.onPostAdd(this);
}//onPostAdd

@Override
protected void onPrePersist()
{
FDataSetter.onPrePersist(this);
// The id is set just before insert, so it depends on rows already saved for the same date.
setId(getNextIDNo()); // next free ID for this date
}//onPrePersist

@Override
protected void onPreUpdate()
{
FDataSetter.onPreUpdate(this);
}//onPreUpdate




private int getNextIDNo()
{
Map<String, Object> parameter = new HashMap<>();
parameter.put("dayt", getDate());
final String nwdIdSql = "select max(NWD_ID) as LAST from NWD where NWD_DATE = #bind($dayt)";
SQLTemplate nwdIdQry = new SQLTemplate(NonWorkDay.class, nwdIdSql);
// Caching is turned off so the max reflects rows inserted earlier in this run.
nwdIdQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
nwdIdQry.setFetchingDataRows(true);
List<DataRow> result = (List<DataRow>) getObjectContext().performQuery(nwdIdQry.createQuery(parameter));

Object lastNo = result.get(0).get("LAST");
// No rows for the date gives null, so numbering starts at 1; e.g. ids 1 and 2 already used give 3.
return lastNo == null ? 1 : (int) lastNo + 1; //start with one if none exist yet
}//getNextIDNo()


/**
 * Change the year of the NWD
 */
void changeYear( int year )
{
// Changes only the cached calendars, building them first if needed; the stored date is not
// changed.
getStartTime().set(Calendar.YEAR, year);
getEndTime().set(Calendar.YEAR, year);

}//changeYear()



/**
 * Create a non-editable clone of this NWD moved one day later
 */
NonWorkDay getMondayClone()
{
// A clone is used so the cached start calendar of this day is not moved.
Calendar calClone = (Calendar) getStartTime().clone();

calClone.add(Calendar.DATE, 1); //always one day later

// The copy is created without an object context and is marked not editable.
NonWorkDay mondayNWD = new NonWorkDay();
mondayNWD.setDate(new java.sql.Date(calClone.getTimeInMillis()));
mondayNWD.setDescription(getDescription());
mondayNWD.editableProperty().set(false);
return mondayNWD;
}//getMondayClone()

public boolean isLunar()
{
return lunarBased;
}//isLunar()
}
