/*
 * Drives a prescription through draft saves, the build of a linked document record, approval with
 * PDF bytes, deletion and close. Every commit goes through save, which turns an optimistic lock
 * failure into a result. That result is HAS_CHANGED or FAILED when the row still exists, or
 * SUCCEDED_NEW_INSTANCE after recreating a script deleted elsewhere. Once that replacement exists,
 * getInstance, saveDraft, saveApproved, deleteDraft and close forward to it. The flags isBuilt,
 * isNew, isDeleted and isPdfSaved carry state between calls. build must run before saveApproved so
 * a document exists, and close undoes an unfinished build.
 */
package quasalor.admedfx.tables;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;

import quasalor.admedfx.tables.auto._Prescription;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.access.OptimisticLockException;
import org.apache.cayenne.query.SQLTemplate;

public class Prescription extends _Prescription {
    /**
     * Cached PrescriptionMeta fetched by this script's primary key.
     */
    private PrescriptionMeta scriptMeta;
    private boolean isBuilt, isDeleted, isNew, isPdfSaved;
    /**
     * Existence and approval queries, built on first use because the key is fixed once the script
     * is saved.
     */
    private SQLTemplate isDraftQry, doesExistQry;
    /**
     * Script recreated after another user deleted this row; when set, the public operations
     * forward to it.
     */
    private Prescription deleteReplacement;
    /**
     * Date kept across invalidation after a lock failure, so the getter override and the
     * replacement still see it.
     */
    private Date scriptDate;

    /**
     * Callers should go through this after a save, since a save may have replaced the script.
     */
    public Prescription getInstance() {
        if (deleteReplacement == null) return this;
        return deleteReplacement;
    }
    @Override
    public Date getScriptDate() {
        if (scriptDate != null)
            return scriptDate;
        return super.getScriptDate();
    }

    /**
     * A null or discontinued product gives an empty Optional and adds nothing.
     */
    public Optional<PrescriptionDetail> addScriptDetail(Product item, String dosageTxt,
            Integer repeats) {
        return Optional.ofNullable((item == null || item.isDiscontinued()) ? null
                : addScriptDetail(item.getCode(), item.getDescription(), dosageTxt, repeats));
    }

    /**
     * Copies a previous item unless it is discontinued, using the given repeats instead of its
     * own.
     */
    public Optional<PrescriptionDetail> addScriptDetail(ScriptItemInterface prevItem, Integer repeats) {
        return Optional.ofNullable(prevItem.isDiscontinued() ? null : addScriptDetail(prevItem.getProductCode(),
                prevItem.getProductName(), prevItem.getDosage(), repeats));
    }

