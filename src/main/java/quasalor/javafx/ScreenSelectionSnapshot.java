package quasalor.javafx;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * ScreenSelectionSnapshot provides a screen snapshot which allows you
 * to select an area of the screen to grab. Use the BufferedImage from
 * the imageSnappedProperty, or the resulting FX image from getFxImage,
 * once the selection has been made.
 * 
 * <br><br>An example button click would look like:
 * <code><pre>
 * ScreenSelectionSnapshot ssSnap = new ScreenSelectionSnapshot();
 * ssSnap.imageSnappedProperty().addListener((ob, ov, nv) -> useImage(ssSnap.getFxImage()));
 * ssSnap.takeSnapshot(primaryStage);
 * </pre></code>
 *
 */

public class ScreenSelectionSnapshot extends Application {
	
	private Stage primary;
	/**
	 * One overlay stage per screen, all closed together on release or on the final escape.
	 */
	private final List<Stage> stageList = new ArrayList<>();
	private double selectionStartX, selectionStartY;
	/**
	 * Null whenever no selection is in progress; drag and release events are ignored while it is
	 * null.
	 */
	private Rectangle selectionRectangle;
	private final ObjectProperty<BufferedImage> imageProp = new SimpleObjectProperty<>();
	
	// you can use the properties result, or the follow method "getFxImage"	
	public ObjectProperty<BufferedImage> imageSnappedProperty() { return imageProp; }
	
	public Image getFxImage() {
		// A new FX image is made on each call, so call it only after a snapshot has set the
		// property.
		return SwingFXUtils.toFXImage(imageProp.get(), null);
	}
	
	public void takeSnapshot(Window primaryStage) {
		// The window must be a Stage; it stays iconified until a selection is released or the
		// second escape.
		primary = (Stage)primaryStage;
		primary.setIconified(true);
		// One overlay per screen lets the selection start on any monitor, but a rectangle cannot
		// cross between screens.
		Screen.getScreens().forEach(this::setupStageForEachScreen);
	}	
	
	private void setupStageForEachScreen(Screen scrn) {
		// Visual bounds leave out areas such as task bars, so those areas are not covered by the
		// overlay.
		Rectangle2D scrnBounds = scrn.getVisualBounds();
		AnchorPane selectionPane = new AnchorPane();
		selectionPane.setPrefSize(scrnBounds.getWidth(), scrnBounds.getHeight());
		selectionPane.setOnMousePressed(
				(event) -> selectionStart( event )
		);
		selectionPane.setOnMouseDragged((event) -> selectionDrag( event ) );
		selectionPane.setOnMouseReleased((event) -> selectionEnd( event ) );
		
		// for each stage add a scene with a pane, that takes full control of mouse and sets cross-hair cursor
		Scene scrnScene = new Scene(selectionPane, scrnBounds.getWidth(), scrnBounds.getHeight());
		scrnScene.addEventHandler(KeyEvent.KEY_PRESSED, (event) -> selectionCancel( event ));
		scrnScene.setCursor(Cursor.CROSSHAIR);	
		Stage scrnStage = new Stage(StageStyle.TRANSPARENT);
		scrnStage.setX(scrnBounds.getMinX());
		scrnStage.setY(scrnBounds.getMinY());
		scrnStage.setHeight(scrnBounds.getHeight());
		scrnStage.setWidth(scrnBounds.getWidth());
		// Partial opacity dims each screen while still showing what lies beneath for the user to
		// select.
		scrnStage.setOpacity(.33);
		scrnStage.setScene(scrnScene);
		scrnStage.show();
		stageList.add(scrnStage);

	}

	private void selectionStart(MouseEvent ME) {
		// start a rectangle selection with initial height and width
		selectionStartX = ME.getSceneX();
		selectionStartY = ME.getSceneY();
		// A 10 by 10 start size makes the rectangle visible at once; a click with no drag captures
		// that area.
		selectionRectangle = new Rectangle(selectionStartX, selectionStartY, 10, 10);
		selectionRectangle.setFill(Color.CORNFLOWERBLUE);
		Pane source = (Pane)ME.getSource();
		source.getChildren().add(selectionRectangle);	
		ME.consume();
	}
	
