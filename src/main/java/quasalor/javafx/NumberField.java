/*
 * A text field for numbers and simple hh:mm times. It filters keystrokes and pastes, caps length
 * at the preferred column count, limits decimal places, and shows negative values in red. Typed
 * and pasted text both pass through checkText. replaceText then applies overtyping at full length,
 * hour and minute checks, and the decimal cap before calling the base method. A text listener
 * trims values that arrive all at once with too many decimals. A focus listener reformats the text
 * through the NumberFormat when focus leaves. Setting a format pattern also sets the column count
 * and decimal places, and a pattern starting "00:00" switches the field to non-negative time mode.
 */
package quasalor.javafx;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

public class NumberField extends TextField {
    /**
     * setStyle replaces the whole inline style. numberChanged compares getStyle against this exact
     * string to decide when to go back to black.
     */
    private final String NEGATIVE_FILL_COLOUR = "-fx-text-fill: red;";
    private final String POSITIVE_FILL_COLOUR = "-fx-text-fill: black;";
    /**
     * Null until setFormat or a non-null pattern is given. While it is null, values are shown and
     * parsed as plain Double or Integer text.
     */
    private NumberFormat numPattern;
    private StringProperty patternProp;
    private final IntegerProperty decimals = new SimpleIntegerProperty(0);
    /**
     * isTimeField is only ever set to true, by the pattern setter. Nothing resets it.
     */
    private boolean allowNegative = true, isTimeField = false;
    /**
     * Recomputed on every replaceText call. totLen is the text length once the replaced range is
     * removed, before anything is inserted.
     */
    private int totLen, maxLen;

    public NumberField() {
        super();
        textProperty().addListener((ChangeListener<String>)
            (observable, oldValue, newValue) -> numberChanged(observable, oldValue, newValue));
        // When focus leaves a non-time field, the text is parsed as a plain double and rewritten
        // through the format. Text that parseDouble rejects, such as blank text or text with
        // grouping separators, is left unchanged because the exception is swallowed.
        focusedProperty().addListener((ChangeListener<Boolean>) (observable, wasFocused, focused) -> {
            if (wasFocused && !focused && numPattern != null && !isTimeField) {
                try {
                    double num = Double.parseDouble(NumberField.this.getText());
                    NumberField.this.setText(numPattern.format(num));
                } catch (Exception ex) {
                }
            }
        });
    }
    
    public NumberField(int maxNoChars) {
        this(maxNoChars, 0);
    }
    
    /**
     * The preferred column count set here also acts as the maximum length in replaceText and
     * replaceSelection.
     */
    public NumberField(int maxNoChars, int decimalPlaces) {
        this();
        setPrefColumnCount(maxNoChars);
        decimals.set(decimalPlaces);
    }

    public boolean getAllowNegative() {
        return allowNegative;
    }

    public void setAllowNegative(boolean allow) {
        allowNegative = allow;
    }
    
    public IntegerProperty decimalPlacesProperty() {
        return decimals;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        decimals.set(decimalPlaces);
    }

    public int getDecimalPlaces() {
        return decimals.get();
    }
    
    public void setFormat(NumberFormat format) {
        numPattern = format;
    }
        
    public StringProperty formatPatternProperty() {
        if (patternProp == null) {
            // The overridden set applies the pattern's side effects before storing the value, so
            // binding or setting the property behaves the same as calling setFormatPattern.
            patternProp = new SimpleStringProperty() {
                @Override
                public void set(String pattern) {
                    if (pattern != null) {
                        // The cast on the next line requires numPattern to be a DecimalFormat. A
                        // different NumberFormat passed to setFormat makes it throw
                        // ClassCastException.
                        if (numPattern == null)
                            numPattern = NumberFormat.getInstance();
                        ((DecimalFormat) numPattern).applyPattern(pattern);
                        // The column count becomes the pattern length, for example 8 for
                        // "#,##0.00".
                        int patternLen = pattern.length();
                        NumberField.this.setPrefColumnCount(patternLen);
                        if (pattern.startsWith("00:00")) {
                            NumberField.this.setAllowNegative(false);
                            isTimeField = true;
                        } else {
                            // Decimal places are the characters after the last '.'. For
                            // "#,##0.00", lastIndexOf gives 5, so decPos is 6 and decimals become
                            // 8 - 6 = 2. A pattern with no '.' leaves the decimal places
                            // unchanged.
                            int decPos = pattern.lastIndexOf('.') + 1;
                            if (decPos > 0)
                                NumberField.this.setDecimalPlaces(patternLen - decPos);
                        }
                    }
                    // A null pattern is stored but does not touch the existing format.
                    super.set(pattern);
                }
            };
        }
        return patternProp;
    }

