/*
 * Read-only table model over a list of database objects. Each column is a pair of property path
 * and header title given by setColumnNames, with zero columns until then; cells read the nested
 * property, and edits are ignored.
 */
package quasalor.swing;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import quasalor.admedfx.tables.CayenneInterface;
import quasalor.admedfx.tables.CayenneUtils;

/**
 * This class pulls data from a list of Cayenne objects into a JTable.
 */
public class CayenneTableModel extends AbstractTableModel implements AutoCloseable
{
	private final List<? extends CayenneInterface>   rs;
	private String[][] colMap;

	public CayenneTableModel(List<? extends CayenneInterface> list) {
		rs = list;
	}

	public int getRowCount() {
		return rs.size();
	}

	public int getColumnCount() {
		if( colMap != null && colMap.length > 0 ) {
			return colMap.length;
		}
		return 0;
	}

	public void setColumnNames(String[][] names) {
		colMap = names;
	}
	
	public String getColumnName(int col) {
		return colMap[col][1];
	}	

	public int getColumnWidth(int col) {
		// Takes a one-based column, decremented before indexing, and reads from the first row, so
		// the list must not be empty.
		return CayenneUtils.getDbColumnWidth(rs.get(0), colMap[--col][0]);
	}

	public int getColumnType(int col) {
		return CayenneUtils.getDbColumnType(rs.get(0), colMap[--col][0]);
	}

	public Object getValueAt(int row, int col) {
		String dbCol = colMap[col][0];
		// A column with no property path shows an empty string.
		if( dbCol != null) {
			return rs.get(row).readNestedProperty(dbCol);
		}
		return "";
	}
    
   public void setValueAt(Object val, int row, int col)  {}

	@Override
	public void close() throws Exception {
	}	
}
