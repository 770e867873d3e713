/*
 * Image entity that lazily pairs with the ImageMeta sharing its primary key and keeps that meta in
 * its appointment's image list. Lifecycle callbacks delegate to FDataSetter, and save and delete
 * commit the whole context.
 */
package quasalor.admedfx.tables;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

import quasalor.admedfx.tables.auto._ImageNew;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.PersistenceState;

public class ImageNew extends _ImageNew implements BlobNewInterface
{
	private ImageMeta meta;

	public long getID()
	{
		return Cayenne.longPKForObject(this);
	}
	@Override
	public InputStream getBlobStream() throws SQLException
	{
		byte[] imgBytes = getBlob();
		if (imgBytes != null) return new ByteArrayInputStream(imgBytes);
		return null;
	}
	@Override
	public BlobMetaInterface getBlobMeta()
	{
		// A new object has no permanent key yet, so no meta can be looked up.
		if (getPersistenceState() == PersistenceState.NEW)
			return null;
		if (meta == null)
		{
			meta = Cayenne.objectForPK(getObjectContext(), ImageMeta.class, Cayenne.longPKForObject(this));
			if (!getAppointment().getImages().contains(meta))
				getAppointment().addToImages(meta);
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
		// Dropping the meta from the appointment first lets the same commit save that change.
		if (meta != null)
			getAppointment().removeFromImages(meta);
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