    /**
     * Returns null when no name is given; otherwise the new detail joins this script's context and
     * detail list, uncommitted.
     */
    protected PrescriptionDetail addScriptDetail(String itemCode, String itemName, String dosageTxt,
            Integer repeats) {
        if (itemName == null) return null;
        final PrescriptionDetail scriptDetail = getObjectContext().newObject(PrescriptionDetail.class);
        scriptDetail.setProductCode(itemCode);
        scriptDetail.setDummyProductName(itemName);
        scriptDetail.setDosage(dosageTxt);
        scriptDetail.setRepeat(repeats);
        addToDetails(scriptDetail);
        return scriptDetail;
    }
    /**
     * Besides unlinking, the detail is deleted in its context, so the next commit removes its row.
     */
    @Override
    public void removeFromDetails(PrescriptionDetail item) {
        super.removeFromDetails(item);
        item.getObjectContext().deleteObjects(item);
    }
    /**
     * Hit Point -- MED_SCRIPT TABLE INSERT
     */
    public SaveResult build() {
        DocumentNew pdfDoc;
        // Only the first build records whether the script was unsaved, because save clears isNew
        // afterwards.
        if (!isBuilt) {
            isNew = getPersistenceState() == PersistenceState.NEW;
        }
        // Without a document id a placeholder document is created; saveApproved later replaces its
        // info with the real ScriptID.
        if (getDoc_id() == null) {
            pdfDoc = getObjectContext().newObject(DocumentNew.class);
            pdfDoc.setReference("Script - iVORY PDF Preview");
            pdfDoc.setInfo("ScriptID=?????_");
            pdfDoc.setDocDate(new Timestamp(System.currentTimeMillis()));
            pdfDoc.setAppointmentDate(getAppointmentDate());
            pdfDoc.setAppointmentNo(getAppointmentNo());
            pdfDoc.setClient_id(getClient_id());
            setDocument(pdfDoc);
            pdfDoc = null; // indicates an object has been created and
                           // needs to be undone on failure
        } else {
            pdfDoc = getDocument();
        }

        // save sets isNew to false on success; this copy restores it at the end, so close still
        // deletes a script created for this build.
        final boolean isNewTmp = isNew;
        // Set only when this call created the document, so a failure discards just that new
        // record.
        final DocumentNew docToUndo = pdfDoc == null ? getDocument() : null;
        SaveResult result = save();
        switch (result) {
        // The replacement is built too, then the case falls through to mark this object built.
        case SUCCEDED_NEW_INSTANCE:
            // draft was deleted or updated before and this is a new manifest so we continue with save
            getInstance().build();
            // no break
        case SUCEEDED:
            isBuilt = true;
            // changes will be committed later when pdf is ready
            break;
        case FAILED: // not really a sensible case as a has changed alert will have
                     // already been popped up.
            if (docToUndo != null) {
                // changes will be reverted locally. We will create new pdf next time
                // if needed
                getObjectContext().deleteObjects(docToUndo);
            }
            break;
        // The script was refreshed from the database, so the build is retried; the value returned
        // is still this round's HAS_CHANGED.
        case HAS_CHANGED:
            build();
            break;
        default:
            break;
        }
        if (isNewTmp) isNew = true;
        return result;
    }
    /**
     * Hit Point -- MED_SCRIPT TABLE CHECK FOR CHANGES and INSERT or UPDATE
     */
    public SaveResult saveDraft() {
        // After the PDF is saved nothing more is committed and success is reported.
        if (deleteReplacement != null) return deleteReplacement.saveDraft();
        if (!isPdfSaved) return save();
        return SaveResult.SUCEEDED;
    }
    /**
     * Hit Point -- MED_SCRIPT TABLE CHECK FOR CHANGES and UPDATE. Other place
     * DOCUMENT TABLE INSERT
     * 
     * @param revision - the count of the current revisions. If the caller is
     *                   working with a stale copy, then this isn't reliable.
     */
    public SaveResult saveApproved(final byte[] pdfBytes, final Appointment apt, final String revision) {
        if (deleteReplacement != null) return deleteReplacement.saveApproved(pdfBytes, apt, revision);
        // Needs the document created by build.
        final DocumentNew pdfDoc = getDocument();
        // The key must be permanent, which build's commit provides; key 1234 with revision "2"
        // yields ScriptID=1234_2.
        final long scriptPK = Cayenne.longPKForObject(this);
        pdfDoc.setInfo(new StringBuilder("ScriptID=").append(scriptPK).append("_").append(revision).toString());
        pdfDoc.setPdf(pdfBytes);
        // we use the status field of the DOCUMENTS table
        // as the status field of the document doesn't
        // make any sense otherwise.
        pdfDoc.setFstatus("A");
        final SaveResult result = save();
        // Success links the meta view, as a copy in the appointment's context, to the appointment
        // and sets isPdfSaved. That flag stops later draft saves and the rollback in close.
        if (result == SaveResult.SUCEEDED) {
            // DOCUMENT table INSERT
            apt.addToScripts(apt.getObjectContext().localObject(getPrescriptionMeta()));

            isPdfSaved = true;
        } else if (result == SaveResult.FAILED)
            getObjectContext().invalidateObjects(pdfDoc);
        return result;
    }
    private SaveResult save() {
        // COMMITTED means no local edits are pending.
        final boolean isUnmodified = getPersistenceState() == PersistenceState.COMMITTED;
        try {
            if (isUnmodified) {
                setFstatus("F");
                // We can't reliabley update the status or the
                // timestamp if the object already has changes
                // as a case of change (F) or delete (D) must take
                // place.
            }
            getObjectContext().commitChanges();
            // Success means the row now exists in the database.
            isNew = false;
        } catch (OptimisticLockException e) {
            // error was not thrown by the above edit
            scriptDate = getScriptDate();
            final Appointment tmpApt = getAppointment();
            final List<PrescriptionDetail> itemList = getDetails();
            getObjectContext().invalidateObjects(this);
            try {
                // Reading the user forces a refetch; a FaultFailureException here means the row is
                // gone.
                System.err.println("Updated by: " + FDataAudit.checkUser(getFuser()));
            } catch (FaultFailureException e1) {
                // The appointment supplies a new script, which receives this script's date and
                // lines and is saved as a draft.
                deleteReplacement = tmpApt.getNewScript();
                deleteReplacement.setScriptDate(scriptDate);
                for (PrescriptionDetail item : itemList) {
                    deleteReplacement.addScriptDetail(item.getProductCode(), item.getDummyProductName(),
                            item.getDosage(), item.getRepeat());
                }
                deleteReplacement.saveDraft();
                return SaveResult.SUCCEDED_NEW_INSTANCE;
            }
            // An unmodified script reports HAS_CHANGED so the caller can build again on fresh
            // data; a script with local edits fails.
            if (isUnmodified) {
                getObjectContext().invalidateObjects(scriptMeta);
                return SaveResult.HAS_CHANGED;
            } else
                return SaveResult.FAILED;
        }
        return SaveResult.SUCEEDED;
    }

