/*
 * Lists the kinds of consultation activity a panel can show. Each constant binds a display title,
 * an FXML resource or class name, and a create or view mode to its own behaviour: getItems pulls
 * matching records from an Appointment, getLabel builds a caption for a wrapped item, getDateFrom
 * reads an appointment date from a record, and knows tests whether a record belongs to that kind.
 * A static initialiser runs once all constants exist and collects the viewable ones;
 * getActivityEnumFor searches that set with knows to map a record back to its kind, while
 * getCreateActivities rebuilds the creatable set on each call.
 */
package quasalor.admedfx.consultation;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import quasalor.admedfx.tables.Activity;
import quasalor.admedfx.tables.ActivityFilter;
import quasalor.admedfx.tables.ActivityType;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.CorrespondenceMeta;
import quasalor.admedfx.tables.DocumentMeta;
import quasalor.admedfx.tables.EmailInterface;
import quasalor.admedfx.tables.EmailMeta;
import quasalor.admedfx.tables.ImageMeta;
import quasalor.admedfx.tables.Message;
import quasalor.admedfx.tables.MessageNew;
import quasalor.admedfx.tables.NoteMeta;
import quasalor.admedfx.tables.PatientDiagnosis;
import quasalor.admedfx.tables.PatientPmbMeta;
import quasalor.admedfx.tables.PrescriptionMeta;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.SummaryViewTitle;

public enum ActivityEnum {
    
    /**
     * The administrative summary of one appointment; its only item is the appointment itself, and
     * knows is false, so getActivityEnumFor never maps a record to it.
     */
    ADMIN("Diagnosis", "/quasalor/admedfx/activities/AdminExtended.fxml", ActivityFor.VIEW_OR_EDIT_ONLY) {

        @Override
        public List<Appointment> getItems(Appointment apt) {
            // Wraps the appointment as a one-element list, so the panel shows exactly one entry
            // per appointment.
            return Arrays.asList(apt);
        }

        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            String admin = "Admin";
            
            // Guards against a wrapper built for another constant or holding no item, which would
            // otherwise fail on the Appointment cast below.
            if (actWrap.getType() != this || !actWrap.getItem().isPresent()) {
                return "No Appointment";
            }
            
            List<PatientDiagnosis> ptDiag = ((Appointment) actWrap.getItem().get()).getDiagnosis();
            
            // Only the first diagnosis is shown, by description or, when that is null, by ICD
            // code; a description of "Asthma" gives "Admin  (Asthma)" with two spaces before the
            // bracket.
            if (ptDiag != null && ptDiag.size() > 0) {
                if (ptDiag.get(0).getDescription() != null) {
                    admin += "  (" + ptDiag.get(0).getDescription() + ")";
                } else {
                    admin += "  (" + ptDiag.get(0).getIcdCode() + ")";
                }
            }                
            return admin;
        }

        @Override
        protected boolean knows(Object obj) {
            return false;
        }
        
