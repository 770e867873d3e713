package quasalor.admedfx.tables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.CayenneRuntimeException;
import org.apache.cayenne.DataObject;
import org.apache.cayenne.DataRow;
import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.Persistent;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.access.ObjectStore;
import org.apache.cayenne.map.DbEntity;
import org.apache.cayenne.map.DbJoin;
import org.apache.cayenne.map.DbRelationship;
import org.apache.cayenne.map.ObjAttribute;
import org.apache.cayenne.map.ObjEntity;
import org.apache.cayenne.map.ObjRelationship;
import org.apache.cayenne.map.Relationship;
import org.apache.cayenne.util.Util;

public class CayenneUtils {
    /**
     * These three fields cache the last getObjAttribute call (object, name, result). They are
     * static and shared by every caller.
     */
    private static String prevField;
    private static CayenneInterface prevObj;
    private static ObjAttribute fldAttrib;
    /** ObjEntity of the last object passed to getObjAttribute. */
    private static ObjEntity entity;

    /**  Disabled constructor for a static utility class. */
    private CayenneUtils() {}

    /**
     * Created in the shared VisionsMap context; it stays NEW until that context commits.
     */
    public static <T> T newObject(Class<T> clazz)
    {
        return VisionsMap.getContext().newObject(clazz);
    }

    /**
     * Return true if the DataObject is identical to the snapshot of the same
     * DataObject on the disk, i.e. nothing in it is modified.
     **/
    @SuppressWarnings("unchecked")
    static boolean isIdenticalToSnapshot(final DataObject dataObject)
    {
       // Throws ClassCastException if the object's context is not a DataContext.
       final ObjectStore objectStore =
          ((DataContext)dataObject.getObjectContext()).getObjectStore();

       final DataRow dataRow = objectStore.getSnapshot(dataObject.getObjectId());

       // Attributes are compared first, then the foreign keys of to-one relationships.
       for (final ObjAttribute attribute
          : Cayenne.getObjEntity(dataObject).getAttributes())
       {
          final String dbAttributeName = attribute.getDbAttributeName();
          final String objAttributeName = attribute.getName();

          // Two nulls compare equal.
          if (!Util.nullSafeEquals(dataRow.get(dbAttributeName),
             dataObject.readPropertyDirectly(objAttributeName)))
          {
              return false;
          }
       }

       // A to-one relationship is stored in its foreign key columns. The current snapshot takes
       // them from the related object, so a changed target shows there.
       final DataRow current = ((DataContext)dataObject.getObjectContext()).currentSnapshot(dataObject);
       for (final ObjRelationship relationship
          : Cayenne.getObjEntity(dataObject).getRelationships())
       {
          if (relationship.isSourceIndependentFromTargetChange()) continue;
          for (final DbJoin join : relationship.getDbRelationships().get(0).getJoins())
          {
             if (!Util.nullSafeEquals(dataRow.get(join.getSourceName()),
                current.get(join.getSourceName())))
             {
                 return false;
             }
          }
       }
       return true;
    }

    /**
     * Return true if the DataObject is not identical to its snapshot on the
     * disk, i.e. has been modified.
     */
    static boolean isNotIdenticalToSnapshot(final DataObject dataObject)
    {
        if (isIdenticalToSnapshot(dataObject)) return false;
        
        return true;
    }

    /**
     * Return true if any objects in the DataContext have changed for the
     * database.
     *
     * @param dataContext
     * @return true if there are any changes
     */
    static boolean isDirty(final DataContext dataContext)
    {
        // NEW and DELETED objects count as changes without further checks. MODIFIED ones count
        // only if a value really differs from the snapshot, so a field set back to its original
        // value is not dirty.
        if (newObjects(dataContext).size() > 0)
            return true;

        if (deletedObjects(dataContext).size() > 0)
            return true;

        // Takes every MODIFIED object and stops at the first real difference.
        for (DataObject x : modifiedObjects(dataContext, true))
            if (isNotIdenticalToSnapshot(x))
                return true;

        return false;
    }

