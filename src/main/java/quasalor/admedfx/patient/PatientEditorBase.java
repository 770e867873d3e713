/*
 * Shared form logic for patient editors bound to FXML controls. Focus-loss listeners registered in
 * initialize fill dependent fields from what the user typed: the title sets gender and a default
 * language, the names fill empty initials, and the ID and DOB fields share one listener that
 * derives gender, date of birth and age. isDirty compares the form with a patient record. It puts
 * changed gender and language into dirtyMap, and it sets a changed medical scheme directly on the
 * record, using ptDbScheme and newScheme as set by subclasses.
 */
package quasalor.admedfx.patient;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;

import quasalor.admedfx.tables.Language;
import quasalor.admedfx.tables.PatientInterface;
import quasalor.admedfx.tables.PatientScheme;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.editors.AbstractDBObjectEditor;

import others.hansolo.enzo.Notifier;

/** A base editor for patients.
 *
 */
abstract class PatientEditorBase<T extends PatientInterface> extends AbstractDBObjectEditor<T> {
    @FXML TextField title, surname, names, initials;
    @FXML RadioButton maleRadio, femaleRadio;
    @FXML TextField idNo, dob, age, telCell;
    @FXML ComboBox<Language> language;
    @FXML TextField medScheme, medPlan, medOption, medAidNo;
    
    /**
     * Makes the two radio buttons mutually exclusive once initialize adds them; isDirty reads its
     * selected toggle to decide between M and F.
     */
    protected final ToggleGroup genderGrp = new ToggleGroup();
    /**
     * Marker instance: when newScheme is this exact object, isDirty sets the record's scheme to
     * null instead of storing it.
     */
    protected final PatientScheme CLEAR_SCHEME = new PatientScheme();
    /** The current medical scheme the patient is attached to. */
    protected PatientScheme ptDbScheme;
    /** The new scheme the patient is attached to, from GUI. */
    protected PatientScheme newScheme;
    
    /**
     * Each handler acts only when focus is lost (wasFocused true, isFocused false). One setDob
     * listener serves both idNo and dob, so leaving either field recomputes date of birth and age.
     */
    @Override protected void initialize() {
        title.focusedProperty().addListener((ChangeListener<Boolean>) (observable, wasFocused, isFocused)
                -> extractGender(observable, wasFocused, isFocused));
        names.focusedProperty().addListener((ChangeListener<Boolean>) (observable, wasFocused, isFocused)
                -> extractInitials(observable, wasFocused, isFocused));
        ChangeListener<Boolean> setDob = (observable, wasFocused, isFocused)
                -> extractDateOfBirth(observable, wasFocused, isFocused);
        idNo.focusedProperty().addListener(setDob);
        dob.focusedProperty().addListener(setDob);
        
        genderGrp.getToggles().add(femaleRadio);
        genderGrp.getToggles().add(maleRadio );

        language.setItems(FXCollections.observableList(VisionsMap.getLanguages()));
    }
    
     /** Decodes gender from the Title field.
     * 
     * @param observable unused
     * @param wasFocused flag if previously had focus
     * @param isFocused flag if new, now has focus.
     */
    private void extractGender(ObservableValue<? extends Boolean> observable, Boolean wasFocused, Boolean isFocused) {
        // Acts only on leaving a non-empty Title. The trimmed text is matched exactly and
        // case-sensitively, so "Mr" matches no case and leaves gender as it was, although the
        // language may still default to English.
        if (wasFocused && !isFocused && !title.getText().isEmpty()) {
            // Read before the switch so that a language already typed is never overwritten; the
            // default is English unless one of the Afrikaans titles matched.
            boolean setLang = language.getEditor().getText().isEmpty();
            String langStr="English";
            switch (title.getText().trim()) {
                case "MASTER":
                case "MR":
                    maleRadio.setSelected(true);
                    break;
                case "MNR":
                    langStr="Afrikaans";
                    maleRadio.setSelected(true);
                    break;
                case "MRS":
                case "MISS":
                case "MS":
                    femaleRadio.setSelected(true);
                    break;
                case "MEV": case "MEJ":
                    langStr="Afrikaans";
                    femaleRadio.setSelected(true);
                    break;
            }
            if (setLang) {
                language.setValue(new Language(langStr));
            }
        }
    }
    
