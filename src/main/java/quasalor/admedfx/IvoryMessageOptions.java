/*
 * Shows a row of three buttons for one selected message: one books a new appointment for the
 * patient of the message's first attachment, one pins or unpins the message, and one passes the
 * attachment's appointment to the selection listeners. setData must run before the buttons are
 * used, because it picks the attachment, decides from the current user whether the pin button
 * shows, and sets the toggle from the message's pinned flag. Booking starts a background Task that
 * prepares the assignment editor and opens it in a dialog once it succeeds. An update from that
 * editor then opens a complaint-and-type dialog, and a close from it hides the booking dialog.
 */
package quasalor.admedfx;

import javafx.beans.binding.When;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import quasalor.admedfx.organizer.ComplaintAndTypeEditor;
import quasalor.admedfx.organizer.PatientAppointmentAssignment;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentOpen;
import quasalor.admedfx.tables.MessageAttachment;
import quasalor.admedfx.tables.MessageInterface;
import quasalor.admedfx.tables.User;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.EditorUpdateListener;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.viewers.CloseListener;
import quasalor.javafx.viewers.IView;
import quasalor.javafx.viewers.SelectionViewAbstract;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.Dialog;
import others.controlsfx.dialog.DialogAction;

public class IvoryMessageOptions extends SelectionViewAbstract<MessageInterface,Appointment>
{
	/**
	 * call() runs on a worker thread and only prepares the editor and title, while succeeded()
	 * runs on the FX thread to build and show the dialog. The task is also the editor's update and
	 * close listener, so it stays reachable while the dialog is open.
	 */
	protected class AppointmentAssignmentTask extends Task<Void> implements CloseListener, EditorUpdateListener<Object>
	{
		private PatientAppointmentAssignment appointmentAssignment;
		private Dialog bookingDialog;
		private String title;

		@Override
		protected Void call() throws Exception
		{
			Appointment apt = attachment.getAppointment();
			// Kept in a field because succeeded(), not call(), builds the dialog that uses it.
			title = "Book Appointment for "+apt.getPatientInfo().getFormalName();
			appointmentAssignment = FxmlBase.loadController( PatientAppointmentAssignment.class );
			appointmentAssignment.setEditorUpdateListener( this );
			appointmentAssignment.setCloseListener( this );
			appointmentAssignment.setData( null, apt);
			return null;
		}
		
		@Override
		protected void succeeded()
		{
			// The booking dialog is owned by the window that holds this options row.
			bookingDialog = new Dialog( getView().getScene().getWindow(), title );
      bookingDialog.getStyleClass().add( "cross-platform" );
      bookingDialog.setContent( appointmentAssignment.getView() );
			bookingDialog.setIconifiable( false );
			bookingDialog.setResizable( false );
			bookingDialog.show();
		}

		@Override
		public void updated( Object newApt, NotifyType type )
		{
			// Only UPDATE notifications lead to complaint editing; all other types are ignored.
			if( type != NotifyType.UPDATE) return;
			
			// Edit complaint and type
			ComplaintAndTypeEditor complaintAndType = FxmlBase.loadController( ComplaintAndTypeEditor.class );
			// The updated object is cast to AppointmentOpen, so any other type throws
			// ClassCastException here.
			complaintAndType.setData( ((AppointmentOpen) newApt).getAppointment() );
			Dialog complaintDialog = new Dialog( getView().getScene().getWindow(), null );
			complaintDialog.getStyleClass().add( "cross-platform" );
			complaintDialog.getStylesheets().add( "/styles/base.css" );
			complaintDialog.setContent( complaintAndType.getView() );
			complaintDialog.setTitle( complaintAndType.getTitle() );
			complaintDialog.setIconifiable( false );
			complaintDialog.setResizable( true );
			// Closing the editor hides the dialog, which lets the loop below go on to the
			// unsaved-changes check.
			complaintAndType.setCloseListener( CEL -> complaintDialog.hide() );
			Action result = DialogAction.OK;
			// Each pass resets result to OK. A dirty editor asks yes/no/cancel: YES saves, NO
			// reports the discard, and CANCEL reopens the dialog, so only CANCEL repeats the loop.
			do
			{
				result = DialogAction.OK;
				complaintDialog.show();
				if( complaintAndType.isDirty() )
				{
					result = DialogWrapper.showWarningDialog( getView().getScene().getWindow(), null, "Save Appointment Information Changes ?", "Unsaved Appointment Information !", DialogWrapper.YES_NO_CANCEL );
					if (result == DialogAction.YES) complaintAndType.save();
					else if( result != DialogAction.CANCEL )
						StatusBar.setText( "Appointment Info changes discarded." );
				}
			} while( result == DialogAction.CANCEL );
			// Clears the editor's data once the user has saved or discarded.
			complaintAndType.setData(null);
		}

