/*
 * Gives access to a stored document's metadata and, through its document relationship, to the
 * bytes in a CorrespondenceBlob row. getBlobStream wraps those bytes in a new stream, close
 * releases only a blob already loaded, and save and delete commit the whole object context. The
 * audit hooks blank the descriptive fields and mark the object DELETED before auditing an update,
 * then audit the delete afterwards. getMetaFor resolves a reference as a decimal primary key or,
 * failing that, by matching a file name against the description.
 */
package quasalor.admedfx.tables;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;

import quasalor.admedfx.tables.auto._CorrespondenceMeta;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;

/**
 * Metadata of an external file (PDF, image or other) whose bytes live in a CorrespondenceBlob row
 * sharing the same primary key.
 */
public class CorrespondenceMeta extends _CorrespondenceMeta implements BlobMetaInterface
{
	public long getID()							{ return Cayenne.longPKForObject(this);}

	public boolean isPdf()
	{
		return "pdf".equalsIgnoreCase(getExtension());
	}

	@Override
	public InputStream getBlobStream()		throws SQLException
	{
		CorrespondenceBlob blob = getDocument();
		if (blob != null && blob.getData() != null) return new ByteArrayInputStream(blob.getData());
		return null;
	}

	@Override
	public String getExtension()
	{
		String ext = super.getExtension();
		if (ext == null)
			ext = "";
		return ext;
	}

	@Override
	public void save()
	{
		getObjectContext().commitChanges();
	}

	@Override
	public void delete()
	{
		if (getPersistenceState() != PersistenceState.TRANSIENT)
		{
			ObjectContext ctx = getObjectContext();
			ctx.deleteObjects(this);
			ctx.commitChanges();
		}
	}

	@Override
	protected void auditPreDelete()
	{
		setDescription(null);
		setExtension(null);
		setGroup(null);
		setPersistenceState(PersistenceState.DELETED);
		FDataAudit.auditUpdate(this);
	}
	@Override
	protected void auditPostDelete()
	{
		FDataAudit.auditDelete(this);
	}

	/**
	 * Only a blob that is already loaded gets invalidated, dropping its bytes from memory.
	 */
	@Override
	public void close()
	{
		if (getPersistenceState() == PersistenceState.TRANSIENT) return;
		// readPropertyDirectly does not resolve the relationship, so an unfetched blob is left
		// unresolved and the instanceof check skips it.
		Object blobObj = readPropertyDirectly("document");
		if (blobObj instanceof CorrespondenceBlob) getObjectContext().invalidateObjects(blobObj);
	}

	@Override
	public String toString()
	{
		return new StringBuilder().append(getGroup()).append(" ").append(getDescription()).toString();
	}

	public static CorrespondenceMeta getMetaFor(String ref)
	{
		CorrespondenceMeta meta = null;
		try
		{
			// A ref such as "42" is looked up by primary key; anything else, such as
			// "docs/letter.pdf", goes to the lookup by its last path element "letter.pdf".
			Integer pkId = Integer.valueOf(ref, 10);
			meta = Cayenne.objectForPK(VisionsMap.getContext(), CorrespondenceMeta.class, pkId);
		}
		catch (NumberFormatException BAD_DB_REF)
		{
			SelectQuery nameLookup = new SelectQuery(CorrespondenceMeta.class);
			nameLookup.setQualifier(ExpressionFactory.matchExp("description", new File(ref).getName()));
			nameLookup.setFetchLimit(1);
			meta = (CorrespondenceMeta) Cayenne.objectForQuery(VisionsMap.getContext(), nameLookup);
			if (meta == null)
			{
				// With no match the caller gets the original NumberFormatException.
				throw BAD_DB_REF;
			}
		}
		return meta;
	}
}
