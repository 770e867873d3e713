/*
 * Shows a buffered image centred in its window and prints it as one page scaled to fit, with a
 * reference string below it. Resizing replaces the held image with a greyscale copy and updates
 * the tracked width and height; sharpening also replaces it with a greyscale copy.
 */
package quasalor.swing;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JPanel;

/**
 * Renders and prints an image
 */

public class ImagePanel extends JPanel implements Printable {

	private Image img;
	private int		w, h;
    private String  reference = "";

	public ImagePanel() {}

	public ImagePanel(Image i) {
		setImage(i);
	}

	public void setImage(Image i) {
			img = i;

			// The image must be a BufferedImage, and its size becomes the panel's preferred size.
			BufferedImage bi = (BufferedImage)i;
			w = bi.getWidth();
			h = bi.getHeight();
			this.setPreferredSize(new Dimension(w,h));
	}
	
	public Image getImage() { return img; }

    public void setReference(String name) { reference = name; }

	public void sharpenImage() {
		BufferedImage	bi = (BufferedImage)img;
		Kernel 			kernel;
		kernel = new Kernel(3, 3, sharpen_matrix(2.0f) );
		// EDGE_NO_OP copies border pixels unchanged because the 3x3 kernel cannot cover them; the
		// result is always 8-bit grey.
		ConvolveOp 		cop 	=   new ConvolveOp(kernel,ConvolveOp.EDGE_NO_OP,null);
		BufferedImage 	sharp 	=   new BufferedImage(w,h,BufferedImage.TYPE_BYTE_GRAY);

		cop.filter(bi,sharp);
		img = sharp;
	}

	/**
	 * Cross-shaped kernel: the centre is 1+4*level and the four edge neighbours are -level. With
	 * level 2.0 the centre is 9, each neighbour is -2, the corners are 0, and the weights sum to
	 * 1.
	 */
	private float[] sharpen_matrix(float level) {
		float[] matrix = new float[9];
		matrix[0] = 0.0f; matrix[1] = 0.0f; matrix[2] = 0.0f;
		matrix[3] = 0.0f; matrix[4] = 0.0f; matrix[5] = 0.0f;
		matrix[6] = 0.0f; matrix[7] = 0.0f; matrix[8] = 0.0f;

		matrix[1] = -level;
		matrix[3] = -level;

		matrix[4] = 1.0f+4.0f*level;

		matrix[5] = -level;
		matrix[7] = -level;

		return matrix;
	}

	public void setPreferredSize(int width, int height) {
		//If only one value is supplied - maintain aspect ratio
		if( height <= 1) {
			h = (h * width) / w;
		}
		else {
			h = height;
		}
		w = width;
		// The current image is redrawn into a greyscale buffer of the new size, so repeated calls
		// resample an already resized image.
		Image tmpImg = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		Graphics g = tmpImg.getGraphics();
		g.drawImage(img, 0, 0, w, h, this);
		g.dispose();
		img = tmpImg;
		super.setPreferredSize(new Dimension(w, h));
	}

    @Override
	public void paintComponent(Graphics g) {
		Rectangle r = getTopLevelAncestor().getBounds();
		// Centres the image in the top-level window, less 20 pixels of width and 100 of height: a
		// 1000-wide window and a 600-wide image give x = 190. An image that does not fit starts at
		// 0.
		int x = (int)(r.getWidth()-w-20);
		if (x > 0)
			x /= 2;
		else
			x = 0;

		int y = (int)(r.getHeight()-h-100);
		if (y > 0)
			y /= 2;
		else
			y = 0;

		if (x > 0 && y == 0) {
			g.clearRect(0, 0, 2*x + w, h);
		}

		g.drawImage(img, x, y, this);
	}

    @Override
	public int print(Graphics graphics, PageFormat pgFormat, int pgNdx) {
		if( pgNdx > 0) {
			return Printable.NO_SUCH_PAGE;
		}
        
		BufferedImage buff = (BufferedImage)img;
		int imgWidth = buff.getWidth();
		int imgHeight = buff.getHeight();
        
		int x = (int)(pgFormat.getImageableX());
		int y = (int)(pgFormat.getImageableY());
		int pgHeight = (int)pgFormat.getImageableHeight();
		int pgWidth = (int)pgFormat.getImageableWidth();

		// Shrinks but never enlarges, keeping the aspect ratio: a 1000x500 image on a 500x700 area
		// uses scale 0.5, is drawn 500x250, and is moved down by 225 to centre it.
		if( imgWidth  > pgWidth  ||  imgHeight > pgHeight ) {
			double scaleW = (double)pgWidth / (double)imgWidth;
			double scaleH = (double)pgHeight / (double)imgHeight;
			double scale = Math.min(scaleW, scaleH);

			imgHeight = (int)(imgHeight * scale);
			imgWidth = (int)(imgWidth * scale);
		}
        if( imgHeight < pgHeight) {
            y += (pgHeight - imgHeight)/2;
        }
        if (imgWidth < pgWidth) {
            x += (pgWidth - imgWidth)/2;
        }

		graphics.drawImage( img, x, y, imgWidth, imgHeight, this);

        graphics.setFont(new Font("Arial", Font.PLAIN, 9));
        int fontHeight = graphics.getFontMetrics().getMaxDescent();

        // Translating to the imageable origin places the reference relative to that area: centred
        // across it, with its baseline one maximum descent above the bottom.
        graphics.translate((int)(pgFormat.getImageableX()), (int)(pgFormat.getImageableY()));
        int refWidth =   graphics.getFontMetrics().stringWidth(reference);
        graphics.drawString( reference, (pgWidth - refWidth)/2, pgHeight - fontHeight);

        return Printable.PAGE_EXISTS;
	}
}