    @Override
    protected void onPostAdd() {
        FDataSetter.onPostAdd(this);
    }
    @Override
    protected void onPrePersist() {
        FDataSetter.onPrePersist(this);
    }
    /**
     * After a commit the document's generated key is copied into doc_id, so later builds reuse the
     * document.
     */
    @Override
    protected void onPostPersist() {
        if (getDoc_id() == null && getDocument() != null) {
            setDoc_id(Cayenne.longPKForObject(getDocument()));
        }
    }
    /**
     * Loads the meta view as soon as the script is fetched.
     */
    @Override
    protected void onPostLoad() {
        getPrescriptionMeta();
    }
    @Override
    protected void onPreUpdate() {
        FDataSetter.onPreUpdate(this);
    }
    /**
     * Same key copy as after an insert.
     */
    @Override
    protected void onPostUpdate() {
        if (getDoc_id() == null && getDocument() != null) {
            setDoc_id(Cayenne.longPKForObject(getDocument()));
        }
    }
    public boolean deleteDraft() {
        if (deleteReplacement != null) return deleteReplacement.deleteDraft();

        // Deletes and commits at once; a lock failure is resolved below.
        getObjectContext().deleteObjects(this);
        try {
            getObjectContext().commitChanges();
            isDeleted = true;
        } catch (OptimisticLockException e) {
            // error was not thrown by the above edit
            scriptDate = getScriptDate();
            getObjectContext().invalidateObjects(this);
            try {
                System.err.println("Updated by: " + FDataAudit.checkUser(getFuser()));
            } catch (FaultFailureException e1) {
                // A vanished row counts as deleted.
                isDeleted = true;
                return true;
            }
            // The row still exists with another user's changes, so the delete is reported as not
            // done.
            return false;
        }
        return isDeleted;
    }
    /**
     * Does nothing once the script is deleted or its PDF saved.
     */
    public void close() {
        if (deleteReplacement != null) {
            deleteReplacement.close();
        } else if (!isDeleted && !isPdfSaved) {
            // Drops uncommitted edits first.
            getObjectContext().rollbackChangesLocally();
            if (isBuilt) {
                // A script that existed before the build keeps its row and loses only the
                // document; a script created for the build is deleted whole.
                if (!isNew && getDocument() != null) {
                    getObjectContext().deleteObjects(getDocument());
                    setDocument(null);
                    setDoc_id(null);
                } else
                    getObjectContext().deleteObjects(this);

                try {
                    getObjectContext().commitChanges();
                } catch (OptimisticLockException e) {
                    // perhaps another user has finished building the
                    // doc. In that case, it isn't empty anymore.
                    getObjectContext().invalidateObjects(this);
                }
                // Reset even when the commit hit a lock failure.
                isBuilt = false;
            }
        }
    }
    public long getPK() {
        return Cayenne.longPKForObject(this);
    }
    public DocumentMeta getDocumentMeta() {
        if (getDocument() == null) return null;
        return getDocument().getDocumentMeta();
    }
    /**
     * Returns null while the script is unsaved, since it has no key yet; after that the fetched
     * view is cached.
     */
    public PrescriptionMeta getPrescriptionMeta() {
        if (scriptMeta == null) {
            if (getPersistenceState() == PersistenceState.NEW) return null;
            scriptMeta = Cayenne.objectForPK(getObjectContext(), PrescriptionMeta.class,
                    Cayenne.longPKForObject(this));
        }
        return scriptMeta;
    }
    /**
     * Returns true for an unsaved script and false when the row is gone. Otherwise this script and
     * any cached meta are invalidated, so the next read refetches them.
     */
    public boolean reload() {
        if (getPersistenceState() == PersistenceState.NEW) return true;
        if (doesExistQry == null) {
            doesExistQry = new SQLTemplate(PrescriptionMeta.class,
                    "select FSTATUS from MED_SCRIPT where MS_ID=" + Cayenne.longPKForObject(this));
            doesExistQry.setFetchingDataRows(true);
        }
        final Object result = Cayenne.objectForQuery(getObjectContext(), doesExistQry);
        if (result == null) return false;
        if (scriptMeta == null)
            getObjectContext().invalidateObjects(this);
        else
            getObjectContext().invalidateObjects(this, scriptMeta);
        return true;
    }

    /**
     * Approved means the linked document has status A, which saveApproved sets; no such row, or an
     * unsaved script, counts as a draft.
     */
    public boolean isDraft() {
        if (getPersistenceState() == PersistenceState.NEW) return true;

        if (isDraftQry == null) {
            isDraftQry = new SQLTemplate(DocumentMeta.class,
                    "select D.FSTATUS from DOCUMENTS as D,MED_SCRIPT as S where S.MS_ID="
                            + Cayenne.longPKForObject(this)
                            + " and S.DOC_ID=D.DOC_ID and D.FSTATUS='A'");
            isDraftQry.setFetchingDataRows(true);
        }
        Object result = Cayenne.objectForQuery(getObjectContext(), isDraftQry);
        if (result == null) return true;
        return false;
    }
}
