/*
 * Shows a stored note by writing its bytes to a fixed temp folder, running an external decoder
 * that writes a PNG there, and then showing that PNG in a WebView with the note's text laid over
 * it as absolutely positioned HTML. setData starts a background Task that does the conversion. Its
 * succeeded method then runs on the FX thread: it encodes the image and passes the same note bytes
 * through the InfiNoteText SAX handler, which appends text divs to the same HTML. The handler
 * scales coordinates using imgWidth and imgHeight, so these are set before parsing. Off Windows
 * only a message label is shown.
 */
package quasalor.admedfx.activities.eye;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;

import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import quasalor.admedfx.tables.ImageMeta;
import quasalor.javafx.StatusBar;
import quasalor.javafx.viewers.IView;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

// Viewer for InfiNote notes: the image is converted by an external decoder, the text is overlaid as HTML
public class InfiNoteViewer implements IView<ImageMeta> {

  /**
   * The node returned by getView; its center is swapped between status labels, the scroll pane and
   * error text as loading goes on.
   */
  private final BorderPane bp;
  private ScrollPane scroll;
  private WebView imgView;
  /**
   * zoomScale changes by a factor of 1.1 per Ctrl+wheel step and is reset to 1.0 after each
   * successful load.
   */
  private double imgHeight, imgWidth, zoomScale = 1.0;


  public InfiNoteViewer() {

    bp = new BorderPane();
  }