    /**
     * Print list of all dirty objects, their attributes and values.
     * For debugging convenience.
     *
     * @param dataContext
     */
    @SuppressWarnings("unchecked")
    static void printDirty(final DataContext dataContext)
    {
        for (DataObject dataObject : newObjects(dataContext))
        {
            System.err.println(
                String.format("Persistent Object [%s]: New Object%n",
                dataObject.getObjectId()));
        }

        for (DataObject dataObject : deletedObjects(dataContext))
        {
            System.err.println(
                String.format("Persistent Object [%s]: Deleted Object%n",
                dataObject.getObjectId()));
        }

        final ObjectStore objectStore = dataContext.getObjectStore();

        // Phantom modifications are iterated but print nothing, because none of their attributes
        // differ.
        for (DataObject dataObject : modifiedObjects(dataContext, true))
        {
            final DataRow dataRow =
                objectStore.getSnapshot(dataObject.getObjectId());

            for (final ObjAttribute attribute
                : Cayenne.getObjEntity(dataObject).getAttributes())
            {
                final String dbAttributeName = attribute.getDbAttributeName();
                final String objAttributeName = attribute.getName();

                if (!Util.nullSafeEquals(dataRow.get(dbAttributeName),
                    dataObject.readPropertyDirectly(objAttributeName)))
                {
                    System.err.println(String.format(
                        "Persistent Object [%s]: Attribute [%s] changed from "+
                        "[%s] to [%s]%n",
                        dataObject.getObjectId(),
                        dbAttributeName,
                        dataRow.get(dbAttributeName),
                        dataObject.readPropertyDirectly(objAttributeName)));
                }
            }
        }
    }


    static void printRuntimeDatabaseRelationships(
        final ObjectContext objectContext)
    {
        System.out.println("\nRuntime (complimentary) database relationships:\n");

        for (final DbEntity entity
            : objectContext.getEntityResolver().getDbEntities()
            )
        {
            StringBuilder builder = new StringBuilder();

            for (final DbRelationship relationship
                : entity.getRelationships()
                )
            {
                // Only relationships whose name starts with "runtimeRelationship" are listed.
                if (relationship.getName().startsWith("runtimeRelationship"))
                {
                    // The entity header is written once, just before its first matching
                    // relationship.
                    if (0 == builder.length())
                        builder.append("Entity: ")
                            .append(entity.getName()).append('\n');

                    builder.append("    Name: ")
                        .append(relationship.getName()).append('\n');

                    for (final DbJoin join
                        : (Collection<DbJoin>)relationship.getJoins()
                        )
                    {
                        builder.append("        Source: ").append(
                            relationship.getSourceEntity().getName())
                            .append(".").append(join.getSourceName())
                            .append(", ")
                            .append("Target: ").append(
                            relationship.getTargetEntity().getName())
                            .append(".").append(join.getTargetName())
                            .append('\n');
                    }
                }
            }

            // Entities with no matching relationship print nothing.
            if (builder.length() > 0) System.out.println(builder);
        }
    }

    /**
     * Return all DataObjects in the DataContext whose persistence state is set
     * to PersistenceState.NEW.
     *
     * @param dataContext
     * @return list of objects
     */
    static Collection<? extends DataObject> newObjects(
       final DataContext dataContext)
    {
        return objectsInState(dataContext, PersistenceState.NEW);
    }

    /**
     * Return all DataObjects in the DataContext whose persistence state is set
     * to PersistenceState.DELETED.
     *
     * @param dataContext
     * @return list of objects
     */
    static Collection<? extends DataObject> deletedObjects(
       final DataContext dataContext)
    {
        return objectsInState(dataContext, PersistenceState.DELETED);
    }

    /**
     * Return all DataObjects in the DataContext whose persistence state is set
     * to PersistenceState.MODIFIED, optionally including "false modifications",
     * i.e. actually unchanged objects.
     *
     * @param dataContext
     * @param includePhantomModifications
     *    if this flag is true, return all objects which are MODIFIED.
     *    if this flag is false, return only the actually changed objects.
     * @return list of objects
     */
    static Collection<? extends DataObject> modifiedObjects(
       final DataContext dataContext, boolean includePhantomModifications)
    {
        if (includePhantomModifications)
            return objectsInState(dataContext, PersistenceState.MODIFIED);

        // Filters out objects marked MODIFIED whose values all equal the snapshot.
        List<DataObject> modifiedObjects = new ArrayList<DataObject>();
        for (DataObject obj
            : objectsInState(dataContext, PersistenceState.MODIFIED))
        {
            if (isNotIdenticalToSnapshot(obj))
              modifiedObjects.add(obj);
        }

        return modifiedObjects;
    }

