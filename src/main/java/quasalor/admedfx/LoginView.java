/*
 * Builds a login form in a grid and checks the typed name and password against users looked up by
 * name. A valid login without a change request passes the user to the selection listeners. If the
 * change box is ticked or the user has no password, the grid gains two new-password fields drawn
 * over the first two rows. Later OK presses then check the new password's shape and match before
 * changing it. A failed login disables both buttons for three seconds, and Cancel may exit the
 * application. The terms link shows bundled text in a popup.
 */
package quasalor.admedfx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.TilePane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.viewers.SelectionViewAbstract;

class LoginView extends SelectionViewAbstract<Void,User>
{
	private GridPane passBox = new GridPane();
	/**
	 * Both are set by the OK handler and read by the Cancel handler.
	 */
	private boolean hasNoPassword;
	private User pcUser;

	@SuppressWarnings( "hiding" )
	LoginView()
	{
		Button okBut = new Button("OK");
		Button exitBut = new Button("Cancel");

		TilePane buttonBox = new TilePane( 24.0, 0.0 );
		buttonBox.setPadding( new Insets( 3, 0, 0, 0 ) );
		buttonBox.getChildren().addAll( okBut, exitBut );
		buttonBox.setAlignment( Pos.CENTER );

		TextField userField = new TextField("Demo") ;
		PasswordField passField = new PasswordField();

		userField.setOnAction( event -> passField.requestFocus() );
		passField.setOnAction( event -> okBut.fire() );

		// The demo flag decides which field is prefilled; a known current user's first name then
		// replaces the username.
		if( Settings.isNotDemo ) userField.clear();
		else passField.setText( "password" );
		User currentUser = VisionsMap.getCurrentUser();
		if( currentUser != null ) userField.setText( currentUser.getFirstname() );

		CheckBox changePassword = new CheckBox();
		changePassword.setFocusTraversable( false );
		changePassword.getStyleClass().add( "faint-check" );

		// The checkbox sits inside a label, and its text appears only while the mouse is over it.
		Label changeLbl = new Label( "", changePassword );
		changeLbl.setContentDisplay( ContentDisplay.RIGHT );
		changeLbl.setStyle( "-fx-font-weight: normal; -fx-text-fill: grey; -fx-background-color: white;" );
		changeLbl.setOnMouseEntered( event -> changeLbl.setText( " Change Password  " ) );
		changeLbl.setOnMouseExited( event -> changeLbl.setText( "" ) );

		GridPane.setMargin( changeLbl, new Insets( 0, 5, 0, 0 ) ) ;
		GridPane.setHalignment( changeLbl, HPos.RIGHT );
		Hyperlink license = new Hyperlink( "By signing in you agree to iVory's terms of use." );
		
		license.setFont( Font.font( license.getFont().getName(), 10 ) );
		GridPane.setHalignment( license, HPos.CENTER );
		license.setOnAction( this::showTermsOfUse );
		license.setFocusTraversable( false );
		license.setTextFill( Color.BLUE );
		
		passBox.setPadding( new Insets( 12, 24, 0, 24) );
		passBox.getColumnConstraints().addAll( new ColumnConstraints(), new ColumnConstraints( 144 ) );
		passBox.setHgap( 6 );
		passBox.setVgap( 6 );
		passBox.setAlignment( Pos.CENTER );
		passBox.setPrefSize( 288, 110 );
		passBox.add( new Label( "Username:" ), 0, 0 );
		passBox.add( userField, 1, 0 );
		passBox.add( new Label( "Password:" ), 0, 1 );
		passBox.add( passField, 1, 1 );
		// Shares the password field's cell and is right-aligned, so the checkbox overlays the
		// right end of that field.
		passBox.add( changeLbl, 1, 1 );
		passBox.add( buttonBox, 0, 2, 2, 1 );
		passBox.add( license, 0, 3, 2, 1 );
		
		okBut.setMaxWidth( Double.MAX_VALUE );
		okBut.setOnAction(clicked ->
		{
			User checkUser = VisionsMap.getUser( userField.getText() );
			// A user without a password counts as authenticated and is then forced down the
			// change-password path.
			hasNoPassword = checkUser != null && !checkUser.hasPassword();
			if( checkUser != null &&
				 (checkUser.checkPassword( passField.getText() ) ||
					hasNoPassword) )
			{
				if( !changePassword.isSelected() && !hasNoPassword) // if no change password requested
					notifySelectionListeners( checkUser ); // authenticated and valid user
				else
				{
					ObservableList<Node> items = passBox.getChildren();
					int itemCnt = items.size( );
					pcUser = checkUser;
					
					// Seven children (two labels, two fields, change label, button box, link)
					// means this is the first pass. The new fields are added last, so later passes
					// find them at itemCnt-2 and itemCnt-1.
					if( itemCnt == 7 ) // if grid needs expansion
					{
						((Label) items.get( 0 )).setText( "New Password:" );
						((Label) items.get( 2 )).setText( " Type it again:" );
						// The new fields go into the same cells as the old ones. The old fields
						// are disabled so they keep their values, and the current password is used
						// for the change below.
						userField.setDisable( true );
						passField.setDisable( true );

						PasswordField newPass1 = new PasswordField();
						PasswordField newPass2 = new PasswordField();
						newPass1.setPromptText( "Must be 2 words with" );
						newPass2.setPromptText( "non letters in between" );
						newPass1.setOnAction( event -> newPass2.requestFocus() );
						newPass2.setOnAction( event -> okBut.fire() );
						passBox.setPadding( new Insets( 12, 20, 0, 20) );
						passBox.add( newPass1, 1, 0 );
						passBox.add( newPass2, 1, 1 );
						newPass1.requestFocus();
					}
					else
					{
						PasswordField newPass1 = (PasswordField) items.get( itemCnt-2 );
						PasswordField newPass2 = (PasswordField) items.get( itemCnt-1 );
						String newPassword = newPass1.getText( );
						// Splits once at the first run of non-word characters, underscores or
						// digits. For example, "blue7sky" gives ["blue","sky"] and passes,
						// "bluesky" gives one part, and "blue7" gives ["blue",""], which fails the
						// three-character rule.
						String[] parts = newPassword.split( "[\\W_\\d]+", 2 );

						if( parts.length != 2 )
						{
							newPass1.setPromptText( "Must be 2 words with" );
							newPass2.setPromptText( "any 0-9/!>+: between" );
						}
						else if( parts[0].length( )>=3 && parts[1].length( ) >= 3 )
						{
							if( !newPassword.equals( newPass2.getText( ) ) )
							{
								newPass1.setPromptText( "Please re-enter, as the" );
								newPass2.setPromptText( "entries don't match." );
							}
							else if( checkUser.changePassword( passField.getText(), newPassword ) )
								notifySelectionListeners( checkUser );
						}
						else
						{
							newPass1.setPromptText( "Each word must be" );
							newPass2.setPromptText( "3 or more characters" );
						}

						// Runs on every failed or successful pass, so the prompts carry the reason
						// for the next attempt.
						newPass1.clear();
						newPass2.clear();
						newPass1.requestFocus();
					}
				}
			}
			else
			{
				// Both buttons stay disabled for 3000 ms after a failed login, which slows
				// repeated guesses.
				okBut.setDisable( true );
				exitBut.setDisable( true );
				DelayedFx.runLater( 3000, ( ) -> {
					okBut.setDisable( false );
					exitBut.setDisable( false );
				} );
				passField.setPromptText( "Incorrect !" );
				passField.clear();
			}
		} );

		// Marked as the cancel button, so Escape also triggers it.
		exitBut.setCancelButton( true );
		exitBut.setOnAction( canceled ->
		{
			// The application exits when no login has succeeded yet or the user has no password.
			// Otherwise, with the change box ticked, the user goes on without changing the
			// password.
			if( pcUser == null ||
				 hasNoPassword )
			{
				// The wait cursor shows while the platform shuts down.
				getView().getScene( ).setCursor( Cursor.WAIT );
				Platform.exit( );
			}
			else if( changePassword.isSelected() ) notifySelectionListeners( pcUser );
		});
	}
	
