/*
 * Persistent layout element of a report section. Position, size, font, alignment, image reference
 * and the delete-on-empty flag all live in one settings string of KEY=value pairs, each ended by
 * an underscore; getters parse it lazily into transient caches, and setters rewrite the string and
 * store it back through setSettings. For text elements, getTemplate splits the text into literal
 * pieces and bracketed field placeholders, mapping display names to property paths through
 * fieldMap. Deletion only registers with the object context and is committed elsewhere.
 */
package quasalor.admedfx.tables;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quasalor.admedfx.tables.auto._ReportSectionElement;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.PersistenceState;

public class ReportSectionElement extends _ReportSectionElement {

    //for efficiency all elements are initialized at -2 as fields will have positive values
    private transient String attrib;
    private transient String fontName;
    private transient String alignment;
    private transient String imageRef;
    private transient String coordinatedID;
    /**
     * Held only in memory; stays NOT_SET until setOrderAndResetElement gives it a value.
     */
    private transient int sectionOrder = NOT_SET;
    private transient Boolean deleteOnEmpty;
    private transient Long id;
    private static final String TOPKEY = "Top=";
    private static final String LEFTKEY = "Left=";
    private static final String WIDTHKEY = "Width=";
    private static final String HEIGHTKEY = "Height=";
    private static final String IMAGEKEY = "ImageID=";
    private static final String FONTKEY = "Font=";
    private static final String ALIGNMENTKEY = "TextAlign=";
    private static final String DELETEKEY = "DeleteEmpty=";
    /**
     * Kept distinct from the -1 that getStringAttribute returns for a missing key, so a cached -1
     * is not parsed again.
     */
    private static final int NOT_SET = -2;
    private int top = NOT_SET;
    private int left = NOT_SET;
    private int width = NOT_SET;
    private int height = NOT_SET;
    /**
     * bold and italic cache the first character of the stored flag, such as 'T' or 'F', whose code
     * is above NOT_SET.
     */
    private int bold = NOT_SET;
    private int italic = NOT_SET;
    private float size = NOT_SET;
    /**
     * Parsed from the text once and reused until setOrderAndResetElement clears it.
     */
    private List<String[]> template;
    private ImageBlob imgFound;
    private static final String TEXT_NO_DB = "TEXT";
    private static final boolean DEBUG_ATTRIBUTES = false;
    private static final boolean DEBUG_TEMPLATE = false;

    /**
     * Maps placeholder display names to property paths; names not found are used as the path
     * unchanged.
     */
    private static Map<String, String> fieldMap = new HashMap<>();

    static {
        fieldMap.put("Appointment Date", "appointmentDate");
        fieldMap.put("Management", "admin.management");
        fieldMap.put("Primary Complaint", "admin.complaintPrime");
        fieldMap.put("Secondary Complaint", "admin.complaintSec");
        fieldMap.put("Summary", "admin.summary");
        fieldMap.put("Patient Age", "age");
        fieldMap.put("Patient Date of Birth", "dateOfBirth");
        fieldMap.put("Patient File Number", "fileNo");
        fieldMap.put("Patient Home Telephone Number", "telHome");
        fieldMap.put("Patient Home Number", "telHome");
        fieldMap.put("Patient Cell Number", "telCell");
        fieldMap.put("Patient Initials", "initials");
        fieldMap.put("Patient ID Number", "idNo");
        fieldMap.put("Patient Address", "details.postalAddress");
        fieldMap.put("Patient Main Member Address", "details.postalAddress");
        fieldMap.put("Patient Main Member ID Number", "details.idNo");
        fieldMap.put("Patient Medical Scheme", "medicalScheme.schemeName");
        fieldMap.put("Patient Main Member Medical Insurance", "medicalScheme.schemeName");
        fieldMap.put("Patient Main Member Medical Insurance Number", "medNo");
        fieldMap.put("Patient Medical Scheme Number", "medNo");
        fieldMap.put("Patient Medical History", "medicalHistory");
        fieldMap.put("Patient Name", "names");
        fieldMap.put("Patient Surname", "surname");
        fieldMap.put("Patient Title", "title");
        fieldMap.put("Patient Allergies/Conditions", "allergies");
        fieldMap.put("Patient Chronic Medication", "medicalHistory.chronicMedicines");
        fieldMap.put("Patient Family Notes", "medicalHistory.familyNotes");
        fieldMap.put("Patient Medical History", "medicalHistory.medicalNotes");
        fieldMap.put("Patient Previous Surgery", "medicalHistory.previousOps");
        fieldMap.put("Patient Specialist History", "medicalHistory.specialistNotes");
        fieldMap.put("Personnel Initials", "initials");
        fieldMap.put("Personnel Surname", "surname");
        fieldMap.put("Personnel Name", "firstname");
        fieldMap.put("Personnel Title", "title");
        fieldMap.put("Referral Address", "postalAddress");
        fieldMap.put("Referral Email Address", "email");
        fieldMap.put("Referral Fax Number", "workTel");
        fieldMap.put("Referral Cell Number", "cellNo");
        fieldMap.put("Referral Initials", "initials");
        fieldMap.put("Referral Letter Heading", "letterHeading");
        fieldMap.put("Referral Surname", "surname");
        fieldMap.put("Referral Title", "title");
    }