        @Override
        Date getDateFrom(Object obj) {
            return null;
        }
    },
    
    /**
     * Lists the appointment's PMB summaries; it also claims ActivityType records whose name equals
     * this title.
     */
    PMB_SUMMARY("PMB Summary", "/quasalor/admedfx/activities/PMB Summary.fxml", ActivityFor.VIEW_OR_EDIT_ONLY) {
        @Override
        public List<PatientPmbMeta> getItems(Appointment apt) {
            return apt.getPmbSummaries();
        }

        @Override
        String getCategory() {
            return "PMB Summaries";
        }

        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            // A non-PatientPmbMeta item maps to null, which Optional turns into empty, so the
            // caption falls back to the title "PMB Summary" just as when no item is wrapped.
            return actWrap.getItem().map(item -> 
                    (item instanceof PatientPmbMeta ?
                    "PMB for "+((PatientPmbMeta) item).getCondition() : null))
                    .orElseGet(this::getName);
        }
        
        @Override
        protected boolean knows(Object obj) {
            if (obj instanceof PatientPmbMeta) {
                return true;
            }
            if (obj instanceof ActivityType) {
                // Matches an ActivityType by name against this constant's title "PMB Summary".
                return getName().equals(((ActivityType) obj).getName());
            }
            return false;
        }
        
        @Override
        Date getDateFrom(Object obj) {
            return ((PatientPmbMeta) obj).getAppointmentDate();
        }
    },
    
    /**
     * Has no loader path, which the three-argument constructor would mark disabled; the trailing
     * false re-enables it.
     */
    ACTIVITY_EDITOR("Activities", null, ActivityFor.VIEW_OR_EDIT_ONLY, false) {
        @Override
        public List<Activity> getItems(Appointment apt) {
            return apt.getActivities();
        }

        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            // The caption is the activity's exam type, or "Activity ?" when the wrapper holds no
            // item.
            return actWrap.getItem().map(item -> ((Activity) item).getExamType()).orElse("Activity ?");
        }
        
        @Override
        protected boolean knows(Object obj) {
            if (obj instanceof Activity) {
                return true;
            }
            return false;
        }
        
        @Override
        Date getDateFrom(Object obj) {
            return ((Activity) obj).getAppointmentDate();
        }
        
        @Override
        boolean hasGroups() {
            return true;
        }
    },

    /**
     * The non-breaking space keeps the two words of the title together on one line when displayed;
     * with no path this constant starts disabled.
     */
    COMPARISON_VIEW("Comparison\u00a0Views", null, ActivityFor.VIEW_OR_EDIT_ONLY) {
        @Override
        public List<?> getItems(Appointment apt) {
            // Returns the shared empty list for a real appointment and null when none is given, so
            // callers must handle both.
            return (apt != null ? ActivityEnum.emptyList : null);
        }

        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            return actWrap.getItem().map(item -> ((SummaryViewTitle) item).getName())
                    .orElse("No Comparison");
        }
        
        @Override
        protected boolean knows(Object obj) {
            return false;
        }

        @Override
        Date getDateFrom(Object obj) {
            return null;
        }
    },
    
    /** Specific selection of CORRESPONDENCE types - Images */
    CORRESPONDENCE_IMAGE("Images and PDFs", "/quasalor/admedfx/media/BlobMetaEditor.fxml", ActivityFor.VIEW_OR_EDIT_ONLY) {
        @Override
        public List<CorrespondenceMeta> getItems(Appointment apt) {
            // Shares the title and editor FXML with CORRESPONDENCE_PDF and IMAGE_VIEW, so all
            // three open the same editor.
            return ActivityFilter.onlyImageDocs(apt.getCorrespondence());
        }

        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            // Captions read "group - description", or "No Image" when the wrapper is empty.
            return actWrap.getItem().map(item -> {
                CorrespondenceMeta coreMeta = (CorrespondenceMeta) item;
                    return coreMeta.getGroup() + " - " + coreMeta.getDescription();
                }).orElse("No Image");
        }
        
        @Override
        protected boolean knows(Object obj) {
            if (obj instanceof CorrespondenceMeta) {
                
                // The extension is lower-cased first, so "JPG" and "jpg" both match; an extension
                // outside these six, such as "jpeg" or "gif", is not treated as an image.
                switch (((CorrespondenceMeta) obj).getExtension().toLowerCase()) {
                case "bmp":
                case "j2k":
                case "jp2":
                case "jpg":
                case "png":
                case "tif":
                    return true;
                    
                default:
                    return false;
                    
                }
            }
            return false;
        }        
        
        @Override
        Date getDateFrom(Object obj) {
            return ((CorrespondenceMeta) obj).getAppointment().getAppointmentDate();
        }
        
        @Override
        boolean multipleSelectionView() {
            return true;
        }
        
        @Override
        boolean hasGroups() {
            return true;
        }
    },
    
    /** For any CORRESPONDENCE document except IMAGE or PDF */
    CORRESPONDENCE_OTHER("Other Files", "quasalor.admedfx.activities.OtherCorrespondence", ActivityFor.VIEW_OR_EDIT_ONLY) {
        @Override
        public List<CorrespondenceMeta> getItems(Appointment apt) {
            return ActivityFilter.otherFiles(apt.getCorrespondence());
        }

        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            return actWrap.getItem().map(item -> {
                CorrespondenceMeta coreMeta = (CorrespondenceMeta) item;
                    return coreMeta.getGroup() + " - " + coreMeta.getDescription();
                }).orElse("No Image / PDF");
        }
                
        @Override
        protected boolean knows(Object obj) {
            if (obj instanceof CorrespondenceMeta) {
                // Anything that is neither one of the six image extensions nor "pdf" falls here;
                // CORRESPONDENCE_PDF is declared later but is fully built by the time knows is
                // called.
                if (CORRESPONDENCE_IMAGE.knows(obj) || CORRESPONDENCE_PDF.knows(obj)) {
                    return false;
                } else {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        Date getDateFrom(Object obj) {
            // Reads the date through the record's appointment, so a CorrespondenceMeta must carry
            // one.
            return ((CorrespondenceMeta) obj).getAppointment().getAppointmentDate();
        }
        
        @Override
        boolean hasGroups() {
            return true;
        }
    },

    /**
     * Matches any CorrespondenceMeta whose extension is "pdf" in any letter case.
     */
    CORRESPONDENCE_PDF("Images and PDFs", "/quasalor/admedfx/media/BlobMetaEditor.fxml", ActivityFor.VIEW_OR_EDIT_ONLY) {
        @Override
        public List<CorrespondenceMeta> getItems(Appointment apt) {
            return ActivityFilter.onlyPdf(apt.getCorrespondence());
        }
    
        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            return actWrap.getItem().map(item -> {
                CorrespondenceMeta coreMeta = (CorrespondenceMeta) item;
                String group = coreMeta.getGroup();
                     
                // Strips a leading "PDF " from the group before deciding whether it adds anything
                // to the caption.
                if (group.startsWith("PDF ")) {
                    group = group.substring(4);
                }
                // Groups of four characters or fewer are dropped: "PDF Referral" becomes
                // "Referral", length 8, giving "Referral - desc", while "PDF Lab" becomes "Lab",
                // length 3, giving just the description.
                if (group.length() > 4) {
                    return group + " - " + coreMeta.getDescription();
                }
                return coreMeta.getDescription();
                
            }).orElse("No PDF Supplied");
        }
        
        @Override
        protected boolean knows(Object obj) {
            if (obj instanceof CorrespondenceMeta) {
                if (((CorrespondenceMeta) obj).getExtension().equalsIgnoreCase("pdf")) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        Date getDateFrom(Object obj) {    
            return ((CorrespondenceMeta) obj).getAppointment().getAppointmentDate();
        }
        
        @Override
        boolean multipleSelectionView() {
            return true;
        }
        
        @Override
        boolean hasGroups() {
            return true;
        }
    },

    /** PDF documents whose status starts with 'A' or 'C' */
    DOCUMENT("PDF Documents", "/quasalor/javafx/viewers/PdfViewer.fxml", ActivityFor.VIEW_OR_EDIT_ONLY) {
        @Override
        public List<DocumentMeta> getItems(Appointment apt) {
            return ActivityFilter.approvedDocs(apt.getDocuments());
        }
        
        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            return actWrap.getItem().map(item -> ((DocumentMeta) item).getReference())
                    .orElse("No PDF Document");
        }
        
        @Override
        protected boolean knows(Object obj) {
            if (obj instanceof DocumentMeta) {
                // Tests the first character of the status against "A" and "C"; drafts with status
                // starting "P" go to LETTER instead.
                return ("AC".contains(
                        ((DocumentMeta) obj).getStatus().substring(0, 1)));
            }
            return false;
        }        
        
        @Override
        Date getDateFrom(Object obj) {
            return ((DocumentMeta) obj).getAppointment().getAppointmentDate();
        }

        @Override
        boolean multipleSelectionView() {
            return true;
        }
    },
    
    /**
     * A create-only entry: it lists no items, is left out of the view-and-edit set, and appears in
     * getCreateActivities.
     */
    IMAGE_PDF_ADD("Add Image / PDF", "/quasalor/admedfx/media/Browser.fxml", ActivityFor.CREATE_ITEM) {
        @Override
        public List<Void> getItems(Appointment apt) {
            return ActivityEnum.emptyList;
        }
        
        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            // The caption is the constant's own title, "Add Image / PDF".
            return this.getName();
        }

        @Override
        protected boolean knows(Object obj) {
            return false;
        }
        
        @Override
        Date getDateFrom(Object obj) {
            return null;
        }  
    },
    
    /**
     * Images stored as ImageMeta rather than correspondence, shown in the same editor as the
     * correspondence images and PDFs.
     */
    IMAGE_VIEW("Images and PDFs", "/quasalor/admedfx/media/BlobMetaEditor.fxml", ActivityFor.VIEW_OR_EDIT_ONLY) {
        @Override
        public List<ImageMeta> getItems(Appointment apt) {
            return ActivityFilter.onlyImages(apt.getImages());
            
        }
        
        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            return actWrap.getItem().map(item -> {
                // A wrapped item that is not an ImageMeta maps to null and so to "Unknown Image
                // ?".
                if (item instanceof ImageMeta) {
                    ImageMeta imgBase = (ImageMeta) item;

                    return imgBase.getGroup() + " - " + imgBase.getDescription();
                }
                return null;
            }).orElse("Unknown Image ?");
        }
        
        @Override
        protected boolean knows(Object obj) {
            if (obj instanceof ImageMeta) {
                return true;
            }
            return false;
        }        
        
        @Override
        Date getDateFrom(Object obj) {
            return ((ImageMeta) obj).getAppointment().getAppointmentDate();
        }

        @Override
        boolean multipleSelectionView() {
            return true;
        }
        
        @Override
        boolean hasGroups() {
            return true;
        }
    },
    
    /**
     * Loaded by class name; knows is false, so records it lists are never mapped back to it
     * through getActivityEnumFor.
     */
    INFINOTE("Notes", "quasalor.admedfx.activities.eye.InfiNoteViewer", ActivityFor.VIEW_OR_EDIT_ONLY) {
        @Override
        public List<ImageMeta> getItems(Appointment apt) {
            // Takes its items from the same image list as IMAGE_VIEW, filtered for InfiNotes.
            return ActivityFilter.infiNotes(apt.getImages());
        }
        
        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            return "Infinote";
        }
                
        @Override
        protected boolean knows(Object obj) {
            return false;
        }
        
        @Override
        Date getDateFrom(Object obj) {
            return null;
        }  
    },

    /**
     * The title "New Letter" names the create action, while getCategory groups the existing drafts
     * under "Draft Letters".
     */
    LETTER("New Letter", "/quasalor/admedfx/activities/LetterEditor.fxml", ActivityFor.CREATION_AND_EDITING) {
        @Override
        public List<DocumentMeta> getItems(Appointment apt) {
            return ActivityFilter.draftLetters(apt.getDocuments());
        }
        
        @Override
        String getCategory() {
            return "Draft Letters";
        }
                
        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            // Drafts are captioned "Draft: " plus the document reference; with no item the caption
            // is the create title.
            return actWrap.getItem().map(item -> 
                    (item instanceof DocumentMeta ? "Draft: "+((DocumentMeta) item).getReference() : null))
                    .orElseGet(this::getName);
        }
        
        @Override
        protected boolean knows(Object obj) {
            if (obj instanceof DocumentMeta) {
                // Status "P" marks a draft letter, the counterpart of the "A"/"C" test in
                // DOCUMENT.
                if (((DocumentMeta) obj).getStatus().charAt(0) == 'P') {
                    return true;
                }
            }
            return false;
        }        
        
        @Override
        Date getDateFrom(Object obj) {       
            return ((DocumentMeta) obj).getAppointment().getAppointmentDate();
        }
    },
    
    /**
     * Like ACTIVITY_EDITOR, this has no loader path but is explicitly enabled by the trailing
     * false.
     */
    MESSAGE("Messages", null, ActivityFor.VIEW_OR_EDIT_ONLY, false) {
        // The formatter belongs to this constant and is reused on every getLabel call; its leading
        // space and brackets are part of the caption.
        private final SimpleDateFormat datePattern = new SimpleDateFormat(" (EEE dd MMM yyyy HH:mm)");
        
        @Override
        public List<Message> getItems(Appointment apt) {
            return apt.getMessages();
        }
                
        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            return actWrap.getItem().map(item -> { 
                if (item instanceof Message) {
                    final Message msg = (Message) item;
                    // The caption is the message's string form followed by the bracketed weekday,
                    // date and time.
                    return msg + datePattern.format(msg.getDateTime());
                }
                return null;
            }).orElse("Unknown !?");
        }
        
        @Override
        Date getDateFrom(Object obj) {
            // Messages supply no date here even though knows accepts them, so callers must allow a
            // null date.
            return null;
        }
        
        @Override
        protected boolean knows(Object obj) {
            // Accepts both stored Message records and MessageNew objects.
            if ((obj instanceof Message || obj instanceof MessageNew)) {
                return true;
            }
            return false;
        }
    },

    /**
     * The note list comes straight from the appointment, unfiltered, and is captioned by each
     * note's description.
     */
    NOTE("New Note", "/quasalor/admedfx/activities/NoteEditor.fxml", ActivityFor.CREATION_AND_EDITING) {
        @Override
        public List<NoteMeta> getItems(Appointment apt) {
            return apt.getNotes();
        }
        
        @Override
        String getCategory() {
            return "Notes";
        }
                
        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            return actWrap.getItem().map(item -> 
                (item instanceof NoteMeta ? ((NoteMeta) item).getDescription() : null))
                .orElseGet(this::getName);
        }

        @Override
        protected boolean knows(Object obj) {
            return obj instanceof NoteMeta;
        }

        @Override
        Date getDateFrom(Object obj) {
            return ((NoteMeta) obj).getAppointment().getAppointmentDate();
        }
    },
    
    PRESCRIPTION("New Script", "/quasalor/admedfx/activities/PrescriptionEditor.fxml", ActivityFor.CREATION_AND_EDITING) {
        // Reused on each label call to add the script date, as "(dd MMM yyyy)".
        private final SimpleDateFormat datePattern = new SimpleDateFormat("(dd MMM yyyy)");
        
        @Override
        public List<PrescriptionMeta> getItems(Appointment apt) {
            // Only draft prescriptions are listed, yet knows accepts any PrescriptionMeta.
            return ActivityFilter.draftScripts(apt.getScripts());
        }
        
        @Override
        String getCategory() {
            return "Draft Scripts";
        }
                
        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            return actWrap.getItem().map(item -> { 
                if (item instanceof PrescriptionMeta) {
                    final PrescriptionMeta scrip = (PrescriptionMeta) item;
                    return "Draft Script " + datePattern.format(scrip.getScriptDate());
                }
                return null;
            }).orElseGet(this::getName);
        }
        
        @Override
        protected boolean knows(Object obj) {
            if (obj instanceof PrescriptionMeta) {
                return true;
            }
            return false;
        }        
        
        @Override
        Date getDateFrom(Object obj) {
            return ((PrescriptionMeta) obj).getAppointmentDate();
        }
    },
    
    /**
     * A create-only entry with no items of its own; its caption is its title.
     */
    NEW_SICK_NOTE("New Sick Note", "/quasalor/admedfx/activities/NewSickNote.fxml", ActivityFor.CREATE_ITEM) {
        @Override
        public List<Void> getItems(Appointment apt) {
            return ActivityEnum.emptyList;
        }
        
        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            return this.getName();
        }

        @Override
        protected boolean knows(Object obj) {
            return false;
        }
        
        @Override
        Date getDateFrom(Object obj) {
            return null;
        }  
    },
    
    MAIL("New E-Mail", "/quasalor/admedfx/email/EmailEditor.fxml", ActivityFor.CREATION_AND_EDITING) {
        // Formats the send date appended to each e-mail caption.
        private final SimpleDateFormat dateTime = new SimpleDateFormat(" (dd MMM yyyy HH:mm)");
        
        @Override
        public List<EmailInterface> getItems(Appointment apt) {
            // A fresh list is built on each call, so callers may change it without affecting the
            // appointment.
            ArrayList<EmailInterface> emails = new ArrayList<>();
            
            // When the VISIONS_PRESENT setting is on, those e-mails come first, followed by the
            // appointment's own e-mails.
            if (Settings.getValue(Settings.BooleanValue.VISIONS_PRESENT)) {
                emails.addAll(apt.getVisionsEmails());
            }
            emails.addAll(apt.getEmails());
            return emails;
        }
        
        @Override
        String getCategory() {
            return "E-Mails";
        }
                
        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            return actWrap.getItem().map(item -> { 
                if (item instanceof EmailInterface) {
                    final EmailInterface email = (EmailInterface) item;
                    // Captions read "To: " plus the recipient and the bracketed date and time.
                    return "To: "+email.getTo() + dateTime.format(email.getFdate());
                }
                return null;
            }).orElseGet(this::getName);
        }
        
        @Override
        protected boolean knows(Object obj) {
            // Only EmailMeta is claimed, so other EmailInterface items listed by getItems are not
            // mapped back to MAIL.
            if (obj instanceof EmailMeta) {
                return true;
            }
            return false;
        }        
        
        @Override
        Date getDateFrom(Object obj) {
            return ((EmailMeta) obj).getAppointmentDate();
        }

    },
    
    /**
     * Has neither title nor path, so it starts disabled and getName returns null; its caption is
     * fixed.
     */
    MULTIPLE_SELECTION_VIEW(null, null, ActivityFor.VIEW_OR_EDIT_ONLY) {
        @Override
        public List<?> getItems(Appointment apt) {
            return ActivityEnum.emptyList;
        }
        
        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            return "Multiple Selection View";
        }
        
        @Override
        protected boolean knows(Object obj) {
            return false;
        }
        
        @Override
        Date getDateFrom(Object obj) {
            return null;
        }
    },
    
    /**
     * Has no title, so getName and the default getCategory return null; the fixed caption stands
     * in for it.
     */
    PATIENT_DETAIL(null, "/quasalor/admedfx/patient/PatientDetailEditor.fxml", ActivityFor.VIEW_OR_EDIT_ONLY) {
        @Override
        public List<Void> getItems(Appointment apt) {
            return ActivityEnum.emptyList;
        }
        
        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            return "Patient Details";
        }
        
        @Override
        protected boolean knows(Object obj) {
            return false;
        }
        
        @Override
        Date getDateFrom(Object obj) {
            return null;
        }
    },
    
    /**
     * Same layout as PATIENT_DETAIL, pointing at the history editor.
     */
    PATIENT_HISTORY(null, "/quasalor/admedfx/patient/PatientHistoryEditor.fxml", ActivityFor.VIEW_OR_EDIT_ONLY) {
        @Override
        public List<Void> getItems(Appointment apt) {
            return ActivityEnum.emptyList;
        }
        
        @Override
        String getLabel(ActivityWrapper<?> actWrap) {
            return "Patient History";
        }
        
        @Override
        protected boolean knows(Object obj) {
            return false;
        }
        
        @Override
        Date getDateFrom(Object obj) {
            return null;
        }
    };
    
    /**
     * The create or view mode that decides which of the two public sets a constant joins.
     */
    private ActivityFor action;
    /**
     * Set only when the constructor's path ends in ".fxml"; otherwise null.
     */
    private String fxmlPath;
    /**
     * Set only when the constructor's path is non-null and lacks the ".fxml" suffix, so at most
     * one of the two paths is non-null.
     */
    private String classPath;
    /**
     * The display title, null for MULTIPLE_SELECTION_VIEW, PATIENT_DETAIL and PATIENT_HISTORY.
     */
    private String name;
    
    /**
     * The three modes that split constants between getViewAndEditActivities and
     * getCreateActivities; CREATION_AND_EDITING places a constant in both.
     */
    private static enum ActivityFor {
        /** Item can be created **only** - but not edited */
        CREATE_ITEM,

        /** Item can be created **and edited** */
        CREATION_AND_EDITING,

        /** Item can be viewed and / or edited but not created */        
        VIEW_OR_EDIT_ONLY
    };
    
    /** Set if the Activity has no loader of its own, unless given explicitly. */
    private final BooleanProperty disabled = new SimpleBooleanProperty(false);
    
    /**
     * One shared empty list returned by the constants that have no items of their own.
     */
    private static final List<Void> emptyList = new ArrayList<>(0);
    /**
     * Filled once by the static block below, which runs after all constants are constructed.
     */
    private static EnumSet<ActivityEnum> viewAndEditItems = EnumSet.noneOf(ActivityEnum.class);

    static {
        // Adds the CREATION_AND_EDITING and VIEW_OR_EDIT_ONLY constants; only IMAGE_PDF_ADD and
        // NEW_SICK_NOTE, the two CREATE_ITEM constants, are left out.
        for (ActivityEnum at : ActivityEnum.values()) {
            if (at.action == ActivityFor.CREATION_AND_EDITING) {
                viewAndEditItems.add(at);
            } else if (at.action == ActivityFor.VIEW_OR_EDIT_ONLY) {
                viewAndEditItems.add(at);
            }
        }
    }
    
    /**
     * The instance field initialiser for disabled has already run here, so the set calls below
     * work on a live property.
     */
    ActivityEnum(String title, String fxmlOrClassPath, ActivityFor action) {
        this.name = title;
        this.action = action;
        
        // A path ending in ".fxml" is taken as an FXML resource and any other non-null path as a
        // class name.
        if (fxmlOrClassPath != null) {
            if (fxmlOrClassPath.endsWith(".fxml")) {
                this.fxmlPath = fxmlOrClassPath;
            } else {
                this.classPath = fxmlOrClassPath;
            }
        } else {
            // A null path leaves nothing to load, so the activity starts disabled.
            this.disabled.set(true);
        }
    }
    
    /**
     * Lets a constant override the disabled state the three-argument constructor derived from its
     * path.
     */
    ActivityEnum(String title, String fxmlOrClassPath, ActivityFor action, boolean isDisabled) {
        this(title, fxmlOrClassPath, action);
        // Runs after the delegated constructor, so a false here re-enables a constant whose null
        // path had disabled it.
        this.disabled.set(isDisabled);
    }
    
    String getName() {
        // May be null for constants built without a title.
        return this.name;
    }
    
    String getCategory() {
        // Defaults to the title; PMB_SUMMARY, LETTER, NOTE, PRESCRIPTION and MAIL return a group
        // heading instead.
        return this.name;
    }
    
    public String getClassUrl() {
        // Non-null only for CORRESPONDENCE_OTHER and INFINOTE, whose paths lack an ".fxml" suffix.
        return this.classPath;
    }
    
    public String getFxmlUrl() {
        return this.fxmlPath;
    }
    
    public BooleanProperty disabledProperty() {
        // Returns the live property, so UI controls bound to it follow later changes.
        return this.disabled;
    }
    
    /** Should be overwritten if multiple items may be
     * selected on the panel.
     * @return <code>false</code>. */
    boolean multipleSelectionView() {
        // Overridden to true by CORRESPONDENCE_IMAGE, CORRESPONDENCE_PDF, DOCUMENT and IMAGE_VIEW.
        return false;
    }
    
    /**
     * Returns true for ACTIVITY_EDITOR, IMAGE_VIEW and the three CORRESPONDENCE constants, whose
     * captions carry a group.
     */
    boolean hasGroups() {
        return false;
    }
    
    /**
     * Most overrides read from the appointment and would fail on null; COMPARISON_VIEW returns
     * null for a null appointment.
     */
    public abstract List<?> getItems(Appointment apt);
    
    /**
     * Overrides commonly map the wrapped item to a caption and fall back to a fixed text or the
     * title when it is empty or of another type.
     */
    abstract String getLabel(ActivityWrapper<?> actWrap);
    
    /**
     * Several constants return null, so a null date is a normal result.
     */
    abstract Date getDateFrom(Object obj);
    
    /**
     * Overrides test with instanceof or return false, so a null argument always gives false.
     */
    protected abstract boolean knows(Object obj);
    
    public static Optional<ActivityEnum> getActivityEnumFor(Object obj) {
        // Searches only the view-and-edit set, so create-only constants never match; a null or
        // unrecognised object yields an empty Optional, since every knows returns false for it.
        return viewAndEditItems.stream().filter(at -> at.knows(obj)).findAny();
    }
        
    public static EnumSet<ActivityEnum> getViewAndEditActivities() {
        // Returns the shared static set itself, not a copy.
        return viewAndEditItems;
    }
    
    public static EnumSet<ActivityEnum> getCreateActivities() {
        // Built anew on each call: LETTER, NOTE, PRESCRIPTION and MAIL from CREATION_AND_EDITING,
        // plus IMAGE_PDF_ADD and NEW_SICK_NOTE from CREATE_ITEM.
        EnumSet<ActivityEnum> actionItems = EnumSet.noneOf(ActivityEnum.class);

        for (ActivityEnum at : ActivityEnum.values()) {
            if (at.action == ActivityFor.CREATION_AND_EDITING) {
                actionItems.add(at);
            } else if (at.action == ActivityFor.CREATE_ITEM) {
                actionItems.add(at);
            }
        }
        return actionItems;
    }
}
