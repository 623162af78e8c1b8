// Stand-in for the handheld printer's service (an app on the device, bound by printService; not on
// these machines): it builds the page in order and "prints" it as text to a stream. Every call
// answers through the callback's onRunResult.
package com.jalvarex.iposprinterservice;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each call queues a line in page under the object's lock, tagged with the alignment set at that
 * moment, clamped to left, center or right. printerPerformPrint writes the queued lines between
 * page and feed markers, flushes and empties page, so the next page starts blank. printerInit
 * resets only the alignment, and a null bitmap reports false.
 */
public class PrinterServiceStandIn extends JalvaRexService.Stub {
    private static final String[] ALIGNMENTS = {"left", "center", "right"};

    private final PrintStream paper;
    private final List<String> page = new ArrayList<>();
    private int alignment = 0;

    public PrinterServiceStandIn(PrintStream paper) {
        this.paper = paper;
    }

    private synchronized void add(String line, JalvaRexCallback callback) throws RemoteException {
        page.add(line);
        callback.onRunResult(true);
    }

    private String aligned() {
        return ALIGNMENTS[Math.max(0, Math.min(alignment, 2))];
    }

    @Override
    public void printerInit(JalvaRexCallback callback) throws RemoteException {
        alignment = 0;
        callback.onRunResult(true);
    }

    @Override
    public void printBlankLines(int type, int height, JalvaRexCallback callback) throws RemoteException {
        add("feed " + height, callback);
    }

    @Override
    public void PrintSpecFormatText(String text, String typeface, int fontsize, int format, JalvaRexCallback callback)
            throws RemoteException {
        add("text " + typeface + " " + fontsize + " format " + format + " " + aligned() + ": " + text.trim(), callback);
    }

    @Override
    public void printSpecifiedTypeText(String text, String typeface, int fontsize, JalvaRexCallback callback)
            throws RemoteException {
        add("text " + typeface + " " + fontsize + " " + aligned() + ": " + text.trim(), callback);
    }

    @Override
    public void setPrinterPrintAlignment(int alignment, JalvaRexCallback callback) throws RemoteException {
        this.alignment = alignment;
        callback.onRunResult(true);
    }

    @Override
    public void printBitmap(int width, int mode, Bitmap bitmap, JalvaRexCallback callback) throws RemoteException {
        if (bitmap == null) {
            callback.onRunResult(false);
            return;
        }
        add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " width " + width + " mode " + mode
                + " " + aligned(), callback);
    }

    @Override
    public void printBarCode(String data, int symbology, int height, int width, int textposition,
                             JalvaRexCallback callback) throws RemoteException {
        add("barcode " + symbology + " height " + height + " width " + width + " text " + textposition + " "
                + aligned() + ": " + data, callback);
    }

    @Override
    public void printQRCode(String data, int modulesize, int errorCorrectionLevel, JalvaRexCallback callback)
            throws RemoteException {
        add("qrcode module " + modulesize + " level " + errorCorrectionLevel + " " + aligned() + ": " + data.trim(),
                callback);
    }

    @Override
    public void printerPerformPrint(int feedlines, JalvaRexCallback callback) throws RemoteException {
        synchronized (this) {
            paper.println("---- page ----");
            for (String line : page) {
                paper.println(line);
            }
            paper.println("---- feed " + feedlines + " ----");
            paper.flush();
            page.clear();
        }
        callback.onRunResult(true);
    }
}