    /**
     * If pattern is not null, it is applied to the format.
     * Decimal places are evaluated based on pattern, and the
     * preferred column count is set from the pattern length.
     * @param pattern
     *  The pattern to use
     */
    public void setFormatPattern(String pattern) {
        formatPatternProperty().set(pattern);
    }
    
    /**
     * Gets the pattern for the format
     *  
     * @return the pattern being used, or null
     */
    public String getFormatPattern() {
        return formatPatternProperty().get();
    }
    
    @Override
    public void replaceText(int starthInd, int endInd, String text) {
        // When the field is full, meaning totLen is at least maxLen, endInd is widened by one so
        // the new character overwrites the next one. If that next character is '.', both indices
        // step past it so the decimal point is kept. Example: maxLen 6, text "12.345", typing '9'
        // at index 2 replaces the '3' and gives "12.945".
        totLen = getLength() + starthInd - endInd;
        maxLen = getPrefColumnCount();
        if (maxLen > 0 && totLen >= maxLen) {
            if (getDecimalPlaces() > 0 && starthInd < maxLen && getText().charAt(starthInd) == '.') {
                starthInd++;
                endInd++;
            }
            endInd++;
        }
        // Typing at the end of a full field pushes endInd past the text length. For example,
        // "123456" with maxLen 6 and the caret at 6 gives endInd 7, and the keystroke is dropped.
        if (endInd > getText().length()) 
            return;
        String originalText = text; // for detecting delete keypresses
        text = checkText(text);   
        char firstChar;
        if (isTimeField) { // allows for manually typing the ':' after the hour
            if (!text.isBlank()) { 
                firstChar = text.charAt(0);
                switch (starthInd) {
                    // A first hour digit above '2' gets a leading zero, so typing '7' produces
                    // "07".
                    case 0:  // first char of hour, max of 2
                        if (firstChar > '2')
                            text = "0" + text;
                        break;
                    case 1: // last char of hour, max of 23
                        // A ':' can only arrive here as a '.' converted by checkText. A single
                        // hour digit is then padded: "2" followed by '.' replaces index 0 to 1
                        // with "02:".
                        if (firstChar == ':' && getLength() == 1) { // ':' typed after a single hour digit, so pad the hour with a 0
                            starthInd = 0;
                            text = "0" + getText() + text;
                        } else if (getText().charAt(0) == '2' && firstChar > '3') // if hour > 23, flag it
                            text = "?";
                        else if (firstChar != ':' && text.length() == 1 && !getText().contains(":")) // if ':' to be added after the hour value
                            text = text + ":"; 
                        break;
                    case 2: // char before minute value, ':' always inserted
                        // A digit typed where the separator belongs gets a ':' put before it,
                        // unless one already exists. A digit above '5' becomes '?', so "14" then
                        // '7' gives "14:?".
                        if (firstChar != ':') {
                            text = getText().contains(":") ? "" : ":";
                            if (!text.isBlank() && endInd + 1 < getLength()) // any text after but not ':', so increment end position
                                endInd++;
                            if (firstChar > '5')
                                text += "?";
                            else
                                text += firstChar;
                        }
                        break;
                    case 3: // 1st minute character 
                        // A first minute digit above '5' is replaced by '?'.
                        if (firstChar > '5')
                            text = "?";
                        break;
                }
            }
        } else if (decimals.get() > 0) { // further decimals ignored once number of decimals reached
            // Appending past a full set of decimals is ignored. Example: "1.25" with 2 decimals
            // gives decPos 2 and totLen 4, and since 4 - 2 >= 2 the keystroke is discarded.
            int decPos = getText().indexOf('.') + 1;
            if (decPos > 0 && starthInd >= totLen)  // if already a '.' and it's appended to an existing char string
                if (totLen - decPos >= decimals.get()) // and number of decimals is already equal to max
                    text = ""; // then ignore value
        }
        // If a keystroke was filtered away, the overtype widening is undone so that no existing
        // character is removed.
        if (endInd > starthInd && text.isBlank() && !originalText.isBlank())
            endInd--;
        try {
            // Index errors from the base method are swallowed, so an out-of-range edit simply
            // leaves the text unchanged.
            super.replaceText(starthInd, endInd, text);
        } catch (java.lang.IndexOutOfBoundsException e) {} 
    }

    @Override
    public void replaceSelection(String text) {
        // Pasted text, ignoring spaces, is rejected outright if it is at least as long as the
        // preferred column count.
        if (text.replaceAll(" ", "").length() >= getPrefColumnCount())
            return;
        super.replaceSelection(checkText(text));
    }
    