    public Long getID() {
        // Looks the primary key up once and caches it.
        return id == null ? (id = Cayenne.longPKForObject(this)) : id;
    }

    public int getOrder() {
        return sectionOrder;
    }

    public void setOrderAndResetElement(int num) {
        template = null;
        sectionOrder = num;
    }

    /**
     * A missing key parses as -1; a non-numeric value throws NumberFormatException.
     */
    private int getIntegerAttribute(String KEY) {
        return Integer.parseInt(getStringAttribute(KEY));
    }

    private String getStringAttribute(String KEY) {
        // Settings are read once per instance. When blank, a default string chosen by type (Text,
        // Image or other) is used, and it is only written back when a setter runs; an unset type
        // throws IllegalArgumentException.
        if (attrib == null) {
            attrib = getSettings();
            if (attrib == null || attrib.isBlank()) {
                String type = this.getType();
                if (type == null || type.isBlank()) {
                    throw new IllegalArgumentException("Type not set !?");
                }
                if (type.equals("Text")) {
                 attrib = "Left=0_Top=0_Width=0_Height=0_Font=Microsoft Sans Serif,10,False,False_BackColor=-1_ForeColor=-1_TextAlign=0_Dep=_DeleteEmpty=True_";
                } else if (type.equals("Image")) {
                    attrib = "Left=0_Top=0_Width=0_Height=0_ImageID=0_Dep=_";
                } else {
                    attrib = "Left=0_Top=0_Width=0_Height=8_Dep=_";
                }
                if (getText() == null) {
                    setText("");
                }
            }
        }
       // Returns the text after the key up to the next underscore, so Top= in "Left=0_Top=12_"
       // yields "12"; an absent key yields "-1".
       int startPos = attrib.indexOf(KEY);
        if (startPos == -1) {
            return "-1";
        }
        startPos += KEY.length();
        int endPos = attrib.indexOf('_', startPos);
        return attrib.substring(startPos, endPos);
    }

    public String getAlignment() {
        if (alignment == null) {
            // Stored code 1 means right and 2 center; 0, a missing key (-1) or anything else gives
            // the empty default.
            switch (getStringAttribute(ALIGNMENTKEY)) {
                case "1":
                    alignment = "right";
                    break;
                case "2":
                    alignment = "center";
                    break;
                default:
                    alignment = "";
            }
        }
        return alignment;
    }

    public int getTop() {
        if (top == NOT_SET) {
            top = getIntegerAttribute(TOPKEY);
        }
        return top;
    }

    public int getLeft() {
        if (left == NOT_SET) {
            left = getIntegerAttribute(LEFTKEY);
        }
        return left;
    }

    public int getWidth() {
        if (width == NOT_SET) {
            width = getIntegerAttribute(WIDTHKEY);
        }
        return width;
    }

    public int getHeight() {
        if (height == NOT_SET) {
            height = getIntegerAttribute(HEIGHTKEY);
        }
        return height;
    }

    public String getImageRef() {
        if (imageRef == null) {
            imageRef = getStringAttribute(IMAGEKEY);
        }
        return imageRef;
    }

    public byte[] getImage() {
        if (imgFound == null) {
            // The image reference string is used as the ImageBlob primary key in the shared
            // VisionsMap context; when none is found, null is returned and the lookup is repeated
            // on the next call.
            imgFound = Cayenne.objectForPK(VisionsMap.getContext(), ImageBlob.class, getImageRef());
        }
        if (imgFound == null) {
            return null;
        }
        return imgFound.getImage();
    }

    public String getFont() {
        if (fontName != null) {
            return fontName;
        }
        if (attrib == null) {
            // Called only to load attrib. The font value is family,size,bold,italic; the family is
            // the text up to the first comma, e.g. Microsoft Sans Serif.
            getStringAttribute(FONTKEY);
        }
        int startPos = attrib.indexOf(FONTKEY);
        if (startPos == -1) {
            return null;
        }
        startPos += FONTKEY.length();
        int endPos = attrib.indexOf(',', startPos);
        fontName = attrib.substring(startPos, endPos);
        return fontName;
    }

