/*
 * Builds the Actions panel. A background task loads the activity types flagged for adding, then on
 * the JavaFX thread turns them into buttons, or into one split menu when there are more than two,
 * followed by a button for each built-in create activity. A click turns the control's user data
 * into a new, empty ActivityWrapper and sends it to the single listener currently registered. The
 * panel also listens for which view is selected and stays disabled until that view can take new
 * activities.
 */
package quasalor.admedfx.consultation;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import quasalor.admedfx.tables.ActivityType;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.viewers.SelectionViewAbstract;
import quasalor.javafx.viewers.ViewSelectionListener;

public class AddActivity extends SelectionViewAbstract<ViewSelectionListener<ActivityWrapper<?>>,ActivityWrapper<?>>
                         implements ViewSelectionListener<ViewSelectionListener<ActivityWrapper<?>>>, EventHandler<ActionEvent>
{
	@FXML private Node rootNode;
	@FXML private GridPane buttonPane;

	private ViewSelectionListener<ActivityWrapper<?>> prevListener;

	private class CreateButtonsTask extends Task<List<ActivityType>>
	{
		private SplitMenuButton splitMenu;
	    private int row;

		private CreateButtonsTask()
		{
			// Rows continue after the controls already in the pane, and each placement
			// pre-increments row, so with 1 existing child the first added control gets row 2.
			this.row = buttonPane.getChildren().size();
		}

		@Override
		protected List<ActivityType> call()
		{
			// This runs on the background thread, keeping the query off the JavaFX thread. If it
			// throws, succeeded never runs and no buttons appear.
			return VisionsMap.getActivityTypes(true).stream().filter(act -> act.isAddActivity()).
			                  collect(Collectors.toList());
		}

		/**
		 * Task calls this on the JavaFX application thread, so the pane may be changed here.
		 */
		protected void succeeded()
		{
			if (getValue().size() > 2) this.createActivitySplitButton();

			for (ActivityType plugin : getValue())
			{
				String actName = plugin.getName();
				Object actionType = ActivityEnum.getActivityEnumFor(plugin).orElse(null);
				// An activity type with no ActivityEnum carries its name as user data, which
				// handle turns into an ACTIVITY_EDITOR wrapper with that label.
				if (actionType == null) actionType = actName;
				if (splitMenu == null)
				{
					this.createButton(actName, actionType, null);
				}
				else
				{
					MenuItem menuBut = new MenuItem(actName);
					menuBut.setOnAction(AddActivity.this);
					splitMenu.getItems().add(menuBut);
					menuBut.setUserData(actionType);
				}
			}

			for (ActivityEnum actionType : ActivityEnum.getCreateActivities())
			{
				this.createButton(actionType.getName(), actionType, actionType.disabledProperty());
			}

			RowConstraints bufferRow = new RowConstraints();
			bufferRow.setVgrow(Priority.SOMETIMES);
			// The final row grows SOMETIMES, so spare height collects below the buttons.
			buttonPane.getRowConstraints().add(bufferRow);
		}

		private void createActivitySplitButton()
		{
			this.splitMenu = new SplitMenuButton();
			this.splitMenu.setText("   Add Activity");  //$NON-NLS-1$
			this.splitMenu.setOnAction(event -> splitMenu.show());
			this.splitMenu.setOnMouseEntered(event -> splitMenu.show());
			this.splitMenu.setAlignment(Pos.CENTER);
			this.splitMenu.setPopupSide(Side.RIGHT);
			this.splitMenu.setPrefSize(180.0, 60.0);
			GridPane.setRowIndex(this.splitMenu, ++this.row);
			buttonPane.getRowConstraints().add(new RowConstraints());
			buttonPane.getChildren().add(this.splitMenu);
		}

		private void createButton(String name, Object activity, BooleanProperty disabledProp)
		{
			Button actionBut = new Button();
			if (disabledProp != null) actionBut.disableProperty().bind(disabledProp);
			actionBut.setOnAction(AddActivity.this);
			actionBut.setUserData(activity);
			actionBut.setPrefSize(180.0, 60.0);
			actionBut.setText(name);
			GridPane.setRowIndex(actionBut, ++this.row);
			buttonPane.getRowConstraints().add(new RowConstraints());
			buttonPane.getChildren().add(actionBut);
		}

	}	// end CreateButtonsTask class

	@FXML protected void initialize()
	{
		// The panel stays disabled until setData receives a listener. The daemon thread does not
		// keep the JVM running, and its minimum priority keeps it from competing with the UI.
		this.rootNode.setDisable(true);

		Thread taskThread = new Thread(new CreateButtonsTask());
		taskThread.setName("AddActivity.CreateButtonsTask");  //$NON-NLS-1$
		taskThread.setPriority(Thread.MIN_PRIORITY);
		taskThread.setDaemon(true);
		taskThread.start();
	}

	@Override
	public void setData( ViewSelectionListener<ActivityWrapper<?>> data )
	{
		// Only the latest listener stays registered, so each click notifies one target.
		super.removeSelectionListener(this.prevListener);
		if (data != null)
		{
			super.addSelectionListener(data);
			this.rootNode.setDisable(false);
		}
		else this.rootNode.setDisable(true);
		this.prevListener = data;
	}

	@Override
	public void handle( ActionEvent event )
	{
		Object data = event.getSource();
		// Buttons are Nodes but MenuItems are not, so both kinds of source are checked for user
		// data.
		if (data instanceof Node)
		{
			data = ((Node)data).getUserData();
		}
		else if (data instanceof MenuItem)
		{
			data = ((MenuItem)data).getUserData();
		}

		ActivityWrapper<?> wrapper;
		if (data instanceof ActivityEnum)
		{
			// With no item and no appointment, this wrapper's formatted date is the empty string.
			wrapper = new ActivityWrapper<Object>(null, null, (ActivityEnum)data);
		}
		else
		{
			wrapper = new ActivityWrapper<Object>(null, null, ActivityEnum.ACTIVITY_EDITOR);
			wrapper.setLabel(data.toString());
		}
		super.notifySelectionListeners(wrapper);
	}

	@Override
	public String getTitle()
	{
		return "Actions";  //$NON-NLS-1$
	}

	@Override
	public Node getView()
	{
		return this.rootNode;
	}

	@Override
	public void selectionChanged( ViewSelectionListener<ActivityWrapper<?>> newSelection )
	{
		if (newSelection instanceof ConsultationView)
		{
			Appointment apt = ((ConsultationView)newSelection).getData();
			// A consultation view without an appointment or appointment date counts as no
			// selection, which disables the panel.
			if ((apt == null) || (apt.getAppointmentDate() == null)) newSelection = null;
		}
		this.setData(newSelection);
	}

}	// end AddActivity class
