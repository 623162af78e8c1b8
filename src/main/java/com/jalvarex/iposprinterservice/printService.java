package com.jalvarex.iposprinterservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.jalvarex.iposprinterservice.Utils.BitMapUtils;

/**
 * Wraps the bound printer service. Each public call queues one job on the shared single-thread
 * pool and returns at once.
 */
public class printService {

    private Context mContext;
    private PrinterCallback mCallback;
    private JalvaRexCallback iCallback = null;

    public printService(Context context, PrinterCallback callback) {
        mContext = context;
        mCallback = callback;
        // A binder stub, so the printer service can report results back to this process. Both
        // results go straight to mCallback.
        iCallback = new JalvaRexCallback.Stub() {
            @Override
            public void onRunResult(boolean isSuccess) {
                mCallback.onRunResult(isSuccess);

            }

            @Override
            public void onReturnString(String result) {
                mCallback.onReturnString(result);
            }


        };
        //绑定服务
        Intent intent = new Intent();
        // bindService only accepts an explicit intent, so the package is set together with the
        // action.
        intent.setPackage("com.jalvarex.iposprinterservice");
        intent.setAction("com.jalvarex.iposprinterservice.IPosPrintService");

        // Binding is asynchronous. connectService is a field initializer and is already set here,
        // but mJalvaRexService stays null until onServiceConnected runs, so jobs queued before then
        // wait behind this first one on the single pool thread (5 s at most).
        mContext.bindService(intent, connectService, Context.BIND_AUTO_CREATE);
        ThreadPoolManager.getInstance().executeTask(() -> {
            try {
                connected.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });

    }

    /**
     * Null before the connection arrives and again after a disconnect. Jobs read it when they run,
     * not when they are queued; a job that finds it null answers failure.
     */
    private JalvaRexService mJalvaRexService;
    private final CountDownLatch connected = new CountDownLatch(1);

    private ServiceConnection connectService = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mJalvaRexService = JalvaRexService.Stub.asInterface(service);
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mJalvaRexService = null;
        }
    };
    /**
     * @param method    feed mode
     * @param blankSize amount to feed
     * @brief printer feed paper
     */
    public void printBlankLines(int method, int blankSize) {
        try {

            // The outer catch only sees failures while handing the job to the pool. The remote
            // calls run later on the pool thread.
            ThreadPoolManager.getInstance().executeTask(() -> {
                try {
                    mJalvaRexService.printerInit(iCallback);
                    mJalvaRexService.printBlankLines(method, blankSize, iCallback);
                } catch (RemoteException | NullPointerException caught) {
                    caught.printStackTrace();
                    mCallback.onRunResult(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * @param content    printer content.
     * @param fontsize   fontsize.
     * @param format     format of font.
     * @brief print text with the "ST" typeface in the given format.
     */
    public void printSpecFormatText(String content, int fontsize, int format) {
        try {
            ThreadPoolManager.getInstance().executeTask(() -> {
                try {
                    mJalvaRexService.printerInit(iCallback);
                    // A newline is appended so the text ends its own line before the feed.
                    mJalvaRexService.PrintSpecFormatText(content + "\n", "ST", fontsize, format, iCallback);
                    mJalvaRexService.printBlankLines(1, 5, iCallback);
                } catch (RemoteException | NullPointerException caught) {
                    caught.printStackTrace();
                    mCallback.onRunResult(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * @param width  bitmap width
     * @param mode   print mode
     * @param base64Bitmap  base64 bitmap
     */
    public void printBitmap(int width ,int mode,String base64Bitmap) {
           try {
            ThreadPoolManager.getInstance().executeTask(() -> {
                try {
                    mJalvaRexService.printerInit(iCallback);
                    // The Base64 string is decoded on the pool thread, not on the caller's thread.
                    // What is no image is not sent: JS hears failure.
                    Bitmap bitmap = BitMapUtils.base64ToBitmap(base64Bitmap);
                    if (bitmap == null) {
                        mCallback.onRunResult(false);
                        return;
                    }
                    mJalvaRexService.printBitmap(width, mode, bitmap, iCallback);
                    mJalvaRexService.printBlankLines(1, 10, iCallback);
                } catch (RemoteException | NullPointerException caught) {
                    caught.printStackTrace();
                    mCallback.onRunResult(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param data     content
     * @param alignment print alignment
     * @param symbology bar code type
     * @param height   bar code height
     * @param width    bar code width
     * @param textposition position of the human readable text
     *
     */
    public void printBarCode(String data, int alignment, int symbology, int height, int width, int textposition) {
        try {

            ThreadPoolManager.getInstance().executeTask(() -> {
                try {
                    mJalvaRexService.printerInit(iCallback);
                    // Alignment is set inside the same job, so a job queued by another call cannot
                    // run between it and the barcode.
                    mJalvaRexService.setPrinterPrintAlignment(alignment, iCallback);
                    mJalvaRexService.printBarCode(data, symbology, height, width, textposition, iCallback);
                    mJalvaRexService.printBlankLines(1, 15, iCallback);
                } catch (RemoteException | NullPointerException caught) {
                    caught.printStackTrace();
                    mCallback.onRunResult(false);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param data     content
     * @param alignment print alignment
     * @param moduleSize module size
     * @param errorlevel    error correction level
     */
    public void printQRCode(String data, int alignment, int moduleSize, int errorlevel) {
        try {
            ThreadPoolManager.getInstance().executeTask(() -> {
                try {
                    mJalvaRexService.printerInit(iCallback);
                    mJalvaRexService.setPrinterPrintAlignment(alignment, iCallback);
                    mJalvaRexService.printQRCode(data, moduleSize, errorlevel, iCallback);
                    mJalvaRexService.printBlankLines(1, 15, iCallback);
                } catch (RemoteException | NullPointerException caught) {
                    caught.printStackTrace();
                    mCallback.onRunResult(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts printing the buffered content.
     */
    public void printerPerformPrint() {
        try {
            ThreadPoolManager.getInstance().executeTask(() -> {
                try {

                    // The other methods, except printTest, never call this, so their content waits
                    // in the buffer until this runs.
                    mJalvaRexService.printerPerformPrint(160, iCallback);
                } catch (RemoteException | NullPointerException caught) {
                    caught.printStackTrace();
                    mCallback.onRunResult(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void printTest() {
        // Runs the whole self-test as one job, including printerPerformPrint, so it prints without
        // a separate call. Unlike the other methods, it has no outer catch.
        ThreadPoolManager.getInstance().executeTask(() -> {
            try {
                mJalvaRexService.printerInit(iCallback);
                mJalvaRexService.printSpecifiedTypeText("   打印机自检\n", "ST", 48, iCallback);
                mJalvaRexService.printBlankLines(1, 20, iCallback);
                mJalvaRexService.setPrinterPrintAlignment(1, iCallback);
                mJalvaRexService.printBarCode("123456789", 8, 8, 20, 0, iCallback);
                mJalvaRexService.printBlankLines(1, 25, iCallback);
                mJalvaRexService.setPrinterPrintAlignment(1, iCallback);
                mJalvaRexService.printQRCode("http://www.baidu.com\n", 10, 1, iCallback);
                mJalvaRexService.printBlankLines(1, 20, iCallback);
                mJalvaRexService.printSpecifiedTypeText("   打印机正常\n", "ST", 48, iCallback);
                mJalvaRexService.printBlankLines(1, 16, iCallback);
                mJalvaRexService.PrintSpecFormatText("欢迎使用示例科技\n", "ST", 32, 1, iCallback);
                mJalvaRexService.printerPerformPrint(160, iCallback);
            } catch (RemoteException | NullPointerException caught) {
                caught.printStackTrace();
                mCallback.onRunResult(false);
            }
        });

    }


}