  @Override
  public void setData(final ImageMeta noteMeta) {

    if(!System.getProperty("os.name").startsWith("Windows")) { // Not a Windoze O/S
      bp.setCenter(new Label("Unfortunately InfiNotes can only be viewed on Windows."));
      return;
    }
    
    bp.setCenter(new Label("Loading & Converting Note ....")); // Conversion runs in a background thread.
    StatusBar.setText("Loading Note:");
    StatusBar.startProgress();

    new Thread(new Task<BufferedImage>() {
          private FileOutputStream fos;

          @Override
          protected BufferedImage call() throws Exception {
// Image Decoder in Background
            Thread.yield();
            synchronized (InfiNoteViewer.class) { // one conversion at a time, as the file names are shared
            File tempFolder = new File("c:/temp/");
            if(!tempFolder.exists())
              tempFolder.mkdir();
            final File xmlFile = new File(tempFolder, "InfiNote.xml");
            fos = new FileOutputStream(xmlFile);
            xmlFile.deleteOnExit();
            fos.write(noteMeta.getImageBytes());
            fos.close();

            final File pngFile = new File(tempFolder, "InfiNote.png");
            // Removes any PNG left by an earlier run, so the read below only finds a file written
            // by this decoder run.
            pngFile.delete();
            final File outFile = new File(tempFolder, "InfiNote.out");
            final File errFile = new File(tempFolder, "InfiNote.err");
            outFile.deleteOnExit();
            errFile.deleteOnExit();
            // The relative executable path is resolved against the process working directory, and
            // no arguments are passed.
            final Process proc = new ProcessBuilder("lib/InfiNote.exe").redirectOutput(outFile).redirectError(errFile).start(); // Launch the external decoder process
            // Blocks this background thread, not the FX thread, until the decoder exits.
            final int exitCode = proc.waitFor();
            proc.getInputStream().close();
            proc.getErrorStream().close();
            proc.getOutputStream().close();
            // A zero exit reads the PNG; ImageIO.read gives null if no reader accepts the file,
            // and succeeded then shows the failure label.
            if(exitCode == 0) { // running the Image Decoder
              BufferedImage img = null;
              img = ImageIO.read(pngFile);
              pngFile.deleteOnExit();
              return img;
            }

            // On a non-zero exit, the first stderr line becomes the exception message that
            // failed() shows; an empty or unreadable error file returns null instead.
            try (final BufferedReader br = new BufferedReader(new FileReader(errFile))) {
              final String errLine = br.readLine();
              if(errLine != null) {
                throw new Exception(errLine);
              }
            } catch (final IOException e) {}
            return null;
            }
          }

          @Override
          protected void succeeded() {

            // The scroll pane and its zoom filter are built on the first load only and reused for
            // later setData calls on this viewer.
            if(scroll == null) {
              scroll = new ScrollPane();
              scroll.setPannable(true);

              // Two Ctrl+wheel steps up give 1.1 × 1.1 = 1.21. Consuming the event stops the pane
              // from scrolling, and the filter always scales the most recently created WebView.
              scroll.addEventFilter(ScrollEvent.ANY, (ScrollEvent event) -> {
                      if(event.isControlDown()) { // Zooms the image
                        if(event.getDeltaY() > 0) {
                          zoomScale *= 1.1;
                        } else if(event.getDeltaY() < 0) {
                          zoomScale /= 1.1;
                        }

                        imgView.setScaleX(zoomScale);
                        imgView.setScaleY(zoomScale);
                        event.consume();
                      }
                    });
            }

            if(getValue() != null) {
              final BufferedImage bufImg = getValue();
              imgWidth = bufImg.getWidth();
              imgHeight = bufImg.getHeight();

              // If PNG encoding fails, the img tag is still written, but with empty base64 data.
              String b64img = "";
              try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(bufImg, "png", baos);
                baos.flush();
                b64img = Base64.getEncoder().encodeToString(baos.toByteArray());
              } catch (final IOException e1) {
                e1.printStackTrace();
              }

              imgView = new WebView();
              final StringBuilder html = new StringBuilder("<html><body>\n"); // Use HTML for simple display image &  Text
              // The image is sized in decoded pixels, and the text divs are placed in that same
              // pixel space.
              html.append("<img width=\"" + imgWidth + "\" height=\"" + imgHeight + "\" src=\"data:image/png;base64," + b64img + "\">\n");

              try {
                final XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                // no external entities or DTDs
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                reader.setContentHandler(new InfiNoteText(html));
                final byte[] noteBytes = noteMeta.getImageBytes();
                // Parsing is skipped for null or empty bytes, leaving only the image in the page.
                if((noteBytes != null) && (noteBytes.length > 0)) {
                  reader.parse(new InputSource(new ByteArrayInputStream(noteBytes)));
                }
              } catch (IOException | ParserConfigurationException | SAXException | SQLException e) {
                e.printStackTrace();
              }
              html.append("\n</body></html>");

              imgView.getEngine().loadContent(html.toString());

              scroll.setContent(imgView);
              bp.setCenter(scroll);
              zoomScale = 1.0;
            } else {
              bp.setCenter(new Label("Conversion Failed !?"));
            }
            StatusBar.setText("Infinote Loaded.");
            StatusBar.stopProgress();
            // noteMeta is closed on both the success and failure paths.
            noteMeta.close();
          }

          @Override
          protected void failed() {

            // The stream may still be open if writing the note bytes threw.
            if(fos != null)
              try {
                fos.close();
              } catch (final IOException e) {}
            bp.setCenter(new Label(getException().getMessage()));
            StatusBar.setText("Infinote Error.");
            StatusBar.stopProgress();
            noteMeta.close();
          }
        }, "InfiNoteViewer.setData").start();
  }

  @Override
  public void dispose() {

    // Only the WebView reference is dropped; bp and the scroll pane stay in place.
    imgView = null;

  }

  @Override
  public String getTitle() {

    return "InfiNote";
  }

  @Override
  public Node getView() {

    return bp;
  }

  /**
   * A SAX handler that turns each text element into an absolutely positioned div. The div's
   * opening tag is built across text, character and data start events, and its lines are cut from
   * the collected characters when the data element ends.
   */
  private class InfiNoteText extends DefaultHandler {

    /**
     * isText and isData mark the parse being inside text and data; fontSet makes only the first
     * character element of a text block set its font.
     */
    private boolean isText, isData, fontSet;
    private double xPos, yPos, widthScale, heightScale, fontSize;
    private final StringBuilder htmlText;
    private StringBuilder textData;
    private int addExtra, lineWidth;
    /**
     * Holds the metrics from each line element in the current text block; they are used at the
     * data end and cleared at the text end.
     */
    private final Collection<int[]> lineLengths = new ArrayList<>();
    private final int LEFT_PADDING = 0, TOT_WIDTH = 1;
    private final boolean DEBUG = false;

    public InfiNoteText(final StringBuilder html) {
      htmlText = html;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {

      switch (qName) {
        case "page":
          // For example, an image 1200 pixels wide on a page of width 600 gives widthScale 2, so a
          // text x of 50 becomes left 100px.
          heightScale = imgHeight / Double.parseDouble(atts.getValue("height"));
          widthScale = imgWidth / Double.parseDouble(atts.getValue("width"));
          break;

        case "text":
          isText = true;
          xPos = Double.parseDouble(atts.getValue("x")) * widthScale;
          yPos = Double.parseDouble(atts.getValue("y")) * heightScale;
          // Negative positions are clamped to 1px so text stays inside the image.
          if(xPos < 0)
            xPos = 1;
          if(yPos < 0)
            yPos = 1;

          // The style attribute is left open here; character elements add font rules, and the data
          // start closes the tag.
          htmlText.append("<div style=\"position: absolute; top:" + yPos + "px; left:" + xPos + "px;");
          textData = new StringBuilder(); // start to collect Text.
          break;

        case "character":
          if(!fontSet) {
            // The font name is CSS-escaped for the quoted font-family value, then HTML-escaped
            // because it sits inside a double-quoted attribute.
            htmlText.append(" font-family:\"" + escapeHtml(escapeCssString(String.valueOf(atts.getValue("font")))) + "\";");
            // The font size is the size attribute plus one, in pixels.
            fontSize = 1 + Double.parseDouble(atts.getValue("size"));
            htmlText.append(" font-size:" + fontSize + "px;");
            fontSet = true;
          }
          break;

        // Line and page breaks become a single space in the collected text, which is later
        // re-split by the line metrics.
        case "lb":
        case "pb":
          textData.append(" ");
          break;

        case "data":
          htmlText.append("\">\n");
          isData = true;
          break;
        // Line elements outside a text block are ignored. For example, lengths A=3, B=20 and C=1
        // give padding 3 and a width of 24 characters.
        case "line":
          if(!isText)
            break;

          final int[] lineMetric = new int[2];
          final int xPosA = Integer.parseInt(atts.getValue("lengthA"));
          lineWidth = Integer.parseInt(atts.getValue("lengthB"));
          addExtra = Integer.parseInt(atts.getValue("lengthC"));
          lineMetric[LEFT_PADDING] = xPosA;
          lineMetric[TOT_WIDTH] = xPosA + lineWidth + addExtra;
          lineLengths.add(lineMetric);
          break;
      }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {

      switch (qName) {
        case "text":
          isText = false;
          fontSet = false;
          htmlText.append("\n</div>\n");
          lineLengths.clear();
          addExtra = 0;
          break;
        case "data":
          isData = false;
          // The text is cut into consecutive chunks of TOT_WIDTH characters. For example, 30
          // characters with widths 24 and 10 give spans 0–24 and 24–30, with the last end clipped
          // by min. Characters beyond the sum of all widths are not output.
          int startPos = 0;
          final String text = textData.toString();
          if(textData.length() > 0)
            for (final int[] len : lineLengths) {
              final int endPos = Math.min(startPos + len[TOT_WIDTH], text.length());
              final String thisLine = text.substring(startPos, endPos);
              htmlText.append("\n<br>\n");
              // Each line gets LEFT_PADDING non-breaking spaces before it to mimic its indent.
              for (int pad = 0; pad < len[LEFT_PADDING]; pad++)
                htmlText.append("&nbsp");

              htmlText.append(escapeHtml(thisLine).replace("\n", "\n<br>\n"));
              startPos = endPos;
            }
          break;
      }
    }

    private String escapeHtml(final String s) {
      final StringBuilder sb = new StringBuilder(s.length());
      for (final char c : s.toCharArray()) {
        switch (c) {
          case '&': sb.append("&amp;"); break;
          case '<': sb.append("&lt;"); break;
          case '>': sb.append("&gt;"); break;
          case '"': sb.append("&quot;"); break;
          case '\'': sb.append("&#39;"); break;
          default: sb.append(c);
        }
      }
      return sb.toString();
    }

    /**
     * Backslash and double quote get a backslash, and control characters become a hex escape
     * followed by a space; for example, a tab becomes "\9 ".
     */
    private String escapeCssString(final String s) {
      final StringBuilder sb = new StringBuilder(s.length());
      for (final char c : s.toCharArray()) {
        if((c == '\\') || (c == '"')) {
          sb.append('\\').append(c);
        } else if(c < 0x20) {
          sb.append('\\').append(Integer.toHexString(c)).append(' ');
        } else {
          sb.append(c);
        }
      }
      return sb.toString();
    }

    @Override
    public void characters(final char[] ch, final int start, final int len) throws SAXException {

      if(isText && isData) {
        // Only characters inside a data element within a text element are collected.
        textData.append(new String(ch, start, len).replace("\n", "")); // Lines are split later using the line metrics.

      }
    }
  }

}
