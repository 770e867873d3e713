/*
 * Stand-in for the mmscomputing TWAIN library's Scanner (Windows-only native TWAIN), written from
 * its callers in this project (quasalor.javafx.TwainScanner, TwainTest). It offers one device that
 * "scans" a page it draws: acquire() runs on its own thread and tells each listener NEGOTIATE
 * (the resolution may be set), then ACQUIRED with a white A4 page at that resolution showing
 * "scanned page" and the time, then a STATECHANGE that is finished.
 */
package uk.co.mmscomputing.device.scanner;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scanner {

    static final String DEVICE_NAME = "Stand-in Scanner";
    private static final Scanner DEVICE = new Scanner();

    private final List<ScannerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean busy;
    private String selected;

    protected Scanner() {
    }

    public static Scanner getDevice() {
        return DEVICE;
    }

    public String[] getDeviceNames() throws ScannerIOException {
        return new String[] { DEVICE_NAME };
    }

    /** The real library lets the user choose in a dialog; with one device there is nothing to choose. */
    public void select() throws ScannerIOException {
        select(DEVICE_NAME);
    }

    public void select(String name) throws ScannerIOException {
        if (!DEVICE_NAME.equals(name)) {
            throw new ScannerIOException("No scanner named \"" + name + "\"");
        }
        selected = name;
    }

    public boolean isBusy() {
        return busy;
    }

    public void addListener(ScannerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ScannerListener listener) {
        listeners.remove(listener);
    }

    public void acquire() throws ScannerIOException {
        synchronized (this) {
            if (busy) {
                throw new ScannerIOException("The scanner is busy");
            }
            if (selected == null) {
                select();
            }
            busy = true;
        }
        Thread scan = new Thread(() -> {
            try {
                ScannerDevice device = new ScannerDevice();
                tell(ScannerIOMetadata.NEGOTIATE, new ScannerIOMetadata(device, null, null, false));
                BufferedImage page = scanPage(device.getResolution());
                tell(ScannerIOMetadata.ACQUIRED, new ScannerIOMetadata(device, page, null, false));
            } finally {
                busy = false;
                tell(ScannerIOMetadata.STATECHANGE, new ScannerIOMetadata(null, null, null, true));
            }
        }, "Scanner acquire");
        scan.start();
    }

    private void tell(ScannerIOMetadata.Type type, ScannerIOMetadata metadata) {
        for (ScannerListener listener : listeners) {
            listener.update(type, metadata);
        }
    }

    /** A white A4 page (210 x 297 mm) at the given dpi with a frame, "scanned page" and the time. */
    private static BufferedImage scanPage(double dpi) {
        int width = (int) Math.round(210 / 25.4 * dpi), height = (int) Math.round(297 / 25.4 * dpi);
        BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            int margin = (int) (dpi / 2);
            g.setColor(Color.GRAY);
            g.setStroke(new BasicStroke((float) Math.max(1, dpi / 75)));
            g.drawRect(margin, margin, width - 2 * margin, height - 2 * margin);
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, (int) (dpi / 3)));
            g.drawString("scanned page", 2 * margin, 3 * margin);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, (int) (dpi / 6)));
            g.drawString(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    + "  " + DEVICE_NAME + ", " + (int) dpi + " dpi", 2 * margin, 4 * margin);
        } finally {
            g.dispose();
        }
        return page;
    }
}
