/*
 * Checks NewpasPrintModule against PrinterServiceStandIn, which writes what it prints into the
 * paper buffer. Before each test, the printer's bind intent is mapped to that service and the
 * module is bound to a UniSDKInstance. connect calls newPrint and idles the main looper so the
 * bind completes. printed waits for the work queued on ThreadPoolManager before reading the paper.
 * The JS answers gathered in answers are compared with {code: ...} objects that code builds.
 */
package com.example.handheldprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.jalvarex.iposprinterservice.PrinterServiceStandIn;
import com.jalvarex.iposprinterservice.ThreadPoolManager;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uni.dcloud.io.uniplugin_lpr.PlateModule;

@RunWith(RobolectricTestRunner.class)
public class NewpasPrintModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The PrintStream over this buffer is opened with autoflush and UTF-8, so the Chinese text
     * reads back unchanged.
     */
    private final ByteArrayOutputStream paper = new ByteArrayOutputStream();
    private final List<Object> answers = new ArrayList<>();
    private final NewpasPrintModule module = new NewpasPrintModule();

    /** Android binds printService's intent to the device's printer service (here its stand-in). */
    @Before
    public void bindPrinterService() {
        Intent intent = new Intent().setPackage("com.jalvarex.iposprinterservice")
                .setAction("com.jalvarex.iposprinterservice.IPosPrintService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.jalvarex.iposprinterservice", "IPosPrintService"),
                new PrinterServiceStandIn(new PrintStream(paper, true, StandardCharsets.UTF_8)));
        module.bindInstance(new UniSDKInstance(app));
    }

    private void connect() {
        module.newPrint(answers::add);
        // Idling delivers the service connection on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String printed() throws InterruptedException {
        // Queues a countdown after the module's print tasks and waits up to 10 seconds for it,
        // failing on timeout, before the paper is read.
        CountDownLatch queued = new CountDownLatch(1);
        ThreadPoolManager.getInstance().executeTask(queued::countDown);
        assertTrue(queued.await(10, TimeUnit.SECONDS));
        return paper.toString(StandardCharsets.UTF_8);
    }

    /**
     * Builds the answer as a JSONObject with a single code entry, so it compares by equals with
     * what the module sent.
     */
    private static JSONObject code(String value) {
        JSONObject answer = new JSONObject();
        answer.put("code", value);
        return answer;
    }

    @Test
    public void printedTextReachesThePaperAndJsHearsSuccess() throws Exception {
        module.newPrint(answers::add);
        module.printSpecFormatText("停车费 5元", 24, 0); // queued before the service has connected
        module.printerPerformPrint();
        shadowOf(Looper.getMainLooper()).idle();
        // A page marker, the text with size 24 and format 0, a feed of 5, then the feed of 160
        // that printerPerformPrint adds.
        assertEquals("---- page ----\ntext ST 24 format 0 left: 停车费 5元\nfeed 5\n---- feed 160 ----\n", printed());
        assertTrue(answers.size() >= 4);
        // Every answer, including those sent before the service connected, reports success.
        assertTrue(answers.stream().allMatch(code("成功")::equals));
    }

    @Test
    public void aPrintCallBeforeNewPrintOnlyShowsTheToast() throws Exception {
        module.printTest();
        assertEquals("请先调用NewPrint", ShadowToast.getTextOfLatestToast());
        // Nothing reaches the paper and JS gets no answer; the toast is the only effect.
        assertEquals("", printed());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void bitmapsPrintInTheirSizeAndNoPictureFails() throws Exception {
        connect();
        Bitmap picture = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        // One real 64x32 picture, one valid Base64 string that is not an image, and one that is
        // not Base64 at all.
        module.printBitmap(1, 384, PlateModule.bitmapToBase64(picture));
        module.printBitmap(1, 384, "bm90IGEgcGljdHVyZQ==");
        module.printBitmap(1, 384, "not base64!");
        module.printerPerformPrint();
        // Only the real picture prints, in its own 64x32 size; each of the other two answers with
        // failure.
        assertTrue(printed().contains("\nbitmap 64x32 width 1 mode 384 left\nfeed 10\n---- feed 160 ----\n"));
        assertEquals(2, answers.stream().filter(code("失败")::equals).count());
    }

    @Test
    public void codesPrintCentredWithTheirDocumentedParameters() throws Exception {
        connect();
        module.printBarCode("0123456789", 8, 10, 2, 80, 2);
        module.printQRCode("https://park.example/pay", 6, 2, 3);
        module.printerPerformPrint();
        // The barcode line shows 8, height 80, width 2 and text 2, and the QR line module 6 and
        // level 3, both centred; the arguments 10 and 2 do not show on the paper.
        assertTrue(printed().contains("barcode 8 height 80 width 2 text 2 center: 0123456789\nfeed 15\n"
                + "qrcode module 6 level 3 center: https://park.example/pay\nfeed 15\n"));
    }

    @Test
    public void selfTestPrintsItsPageInOrder() throws Exception {
        connect();
        module.printTest();
        // The self-test page prints its title, barcode, QR code and two text lines in this order,
        // each with its own feed, and ends with the feed of 160.
        assertEquals("---- page ----\n"
                + "text ST 48 left: 打印机自检\nfeed 20\n"
                + "barcode 8 height 8 width 20 text 0 center: 123456789\nfeed 25\n"
                + "qrcode module 10 level 1 center: http://www.baidu.com\nfeed 20\n"
                + "text ST 48 center: 打印机正常\nfeed 16\n"
                + "text ST 32 format 1 center: 欢迎使用示例科技\n"
                + "---- feed 160 ----\n", printed());
    }

    @Test
    public void aSecondNewPrintKeepsTheFirstService() throws Exception {
        connect();
        List<Object> later = new ArrayList<>();
        // A second newPrint leaves the first service connection in place: one binding stays, the
        // new callback hears nothing, and answers go to the first callback.
        module.newPrint(later::add);
        module.printBlankLines(1, 3);
        printed();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(later.isEmpty());
        assertTrue(answers.contains(code("成功")));
    }
}