		@Override
		public void closeView( IView<?> vu )
		{
			// Listeners are detached before hiding, so the editor calls nothing more on this
			// finished task.
			appointmentAssignment.setEditorUpdateListener( null );
			appointmentAssignment.setCloseListener( null );
			bookingDialog.hide();
		}
		
		@Override
		protected void failed()
		{
			// A failure is only printed, and no booking dialog appears.
			getException().printStackTrace();
		}
	}
	
	
	private final HBox rootNode = new HBox( 6.0 );
	private final ToggleButton	pinToPatient = new ToggleButton( null, IconManager.getIconFor( IconManager.IconType.PIN ) );
	private final Tooltip pinTip = new Tooltip();
	private MessageAttachment	attachment;
	private MessageInterface	message;
	private final User currentUser;
	
	public IvoryMessageOptions( User pcUser)
	{
		currentUser = pcUser;
		pinToPatient.setId( "message-option" );
		pinToPatient.getStyleClass().addAll( "agenda-item-button", "label-plain" );
		// Tying managed to visible means the hidden pin button takes up no room in the row.
		pinToPatient.managedProperty().bind( pinToPatient.visibleProperty() );
		pinToPatient.setOnAction( this::handleShowHideMessage );
		pinToPatient.setTooltip( pinTip );
		
		// The tooltip text follows the toggle's selected state, so it always describes what the
		// next click does.
		pinTip.textProperty().bind( new When(pinToPatient.selectedProperty())
		.then( "Message is listed in linked appointment. (Click to hide)" )
		.otherwise( "Message is not listed in patient's file. (Click to show)" ) );
		
		Button	assignApt = new Button( null, new ImageView("/icons/user-add.png") );
		// The assign button shows exactly when the pin button is hidden, so only one of the two
		// appears.
		assignApt.visibleProperty().bind( pinToPatient.visibleProperty().not() );
		assignApt.setTooltip( new Tooltip( "New Appointment for Patient"));
		assignApt.getStyleClass().add( "agenda-item-button" );
		assignApt.setOnAction( this::handleAssignAppointment );
		
		Button open = new Button( null, IconManager.getIconFor( IconManager.IconType.PATIENT_FILE ) );
		open.setTooltip( new Tooltip( "Open linked Appointment"));
		open.getStyleClass().add( "agenda-item-button" );
		open.setOnAction( this::handleOpenAppointment );
		rootNode.getChildren().addAll( assignApt, pinToPatient, open );
	}

	private void handleAssignAppointment( ActionEvent AE )
	{
		if( attachment == null ) return;
		// Each click starts a new thread with its own task.
		new Thread( new AppointmentAssignmentTask() ).start();
	}

	private void handleOpenAppointment( ActionEvent AE )
	{
		if( attachment != null ) notifySelectionListeners(attachment.getAppointment());
	}

	private void handleShowHideMessage( ActionEvent AE )
	{
		// Relies on setData having given a non-null message. After the click the pinned flag
		// matches the toggle's new state.
		message.setPinned( pinToPatient.isSelected() );
	}


	@Override
	public void setData( MessageInterface data )
	{
		// Only the first attachment counts. A null message or an empty list leaves attachment
		// null, and then the assign and open buttons do nothing.
		attachment = (data != null && data.getAttachments().size() > 0 ) ? data.getAttachments().get(0) : null;
		// Visible only if there is a user and a message, and the user is a doctor or sent the
		// message. For example, a non-doctor viewing someone else's message gets no pin button and
		// sees the assign button instead.
		pinToPatient.setVisible( currentUser != null && data != null && (currentUser.isDoctor( ) || data.getFromUserID( ).equals( currentUser.getId( ) )) );
		pinToPatient.setSelected( data != null && data.isPinned() );
		message = data;
	}

	@Override
	public String getTitle()
	{
		return null;
	}

	@Override
	public Node getView()
	{
		return rootNode;
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// Drops the message references so a disposed view no longer acts on them.
		attachment = null;
		message = null;
	}
}
