/*
 * Scans one image through Windows Image Acquisition via com4j, off the JavaFX thread. acquire
 * starts a ScanTask on a new thread; its call shows the system device and item dialogs, transfers
 * the first selected item and decodes it, spooling through a temporary BMP file when free memory
 * looks short. succeeded hands a non-null image to the consumer given in the constructor; failed
 * maps known WIA error codes to warnings and reports anything else as an error. The constructor
 * disables the scan button, and only succeeded or failed enables it again.
 */
package quasalor.javafx;

import com4j.COM4J;
import com4j.wia.ClassFactory;
import com4j.wia.ICommonDialog;
import com4j.wia.IDevice;
import com4j.wia.IDeviceManager;
import com4j.wia.IImageFile;
import com4j.wia.IItem;
import com4j.wia.IItems;
import com4j.wia.WiaDeviceType;
import com4j.wia.WiaImageBias;
import com4j.wia.WiaImageIntent;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import others.hansolo.enzo.Notifier;
import others.mongo.PrimaryKey;

public class WiaScanner {
    private final Button scanButton;
    private final Consumer<BufferedImage> imageConsumer;

    private class ScanTask extends Task<BufferedImage> {
        @Override
        public BufferedImage call() throws IOException {
            try {
                File scanFile = null;
                try {
                        IDeviceManager devMan = ClassFactory.createDeviceManager();
                        // True only when more than one device is listed; passed as the second
                        // argument so the picker is forced only when there is a choice.
                        boolean multiDev = (devMan.deviceInfos().count() > 1);
                        ICommonDialog scanDialog = ClassFactory.createCommonDialog();
                        // Scheduled with a delay before the blocking showSelectDevice call, so the
                        // Alt+Tab can fire while the native dialog is open.
                        DelayedFx.runLater(100, () -> switchToWindowsDialog());

                        IDevice device = scanDialog.showSelectDevice(WiaDeviceType.ScannerDeviceType, multiDev, false);
                              if (device != null) {
                                  if (multiDev)
                                      DelayedFx.runLater(100, () -> switchToWindowsDialog());

                                  try (   IItems scanRegions = scanDialog.showSelectItems(device,
                                                                                          WiaImageIntent.GrayscaleIntent,
                                                                                          WiaImageBias.MinimizeSize,
                                                                                          true, true, false);
                                      ) {
                                          // Only the first selected item is transferred, using its
                                          // first format; COM collections here are indexed from 1.
                                          if (scanRegions != null && scanRegions.count() > 0)
                                              try (   IItem item = scanRegions.item(1);
                                                      IImageFile imageFile = scanDialog.showTransfer(item, item.formats(1), false);
                                                  ) {
                                                      if (imageFile != null) {
                                                          // Example: 2480 x 3508 at 24 bits is 3 bytes a
                                                          // pixel, 26,100,480 bytes. Depths under 8 bits give
                                                          // 0, so those images always take the in-memory path.
                                                          int imageSize = imageFile.height() * imageFile.width() * (imageFile.pixelDepth() / 8);
                                                          // Doubled to allow for both the raw byte array and
                                                          // the decoded image in the heap.
                                                          if ((2 * imageSize) > Runtime.getRuntime().freeMemory()) {
                                                              String tempFolder = System.getProperty("java.io.tmpdir");
                                                              scanFile = new File(tempFolder, PrimaryKey.get() + ".bmp");
                                                              imageFile.saveFile(scanFile.toString());
                                                          } else {
                                                              byte[] image = (byte[]) imageFile.fileData().binaryData().get();
                                                              // Returning here still runs the COM cleanup in the
                                                              // finally block.
                                                              return ImageIO.read(new ByteArrayInputStream(image));
                                                      }   }
                              }   }   }
                  }
                finally {
                    COM4J.cleanUp(); // Do not remove --> important cleanup call to free memory used by an active instance of an imported COM server of WIA !!!
                }
                // The temp file is read after COM cleanup and deleted whether or not decoding
                // succeeds.
                if (scanFile != null && scanFile.exists())
                    try {
                        return ImageIO.read(scanFile);
                        }
                    finally {
                                scanFile.delete();
                            }
                // Reached when a dialog is cancelled or nothing is transferred; succeeded then
                // passes nothing on.
                return null;
                }
                catch (Throwable t) {
                    // Lets COM and checked exceptions leave call unchanged, so failed can read the
                    // error code from the original message.
                    throw sneakyThrow(t);
                }
        }

