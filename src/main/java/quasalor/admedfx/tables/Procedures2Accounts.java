package quasalor.admedfx.tables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SQLTemplate;

/**
 * This is a method of converting a List of Procedures into Account ie. 'AMA style' Procedure Codes
 *
 */
public class Procedures2Accounts
{
	/**
	 * Shared by both queries. distinctCodes is replaced on every match, so one instance serves one
	 * conversion at a time.
	 */
	private final Map<String, Object> parameters = new HashMap<>();
	private final Map<String, Integer> accounts = new HashMap<>();
	private final DataContext context = VisionsMap.getContext();
	private final SQLTemplate matchQry;

	public Procedures2Accounts()
	{
		var prefix = new AccountGroup().getPrefix();
		// A 3-character prefix gives position 4, so the substring is the account name without the
		// prefix.
		parameters.put( "prefixLen", prefix.length() + 1 ); // SQL substring positions start at 1
		parameters.put( "prefix", prefix );

		// $prefix and $distinctCodes are inserted as raw text, not bound. Each row holds an
		// account and how many of the given codes it links, most first.
		var sql = "select substring( ACTIVITY_TYPE, $prefixLen, 99 ) as NAME, count(*) as CNT from L_SAMA_CODES_ACT_TYPE "
				+ "where ACTIVITY_TYPE like '$prefix%' and SAMA_CODES in ($distinctCodes) group by ACTIVITY_TYPE order by CNT desc";

		matchQry = new SQLTemplate( AccountGroup.class, sql );
		matchQry.setFetchingDataRows( true );

		// compareDataRows looks up every matched name in this map. The map is filled only here,
		// once per instance.
		loadAccountProcedureCounts();
	}

	/*
	 * this gets the Accounts and the number of procedure links associated with each one.
	 */
	private void loadAccountProcedureCounts() {
		var sql = "select substring( ACTIVITY_TYPE, $prefixLen, 99 ) as NAME, count(*) as CNT from L_SAMA_CODES_ACT_TYPE "
				+ "where ACTIVITY_TYPE like '$prefix%' group by ACTIVITY_TYPE";
		var accountQry = new SQLTemplate( ProcedureLink.class, sql );
		accountQry.setCacheStrategy( QueryCacheStrategy.NO_CACHE );
		accountQry.setFetchingDataRows( true );
		accountQry.setParameters( new Map[] { parameters } );

		for ( DataRow row : (List<DataRow>) VisionsMap.getContext().performQuery( accountQry ) ) {
			// Read through its string form, whatever numeric type the driver returns.
			var procedureCount = Integer.valueOf( row.get( "CNT" ).toString() );
			var accountGrp = row.get( "NAME" ).toString();
			accounts.put( accountGrp, procedureCount );
		}
		System.err.println( "\nAccounts[name=cnt]: " + accounts + "\n" );
	}

	/**
	 * Output order is admin notes, then matched accounts joined by "; ", then leftover codes. For
	 * example, accounts A and B with leftovers 0190 and 0191 give "A; B\nAdd 0190, 0191".
	 */
	public String convert( List<AppointmentProcedure> procedureList ) {
		var result = "";
		var extra = "";
		var adminNote = "";

		var procList = new ArrayList<AppointmentProcedure>( procedureList );
		for ( var account : getMatchingAccounts( procList ) ) {

			var accountResult = removeMatchedProcedures( account, procList );
			if ( result.length() > 0 && !accountResult.isEmpty() && !result.endsWith( "; " ) ) {
				result += "; ";
			}
			result += accountResult;

			// Stops once every procedure has been consumed by an account.
			if ( procList.isEmpty() )
				break;
		}

		if ( !procList.isEmpty() ) { // still have some code leftovers...
			Collections.sort( procList );

			for ( var proc : procList ) {
				var code = proc.getCode();

				switch ( code ) { // handle the 'special' codes
				case "9999":
					// End note
					if ( extra.length() > 0 )
						extra += ".\n";
					extra += "End note";
					break;

				case "0000":
					// Admin note
					adminNote = proc.getNote();
					if ( adminNote == null ) {
						adminNote = "";
						// continue skips the note append below, so this note is used only as the
						// admin note.
						continue;
					}
					if ( !adminNote.isBlank() )
						adminNote += ". "; // add spacer to any following text
					continue;

				case "0001":
					// Post Op
					adminNote += "PO";
					var postOpNote = proc.getNote();
					if ( postOpNote != null && !postOpNote.isBlank() )
						adminNote += ": " + postOpNote;
					adminNote += ". "; // add spacer to any following text
					continue;

				default: // add to results string
					if ( extra.length() > 0 ) {
						extra += ", ";
					} else if ( result.length() > 0 ) {
						// "\nAdd " goes in only before the first leftover code, and only when an
						// account matched.
						result += "\nAdd ";
					}
					extra += code;
				}

				// Reached only by "9999" and ordinary codes.
				var note = proc.getNote();
				if ( note != null && note.length() > 0 )
					extra += ": " + note;
			}
		}

		return adminNote + result + extra;
	}

