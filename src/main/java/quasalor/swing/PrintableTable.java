/*
 * Renders a Swing table onto printed pages, splitting its rows across pages and shrinking the
 * table to the page width when needed. The constructors set a light grid that shows only vertical
 * lines. setColumnWidths sizes each column and picks its renderer from the model's type and width
 * data. Each print call draws a title, an optional subtitle, a timestamp footer and a page number.
 * It then works out which rows fall on the requested page by walking the rows from the first page,
 * and paints that slice of the table with the header above it.
 */
package quasalor.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PrintableTable extends JTable implements Printable {
	/**
	 * Used only for the "Printed:" timestamp in the page footer.
	 */
	private final DateTimeFormatter dateFormat=DateTimeFormatter.ofPattern("dd MMM yyyy (HH:mm)");
    private String title="", subtitle="";
    /**
     * Chooses coloured renderers for numeric and date columns; false makes both render in black.
     */
    private final boolean colour;

    public PrintableTable(CayenneTableModel model) {
        this(model, true);
    }

    public PrintableTable(CayenneTableModel model, boolean inColor) {
    	super(model);
    	this.colour=inColor;
        setShowGrid(true);
        setShowHorizontalLines(false);
        setGridColor(new Color(180,180,180));
        setIntercellSpacing(new Dimension(1, 1));
        setDoubleBuffered(false);
    }

    public void setPrintTitle(String title) {
        this.title=title;
    }

    public void setPrintSubTitle(String sub) {
        this.subtitle=sub;
    }
    
    public void setPreferredScrollableViewportSize() {
    	// The preferred height is fixed at 695 pixels and the width is whatever the columns
    	// currently total, so this belongs after setColumnWidths.
    	setPreferredScrollableViewportSize(new Dimension(getColumnModel().getTotalColumnWidth(),695));
    }

    /** Sets a renderer and preferred width for each column according to its
     * type, and returns the total width of the columns */
    public int setColumnWidths() {
    	int colWidth=0, totWidth=0;
    	CayenneTableModel cayenneModel=(CayenneTableModel)getModel();
    	TableColumn col;
    	try {
    		TableColumnModel tcm=getColumnModel();
    		for(int colNdx=0; colNdx<cayenneModel.getColumnCount();) {
    			col=tcm.getColumn(colNdx++);
    			// After the increment, colNdx is one more than the column-model index, so the
    			// model is asked for width and type by a 1-based position. The model width is
    			// scaled by 8 pixels per unit and never set below the column's minimum.
    			colWidth=8*cayenneModel.getColumnWidth(colNdx);
    			colWidth=Math.max(col.getMinWidth(), colWidth);
                switch(cayenneModel.getColumnType(colNdx)) {
                case Types.BOOLEAN:
                case Types.BIT:
                case Types.TINYINT:
                	col.setCellRenderer(new MyBooleanRenderer());
                	// Flag columns ignore the model width and take 7 pixels per header character,
                	// so a "Paid" header gives 28, then 36 after the small-column padding below.
                	colWidth=7*col.getHeaderValue().toString().length();
                	break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                	if(colour)
                        col.setCellRenderer(new MyRightJustified(Color.BLUE));
                	else
                        col.setCellRenderer(new MyRightJustified(Color.BLACK));
                    break;
                case Types.DATE:
                    if(colour)
                        col.setCellRenderer(new MyCentreJustified(new Color(55,150,0)));
                    else
                        col.setCellRenderer(new MyCentreJustified(Color.BLACK));
                    break;
                }
                // Narrow columns gain 8 pixels, and wide ones lose 8 above 199 and another 8 above
                // 150. A width of 20 units gives 160, trimmed to 152; 30 units gives 240, trimmed
                // twice to 224.
                if(colWidth<=40)
            	    colWidth+=8;
                else {
                    if(colWidth>199)
            		    colWidth-=8;
                    if(colWidth>150)
            		    colWidth-=8;
                }
                colWidth=Math.min(col.getMaxWidth(), colWidth);
                col.setPreferredWidth(colWidth);
                // The returned total allows 4 extra pixels per column beyond the preferred widths.
                totWidth+=colWidth+4;
            }
            return totWidth;
    	} catch(NullPointerException e) {
    		e.printStackTrace();
    	}
		return totWidth;
    }

    /**
     * Called with increasing page indices, and each call works out its page's rows from scratch,
     * returning NO_SUCH_PAGE once a page would hold no rows.
     */
    @Override
    public int print(Graphics g, PageFormat pageFormat, int pgNdx) throws PrinterException {
		int tableOffset=0;
		double pgHeightForTable;
		pgHeightForTable=0;
    	FontMetrics fm;
    	Graphics2D g2=(Graphics2D)g;
    	g2.setColor(Color.BLACK);
    	int x=(int)pageFormat.getImageableX();
		int y=(int)pageFormat.getImageableY();
		int pgHeight=(int)pageFormat.getImageableHeight();
		int pgWidth=(int)pageFormat.getImageableWidth();
		// A zero imageable origin means there is no margin, so a 15-point top margin is imposed
		// and taken off the usable height.
		if(y == 0) {
			y=15;
			pgHeight=pgHeight - y; // allow page margins
		}
		Font bold=getFont().deriveFont(Font.BOLD);
		fm=getFontMetrics(bold);
		int titleWidth=fm.stringWidth(title);
		int fontDescent=fm.getDescent();
		int fontHeight=fm.getHeight();
		g2.setFont(bold);
		g2.drawString(title, x+((pgWidth-titleWidth)/2), y+fontHeight);
		g2.drawString(subtitle, x, y+2*fontHeight);
		g2.setFont(getFont());
		g2.setColor(Color.DARK_GRAY);
		g2.drawString(new StringBuilder(" Printed: ").append(LocalDateTime.now().format(dateFormat)).toString(),
						(x==0 ? 15 : x), y+pgHeight-fontDescent);
		// The page number is right-aligned against the width of "Page: 99", so numbers up to two
		// digits start at the same position.
		g2.drawString(new StringBuilder("Page: ").append(pgNdx+1).toString(),
						(pgWidth-(x==0?15:0)-g2.getFontMetrics().stringWidth("Page: 99")),
						y+pgHeight-fontDescent);
		// Three text lines are reserved: the title, the subtitle and the footer.
		pgHeight=pgHeight-(3*fontHeight);
		
		double scale=1;
		int tableWidth=getColumnModel().getTotalColumnWidth();    
		int tableWidthOnPage;
	    // A table wider than the page is scaled down uniformly, and every row and header height is
	    // multiplied by the same factor; for example, 800 pixels wide on a 500-wide page gives
	    // scale 0.625.
	    if(tableWidth >= pgWidth) {
	    	scale=pgWidth/(double)tableWidth;
	    	tableWidthOnPage=pgWidth;
	    }
	    else {
	    	// The table is centred only when there is no subtitle; otherwise it stays aligned with
	    	// the subtitle, which is drawn from the left edge.
	    	if(subtitle.length() == 0) // must be room to centre the table
	    		tableOffset=(int)Math.floor((double)(pgWidth-tableWidth)/2);
	    	tableWidthOnPage=tableWidth; // table width can only reduce
	    }
		double headerHeightOnPage=getTableHeader().getHeight()*scale;
	    pgHeight-=headerHeightOnPage;
		
		int rowNo=0; // Start with zero
		double scaledRowHeight;
		double totPgOffset=0;
		// Pages 0 to pgNdx are filled greedily with whole rows, and totPgOffset ends as the summed
		// height of all earlier pages. With a usable height of 600 and 16-pixel rows at scale 1,
		// each page takes 37 rows (592), so page index 2 starts at offset 1184.
		for(int pgCnt=0; pgCnt<=pgNdx; pgCnt++) {
		    totPgOffset+=pgHeightForTable;
		    pgHeightForTable=0;
		    for(; rowNo<this.getRowCount(); rowNo++) {
		    	scaledRowHeight=getRowHeight(rowNo)*scale;
			    if((pgHeightForTable+scaledRowHeight) > pgHeight)  {
				    break;
			    }
			    pgHeightForTable+=scaledRowHeight;
		    }
		    if(pgHeightForTable==0)  
			    return Printable.NO_SUCH_PAGE;
        }
		int g2PgOffset=(int)totPgOffset;
		g2.translate(x, y); // starting point: title
		// The 2.33 font heights place the table below the title and subtitle, leaving room for the
		// header, which is drawn afterwards.
		g2.translate(0.0, headerHeightOnPage+(2.33*fontHeight)); // translates the coord system for the table
		// Shifting up by totPgOffset and clipping to the current slice makes paint draw only this
		// page's rows.
		g2.translate(tableOffset, -totPgOffset);
		g2.setClip(0,g2PgOffset,tableWidthOnPage, (int)Math.floor(pgHeightForTable));
		Color selectionColor=this.getSelectionBackground();
		// The selection background is swapped for white while painting and restored afterwards, so
		// selected rows print unshaded.
		setSelectionBackground(Color.WHITE);
		g2.scale(scale,scale);
		this.paint(g2);
		g2.scale(1/scale,1/scale);
		setSelectionBackground(selectionColor);
		int[] xPoints={0,0,tableWidthOnPage-1};
		int[] yPoints={0,g2PgOffset+(int)pgHeightForTable-1, g2PgOffset+(int)pgHeightForTable-1};
		g2.drawPolyline(xPoints, yPoints, 3);
		if(rowNo==getRowCount())
			g2.drawLine(xPoints[1], yPoints[1]-2,xPoints[2], yPoints[2]-2);
		// Undoes the page offset and moves up by the header height, so the header is painted just
		// above this page's first row.
		g2.translate(0.0,g2PgOffset);
		g2.translate(0.0,-headerHeightOnPage);
		g2.setClip(0, 0,tableWidthOnPage,(int)Math.ceil(headerHeightOnPage));
		g2.scale(scale,scale);
		getTableHeader().paint(g2);
		g2.drawLine(0, 0, 0, (int)Math.ceil(headerHeightOnPage));
		 // cleanup before we leave
		g2.dispose();
		return Printable.PAGE_EXISTS;
    }
}