    public float getFontSize() {
        if (size > NOT_SET) {
            return size;
        }
        if (attrib == null) {
            getStringAttribute(FONTKEY);
        }
        int startPos = attrib.indexOf(FONTKEY);
        if (startPos == -1) {
            return -1;
        }
        // Skips the key, the family and its comma, so "Font=Microsoft Sans Serif,10,False,False_"
        // parses the 10 before the next comma.
        startPos += FONTKEY.length() + getFont().length() + 1;
        int endPos = attrib.indexOf(',', startPos);
        size = Float.parseFloat(attrib.substring(startPos, endPos));
        return size;
    }

    public boolean isBold() {
        if (bold > NOT_SET) {
            return bold != 'F';
        }
        if (attrib == null) {
            getStringAttribute(FONTKEY);
        }
        int startPos = attrib.indexOf(FONTKEY);
        if (startPos == -1) {
            return false;
        }
        // After skipping the family, the next comma ends the size; the character after it starts
        // the bold flag, and anything but 'F' counts as bold.
        startPos += FONTKEY.length() + getFont().length() + 1;
        startPos = attrib.indexOf(',', startPos) + 1;
        bold = attrib.charAt(startPos);
        return bold != 'F';
    }

    public boolean isItalic() {
        if (italic > NOT_SET) {
            return italic != 'F';
        }
        if (attrib == null) {
            getStringAttribute(FONTKEY);
        }
        int startPos = attrib.indexOf(FONTKEY);
        if (startPos == -1) {
            return false;
        }
        // Finds the underscore ending the font value, then the last comma before it; the italic
        // flag begins just after that comma.
        startPos = attrib.indexOf('_', (startPos + FONTKEY.length()));
        startPos = attrib.lastIndexOf(',', startPos - 1) + 1;
        italic = attrib.charAt(startPos);
        return italic != 'F';
    }

    public boolean isDeleteOnEmpty() {
        if (deleteOnEmpty == null) {
            // Only "true" in any case parses as true, so a missing key (-1) gives false.
            deleteOnEmpty = Boolean.parseBoolean(getStringAttribute(DELETEKEY));
        }
        return deleteOnEmpty;
    }

