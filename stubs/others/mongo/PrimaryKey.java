/*
 * Stand-in for the "others.mongo.PrimaryKey" class copied into the project, written from its
 * callers (PrimaryKeyType, TestGuid, MedScheme, MedPlan, OnlineChatService, WiaScanner).
 * A wrapper that hands on to org.mongodb:bson's ObjectId (which is final): a 12-byte unique id,
 * shown as 24 hex characters.
 */
package others.mongo;

import java.io.Serializable;
import org.bson.types.ObjectId;

public class PrimaryKey implements Comparable<PrimaryKey>, Serializable {

    private static final long serialVersionUID = 1L;

    private final ObjectId id;

    /** A new unique id. */
    public PrimaryKey() {
        this(new ObjectId());
    }

    /** The id held in 12 bytes, as toByteArray() gives them. */
    public PrimaryKey(byte[] bytes) {
        this(new ObjectId(bytes));
    }

    private PrimaryKey(ObjectId id) {
        this.id = id;
    }

    public static PrimaryKey get() {
        return new PrimaryKey();
    }

    public byte[] toByteArray() {
        return id.toByteArray();
    }

    public String toHexString() {
        return id.toHexString();
    }

    @Override
    public String toString() {
        return id.toString();
    }

    @Override
    public int compareTo(PrimaryKey other) {
        return id.compareTo(other.id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PrimaryKey && id.equals(((PrimaryKey) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
