/*
 * Runs the editor for an eye clinical activity, which is split across three nested FXML
 * sub-controllers that share one inherited set of fields. initialize installs a key filter that
 * maps function keys to inherited field helpers, then queues the popup setup and the help bar on
 * the FX thread. setData loads the activity and then either starts language selection or prefills
 * an empty record, and it configures or hides check boxes depending on whether the editor is
 * editable. save persists the activity, writes a newly chosen language to the appointment and
 * appends the check-box results to the appointment summary.
 */
package quasalor.admedfx.activities.eye;

import java.util.List;

import javafx.application.Platform;
import javafx.event.EventTarget;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import quasalor.admedfx.activities.ActivityEditorAbstract;
import quasalor.admedfx.tables.Activity;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentAdmin;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.IconManager;
import quasalor.javafx.editors.IEditor;

import others.hansolo.enzo.Notifier;

public class Clinical extends ActivityEditorAbstract
{
	/**
	 * These are injected by FXML from the included sections, following the JavaFX convention of
	 * fx:id plus "Controller".
	 */
	@FXML private ClinicalAnterior anteriorController;
	@FXML private ClinicalPosterior posteriorController;
	@FXML private ClinicalOrbitAdnexa orbitAdnexaController;

	@FXML private Button languageBut;
	@FXML private Button refreshBut;
	@FXML private BorderPane buttonPane;

	/** Initialises this panel. */
	@Override
	@FXML
	protected void initialize()
	{
		// Starts with the inherited chkBoxFields collection empty.
		chkBoxFields.clear();
		// The binding keeps the language button shown only while the editor is editable, and it
		// follows later changes.
		languageBut.visibleProperty().bind(editableProperty());
		languageBut.setGraphic(IconManager.getIconFor(IconManager.IconType.TEXT));
		refreshBut.setGraphic(IconManager.getIconFor(IconManager.IconType.REFRESH));

		// An event filter on the root sees keys before the focused field does, so consuming an
		// event keeps the field from handling it.
		rootNode.addEventFilter(KeyEvent.KEY_PRESSED, event ->
		{
			if (isEditable())
			{
				switch (event.getCode())
				{
						case TAB : // in a TextArea, Tab moves focus to the next field via Ctrl+Tab

							// A TextArea would insert a tab character, so a synthesized Ctrl+Tab
							// moves focus instead. The shortcut check lets that synthesized
							// Ctrl+Tab pass through rather than being replaced again, where Ctrl
							// is the shortcut key.
							if (event.getTarget() instanceof TextArea && !event.isShortcutDown())
							{
								eventRobot.keyPress(KeyCode.CONTROL);
								eventRobot.keyPress(KeyCode.TAB);
								eventRobot.keyRelease(KeyCode.TAB);
								eventRobot.keyRelease(KeyCode.CONTROL);
								event.consume();
							}
							break;

						case F3 : // Quick Field Values : F3 key

							quickFieldValues(event.getTarget());
							event.consume();
							break;

						case F4 : // Copy Across Field : F4 key

							copyValueFrom(event.getTarget());
							event.consume();
							break;

						case F6 : // Previous Field Values : F6 key

							previousFieldValue(event.getTarget());
							event.consume();
							break;

						case F7 : // Normal Field Values : F7 key

							loadDefaultValues(event.getTarget());
							event.consume();
							break;

						case F8 : // load Previous Activity Values : F8 key

							previousActivityValues(event.getTarget());
							event.consume();
							break;

						case F9 : // accept Value : F9 key

							final EventTarget target = event.getTarget();

							// F9 in either time field first accepts its partner field with false,
							// and then accepts the target itself with true.
							if (target == anteriorController.timeL)
							{
								acceptValue(anteriorController.timeR, false);
							}
							else if (target == anteriorController.timeR)
							{
								acceptValue(anteriorController.timeL, false);
							}
							acceptValue(target, true);
							event.consume();
							break;

						default :
							break;
				}
			}
			else if (event.getCode() == KeyCode.F6) // Previous Field Values : F6 key
			{
				previousFieldValue(event.getTarget());
			}
		});

		// Queued on the FX thread, so this runs after initialize returns. The help bar's
		// visibility binding is set up here too.
		Platform.runLater(() ->
		{
			configurePreviousActivitiesPopup();
			configurePreviousFieldValuePopup(375);
			configureQuickValuesPopup();
			showHelpBar();
		});
	}

	@Override
	public void setData(final Activity clinical)
	{
		// The base class must load the activity first, because the code below reads activityData
		// and fields.
		super.setData(clinical);

		// The first call with no language chosen defers everything to initLanguage, which prefills
		// an empty record itself. Later calls prefill here directly, and only when the record is
		// empty.
		if (valueLanguage == null)
		{
			initLanguage();
		}
		else if (clinical.isEmpty())
		{
			prePopulateNewClinical();
		}

		if (isEditable())
		{
			anteriorController.configureCheckBoxes(fields);
			orbitAdnexaController.configureCheckBoxes(fields);
			posteriorController.configureCheckBoxes(fields);
		}
		else
		{
			anteriorController.setCheckBoxesVisible(false);
			orbitAdnexaController.setCheckBoxesVisible(false);
			posteriorController.setCheckBoxesVisible(false);
		}
	}

	private void initLanguage()
	{
		if (valueLanguage == null)
		{
			// The work is skipped if the view is not in a scene when the delayed task runs.
			DelayedFx.runLater(500, () ->
			{
				if (getView().getScene() != null)
				{
					// tryAcquire does not wait: if busyLock is held, this pass is skipped. The
					// lock is released in finally only after it was acquired.
					if (busyLock.tryAcquire())
					{
						try
						{
							handleLanguageAction();

							// The prefill runs only after handleLanguageAction, and only for a
							// record that is still empty.
							if (activityData.isEmpty())
							{
								prePopulateNewClinical();
							}
							anteriorController.firstField.requestFocus();
						}
						catch (Exception EX)
						{
							EX.printStackTrace();
						}
						finally
						{
							busyLock.release();
						}
					}
				}
			});
		}
	}

