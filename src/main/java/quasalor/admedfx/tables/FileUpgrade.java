/*
 * Keeps update files as database records: a record is found by key or created, given a downloaded
 * file whose name is split into folder, name, version and extension, and then saved. updateAll
 * works through a JSON list inside one transaction bound to the thread. For each record, save
 * copies the stored bytes to a backup path, commits the row, and then streams the new file into
 * the BLOB column with a raw SQL update. After the commit, the downloaded files are deleted, other
 * clients get a "NewVersionReleased" notice, and the oldest day of backups is pruned. setFile
 * fills newFile and prevFilePath, which save then reads, so setFile must come before save.
 */
package quasalor.admedfx.tables;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import quasalor.admedfx.tables.auto._FileUpgrade;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.access.DataNode;
import org.apache.cayenne.access.Transaction;
import org.apache.cayenne.access.types.ExtendedType;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SQLTemplate;
import org.apache.cayenne.query.SelectQuery;

import others.ralleytn.simple.json.JSONArray;
import others.ralleytn.simple.json.JSONObject;

public class FileUpgrade extends _FileUpgrade {

	/**
	 * The downloaded file assigned by setFile. When it is non-null, save backs up and uploads it,
	 * and updateAll deletes it after the commit.
	 */
	private File newFile;
	/**
	 * Backup target for the bytes stored now. It is computed only for records that are not NEW,
	 * since a NEW record has nothing stored yet.
	 */
	private Path prevFilePath;
	
	/**
	 * Shared by all instances and built on the first upload, together with the InputStreamType
	 * registration.
	 */
	private static SQLTemplate updBlob;
	
