/*
 * Medicine product entity with a cached display text and several static lookups. toString builds
 * "name  strength+units (pack)" once and records the pack suffix's length, which getDescription
 * uses to strip the pack. getTopDosages ranks recently prescribed quantities, and the static
 * methods query current products, ICD-linked products, top products or name matches.
 */
package quasalor.admedfx.tables;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import quasalor.admedfx.tables.auto._Product;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.NamedQuery;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SQLTemplate;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;

/**
 * Product entry
 * 
 *
 */
@SuppressWarnings("serial")
public class Product extends _Product implements Comparable<String> {

	/**
	 * Built on first use and reused. Only its parameters change per call.
	 */
	private SQLTemplate topDosagesQry;
	private String description;
	/**
	 * Length of the " (pack)" suffix, set by toString. getDescription runs toString first if
	 * needed.
	 */
	private int packLen;

	/**
	 * returns the most popular dosage quantities, according to prescription usage
	 * 
	 * @return list of Strings, each a potential dosage value
	 */
	public List<String> getTopDosages() {
		if ( topDosagesQry == null ) {
			topDosagesQry = new SQLTemplate( PrescriptionMetaItem.class,
					"select MSD_QTY from MED_SCRIPT_DETAIL "
							+ "where FDATE > #bind($dayt) and MEDPRAX_PRODUCT_CODE = #bind($productId) "
							+ "group by MSD_QTY order by COUNT(*) desc" );
			topDosagesQry.setCacheStrategy( QueryCacheStrategy.NO_CACHE );
			topDosagesQry.setFetchingDataRows( true );
			// At most twelve quantities are returned, most often prescribed first.
			topDosagesQry.setFetchLimit( 12 );
		}
		var parameters = new HashMap<String, Object>();
		// only prescriptions from the last two years are counted
		var twoYearsAgo = LocalDate.now().minusYears( 2 );
		parameters.put( "dayt", Date.valueOf( twoYearsAgo ) );
		parameters.put( "productId", getCode() );

		List<DataRow> rowList = getObjectContext().performQuery( topDosagesQry.createQuery( parameters ) );

		return rowList.stream().map( row -> row.get( "MSD_QTY" ).toString() )
				.collect( Collectors.toList() );
	}

	@Override
	public int compareTo( String productName ) {
		// Compares the name, ignoring case, with a plain name string rather than with another
		// Product.
		return getName().compareToIgnoreCase( productName );
	}

	public String getDescription() {
		// Called only for its side effect of filling description and packLen on first use.
		toString();
		// packLen is 0 without a pack, otherwise at least 4. For example, " (24)" has length 5, so
		// "PANADO  500MG (24)" yields "PANADO  500MG".
		if ( packLen > 1 ) {
			return description.substring( 0, description.length() - packLen );
		} else
			return description;
	}

	public boolean isDiscontinued() {
		return getFstatus().startsWith( "D" );
	}

	@Override
	public String toString() {
		if ( description == null ) {
			String units = null;
			var strength = getStrength();
			// Strength takes precedence over volume, and units come from whichever of the two was
			// used.
			if ( strength == null ) {
				strength = getVolume();
				if ( strength == null ) {
					strength = "";
				} else {
					units = getVolumeUnits();
				}
			} else {
				units = getStrengthUnits();
			}
			strength += (units == null ? "" : units);
			if ( !strength.isBlank() ) {
				// Drops the strength when the name already shows it. For example, strength "500"
				// with units "mg" gives "500mg", which is found in the name "PANADO 500MG" as
				// "500MG".
				if ( getName().contains( strength.toUpperCase() ) ) {
					strength = "";
				} else {
					strength = "  " + strength;
				}
			}
			var pack = getPacksize();
			// A pack size that is null, blank or "1" adds no suffix.
			if ( (pack == null) || pack.isBlank() || pack.equals( "1" ) ) {
				pack = "";
			} else {
				pack = " (" + pack + ")";
			}
			packLen = pack.length();
			description = getName() + strength + pack;
		}
		return description;
	}

	private static SelectQuery allProductsQry;

	public static List<Product> getAllProducts() {
		// Built once and shared by all callers. Results may be served from Cayenne's shared cache.
		if ( allProductsQry == null ) {
			allProductsQry = new SelectQuery( Product.class );
			// Excludes products whose fstatus is exactly "D".
			allProductsQry.setQualifier(
					ExpressionFactory.noMatchExp( "fstatus", "D" ) );
			allProductsQry.addOrdering( "name",
					SortOrder.ASCENDING );
			allProductsQry.setCacheStrategy( QueryCacheStrategy.SHARED_CACHE );
		}
		return VisionsMap
				.getContext().performQuery( allProductsQry );
	}

	/**
	 * returns a List containing products recorded with the ICD code of the first diagnosis
	 * 
	 * @param diagnosis
	 *            - List of diagnosis
	 * @return List of products or empty List
	 */
	public static List<Product> getIcdProducts( List<PatientDiagnosis> diagnosis ) {
		// Only the first diagnosis is used, and an empty list throws IndexOutOfBoundsException.
		Map<String, Object> parameters = Collections.singletonMap( "icdCode",
				diagnosis.get( 0 ).getIcdCode() );
		return VisionsMap
				.getContext()
				.performQuery( new NamedQuery( "getIcdProducts", parameters ) );
	}

	private static NamedQuery topProductsQry;

	public static List<Product> getTopProducts() {
		if ( topProductsQry == null ) {
			// Without a database the query is never built and an empty list is returned.
			if ( VisionsMap.NO_DB )
				return Collections.emptyList();
			topProductsQry = new NamedQuery( "getTopProducts" );
		}
		return VisionsMap.getContext().performQuery( topProductsQry );
	}

	public static List<Product> getProductsMatching( String filter ) {
		var matchProductsQry = new SelectQuery( Product.class );
		matchProductsQry.addOrdering( "name", SortOrder.ASCENDING );
		// The filter must be followed by a space in the name. For example, "PANADO" matches
		// "PANADO 500MG" but not a name that ends in "PANADO".
		matchProductsQry.andQualifier( ExpressionFactory.likeExp( "name", "%" + filter + " %" ) );
		return VisionsMap.getContext().performQuery( matchProductsQry );
	}

}
