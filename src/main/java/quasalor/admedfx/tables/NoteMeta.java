/*
 * Note header linked to an appointment, whose HTML body lives in a NoteClob row with the same
 * primary key. getNoteData loads that body lazily and refetches it on later calls. save writes the
 * body and status F; on a concurrent change it either refreshes or, when the note is gone, creates
 * a replacement note through the appointment. After that, getInstance, save and delete forward to
 * the replacement, and close drops the cached body.
 */
package quasalor.admedfx.tables;

import java.sql.SQLException;
import java.util.SortedMap;

import quasalor.admedfx.tables.auto._NoteMeta;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.CayenneDataObject;
import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.access.OptimisticLockException;
import org.apache.cayenne.map.ObjAttribute;

public class NoteMeta extends _NoteMeta
{

private NoteClob noteClob;

/**
 * Shared by all notes: -1 means not read yet, and the first call reads the mapped maximum length
 * of description.
 */
private static int maxDescriptionLength = -1;
private NoteMeta deleteReplacement;
/**
 * Set on a lock conflict so the description survives a refresh or replacement; once set,
 * getDescription returns it instead of the entity value.
 */
private String description;


/**
 * @return this object or the object that replaced it because the original was deleted
 */
public NoteMeta getInstance()
{
return deleteReplacement == null ? this : deleteReplacement;
}//getInstance()


@Override
public String getDescription()
{
return description != null ? description : super.getDescription();
}//getDescription()

public static int getDescriptionMaxLength()
{
if (maxDescriptionLength < 0)
{
NoteMeta tmp = VisionsMap.getContext().newObject(NoteMeta.class);
SortedMap<String, ObjAttribute> attribMap = Cayenne.getObjEntity(tmp).getAttributeMap();
ObjAttribute fldAttrib = attribMap.get("description");
maxDescriptionLength = fldAttrib.getMaxLength();
}
return maxDescriptionLength;
}//getDescriptionMaxLength()


public String getNoteData() throws SQLException
{
if (noteClob == null)
{
// The body is fetched by this note's own key; getAppointment is called only to load the
// appointment relation.
noteClob = Cayenne.objectForPK(getObjectContext(), NoteClob.class, Cayenne.longPKForObject(this));
getAppointment(); //to retrieve the actual appointment
}
else
{
// Later calls invalidate the cached body so getData reads the current database value.
getObjectContext().invalidateObjects(noteClob);
}

return noteClob.getData();
}//getNoteData()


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


public SaveResult save(String htmlText)
{
SaveResult result = SaveResult.FAILED;
// A new note is first added to its appointment and committed so that longPKForObject can give a
// key for the body lookup.
if (getPersistenceState() == PersistenceState.NEW)
{
getAppointment().addToNotes(this);
getObjectContext().commitChanges();
}//if
else if (deleteReplacement != null) return deleteReplacement.save(htmlText); //forward to new instance

// The body and status F are committed together in the next step.
if (noteClob == null) noteClob = Cayenne.objectForPK(getObjectContext(), NoteClob.class, Cayenne.longPKForObject(this));

noteClob.setData(htmlText);
setFstatus("F");
try
{
getObjectContext().commitChanges();
result = SaveResult.SUCEEDED;
}
catch (OptimisticLockException e)
{
description = getDescription(); //save this important information for the new instance
Appointment tmpApt = getAppointment();

try
{
// If the row still exists, the body and this note are refreshed, the last updating user is
// printed, and HAS_CHANGED is returned.
getObjectContext().invalidateObjects(new CayenneDataObject[]{noteClob, this});
System.err.println("Updated by: " + getFuser());
result = SaveResult.HAS_CHANGED;
}
catch (FaultFailureException e1)
{
// A fault while refreshing means the row is gone, so a new note with the saved description and
// this text replaces this one, and later calls forward to it.
deleteReplacement = tmpApt.getNewNote(description, htmlText);
result = SaveResult.SUCCEDED_NEW_INSTANCE;
noteClob = null;
}//catch

}//catch
return result;
}//save()


public boolean delete()
{
if (deleteReplacement != null) return deleteReplacement.delete();

// The body is first saved as Deleted, and delete stops with false unless that save fully succeeds.
if (save("Deleted") != SaveResult.SUCEEDED) return false;

noteClob.setData("");

getAppointment().removeFromNotes(this);

getObjectContext().deleteObjects(this);
try
{
getObjectContext().commitChanges();
noteClob = null;
return true;
}
catch (OptimisticLockException e)
{
description = getDescription(); //save this important information for the new instance
getObjectContext().invalidateObjects(this);

try
{
System.err.println("Updated by: " + getFuser());
}
catch (FaultFailureException e1)
{
return true;
}
}//catch
return false;
}//delete()


public void close()
{
// Later getNoteData calls fetch the body again by key.
if (noteClob != null)
{
getObjectContext().invalidateObjects(noteClob);
noteClob = null;
}//if
}

}