	/**
	 * Splits a file name at " (", at ")" and just before " [". The lookahead keeps the bracket, so
	 * "viewer.jar [x64]" gives "viewer.jar" and " [x64]".
	 */
	private static Pattern metaDataPat = Pattern.compile(" \\(|\\)|(?= \\[)");
	/**
	 * Matches a dash, then digits, then everything to the end. Replacing that with "" leaves the
	 * text before the version, so "viewer-2.1.jar" becomes "viewer", length 6.
	 */
	private static Pattern versionPat = Pattern.compile("-(\\d+).*$");


	
	/**
	 * The lookup uses pkID as given, but a record created here stores it upper-cased. A missing
	 * record comes back NEW, with a fixed early date and no file.
	 */
	public static FileUpgrade getLocal( String pkID ) {

		FileUpgrade localVersion = null;

		localVersion = Cayenne.objectForPK(VisionsMap.getContext(), FileUpgrade.class, pkID);

		if( localVersion == null ) {
			localVersion = VisionsMap.getContext().newObject(FileUpgrade.class);
			localVersion.setDate(new Date( 949724643845l )); //Year 00 time
			localVersion.setPkID(pkID.toUpperCase());
		}
		
		return localVersion;
	}
	
	
	/**
	 * Finds a record by folder, name and extension; the name is parsed against root "/". It
	 * returns the first result whose architecture is blank or contains any word of osArch. Result
	 * order decides, so a blank-architecture row seen first wins over a later exact match. With no
	 * hit, a NEW record is returned.
	 */
	@Deprecated
	public static FileUpgrade getLocal( String fileName, String osArch ) {
		
		// This instance only carries the parsed parts into the query; setFileNameParts writes them
		// through the superclass setters.
		FileUpgrade predicate = new FileUpgrade();
		predicate.setFileNameParts(new File("/"+fileName), Paths.get("/"));
		
		SelectQuery query = new SelectQuery(FileUpgrade.class);
		query.andQualifier(ExpressionFactory.matchExp("folder", predicate.getFolder()));
		query.andQualifier(ExpressionFactory.matchExp("name", predicate.getName()));
		query.andQualifier(ExpressionFactory.matchExp("extension", predicate.getExtension()));
		query.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		List<FileUpgrade> result = VisionsMap.getContext().performQuery(query);
		
		if( !result.isEmpty() ) {
			
			Pattern osArchPat = null;
			
			// For "linux x86_64", the split on non-word characters gives "linux" and "x86_64" (the
			// underscore counts as a word character). The pattern becomes \b(linux|x86_64)\b,
			// case-insensitive.
			if( osArch != null && !osArch.isBlank() )
				osArchPat = Pattern.compile("\\b("+Pattern.compile("\\W+").splitAsStream(osArch).filter(s -> !s.isEmpty()).collect(Collectors.joining("|"))+")\\b",Pattern.CASE_INSENSITIVE );
			for( FileUpgrade localVersion : result ) {
				
				String dbOsArch = localVersion.getArchitecture();
				if( dbOsArch == null || dbOsArch.isBlank() )
					return localVersion;
				
				if( osArchPat != null && osArchPat.matcher(dbOsArch).find() )
					return localVersion;
			}
		}
	
		FileUpgrade newRecord = VisionsMap.getContext().newObject(FileUpgrade.class);
		// The key is the current time in milliseconds, written in base 36 and upper-cased.
		newRecord.setPkID( Long.toString(System.currentTimeMillis(), 36).toUpperCase());
		
		return newRecord;
	}
	
	
	/**
	 * Takes "viewer-2.1.jar": verPos is 6, extPos is 10 and the length is 14. That gives name
	 * "viewer", version "-2.1" and extension "jar". For "viewer.jar [x64]" nothing matches the
	 * version, so verPos falls back to extPos. The version is then " [x64]", taken from the split
	 * part. The name is expected to contain a '.' before its extension.
	 */
	private void setFileNameParts( File updateFile, Path root ) {

		String[] part = metaDataPat.split(updateFile.getName());
		boolean hasAppendedVersion = part.length > 1 && part[1].endsWith("]");

		String fullName = part[0];
		int verPos = versionPat.matcher(fullName).replaceFirst("").length();
		int extPos = fullName.lastIndexOf('.');
		int nameLength = fullName.length();
		
		if( verPos == nameLength ) 
			verPos = extPos;
		else {
			// A '-' or '.' just before the matched dash is moved into the version instead of the
			// name.
			char preVer = fullName.charAt(verPos-1);
			if( preVer == '-' || preVer == '.') verPos--;
		}

		// The folder is relative to root, with backslashes turned into '/' so stored folders look
		// the same on every platform.
		String folder = root.relativize(updateFile.getParentFile().toPath()).toString();
		folder = folder.isBlank() ? folder : folder.replace('\\','/');

		// Writes go through super because this class overrides the part setters with no-ops.
		super.setFolder( folder );
		super.setExtension( fullName.substring( extPos+1, nameLength ));
		super.setName( fullName.substring( 0, verPos ));
		
		String version = fullName.substring( verPos, extPos );
		if( version.isBlank() && hasAppendedVersion )
			version = part[1];
		super.setVersion(version);
		
	}
	
	
	/**
	 * Rebuilds the file name from the stored parts, the reverse of setFileNameParts. A bracketed
	 * version goes after the extension ("viewer.jar [x64]"); any other version goes before it
	 * ("viewer-2.1.jar").
	 */
	private String getCurrentFileName() {
		
	    String fullFileName = getName();
	    String version = getVersion();
	    
	    if( version.endsWith( "]" )) {
		    fullFileName += "." + getExtension().trim();
	    	fullFileName += version;
	    }else {
	    	fullFileName += version;
		    fullFileName += "." + getExtension().trim();
	    }
	    
	    return fullFileName;
	
	}
	
	
    /**
     * These four setters do nothing, so the name parts can change only through setFile, which
     * parses them from a file.
     */
    @Override 
	@Deprecated
    public void setExtension( String extension ) { }
	
    @Override 
	@Deprecated
    public void setVersion( String version ) { }
 	
    @Override 
	@Deprecated
    public void setFolder( String folder ) { }
	
    @Override 
	@Deprecated
    public void setName( String name ) { }
	
