/*
 * Hands out JavaFX image views for a fixed set of named icons. Every icon image is loaded once
 * from a classpath resource when the class is initialised and kept in a static field. getIconFor
 * wraps the matching shared image in a new ImageView on each call. A JavaFX node can have only one
 * parent in the scene graph, while a single Image may back any number of views, so one icon can
 * appear on several controls at the same time.
 */
package quasalor.javafx;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class IconManager {
    /**
     * Each constant has its own case in getIconFor. A constant added here without a matching case
     * makes getIconFor return null for it.
     */
    public enum IconType {ADD, BLOCKED, CANCEL, CLEAR, CONTACT, DELETE, DELETE_COLUMN, DOWN, EXIT, EXIT_SMALL, FOLDER, IMAGE_ADD, 
        IMPORTANT, INFO, LOCKED, MAGNIFY, MAIL, MAIL_READ, MAIL_UNREAD, MOVE, ORDERED_LIST, ORGANIZER, PATIENT_FILE, PIN, PRINT, REFRESH, RENAME,
        RIGHT, ROTATE_LEFT, ROTATE_RIGHT, SAVE, SAVE_DRAFT, TEXT, ZOOM};
    /**
     * These images are shared by every view that getIconFor returns. Most load at their natural
     * size. exitSmallIcon and pinIcon are scaled to 12 by 12 pixels, keeping their aspect ratio,
     * without smooth filtering. Several resource file names differ from their constant, for
     * example PATIENT_FILE uses resource.png, RENAME uses notes.png and CANCEL uses
     * list-remove.png, so check the mapping here rather than going by name.
     */
    protected static Image addIcon = new Image("/icons/list-add.png"), blockedIcon = new Image("/icons/blocked.png"),
            cancelIcon = new Image("/icons/list-remove.png"), clearIcon = new Image("/icons/clear.png"), contactIcon = new Image("/icons/contact.png"),
            deleteIcon = new Image("/icons/delete.png"), delColumnIcon = new Image("/icons/delete-column.png"), downIcon = new Image("/icons/down.png"),
            exitIcon = new Image("/icons/exit.png"), exitSmallIcon = new Image("/icons/exit-small.png", 12, 12, true, false), 
            folderIcon = new Image("/icons/folder.png"), imageAddIcon = new Image("/icons/image-add.png"), importantIcon = new Image("/icons/important.png"),
            infoIcon = new Image("/icons/info.png"), lockIcon = new Image("/icons/padlock-closed.png"), magnifyIcon = new Image("/icons/magnify.png"),
            mailIcon = new Image("/icons/mail.png"), mailReadIcon = new Image("/icons/mail-read.png"), mailUnreadIcon = new Image("/icons/mail-unread.png"),
            moveIcon = new Image("/icons/move.png"), orderedListIcon = new Image("/icons/list-order.png"), organizerIcon = new Image("/icons/organizer.png"),
            patientFileIcon = new Image("/icons/resource.png"), pinIcon = new Image("/icons/pin.png", 12, 12, true, false), 
            printIcon = new Image("/icons/print.png"), refreshIcon = new Image("/icons/refresh.png"), renameIcon = new Image("/icons/notes.png"),
            rightIcon = new Image("/icons/right.png"), rotateLeftIcon = new Image("/icons/rotate-left.png"), 
            rotateRightIcon = new Image("/icons/rotate-right.png"), saveDraftIcon = new Image("/icons/savedraft.png"), saveIcon = new Image("/icons/save.png"),
            textIcon = new Image("/icons/text-field.png"), zoomIcon = new Image("/icons/zoom.png");

    /**
     * Returns a fresh view on every call, so callers can size or place it without affecting other
     * uses of the same icon. Passing null throws a NullPointerException from the enum switch.
     */
    public static ImageView getIconFor(IconType icon) {
        switch (icon) {
            case ADD:
                return new ImageView(addIcon);                        
            case BLOCKED:
                return new ImageView(blockedIcon);
            case CANCEL:
                return new ImageView(cancelIcon);
            case CLEAR:
                return new ImageView(clearIcon);
            case CONTACT:
                return new ImageView(contactIcon);
            case DELETE:
                return new ImageView(deleteIcon);
            case DELETE_COLUMN:
                return new ImageView(delColumnIcon);
            case DOWN:
                return new ImageView(downIcon);
            case EXIT:
                return new ImageView(exitIcon);
            case EXIT_SMALL:
                return new ImageView(exitSmallIcon);
            case FOLDER:
                return new ImageView(folderIcon); 
            case IMAGE_ADD:
                return new ImageView(imageAddIcon);
            case IMPORTANT:
                return new ImageView(importantIcon);
            case INFO:
                return new ImageView(infoIcon);
            case LOCKED:
                return new ImageView(lockIcon);                
            case MAGNIFY:
                return new ImageView(magnifyIcon);        
            case MAIL:
                return new ImageView(mailIcon);
            case MAIL_READ:                
                return new ImageView(mailReadIcon);
            case MAIL_UNREAD:                
                return new ImageView(mailUnreadIcon);                    
            case MOVE:
                return new ImageView(moveIcon);    
            case ORDERED_LIST:
                return new ImageView(orderedListIcon);
            case ORGANIZER:
                return new ImageView(organizerIcon);
            case PATIENT_FILE:
                return new ImageView(patientFileIcon);
            case PIN:
                return new ImageView(pinIcon);
            case PRINT:  
                return new ImageView(printIcon); 
            case REFRESH:
                return new ImageView(refreshIcon);
            case RENAME:
                return new ImageView(renameIcon);
            case RIGHT:
                return new ImageView(rightIcon);    
            case ROTATE_LEFT:
                return new ImageView(rotateLeftIcon);    
            case ROTATE_RIGHT:
                return new ImageView(rotateRightIcon);
            case SAVE:
                return new ImageView(saveIcon);    
            case SAVE_DRAFT:
                return new ImageView(saveDraftIcon);  
            case TEXT:
                return new ImageView(textIcon);
            case ZOOM:
                return new ImageView(zoomIcon);
            // This is reached only by a constant that has no case above. The caller then gets null
            // instead of a view.
            default:
                return null;
        }
    }
}
