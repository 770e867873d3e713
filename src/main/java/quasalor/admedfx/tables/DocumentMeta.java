package quasalor.admedfx.tables;

import java.io.File;
import java.sql.Timestamp;

import quasalor.admedfx.tables.auto._DocumentMeta;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.access.OptimisticLockException;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;

import others.security.PC_User;

/**
 * Document metadata; when a save finds the row deleted elsewhere, a replacement row takes over and
 * later calls forward to it.
 */
public class DocumentMeta extends _DocumentMeta implements PdfMetaInterface
{
	/**
	 * Set only by save after it recreated the document; deleteDraft and save then delegate to it.
	 */
	private DocumentMeta deleteReplacement;
	/**
	 * Holds the reference read before invalidation, because a deleted row can no longer supply it.
	 */
	private String reference;

	public long getID()
	{
		return Cayenne.longPKForObject(this);
	}

	public DocumentMeta getInstance()
	{
		if (deleteReplacement == null) return this;
		else return deleteReplacement;
	}

	@Override
	public String getReference() {
		if (reference != null) return reference;
		else return super.getReference();
	}

	/**
	 * Deletes this draft document unless its status is 'A'.
	 * If a replacement instance exists, the replacement is deleted instead.
	 * @return True if the document is gone, false if it can't be deleted or was updated by someone else.
	 */
	public boolean deleteDraft()
	{
		// The 'A' check runs before forwarding, so status 'A' on this instance also blocks the
		// replacement. Status must be non-empty.
		if ( getStatus().charAt(0) == 'A' ) return false;
		else if (deleteReplacement != null) return deleteReplacement.deleteDraft();

		// The document is removed from the appointment's list before the delete, so the in-memory
		// relationship no longer holds it.
		getAppointment().removeFromDocuments( this );
		getObjectContext().deleteObjects( this );
		try {
			getObjectContext().commitChanges();
			return true;
		} catch(OptimisticLockException ole)
		{
			// After invalidation, getUser() refetches the row: if it exists, someone else updated
			// it (false); a fault failure means it was already deleted, which counts as success.
			reference = getReference();
			getObjectContext().invalidateObjects( this );
			try { // try to ignore this update as we can't unlock it by commit.
				System.err.println("Updated by: " + FDataAudit.checkUser( this.getUser() ) );
				return false;
			} catch (FaultFailureException ffe) // null because deleted
			{
				return true;
			}
		}
	}

	/**
	 * Saves document data to the database and sets its status.<br>
	 * If the document already had been deleted externally, its content is added to a new document.
	 * @param content New content for existing document.
	 * @param status New status; a document with status 'A' can no longer be saved.
	 * @return Result of the save attempt.
	 */
	public SaveResult save( byte[] content, String status )
	{
		if ( getStatus().charAt(0) == 'A' )
		{
			return SaveResult.FAILED;
		} else if (deleteReplacement != null) return deleteReplacement.save(content, status);

		// Stored as "<user id>@<computer and user>".
		this.setUser(VisionsMap.getCurrentUser().getId() + "@" + PC_User.getComputerNameAndUser() );

		// truncate to hundredths of a second
		Timestamp dayt = new Timestamp( System.currentTimeMillis() );
		// Example: 123456789 ns floorDiv 10000000 = 12, giving 120000000 ns, which is 0.12 s.
		dayt.setNanos( Math.floorDiv(dayt.getNanos(), 10000000) * 10000000 );
		this.setDate( dayt );
		this.setStatus(status);
		try
		{
			// try-with-resources closes the blob after the commit, and closing invalidates it so
			// the content bytes are released.
			try ( DocumentBlob docBlob = this.getDocument() ) 
			{
				if (docBlob != null) docBlob.setData(content);
				getObjectContext().commitChanges();
			}
		}
		catch(OptimisticLockException ole)
		{
			// The reference, appointment and info are captured before invalidation; after it they
			// cannot be read from a deleted row.
			reference = getReference();

			final Appointment tmpApt = getAppointment();
			final DocumentInfo info = getInfo();

			getObjectContext().invalidateObjects( this );
			try {
				System.err.println("Updated by: " + FDataAudit.checkUser( this.getUser() ) );
				return SaveResult.HAS_CHANGED;
			} catch (FaultFailureException ffe) // null because deleted
			{
				// this document was deleted, but we should never lose content
				if (reference.indexOf(" - ") >= 0) reference = reference.substring( 0, reference.indexOf(" - ") );
				// Cuts the suffix that DocumentNew.save appends, e.g. "Letter - 42-yyMMdd-17"
				// becomes "Letter".
				DocumentNew newDoc = tmpApt.getNewDocument(reference);
				if (info != null) newDoc.setInfo( info.getData() );
				newDoc.setPdf(content);
				newDoc.save(status);
				// From here on, save and deleteDraft on this instance act on the new row.
				deleteReplacement = newDoc.getDocumentMeta();
				return SaveResult.SUCCEDED_NEW_INSTANCE;
			}
		} catch (Exception exc)
		{
			exc.printStackTrace();
			return SaveResult.FAILED;
		}
		return SaveResult.SUCEEDED;
	}

