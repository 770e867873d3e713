/*
 * Imports a comma-separated ICD-10 file into the chapter, group, section and diagnosis tables,
 * adding missing records and updating changed ones. The header row is split and logged against the
 * ICD column enum. Each later row is split into fields and then resolved top-down: chapter, then
 * group within it, then three-character section within that group. The current chapter, group and
 * section are kept across rows, so a new lookup happens only when a code changes. Rows valid for
 * clinical use then add or update a full diagnosis under the current section, and each change is
 * logged through the base class listener.
 */
package quasalor.admedfx.updates;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

import quasalor.admedfx.tables.DiagnosisChapter;
import quasalor.admedfx.tables.DiagnosisFull;
import quasalor.admedfx.tables.DiagnosisGroup;
import quasalor.admedfx.tables.DiagnosisSection;

public class ICD_UpdateTask extends ImportTaskBase {

	/**
	 * Kept as fields rather than locals so that failed() can print the row and split fields that
	 * were being processed when the exception happened.
	 */
	private String			line, prevLine;
	private String[]		fields;
	
	/**
	 * Ordinals double as column indices into the split fields, so the constant order must match
	 * the file's column order. There are 24 constants, and the header must yield at least that
	 * many fields.
	 */
	private enum ICD {NUMBER, CHAPTER_NO, CHAPTER_DESC, GROUP_CODE, GROUP_DESC, ICD10_3_CODE, ICD10_3_CODE_DESC, ICD10_FULL_CODE,
						WHO_FULL_DESC, VALID_CLINICALUSE, VALID_PRIMARY, VALID_ASTERISK, VALID_DAGGER, VALID_SEQUELAE, AGE_RANGE, GENDER,
						STATUS, WHO_START_DATE, WHO_END_DATE, WHO_RIVISION_HISTORY,
						SA_START_DATE, SA_END_DATE, SA_REVISION_HISTORY, COMMENT	};
	/**
	 * Counts characters without line terminators, so progress against the file size in bytes stays
	 * slightly below the real position.
	 */
	private long bytesRead = 0;
	
	/**
	 * Constructor
	 * @param importFile File containing ICD data
	 */
	public ICD_UpdateTask(File importFile) {
		super(importFile);
	}

