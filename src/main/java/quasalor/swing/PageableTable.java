package quasalor.swing;

import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.ProgressMonitor;

/**
 * A Pageable for printing a PrintableTable.
 * 
 * Calls to setPrintable, setPageFormat and setPrintRequestAttributeSet
 * invalidate and recalculate the page count made by getNumberOfPages.
 */

public class PageableTable extends MyPageable implements Runnable {

	private PageFormat            pgFrm;
	private PrintableTable        prnTable;
    private volatile PrinterJob            prnJob;
	private volatile ProgressMonitor       monitor;
    private volatile int                   currentPg;
	/**
	 * -1 means the page count has not been calculated yet.
	 */
	private int                   pgCount   = -1;

	
	public PageableTable(PrintRequestAttributeSet pras, PrintableTable pt) {
		this.pgFrm = getPageFormat(pras);
		prnTable    = pt;
	}
	public PageableTable(PrintableTable pt, boolean landscape) {

		OrientationRequested  xO;
		
		if( landscape) {
			xO = OrientationRequested.LANDSCAPE;
		}
		else {
			xO = OrientationRequested.PORTRAIT;
		}

		PrintRequestAttributeSet prnSet = new HashPrintRequestAttributeSet( xO );
		// Margins and printable area in millimetres on A4 paper.
		prnSet.add( new MediaPrintableArea(15, 10, 185, 267, MediaPrintableArea.MM));
		prnSet.add( MediaSizeName.ISO_A4);
		
		this.pgFrm = getPageFormat(prnSet);
		prnTable    = pt;
	}

	/**
	 * @param pt must be a PrintableTable
	 */
    public void setPrintable(int pg, Printable pt) {
		// Any Printable that is not a PrintableTable throws ClassCastException.
		prnTable   = (PrintableTable)pt;
		pgCount    =   -1;
		// The page count is recalculated at once for the new table.
		getNumberOfPages();
    }
    
    /**
	 * Updates the progress monitor, if shown, and returns the table painter.
     */
    public Printable getPrintable(int pg) {
		
        if( monitor != null) {
            monitor.setProgress(pg);
            monitor.setNote("Printing Page " + pg + " of " + pgCount);
            // Updated only while the monitor is shown; run() polls it to detect the last page.
            currentPg = pg;
        }
    	return prnTable;
    }
    
	public PageFormat getPageFormat(int pg) {
		return pgFrm;
	}

	/**
	 * Replaces the page format and recalculates the page count.
	 */
	public void setPageFormat(int pg, PageFormat pf) {
		pgFrm   = pf;
		pgCount = -1;
		getNumberOfPages();	
	}
	public void setPrintRequestAttributeSet(int pg, PrintRequestAttributeSet pras) {
		pgFrm   = getPageFormat(pras);
		pgCount = -1;
		getNumberOfPages();
	}
	
	/**
     * Calculates the number of pages from the table's current size.
     * The result is kept until the printable or page format changes.
     */
	public int getNumberOfPages() {

		if( pgCount >= 0) return pgCount;

		int pgHeight = (int)(pgFrm.getImageableHeight());
        Font tableFont = prnTable.getFont().deriveFont(Font.BOLD);
		int fontHeight	= prnTable.getFontMetrics(tableFont).getHeight();		
		// Reserves room for three lines of bold text on every page.
		pgHeight	   -= 3*fontHeight;		// Reserve three lines of bold text

		double headerHeightOnPage = prnTable.getTableHeader().getHeight();
		double scale = 1;

		int tableWidth = prnTable.getColumnModel().getTotalColumnWidth();
		int pgWidth = (int)pgFrm.getImageableWidth();
		
		// A table wider than the page is scaled down, and its heights are scaled by the same
		// factor.
		if( tableWidth >= pgWidth ) {
			scale =  (double)pgWidth / (double)tableWidth;
			headerHeightOnPage *= scale;
		}
		// Pages are counted as print() fills them, with whole rows only and the room cut to whole
		// points: rows of 20 in 670 give 33 rows a page, so 100 rows take 4 pages.
		int pgRoom = (int)(pgHeight - headerHeightOnPage);
		double pgUsed = pgRoom;
		pgCount = 0;
		for( int rowNo = 0; rowNo < prnTable.getRowCount(); rowNo++ ) {
			double rowHeight = prnTable.getRowHeight(rowNo) * scale;
			if( pgUsed + rowHeight > pgRoom ) {
				pgCount++;
				pgUsed = 0;
			}
			pgUsed += rowHeight;
		}
		return pgCount;
    }

    public void showProgress(  PrinterJob pj ) {
        // Shows a progress monitor on its own thread only for more than 9 pages.
        if( getNumberOfPages() > 9 ) {
            //if we are printing more than 9 pages - display a progress indicator
            prnJob = pj;
            (new Thread( this, "PageableTable.showProgress")).start();
        }
    }

    public void run() {

        monitor = new ProgressMonitor(null, null, "Init", 0, pgCount);

        // Polls once a second until the user cancels or the last page, index pgCount-1, is
        // reached.
        while (! monitor.isCanceled() && currentPg < pgCount-1) {

            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex) {}
        }
        if( monitor.isCanceled() ) {
            // Cancelling the monitor cancels the whole print job.
            prnJob.cancel();
        }
        monitor.close();
        monitor = null;
    }
}