    /**
     * Return all objects in the DataContext whose persistence state matches
     * the state specified.
     *
     * @param dataContext
     * @param persistenceState  one of the persistence states in PersistenceState
     * @return list of objects
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Collection<? extends DataObject> objectsInState(
        final DataContext dataContext, final int persistenceState)
    {
        // Copies into a new list, so later state changes in the context do not alter what the
        // caller iterates.
        return new ArrayList<DataObject>(((Collection<DataObject>) (Collection)
           (dataContext.getObjectStore().objectsInState(persistenceState))));
    }

    /**
     * Looks up the PK in the shared VisionsMap context.
     */
    public static <T> T getObjectForPK(Class<T> objClass, Object pk) {
        return Cayenne.objectForPK(VisionsMap.getContext(), objClass, pk);
    }

    /**  Get the primary key for the given object. */
    public static Object getPKforObject(Object dbItem) {
        // Null and non-Persistent input give null.
        if (dbItem instanceof Persistent)
            return Cayenne.pkForObject((Persistent)dbItem);

        return null;
    }

    public static int getDbColumnType(CayenneInterface obj, String dbCol) {
        // dbCol is looked up as an object attribute name. A null or unknown name gives 0, which is
        // java.sql.Types.NULL.
        if (dbCol != null) {
            ObjEntity entity = Cayenne.getObjEntity((Persistent)obj);
            ObjAttribute attrib = (ObjAttribute)entity.getAttribute(dbCol);
            if (attrib != null) return attrib.getDbAttribute().getType();
        }
        return 0;
    }

    public static int getDbColumnWidth(CayenneInterface obj, String dbCol) {
        // Same lookup as getDbColumnType; a null or unknown name gives 0.
        if (dbCol != null) {
            ObjEntity entity = Cayenne.getObjEntity((Persistent)obj);
            ObjAttribute attrib = (ObjAttribute)entity.getAttribute(dbCol);
            if (attrib != null) return attrib.getDbAttribute().getMaxLength();
        }
        return 0;
    }

    public static int getPropertyLength(CayenneInterface obj, String propField) {
        // Precondition: propField must resolve (see isValidProperty), otherwise getObjAttribute
        // returns null and this throws NullPointerException.
        return getObjAttribute(obj, propField).getMaxLength();
    }

    public static boolean isMandatoryProperty(CayenneInterface obj, String propField) {
        // Same precondition as getPropertyLength.
        return getObjAttribute(obj, propField).isMandatory();
    }

    public static boolean isValidProperty(CayenneInterface obj, String propField) {
        if (getObjAttribute(obj, propField)!=null) return true;
        return false;
    }

    /**
     * Common method for retrieving information
     * @param fieldProp name of entity field or name of joined table field like entity.joined_property
     * @return ObjAttribute or null if not found
     */
    private static ObjAttribute getObjAttribute(CayenneInterface obj, String fieldProp) {
        // For the same db entity and same request return the same attribute
        if (obj!=prevObj) entity = Cayenne.getObjEntity((Persistent)obj);
        else if (fieldProp==prevField) return fldAttrib;

        // The cache hits only for the same object reference and the same String instance (==). An
        // equal but distinct string misses it and recomputes the same result. When only the field
        // changes, the entity from the previous call is reused.
        prevObj = obj;
        prevField = fieldProp;

        // A null result is cached too, so a repeated unknown name returns null without another
        // lookup.
        fldAttrib = entity.getAttributeMap().get(fieldProp);
        if (fldAttrib == null) {
            // Only one join level is resolved: "rel.attr" reads attr on rel's target entity, and
            // any parts after the second are ignored. A name without a dot stays null.
            String[] part = fieldProp.split("\\.");
            if (part.length > 1) {
                Relationship ship = entity.getRelationship(part[0]);
                // Null if rel is not a relationship of this entity or its target lacks the
                // attribute.
                if (ship != null) fldAttrib = (ObjAttribute)ship.getTargetEntity().getAttributeMap().get(part[1]);
            }
        }
        return fldAttrib;
    }