	private void prePopulateNewClinical()
	{
		final List<Activity> prevList = activityData.getAppointment().getPatientInfo().getPreviousActivities(activityData);

		// The list holds the current activity at index 0. For example, with a list of [current,
		// last], the size is 2 and index 1 gives the last activity.
		if (prevList.size() < 2) // no earlier activity, so use system defaults
		{
			// The typed local makes the null argument an EventTarget.
			final EventTarget nullEventTarget = null;

			loadDefaultValues(nullEventTarget);
			Notifier.INSTANCE.notifyInfo("Clinical", "Default values have been loaded.");
		}
		else
		{
			final Activity lastAct = prevList.get(1); // get the one before 'now'

			// anteriorController::clearIOPFields is passed to copyData as a callback. The notice
			// pairs the current exam type with the earlier appointment's date.
			copyData(lastAct, anteriorController::clearIOPFields);
			final String actTypeAndDate = new StringBuilder(String.valueOf(activityData.getExamType())).append(" ")
					.append(lastAct.getAppointmentDate()).toString();
			Notifier.INSTANCE.notifyInfo("Clinical", new StringBuilder("Values loaded from ").append(actTypeAndDate).toString());
		}
	}

	/** Show the Help bar. */
	private void showHelpBar()
	{
		// Uses 24 spacing between labels and 8 bottom padding.
		final HBox box = new HBox(24);

		box.setPadding(new Insets(0, 0, 8, 0));
		box.setAlignment(Pos.CENTER);
		box.getChildren()
				.addAll(buildLabel("F3 - Quick Value", "Press F3 in a Field to choose or build a phrase."),
						buildLabel("F4 - Copy Across", "Press F4 in a Field to copy its contents across to its matching Field."),
						buildLabel("F6 - Previous Values", "Press F6 in a Field to see a list of relevant previous values for this Patient."),
						buildLabel("F7 - Normal Values", "Press F7 anywhere to fill any empty Fields with Normal values."),
						buildLabel("F8 - Previous Results", "Press F8 anywhere to fill any empty Fields with previous Results for this Patient."),
						buildLabel("F9 - Accept Value", "Press F9 in a Field to accept / confirm its value."));
		buttonPane.setTop(box);

		// Hidden while read-only. doDispose unbinds this property through buttonPane's top node.
		box.visibleProperty().bind(editableProperty());

	}

	private Label buildLabel(final String text, final String tip)
	{
		final Label f_lbl = new Label(text);

		f_lbl.getStyleClass().add("label-plain");
		f_lbl.setTooltip(new Tooltip(tip));

		return f_lbl;
	}

	@Override
	public String getTitle()
	{
		return "Clinical";
	}

	/** returns true if the data in this panel has been changed. */
	@Override
	public boolean isDirty()
	{
		// The panel is dirty if the base editor or any of the three sub-controllers is dirty.
		if (!super.isDirty() && !anteriorController.isDirty() && !orbitAdnexaController.isDirty() && !posteriorController.isDirty())
		{
			return false;
		}
		return true;
	}

	/** Save changes. */
	@Override
	public IEditor.EditorSaveResult save()
	{
		final IEditor.EditorSaveResult saveResult = super.save();

		// The language is written to the appointment only after a SAVED result, and only once,
		// because the flag is reset.
		if (isNewLanguage && (saveResult == IEditor.EditorSaveResult.SAVED))
		{
			isNewLanguage = false;

			final Appointment apt = activityData.getAppointment();

			apt.setLanguage(valueLanguage.getName());
			apt.save();
		}

		// The summary is updated on any result other than ERROR.
		if (saveResult != IEditor.EditorSaveResult.ERROR)
		{
			updateSummary();
		}

		return saveResult;
	}

	/** Append the check box results to the appointment summary. */
	private void updateSummary()
	{
		String summary = "";
		// The results are joined in the order anterior, orbit/adnexa, posterior.
		summary = new StringBuilder(String.valueOf(summary)).append(anteriorController.getCheckBoxResults(valueLanguage, fields)).toString();
		summary = new StringBuilder(String.valueOf(summary)).append(orbitAdnexaController.getCheckBoxResults(valueLanguage, fields)).toString();
		summary = new StringBuilder(String.valueOf(summary)).append(posteriorController.getCheckBoxResults(valueLanguage, fields)).toString();

		if (!summary.isEmpty())
		{
			final AppointmentAdmin admin = activityData.getAppointment().getAdmin();
			// The new results are appended to the existing summary, never replacing it.
			summary = new StringBuilder(String.valueOf(admin.summaryProperty().get())).append(summary).toString();

			admin.summaryProperty().set(summary);
			// While the admin record is being edited, only its property is updated and nothing is
			// saved.
			if (!admin.isEditing())
			{
				admin.setSummary(summary);
				admin.save();
			}
		}
	}

	@Override
	public void doDispose()
	{
		// Handlers are cleared and the binding is removed before the sub-controllers and the base
		// class are disposed.
		refreshBut.setOnAction(null);
		languageBut.setOnAction(null);

		final Node top = buttonPane.getTop();

		if (top != null)
		{
			top.visibleProperty().unbind();
		}

		orbitAdnexaController.dispose();
		posteriorController.dispose();
		anteriorController.dispose();

		super.doDispose();
	}
}
