/*
 * Bundles an optional activity item with its ActivityEnum type, an optional appointment and a
 * display date, so consultation views can label, iconify, match and verify an activity as one
 * object. The date is stored already formatted each time the appointment is set. It comes from the
 * appointment when there is one, otherwise from the item through the type's getDateFrom, and
 * otherwise it is empty. The label comes from the type unless setLabel overrides it, and it also
 * drives the FXML package and procedure-code lookups.
 */
package quasalor.admedfx.consultation;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.scene.Node;

import quasalor.admedfx.tables.ActivityType;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.BlobMetaInterface;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.ProcedureCode;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.VisionsMap;

public class ActivityWrapper<T>
{
    private Optional<T> value;
    private String label;
    private String aptDate;
    private final ActivityEnum activityType;
    private Optional<Appointment> apt;

	private static final DateFormat dateDisplay = Settings.getDateFormat();

	public ActivityWrapper( T item, Appointment app, ActivityEnum actType )
	{
		this.value = Optional.ofNullable(item);
		this.activityType = actType;
		this.setAppointment(app);
	}

	public Optional<Appointment> getAppointment()
	{
		return apt;
	}

	public void setAppointment( Appointment activityApt )
	{
		this.apt = Optional.ofNullable(activityApt);
		if (this.apt.isPresent())
		{
			this.setDate(this.apt.get().getAppointmentDate());
		}
		else
		{
			this.setDate(this.value.map(this.activityType::getDateFrom).orElse(null));
		}
	}

	public String getFormattedDate()
	{
		return this.aptDate;
	}

	private void setDate( Date activityDate )
	{
		if (activityDate == null)
		{
			this.aptDate = ""; //$NON-NLS-1$
		}
		else
		{
			// DateFormat is not thread-safe and this instance is shared by every wrapper, so
			// formatting is serialised on it.
			synchronized (dateDisplay)
			{
				this.aptDate = dateDisplay.format(activityDate);
			}
		}
	}

	public Node getIcon()
    {
	    return ActivityIcons.getIconFor(this.activityType, this.activityType.getLabel(this));
    }

	public Optional<T> getItem()
    {
	    return value;
    }

	/**
	 * The formatted date keeps whatever the last setAppointment computed and is not refreshed from
	 * the new item.
	 */
	public void setItem( T item )
	{
		value = Optional.ofNullable(item);
	}
	
	public String getLabel()
	{
		if (label != null) return label;
		return this.activityType.getLabel(this);
	}
	
	public void setLabel( String newLabel )
	{
		label = newLabel;
	}
	
	public String getFxmlPackage()
	{
		Optional<String> pkg = ActivityType.getFxmlPackage(this.getLabel());
		return new StringBuilder(pkg.orElse("")).append(this.getLabel()).toString(); //$NON-NLS-1$
	}
	
	public ActivityEnum getType()
	{
		return this.activityType;
	}
	
	public List<ProcedureCode> getProcedureCodes()
	{
		// Only ACTIVITY_EDITOR, IMAGE_VIEW and CORRESPONDENCE_PDF wrappers holding an item can
		// yield codes. Every other case, including a blob with no group, ends at the empty list
		// below.
		if (this.getItem().isPresent()) switch (this.getType())
		{
			case ACTIVITY_EDITOR:
			{
				String actName = this.getLabel();
				// findAny means that when several activity type names start with this label, any
				// one of them may be chosen.
				return VisionsMap.getActivityTypes(false).stream().filter(actType -> actType.getName().startsWith(actName)).
				                 findAny().map(actType -> actType.getProcedures()).orElseGet(Collections::emptyList);
			}

			case IMAGE_VIEW:
			case CORRESPONDENCE_PDF:
			{
				String blobGroup = ((BlobMetaInterface)this.getItem().get()).getGroup();
				if ((blobGroup != null) && !blobGroup.isEmpty())
				{
					// For example, "PDF Xray" becomes "Xray" before the image-group prefix lookup.
					String group = blobGroup.startsWith("PDF ") ? blobGroup.substring(4) : blobGroup;  //$NON-NLS-1$
					return VisionsMap.getImageGroups(false).stream().filter(imgGrp -> imgGrp.getName().startsWith(group)).
					                 findAny().map(imgGrp -> imgGrp.getProcedures()).orElseGet(Collections::emptyList);
				}
			}
		}
		return Collections.emptyList();
	}

	public boolean matches( ActivityWrapper<?> actWrap )
	{
		if (actWrap.getType() != this.activityType) return false;

		// A present answer from the item comparison decides on its own. Only when that answer is
		// empty, as when this wrapper has no item, must the formatted date and label agree.
		Optional<Boolean> match = this.matchItem(actWrap.getItem().orElse(null));
		if (match.isPresent()) return match.get();

		if (!actWrap.getFormattedDate().equals(this.aptDate)) return false;
		return actWrap.getLabel().equals(this.getLabel());
	}

	public Optional<Boolean> matchItem( Object item )
	{
		return this.value.flatMap(thisItem -> CayenneUtils.match(thisItem, item));
	}

	public Optional<Boolean> verifyActivityItem()
	{
		if (this.value.isPresent())
		{
			try
			{
				// The item is replaced by the verification result, so an empty result drops it and
				// the method reports false. An exception leaves value unchanged and reports empty.
				this.value = CayenneUtils.verifyItem(this.value);
			}
			catch (Exception e)
			{
				return Optional.empty();
			}
			return Optional.of(this.value.isPresent());
		}
		else return Optional.of(true);
	}

}	// end ActivityWrapper class
