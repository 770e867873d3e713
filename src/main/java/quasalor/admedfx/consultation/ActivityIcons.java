/*
 * Maps consultation activities to icon views by the leading word of an activity's label, falling
 * back to its ActivityEnum type when that word is not recognised. Every image is loaded once at
 * class initialisation and shared, while each lookup wraps the chosen image in a new ImageView.
 * The saveDraftIcon, mailIcon and contactIcon images are not declared here and are inherited
 * through IconManager.
 */
package quasalor.admedfx.consultation;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import quasalor.javafx.IconManager;

public final class ActivityIcons extends IconManager
{
	/**
	 * JavaFX Image looks up paths that have no URL scheme on the classpath.
	 */
	private static Image adminIcon = new Image("/icons/admin.png");				//$NON-NLS-1$
	private static Image blankIcon = new Image("/icons/blank.png");				//$NON-NLS-1$
	private static Image diagIcon;                                              // "/icons/diagnosis.png"
    private static Image docIcon;                                               // "/icons/acrobat.png"
    private static Image imageIcon;                                             // "/icons/image.png"
    private static Image notesIcon;                                             // "/icons/notes.png"
    private static Image otherIcon;                                             // "/icons/activity.png"
    private static Image referralIcon;                                          // "/icons/reference.png"
    private static Image scriptIcon;                                            // "/icons/skype.png"
	private static Image clinicalIcon = new Image("/icons/green-dot.png");		//$NON-NLS-1$
	private static Image preparationIcon;                                       // "/icons/red-dot.png"

	static
	{
		diagIcon = new Image("/icons/diagnosis.png");		//$NON-NLS-1$
		docIcon = new Image("/icons/acrobat.png");			//$NON-NLS-1$
		imageIcon = new Image("/icons/image.png");			//$NON-NLS-1$
		notesIcon = new Image("/icons/notes.png");			//$NON-NLS-1$
		otherIcon = new Image("/icons/activity.png");		//$NON-NLS-1$
		preparationIcon = new Image("/icons/red-dot.png");	//$NON-NLS-1$
		referralIcon = new Image("/icons/reference.png");	//$NON-NLS-1$
		scriptIcon = new Image("/icons/skype.png");			//$NON-NLS-1$
	}

	/**
	 * The key is the label up to its first space, so "Draft: letter" becomes "Draft:" and
	 * "Referral to surgeon" becomes "Referral". A space at index 0 or 1 leaves the whole label as
	 * the key. Unknown keys fall back to the type-only lookup, and actLabel must not be null.
	 */
	static ImageView getIconFor(ActivityEnum actType, String actLabel)
	{
		String refLabel = actLabel;
		int spacePos = actLabel.indexOf(' ');
		if (spacePos > 1) refLabel = refLabel.substring(0, spacePos);
		switch (refLabel)
		{
			case "Script":
				// A new ImageView is built on every call because a JavaFX node can sit in only one
				// place in a scene graph, while the Image itself is shared.
				return new ImageView(scriptIcon);

			case "Note":
				return new ImageView(notesIcon);

			case "Referral":
			case "Verwysingsbrief":
			case "verwysingsbrief":
				return new ImageView(referralIcon);

			case "Admin":
				return new ImageView(adminIcon);

			case "Draft:":
				return new ImageView(saveDraftIcon);

			case "Clinical":
				return new ImageView(clinicalIcon);

			case "Preparation":
				return new ImageView(preparationIcon);

			default:
				return getIconFor(actType);
		}
	}

	static ImageView getIconFor(ActivityEnum actType)
	{
		switch (actType)
		{
			case ADMIN:
				return new ImageView(diagIcon);
			case ACTIVITY_EDITOR:
			case PMB_SUMMARY:
				return new ImageView(otherIcon);

			case IMAGE_VIEW:
			case CORRESPONDENCE_IMAGE:
				return new ImageView(imageIcon);
			case CORRESPONDENCE_OTHER:
				return new ImageView(blankIcon);
			case CORRESPONDENCE_PDF:
			case DOCUMENT:
				return new ImageView(docIcon);
			case INFINOTE:
			case NOTE:
				return new ImageView(notesIcon);
			case LETTER:
				return new ImageView(saveDraftIcon);
			case MAIL:
				return new ImageView(mailIcon);
			case MESSAGE:
				return new ImageView(contactIcon);
			case PRESCRIPTION:
				return new ImageView(scriptIcon);
			// Enum constants without a case here yield null, so callers must allow for no icon.
			default:
				return null;
		}
	}

}	// end ActivityIcons class