    /**
     * Evaluate if provided 2 persistent objects refer to the same Cayenne PK
     * @param itemA Persistent object A converted as a generic Object
     * @param itemB Persistent object B converted as a generic Object
     * @return <code>Optional</code>-wrapped Boolean values to express the situations where:<br>
     * <ul>
     * 	<li>the 2 passed objects returns equivalent Cayenne PK (i.e.: their matching attributes/columns hold the same values): {@code Optional.of(true)}<br>
     * 	<li>the 2 passed objects are of different classes, any of them is under <b>NEW</b> state, or their Cayenne PK differ (i.e.: just one of their matching attributes/columns hold a different value): {@code Optional.of(false)}<br>
     *  <li>any of the passed objects is not a DataObject or Cayenne fails while comparing them: {@code Optional.empty()}
     * </ul>
     */
    public static Optional<Boolean> match(Object itemA, Object itemB) {
        // Null or non-DataObject input always gives empty.
        if (itemA instanceof DataObject && itemB instanceof DataObject) {
            try {
                // The same reference matches even when NEW.
                if (itemA == itemB) return Optional.of(true);
                // isInstance accepts a subclass of A's class but not the reverse, so match(a, b)
                // and match(b, a) can differ.
                if (! itemA.getClass().isInstance(itemB)) return Optional.of(false);

                DataObject dataObject = (DataObject) itemA;
                // A NEW object has no committed PK, so it never matches a different instance.
                if (dataObject.getPersistenceState() == PersistenceState.NEW) return Optional.of(false);

                Map<String, Object> thisPK = Cayenne.compoundPKForObject(dataObject);

                dataObject = (DataObject) itemB;
                if (dataObject.getPersistenceState() == PersistenceState.NEW) return Optional.of(false);

                Map<String, Object> otherPK = Cayenne.compoundPKForObject(dataObject);

                // Only A's PK columns are checked; extra columns in B are ignored. A column that
                // is missing or null in B gives false.
                for (Map.Entry<String, Object> thisEntry : thisPK.entrySet()) {
                    Object otherPkVal = otherPK.get(thisEntry.getKey());

                    if (otherPkVal == null || ! otherPkVal.equals(thisEntry.getValue())) return Optional.of(false);
                }

                return Optional.of(true);
            } catch (CayenneRuntimeException cayenneEx) {
                System.err.println("Item A, PersistenceState: " + ((DataObject) itemA).getPersistenceState() + ", for: " + itemA);
                System.err.println("Item B, PersistenceState: " + ((DataObject) itemB).getPersistenceState() + ", for: " + itemB);
                cayenneEx.printStackTrace();
            }
        }
        return Optional.empty();
    }

    /**
     * Attempt to synchronize both received objects attributes, returning a 3-column (in which the 1st entry is the attribute name, the 2nd entry the value from the 1st object,
     * and the 3rd entry the value from the second object) collection of unmatching attributes (only those different not able to be synchronized automatically).
<p>
     * NOTE: The attributes fdate, fstatus and fuser are excluded from this evaluation.

     * @param obj1 Persistent object to be synchronized in cooperation with the 2nd passed object
     * @param obj2 Persistent object to be synchronized in cooperation with the 1st passed object
     * @param autoSync Perform synchronization of empty attributes on both objects (concerning exclusively those where one of them had a value and the other not, so
     *                there's no risk of losing info) then automatically, otherwise list every attribute holding a value in either object to proceed manually
     * @return {@code List<String[]>} A 3-columns (in which the 1st item is the field name and both next are values from each object) collection for every listed attribute.
     * NOTE: Fields for auditing purposes are also excluded from the list.
     * @throws IllegalArgumentException The provided objects are not of the same runtime class
     * @see #match(Object, Object)
     */
    @SuppressWarnings("unchecked")
    public static List<String[]> merge(CayenneInterface obj1, CayenneInterface obj2, boolean autoSync) {
        // Requires the exact same runtime class, unlike match, which accepts subclasses.
        if (! obj1.getClass().equals(obj2.getClass())) throw new IllegalArgumentException();

        List<String[]> conflicts = new ArrayList<String[]>();

        for (String field : Cayenne.getObjEntity((Persistent) obj1).getAttributeMap().keySet()) {
            if (field.matches("fdate|fstatus|fuser"))
                continue;

            Object left = obj1.readProperty(field),
                right = obj2.readProperty(field);

            // Without autoSync nothing is written. Every field with a value on either side is
            // listed, even when both values are equal.
            if (! autoSync) {
                if (left == null && right == null) continue;

                // A null value is shown as "".
                conflicts.add(new String[] {field, Objects.toString(left, ""), Objects.toString(right, "")});
                continue;
            }

            // A value fills only an empty side. For example, left "ABC" and right null writes
            // "ABC" into obj2. Two differing non-blank values become a conflict. A blank string
            // counts as empty, so it gets overwritten. Writes only modify the objects; nothing is
            // committed here.
            if (! Objects.equals(left, right)) {
                if (right == null || right.toString().isBlank()) obj2.writeProperty(field, left);
                else if (left == null || left.toString().isBlank()) obj1.writeProperty(field, right);
                else conflicts.add(new String[] {field, left.toString(), right.toString()});
            }
        }

        return conflicts;
    }
    