    /** Fills initials field with first letters of other names field.
     * 
     * @param observable unused
     * @param wasFocused flag if previously had focus
     * @param isFocused flag if new, now has focus.
     */
    private void extractInitials(ObservableValue<? extends Boolean> observable, Boolean wasFocused, Boolean isFocused) {
        // Fills initials only when that field is empty, so initials the user typed are kept.
        // Trimming first avoids an empty leading token, so substring(0, 1) always has a character;
        // "John  Paul" splits on the run of spaces and gives "JP".
        if (wasFocused && !isFocused && initials.getText().isEmpty()) {
            String text = names.getText().trim();
            if (!text.isEmpty()) {
                for (String aName : text.split(" +")) {
                    initials.appendText(aName.substring(0, 1));
                }
            }
        }
    }

    /** Sets update field if ID / DOB data is determined.
     * 
     * @param observable unused
     * @param wasFocused flag if previously had focus
     * @param isFocused flag if new, now has focus.
     */
    protected void extractDateOfBirth(ObservableValue<? extends Boolean> observable, Boolean wasFocused, Boolean isFocused) {
        if (wasFocused && !isFocused) {
            Calendar today = Calendar.getInstance();
            String idDate = null;
            String idYrStr = null;
            
            String idStr = idNo.getText();
            // The first six ID characters are taken as a YYMMDD date. A seventh digit of 0-4
            // selects female and 5-9 selects male, while a non-digit leaves gender alone; e.g. ID
            // "8501155..." gives idDate "850115", year "85" and male.
            if (!idStr.isEmpty() && idStr.length() > 5) {
                idDate = idStr.substring(0, 6);
                idYrStr = idDate.substring(0, 2);
                if (idStr.length() > 6) {
                    int idGender = (idStr.charAt(6) - '0');
                    if (idGender >= 0 && idGender <= 4) { 
                        femaleRadio.setSelected(true);
                    }
                    if (idGender >= 5 && idGender <= 9) { 
                        maleRadio.setSelected(true);
                    }
                }
            }
            
            String dobStr = dob.getText();
            // The ID-derived date replaces the DOB only when the DOB is empty or carries the
            // "check" style; otherwise the typed DOB is kept and only reformatted below.
            if (!dobStr.isEmpty() && !dob.getStyleClass().contains("check")) {
                // a valid DOB was already entered, keep it.
            } else if (idDate != null) {
                boolean idDigits = idDate.matches("\\d{6}");
                // A non-digit date gets year 0 here but is then rejected by the digit check below.
                int idYear = idDigits ? Integer.parseInt(idYrStr) : 0;
                // Two-digit pivot: years above the current year minus 2000 go to the 1900s and the
                // rest to the 2000s; e.g. with a pivot of 20, "85" gives 1985 and "15" gives 2015.
                idYear += (idYear > today.get(Calendar.YEAR) - 2000 ) ? 1900 : 2000;
                String month = idDate.substring(2, 4);
                String day = idDate.substring(4, 6);
                // Only digits and upper bounds are checked here. On failure the ID is flagged and
                // focus sent back, and the DOB is not touched.
                if (idDigits && Integer.parseInt(month) < 13 && Integer.parseInt(day) < 32) {
                    idNo.setTooltip(null);
                    idNo.getStyleClass().remove("check");
                    // Built as yyyyMMdd, e.g. "19850115", which the eight-character branch below
                    // parses.
                    dobStr = "" + idYear + month + day ;
                    dob.setText(dobStr);
                } else {
                    idNo.setTooltip(new Tooltip ("Faulty ID, please correct !"));
                    idNo.getStyleClass().add("check");
                    idNo.requestFocus();
                    // Returning here skips the DOB formatting and leaves age unchanged.
                    return;
                }
            }
            
            // logic to process DOB, and make sure in correct order.
            dob.setTooltip(null);
            dob.getStyleClass().removeAll("check");
            // An eight-character DOB is first parsed leniently as ddMMyyyy. If the year comes out
            // before 1900 the text is reparsed strictly as yyyyMMdd, so "19850115" becomes 15
            // January 1985. Otherwise a round-trip format check rejects rolled-over input such as
            // "32012000". The date is then shown as yyyy-MM-dd.
            if (dobStr.length() == 8) {
                try {
                    idYrStr = dobStr.substring(4, 8);
                    DateFormat testDate = new SimpleDateFormat ("ddMMyyyy");
                     Calendar birthCal = Calendar.getInstance();
                    birthCal.setTime(testDate.parse(dobStr));
                    if (birthCal.get(Calendar.YEAR) < 1900) {
                        idYrStr = dobStr.substring(0, 4);
                        testDate = new SimpleDateFormat ("yyyyMMdd");
                        testDate.setLenient(false);
                        birthCal.setTime(testDate.parse(dobStr));
                    } else if (!testDate.format(birthCal.getTime()).equals(dobStr)) {
                        throw new ParseException(dobStr, 0);
                    }
                    DateFormat dateDisplay = new SimpleDateFormat ("yyyy-MM-dd");
                    dob.setText(dateDisplay.format(birthCal.getTime()));
                } catch(Exception e) {
                    dob.setTooltip(new Tooltip ("Faulty date, please correct !"));
                    dob.getStyleClass().add("check");
                }
            } else if (dobStr.length() == 10) {
                // Ten characters are taken as the yyyy-MM-dd display form and only the year is
                // extracted, without re-validating the date.
                idYrStr = dobStr.substring(0, 4);
            } else {
                // Any other length, including empty, flags the DOB.
                dob.setTooltip(new Tooltip ("Faulty date, please correct !"));
                dob.getStyleClass().add("check");
           }
            // Age counts whole calendar years only and ignores month and day. If the year is not
            // numeric an error is notified and dobCal keeps today's date, so the age shows 0.
            if (idYrStr != null) {
                Calendar dobCal = Calendar.getInstance();
                try {
                    dobCal.set(Integer.parseInt(idYrStr), Calendar.FEBRUARY, 1);
                } catch (NumberFormatException e) {
                    Notifier.INSTANCE.notifyError("Date of Birth Error:", "Please provide a 4 digit year (YYYY).");
                }
                // set age in Years
                if (age != null) {
                    age.setText("" + (today.get(Calendar.YEAR) - dobCal.get(Calendar.YEAR)));
                }
            }
        }
    }

