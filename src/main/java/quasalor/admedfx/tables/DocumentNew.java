/*
 * Persistent draft document row. It is filled through the generated setters, named with
 * setDocumentName and stored by save. FDataSetter handles creation and persist bookkeeping, and
 * onPrePersist also stamps the document date and owner. close removes a row that was never saved.
 * getDocumentMeta reaches the matching DocumentMeta through the shared primary key once the row is
 * committed.
 */
package quasalor.admedfx.tables;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import quasalor.admedfx.tables.auto._DocumentNew;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.PersistenceState;

public class DocumentNew extends _DocumentNew
{
	/**
	 * Formats today's date as two-digit year, month and day between dashes, placed between client
	 * id and primary key in the reference.
	 */
	private static final DateTimeFormatter dteFormatCode = DateTimeFormatter.ofPattern("-yyMMdd-");
	private boolean isSaved = false;
	private String docName;

	@Override
	protected void onPostAdd() { FDataSetter.onPostAdd(this); }

	@Override
	protected void onPrePersist()
	{
		FDataSetter.onPrePersist(this);
		setDocDate( new Timestamp(System.currentTimeMillis()));
		setOwner( getFuser() );
	}

	public void setDocumentName(String name)
	{
		this.setReference(name);
		docName = name;
	}

	public void save(String status)
	{
		// setDocumentName must be called before save.
		if (docName == null) throw new NullPointerException();
		isSaved = true;
		this.setFstatus(status);
		// A name without " : " is extended to name, " - ", client id, the dashed date and this
		// row's primary key.
		if (docName.contains(" : ") == false)
			this.setReference( docName + " - " + this.getClient_id() + LocalDate.now().format(dteFormatCode) + Cayenne.longPKForObject(this) );
		this.getObjectContext().commitChanges();
	}

	public void close()
	{
		// An unsaved document is removed: uncommitted changes in the context are rolled back, then
		// this row is deleted and the deletion committed.
		if (isSaved == false)
		{ // delete my DB object
			getObjectContext().rollbackChangesLocally();
			getObjectContext().deleteObjects(this);
			getObjectContext().commitChanges();
		}
	}

	public DocumentMeta getDocumentMeta()
	{
		// A new row has no permanent key yet, so null is returned; otherwise DocumentMeta is
		// looked up in the shared context by the same key.
		if (this.getPersistenceState() == PersistenceState.NEW) return null;
		else return Cayenne.objectForPK(VisionsMap.getContext(), DocumentMeta.class, Cayenne.longPKForObject(this));
	}

	@Override
	protected void onPostUpdate()
	{
		if ( getFstatus().charAt(0) == 'U')
			throw new IllegalStateException("Cayenne Modeler must NOT specifiy a PRE-UPDATE listener for DocumentNew !");
	}
}