        // Rethrows any throwable unchanged, without wrapping checked exceptions
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        private void switchToWindowsDialog() {
            Window window = scanButton.getScene().getWindow();
            // Sends Alt+Tab only while the app window still has focus, so it does not switch away
            // from a dialog already in front.
            if (window.isFocused()) {
                try {
                    Robot eventRobot = new Robot();
                    // Waits 10 ms after each key event.
                    eventRobot.setAutoDelay(10);
                    eventRobot.keyPress(KeyEvent.VK_ALT);
                    eventRobot.keyPress(KeyEvent.VK_TAB);
                    eventRobot.keyRelease(KeyEvent.VK_TAB);
                    eventRobot.keyRelease(KeyEvent.VK_ALT);
                }
                catch (Exception e) { /*NoOP*/ }
            }
        }

        @Override protected void succeeded() {
            BufferedImage imageBuf = getValue();
            if (imageBuf != null) imageConsumer.accept(imageBuf);
            scanButton.setDisable(false);
        }

        @Override protected void failed() {
            Throwable ex = this.getException();
            String errorMessage = null;
            // Uses the first word of the message; String.valueOf turns a null message into "null",
            // which matches no case.
            switch (String.valueOf(ex.getMessage()).split(" ", 2)[0]) {
                case "8021000D": errorMessage = "Sorry, the scanner is in use ?!"; break;
                case "80210006": errorMessage = "Sorry, the scanner is busy ?!"; break;
                // Besides the warning, the consumer receives the NO_SCANNERS image.
                case "80210015": errorMessage = "Sorry, no WIA scanning devices found ?!"; imageConsumer.accept(NO_SCANNERS); break;
                case "80210005": errorMessage = "The scanner has gone offline ?!"; break;
                case "8021000A": errorMessage = "Communication with the scanner failed ?!"; break;
                case "80210017": errorMessage = "The scanner's lamp has failed ?!";
            }
            // Known codes become warnings; anything else logs heap usage and is shown as an error.
            if (errorMessage != null) Notifier.INSTANCE.notifyWarning("Scan Message Alert", errorMessage);
              else {
                    // Byte counts are divided down to megabytes, e.g. 268,435,456 bytes prints as
                    // 256 MB.
                    final double MEGABYTE = (1024L * 1024L);
                    Runtime runtime = Runtime.getRuntime();
                    double totalMemory = (runtime.totalMemory()/ MEGABYTE);
                    double freeMemory = (runtime.freeMemory() / MEGABYTE);
                    System.err.println("Memory Free: "+(int)freeMemory+" MB / Total: "+(int)totalMemory+" MB" );
                    errorMessage = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
                    Notifier.INSTANCE.notifyError("Scan Error", errorMessage);
                    StatusBar.setText(errorMessage);
                    ex.printStackTrace();
                   }
            scanButton.setDisable(false);
            scanButton.requestFocus();
        }
    }
    /**
     * Fixed 1x1 image the consumer receives when WIA reports no scanning devices.
     */
    public static final BufferedImage NO_SCANNERS = new BufferedImage(1, 1, BufferedImage.TYPE_INT_BGR);

    public WiaScanner(Button scan, Consumer<BufferedImage> processor) {
        imageConsumer = processor;
        scan.setDisable(true);
        scanButton = scan;
    }

    public void acquire() {
        // Task is a Runnable, so a plain thread can run it; succeeded and failed still run on the
        // JavaFX thread.
        Thread scanThread = new Thread(new ScanTask());
        scanThread.setName("WiaScanner.ScanTask");
        scanThread.start();
    }
}
