/*
 * A JavaFX editor for one signed-in user's messages: received conversations, sent items, search
 * results, a single conversation thread and an online support chat. setData must run first, after
 * FXML initialization. It loads the contact list, announces the user on the "Messaging" broadcast
 * topic and starts handleRefreshAction, which fills the conversation list on a background thread.
 * Choosing a conversation or a contact loads its thread through showConversation or
 * showMessagesFor, and save() stores the composed text or sends it through OnlineChatService. The
 * fields thisUser, currentContact, showingSentItems and blockBackgroundRefresh are shared by
 * FX-thread handlers, Task threads, the auto-refresh timer and broadcast callbacks.
 * unreadMessageCount weighs each unread important message as 10 and each other unread message as
 * 1.
 */
package quasalor.admedfx.messaging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.TextAlignment;

import quasalor.admedfx.spelling.SpellCheckedStyledTextArea;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.Message;
import quasalor.admedfx.tables.MessageAttachment;
import quasalor.admedfx.tables.MessageInterface;
import quasalor.admedfx.tables.MessageNew;
import quasalor.admedfx.tables.MessageSupport;
import quasalor.admedfx.tables.MessageUser;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.MessageAwareEditor;
import quasalor.javafx.viewers.IView;
import quasalor.javafx.viewers.SelectionView;
import quasalor.javafx.viewers.ViewSelectionListener;

import others.hansolo.enzo.Notifier;
import others.ngopal.control.AutoFillTextBox;
import others.security.PC_User;

/**
 * Messaging editor: conversations, sent items and online support chat.
 *
 */
