/*
 * Composes and sends one email from a JavaFX form. The To, From and Subject fields are checked
 * when set or when they lose focus, and the three checks feed sendBlocked, which disables the send
 * button along with the editable state. The body lives in a WebView page: text given before the
 * page has loaded waits in prevText and is pushed in once the load callback runs. Attachments
 * arrive from a file chooser, drag and drop or clipboard paste, and their sizes are summed into a
 * KB total shown on the send button. Saving copies the field values into a SendTask, which builds
 * a multipart MIME message and sends it over SMTP on its own thread, reporting progress to the
 * status bar and turning three-digit SMTP codes into readable text on failure.
 */
package quasalor.admedfx.email;

import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.util.MailSSLSocketFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.When;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.PromptData;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import quasalor.admedfx.tables.Settings;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.GlowHandler;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.CkEditor;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditor;
import quasalor.javafx.viewers.SelectionView;
import quasalor.javafx.viewers.ViewSelectionListener;
import quasalor.util.email.Attachment;

import others.controlsfx.dialog.ExceptionDialog;
import others.hansolo.enzo.Notifier;

/**
 * An editor with no data model (Void) that is also a SelectionView, telling its listeners which
 * attachment the user asked to open.
 */
public class EmailForm extends NotifyingEditor<Void> implements SelectionView<Attachment>
{
    @FXML private BorderPane        rootNode;
    @FXML private Label             addrBook;
    @FXML private TextField         toFld;
    @FXML private TextField         fromFld;
    @FXML private TextField         subjectFld;
    @FXML private ListView<Attachment>  attachmentList;
    @FXML private BorderPane        emailBox;

    private Label                   totalAttachmentSizeLabel;

    private WebView                 editor;
    /**
     * Set true only by the page-load callback in initialize; until then setBody only stores the
     * text.
     */
    private boolean                 engineReady     = false;
    private boolean                 wasReadOnly     = false;
    /**
     * Filled by hasContent with the stripped body; SendTask reads it on its worker thread, so
     * hasContent has to run on the FX thread before the task starts, as save does.
     */
    private String                  currentText;        // This MUST be kept up to date !!
    /**
     * Holds the raw body while the page is loading, and the escaped or re-read body after that.
     */
    private String                  prevText        = "";
    /**
     * Decimal form of the key given to setEmailID; when non-empty, sending asks the server for
     * delivery status notices tagged with it.
     */
    private String                  mailID;

    /**
     * Written only by validateAddress and validateSubject; all three start false, so sending stays
     * blocked until every field has passed a check.
     */
    private final BooleanProperty   validTo         = new SimpleBooleanProperty(),
                                    validFrom       = new SimpleBooleanProperty(),
                                    validSubject    = new SimpleBooleanProperty();

    /**
     * Running total in KB, the unit the cells show for getSize: addAttachment adds each size and
     * handleRemove subtracts it.
     */
    private final IntegerProperty   totalAttachmentSize = new SimpleIntegerProperty(0);

    private final BooleanProperty   sendBlocked     = new SimpleBooleanProperty();