	@Override
	protected void onPostUpdate()
	{
		// Any update that leaves a status starting with 'U' is aborted by throwing here.
		if ( getStatus().charAt(0) == 'U')
			throw new IllegalStateException("Cayenne Modeler must NOT specifiy a PRE-UPDATE listener for DocumentMeta !");
	}

	/**
	 * Reattaches to the main context before committing, so status "C" is written together with all
	 * other pending changes of that context.
	 */
	public void cancel()
	{
		this.setStatus("C");
		this.setObjectContext( VisionsMap.getContext() );
		getObjectContext().commitChanges();
	}

	@Override
	public void close() {
		// A transient object has no context and nothing to invalidate.
		if (getPersistenceState() == PersistenceState.TRANSIENT) return;
		// readPropertyDirectly does not fault the related objects in; only blobs that are already
		// loaded get invalidated.
		Object blobObj = readPropertyDirectly("document");
		if (blobObj instanceof DocumentBlob) getObjectContext().invalidateObjects( blobObj );
		blobObj = readPropertyDirectly("info");
		if (blobObj instanceof DocumentInfo) getObjectContext().invalidateObjects( blobObj );
	}

	@Override
	public String toString() {
		return this.getReference();
	}

	/**
	 * Obtains a DocumentMeta from a previous reference from {@link #getReference()} or file name pattern as in {@link #getReference()}.
	 * @param ref reference returned by {@link #getReference()} or a filename/path of a pdf previously downloaded that contains such a pdf object reference.
	 * @return DocumentMeta linked to given reference if available.
	 * @throws NumberFormatException if reference as previously downloaded and file name isn't found in database.
	 */
	public static DocumentMeta getMetaFor( String ref )
	{
		// A numeric ref is a primary key, and a key with no row returns null. Any other ref is
		// treated as a path whose file name must equal a stored reference.
		DocumentMeta meta = null;
		try {
			Integer pkId = Integer.valueOf( ref, 10 );
			meta = Cayenne.objectForPK(VisionsMap.getContext(), DocumentMeta.class, pkId);
		} catch(NumberFormatException BAD_DB_REF)
		{
			SelectQuery nameLookup = new SelectQuery(DocumentMeta.class);
			nameLookup.setQualifier( ExpressionFactory.matchExp("reference", new File(ref).getName()) );
			nameLookup.setFetchLimit(1);
			meta = (DocumentMeta) Cayenne.objectForQuery(VisionsMap.getContext(), nameLookup);
			// Rethrows the original NumberFormatException when the name lookup also finds nothing.
			if ( meta == null ) throw BAD_DB_REF;
		}
		return meta;
	}

}
