/*
 * Holds a stored document's bytes and links it lazily to the CorrespondenceMeta sharing its
 * primary key, caching that meta in a field. getBlobMeta returns null while this row is still NEW
 * and has no stored key. Its first call fetches the meta and adds it to the appointment's
 * correspondence, and later calls invalidate the cached meta so it is reread. delete removes the
 * cached meta from the appointment, then deletes and commits. close invalidates this row and
 * clears the cache. Lifecycle callbacks go to FDataSetter.
 */
package quasalor.admedfx.tables;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

import quasalor.admedfx.tables.auto._CorrespondenceNew;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.PersistenceState;

/**
 * External file row whose metadata is a CorrespondenceMeta with the same primary key.
 */
public class CorrespondenceNew extends _CorrespondenceNew implements BlobNewInterface
{
	private CorrespondenceMeta meta;

	public long getID()
	{
		return Cayenne.longPKForObject(this);
	}
	@Override
	public InputStream getBlobStream() throws SQLException
	{
		byte[] docBytes = getBlob();
		if (docBytes != null) return new ByteArrayInputStream(docBytes);
		return null;
	}
	@Override
	public BlobMetaInterface getBlobMeta()
	{
		if (getPersistenceState() == PersistenceState.NEW)
			return null;
		if (meta == null)
		{
			meta = Cayenne.objectForPK(getObjectContext(), CorrespondenceMeta.class, Cayenne.longPKForObject(this));
			if (!getAppointment().getCorrespondence().contains(meta))
				getAppointment().addToCorrespondence(meta);
		}
		else
			meta.getObjectContext().invalidateObjects(meta);
		return meta;
	}

	@Override
	protected void onPostAdd()
	{
		FDataSetter.onPostAdd(this);
	}
	@Override
	protected void onPrePersist()
	{
		FDataSetter.onPrePersist(this);
	}
	@Override
	protected void onPreUpdate()
	{
		FDataSetter.onPreUpdate(this);
	}
	@Override
	public void save()
	{
		getObjectContext().commitChanges();
	}
	@Override
	public void delete()
	{
		if (meta != null)
			getAppointment().removeFromCorrespondence(meta);
		getObjectContext().deleteObjects(this);
		getObjectContext().commitChanges();
	}
	@Override
	public void close()
	{
		getObjectContext().invalidateObjects(this);
		meta = null;
	}
}