	@Override
	protected Void call() throws Exception {
				
		// Shared change flag for the group, section and diagnosis blocks; each block resets it
		// after its optional save so one level's change does not trigger another level's save.
		boolean update = false;
		
		// Carried across rows; consecutive rows under the same chapter, group or section reuse
		// these objects instead of looking them up again.
		DiagnosisChapter	chapter	= null;
		DiagnosisGroup		group 	= null;
		DiagnosisSection	section = null;
		
		// Below pattern is for splitting a line into fields: separators are commas, optionally next to double quotes;
		// also treats a comma followed by ?, <, > or another comma as a separator, for fields without proper double quotes.
		Pattern csvPattern = Pattern.compile(	"(?<![ \"]4[567]),\\b|,\"(?!,)|\",\"?|,(?=[\\?<>,])");
		// The regex's first alternative treats a comma before a word character as a separator,
		// unless a space or quote and then 45, 46 or 47 come just before it. Such commas stay
		// inside the field.
		String	chapterNo = "",  groupNo = "", grpCodeRange = "", icd3Code = "";
		int		lineLen = 0, shortLines = 0;
		
		//	Prepare reader for import file
		line = br.readLine();
		// An empty file leaves line null here, so the call throws and the task ends in failed().
		bytesRead = line.length();
		updateProgress(bytesRead, fileSize);
		log("File opened, mapping will be as follows:\n");
		fields = csvPattern.split(line);
		for(ICD col : ICD.values()) 
			log(fields[col.ordinal()] + "\t" + " -> " + "\t" + col);
		log("");
		
		//	Process all lines of import file
		line = br.readLine();
		while (line != null && !isCancelled()) {
			System.out.println(line);
			lineLen = line.length();
			bytesRead += lineLen;
			// Rows under 44 characters are only counted and logged, so they never reach the field
			// indexing below.
			if (lineLen < 44) {				// Can signify blank or short or comma ending line.
				shortLines++;
				log("Short line: " + line);
				line = br.readLine();
				continue;
			}
			updateProgress(bytesRead, fileSize);

			fields = csvPattern.split(line);
		
		//////////////////////////////////////////////			Process icd codes			//////////////////////////////////////////////
			
			chapterNo = fields[ICD.CHAPTER_NO.ordinal()].substring("CHAPTER ".length());
			// A group field such as "X12 Y34-Y56" gives groupNo "X12" from the first three
			// characters and range "Y34-Y56" from index 4 on.
			grpCodeRange = fields[ICD.GROUP_CODE.ordinal()].substring(4);
			groupNo = fields[ICD.GROUP_CODE.ordinal()].substring(0, 3);
			icd3Code = fields[ICD.ICD10_3_CODE.ordinal()];
			
			// The shortcut applies only to clinical-use rows whose three-character code matches
			// the cached section. It relies on the cached chapter and group still being correct.
			// Every other row re-checks the whole hierarchy.
			if (getBoolean(fields[ICD.VALID_CLINICALUSE.ordinal()]) && section != null && 
							(icd3Code.compareToIgnoreCase(section.getShortCode()) == 0)) {
				// Same section as previous line, only the diagnosis needs processing
			} else {
				if (chapter == null || (chapterNo.compareToIgnoreCase(chapter.getChapter()) != 0))
					chapter = DiagnosisChapter.getChapter(chapterNo);

				if (chapter.isNew()) {
					chapter.setChapterName(fields[ICD.CHAPTER_DESC.ordinal()]);
						log("Added Chapter: " + chapterNo + "\t" + chapter.getChapterName());
					chapter.saveAll();
					// Forces the group lookup below to go through the new chapter even if the
					// group number happens to repeat.
					group = null;							// changed chapters, set group to null
				} else if (fields[ICD.CHAPTER_DESC.ordinal()].compareTo(chapter.getChapterName()) != 0) {	// validate chapter name
					log("Updated Chapter: " + chapterNo + "\t" + chapter.getChapterName() 
							+ " -> " + fields[ICD.CHAPTER_DESC.ordinal()]);
					chapter.setChapterName(fields[ICD.CHAPTER_DESC.ordinal()]);
					chapter.saveAll();
				}

				if (group == null || (groupNo.compareToIgnoreCase(group.getGroupNo()) != 0)) {
					group = chapter.getGroup(groupNo);
					// Clearing the section forces its lookup to go through the newly selected
					// group.
					section = null;							// changed groups, search for proper section
				}
				if (group.isNew()) {
					group.setGroupName(fields[ICD.GROUP_DESC.ordinal()]);
					group.setCodeRange(grpCodeRange);
					// Saving happens through the chapter here and for sections, before the new
					// group is added to the chapter's group list.
					chapter.saveAll();
					log("Added Group: " + groupNo + "\t" + group.getGroupName());
					chapter.addToIcdGroups(group);
				} else {
					if (chapterNo.compareTo(group.getChapter()) != 0) {
						log("Moved Group: " + groupNo + " from Chapter: " + group.getChapter() 
								+ " -> " + chapterNo);
						group.setChapter(chapterNo);
						update = true;
					}
					if (fields[ICD.GROUP_DESC.ordinal()].compareTo(group.getGroupName()) != 0) {
						log("Update Group: " + groupNo + "\t" + group.getGroupName()
								+ " -> " + fields[ICD.GROUP_DESC.ordinal()]);
						group.setGroupName(fields[ICD.GROUP_DESC.ordinal()]);
						update = true;
					}
					if (grpCodeRange.compareTo(group.getCodeRange()) != 0) {
						log("Update Group: " + groupNo + "\t" + group.getCodeRange()
								+ " -> " + grpCodeRange);
						group.setCodeRange(grpCodeRange);
						update = true;
					}
					if (update) chapter.saveAll();
					update = false;
				}

				// Case-insensitive like the chapter and group checks, so a code differing only in
				// case reuses the cached section.
				if (section == null || (icd3Code.compareToIgnoreCase(section.getShortCode()) != 0))
					section = group.getSection(icd3Code);
				if (section.isNew()) {
					section.setShortName(fields[ICD.ICD10_3_CODE_DESC.ordinal()]);
					chapter.saveAll();
					log("Added Section: " + icd3Code + "\t" + section.getShortName());
					group.addToIcdSections(section);
				} else {
					if (groupNo.compareTo(section.getGroupNo()) != 0) {
						log("Moved Section: " + icd3Code + " from Group: " + section.getGroupNo()
								+ " -> " + groupNo);
						section.setGroupNo(groupNo);
						update = true;
					}
					if (fields[ICD.ICD10_3_CODE_DESC.ordinal()].compareTo(section.getShortName()) != 0) {
						log("Update Section: " + icd3Code + "\t" + section.getShortName()
								+ " -> " + fields[ICD.ICD10_3_CODE_DESC.ordinal()]);
						section.setShortName(fields[ICD.ICD10_3_CODE_DESC.ordinal()]);
						update = true;
					}
					if (update) chapter.saveAll();
					update = false;
				}
			}
			
			// Rows not valid for clinical use stop after maintaining the hierarchy and create no
			// diagnosis.
			if (getBoolean(fields[ICD.VALID_CLINICALUSE.ordinal()])) {
				DiagnosisFull diag = section.getDiagnosis(fields[ICD.ICD10_FULL_CODE.ordinal()]);
				if (diag.isNew()) {
					diag.setDescription(fields[ICD.WHO_FULL_DESC.ordinal()]);
					diag.setPdx(getBoolean(fields[ICD.VALID_PRIMARY.ordinal()]));
					diag.setAsterisk(getBoolean(fields[ICD.VALID_ASTERISK.ordinal()]));
					diag.setDagger(getBoolean(fields[ICD.VALID_DAGGER.ordinal()]));
					diag.setSequelae(getBoolean(fields[ICD.VALID_SEQUELAE.ordinal()]));
					diag.setEcc(getBoolean(fields[ICD.ICD10_3_CODE.ordinal()]));
					// Pattern.split discards trailing empty strings, so a row ending in empty
					// columns yields fewer fields. These length checks skip the missing age and
					// gender instead of indexing past the array.
					if (fields.length > ICD.AGE_RANGE.ordinal())
						diag.setAgeRange(fields[ICD.AGE_RANGE.ordinal()].trim());
					if (fields.length > ICD.GENDER.ordinal())
						diag.setGender(fields[ICD.GENDER.ordinal()]);
					log("New ICD: " + diag);
					chapter.saveAll();
				} else {
					if (diag.getDescription().compareTo(fields[ICD.WHO_FULL_DESC.ordinal()]) != 0) {
						log("Update ICD: " + fields[ICD.ICD10_FULL_CODE.ordinal()] + "\t" 
								+ diag.getDescription() + " -> " + fields[ICD.WHO_FULL_DESC.ordinal()]);
						diag.setDescription(fields[ICD.WHO_FULL_DESC.ordinal()]);
						update = true;
					}
					boolean newBooleanValue = getBoolean(fields[ICD.VALID_PRIMARY.ordinal()]);
					if (diag.getPdx() != newBooleanValue) {
						log("Update ICD: " + fields[ICD.ICD10_FULL_CODE.ordinal()] + "  PDX: " 
								+ diag.getPdx() + " -> " + newBooleanValue);
						diag.setPdx(newBooleanValue);
						update = true;
					}
					newBooleanValue = getBoolean(fields[ICD.VALID_ASTERISK.ordinal()]);
					if (diag.getAsterisk() != newBooleanValue) {
						log("Update ICD: " + fields[ICD.ICD10_FULL_CODE.ordinal()] + "  Asterisk: " 
								+ diag.getAsterisk() + " -> " + newBooleanValue);
						diag.setAsterisk(newBooleanValue);
						update = true;
					}
					newBooleanValue = getBoolean(fields[ICD.VALID_DAGGER.ordinal()]);
					if (diag.getDagger() != newBooleanValue) {
						log("Update ICD: " + fields[ICD.ICD10_FULL_CODE.ordinal()] + "  Dagger: " 
								+ diag.getDagger() + " -> " + newBooleanValue);
						diag.setDagger(newBooleanValue);
						update = true;
					}
					newBooleanValue = getBoolean(fields[ICD.VALID_SEQUELAE.ordinal()]);
					if (diag.getSequelae() != newBooleanValue) {
						log("Update ICD: " + fields[ICD.ICD10_FULL_CODE.ordinal()] + "  Sequelae: " 
								+ diag.getSequelae() + " -> " + newBooleanValue);
						diag.setSequelae(newBooleanValue);
						update = true;
					}
					newBooleanValue = getBoolean(fields[ICD.ICD10_3_CODE.ordinal()]);
					if (diag.getEcc() != newBooleanValue) {
						log("Update ICD: " + fields[ICD.ICD10_FULL_CODE.ordinal()]
								+ "  ECC: " + diag.getEcc() + " -> " + newBooleanValue);
						diag.setEcc(newBooleanValue);
						update = true;
					}
					if (diag.getGroupNo().compareTo(groupNo) != 0) {
						log("Update ICD: " + fields[ICD.ICD10_FULL_CODE.ordinal()] + "  Group: " 
								+ diag.getGroupNo() + " -> " + groupNo);
						diag.setGroupNo(groupNo);
						update = true;
					}
					if (diag.getIcdShort().getShortCode().compareTo(section.getShortCode()) != 0) {
						log("Update ICD: " + fields[ICD.ICD10_FULL_CODE.ordinal()] + "  Section: " 
								+ diag.getIcdShort() + " -> " + section.getShortCode());
						diag.setIcdShort(section);
						update = true;
					}
					if (fields.length > ICD.AGE_RANGE.ordinal()) {
						String dbAgeRange = diag.getAgeRange();
						// A null stored age is compared as empty, so a blank incoming value counts
						// as unchanged. "None" is used only in the log text.
						if (dbAgeRange == null) dbAgeRange = "";
						if (dbAgeRange.compareTo(fields[ICD.AGE_RANGE.ordinal()].trim()) != 0) {
							if (dbAgeRange.isBlank()) dbAgeRange = "None";
							log("Update ICD: " + fields[ICD.ICD10_FULL_CODE.ordinal()] + "  Age: " 
									+ dbAgeRange + " -> " + fields[ICD.AGE_RANGE.ordinal()]);
							diag.setAgeRange(fields[ICD.AGE_RANGE.ordinal()].trim());
							update = true;
						}
					}
					// Calling equals on the incoming field means a null stored gender counts as a
					// change.
					if (fields.length > ICD.GENDER.ordinal() && 
							!fields[ICD.GENDER.ordinal()].equals(diag.getGender())) {
						log("Update ICD: " + fields[ICD.ICD10_FULL_CODE.ordinal()] + "  Gender: " 
								+ diag.getGender() + " -> " + fields[ICD.GENDER.ordinal()]);
						diag.setGender(fields[ICD.GENDER.ordinal()]);
						update = true;
					}
					// Existing diagnoses are saved on their own, while new ones above are saved
					// through the chapter.
					if (update) diag.save();
					update = false;
				}
			}
		
			// Kept so failed() can show the row before the one that broke.
			prevLine = line;
			line = br.readLine();
		}
		log("\n Short line count: " + shortLines + "\n Import Completed.");
		updateMessage("Import Completed.");
		// Closes the reader and any ZIP archive opened by the base class; on an exception,
		// failed() closes them instead.
		dispose();
		return null;
	}
	
	private Boolean getBoolean(String fieldValue) {
		// Only the first character decides: "Y" or "X" gives true, "N" gives false. An empty field
		// throws StringIndexOutOfBoundsException, which fails the whole task.
		return switch (fieldValue.charAt(0)) {
			case 'y', 'Y', 'V', 'W', 'X' -> true;
			default -> false;
		};
	}
	
	@Override	
	protected void failed() {
		dispose();
		System.err.println("Previous line: " + prevLine);
		System.err.println("Current line : " + line);
		System.err.println("Split Fields : " + Arrays.toString(fields));
		getException().printStackTrace();
		String message = "Import Error: " + getException().getMessage();
		updateMessage(message);
		log("\n " + message);
	}
	
}
