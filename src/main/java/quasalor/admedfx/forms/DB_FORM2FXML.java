package quasalor.admedfx.forms;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import quasalor.admedfx.tables.ActivityQuickValueFull;
import quasalor.admedfx.tables.ActivityType;
import quasalor.admedfx.tables.FormControl;
import quasalor.admedfx.tables.FormProperty;
import quasalor.admedfx.tables.VisionsMap;

// Create FXML from DB_FORM record set
public class DB_FORM2FXML {
	private final StringBuffer fxml = new StringBuffer();
	private final List<FormControl> flatList = new ArrayList<>();
	private boolean formEditor = false;
	private boolean hasController = false;

	public DB_FORM2FXML(ActivityType activity) {
		// This must be set before processControls, because generation reads it.
		formEditor = true;

		processControls(activity.getFormHierarchy());
		// The flat list is in depth-first order, with each parent ahead of its children.
		activity.setFormFlatList(flatList);
		
		// Create a thread to export the quick values of the form
		Thread t = new Thread(() -> exportFieldQuickValues(activity));
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	public DB_FORM2FXML(String tableName) {
		processControls(FormControl.getForm(tableName));
	}
	private void processControls(List<FormControl> controls) {
		generateFxml(controls);
		
		// Every element is written as "\n<Name", so characters 2 to 4 are the first three letters
		// of the first element name. For example, "\n<TabPane ..." gives "Tab". Output of five
		// characters or fewer gives "", which always gets the root wrapper.
		String id = fxml.length() > 5 ? fxml.substring(2, 5) : "";

		// hasController is set by any Panel with a controller, at any depth, not only the first
		// element. Once set, no AnchorPane root is added.
		if (!(id.equals("Tab") || id.equals("Pan") || hasController)) { // if not a Tabstrip or Panel insert root node
			// The width comes from the workSpace variable when the FXML is loaded.
			if( controls.isEmpty() ) // otherwise it will get the size from the cell in the tabstrip
				fxml.insert(0, "\n<AnchorPane prefWidth=\"${workSpace.width}\">");
			else
				fxml.insert(0, "\n<AnchorPane maxWidth=\"-Infinity\">");
			fxml.append("\n</AnchorPane>");
		}
		// add in JavaFX import commands
		fxml.insert(0, "<?import javafx.scene.layout.*?>\n<?import javafx.scene.control.*?>" +
				"\n<?import quasalor.admedfx.forms.ImageElement?>" +
				"\n<?import quasalor.javafx.NumberField?>\n");
		
		try {
			Path tempDir = Paths.get(System.getProperty("user.dir"), "temp"); // get the temp directory under user directory
			if( ! Files.exists(tempDir) ) // if the temp directory does not exist then create it
				Files.createDirectory(tempDir);
			
			// Every conversion overwrites the same DbForm.fxml.
			File formFile = tempDir.resolve("DbForm.fxml").toFile();
			formFile.deleteOnExit();
			try (FileWriter fileWriter = new FileWriter(formFile)) {
				fileWriter .write(fxml.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}catch (IOException e) { e.printStackTrace(); }
	}
	// Generate the FXML from the DB_FORM data
	private void generateFxml(List<FormControl> controls) {
	    for (FormControl control : controls) {
	    	flatList.add(control);
	    	
			fxml.append("\n<" + getFXControl(control));

	        String fxId = control.getResultName();
	        if (fxId != null && !fxId.isEmpty())
	        	fxml.append(" id=\"" + fxId + "\"");

	        String style = "";
	        Map<String, FormProperty> propMap = control.getProperties();
	        // This changes the FormProperty held by the control itself. A control with
	        // GradientStyle must also have FontBold, or get() returns null.
	        if(formEditor && propMap.containsKey("GradientStyle")) // for the form editor use bold fonts
	        	propMap.get("FontBold").setValue("Y");

	        // spin through all the properties of the control
	        for (FormProperty prop : propMap.values()) {
	        	// Font properties return CSS declarations rather than attributes. They are joined
	        	// into one style attribute, for example " -fx-font-weight: bold; -fx-font-size:
	        	// 10pt;".
	        	if(prop.getName().startsWith("Font"))	// combine all the font properties into a single style string
		        	style += getFXProp(prop);
	        	else 
	        		fxml.append(getFXProp(prop));
	        }
	        if(!style.isEmpty()) // if the style string is not empty then append it to the control element
	        	fxml.append(" style=\"" + style + "\"");

	        // if a control class can be a parent add in appropriate components to allow the parent to hold children
	        if (isParent(control)) {
    			List<FormControl> subCtrls = control.getSubControls();
	        	// This must run before the children are written. The parent's opening tag is left
	        	// open until generateParentProp appends its closing ">".
	        	generateParentProp(control, subCtrls);
	            generateFxml(subCtrls); // handle nested controls
	            fxml.append("\n");
	            
		            // generateParentProp opened BorderPane, center and AnchorPane inside each Tab,
		            // so they are closed here, before "</Tab>".
		            if (control.getControlType().equals("Tabpage"))
		            	fxml.append("</AnchorPane></center></BorderPane>");
	            
	            // Parent types map to bare element names in getFXControl, so the same call also
	            // gives a valid closing tag.
	            fxml.append("</" + getFXControl(control) + ">");
	        } else {
	            fxml.append(" />"); // close non-parent elements
	        }
	    }
	}

	// get control type name for XML
	private String getFXControl(FormControl control) {
		String ret = control.getControlType();	
		switch (ret) {
			case "Panel": // change to Panel to AnchorPane
				ret = "AnchorPane";
				break;
			case "Checkbox": // change to CheckBox 
				ret= "CheckBox styleClass=\"dbFormCheckBox\"";
				break;
			
			case "Tabstrip": // change to TabPane
				ret = "TabPane";
				break;
			case "Tabpage": // change to Tab
				ret = "Tab";
				break;
				
			case "Image":
				// Change to a custom field that makes the parsing of the resource reference easier
				FormProperty prop = control.getProperties().get("GraphicRef");
				// Image controls must carry a GraphicRef property, or get() returns null.
				ret = "ImageElement contentDisplay=\"GRAPHIC_ONLY\" imageRef=\"" + prop.getValue() + "\"" + getControlHeight(control);
				break;
				
			case "Label":
				String alignment = "";
				prop = control.getProperties().get("TextAlign"); // add in label Alignment
				alignment = prop == null ? "" : getLabelAlignment(prop.getValue()); 
				ret = "Label wrapText=\"true\" textAlignment=\"CENTER\"" + alignment + getControlHeight(control); // add in extra text properties
				break;
				
			case "Number":
				alignment = "";
				prop = control.getProperties().get("TextAlign"); // add in Number Alignment
				alignment = prop == null ? "" : getNumberAlignment(prop.getValue()); 
				ret = "NumberField" + alignment;
				break;
				
			case "Text":
				boolean multiLine = false; 
				prop = control.getProperties().get("Multiline"); // check if the text control has Multiline attribute 
			    if(prop != null)
			    	multiLine = prop.getValue().startsWith("Y");
			    if(multiLine)
			    	ret = "TextArea wrapText=\"true\"" + getControlHeight(control); //add in text area specific property of wrap text 
			    else
					ret = "TextField";
				break;
		}	
		return ret;
	}
	// check if a control is allow to be a parent that can have child elements
	private boolean isParent(FormControl control) {
		switch (control.getControlType()) {
			case "Panel":
			case "Tabpage":
			case "Tabstrip":
				return true;
			default:
				return false;
		}		
	}
	// build the prefHeight attribute from the Height property
	private String getControlHeight(FormControl control) {
		FormProperty prop = control.getProperties().get("Height");
		// A missing Height gives prefHeight="-Infinity".
		return " prefHeight=\"" + (prop == null ? "-Infinity" : prop.getValue()) + "\"";
	}
	// generate the control property string for the XML control
	private String getFXProp(FormProperty prop) {
		String value = prop.getValue();

		// A null or empty value never produces an attribute, whatever the property name.
		if(value == null || value.isEmpty())
			return "";
		
		switch(prop.getName()) {
			// "&" is replaced first. Otherwise the "&" in the entities added below would be
			// escaped a second time.
			case "Text": // fix special characters and quotes in text value 
				value = value.replace("&", "&amp;"); 
				value = value.replace("\"", "&quot;");				  
				value = value.replace("<", "&lt;");   
				value = value.replace(">", "&gt;");   
				value = value.replace("\u00b0", "&#176;"); // degree sign
				return " text=\"" + value + "\"";
				
			case "CheckAlign":
			case "CheckedValue":
			case "OnChange":
			case "UncheckedValue":
			case "Alignment":
			case "Multiline":
			// Height is emitted by getControlHeight for the types that need it, so it is skipped
			// here.
			case "Height": // the height comes from the label or textarea
			case "TextAlign":
			case "Props":
			case "GraphicRef":
			case "Dock":
			case "Controller":
				return "";
				
			case "Left":
				return " layoutX=\"" + value + "\"";
			case "Top":
				return " layoutY=\"" + value + "\"";

			case "Width":
				return " prefWidth=\"" + value + "\"";

			case "GradientStyle":
				return value.startsWith("None") ? "" : " styleClass=\"greylabel\"";

			case "NumberDecimalDigits":
				return " decimalPlaces=\"" + value + "\""; 
					
			case "NormalValue": // the prompt text in a text field, with special characters escaped
				// Values of a single character are dropped. For example, "-" gives no promptText.
				return value.length() > 1 ? " promptText=\"" + value.replace("&", "&amp;").replace("\"", "&quot;")
						.replace("<", "&lt;").replace(">", "&gt;").replace("\u00b0", "&#176;") + "\"" : "";
				
			case "ReadOnly":
				return value.startsWith("Y") ? " editable=\"false\"" : "";
				
			case "FontBold":
				return " -fx-font-weight: " + (value.startsWith("Y") ? "bold;" : "normal;");
				
			case "FontSize":
				return " -fx-font-size: " + value + "pt;";
				
			default:
				// Unknown properties are logged and dropped, and generation continues.
				System.err.println("Unknown Form Property Exception: " + prop.getName());
			return "";
		}
	}
	// generate the extra tag components unique to parent elements
	private void generateParentProp(FormControl control, List<FormControl> subCtrls) {
		FormProperty prop;
	
		switch(control.getControlType()) {
			case "Panel":  // add the ability for a panel to have a controller
				prop = control.getProperties().get("Controller");
				if( prop != null && !prop.getValue().isEmpty() ) { // if a controller is set in the Panel then build controller 
					hasController = true;
					fxml.append(" maxWidth=\"-Infinity\"");
					if(formEditor) {
						// In the form editor no fx:controller is emitted. The controller name
						// travels only in the id, as "ID:controller".
						fxml.append(" id=\"" + control.getID() + ":" + prop.getValue() + "\">");
					}else { // controller value is the fully qualified class name, optionally followed by ":fx:id"
						// With more than one ":", the fx:id is derived from the class name, as if
						// none were given.
						String[] controlParts = prop.getValue().split(":");
						// xmlns:fx is declared here because the fx: prefix is used on this
						// element.
						fxml.append(" xmlns:fx=\"http://javafx.com/fxml/1\" fx:controller=\"" + controlParts[0] + "\""); // fully qualified class name for the control
						if(controlParts.length == 2) { // if the fx:id has been provide the use it
							fxml.append(" fx:id=\"" + controlParts[1] + "\">");
						}else { // base the fx:id on the class name
							// The fx:id is the simple class name with its first letter lowercased,
							// plus "Form". For example, "a.b.PatientPanel" gives
							// "patientPanelForm". With no dot, idx is -1 and the whole name is
							// used.
							int idx = controlParts[0].lastIndexOf('.');
							fxml.append(" fx:id=\"" + Character.toLowerCase(controlParts[0].charAt(idx + 1)));
							fxml.append(controlParts[0].substring(idx + 2) + "Form\">");
						}
					}
				}else{
					fxml.append(getControlHeight(control) + " styleClass=\"bevel-grey\" id=\"panel" + control.getID() + "\">");	// add panel id and anchor
				}
				return;
			
			case "Tabstrip":
				prop = control.getProperties().get("Alignment");
				String tabSide = prop == null ? "" : getTabSide(prop.getValue()); 
				fxml.append(" tabClosingPolicy=\"UNAVAILABLE\"" + tabSide);	// tabs cannot be closed
				prop = control.getProperties().get("Controller");
				if( prop != null && !prop.getValue().isEmpty() ) { // if a controller attribute was set then activate TabStrip as a controller
					if(formEditor) {
						fxml.append(" id=\"" + control.getID() + ":" + prop.getValue() + "\">");
					}else { // fully qualified class name for the control
						String cntrlName = prop.getValue();
						int idx = cntrlName.lastIndexOf('.'); // start of control name
						fxml.append(" xmlns:fx=\"http://javafx.com/fxml/1\" fx:controller=\"" + cntrlName + "\""); // fully qualified class name for the control
						fxml.append(" fx:id=\"" + Character.toLowerCase(cntrlName.charAt(idx + 1))); // first character of control without the class path and in lowercase
						fxml.append(cntrlName.substring(idx + 2) + "Form\">"); // rest of the control name string with Form appended
					}
				}else
					fxml.append(" id=\"" + control.getID() + "\">");
				return;
				
			default: // Tabpage: wrap the content in a BorderPane with a centered AnchorPane
				fxml.append(" id=\"" + control.getID() + "\"><BorderPane><center><AnchorPane ");
				// An empty tab gets a 2 by 2 placeholder pane.
				if(subCtrls.isEmpty()) {
					fxml.append("prefHeight=\"2.0\" prefWidth=\"2.0\">");
				}else
					fxml.append("maxWidth=\"-Infinity\">");
				return;
		}
	}
	// paramater:
	// - pos : string value
	// return the javFX alignment attribute
	private String getLabelAlignment(String pos) {
		String ret = "";
		switch (pos) {
			case "1": // Top Left
				ret = "TOP_LEFT";
				break;
			case "2": // Top Center
				ret = "TOP_CENTER";
				break;
			case "4": // Top Right
				ret = "TOP_RIGHT";
				break;
			case "16": // Center Left
				ret = "CENTER_LEFT";
				break;
			case "32": // Center Center
				ret = "CENTER";
				break;
			case "64": // Center Right
				ret = "CENTER_RIGHT";
				break;
			case "256": // Bottom Left
				ret = "BOTTOM_LEFT";
				break;
			case "512": // Bottom Center
				ret = "BOTTOM_CENTER";
				break;
			case "1024": // Bottom Right
				ret = "BOTTOM_RIGHT";
				break;
		}
		// Codes not listed here give no alignment attribute.
		return ret.isEmpty() ? "" : " alignment=\"" + ret + "\"";
	}
	// paramater:
	// - pos : string value
	// return the javFX alignment attribute
	private String getNumberAlignment(String pos) {
		String ret = "";
		switch (pos) {
			case "0": // Left
				ret = "CENTER_LEFT";
				break;
			case "1": // Right
				ret = "CENTER_RIGHT";
				break;
			case "2": // Center
				ret = "CENTER";
				break;
		}
		return ret.isEmpty() ? "" : " alignment=\"" + ret + "\"";
	}
	/**
	 * paramater:
	 * - pos : string value
	 * return the javFX tab side claus
	 */
	private String getTabSide(String pos) {
		String ret = "";
		switch (pos) {
			case "0": // Top
				ret = "TOP";
				break;
			case "1": // Bottom
				ret = "BOTTOM";
				break;
			case "2": // Left
				ret = "LEFT";
				break;
			case "3": // Right
				ret = "RIGHT";
				break;
		}
		// Codes not listed here give no side attribute, leaving the TabPane default.
		return ret.isEmpty() ? "" : " side=\"" + ret + "\"";
	}
	// Save the form quickValues as a csv. A thread is created to run in the background and close after data export
	private void exportFieldQuickValues(ActivityType form) {
		Path tempDir = Paths.get(System.getProperty("user.dir"), "temp"); // get the temp directory under user directory

		// The directory is normally created by processControls, which ran earlier in the
		// constructor.
		if( ! Files.exists(tempDir) ) // if the temp directory does not exist then exit
			return;

		File quickValFile = tempDir.resolve(form.getName()+" QuickValues.txt").toFile();
		quickValFile.deleteOnExit();
		try (BufferedWriter csvFile = new BufferedWriter(new FileWriter(quickValFile))) {
			// Only the first quick value of each control is used as the duplicate key. A control
			// whose first entry matches one already written is skipped entirely.
			Set<ActivityQuickValueFull> set = new TreeSet<>(); // insert into a set to remove duplicates of same field
			for(FormControl ctrl : flatList) {
				List<ActivityQuickValueFull> fList = VisionsMap.getQuickValues(ctrl);
				if(!fList.isEmpty() && set.add(fList.get(0))) {
					for(ActivityQuickValueFull item : fList) { // spin through each field action and write to CSV
						// Each line has the form "field","value","language".
						csvFile.write('\"');
						csvFile.write(item.getField());
						csvFile.write("\",\"");
						csvFile.write(item.getValue());
						csvFile.write("\",\"");
						csvFile.write(item.getLanguage());
						csvFile.write('\"');
						csvFile.newLine();
					}
				}
			}
			csvFile.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
