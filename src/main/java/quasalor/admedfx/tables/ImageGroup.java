/*
 * Image group entity that maps each group to a source folder, keyed by the first word of the group
 * name. Folders come from imagefolders.ini in the working directory, overlaid with DefaultValue
 * rows of the system user, and cached in one static Properties shared by all groups. Saving copies
 * the name from nameProp and commits. A rename of a stored group rewrites the old name in image,
 * correspondence, default-value and procedure-link tables, and carries the folder mapping over. A
 * pending folder is saved as a DefaultValue row.
 */
package quasalor.admedfx.tables;

import java.io.FileReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import quasalor.admedfx.tables.auto._ImageGroup;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SelectQuery;

public class ImageGroup extends _ImageGroup {


	/**
	 * Folder set through setSourceFolder, written to the cache and to a DefaultValue row by save.
	 */
	private String newImagesSource;
	
	
	private static final String SYSTEM = "Ivory Image Source";
	private static final String IMAGE_FOLDERS_INI = System.getProperty("user.dir")+"/imagefolders.ini";
	/**
	 * An empty cache means it is not loaded yet. The marker entry added by loadImageSources keeps
	 * it non-empty even when no folders were found.
	 */
	private static final Properties sourceFolders = new Properties();

	
	public String getSourceFolder() {
		
		//source folders are keyed by the first word of the group name
		
		if( getName() != null ) {
			
			if( sourceFolders.isEmpty() ) loadImageSources();
			
			// For a group named "Fundus left eye", the folder is looked up under "Fundus".
			return sourceFolders.getProperty(getName().split(" ")[0]);
		}
		
		return null;
	}
	
	
	/**
	 * Sets the new image source folder, stored on save.
	 * */
	public void setSourceFolder( String location ) {
		newImagesSource = location;
	}

	
	private void loadImageSources() {
		
		sourceFolders.clear();
		
		// A missing or unreadable ini file is ignored, and the database entries are still loaded.
		try( FileReader propReader = new FileReader(IMAGE_FOLDERS_INI); ) {
			
			sourceFolders.load(propReader);
			
		}catch( Exception ex ) {
			//Usually IOException or FileNotFoundException;
		}

		SelectQuery sourceQry = new SelectQuery(DefaultValue.class);
		sourceQry.setQualifier( ExpressionFactory.matchExp("user", SYSTEM));
		sourceQry.andQualifier( ExpressionFactory.notLikeExp("value", ""));
		sourceQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		
		List<DefaultValue> sourceList = VisionsMap.getContext().performQuery( sourceQry );
		for( DefaultValue imageSource : sourceList ) {
			
			// Database rows are applied after the ini file, so they replace ini entries that share
			// the same first word.
			sourceFolders.setProperty(imageSource.getName().split(" ")[0], imageSource.getValue());
		}
		
		// Marker so that the cache is not empty, and is not reloaded on each call, when neither
		// source gave any entries.
		sourceFolders.setProperty("1mage5ources", "loaded");
	}
	

	@Override
	protected void onPostAdd() {

		FDataSetter.onPostAdd( this );
	}

	
	@Override
	protected void onPrePersist() {

		FDataSetter.onPrePersist( this );
	}
	
	
	@Override
	protected void onPreUpdate() {

		FDataSetter.onPreUpdate( this );
	}
		
	
	@Override
	public SaveResult save() {
		return save(null);
	}
	
	
	public SaveResult save( User user ) {
	
		// A blank name fails at once, with nothing committed.
		if( nameProp.get().isBlank() ) return SaveResult.FAILED;
        
        // The state is captured before the commit, since the commit moves a NEW object out of that
        // state.
        int state = getPersistenceState();
        String oldName = getName();
        super.setName(nameProp.get());
        
		try {
			getObjectContext().commitChanges();
		}catch (Exception EX) {

			// On failure the name field gets the old name back and the context changes are rolled
			// back. A duplicate key is reported apart from other failures.
			nameProp.set(oldName);
			getObjectContext().rollbackChanges();
			
			if( VisionsMap.isDuplicateFailure(EX) )
				return SaveResult.DUPLICATE_ERROR; 
	        
			return SaveResult.FAILED;
		}

		
		// Only a stored group whose name changed is renamed. The folder mapping is copied to the
		// new first word, and the old key stays in the cache.
		if( state != PersistenceState.NEW && oldName.compareTo(nameProp.get()) != 0 ) {

			updateImageReferences( oldName, nameProp.get() );
				
			String source = sourceFolders.getProperty(oldName.split(" ")[0]);
			if( source != null )
				sourceFolders.setProperty(getName().split(" ")[0], source);
		}
		
		if( newImagesSource != null ) {
			
			if( sourceFolders.isEmpty() ) loadImageSources();
			sourceFolders.setProperty(getName().split(" ")[0], newImagesSource);
			// Without a user, the row is stored under the system name; loadImageSources reads only
			// those rows.
			String userName = user == null ? SYSTEM : user.getId();
			SelectQuery objectQry = new SelectQuery( DefaultValue.class );
			objectQry.setQualifier(ExpressionFactory.matchExp("user", userName));
			objectQry.andQualifier(ExpressionFactory.matchExp("name", nameProp.get()));
			
			// Updates an existing row for this user and full group name, or creates one. A second
			// commit stores it.
			Object objFound = Cayenne.objectForQuery( getObjectContext(), objectQry );
			
			if( objFound != null ) 
				((DefaultValue)objFound).setValue(newImagesSource);
			else {
				
				DefaultValue imageSourceObj = getObjectContext().newObject(DefaultValue.class);
				imageSourceObj.setValue(newImagesSource);
				imageSourceObj.setName(nameProp.get());
				imageSourceObj.setUser(userName);
			}
			
			getObjectContext().commitChanges();
		}
		
		return SaveResult.SUCEEDED;
	}
	
	
	/**
	 * One statement serves both MED_IMAGES and CORRESPONDS, with $table swapped between the calls.
	 * Procedure links store the prefixed name, so renaming "Fundus" to "Retina" changes
	 * "Image_Fundus" to "Image_Retina".
	 */
	private void updateImageReferences( String prevName, String newName ) {
		
		Map<String,String> parameters = new HashMap<>();
		parameters.put("prefix", getPrefix());
		parameters.put("oldName", prevName);
		parameters.put("newName", newName);
		parameters.put("prefixedOldName", getPrefix() + prevName);
		parameters.put("prefixedNewName", getPrefix() + newName);
		parameters.put("table", "MED_IMAGES");
		
		String sql = "update $table set MIG_GROUP=#bind($newName) where MIG_GROUP=#bind($oldName);";
		
		updateReferencesIn(ImageMeta.class, sql, parameters );
		parameters.put("table", "CORRESPONDS");
		updateReferencesIn(CorrespondenceMeta.class, sql, parameters );
		updateReferencesIn(DefaultValue.class, 
				"update DEFAULT_VALUES set DV_ID=#bind($newName) where DV_ID=#bind($oldName);", parameters );
		updateReferencesIn(ProcedureLink.class, 
				"update L_SAMA_CODES_ACT_TYPE set ACTIVITY_TYPE = #bind($prefixedNewName) where ACTIVITY_TYPE = #bind($prefixedOldName);", parameters );
		
	}

	
	/**
	 * Prefix that procedure-link rows carry in front of the group name.
	 */
	@Override
	public String getPrefix() { return "Image_"; }
	
	
	@Override
	public String toString() {
		
      	return getName();
    }
		
}
