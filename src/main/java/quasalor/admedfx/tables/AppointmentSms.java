/*
 * Holds one SMS reminder row for an appointment and exposes JavaFX properties for the table that
 * lists these rows. The cell and title-name properties read from the entity fields and write
 * straight into them. The cell number is normalised to the configured country code, and a typed
 * name is split into title and surname. Constructors build rows from a patient and appointment,
 * from loose values, from a bare recipient, or as a test message. Rows sort by normalised cell
 * number.
 */
package quasalor.admedfx.tables;

import java.sql.Date;
import java.sql.Time;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import quasalor.admedfx.tables.auto._AppointmentSms;

import org.apache.commons.lang.WordUtils;

public class AppointmentSms extends _AppointmentSms implements Comparable<AppointmentSms>{

    private transient String aptDateTime;
    private final transient BooleanProperty skipProp = new SimpleBooleanProperty(false);
    private final transient StringProperty statusProp = new SimpleStringProperty();

    private String addCountryCode(String cell) {
        // Removes spaces and replaces one leading 0 that is not followed by another 0 with the
        // country-code setting. With code 44, "082 123 4567" gives "44821234567", while "0044..."
        // is left as it is.
        return cell.replaceAll(" ", "")
                   .replaceFirst("^0(?!0)", Settings.getValue(Settings.IntValue.TEL_COUNTRY_CODE) + "");
    }

    @Override
    public String getCellNo() {
        return addCountryCode(super.getCellNo());
    }

    private final transient StringProperty cellProp = new SimpleStringProperty() {
        @Override
        public String get() {
            // Reads the stored number until a value is set here, and normalises it on every read;
            // set writes the raw text into cellNo.
            String cell = super.get();
            if (cell == null)
                cell = AppointmentSms.super.getCellNo();
            return addCountryCode(cell);
        }

        @Override
        public void set(String cell) {
            writePropertyDirectly("cellNo", cell);
            super.set(cell);
        }
    };


    private final transient StringProperty nameProp = new SimpleStringProperty() {
        @Override
        public String get() {
            // Builds the display name on the first read, e.g. title "DR" and surname "van
            // der-merwe" give "Dr Van Der-Merwe". Storing it through set also writes the
            // capitalised title and surname back.
            if (super.get() == null)
                set(WordUtils.capitalizeFully((getTitle() == null ? "" : getTitle() + " ") + getSurname(), new char[]{' ', '-'}));

            return super.get();
        }

        @Override
        public void set(String titleName) {
            // Splits at the first space, with an optional dot before it: "Dr. Smith" gives title
            // "Dr" and surname "Smith". A name with no space is taken as a surname with no title.
            String[] part = titleName.split("\\.? ", 2);
            boolean hasTitle = part.length > 1;
            writePropertyDirectly("title", hasTitle ? part[0] : null);
            writePropertyDirectly("surname", hasTitle ? part[1] : part[0]);
            super.set(titleName);
        }
    };


    private static final DateTimeFormatter dateDisplay = DateTimeFormatter.ofPattern("EEE, dd MMM  HH:mm");

    public static final String DATE_TIME_PROPERTY = "dateTime";
    public static final String TITLE_NAME_PROPERTY = "titleName";
    public static final String SEND_STATUS_PROPERTY = "sendStatus";
    public static final String SKIP_PROPERTY = "skip";

    public AppointmentSms() {
    }

    public AppointmentSms(String ptName,
                          String ptCell,
                          Date aptDate,
                          Time aptTime,
                          Specialist spec,
                          String language) {

        this(ptCell, aptDate, aptTime, spec, language);
        // Goes through the name property so the given name is split into title and surname.
        nameProp.set(ptName);
    }

    public AppointmentSms(Patient pt, String ptCell, Appointment apt) {
        this(ptCell, apt.getAppointmentDate(), apt.getTimeFrom(), apt.getSpecialistInfo(), pt.getLanguage());
        writePropertyDirectly("client_id", pt.getPatientNo());
        writePropertyDirectly("surname", pt.getSurname());
        writePropertyDirectly("title", pt.getTitle());
    }

    private AppointmentSms(String ptCell, Date aptDate, Time aptTime, Specialist spec, String language) {
        writePropertyDirectly("cellNo", ptCell);
        writePropertyDirectly("appointmentDate", aptDate);
        writePropertyDirectly("appointmentTime", aptTime);
        writePropertyDirectly("specialistInfo", spec);
        // Only the language goes through writeProperty; the other fields are written directly.
        writeProperty("language", language);
    }

    public AppointmentSms(Object recipient) {
        // Strips up to two leading '+' or '0' characters: "+4420..." becomes "4420...", "0044..."
        // becomes "44..." and "0821..." becomes "821...". A null recipient becomes an empty
        // number.
        recipient = (recipient == null) ? "" : recipient.toString().replaceFirst("^[+0]{0,2}", "");
        writePropertyDirectly("cellNo", recipient);
    }

    /**
     * Test message: cell "0", client id "0", today's date and a random time of day.
     */
    public AppointmentSms(Specialist spec) {
        this("0",
             new Date(System.currentTimeMillis()),
             new Time((long) (Math.random() * Duration.ofDays(1).toMillis())),
             spec, "");
        writePropertyDirectly("client_id", "0");
        writePropertyDirectly("surname", "Tester");
        writePropertyDirectly("title", "Ms");
    }

    public StringProperty cellNoProperty() {
        return cellProp;
    }

    public StringProperty titleNameProperty() {
        return nameProp;
    }

    public StringProperty sendStatusProperty() {
        return statusProp;
    }

    public BooleanProperty skipProperty() {
        return skipProp;
    }

    public String getDateTime() {
        // Formatted once and cached as weekday, day, month and time, with two spaces before the
        // time; later changes to the date or time are not reflected.
        if (aptDateTime == null) {
            LocalDate aptDate = getAppointmentDate().toLocalDate();
            LocalTime aptTime = getAppointmentTime().toLocalTime();
            aptDateTime = dateDisplay.format(aptDate.atTime(aptTime));
        }
        return aptDateTime;
    }

    @Override
    public int compareTo(AppointmentSms o) {
        // Compares normalised numbers, so "0821..." and "44821..." compare equal when the country
        // code is 44.
        return getCellNo().compareTo(o.getCellNo());
    }
}
