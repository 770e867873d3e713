/*
 * Image metadata entity whose bytes sit in an ImageBlob row with the same primary key. That row is
 * fetched on first use and cached until close invalidates it. Static helpers find a record by
 * numeric key or by file name. A static cursor hands out ImageNew rows group by group in
 * key-ordered batches, keeping its position in shared static fields between calls.
 */
package quasalor.admedfx.tables;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Objects;

import quasalor.admedfx.tables.auto._ImageMeta;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.map.SQLResult;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SQLTemplate;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;

public class ImageMeta extends _ImageMeta implements BlobMetaInterface
{
	private ImageBlob imgBlob;

	public long getID()							{ return Cayenne.longPKForObject(this);}
	@Override
	public InputStream getBlobStream()		throws SQLException { byte[] imgBytes = getImageBytes(); if (imgBytes != null) return new ByteArrayInputStream(imgBytes); return null; }
	public byte[] getImageBytes()				throws SQLException
	{
		if (imgBlob == null)
			imgBlob = Cayenne.objectForPK(getObjectContext(), ImageBlob.class, Cayenne.longPKForObject(this));
		// A missing ImageBlob row fails here with NullPointerException; otherwise the blob stays
		// cached for later calls.
		return Objects.requireNonNull(imgBlob, "The image has been deleted !").getImage();
	}
	public void setImageBytes(byte[] b)
	{
		if (imgBlob == null)
			imgBlob = Cayenne.objectForPK(getObjectContext(), ImageBlob.class, Cayenne.longPKForObject(this));
		imgBlob.setImage(b);
	}

	@Override
	public String getExtension()
	{
		String ext = super.getExtension();
		if (ext == null)
			ext = "";
		return ext;
	}

	public boolean isEditable()
	{
		if (getObjectContext() != null)
			return true;
		return false;
	}

	@Override
	public void save()
	{
		// Commits all pending changes in the context, including bytes set on the cached blob,
		// which comes from the same context.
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
		// Blanking the fields and marking DELETED first makes the auditUpdate entry record the
		// cleared values.
		setPersistenceState(PersistenceState.DELETED);
		FDataAudit.auditUpdate(this);
	}
	@Override
	protected void auditPostDelete()
	{
		FDataAudit.auditDelete(this);
	}
	@Override
	public void close()
	{
		if (imgBlob != null)
		{
			imgBlob.getObjectContext().invalidateObjects(imgBlob);
			imgBlob = null;
		}
	}

	@Override
	public String toString()
	{
		return new StringBuilder().append(getGroup()).append(" ").append(getDescription()).toString();
	}

	public static ImageMeta getMetaFor(String ref)
	{
		ImageMeta meta = null;
		try
		{
			// "1234" becomes key 1234; "scans/knee.jpg" throws NumberFormatException and is looked
			// up by description "knee.jpg", rethrowing the exception if nothing matches.
			Integer pkId = Integer.valueOf(ref, 10);
			meta = Cayenne.objectForPK(VisionsMap.getContext(), ImageMeta.class, pkId);
		}
		catch (NumberFormatException BAD_DB_REF)
		{
			SelectQuery nameLookup = new SelectQuery(ImageMeta.class);
			nameLookup.setQualifier(ExpressionFactory.matchExp("description", new File(ref).getName()));
			nameLookup.setFetchLimit(1);
			meta = (ImageMeta) Cayenne.objectForQuery(VisionsMap.getContext(), nameLookup);
			if (meta == null)
			{
				throw BAD_DB_REF;
			}
		}
		return meta;
	}

	/**
	 * Cursor state shared by every getNextImage caller: lastID is the key the next batch starts
	 * after, and groupCount is the number of rows read from the current group.
	 */
	private static long lastID = 0L;
	private static int groupCount = 0;
	private static int selectLimit = 10;
	private static ListIterator<ImageNew> imageIterator = Collections.emptyListIterator();
	private static Iterator<String> groupIterator;
	private static String group;

	/**
	 * Walks through the images group by group, fetching each group in batches of {@code selectLimit}.
	 * @return next image, or null when all groups are done
	 */
	public static ImageNew getNextImage()
	{
		if (!imageIterator.hasNext())
		{
			// At the iterator's end, nextIndex equals the batch size. A full batch of 10 continues
			// the group after its last key until 1000 rows are read; a short batch or the 1000
			// limit moves to the next group.
			int itemCount = imageIterator.nextIndex();
			groupCount += itemCount;
			if (itemCount == selectLimit && groupCount < 1_000)
				lastID = imageIterator.previous().getID();
			else
			{
				group = getNextGroup();
				// Nothing resets groupIterator, so after the last group every call returns null.
				if (group == null)
					return null;
				groupCount = 0;
				lastID = 0;
			}
			if (!getImages(group))
				return getNextImage();
		}
		return imageIterator.next();
	}
	private static String getNextGroup()
	{
		// Queried once: groups of 500 to 1500 images after the date cutoff, smallest first.
		if (groupIterator == null)
		{
			String sql = "select MIG_GROUP as GRP from MED_IMAGES where APPOINT_DATE > '2015-01-01' and MIG_GROUP != ''"+
					" group by MIG_GROUP having COUNT(*) between 500 and 1500 order by COUNT(*)";
			SQLTemplate groupQry = new SQLTemplate(ImageMeta.class, sql);
			SQLResult resultDescriptor = new SQLResult();
			resultDescriptor.addColumnResult("GRP");
			groupQry.setResult(resultDescriptor);
			groupIterator = VisionsMap.getContext().performQuery(groupQry).iterator();
		}
		return groupIterator.hasNext() ? groupIterator.next() : null;
	}

	private static boolean getImages(String groupName)
	{
		SelectQuery qry = new SelectQuery(ImageNew.class);
		qry.setQualifier(ExpressionFactory.greaterDbExp("APPOINT_DATE", "2015-01-01"));
		qry.andQualifier(ExpressionFactory.matchExp("group", groupName));
		// Keyset paging: keys above lastID, ascending, at most selectLimit rows, uncached so each
		// batch reads the database.
		qry.andQualifier(ExpressionFactory.greaterDbExp("MED_IM_ID", lastID));
		qry.addOrdering("db:MED_IM_ID", SortOrder.ASCENDING);
		qry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		qry.setFetchLimit(selectLimit);
		imageIterator = VisionsMap.getContext().performQuery(qry).listIterator();
		return imageIterator.hasNext();
	}
}
