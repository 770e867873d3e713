/*
 * Stand-in for the ControlsFX library's DialogType (as this project's copy of it was used),
 * written from its callers in this project: the kind of a dialog and its small icon, which is
 * drawn here in code (a coloured disc with a white mark). NO_ICON has none.
 */
package others.controlsfx.dialog;

import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

public enum DialogType
{
    CONFIRMATION( Color.web( "#2f6fc4" ), '?' ),
    INFORMATION( Color.web( "#2f6fc4" ), 'i' ),
    INPUT( Color.web( "#2f8f8f" ), '?' ),
    NO_ICON( null, ' ' ),
    WARNING( Color.web( "#e09000" ), '!' );

    private final Color color;
    private final char mark;
    private Image image;

    DialogType( Color color, char mark )
    {
        this.color = color;
        this.mark = mark;
    }

    public Image getImage()
    {
        if ( image == null && color != null )
            image = icon( color, mark );
        return image;
    }

    /** A 32 pixel disc in the given colour with a white '?', 'i' or '!' on it (4x4 samples a pixel). */
    static Image icon( Color color, char mark )
    {
        final int size = 32;
        WritableImage img = new WritableImage( size, size );
        PixelWriter pw = img.getPixelWriter();
        for ( int py = 0; py < size; py++ )
            for ( int px = 0; px < size; px++ )
            {
                int disc = 0, white = 0;
                for ( int s = 0; s < 16; s++ )
                {
                    double x = px + ( s % 4 + 0.5 ) / 4, y = py + ( s / 4 + 0.5 ) / 4;
                    if ( Math.hypot( x - 16, y - 16 ) > 15 )
                        continue;
                    disc++;
                    if ( inMark( mark, x, y ) )
                        white++;
                }
                Color c = disc == 0 ? Color.TRANSPARENT
                        : color.interpolate( Color.WHITE, white / (double) disc ).deriveColor( 0, 1, 1, disc / 16.0 );
                pw.setColor( px, py, c );
            }
        return img;
    }

    private static boolean inMark( char mark, double x, double y )
    {
        boolean stem = x >= 14 && x < 18;
        switch ( mark )
        {
        case '!':
            return stem && ( ( y >= 7 && y < 20 ) || ( y >= 22 && y < 26 ) );
        case 'i':
            return stem && ( ( y >= 7 && y < 11 ) || ( y >= 13 && y < 25 ) );
        case '?':
            double d = Math.hypot( x - 16, y - 12 );
            boolean hook = d >= 3.5 && d <= 7 && !( x < 16 && y > 12 );
            return hook || ( stem && ( ( y >= 18 && y < 21 ) || ( y >= 22.5 && y < 26 ) ) );
        default:
            return false;
        }
    }
}
