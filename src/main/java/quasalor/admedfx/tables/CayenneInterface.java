package quasalor.admedfx.tables;

/**
 * Property access and persistence state that table code uses on stored rows. The int constants are
 * the state codes passed to and returned by the state accessors.
 */
public interface CayenneInterface {
    /** Persistence state: newly created object, not yet committed to the database. */
    public static final int NEW = 2;
    /** Persistence state: registered with DataContext.
     * Matches state of the corresponding data row snapshot in DataRowStore. */
    public static final int COMMITTED = 3;
    /** Persistence state: registered with DataContext.
       Differs from the state of the corresponding data row in the DataRowStore. */
    public static final int MODIFIED = 4;

    public void writeProperty(String propName, Object val);
    public void writePropertyDirectly(String propName, Object val);
    public Object readNestedProperty(String propName);
    public Object readProperty(String propName);
    public void setPersistenceState(int newState);
    public int getPersistenceState();
}