    /**
     * @param text
     *  String to process
     * @return
     *  adjusted String
     */
    private String checkText(String text) {
        // After spaces are removed, any character other than a digit, '.' or '-' rejects the whole
        // string. An empty string also returns "" here, before charAt(0) is reached.
        text = text.replaceAll(" ", "");
        if (!text.matches("[0-9\\.\\-]+"))
            return "";
        int caretPos;
        // A leading '-' on a non-empty field toggles the sign of the existing text instead of
        // being inserted. The caret moves by one so it stays on the same digit. On an empty field
        // the '-' is kept and the text turns red.
        if (text.charAt(0) == '-') {
            if (allowNegative) {
                if (getLength() > 0) {
                    caretPos = getCaretPosition();
                    if (getText().charAt(0) != '-' ) {
                        setStyle(NEGATIVE_FILL_COLOUR);
                        setText("-" + getText());
                        caretPos++;
                    } else {
                        setStyle(POSITIVE_FILL_COLOUR);
                        setText(getText().substring(1));
                        caretPos--;
                    }
                    positionCaret(caretPos);
                    return "";
                } else {
                    setStyle(NEGATIVE_FILL_COLOUR);
                }
            } else {
                return "";
            }
        }
        // In time mode before any ':' exists, every '.' becomes ':'. Otherwise a '.' is rejected
        // when no decimals are allowed, or when the field already has a '.' and the input starts
        // with one.
        if (text.contains(".")) {
            if (isTimeField && !getText().contains(":")) // allows for floating numbers to be entered manually, then converted to time
                text = text.replace('.', ':');
            else if (decimals.get() == 0 || (getText().indexOf('.') > -1 && text.charAt(0) == '.'))
                return "";
        }
        return text;
    }
    
    /**
     * After text change
     * @param observable
     * @param oldVal
     * @param newVal 
     */
    private void numberChanged(ObservableValue<? extends String> observable, String oldVal, String newVal) {
        if (oldVal == null || newVal == null)
            return;
        // Clearing the field returns a red style to black.
        if (newVal.isBlank() && NEGATIVE_FILL_COLOUR.equals(getStyle()))
            setStyle(POSITIVE_FILL_COLOUR);
        int len;
        // This runs only when a blank field receives several characters at once, as from setText,
        // and trims surplus decimals. Example: 2 decimals and "3.14159" give len 2 + 1 + 1 = 4, so
        // the text becomes "3.14". With 0 decimals, len is 1 and "3.7" becomes "3". The setText
        // call fires the listener again, but the old value is then non-blank, so the trim is not
        // repeated.
        if (oldVal.isBlank() && newVal.length() > 1) {
            if (newVal.charAt(0) == '-') 
                setStyle(NEGATIVE_FILL_COLOUR);
            len = newVal.indexOf('.');
            if (len > -1) {
                len = getDecimalPlaces();
                if (len > 0)
                    len++; // count decimal point
                len += newVal.indexOf('.');
                if (len != newVal.length()) {
                    len = Math.min(newVal.length(), len);
                    setText(newVal.substring(0, len));
                }
            }
        }
    }
    
    // returns 0 if blank
    public double getDoubleValue() {
        String doubleTxt = getText();
        if (doubleTxt == null || doubleTxt.isBlank())
            return 0;
        // The format is tried first so that grouped text parses correctly. If it fails,
        // Double.parseDouble is used, which throws NumberFormatException on text that is not a
        // number.
        if (numPattern != null)
            try {
                return numPattern.parse(doubleTxt).doubleValue();
            } catch (ParseException ex) {
            }
        return Double.parseDouble(doubleTxt);
    }
    
    public int getIntValue() {
        String intTxt = getText();
        if (intTxt == null || intTxt.isBlank())
            return 0;
        // Through the format, "3.7" becomes 3 by intValue truncation. Without a format,
        // Integer.parseInt rejects "3.7" with NumberFormatException.
        if (numPattern != null)
            try {
                return numPattern.parse(intTxt).intValue();
            } catch (ParseException ex) {
            }
        return Integer.parseInt(intTxt);
    }
    
    public int getHourValue() {
        String hourTxt = getText();
        if (hourTxt == null || hourTxt.isBlank())
            return 0;
        // Text with no ':' gives substring(0, -1), which throws StringIndexOutOfBoundsException. A
        // '?' placeholder makes parseInt throw instead.
        hourTxt = hourTxt.substring(0, hourTxt.indexOf(':'));
        return Integer.parseInt(hourTxt);
    }
    
    public int getMinuteValue() {
        String minuteTxt = getText();
        if (minuteTxt == null || minuteTxt.isBlank())
            return 0;
        // With no ':', indexOf returns -1, so the whole text is parsed as the minute.
        minuteTxt = minuteTxt.substring(minuteTxt.indexOf(':') + 1);
        return Integer.parseInt(minuteTxt);
    }
    
    public void setValue(Number value) {
        // A null value is shown as NaN instead of clearing the field.
        if (value == null)
            value = Double.NaN;
        if (numPattern == null)
            setText(value.toString());
        else
            setText(numPattern.format(value));
    }
}
