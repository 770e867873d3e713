/*
 * Works out how a rendered comparison table is cut into printed pages. The constructor measures
 * the header and label grids of the comparison and the printable area of the page layout, then
 * fixes the column count per page, the scale, the clip and the horizontal shift. It then walks the
 * label rows to record one vertical page height per page row. DOWN, ACROSS and TOTAL follow from
 * these.
 */
package quasalor.admedfx.comparison;

import java.util.ArrayList;
import java.util.List;

import javafx.print.PageLayout;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.shape.Rectangle;

class PageParameters {     
    final double PRN_HEIGHT;
    final double PRN_WIDTH;
    final boolean REPEAT_HEADERS;
    final boolean REPEAT_LABELS;
    final int DOWN;
    final int ACROSS;
    final int TOTAL;
    final Rectangle CLIP;        
    final double FIRST_PG_SCALE;
    final double HORIZONTAL_SHIFT;
    final double SCALE;

    /**
     * Height of each page row in unscaled table units, one entry per page row in print order; the
     * heights are not cumulative.
     */
    private final List<Double> VERTICAL_SHIFT = new ArrayList<>();
    
    double getVerticalShift(int pgRow) { return VERTICAL_SHIFT.get(pgRow); }  
    
    PageParameters(ComparisonPrintData comparison, PageLayout layout, Integer colPerPage,
                            boolean repeatHeaders, boolean repeatLabels){
        // Called before any grid is measured, since every width and height below is read from
        // those grids.
        comparison.initPrintPane(); 
        REPEAT_LABELS = repeatLabels;
        REPEAT_HEADERS = repeatHeaders;        
                
        // PREPARE/DETERMINE NUMBER OF COLUMNS PER PAGE
        double PRN_WIDTH_TMP = layout.getPrintableWidth();            
        double COL_WIDTH = comparison.getHeaderGrid().getWidth() / comparison.getColumnCount();
        double REPEAT_LBL_WIDTH = REPEAT_LABELS ? comparison.getLabelGrid().getWidth() : 0d;                     
        // Example: 500 printable width, 100 label width and 80 per column give round(400 / 80) = 5
        // columns; the result is never below 1.
        double COL_PER_PAGE =  (colPerPage != null && colPerPage > 0)  ?
                colPerPage  : Math.max(1L, Math.round((PRN_WIDTH_TMP - REPEAT_LBL_WIDTH) / COL_WIDTH));                

        // PREPARE HORIZONTAL PARAMETERS
        SCALE = Math.min(1.0, PRN_WIDTH_TMP / (REPEAT_LBL_WIDTH + COL_WIDTH * COL_PER_PAGE));
        PRN_WIDTH = COL_WIDTH * COL_PER_PAGE * (REPEAT_LABELS ? 1.0 : SCALE);
        PRN_HEIGHT = layout.getPrintableHeight();   
        if(!REPEAT_LABELS){
            // Without repeated labels, the label grid shares the first page with one column fewer.
            double firstPageWidth = comparison.getLabelGrid().getWidth() + (COL_WIDTH * (COL_PER_PAGE - 1.0));
            FIRST_PG_SCALE = Math.min(1.0, PRN_WIDTH_TMP / firstPageWidth);
            HORIZONTAL_SHIFT = firstPageWidth * SCALE - PRN_WIDTH;
            CLIP = new Rectangle(firstPageWidth, PRN_HEIGHT);            
        }else{
            CLIP = new Rectangle(SCALE < 1.0 ? Double.MAX_VALUE : REPEAT_LBL_WIDTH + PRN_WIDTH, PRN_HEIGHT);            
            FIRST_PG_SCALE = SCALE;
            HORIZONTAL_SHIFT = 0.0;
        }
        
        // DETERMINE / DEFINE VERTICAL PAGE BREAKS
        double PRN_HEIGHT_TMP = (layout.getPrintableHeight() - (REPEAT_HEADERS ? comparison.getHeaderGrid().getHeight() : 0d)) / SCALE;
        double pgHeight = REPEAT_HEADERS ? 0d : comparison.getHeaderGrid().getHeight();
        for(Node row : comparison.getLabelGrid().getChildren()){
            if(row instanceof Label) {
                double rowHeight = ((Label)row).getHeight();
                // Example with 500 available height: a page already filled to 200 (0.4 of the
                // page) takes a 400 row as 300 more, and the next page starts with the remaining
                // 100. A page filled to 300 breaks before that row instead.
                if( pgHeight + rowHeight > PRN_HEIGHT_TMP){
                    // add vertical pg break if half or more of page is filled (if it's possible):
                    if(pgHeight > PRN_HEIGHT_TMP || pgHeight / PRN_HEIGHT_TMP < 0.5){
                        rowHeight += pgHeight - PRN_HEIGHT_TMP;
                        pgHeight = PRN_HEIGHT_TMP;
                    }
                    VERTICAL_SHIFT.add(pgHeight);
                    pgHeight = 0d;
                }                                
                pgHeight += rowHeight;
            }                
        }           
        // A partly filled last page is still recorded, at full page height.
        if(pgHeight > 0d) VERTICAL_SHIFT.add(PRN_HEIGHT_TMP);
        
        // RECORD TOTAL NUMBER OF HORIZ AND VERT PAGES        
        DOWN = VERTICAL_SHIFT.size();
        // Without repeated labels the label grid counts as one extra column; 10 columns at 4 per
        // page give ceil(11 / 4) = 3 pages across.
        ACROSS = (int)Math.ceil((comparison.getColumnCount() + (REPEAT_LABELS ? 0 : 1)) / COL_PER_PAGE);
        TOTAL = ACROSS * DOWN;
    }        
}