    public List<String[]> getTemplate() {
        if (template != null) {
            return template;
        }
        // Non-text elements and a null text get an empty, unmodifiable list.
        if (!getType().equalsIgnoreCase("Text") || getText() == null) {
            template = Collections.emptyList();
            return template;
        }
        template = new LinkedList<>();
        String prefix, suffix;
        // Splits just before each '[' and at each ']', dropping it, so "Hi [{Field:Patient Name}!]
        // bye" gives "Hi ", "[{Field:Patient Name}!" and " bye".
        for (String segment : getText().split("(?=\\[)|\\]")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.charAt(0) != '[') {
                addToTemplate(segment, "", "");
            } else {
                int leftBrace, rightBrace;
                prefix = "";
                leftBrace = segment.indexOf('{');
                // Text between '[' and the first '{' becomes the prefix, as "Dear " in "[Dear
                // {Field:Patient Title}"; with no such text or no '{', the segment starts after
                // the '['.
                if (leftBrace < 2) {
                    leftBrace = 1;
                } else {
                    prefix = segment.substring(1, leftBrace);
                }
                suffix = "";
                // Text after the last '}' becomes the suffix, as "!" in the example above; with no
                // '}', the rest of the segment is kept.
                rightBrace = segment.lastIndexOf('}') + 1;
                if (rightBrace > leftBrace && rightBrace < segment.length()) {
                    suffix = segment.substring(rightBrace);
                }
                if (rightBrace < leftBrace) {
                    rightBrace = segment.length();
                }
                segment = segment.substring(leftBrace, rightBrace);
                addToTemplate(segment, prefix, suffix);
            }
        }
        return template;
    }

    /**
     * Each entry is either {TEXT, literal} or {type, property path, prefix, suffix}. A part
     * without braces stays one literal. Otherwise each name:field token with a non-blank field
     * becomes a field entry; other non-empty tokens are literals.
     */
    private void addToTemplate(String part, String prefix, String suffix) {
        String[] results = part.split("[{}]");
        String[] pair;
        if (results.length == 1) {
            template.add(new String[]{TEXT_NO_DB, part});
        } else {
            for (int resultPart = 0; resultPart < results.length; resultPart++) {
                String token = results[resultPart];
                if (token.isEmpty()) {
                    continue;
                }
                pair = token.split("[:]");
                if (pair.length == 2 && !pair[1].isBlank()) {
                    // Tracing "{Field:Patient Name}" with suffix "!": the split gives "" and
                    // "Field:Patient Name", so the entry is {Field, names, "", "!"}. Label types
                    // add "field: " after the prefix.
                    template.add(new String[]{
                        pair[0],
                        fieldMap.getOrDefault(pair[1], pair[1]),
                        prefix + (pair[0].startsWith("Label") ? getLabel(pair[1]) : ""),
                        resultPart < results.length - 1 ? "" : suffix
                    });
                    // The prefix goes only with the first field, and the suffix only with a field
                    // that is the last piece.
                    prefix = "";
                } else {
                    template.add(new String[]{TEXT_NO_DB, token});
                }
            }
        }
    }

    /**
     * Cuts the name at its first underscore past position 0, so "Surname_2" gives "Surname: ".
     */
    private String getLabel(String fieldName) {
        int underscore = fieldName.indexOf('_');
        if (underscore > 0) {
            fieldName = fieldName.substring(0, underscore);
        }
        return fieldName + ": ";
    }

    public String getCoordinatedID() {
        int state = this.getPersistenceState();
        // Formed as sectionID@left:top. While the element is modified, deleted or transient, a
        // value already computed is kept even if left or top changed since.
        if (coordinatedID != null && (state == PersistenceState.MODIFIED || this.isDeleted())) {
            return coordinatedID;
        }
        coordinatedID = getSectionID() + "@" + getLeft() + ":" + getTop();
        return coordinatedID;
    }

    public boolean isDeleted() {
        // Transient also counts, as the object then belongs to no context.
        if (getPersistenceState() == PersistenceState.DELETED || getPersistenceState() == PersistenceState.TRANSIENT) {
            return true;
        }
        return false;
    }

    public void setDeleteOnEmpty(boolean newVal) {
        setStringAttribute(DELETEKEY, newVal ? "True" : "False");
        deleteOnEmpty = newVal;

    }

    public void setAlignment(String newAlignment) {
        String value = "0";
        // Case-insensitive; center_right is stored as right, and any other value stores code 0
        // with the empty default.
        switch (newAlignment.toLowerCase()) {
            case "center":
                value = "2";
                alignment = "center";
                break;
            case "right":
            case "center_right":
                value = "1";
                alignment = "right";
                break;
            default:
            alignment = "";
        }
        setStringAttribute(ALIGNMENTKEY, value);
    }

    public void setFont(String family, String newSize, boolean isBold, boolean isItalic) {
        // Reading the old value loads attrib first. Family and size are cached directly, while
        // bold and italic are reset so the next read parses them from the new value, e.g.
        // "Arial,12,True,False".
        String oldVal = getStringAttribute(FONTKEY);
        String newVal = family + "," + newSize + ","
                + (isBold ? "True" : "False") + "," + (isItalic ? "True" : "False");
        attrib = attrib.replaceFirst(FONTKEY + oldVal, FONTKEY + newVal);
        setSettings(attrib);
        fontName = family;
        size = Float.parseFloat(newSize);
        bold = NOT_SET;
        italic = NOT_SET;
    }

    public void setHeight(int newHeight) {
        setIntegerAttribute(HEIGHTKEY, newHeight);
        height = newHeight;
    }

    public void setImageRef(String newRef){
        // Only Image elements take an image reference, and only once. Later calls are ignored. A
        // read before the first call caches the default "0", which is no reference yet.
        if ((imageRef != null && !imageRef.equals("0")) || !getType().equals("Image")) {
            return;
        }
        setStringAttribute(IMAGEKEY, newRef);
        imageRef = newRef;
    }

    public void setLeft(int layoutX) {
        setIntegerAttribute(LEFTKEY, layoutX);
        left = layoutX;
    }

    public void setTop(int layoutY) {
        setIntegerAttribute(TOPKEY, layoutY);
        top = layoutY;
    }
    
    public void setWidth(int new_width) {
        setIntegerAttribute(WIDTHKEY, new_width);
        width = new_width;
    }

    private void setIntegerAttribute(String KEY, int newValue) {
        setStringAttribute(KEY, newValue + "");
    }

    private void setStringAttribute(String KEY, String newValue) {
        // Reading first loads attrib, and with it any default string, which setSettings then
        // stores; only the first KEY+old value text is replaced.
        String oldVal = getStringAttribute(KEY);
        attrib = attrib.replaceFirst(KEY + oldVal, KEY + newValue);
        setSettings(attrib);
    }

    @Override
    public void setSection(ReportSection section) {
        // The section's primary key is copied to sectionID, which getCoordinatedID uses.
        setSectionID(section.getID());
        super.setSection(section);
    }

    @Override
    protected void onPostAdd() {
        FDataSetter.onPostAdd(this);
    }

    @Override
    protected void onPrePersist() {
        FDataSetter.onPrePersist(this);
    }

    @Override
    protected void onPreUpdate() {
        FDataSetter.onPreUpdate(this);
    }

    public void delete() {
        // Registers the deletion without committing; an element outside any context is ignored.
        if (getObjectContext() != null) {
            getObjectContext().deleteObjects(this);
        }
    }
}