	private void showTermsOfUse( ActionEvent AE )
	{
		InputStream in = getClass( ).getResourceAsStream( "/quasalor/admedfx/Terms.txt" );
		CheckedInputStream checkStream = new CheckedInputStream( in, new CRC32() );
		if( in == null ) return;
		
		// Reading through the checked stream makes the CRC cover every byte that is read.
		try(BufferedReader br = new BufferedReader( new InputStreamReader( checkStream )) )
		{
			StringBuilder sb = new StringBuilder( 2700 );
			String line;
			while( ( line = br.readLine() ) != null )
			{
				sb.append( line );
				// readLine drops line endings, so each line gets a newline again.
				sb.append( '\n' );
			}
			
			// terms are shown only if the text's checksum matches
			if( checkStream.getChecksum().getValue( ) == 1255178889L )
			{
				Label termsLabel = new Label( sb.toString() );
				termsLabel.setTextAlignment( TextAlignment.JUSTIFY );
				termsLabel.getStyleClass().add( "label-plain" );
				termsLabel.setPadding( new Insets( 48 ));
				termsLabel.setPrefWidth( 744 );
				termsLabel.setWrapText( true );
				
				ScrollPane scroll = new ScrollPane( termsLabel );
				scroll.setVbarPolicy( ScrollPane.ScrollBarPolicy.ALWAYS );
				scroll.setHbarPolicy( ScrollPane.ScrollBarPolicy.NEVER );
				scroll.setPrefHeight( 522 );

				DragableTitledPanePopup termsPopup = new DragableTitledPanePopup( "Terms & Conditions", scroll );
				// The popup is owned by the window of the link that was clicked.
				termsPopup.show( ( (Node) AE.getSource() ).getScene().getWindow() );
			}
		}
		catch( IOException EX )
		{
			EX.printStackTrace();
		}
	}

	@Override
	public void setData( Void data ) {}
	
	@Override
	public String getTitle()
	{
		return "Authentication";
	}

	@Override
	public Node getView()
	{
		return passBox;
	}
}
