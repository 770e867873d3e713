/*
 * Stand-in for the agenda control the project had copied (a JFXtras-based Agenda), written from its
 * callers in this project (tables/AgendaAppointment, NonWorkDay, AppointmentStatus). Not the
 * library's source.
 */
package others.jfxtras.api;

/**
 * The look of a group of agenda items: a style class added to each item's pane, and an optional
 * background colour (any form {@code javafx.scene.paint.Color.web} reads, with or without '#')
 * that wins over the style sheets.
 */
public class AgendaItemGroup {

    private String styleClass;
    private String description;

    public AgendaItemGroup withStyleClass(String styleClass) {
        setStyleClass(styleClass);
        return this;
    }

    public String getStyleClass() {
        return styleClass;
    }

    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The background colour of the group's items, or null to leave it to the style sheets. */
    public String getBackground() {
        return null;
    }
}