    /**
     * Read recursively the requested nested property up to <code>CayenneRuntimeException</code> being thrown.
     * @param <T> This object will be casted at runtime
     * @param obj The object to read the property from
     * @param propPath A dot (.) delimited list of relationships ending in an attribute.
     * @return The value awaited after fetching recursively all relationship detailed in the 'propPath' argument as in the following examples:
     * <ul><li> "dbField": Attribute "dbField" in the current entity.
     * <li> "dbField.ID": Attribute "ID" from the related entity referenced in "dbField" in the current entity.
     * <li> "dbField.AnotherDBField.ID": Attribute "ID" from another entity related by the relationship "AnotherDBField" from the entity referenced in "dbField" in the current entity.</ul>
     * <code>null</code> Any error occurs during retrieval or the object is not a DataObject.
     */
    @SuppressWarnings("unchecked")
	public static <T> T readNestedProperty(Object obj, String propPath) {
    	// Null or non-DataObject input, or any Cayenne failure while reading, gives null.
    	if (obj instanceof DataObject) {
    		try {
                // The cast is unchecked, so a wrong T fails at the caller's assignment, not here.
                return (T) ((DataObject) obj).readNestedProperty(propPath);
            } catch (CayenneRuntimeException ex) {
                System.err.println();
                System.err.println(ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage());

                // Skip Cayenne frames, print this class's frames and the first caller frame
                for (StackTraceElement ele : ex.getStackTrace()) {
                    if (ele.getClassName().startsWith("org.apache.cayenne")) continue;
                    if (ele.getClassName().startsWith(CayenneUtils.class.getName())){
                        System.err.println("   at " + ele);
                    } else { System.err.println("   from " + ele); break; }
                }

                System.err.println();
        	}
        }
        return null;
    }

    /**
     * Check an optional of the item to be in a consistent state: a persisted DataObject is invalidated and
     * re-obtained from its context. The returned optional is empty in case:<br>
     * <ul>
     *  <li> the object has no context or
     *  <li> the new object is not found in the context
     * </ul>
     *
     * @param <T> The type of object handled on the optional arg
     *
     * @param itemOpt The <code>Optional</code> holding the object to be verified and, if the case, re-obtained
     * @return A new <code>Optional</code> holding the newly obtained item, otherwise (empty optional, not a DataObject
     * or under <b>NEW</b> state) the passed optional object returned as it is
     *
     * @throws Exception Propagated in case the object cannot be re-obtained
     */
    @SuppressWarnings("unchecked")
	public static <T> Optional<T> verifyItem(Optional<T> itemOpt) throws Exception {
    	if (itemOpt.isPresent() && itemOpt.get() instanceof DataObject) {
    		DataObject dataObject = (DataObject) itemOpt.get();

	    	ObjectContext ctx = dataObject.getObjectContext();
	    	// An object detached from any context gives empty.
	    	if (ctx == null) return Optional.empty();

	    	// A NEW object has no database row to reload, so it is returned unchanged.
	    	if (dataObject.getPersistenceState() != PersistenceState.NEW) {
	            // Invalidation drops the cached values, so the lookup below reads from the
	            // database; uncommitted edits on the object are lost.
	            ctx.invalidateObjects(dataObject);

	            T result = (T) Cayenne.objectForPK(ctx, dataObject.getObjectId());
	            // Empty if no object with that id is found.
	            return Optional.ofNullable(result);
	    	}
    	}
    	return itemOpt;
    }
}
