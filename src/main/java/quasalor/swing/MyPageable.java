/*
 * Converts between printing-service attribute sets and AWT page formats, leaving subclasses to
 * store the printable, format and attributes per page and to count pages. getPageFormat builds a
 * format from the requested orientation, media size and printable area, filling gaps with built-in
 * millimetre defaults. getPrintRequestAttributeSet turns a format back into such a set covering
 * every page.
 */
package quasalor.swing;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;

import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;

public abstract class MyPageable implements Pageable {

    public abstract void setPrintable(int pageIndex, Printable painter);
    public abstract void setPageFormat(int pageIndex, PageFormat pageFormat);
    public abstract void setPrintRequestAttributeSet(int pageIndex, PrintRequestAttributeSet attributes);

    public PageFormat getPageFormat( PrintRequestAttributeSet pras) {

        // Defaults are in millimetres converted to points, at 72 per inch of 25.4 mm: 210 mm
        // becomes about 595.3 points. The printable area starts 15 mm from the left and 10 mm from
        // the top.
        double paperWidth   =   210*(72/25.4);
        double paperHeight  =   290*(72/25.4);
        double leftMargin   =    15*(72/25.4);
        double topMargin    =    10*(72/25.4); 
        double imgWidth     =   185*(72/25.4);
        double imgHeight    =   267*(72/25.4);
        // Portrait is kept unless landscape or reverse landscape is requested.
        int         xO      =     PageFormat.PORTRAIT;
        
        Attribute   at      =  null;

        if( pras != null) {
            at = pras.get(OrientationRequested.class);
        }
        if( at != null && at != OrientationRequested.PORTRAIT) {
            if( at == OrientationRequested.LANDSCAPE) {
                xO = PageFormat.LANDSCAPE;
            }
            else if( at == OrientationRequested.REVERSE_LANDSCAPE) {
                xO = PageFormat.REVERSE_LANDSCAPE;
            }
        }

        // Paper size comes from a MediaSize attribute if one is present. Otherwise it comes from
        // the Media attribute when that names a standard size, or else from ISO A4. With a null
        // set every default stays, since each lookup is guarded by a null check.
        if( pras != null) {
            at   =  pras.get(MediaSize.class);
        }
        if( at == null && pras != null) {
            at   =  pras.get(Media.class);
            if( !(at instanceof MediaSizeName)) {
                at = MediaSizeName.ISO_A4;
            }
            // This lookup gives null for a name with no registered size, which leaves the default
            // paper size in place.
            at   =  MediaSize.getMediaSizeForName((MediaSizeName)at);
        }
        if( at != null ) {
            MediaSize ms = (MediaSize)at;
            paperHeight  = ms.getY(MediaSize.MM)*(72/25.4);
            paperWidth   = ms.getX(MediaSize.MM)*(72/25.4);
        }

        if( pras != null) {
            at = pras.get(MediaPrintableArea.class);
        }

        // A printable area attribute overrides all four margin and area defaults together.
        if( at != null ) {
            MediaPrintableArea pa = (MediaPrintableArea)at;

            leftMargin  = pa.getX(MediaPrintableArea.MM)*(72/25.4);
            topMargin   = pa.getY(MediaPrintableArea.MM)*(72/25.4);
            imgWidth    = pa.getWidth(MediaPrintableArea.MM)*(72/25.4);
            imgHeight   = pa.getHeight(MediaPrintableArea.MM)*(72/25.4);
        }

        Paper xP = new Paper();
            //Set margins etc (note page sizes are in 72ths of an inch !)
        xP.setImageableArea(leftMargin, topMargin, imgWidth, imgHeight);
        xP.setSize( paperWidth, paperHeight);
      
        PageFormat pgFrm = new PageFormat();
        pgFrm.setOrientation( xO);
        pgFrm.setPaper( xP);
      
        return pgFrm;
    }

    public PrintRequestAttributeSet getPrintRequestAttributeSet(PageFormat pf){
    
        OrientationRequested  xO;
      
        switch(pf.getOrientation()) {
        
            case PageFormat.LANDSCAPE:
                xO = OrientationRequested.LANDSCAPE;
                break;
            case PageFormat.PORTRAIT:
                xO = OrientationRequested.PORTRAIT;
                break;
            case PageFormat.REVERSE_LANDSCAPE:
                xO = OrientationRequested.REVERSE_LANDSCAPE;
                break;
            default:
                xO = OrientationRequested.PORTRAIT;
                break;
        }
      
        Paper paper =   pf.getPaper();

        // The reverse conversion, from points to millimetres: 595.3 points gives 210 mm.
        float  paperWidth   = (float)(paper.getWidth()*(25.4/72));
        float  paperHeight  = (float)(paper.getHeight()*(25.4/72));
        float  leftMargin   = (float)(paper.getImageableX()*(25.4/72));
        float  topMargin    = (float)(paper.getImageableY()*(25.4/72));
        float  imgWidth     = (float)(paper.getImageableWidth()*(25.4/72));
        float  imgHeight    = (float)(paper.getImageableHeight()*(25.4/72));
      
        HashPrintRequestAttributeSet prnSet = new HashPrintRequestAttributeSet( xO );

        // Requests pages 1 through the subclass's page count, which must be at least 1 for a valid
        // range.
        prnSet.add( new PageRanges(1, getNumberOfPages()));
      
        // Adds the closest standard media name for the paper size, not the exact size.
        MediaSizeName size = MediaSize.findMedia( paperWidth, paperHeight, MediaPrintableArea.MM );
        prnSet.add(size);

        MediaPrintableArea area = new MediaPrintableArea(leftMargin, topMargin, imgWidth, imgHeight, MediaPrintableArea.MM);
        prnSet.add(area);

        return (PrintRequestAttributeSet)prnSet;
  }
}