	/**
	 * gets a list of Accounts that match the provided Procedure (appointment) list
	 * 
	 * @param procList
	 *            procedure appointment list
	 * @return List of matching Accounts
	 */
	private List<AccountGroup> getMatchingAccounts( List<AppointmentProcedure> procList ) {

		// With nothing left to match, the query is skipped.
		if ( !procList.isEmpty() ) {
			parameters.put( "distinctCodes", getDistinctCodes( procList ) );
			List<DataRow> dataMatches = context.performQuery( matchQry.createQuery( parameters ) );
			// SQL orders by count only. Ties are then settled here by missing links.
			Collections.sort( dataMatches, this::compareDataRows );

			var matchList = new ArrayList<AccountGroup>();
			for ( var row : dataMatches ) {
				matchList.add( context.objectFromDataRow( AccountGroup.class, row ) );
			}
			return matchList;
		}
		return new ArrayList<>();
	}

	/**
	 * Duplicates are dropped and quotes doubled. For example, 0190, 0190, O'1 gives '0190','O''1'.
	 */
	private String getDistinctCodes( List<AppointmentProcedure> procList ) {
		// quotes inside a code are doubled so they stay within the SQL literal
		return procList.stream().map( AppointmentProcedure::getCode ).distinct()
				.map( code -> code == null ? null : code.replace( "'", "''" ) )
				.collect( Collectors.joining( "','", "'", "'" ) );
	}

	/**
	 * More matched codes come first. On equal counts, fewer unmatched links come first. For
	 * example, A links 5 and matches 3 (2 missing), B links 3 and matches 3 (0 missing), so B
	 * sorts first.
	 */
	private int compareDataRows( DataRow row1, DataRow row2 ) {

		var procCnt1 = Integer.parseInt( row1.get( "CNT" ).toString() );
		var procCnt2 = Integer.parseInt( row2.get( "CNT" ).toString() );

		if ( procCnt1 == procCnt2 ) {
			System.err.println( row1.get( "NAME" ) + "  =>  " + accounts.get( row1.get( "NAME" ) ) );
			var missCnt1 = accounts.get( row1.get( "NAME" ) ) - procCnt1;
			var missCnt2 = accounts.get( row2.get( "NAME" ) ) - procCnt2;
			return missCnt1 - missCnt2; // fewest missing links sorted first...
		} else
			return (procCnt1 > procCnt2) ? -1 : 1; // most matches compared first
	}

	/**
	 * Remove all procedures that match the provided account.
	 * 
	 * @param account
	 *            the Account to match
	 * @param procList
	 *            list of procedures from the requesting appointment
	 * @return an empty string if too few procedures matched, otherwise the account's name with
	 *         any exclusions and notes
	 */
	private String removeMatchedProcedures( AccountGroup account, List<AppointmentProcedure> procList ) {

		var foundList = new ArrayList<AppointmentProcedure>();
		var procedureNotes = ""; // any notes for the individual procedures
		var exclusions = ""; // codes of the account missing from the procedure list
		var foundCnt = 0;
		var excludedCnt = 0;

		// indexOf relies on ProcedureCode.equals accepting an AppointmentProcedure. Only the first
		// equal entry is removed, so a duplicated code leaves one copy behind.
		for ( var code : account.getProcedures() ) {
			var found = procList.indexOf( code );
			if ( found > -1 ) {
				// found this code in the procedure list, remove it
				foundList.add( procList.remove( found ) );

				// foundCnt indexes the item just added, then counts it.
				var note = foundList.get( foundCnt++ ).getNote();
				if ( note != null && !note.isBlank() ) {
					// An identical note is written only once per account.
					if ( !procedureNotes.contains( note ) ) {
						if ( procedureNotes.length() > 0 ) {
							procedureNotes += ", ";
						}
						if ( code.getCode().equals( "0201" ) ) {
							// prefix notes of code 0201 with the code, once
							if ( !procedureNotes.contains( code.getCode() ) ) {
								procedureNotes += code.getCode() + ": ";
							}
						}
						procedureNotes += note;
					}
				}
			} else {
				// keep a list of any items that aren't included in the account
				if ( exclusions.length() > 0 )
					exclusions += ",";
				exclusions += code.getCode();
				excludedCnt++;
			}
		}

		String accountResult;
		// Accepted only when matches outnumber missing codes. For example, 2 found against 2
		// missing is rejected.
		if ( foundCnt > excludedCnt ) {
			accountResult = account.getName();
			if ( exclusions.length() > 0 ) {
				accountResult += " [excl: " + exclusions + "]";
			}
			if ( procedureNotes.length() > 0 ) {
				accountResult += " " + procedureNotes;
			}
		} else {
			// Appended at the end, so list order changes. Leftovers are sorted later in convert.
			procList.addAll( foundList ); // return the found appointments to the list
			accountResult = "";
		}
		return accountResult;
	}

}