    /**
     * Static, so the folder last picked in any form becomes the chooser's starting folder for all
     * of them.
     */
    private static File             currentFolder;
    private static final String     MANDATORY               = "mandatory";
    /**
     * Used as a splitter, not a matcher: whatever lies between well-formed addresses is left over,
     * and validateAddress flags the leftovers.
     */
    private static final Pattern    EMAIL_ADDRESS_PATTERN   = Pattern.compile("\\b[_a-z0-9-]+(\\.[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,})\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Maps SMTP reply codes to messages for failed(); an IOException while reading the resource is
     * printed and leaves the table empty, so failed() then keeps the server's own text.
     */
    private static final Properties smtpError      = new Properties();
    /**
     * Created once, by the first send that needs authentication, and then shared; it reads the
     * user and password from Settings each time a password is asked for.
     */
    private static Authenticator    smtpAuthenticator;

    static
    {
        try (InputStream smtpTxt = EmailForm.class.getResourceAsStream("Smtp Errors.txt"))
        {
            smtpError.load(smtpTxt);
        }
        catch (IOException EX)
        {
            EX.printStackTrace();
        }        
    }

    @FXML
    void initialize()
    {
        // One listener serves all three fields; focusLostListener works out which field fired
        // through the property's bean.
        final ChangeListener<Boolean> FOCUS_LISTENER = this::focusLostListener;
        
        subjectFld.focusedProperty().addListener(FOCUS_LISTENER);
        fromFld.focusedProperty().addListener(FOCUS_LISTENER);
        toFld.focusedProperty().addListener(FOCUS_LISTENER);
        
        // Attachments
        attachmentList.setPlaceholder(new Label("No Attachments"));
        attachmentList.setCellFactory(this::getAttachmentCell);
        attachmentList.setOnDragDropped(this::dragDropped);
        attachmentList.setOnDragOver(this::dragOver);
        
        // Example: a valid From and To with a blank Subject give false AND-ed in, so sendBlocked
        // is true.
        sendBlocked.bind(validFrom.and(validTo).and(validSubject).not());
        
        // The inherited apply button is the send button: it is disabled while the form is not
        // editable or while any field is invalid.
        applyBut.disableProperty().bind(editableProperty().not().or(sendBlocked));
        
        // The WebView is built on a later pulse, so editor stays null until then, which is why
        // setData checks it.
        Platform.runLater(() ->
        {
            // The callback is where the page counts as loaded: it sets engineReady and replays the
            // body that setBody stored in prevText.
            editor = CkEditor.getWebView("/html/email_editor.html", (PromptData dummy) ->
            {
                engineReady = true;
                setBody(prevText); // Cannot be set before engine loads
                return null;
            });
            // Every drag event over the body is consumed with no transfer mode accepted, so
            // dropped files cannot land in the page; they are meant for the attachment list.
            editor.addEventFilter(DragEvent.ANY, DE ->
            {
                DE.acceptTransferModes(TransferMode.NONE);  
                DE.consume();
            });
            emailBox.setCenter(editor);    
            
            // One object acts as the mouse handler, the key handler and the context menu of the
            // list.
            final PasteDeleteOpen ATTACHMENT_EVENT = new PasteDeleteOpen();
            attachmentList.setOnMouseClicked(ATTACHMENT_EVENT);
            attachmentList.setOnKeyReleased(ATTACHMENT_EVENT);
            attachmentList.setContextMenu(ATTACHMENT_EVENT);
            
            // Runs inside the same deferred block, so totalAttachmentSizeLabel is null until it
            // has run.
            configureTotalAttachmentSizeLabel();
        });
    }
    
    private void configureTotalAttachmentSizeLabel()
    {
        totalAttachmentSizeLabel = new Label();
        // A total of 0 shows empty text; a total of 1530 shows " Size: 1530 KB" to the right of
        // the button text.
        totalAttachmentSizeLabel.textProperty().bind(new When(totalAttachmentSize.isEqualTo(0))
                .then("")
                .otherwise(new SimpleStringProperty(" Size: ").concat(totalAttachmentSize.asString()).concat(" KB")));

        totalAttachmentSizeLabel.getStyleClass().add("email-total-attachment-size-label");
        applyBut.setContentDisplay(ContentDisplay.RIGHT);
        applyBut.setGraphic(totalAttachmentSizeLabel);
    }

    private ListCell<Attachment> getAttachmentCell(ListView<Attachment> listView)
    {
        return new ListCell<>()
        {
            @Override
            public void updateItem(Attachment attachment, boolean empty)
            {
                // Cells are reused, so an empty cell has to clear both text and graphic, or it
                // would go on showing an old attachment.
                super.updateItem(attachment, empty);
                if (!empty)
                {
                    // An attachment with size 0 or less shows only its name, e.g. "scan.pdf"
                    // rather than "scan.pdf  (0 KB)".
                    if (attachment.getSize() > 0)
                    {
                        setText(attachment.getName()+"  ("+attachment.getSize()+" KB)");
                    } else
                    {
                        setText(attachment.getName());
                    }
                }
                else
                {
                    setGraphic(null);
                    setText(null);
                }
            }
        };
    }
    
    public String getToWhom()
    {
        return toFld.getText();
    }
    
    public void setToWhom(String toWhom)
    {
        // A null argument leaves the field and its validity flag as they were.
        if (toWhom != null)
        {
            toFld.setText(toWhom);
            validateAddress(toFld);
        }
    }

    public String getFrom()
    {
        return fromFld.getText();
    }
    
    public void setFrom(String from)
    {
        if (from != null)
        {
            fromFld.setText(from);
            validateAddress(fromFld);
        }
    }

    /**
     * Strict-parses the trimmed text as a comma-separated address list, rejects empty or over-long
     * input, then records the result in validTo when the control is toFld and in validFrom for any
     * other control.
     */
    private void validateAddress(TextInputControl txtCtrl)
    {
        String address  = txtCtrl.getText().trim();
        boolean pass    = !address.isEmpty();

        try { InternetAddress.parse(address, true); }
        catch (AddressException EX)
        {
            Notifier.INSTANCE.notifyError("Email Address Fault", EX.getMessage());
            pass = false;
        }
        // The 250-character limit covers the whole field, so many short addresses can fail it
        // together.
        if (address.length() > 250)
        {
            Notifier.INSTANCE.notifyWarning("Email Address TOO LONG", "or TOO MANY email addresses.");
            pass = false;
        }
        if (txtCtrl == toFld)
            validTo.set(pass);
        else
            validFrom.set(pass);
                    
        if (pass)
        {
            // removeAll drops every copy of these classes, since each failed check below adds
            // MANDATORY again.
            txtCtrl.getStyleClass().removeAll("check", MANDATORY);
            
            // Look for erratic email addresses
            String[] matches = EMAIL_ADDRESS_PATTERN.split(address);
            for (String part : matches)
            {
                if (!part.isEmpty() && (part.indexOf(", ") < 0))
                {
                    part += " ?";
                    Notifier.INSTANCE.notifyWarning("Check Email Address", part);
                    txtCtrl.getStyleClass().add("check");
                    break;
                }
            }
        }
        else
            txtCtrl.getStyleClass().add(MANDATORY);
    }

    public String getSubject()
    {
        return subjectFld.getText();
    }
    
    public void setSubject(String subject)
    {
        if (subject != null)
        {
            subjectFld.setText(subject);
            validateSubject();
        }
    }

    /**
     * isBlank also treats a subject of only whitespace as missing.
     */
    private void validateSubject()
    {
        if (subjectFld.getText().isBlank())
        {
            subjectFld.getStyleClass().add(MANDATORY);
            validSubject.set(false);
        }
        else
        {
            subjectFld.getStyleClass().removeAll(MANDATORY);
            validSubject.set(true);
        }
    }

    /**
     * Acts only on the change from focused to unfocused; the cast works because the listener is
     * added only to focusedProperty of text fields, whose bean is the field itself.
     */
    private void focusLostListener(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused)
    {
        if (wasFocused && !isFocused)
        {
            ReadOnlyProperty<? extends Boolean> prop = (ReadOnlyProperty<? extends Boolean>) ov;
            TextInputControl txtCtrl = (TextInputControl) prop.getBean();

            if (txtCtrl == subjectFld)
                validateSubject();
            else
                validateAddress(txtCtrl);
        }
    }

    /**
     * Runs the page's getContents() script, so editor must already exist; the result is whatever
     * that script returns, turned into a String.
     */
    public String getBody()
    {
        return editor.getEngine().executeScript("getContents()").toString();
    }
    
    public void setBody(String emailBody)
    {
        if (engineReady)
        {
            try
            {
                // The body is spliced into a single-quoted script literal, so apostrophes become
                // &apos;, a CR not already preceded by a <br> tag becomes <br>, and LFs are
                // dropped to keep the literal on one line. For example "a\r\nb" becomes "a<br>b".
                prevText = emailBody.replace("\\", "\\\\")
                                    .replaceAll("'", "&apos;")
                                    .replaceAll("(?<!<br ?/?>)\r", "<br>")
                                    .replaceAll("\n", "");
                // The escaped text is placed inside a single-quoted script call, which is why the
                // escaping above comes first.
                editor.getEngine().executeScript("setContents('"+prevText+"')");

                // After 500 ms the page's own form of the body is read back, so prevText then
                // matches what the editor holds.
                DelayedFx.runLater(500, () -> prevText = getBody());
            }
            catch (Exception EX)
            {
                // On a script failure the escaped text is printed to stderr to show what was sent
                // to the page.
                StatusBar.setText("Email Load Failed !");
                System.err.println("\n"+prevText+"\n");
                EX.printStackTrace();
            }
        }
        else
        {
            // Stored unescaped; the load callback later passes it back into setBody, which escapes
            // it then.
            prevText = emailBody;
        }
    }

    /**
     * Wraps the File in an Attachment; when that constructor throws IOException the error goes to
     * the notifier and status bar and nothing is added.
     */
    public void addAttachment(File addFile)
    {
        try
        {
            this.addAttachment(new Attachment(addFile));
        }
        catch (IOException IO)
        {
            Notifier.INSTANCE.notifyError("File Attach Error !", IO.getMessage());
            StatusBar.setText("File Attach Error: "+IO.getMessage());
        }
    }
    
    /**
     * Null is ignored; the size is added before the item, so the total and the list change
     * together.
     */
    public void addAttachment(Attachment attachment)
    {
        if (attachment == null)
        {
            return;
        }
        
        totalAttachmentSize.set(totalAttachmentSize.get() + attachment.getSize());
        attachmentList.getItems().add(attachment);
    }

    /**
     * Returns the list's own items, so changing them here does not update totalAttachmentSize.
     */
    public List<Attachment> getAttachments()
    {
        return attachmentList.getItems();
    }
    
    /*
    ** Overriden IEditor Methods
    */
    @Override
    public void setData(Void none)
    {
        // The argument is unused; focus goes to the first empty field in the order To, From,
        // Subject, else to the body once the editor exists.
        if (toFld.getText().isEmpty())
           toFld.requestFocus();
        else if (fromFld.getText().isEmpty())
            fromFld.requestFocus();
        else if (subjectFld.getText().isEmpty())
            subjectFld.requestFocus();
        else if (editor != null)
            editor.requestFocus();
    }
    
    @Override
    public boolean isReadOnly()
    {
        // Read-only here means unsendable: true while any of the three fields is invalid.
        return sendBlocked.get();
    }
    
    @Override
    public boolean setEditable(boolean value)
    {
        // Acts only on a change from non-editable to editable: "Report" becomes "Fwd: Report",
        // while a subject already starting with "Fwd:" is kept and wasReadOnly is set.
        boolean wasEditable = isEditable();
        boolean retVal = super.setEditable(value);
        
        if (!wasEditable && isEditable())
        {
            if (getSubject().startsWith("Fwd:"))
                wasReadOnly = true;
            else
                subjectFld.setText("Fwd: "+getSubject());
        }
        return retVal;
    }
        
    @FXML
    private void handleAddExternalFile()
    {
        FileChooser fc = new FileChooser();
        fc.setTitle("Attach File");
        if (currentFolder != null)
            fc.setInitialDirectory(currentFolder);
        
        // The chooser is owned by the form's window, so getView must already be in a scene.
        File addFile = fc.showOpenDialog(getView().getScene().getWindow());
        if (addFile != null)
        {
            // Remembered in the static currentFolder for the next chooser in any form.
            currentFolder = addFile.getParentFile();
            addAttachment(addFile);
        }
    }
    
    /**
     * Reads the body through the page script, so it needs the editor; it refreshes currentText as
     * a side effect.
     */
    private boolean hasContent()
    {
        currentText = getBody().strip();
        return !currentText.isEmpty();        
    }

    /**
     * Any one of a valid To address, an attachment or body text is enough; hasContent here also
     * refreshes currentText.
     */
    @Override
    public boolean isDirty()
    {
        /*
        ** An email is dirty when there is ANYTHING to send ! 
        */
        dirty = validTo.get() ||
                    (attachmentList.getItems().size() > 0) || 
                    hasContent();
        return dirty;
    }
    
    @Override
    public IEditor.EditorSaveResult save()
    {
        // First things first, check user input
        if ((dirty == null) && !isDirty())
            return IEditor.EditorSaveResult.NOT_SAVED;
        
        // Also refreshes currentText, the body text the task will send.
        if (!hasContent())
        {
            Notifier.INSTANCE.notifyWarning("Email Incomplete", "Message text required !");
            return IEditor.EditorSaveResult.ERROR;
        }
        
        /*
        ** Sending must be on another thread !!
        */
        final Task<Void> SENDING_TASK = new SendTask(); 
        // Bound before the thread starts so the progress set in the constructor and in call()
        // reaches the status bar.
        StatusBar.getProgressBar().progressProperty().bind(SENDING_TASK.progressProperty());

        new Thread(SENDING_TASK, "EmailSend.task").start(); 
        Platform.runLater(() ->
        {
            StatusBar.startProgress();
            StatusBar.setText("Sending Email:");
        });
        // Returns the status as the task constructor and the ADD notification left it; the real
        // outcome is set later in succeeded or failed.
        return saveStatus.get();
    }

    public IEditor.EditorSaveResult send()
    {
        return save();
    }

    @Override
    public String getTitle()
    {
        return "Email Editor";
    }

    @Override
    public Node getView()
    {
        return rootNode;
    }
    
    /**
     * Only drags that carry files are accepted.
     */
    private void dragOver(DragEvent DE)
    {
        Dragboard db = DE.getDragboard();
        if (db.hasFiles())
        {
            DE.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
    }

    /**
     * Each dropped file goes through addAttachment(File), so unreadable files are reported and
     * skipped; the drop is marked complete either way.
     */
    private void dragDropped(DragEvent DE)
    {
        Dragboard board = DE.getDragboard();
        if (board.hasFiles())
        {
            board.getFiles().forEach(this::addAttachment);
        }
        DE.setDropCompleted(true);
    }

    /**
     * Gives the address-book label its icon and glow and routes its clicks to the handler passed
     * in.
     */
    public void setAddressBookHandler(EventHandler<MouseEvent> addressBookHandler)
    {
        addrBook.setGraphic(IconManager.getIconFor(IconManager.IconType.CONTACT));
        addrBook.addEventHandler(MouseEvent.ANY, new GlowHandler()); 
        addrBook.setOnMouseClicked(addressBookHandler);
    }
    
    /*
    ** Email Listener Methods
    */
    protected List<ViewSelectionListener<Attachment>> listenerList = new ArrayList<>();
    /**
     * Null is not passed on, so listeners always receive an attachment.
     */
    protected void notifySelectionListeners(Attachment newSelection)
    {
        if (newSelection != null)
        {
            listenerList.forEach((listener) -> listener.selectionChanged(newSelection));
        }
    }
    @Override
    public void addSelectionListener(ViewSelectionListener<Attachment> listener)
    {
        listenerList.add(listener);
    }
    @Override
    public void removeSelectionListener(ViewSelectionListener<Attachment> listener)
    {
        listenerList.remove(listener);
    }
    
    @Override
    protected void doDispose()
    {
        // Disposal is skipped while a send runs, so the task's later succeeded or failed still
        // finds its listeners and bindings in place.
        if (saveStatus.get() == IEditor.EditorSaveResult.SAVING_ON_THREAD)
        {
            return;
        }
        
        listenerList.clear();

        // Undoes the bindings made in initialize and configureTotalAttachmentSizeLabel before the
        // inherited disposal.
        applyBut.disableProperty().unbind(); 
        totalAttachmentSizeLabel.textProperty().unbind();
        sendBlocked.unbind();
        super.doDispose();
    }

    public void setEmailID(long mailPK)
    {
        mailID = Long.toString(mailPK);
    }

    /**
     * Built on the FX thread so that call() on the worker thread reads only copied values: the
     * field text, a copy of the attachment list and the scene for the error dialog.
     */
    private class SendTask extends Task<Void>
    {
        private final Scene scene;
        private String      privacyNotice;
        private final String fromText, toText, subjectText;
        private final List<Attachment> attachments;

        public SendTask()
        {
            scene = getView().getScene();
            fromText    = EmailForm.this.fromFld.getText();
            toText      = EmailForm.this.toFld.getText();
            subjectText = EmailForm.this.subjectFld.getText();
            attachments = new ArrayList<>(EmailForm.this.attachmentList.getItems());
            
            /*
             * NOTE: <i> = "Italics"
             */
            privacyNotice = "<p><div style='font-size: 0.85em; color: grey;'>" +
                            "<b>DISCLAIMER AND PRIVILEGE:</b><i><br>The information transmitted herein is intended only for the person or entity to which it is" +
                            " addressed and may contain confidential and/or privileged material.<br>Any review, retransmission, dissemination or other use of, or" +
                            " taking of any action in reliance upon, this information by persons or entities other than the intended recipient is prohibited.<br>" +
                            "If you received this in error, please contact the sender and delete the material from the system.</i></div></p>";
            // Progress runs over five steps: 1 when built, 2 when call starts, 3 once connected, 4
            // once sent.
            this.updateProgress(1, 5);
            
            // Record for posterity (notify surrogate)
            saveStatus.set(IEditor.EditorSaveResult.SAVING_ON_THREAD);
            // The ADD notification runs while saveStatus is SAVING_ON_THREAD; a listener that sets
            // ERROR makes call() stop at once.
            notifyEditorUpdateListener(EmailForm.this, NotifyType.ADD);
        }
        
        private void setSSLproperties(Properties props) throws GeneralSecurityException
        {
            // Sets the factory object itself in the Properties, where the SMTP provider looks for
            // an SSL socket factory, and turns SSL on for the connection.
            props.put("mail.smtp.ssl.socketFactory", new MailSSLSocketFactory());
            props.put("mail.smtp.ssl.enable", "true");
        }
        
        private void setSMTPauthorisation(Properties props) throws GeneralSecurityException
        {
            // Auth is switched on in the properties each time, while the authenticator is built
            // only once.
            props.setProperty("mail.smtp.auth", "true");
            
            if (smtpAuthenticator == null)
                smtpAuthenticator = new javax.mail.Authenticator()
                {
                    protected PasswordAuthentication getPasswordAuthentication()
                    {
                        return new PasswordAuthentication(Settings.getValue(Settings.StrValue.SMTP_USER),
                                Settings.getValue(Settings.StrValue.SMTP_PASS));
                    }
                };
        }
        
        @Override
        protected Void call() throws Exception
        {
            // An ERROR status here comes from the ADD notification; throwing sends the task to
            // failed().
            if (saveStatus.get() == IEditor.EditorSaveResult.ERROR)
            {
                throw new Exception("Email ADD notification failed !?");
            }

            // OK, don't be confused by the two different emails involved...
            // The sender on the SMTP server is usually different to the "from".
            updateProgress(2, 5);
            
            Properties props = new Properties();

            // The envelope sender comes from settings, falling back to the From text; it is stored
            // in props under a key of its own and read back when the Sender header is set.
            String emailSender = Settings.getValue(Settings.StrValue.EMAIL_SENDER);
            if ((emailSender == null) || emailSender.isEmpty())
                emailSender = fromText;
            props.setProperty("emailSender", emailSender);
            
            props.setProperty("mail.smtp.host", Settings.getValue(Settings.StrValue.SMTP_SERVER));

            // Configure authentication
            if (!Settings.getValue(Settings.StrValue.SMTP_USER).isEmpty())
                setSMTPauthorisation(props);
            // SSL is added only when the settings flag is on; authentication depends only on
            // whether an SMTP user is set.
            if (Settings.getValue(Settings.BooleanValue.EMAIL_USES_SSL))
                setSSLproperties(props);

            // Create e-mail message
            final Session      SMTP_SESSION   = Session.getInstance(props, smtpAuthenticator);
            final SMTPMessage  MESSAGE        = new SMTPMessage(SMTP_SESSION);

            // With a mail ID, the message asks for success, failure and delay notices with headers
            // only, tagged with ENVID set to the ID.
            if ((mailID != null) && !mailID.isEmpty())
            {
                /*
                ** Return-receipt mail extension
                */        
                System.out.println("mailID is: "+mailID);
                MESSAGE.setReturnOption(SMTPMessage.RETURN_HDRS);
                MESSAGE.setMailExtension("ENVID="+mailID);
                MESSAGE.setNotifyOptions(SMTPMessage.NOTIFY_SUCCESS |
                                         SMTPMessage.NOTIFY_FAILURE |
                                         SMTPMessage.NOTIFY_DELAY);
            }

            // Sender is the envelope sender and From is what the recipient sees, which is why two
            // addresses are set.
            Address addr = new InternetAddress(props.getProperty("emailSender"));
            MESSAGE.setSender(addr);
            /*
            ** The FROM field can be different
            */
            addr = new InternetAddress(fromText);
            MESSAGE.setFrom(addr);

            // Address the message
            MESSAGE.addRecipients(Message.RecipientType.TO, InternetAddress.parse(toText));

            MESSAGE.setSubject(subjectText);

            final Multipart MULTI_PART = new MimeMultipart();

            /*
             * Set the HTML message text
             */
            MimeBodyPart htmlContent = new MimeBodyPart();

            // The sent body is the text cached by hasContent with the disclaimer HTML appended,
            // sent as text/html.
            htmlContent.setDataHandler(new DataHandler(
                new ByteArrayDataSource(EmailForm.this.currentText+privacyNotice, "text/html")));

            MULTI_PART.addBodyPart(htmlContent);

            // Each Attachment is passed to DataHandler as its DataSource and named after the
            // attachment.
            for (Attachment attachment : attachments)
            {
               MimeBodyPart attachmentPart = new MimeBodyPart();

               attachmentPart.setDataHandler(new DataHandler(attachment));
               attachmentPart.setFileName(attachment.getName());

               MULTI_PART.addBodyPart(attachmentPart);
            }

            MESSAGE.setContent(MULTI_PART);
            // Updates the message headers to match the multipart content before sending.
            MESSAGE.saveChanges();
            
            // Send the message
            Transport trans = null;
            // The finally block closes the transport even when connect or send throws; the
            // exception still reaches failed().
            trans = SMTP_SESSION.getTransport("smtp");
            try
            {
                trans.connect();
                updateProgress(3, 5);

                trans.sendMessage(MESSAGE, MESSAGE.getAllRecipients());
                updateProgress(4, 5);
            }
            finally
            {
                trans.close();
            }

            Thread.sleep(100);
            return null;
        }

        /**
         * Runs on the FX thread: releases the progress bar, marks the save done and tells
         * listeners to update and close the editor.
         */
        protected void succeeded()
        {
            StatusBar.stopProgress();
            StatusBar.getProgressBar().progressProperty().unbind();
            StatusBar.setText("Email Sent Successfully.");
            
            saveStatus.set(IEditor.EditorSaveResult.SAVED);
            notifyEditorUpdateListener(EmailForm.this, NotifyType.UPDATE);
            notifyCloseEditorListener();
        }
        
        // Display error message from Smtp server
        protected void failed()
        {
            StatusBar.stopProgress();
            StatusBar.getProgressBar().progressProperty().unbind();
            saveStatus.set(IEditor.EditorSaveResult.ERROR);
            
            // The cause's message is preferred; with no cause and no message the fallback text is
            // used.
            final Throwable ERROR = getException();
            final Throwable CAUSE = ERROR.getCause();
            String message = (CAUSE != null) ? CAUSE.getMessage() : ERROR.getMessage();
            if (message == null)
                message = (CAUSE == null) ? "No error message given ?!" : ERROR.getMessage();

            // The first run of three digits is taken as the reply code, e.g. "535 Authentication
            // failed" looks up "535"; a code not in the table keeps the message.
            Matcher match = Pattern.compile("\\d{3}").matcher(message);
            if (match.find())
                message = smtpError.getProperty(match.group(), message);
            String title = "Email Send Failed";
            StatusBar.setText(title+": "+message);
            ERROR.printStackTrace();
            
            // The dialog is shown only while the form's window still exists.
            if (scene.getWindow() != null)
            {
                ExceptionDialog dialog = new ExceptionDialog(scene.getWindow(), title, ERROR);
                dialog.getStyleClass().add("cross-platform");
                dialog.setMasthead(ERROR.getMessage());
                dialog.setIconifiable(false);
                dialog.setContent(message);
                dialog.show();
            }
        } // failed()
    } // class SendTask
    
    /**
     * A context menu that is also the list's key and mouse handler, so every attachment command
     * uses the current selection.
     */
    private class PasteDeleteOpen extends ContextMenu implements EventHandler<Event>
    {
        /**
         * SHORTCUT_DOWN is Ctrl, or Cmd on macOS, so this means paste on either.
         */
        private final KeyCombination ctrlV = new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN);
        
        public PasteDeleteOpen()
        {
            MenuItem pasteFile = new MenuItem("Paste File"),
                     remove    = new MenuItem("Remove File"),
                     viewFile  = new MenuItem("View File"),
                     convertFile = new MenuItem("Fix Image");
            
            pasteFile.setOnAction((ActionEvent dummy) -> handlePaste());
            remove.setOnAction((ActionEvent dummy) -> handleRemove());
            viewFile.setOnAction((ActionEvent dummy) -> handleOpen());
            // Removes the selected item and its size, converts it, then adds it back at the end of
            // the list with its new size counted; the re-add runs even when conversion throws.
            convertFile.setOnAction((ActionEvent dummy) ->
            {
                Attachment selectedAttachment = attachmentList.getSelectionModel().getSelectedItem();
                if (selectedAttachment != null)
                {
                    try
                    {
                        handleRemove();
                        selectedAttachment.convert();
                        Notifier.INSTANCE.notifySuccess("Conversion Succeeded", selectedAttachment.getName());
                    }
                    catch (Exception EX)
                    {
                        Notifier.INSTANCE.notifyError("Conversion Error !", EX.getMessage());
                    }
                }
                addAttachment(selectedAttachment);
            });
 
            getItems().addAll(pasteFile, remove, viewFile, convertFile);
        }

        private void handlePaste()
        {
            // Reads files from the system clipboard; other clipboard content is ignored.
            Clipboard board = Clipboard.getSystemClipboard();
            if (board.hasFiles())
            {
                board.getFiles().forEach(EmailForm.this::addAttachment);
            }            
        }

        private void handleRemove()
        {
            // The range check makes a call with no selection (index -1) do nothing.
            int selected = attachmentList.getSelectionModel().getSelectedIndex();
            if ((selected > -1) && (selected < attachmentList.getItems().size()))
            {
                Attachment removedAttachment = attachmentList.getItems().remove(selected);
                totalAttachmentSize.set(totalAttachmentSize.get() - removedAttachment.getSize());
            }
        }

        /**
         * Wired to key-released and mouse-clicked events: Enter opens, Delete removes and
         * shortcut+V pastes, while a primary double click opens.
         */
        @Override
        public void handle(Event EVT)
        {
            if (EVT instanceof KeyEvent)
            {
                KeyEvent KE = (KeyEvent) EVT;
                if (KE.getCode() == KeyCode.ENTER)
                {
                    this.handleOpen();
                }
                else if (KE.getCode() == KeyCode.DELETE)
                {
                    this.handleRemove();
                }
                else if (ctrlV.match(KE))
                {
                    this.handlePaste();
                }
            }
            else if (EVT instanceof MouseEvent)
            {
                MouseEvent ME = (MouseEvent) EVT;
                if ((ME.getButton() == MouseButton.PRIMARY) && (ME.getClickCount() > 1))
                {
                    this.handleOpen();
                }
            }
        }

        /*
        ** View the attachment, raising an event
        */
        private void handleOpen()
        {
            // Opening only notifies the selection listeners; viewing the file is left to them.
            Attachment openAttachment = attachmentList.getSelectionModel().getSelectedItem();
            if (openAttachment != null)
            {
                notifySelectionListeners(openAttachment);
            }
        }
    }
}
