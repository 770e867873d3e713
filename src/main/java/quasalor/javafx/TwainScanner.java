/*
 * Drives TWAIN scanning through the mmscomputing Scanner API. acquire picks a device, asking the
 * user with a choice dialog only when more than one is listed, registers a ProcessScan listener,
 * disables the scan button and starts acquisition. The listener hands each acquired image, or an
 * image read from a delivered file, to the consumer given in the constructor, and requests 300 dpi
 * while the device negotiates. On cancel or finish it unregisters itself, re-enables the button
 * and clears the listener reference. The device and current listener are static fields, so every
 * instance shares them.
 */
package quasalor.javafx;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.scene.control.Button;

import javax.imageio.ImageIO;

import others.hansolo.enzo.Notifier;

import uk.co.mmscomputing.device.scanner.Scanner;
import uk.co.mmscomputing.device.scanner.ScannerDevice;
import uk.co.mmscomputing.device.scanner.ScannerIOException;
import uk.co.mmscomputing.device.scanner.ScannerIOMetadata;
import uk.co.mmscomputing.device.scanner.ScannerListener;

public class TwainScanner {
    private final Button scanButton;
    private final Consumer<BufferedImage> imageConsumer;

    public TwainScanner(Button scan, Consumer<BufferedImage> processor) {
        imageConsumer = processor;
        scanButton = scan;
    }

    private class ProcessScan implements ScannerListener {
        private Scanner scanner;
        public ProcessScan(Scanner scan) {
            scanner = scan;
        }

        @Override
        public void update(ScannerIOMetadata.Type type, ScannerIOMetadata meta) {
            if (type == ScannerIOMetadata.ACQUIRED) {
                imageConsumer.accept(meta.getImage());
            } else
            if (type == ScannerIOMetadata.NEGOTIATE) {
                ScannerDevice device = meta.getDevice();
                try {
                    // A device that rejects the resolution is left at its own setting and the scan
                    // continues.
                    device.setResolution(300);
                } catch (ScannerIOException IO) { /* Ignore */ }
            } else
            if (type == ScannerIOMetadata.FILE) {
                try {
                    imageConsumer.accept(ImageIO.read(meta.getFile()));
                } catch (Exception IO) {
                    Notifier.INSTANCE.notifyError("Scan Error", IO.getMessage());
                    StatusBar.setText("Scan Error: " + IO.getMessage());
                    IO.printStackTrace();
                }
            }
            // Checked after every event type, so a final ACQUIRED or FILE event is delivered
            // before cleanup.
            if (meta.getCancel() || meta.isFinished()) {
                // Removes the shared static listener, not necessarily this one; normally they are
                // the same object.
                scanner.removeListener(prevProcess);
                scanButton.setDisable(false);
                prevProcess = null;
            }
        }
    }

    /**
     * Looked up once when the class loads; acquire checks it for null before use.
     */
    private static Scanner scanDev = Scanner.getDevice();
    private static ProcessScan prevProcess;

    public void acquire() {
        String[] devList = null;

        if (scanDev != null) {
            try   { devList = scanDev.getDeviceNames(); }
            catch (ScannerIOException ignore) { }
        }

        if (devList != null && devList.length > 0) {
            // With exactly one device it is used without asking.
            Optional<String> device = Optional.of(devList[0]);
            if (devList.length > 1) {
                // An empty Optional, such as from a cancelled dialog, skips the scan.
                device = DialogWrapper.showChoiceDialog(scanButton.getScene().getWindow(),
                         null, "Select a Scanner:", "Scanner Selection", null, Arrays.asList(devList));
            }

            // A busy scanner makes acquire do nothing and show no message.
            if (device.isPresent() && !scanDev.isBusy())
                try {
                    scanDev.select(device.get());
                    // Drops a listener left over from an unfinished earlier scan, so only one
                    // listener delivers images.
                    if (prevProcess != null)
                        scanDev.removeListener(prevProcess);

                    prevProcess = new ProcessScan(scanDev);
                    scanDev.addListener(prevProcess);
                    // Stays disabled until the listener sees cancel or finish, or until select or
                    // acquire throws.
                    scanButton.setDisable(true);
                    scanDev.acquire();
                  }
                  catch (ScannerIOException IO) {
                      scanButton.setDisable(false);
                      Notifier.INSTANCE.notifyError("Scan Error", IO.getMessage());
                      StatusBar.setText(IO.getMessage());
                      IO.printStackTrace();
                  }
        } else Notifier.INSTANCE.notifyWarning("Scan Message Alert", "Sorry, no TWAIN scanning devices found ?!");
    }
}
