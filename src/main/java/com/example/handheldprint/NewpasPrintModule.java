/*
 * Bridges uni-app JavaScript calls to a handheld printer service held in one field. newPrint must
 * run first: it builds the service once and gives it a listener that reports results through the
 * callback from that first call. Every print method checks the field and shows a toast and returns
 * while it is still null. Otherwise it forwards its arguments to the service.
 */
package com.example.handheldprint;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.jalvarex.iposprinterservice.PrinterCallback;
import com.jalvarex.iposprinterservice.printService;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class NewpasPrintModule extends UniModule {

	/**
	 * Null until newPrint runs. After that, every print method shares it, and nothing here resets
	 * it.
	 */
	private printService printService;

	// 创建打印服务，回调可能被多次调用
	@UniJSMethod(uiThread = true)
	public void newPrint(final UniJSCallback callback) {
		// Only the first call builds the service. A callback passed on later calls is never
		// stored, so results keep going to the first one.
		if (printService == null) {
			printService = new printService(mUniSDKInstance.getContext(), new PrinterCallback() {

				@Override
				public void onRunResult(final boolean isSuccess) {
					if(callback != null) {
						JSONObject data = new JSONObject();
						// code carries a Chinese success or failure word rather than a boolean, so
						// the JS side must compare strings.
						data.put("code", isSuccess ? "成功" : "失败");
						callback.invoke(data);
					}
				}

				@Override
				public void onReturnString(final String result) {
					if(callback != null) {
						JSONObject data = new JSONObject();
						// Text results arrive under result instead of code, so the JS side tells
						// the two kinds apart by which key is present.
						data.put("result", result);
						callback.invoke(data);
					}
				}
			});
		}
	}

	//打印空行
	@UniJSMethod(uiThread = true)
	public void printBlankLines(int lineNumber, int lineSpacing) {
		// Every method repeats this guard. Without it, the call would throw a NullPointerException
		// on the service field.
		if(printService == null){
			Toast.makeText(mUniSDKInstance.getContext(), "请先调用NewPrint", Toast.LENGTH_SHORT).show();
			return;
		}
		printService.printBlankLines(lineNumber, lineSpacing);
	}
	//打印特定格式文本
	@UniJSMethod(uiThread = true)
	public void printSpecFormatText(String content, int size, int format) {
		if(printService == null){
			Toast.makeText(mUniSDKInstance.getContext(), "请先调用NewPrint", Toast.LENGTH_SHORT).show();
			return;
		}
		printService.printSpecFormatText(content, size, format);
	}
	//打印位图
	@UniJSMethod(uiThread = true)
	public void printBitmap(int format, int weight, String buffer) {
		if(printService == null){
			Toast.makeText(mUniSDKInstance.getContext(), "请先调用NewPrint", Toast.LENGTH_SHORT).show();
			return;
		}
		printService.printBitmap(format, weight, buffer);
	}
	//打印条形码
	@UniJSMethod(uiThread = true)
	public void printBarCode(String content, int symbology, int lineDistance, int width, int height, int position) {
		if(printService == null){
			Toast.makeText(mUniSDKInstance.getContext(), "请先调用NewPrint", Toast.LENGTH_SHORT).show();
			return;
		}
		// Codes are centred, as in the self-test; the service has no line distance.
		printService.printBarCode(content, 1, symbology, height, width, position);
	}
	//打印二维码
	@UniJSMethod(uiThread = true)
	public void printQRCode(String content, int width, int margin, int errorcorrectionlevel) {
		if(printService == null){
			Toast.makeText(mUniSDKInstance.getContext(), "请先调用NewPrint", Toast.LENGTH_SHORT).show();
			return;
		}
		// The width is the module size; the service has no margin.
		printService.printQRCode(content, 1, width, errorcorrectionlevel);
	}
	//执行打印
	@UniJSMethod(uiThread = true)
	public void printerPerformPrint() {
		if(printService == null){
			Toast.makeText(mUniSDKInstance.getContext(), "请先调用NewPrint", Toast.LENGTH_SHORT).show();
			return;
		}
		printService.printerPerformPrint();
	}

	@UniJSMethod(uiThread = true)
	public void printTest() {
		if(printService == null){
			Toast.makeText(mUniSDKInstance.getContext(), "请先调用NewPrint", Toast.LENGTH_SHORT).show();
			return;
		}
		printService.printTest();
	}


}