public class MessagingView extends MessageAwareEditor<User>
implements SelectionView<MessageAttachment> {
    /**
     * getView() returns this node as the editor's whole view.
     */
    @FXML
    private Node rootNode;
    
    @FXML
    private TabPane messageTabs;
    
    @FXML
    private TextField find;
    @FXML
    private Button refresh;
    @FXML
    private Button sentItems;
    @FXML
    private Button search;
    /**
     * Shows received conversations, sent items or search results, depending on showingSentItems
     * and on the last search.
     */
    @FXML
    private ListView<Message> conversations;
    
    /**
     * The contact picker. setData loads its data once, and userRegister flips each contact's
     * online flag from broadcast roll calls.
     */
    @FXML
    private AutoFillTextBox<MessageUser> messagesFromTo;
    /**
     * The thread with currentContact. It can mix stored Message objects, MessageNew objects
     * appended by save(), and local notice messages that are only displayed.
     */
    @FXML
    private ListView<MessageInterface> messages;
    /**
     * isDirty() reads this box, and save() trims its text and clears it after a successful save.
     */
    @FXML
    private SpellCheckedStyledTextArea newMessage;
    @FXML
    private ToggleButton importance;
    /**
     * Only visible while an attachment is offered and the current contact is not online support.
     */
    @FXML
    private ToggleButton attach;
    @FXML
    private ToggleButton pinToPatient;
    @FXML
    private Label attachDescription;
    @FXML
    private Label noContact;
    @FXML
    private SplitPane split;
    
    /**
     * These tooltips are created once and shared by every cell that shows the same state.
     */
    private final Tooltip unreadTip = new Tooltip("Unread (click to change)");
    private final Tooltip unreadByRecipient = new Tooltip("Unread by Recipient");
    private final Tooltip pinToPatientTip = new Tooltip("Pin message to patient's file.");
    private final Tooltip importantTip = new Tooltip("Important / Priority");
    private final Tooltip attachTip = new Tooltip("Attach");
    private final String CONVERSATIONS_TITLE = "Conversations";
    private final String SENT_LIST_TITLE = "Sent Messages";
        
    /**
     * The pattern gives weekday, day, month and year, then the 24-hour time in brackets.
     * SimpleDateFormat is not thread-safe, and it is only used inside cell updates on the FX
     * thread.
     */
    private final DateFormat dateDisplay = new SimpleDateFormat("EEE, dd MMM yyyy  (HH:mm)");
    
    /**
     * Style classes for message bodies: LEFT for messages from the other party, RIGHT for the
     * user's own.
     */
    private final String LEFT = "message-left";
    private final String RIGHT = "message-right";
    /**
     * One Insets instance shared as padding by every message cell.
     */
    private final Insets padding = new Insets(8,6,8,6);
    /**
     * A daemon timer, so it does not keep the JVM alive. doDispose cancels it.
     */
    private final Timer autoRefresh = new Timer("MessagingView auto refresh", true);
    /**
     * Written by the refresh Task's background thread and read by the timer thread to decide
     * whether a refresh is due.
     */
    private Instant lastRefresh = Instant.now();
    private boolean showingSentItems = false;
    /**
     * Holds the millisecond time until which the last support availability result counts as fresh,
     * not the time of the check. Starting at 0 lets the first check run.
     */
    private long lastSupportStatusCheck = 0;
    /**
     * The index the thread was last scrolled to. showConversation uses it to tell whether the new
     * selection lies earlier in the thread.
     */
    private int lastIndex = 0;
    /**
     * A weighted count: an unread important message counts 10, any other unread message counts 1.
     */
    private final IntegerProperty unreadMessageCount = new SimpleIntegerProperty();
    /**
     * The other party of the shown thread, or null. The attach button's visibility binding follows
     * it.
     */
    private final ObjectProperty<MessageUser> currentContact = new SimpleObjectProperty<>();
    private final List<ViewSelectionListener<MessageAttachment>> listenerList = new ArrayList<>();
    private final ObjectProperty<MessageAttachment> attachDataProp = new SimpleObjectProperty<>();
    private Supplier<IView<MessageInterface>> attachmentViewFactory;
    /**
     * Polls the support chat for replies. setData or save() creates it, and it is cancelled when
     * the user changes or the view is disposed.
     */
    private OnlineChatCheckThread checkOnlineMessages;
    /**
     * The contact whose display text is the online support label. It is assigned on the first
     * setData, so selectOnlineSupport and checkOnlineSupportStatus depend on that call.
     */
    private Optional<MessageUser> support;
    /**
     * The signed-in user. It is null until setData supplies one.
     */
    private User thisUser;
    /**
     * Built once when the class loads and appended to the "Hi" broadcast. A missing
     * "ivory.version" property is appended as the text "null", because StringBuilder appends null
     * that way.
     */
    private static final String JAVA_VERSION = new StringBuilder(" on JRE ")
        .append(System.getProperty("java.version"))
        .append(" (")
        .append(PC_User.getArchitecture())
        .append(")")
        .append(System.getProperty("ivory.version"))
        .append(" (")
        .append(System.getProperty("fxloader.version", "?"))
        .append(")").toString();
    
    @FXML
    private void initialize() {
        
        // Each entry in the contact drop-down is drawn by userCellFactory, which adds a green dot
        // bound to the contact's online flag.
        messagesFromTo.getListview().setCellFactory(this::userCellFactory);
        messagesFromTo.setFilterStyle(AutoFillTextBox.FilterStyle.CONTAINS);
        messagesFromTo.setFilterMode(true);
        TextField fromToField = messagesFromTo.getTextField();
        // Clearing the field on press lets the filter show every contact again. The press also
        // refreshes the support availability status.
        fromToField.setOnMousePressed(ME -> {
            fromToField.clear();
            checkOnlineSupportStatus();
        });
        // If no contact matches, getItem() can be null, and showMessagesFor then empties the
        // thread and shows the noContact placeholder.
        fromToField.setOnAction(event -> 
            showMessagesFor(messagesFromTo.getItem()));
        fromToField.setPromptText("Send message to ?");
        
        // The history timeframe setting is read once here, so a later change to it does not update
        // this placeholder.
        Label noConversations = new Label(new StringBuilder("No Conversations Found\n(in the last ")
            .append(Settings.getValue(Settings.IntValue.MESSAGE_HISTORY_TIMEFRAME))
            .append(" months)").toString());
        noConversations.setTextAlignment(TextAlignment.CENTER);
        noConversations.setStyle("-fx-text-fill: blue;");
        conversations.setPlaceholder(noConversations);
        conversations.setOnKeyReleased(KE ->{
            if(KE.getCode() == KeyCode.ENTER) showConversation();
        });
        // Any mouse click opens the currently selected conversation.
        conversations.setOnMouseClicked(ME -> {
            if(ME.getClickCount() > 0) showConversation();
        });
        conversations.setCellFactory(this::conversationCellFactory);
        
        messages.setCellFactory(this::messageCellFactory);
        
        // Gives the thread 80% of the split and the compose area the rest.
        split.setDividerPositions(0.8);
        
        refresh.setGraphic(IconManager.getIconFor(IconManager.IconType.REFRESH));
        sentItems.setGraphic(IconManager.getIconFor(IconManager.IconType.RIGHT));
        search.setGraphic(IconManager.getIconFor(IconManager.IconType.MAGNIFY));
        importance.setGraphic(IconManager.getIconFor(IconManager.IconType.IMPORTANT));
        pinToPatient.setGraphic(IconManager.getIconFor(IconManager.IconType.PIN));
        attach.setGraphic(new ImageView("/icons/resource-add.png"));
        // The attach tooltip follows the offered attachment. The button shows only when an
        // attachment is offered and the contact is not online support, and the binding
        // re-evaluates whenever currentContact changes.
        attachTip.textProperty().bind(Bindings.concat("Attach: ",attachDataProp));
        attach.visibleProperty().bind(attachDataProp.isNotNull().and(
            Bindings.createBooleanBinding(()-> isOnlineSupport(currentContact.get()) == false, currentContact)));
        // save() uses this label's visibility to decide whether the attachment is included and
        // whether its text becomes the message title.
        attachDescription.visibleProperty().bind(attach.selectedProperty().and(attach.visibleProperty()));
        attachDescription.textProperty().bind(Bindings.convert(attachDataProp));
        
        Platform.runLater(()->{
            refresh.setTooltip(new Tooltip("Refresh conversations."));
            sentItems.setTooltip(new Tooltip("Show sent items."));
            search.setTooltip(new Tooltip("Search"));
            pinToPatient.setTooltip(pinToPatientTip);
            importance.setTooltip(importantTip);
            attach.setTooltip(attachTip);
        });
        
        // The timer first fires 56 minutes after start and then every 56 minutes. It refreshes
        // only if more than 54 whole minutes have passed since the last load. For example, after a
        // manual refresh at minute 50, the tick at minute 56 sees 6 minutes and skips, and the
        // tick at minute 112 sees 62 minutes and refreshes.
        long delayPeriod = 1_000l * 60 * 56;
        autoRefresh.schedule(new TimerTask() {
            @Override
            public void run(){
                if(lastRefresh.until(Instant.now(), ChronoUnit.MINUTES) > 54){
                    handleRefreshAction();
                }
            }
        }, delayPeriod, delayPeriod);
    }

    /**
     * Asks OnlineChatService for support availability on a background thread, at most once per
     * freshness window. On success, the FX thread stores the result on the support contact and
     * pushes the window 20 minutes ahead. If the check fails, the window is unchanged, so the next
     * call tries again. Does nothing when support is absent.
     */
    private void checkOnlineSupportStatus() {
        if(System.currentTimeMillis() > lastSupportStatusCheck){
            support.ifPresent(supportUser -> {
                new Thread(new Task<Boolean>() {
                    @Override
                    public Boolean call(){
                        return OnlineChatService.isAvailable();
                    }

                    @Override
                    protected void succeeded() {
                        supportUser.onLineProperty().set(getValue());
                        lastSupportStatusCheck = System.currentTimeMillis() + (1000l*60*20);
                        // An open support thread gets its offline or greeting notice as soon as
                        // fresh availability is known.
                        if(currentContact.get() == supportUser){
                            showInitialSupportMessage();
                        }
                    }
                }).start();
            });
        }
    }
    
    /**
     * The support contact is recognised only by its display text, so renaming that contact changes
     * this check and every binding that uses it.
     */
    private boolean isOnlineSupport(MessageUser contact){
        if(contact != null && contact.toString().equals("*** Online Support ***"))
            return true;
        return false;
    }
    
    /**
     * Cells are reused for different contacts. updateItem unbinds the dot before binding it to the
     * new item, so an earlier contact's flag no longer drives it, and an empty cell hides it.
     */
    private ListCell<MessageUser> userCellFactory(ListView<MessageUser> param) {
        return new ListCell<MessageUser>(){
            private final Circle online = new Circle(4, Color.LIMEGREEN);
            {
                setContentDisplay(ContentDisplay.RIGHT);
                setGraphic(online);
            }

            @Override
            public void updateItem(MessageUser item, boolean empty) {
                super.updateItem(item, empty);
                online.visibleProperty().unbind();
                online.setVisible(false);
                setText(null);
                if(item != null){
                    online.visibleProperty().bind(item.onLineProperty());
                    setText(item.toString());
                }
            }
        };
    }
    
    /**
     * Draws a conversation as a boxed title, date and one-line excerpt. The excerpt's maximum
     * width tracks the list width minus 55 pixels.
     */
    private ListCell<Message> conversationCellFactory(ListView<Message> param) {
        return new ListCell<Message>(){
            private final Label date = new Label(), title = new Label();
            private final Label blurb = new Label();
            private final VBox box = new VBox(title, date, blurb);
            {
                date.getStyleClass().add("label-plain");
                title.setContentDisplay(ContentDisplay.RIGHT);
                blurb.getStyleClass().add("label-plain");
                blurb.maxWidthProperty().bind(param.widthProperty().subtract(55));
                blurb.setEllipsisString(" …");
                box.getStyleClass().add("bevel-grey");
                box.setPadding(new Insets(8));
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setPadding(new Insets(12, 12, 2, 12));
            }
            
            @Override
            public void updateItem(Message item, boolean empty) {
                // Clearing before super.updateItem removes the previous item's text, styles and
                // icon binding, so a reused cell shows nothing stale, even when it becomes empty.
                reset();
                super.updateItem(item, empty);
                if(empty) return;
                setGraphic(box);
                
                // In sent-items mode the title names the recipient in plain style; otherwise it
                // names the sender.
                if(showingSentItems){
                    title.setText(item.getToUser().toString());
                    title.getStyleClass().add("label-plain");
                } else {
                    title.setText(item.getFromUser().toString());
                }
                // The icon's visibility is bound to the message's unread flag. When the message is
                // marked read in the thread view, the icon hides and the listener italicises the
                // title. A read received message is italic from the start, and a read sent message
                // gets the read icon.
                if(item.isUnread()){
                    ImageView unreadIcon = IconManager.getIconFor(showingSentItems ?
                        IconManager.IconType.MAIL : IconManager.IconType.MAIL_UNREAD);
                    unreadIcon.visibleProperty().addListener((ob, ov, visible) -> {
                        if(!visible) title.getStyleClass().add("label-italic");
                    });
                    unreadIcon.visibleProperty().bind(item.unreadProperty());
                    title.setGraphic(unreadIcon);
                } else if(showingSentItems){
                    ImageView readIcon = IconManager.getIconFor(IconManager.IconType.MAIL_READ);
                    title.setGraphic(readIcon);
                } else {
                    title.getStyleClass().add("label-italic");
                }
                
                if(item.isImportant()) {
                    date.setGraphic(IconManager.getIconFor(IconManager.IconType.IMPORTANT));
                    date.setTooltip(importantTip);
                }
                // Every line break (\R) becomes a space, so the excerpt stays on one line.
                blurb.setText(item.getMessage().replaceAll("\\R", " "));
                date.setText(dateDisplay.format(item.getDateTime()));
            }

            private void reset() {
                date.setText(null);
                date.setTooltip(null);
                date.setGraphic(null);
                title.getStyleClass().removeAll("label-plain", "label-italic");
                title.setText(null);
                if(title.getGraphic() != null){
                    title.getGraphic().visibleProperty().unbind();
                    title.setGraphic(null);
                }
                blurb.setText(null);
                setGraphic(null);
            }
        };
    }
    
    /**
     * Opens the support chat: it fills the picker, switches to the second tab, loads the thread
     * and refreshes availability. Does nothing when no support contact exists.
     */
    public void selectOnlineSupport(){
        support.ifPresent(supportUser -> {
            messagesFromTo.setText(supportUser.toString());
            messageTabs.getSelectionModel().select(1);
            showMessagesFor(supportUser);
            checkOnlineSupportStatus();
        });
    }
    
    /**
     * currentContact is set before anything else, so the attach binding updates even for null. A
     * null contact empties the thread and returns. Otherwise a minimum-priority thread loads the
     * messages exchanged with the contact.
     */
    private void showMessagesFor(MessageUser contact){
        currentContact.set(contact);
        if(contact == null) {
            messages.setItems(FXCollections.emptyObservableList());
            messages.setPlaceholder(noContact);
            return;
        }
        final Thread fetchPrev = new Thread(new Task<List<MessageInterface>>() {
            @SuppressWarnings("unchecked")
            @Override
            public List<MessageInterface> call() {
                // This unsaved MessageNew only carries the two parties, so that
                // getAssociatedMessages can be asked for their shared thread.
                MessageNew dummy = CayenneUtils.newObject(MessageNew.class);
                dummy.setFromWhom(thisUser);
                dummy.setToWhom(contact);
                return dummy.getAssociatedMessages();
            }

            @Override
            protected void succeeded() {
                messages.setItems(FXCollections.observableList(getValue()));
                // Scrolls to the newest message 500 ms after the items are set. An empty result
                // gives index -1.
                DelayedFx.runLater(500, ()->messages.scrollTo(getValue().size() - 1));
                messages.setPlaceholder(new Label("No Messages"));
                if(isOnlineSupport(currentContact.get())){
                    showInitialSupportMessage();
                }
            }
        });
        fetchPrev.setName("MessagingView.handleNewConversation");
        fetchPrev.setPriority(Thread.MIN_PRIORITY);
        fetchPrev.start();
        // The compose box gets focus right away, without waiting for the load.
        Platform.runLater(() -> newMessage.requestFocus());
    }

    /**
     * Adds a notice message to the shown thread; this method never saves it. It acts only while
     * the availability result is fresh and the thread is with support. If support is offline and
     * no chat poller is active, it adds an important offline notice. If support is online and the
     * thread is empty, it adds a greeting. The notices are marked read, so they show the read
     * icon.
     */
    private void showInitialSupportMessage() {
        if(System.currentTimeMillis() < lastSupportStatusCheck &&
                isOnlineSupport(currentContact.get())){
            if(!currentContact.get().isOnline()){
                if(checkOnlineMessages == null || checkOnlineMessages.isCancelled()){
                    Message msg = new Message();
                    msg.writeProperty("fromUserID", currentContact.get().getId());
                    msg.writeProperty("dateTime", new Date(System.currentTimeMillis()));
                    msg.writeProperty("message", "Please note that no Support Staff are currently online. You can still send a message and it'll be answered when someone becomes available.");
                    msg.writeProperty("attachments", Collections.EMPTY_LIST);
                    msg.writeProperty("importance", "Y");
                    msg.writeProperty("read", "Y");
                    messages.getItems().add(msg);
                }
            } else if(messages.getItems().isEmpty()) {
                Message msg = new Message();
                msg.writeProperty("fromUserID", currentContact.get().getId());
                msg.writeProperty("dateTime", new Date(System.currentTimeMillis()));
                msg.writeProperty("message", "Please send us your question and we'll answer shortly ...");
                msg.writeProperty("attachments", Collections.EMPTY_LIST);
                msg.writeProperty("importance", "N");
                msg.writeProperty("read", "Y");
                messages.getItems().add(msg);
            }
        }
    }
        
    /**
     * Switches between conversations and sent items, re-enables the refresh button that a search
     * disables, reloads the list and clears the search text.
     */
    @FXML
    private void handleShowSentItems(){
        toggelSentItemsButton();
        refresh.setDisable(false);
        handleRefreshAction();
        find.clear();
    }

    /**
     * Updates the first tab's title, and the button's icon and tooltip, for the mode being
     * entered, then flips showingSentItems. The labels are chosen from the flag's old value.
     */
    private void toggelSentItemsButton() {
        if(showingSentItems){
            messageTabs.getTabs().get(0).setText(CONVERSATIONS_TITLE);
            sentItems.setGraphic(IconManager.getIconFor(IconManager.IconType.RIGHT));
            sentItems.setTooltip(new Tooltip("Show sent items."));
        } else {
            messageTabs.getTabs().get(0).setText(SENT_LIST_TITLE);
            sentItems.setGraphic(IconManager.getIconFor(IconManager.IconType.MOVE));
            sentItems.setTooltip(new Tooltip("Show conversations."));
        }
        showingSentItems = !showingSentItems;
    }
        
    /**
     * Blank search text is ignored. The first search sets blockBackgroundRefresh, disables refresh
     * and flips the mode flag. The flag stays set until a completed refresh clears it, for example
     * after handleShowSentItems, so broadcast notices do not replace the results.
     */
    @FXML
    private void handleSearchAction(){
        if(find.getText().isBlank()) return;
        
        if(!blockBackgroundRefresh){
            blockBackgroundRefresh = true;
            refresh.setDisable(true);
            toggelSentItemsButton();
        }
        
        new Thread(new Task<List<Message>>(){
            @SuppressWarnings("unchecked")
            @Override
            public List<Message> call(){
                // The search text is read from the background thread when the query starts.
                return thisUser.getMessagesContaining(find.getText());
            }

            @Override
            protected void succeeded() {
                messageTabs.getTabs().get(0).setText("Found Messages");
                conversations.setItems(FXCollections.observableList(getValue()));
                conversations.requestFocus();
            }
        }, "MessagingView.handleSearchAction").start();
    }
    
    /**
     * Builds a dated bubble for each message: own messages on the right and the other party's on
     * the left, with read and unread toggles and an optional attachment control.
     */
    private ListCell<MessageInterface> messageCellFactory(ListView<MessageInterface> listVue) {
        return new ListCell<MessageInterface>(){
            private final Label title = new Label();
            private final HBox titleBox = new HBox(6);
            private final TextArea body = new TextArea();
            private final Label attachment = new Label();
            private final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");
            private IView<MessageInterface> attachmentOptions;
            private final VBox box;
            {
                body.setWrapText(true);
                body.setEditable(false);
                body.minWidthProperty().bind(title.widthProperty());
                body.maxWidthProperty().bind(listVue.widthProperty().subtract(60));
                // The preferred width is 7 pixels per character plus half the attachment label's
                // width. It is clamped between the title's width and the list width minus 60. For
                // example, a 20-character message with no attachment asks for 140 pixels.
                body.prefWidthProperty().bind(body.lengthProperty().multiply(7).add(attachment.widthProperty().divide(2)));
                body.setMaxHeight(Double.MAX_VALUE);
                body.setMinHeight(29.0);
                // grow the text area by rows whenever it has to scroll
                body.scrollTopProperty().addListener((ChangeListener)(ob, ov, nv) -> {
                    // A scroll offset of 45 pixels gives ceil(45/20) + 1 = 4 rows, so the area
                    // grows until the text no longer scrolls.
                    double pos = (Double)nv;
                    if(pos > 0) Platform.runLater(() -> body.setPrefRowCount((int)Math.ceil(pos/20) + 1));
                });
                StackPane stack = new StackPane(body, attachment);
                StackPane.setAlignment(attachment, Pos.BOTTOM_RIGHT);
                attachment.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                attachment.setCursor(Cursor.HAND);
                box = new VBox(titleBox, stack);
                box.setFillWidth(false);
                // Mirrors the cell's selection into a "selected" pseudo-class on the text area, so
                // CSS can style the body of the selected message.
                selectedProperty().addListener((ChangeListener)(ob, ov, nv) -> {
                    body.pseudoClassStateChanged(SELECTED, (Boolean)nv);
                });
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setPadding(padding);
            }
            
            // Returns the cell to a blank state. The title box keeps only the title, row sizing
            // starts over, and any attachment view from the previous item is disposed, with its
            // exceptions ignored.
            private void reset(){
                setGraphic(null);
                title.setText(null);
                title.setTooltip(null);
                title.setGraphic(null);
                title.getStyleClass().remove("label-plain");
                titleBox.getChildren().setAll(title);
                body.getStyleClass().removeAll(LEFT, RIGHT);
                body.setPrefRowCount(0);
                body.setText(null);
                attachment.setGraphic(null);
                attachment.setOnMouseClicked(null);
                attachment.setVisible(false);
                if(attachmentOptions != null) {
                    try { attachmentOptions.dispose(); } 
                        catch (Exception e){ }
                }
                attachmentOptions = null;
            }
                    
            @Override
            public void updateItem(MessageInterface item, boolean empty) {
                reset();
                super.updateItem(item, empty);
                if(empty) return;
                title.getStyleClass().add("label-plain");
                title.setText(dateDisplay.format(item.getDateTime()));
                title.setGraphic(null);
                if(item.isImportant()) {
                    title.setGraphic(IconManager.getIconFor(IconManager.IconType.IMPORTANT));
                    title.setTooltip(importantTip);
                }
                // A message the user sent themselves is right-aligned, and it shows a passive
                // unread icon before the date only while the recipient has not read it.
                if(item.getFromUserID().equals(thisUser.getId())){
                    box.setAlignment(Pos.TOP_RIGHT);
                    title.setContentDisplay(ContentDisplay.RIGHT);
                    if(item.isUnread()) showUnreadIcon(0);
                    body.getStyleClass().add(RIGHT);
                } else {
                    box.setAlignment(Pos.TOP_LEFT);
                    title.setContentDisplay(ContentDisplay.LEFT);
                    body.getStyleClass().add(LEFT);
                    // Messages from others always get a clickable read/unread toggle after the
                    // date.
                    showUnreadIcon(1);
                }
                body.setText(item.getMessage());
                Platform.runLater(() -> body.positionCaret(body.getLength()-1));
                
                // With a factory, each cell gets its own attachment view bound to the message.
                // Otherwise it shows a patient-file icon that passes the message's attachments to
                // the selection listeners when clicked.
                if(item.getAttachments().size() > 0){
                    if(attachmentViewFactory != null){
                        attachmentOptions = attachmentViewFactory.get();
                        attachment.setGraphic(attachmentOptions.getView());
                        attachmentOptions.setData(item);
                    } else {
                        attachment.setGraphic(IconManager.getIconFor(IconManager.IconType.PATIENT_FILE));
                        attachment.setOnMouseClicked(ME -> notifySelectionListeners(item));
                    }
                    attachment.setVisible(true);
                }
                setGraphic(box);
            }
            
            // pos is both the kind of icon and its index in titleBox. Index 0 puts a passive
            // "unread by recipient" icon before the date; index 1 puts the clickable toggle after
            // it.
            private void showUnreadIcon(int pos){
                Label unread = new Label();
                unread.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                if(pos == 0){
                    unread.setGraphic(IconManager.getIconFor(IconManager.IconType.MAIL));
                    unread.setTooltip(unreadByRecipient);
                } else {
                    unread.setCursor(Cursor.HAND);
                    boolean isRead = !getItem().isUnread();
                    unread.setGraphic(IconManager.getIconFor(isRead ?
                        IconManager.IconType.MAIL_READ : IconManager.IconType.MAIL_UNREAD));
                    if(!isRead){
                        title.getStyleClass().remove("label-plain");
                        unread.setTooltip(unreadTip);
                    }
                    // Each press flips the message's read state and adjusts the weighted unread
                    // count. It then replaces the matching conversation entry, found by message
                    // id, with this object, so the conversation list redraws that row. Finally it
                    // updates the icon and the title's bold or plain style.
                    unread.addEventFilter(MouseEvent.MOUSE_PRESSED, ME -> {
                        Message thisMsg = (Message)getItem();
                        // keep track of unreadMessageCount
                        thisMsg.setRead(thisMsg.isUnread());
                        updateUnreadMessageCount(thisMsg);
                        
                        // The loop below keeps the conversations' cell in synch
                        // with changes that are made in the message cell.
                        ListIterator<Message> it = conversations.getItems().listIterator();
                        long thisMsgID = thisMsg.getMsgID();
                        while(it.hasNext()){
                            Message itMsg = it.next();
                            if(itMsg.getMsgID() == thisMsgID){
                                it.set(thisMsg);
                                break;
                            }
                        }
                        
                        boolean isUnread = thisMsg.isUnread();
                        unread.setGraphic(IconManager.getIconFor(isUnread ?
                            IconManager.IconType.MAIL_UNREAD : IconManager.IconType.MAIL_READ));
                        if(isUnread){
                            title.getStyleClass().remove("label-plain");
                        } else {
                            title.getStyleClass().add("label-plain");
                        }
                        unread.setTooltip(null);
                        body.requestFocus();
                    });
                }
                titleBox.getChildren().add(pos, unread);
            }
        };
    }
    
    /**
     * Loads the thread of the selected conversation on a background thread. The other party
     * becomes the current contact, and the selected message is found by a binary search on
     * date-time, which expects the thread to be in ascending date order.
     */
    private void showConversation() {
        final Message msg = conversations.getSelectionModel().getSelectedItem();
        if(msg == null) return;
        
        new Thread(new Task<List<MessageInterface>>(){
            private int index = -1;
            @Override
            public List<MessageInterface> call(){
                return msg.getAssociatedMessages();
            }

            @Override
            protected void succeeded() {
                currentContact.set(!msg.getFromUserID().equals(thisUser.getId()) ? msg.getFromUser() : msg.getToUser());
                messagesFromTo.setText(currentContact.get().toString());
                messages.setItems(FXCollections.observableList(getValue()));
                index = Collections.binarySearch(getValue(), msg, (m1, m2) -> 
                    m1.getDateTime().compareTo(m2.getDateTime()));
                messages.getSelectionModel().select(index);
                // When the new position is earlier than the last one and above 1, the scroll
                // target moves two rows up. For example, lastIndex 10 and index 5 selects row 5,
                // scrolls to row 3 and stores 3.
                if(index < lastIndex && index > 1) index -= 2;
                // The scroll is issued at both 400 ms and 600 ms.
                DelayedFx.runLater(400, ()-> messages.scrollTo(index));
                DelayedFx.runLater(600, ()-> messages.scrollTo(index));
                lastIndex = index;
                messageTabs.getSelectionModel().select(1);
            }
        }, "MessagingView.showMessages").start();
    }
    
    /**
     * Switching away from a signed-in user cancels the support poller, broadcasts "Bye", returns
     * to the first tab and clears the thread. The very first call instead loads all contacts,
     * finds the support contact and subscribes userRegister to roll calls. A non-null user is
     * announced with "Hi" plus runtime details, and the list is reloaded. A poller starts when an
     * open, already saved support chat exists.
     */
    @Override
    public void setData(User data) {
        
        if(thisUser != null) {
            if(checkOnlineMessages != null){
                checkOnlineMessages.cancel();
                checkOnlineMessages = null;
            }
            VisionsMap.notifyOthers(
                getTopicID(),
                new StringBuilder("Bye ").append(thisUser.getTopicSignature()).toString());
            
            messageTabs.getSelectionModel().select(0);
            messages.getItems().clear();
        } else if(messagesFromTo.getData().isEmpty()){
            messagesFromTo.setData(FXCollections.observableList(VisionsMap.getAllMessageUsers()));
            support = messagesFromTo.getData().stream().filter(this::isOnlineSupport).findFirst();
            VisionsMap.addMessageListener(getTopicID(), this::userRegister);
        }
        setEditable(data != null);
        registerMessageListener(data);
        thisUser = data;
        
        if(data != null) {
            
            VisionsMap.notifyOthers(
                getTopicID(), 
                new StringBuilder("Hi ").append(data.getTopicSignature()).append(JAVA_VERSION).toString()
            );
            
            MessageSupport supportChat = data.getSupportChat();
            handleRefreshAction();
            if(supportChat.isNew() == false && !supportChat.isClosed() && support.isPresent()){
                checkOnlineMessages = new OnlineChatCheckThread(thisUser, support.get(), this::onMessage);
            }
        }
    }

    /**
     * The broadcast topic shared by the Hi/Bye/Ack messages, the roll-call listener and the
     * editor's message listener.
     */
    private String getTopicID() {
        return "Messaging";
    }

    /**
     * Splitting on "From:" or "@" turns data of the form "Hi From:<id>@<rest>" into "Hi ", the id
     * and the rest. The matching contact is marked online unless the text starts with "Bye".
     * Another user's "Hi" is answered with "Ack", which starts with neither "Hi" nor "Bye", so it
     * marks this user online without starting another reply.
     */
    private void userRegister(quasalor.broadcast.Message rollCall) {
        String messagePart[] = rollCall.getMessageData().split("From:|@");
        if(messagePart.length > 1){
            messagesFromTo.getData().stream()
                .filter(aUser -> aUser.getId().equals(messagePart[1]))
                .findFirst()
                .ifPresent(aUser -> {
                    aUser.onLineProperty().set(!messagePart[0].startsWith("Bye"));
                });
            
            if(messagePart[0].startsWith("Hi") &&
                    thisUser != null && !thisUser.getId().equals(messagePart[1])){
                
                VisionsMap.notifyOthers(
                    getTopicID(), 
                    new StringBuilder("Ack ")
                        .append(thisUser.getTopicSignature())
                        .toString()
                );
            }
        }
    }
    
    @Override
    public boolean isDirty() {
        // Any non-whitespace text in the compose box counts as unsaved.
        return !newMessage.getText().isBlank();
    }

    @Override
    public EditorSaveResult save() {
        // Without a chosen contact nothing is built, and ERROR is returned.
        if(currentContact.get() == null) return EditorSaveResult.ERROR;
        MessageNew msg = CayenneUtils.newObject(MessageNew.class);
        msg.setImportance(importance.isSelected() ? "Y" : "N");
        // The offered attachment is added only when the toggle is both selected and visible;
        // otherwise null is passed.
        msg.addAttachment(attach.isSelected() && attach.isVisible() ? attachDataProp.get() : null);
        msg.setTitle(attachDescription.isVisible() ? attachDescription.getText() : "");
        // Pinned messages get status "I" and unpinned ones "H".
        msg.setFstatus(pinToPatient.isSelected() ? "I" : "H");
        msg.setMessage(newMessage.getText().trim());
        msg.setToWhom(currentContact.get());
        msg.setFromWhom(thisUser);
        
        // Support messages go to OnlineChatService instead of being saved locally. After sending,
        // a live poller is triggered or a new one is started. Any exception is reported and
        // returns ERROR, and the compose box keeps its text.
        if(isOnlineSupport(currentContact.get())){
            try {
                OnlineChatService.sendMessage(msg);
                if( checkOnlineMessages != null &&
                    checkOnlineMessages.isCancelled() == false){
                    checkOnlineMessages.trigger();
                } else {
                    checkOnlineMessages = new OnlineChatCheckThread(thisUser, support.get(), this::onMessage);
                }
            } catch (Exception EX) {
                String error = EX.getMessage();
                EX.printStackTrace();
                Notifier.INSTANCE.notifyError("Online Support Send Error", error);
                StatusBar.setText(new StringBuilder("OnlineSupport Error: ").append(error).toString());
                return IEditor.EditorSaveResult.ERROR;
            }
        } else {
            // The message is appended to the shown thread before it is saved.
            messages.getItems().add(msg);
            msg.save();
        }
        attach.setSelected(false);
        // After sending, the toggles return to their defaults: not attached, pinned to the
        // patient, not important.
        pinToPatient.setSelected(true);
        importance.setSelected(false);
        newMessage.clear();
        return EditorSaveResult.SAVED;
    }

    @Override
    public String getTitle() {
        return "Messaging";
    }

    @Override
    public Node getView() {
        return rootNode;
    }

    /**
     * Ignored while a load or search holds blockBackgroundRefresh, and when the data equals this
     * user's own signature. Otherwise it leaves sent-items mode, reloads the conversation list on
     * the FX thread and reloads the thread if the text before the first "@" matches the current
     * contact's signature.
     */
    @Override
    protected void onMessage(quasalor.broadcast.Message remote) {
        if(blockBackgroundRefresh) return;
        if(remote.getMessageData().equals(thisUser.getTopicSignature())) return;
        if(showingSentItems) Platform.runLater(()->toggelSentItemsButton());
        Thread.yield();
        Platform.runLater(()->handleRefreshAction());
        
        if(currentContact.get() != null){
            String signature = remote.getMessageData().split("@", 2)[0];
            if(signature.equals(currentContact.get().getTopicSignature())){
                showMessagesFor(currentContact.get());
            }
        }
    }
    
    @FXML
    @Override
    protected void handleRefreshAction(){
        // Reloads the conversation (or sent) list in the background; background
        // refreshes are blocked until the reload has finished.
        if(thisUser == null) return;
        // This is set before the thread starts so notices arriving during the load are skipped. It
        // is cleared when the load succeeds or fails.
        blockBackgroundRefresh = true;
        new Thread(new Task<List<Message>>() {
            @SuppressWarnings("unchecked")
            @Override
            public List<Message> call() {
                Thread.yield();
                // The timestamp is taken when the query starts, on the worker thread.
                lastRefresh = Instant.now();
                return showingSentItems ? 
                    thisUser.getMessagesSent() : thisUser.getMessageConversations();
            }

            @Override
            protected void succeeded() {
                conversations.setItems(FXCollections.observableList(getValue()));
                if(showingSentItems == false) {
                    // The badge is recounted only for received conversations. For example, two
                    // unread normal messages and one unread important message give 1 + 1 + 10 =
                    // 12.
                    unreadMessageCount.set(getValue().stream()
                        .filter(msg -> msg.isUnread())
                        .mapToInt(msg -> msg.isImportant() ? 10 : 1)
                        .sum());
                }
                blockBackgroundRefresh = false;
                conversations.requestFocus();
            }

            @Override
            protected void failed() {
                getException().printStackTrace();
                blockBackgroundRefresh = false;
            }
        }, "MessagingView.handleRefreshAction").start();
    }
    
    /**
     * A read-only view of the weighted unread count, for observers outside this view.
     */
    public ReadOnlyIntegerProperty unreadMessageCountProperty(){
        return unreadMessageCount;
    }

    /**
     * Called after the read flag has been flipped, so isUnread is the new state. An important
     * message marked read subtracts 10, and a normal message marked unread adds 1.
     */
    private void updateUnreadMessageCount(Message msg) {
        int adjust;
        if(msg.isImportant()){
            adjust = msg.isUnread() ? 10 : -10;
        } else {
            adjust = msg.isUnread() ? 1 : -1;
        }
        unreadMessageCount.set(unreadMessageCount.get() + adjust);
    }

    /**
     * Mechanism for another view to attach a 'thing' to the message. This view
     * <strong>does not</strong> create or use the Attachment in a definite way.
     * It simply allows you to attach it to an ongoing message.
     * @param data the attachment offered to the next message
     */
    public void setPotentialAttachment(MessageAttachment data) {
        attachDataProp.setValue(data);
    }
    
    /**
     * When set, each message cell with attachments creates its own view from this supplier instead
     * of showing the patient-file icon, and disposes that view when the cell is reused.
     */
    public void setAttachmentViewFactory(Supplier<IView<MessageInterface>> viewFactory) {
        attachmentViewFactory = viewFactory;
    }

    /**
     * Each listener is called once per attachment of the message. A null message notifies no one.
     */
    private void notifySelectionListeners(MessageInterface newSelection) {
        if(newSelection != null) {
            for(MessageAttachment MA:newSelection.getAttachments()){
                listenerList.forEach(VSL -> VSL.selectionChanged(MA));
            }
        }
    }

    @Override
    public void addSelectionListener(ViewSelectionListener<MessageAttachment> VSL) {
        listenerList.add(VSL);
    }

    @Override
    public void removeSelectionListener(ViewSelectionListener<MessageAttachment> VSL) {
        listenerList.remove(VSL);
    }

    /**
     * Stops the support poller and the auto-refresh timer, and announces "Bye" for the current
     * user before the superclass dispose runs.
     */
    @Override
    public void doDispose(){
        if(checkOnlineMessages != null) checkOnlineMessages.cancel();
        autoRefresh.cancel();
        if(thisUser != null)
            VisionsMap.notifyOthers(
                getTopicID(),
                new StringBuilder("Bye ").append(thisUser.getTopicSignature()).toString());
        super.doDispose();
    }
}