    /** Checks for dirty data in GUI.
     * 
     * @param dbDataObj db substitute object to set data on.
     * @return boolean flag if dirty method.
     */
    @Override protected boolean isDirty(T dbDataObj) {
        // Returns true when gender, language or scheme differs from the record. Gender and
        // language are queued in dirtyMap, while the scheme is set on dbDataObj itself.
        boolean retVal = false;
        
        if (genderGrp.getSelectedToggle() != null) {
            String gender = dbDataObj.getGender();
            // Only the first character of the stored gender is compared, so "M" and "Male" both
            // match the male button; with no toggle selected the gender is not checked.
            if (genderGrp.getSelectedToggle() == maleRadio) {
                 if (gender==null || gender.isEmpty() || gender.charAt(0) != 'M') {
                    dirtyMap.put("gender", "M");
                    retVal = true;
                 }
            }
            else if (gender==null || gender.isEmpty() || gender.charAt(0) != 'F' ) {
                dirtyMap.put("gender", "F");
                retVal = true;
             }
        }
        
        if (!language.getEditor().getText().isEmpty()) {
            String dbLang = dbDataObj.getLanguage();
            String guiLang = language.getEditor().getText().trim();
            // GUI languages starting with A or E are cut to that letter, so "Afrikaans" is
            // compared as "A" and "English" as "E"; other names are compared in full.
            if (!guiLang.isEmpty() && ("AE").indexOf(guiLang.charAt(0)) > -1) {
                guiLang = guiLang.substring(0, 1);
            }
            if (dbLang == null || dbLang.compareTo(guiLang) != 0) {
                dirtyMap.put("language", guiLang);
                retVal = true;
             }
        }
        
        // A null newScheme means no change. A non-null one counts as a change when the patient has
        // no current scheme or the option ids differ.
        if (newScheme != null && (ptDbScheme == null 
                || !ptDbScheme.getOption_id().equals(newScheme.getOption_id()))) {
            dbDataObj.setMedicalScheme(newScheme == CLEAR_SCHEME ? null : newScheme);
            retVal = true;
        }
        
        return retVal;
    }

}