	private void selectionDrag(MouseEvent ME) {
		// extend selection as mouse drags across screen
		if(selectionRectangle==null) return; // ignore any messages not from our press
		// A negative height means dragging upward, so the top moves to the pointer, e.g. start y
		// 100 and pointer 60 gives y 60, height 40. Width is handled the same way.
		double height = ME.getSceneY() - selectionStartY;
		if(height < 0) {
			selectionRectangle.setY(ME.getSceneY());
			height = Math.abs(height);
		} else {
			selectionRectangle.setY(selectionStartY);
		}
		selectionRectangle.setHeight(height);
		double width = ME.getSceneX() - selectionStartX;
		if(width < 0) {
			selectionRectangle.setX(ME.getSceneX());
			width = Math.abs(width);
		} else {
			selectionRectangle.setX(selectionStartX);
		}
		selectionRectangle.setWidth(width);
		ME.consume();
	}
	
	private void selectionEnd(MouseEvent ME) {
		// save image of current selection of one of the screens, then close stages and return
		if(selectionRectangle==null) return; // ignore any messages not from our press
		// Scene coordinates are relative to each overlay stage, so they are converted to screen
		// coordinates for the Robot.
		Bounds r = selectionRectangle.localToScreen(selectionRectangle.getBoundsInLocal());	
		// Overlays are closed before capture so the dimmed layer is not part of the image; a nested
		// event loop waits until they have left the screen and what they covered is painted again.
		stageList.forEach( s -> s.close() );
		stageList.clear();
		PauseTransition overlaysGone = new PauseTransition(Duration.millis(300));
		overlaysGone.setOnFinished(event -> Platform.exitNestedEventLoop(overlaysGone, null));
		overlaysGone.play();
		Platform.enterNestedEventLoop(overlaysGone);
		try {
			// The int casts truncate fractional screen coordinates and sizes.
			BufferedImage snapShot = new Robot().createScreenCapture(new java.awt.Rectangle(
					(int)r.getMinX(), (int)r.getMinY(), // upper left x y
					(int)r.getWidth(), (int)r.getHeight()    // region width height
			));
			imageProp.set(snapShot);
		} catch (AWTException | IllegalArgumentException EX) {
			// On failure no image is set and listeners are not notified, but the main window is
			// still restored.
			EX.printStackTrace();
		}
		primary.setIconified(false);
		// Cleared so stray drag or release events do nothing until the next press.
		selectionRectangle = null;
	}
	
	private void selectionCancel(KeyEvent KV) {
		if(KV.getCode()==KeyCode.ESCAPE) {
			// first escape removes the selection, a further escape closes the selection screens
			if(selectionRectangle != null) {
				((Pane)selectionRectangle.getParent()).getChildren().remove(selectionRectangle);
				selectionRectangle = null;
			} else {
				stageList.forEach( s -> s.close() );
				stageList.clear();
				primary.setIconified(false);
			}
		}
	}

	@Override
	public void start(Stage primaryStage) {
		Button button = new Button("Select Area for Snapshot");		
		// pass a reference to the primary stage,
		// this will be minimized while users selects area 
		button.setOnAction((AE) -> {
			takeSnapshot(primaryStage);
		});
		
		StackPane root = new StackPane();
		root.getChildren().add(button);
		
		Scene scene = new Scene(root, 800, 600);
		
		primaryStage.setTitle("JavaFX Snapshot Utility");
		primaryStage.setScene(scene);
		primaryStage.centerOnScreen();
		primaryStage.show();
		
		// Every capture is a new BufferedImage, so this listener fires on each completed snapshot.
		imageProp.addListener((ob, ov, nv) -> {
			button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			button.setGraphic(new ImageView(getFxImage()));
		});
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		launch(args);
	}	
}