	/**
	 * A null or missing file is ignored. Root is user.dir/temp, so "../bak" normalizes to
	 * user.dir/bak/<folder>/<current name>. That is the tree deleteOldestBackup walks. The backup
	 * path must be built from the current parts before setFileNameParts overwrites them.
	 */
	public void setFile( File updateFile ) {
		
		if( updateFile == null || !updateFile.exists() ) return;

		Path root = Paths.get(System.getProperty("user.dir"), "temp");

		if( getPersistenceState() != PersistenceState.NEW ) {
			
			//compute backup location
			prevFilePath = Path.of("../bak", getFolder(), getCurrentFileName());
			prevFilePath = root.resolve(prevFilePath).normalize();
		}
		
		setFileNameParts(updateFile, root);
		newFile = updateFile;
		
	}
	
		
	/**
	 * Each entry carries "localVersion" (a FileUpgrade) and an optional "downloadVersion" (a
	 * File), plus "osArch", "status", "lastUpdate", "sha256" and "file". Binding the transaction
	 * to the thread puts every record's commitChanges and blob update into one batch, committed
	 * together.
	 */
	@SuppressWarnings("resource")
	public static void updateAll( JSONArray<JSONObject> fileList, DateFormat dateFormat ) {
		
		DataContext ctx = VisionsMap.getContext();
		
		Transaction saveBatch = ctx.getParentDataDomain().createTransaction();
		Transaction.bindThreadTransaction(saveBatch);

		try {

			for( JSONObject fileEntry : fileList ) {

				String osArch = fileEntry.getString("osArch");
				String status = fileEntry.getString("status");
				FileUpgrade dbRecord = (FileUpgrade)fileEntry.get("localVersion");
				File updatedFile = (File)fileEntry.get("downloadVersion");
				
				// Date, hash and file change only when a download exists; architecture and status
				// are set on every entry.
				if( updatedFile != null ) {
					
					dbRecord.setDate(fileEntry.getDate("lastUpdate", dateFormat));
					dbRecord.setSha256(fileEntry.getString("sha256"));
					dbRecord.setFile(updatedFile);
				}
				
				dbRecord.setArchitecture(osArch);
				dbRecord.setStatus(status);
				
				// save returns true only when it wrote something; only those entries are reported
				// on stderr.
				if( dbRecord.save() ) {
					
		    		System.err.print("   "+status+"  "+fileEntry.get("file"));

		    		if(osArch != null && !osArch.isBlank()) 
			    		System.err.print(" ("+osArch+")");
		    		System.err.println("  ->  "+dbRecord.getPkID());
				}
			}
			
			saveBatch.commit();

			// The local files are removed after the commit; a failed delete is ignored.
			for( JSONObject fileEntry : fileList ) {
				FileUpgrade dbRecord = (FileUpgrade)fileEntry.get("localVersion");
				try {
					if( dbRecord.newFile != null )
						dbRecord.newFile.delete();
				}catch( Exception ex ) {}
			}

			// Runs only after a successful commit and cleanup; any exception before this point
			// skips it and the backup pruning.
			VisionsMap.notifyOthers("NewVersionReleased", "NotifyUsers");
			
			deleteOldestBackup();

		} catch (Exception ex) {

			ex.printStackTrace();

			// Any exception marks the batch for rollback. Backup files already copied and temp
			// files already deleted stay as they are.
			saveBatch.setRollbackOnly();

		}finally {
			
			// The thread is unbound before the rollback so that it does not keep the transaction
			// afterwards.
			Transaction.bindThreadTransaction(null);
			
			if( saveBatch.getStatus() == Transaction.STATUS_MARKED_ROLLEDBACK ) {
				try {
					saveBatch.rollback();
				} catch (Exception EX) { EX.printStackTrace(); }
			}
		}
			
	}
	
	
	/**
	 * A NEW record without a file is skipped. Otherwise work happens only when the whole context
	 * is reported dirty. The order matters: backup reads the old stored bytes, the commit makes
	 * sure the row exists, and only then does the raw update overwrite the BLOB.
	 */
	private boolean save() throws Exception { 

		if( getPersistenceState() == PersistenceState.NEW && newFile == null ) 
			return false;
		
		if( CayenneUtils.isDirty((DataContext) getObjectContext()) ) {
			
			backupPreviousFile();
			getObjectContext().commitChanges();
			saveNewFile2DB();
                     
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Needs both a new file and a backup path. It reads the bytes stored under this key through
	 * FileBlob and copies them over any earlier backup of the same name. Any failure is printed
	 * and ignored, so save goes on without a backup.
	 */
	private void backupPreviousFile() {
		
  		if( newFile == null || prevFilePath == null ) return;

		InputStream ins = null;
		
		try {

			Files.createDirectories(prevFilePath.getParent());
			
			FileBlob currentBlob = Cayenne.objectForPK(getObjectContext(), FileBlob.class, getPkID());
			ins = new ByteArrayInputStream(currentBlob.getFile());
			Files.copy(ins, prevFilePath, StandardCopyOption.REPLACE_EXISTING);
			
		}catch (Exception EX) {
			EX.printStackTrace();
		}
	}
	
	
	/**
	 * Registered on the adapter so that a #bind value of type InputStream is passed to JDBC
	 * setBinaryStream, and a null becomes SQL NULL. Both read methods return null, so this type
	 * serves only for binding parameters.
	 */
	private class InputStreamType implements ExtendedType {
        
    	public String getClassName() {
            return InputStream.class.getName();
        }
        
    	public Object materializeObject( CallableStatement statement, int index, int type ) throws Exception {
        	return null;
        }
        
        @Override
        public Object materializeObject( ResultSet rs, int index, int type ) throws Exception {
        	return null;
        }
        
        @Override
        public void setJdbcObject( PreparedStatement statement, Object value, int pos, int type, int scale )
                throws Exception {
            if (value == null) {
                statement.setNull(pos, type);
            }else
            	statement.setBinaryStream(pos, (InputStream) value);
        }
	}
	
	
	/**
	 * Streams newFile into FILEBLOB of the UPDATES row with this key; the row must already be
	 * committed. The stream is closed after the query by try-with-resources. The shared template's
	 * parameters are replaced on every call.
	 */
	private void saveNewFile2DB() throws Exception {

		if( newFile != null ) {
			
			try ( FileInputStream fileStream = new FileInputStream(newFile)){

				//actually fill the BLOB
				if( updBlob == null ) {
				    
					DataNode node = ((DataContext) getObjectContext()).getParentDataDomain().getDefaultNode();
				    node.getAdapter().getExtendedTypes().registerType(new InputStreamType());
				    
				    String sqlUpd = "update UPDATES set FILEBLOB = #bind($fileBlob 'BLOB') where UPD_ID = #bind($pkID)";
				    updBlob = new SQLTemplate(FileUpgrade.class, sqlUpd);
				}
				
				Map<String,Object> parameters = new HashMap<>();
				parameters.put("fileBlob", fileStream);
				parameters.put("pkID", getPkID());
				updBlob.setParameters(parameters);
				
				((DataContext) getObjectContext()).performNonSelectingQuery(updBlob);				
			}
		
			// The local file is removed by updateAll once the batch is committed.
		} 		
	}
			
	/**
	 * Groups every file under user.dir/bak by last-modified day (java.sql.Date text, yyyy-mm-dd).
	 * The TreeMap keeps days in ascending order, so the first entry is the oldest. With three days
	 * present, only the files of the oldest day are deleted, leaving two days. Directories are
	 * kept, and any error, such as a missing bak folder, is ignored.
	 */
	private static void deleteOldestBackup() {
		
		try {
			Path backupPath = Paths.get(System.getProperty("user.dir"), "bak");

			TreeMap<String, List<File>> tm;
			try ( Stream<Path> walk = Files.walk(backupPath) ) {
				tm = walk
									                    .map(Path::toFile)
									                    .filter(File::isFile)
									                    .collect(Collectors.groupingBy(f -> new java.sql.Date(f.lastModified()).toString(), TreeMap::new, Collectors.toList()));
			}

			if( tm.size() > 2 )				                    
				tm.firstEntry().getValue().forEach( File::delete );
		} catch (Exception e) {}
	}
	

}
