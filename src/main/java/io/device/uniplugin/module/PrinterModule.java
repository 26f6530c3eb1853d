/*
 * Exposes the device printer reached through App.getInstance().getPrinter() to uni-app JavaScript
 * as synchronous calls that each return a JSON result built by CallBackJson. init registers the
 * inner CallBack with the printer and opens its serial port, and free releases it through App.
 * Printer status messages go through CallBack into callBackStatus, which forwards them to whatever
 * JS callback getPrinterStatus last stored. The LEISURE and UNLEISURED messages also set the
 * shared App.isLeisure flag, which print reads to decide when to send the next text chunk. print
 * either renders content as a QR code bitmap or sends it as text in chunks of up to 50 characters.
 */
package io.device.uniplugin.module;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rscja.deviceapi.Printer;
import com.rscja.utility.StringUtility;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.App;
import io.device.uniplugin.utils.CallBackJson;
import io.device.uniplugin.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 打印机 uni 插件
 * - 原生插件与js交互
 * 1 UniModule   继承类UniModule 所有暴露给js 的API 要添加@UniJSMethod注解
 * - 回调js
 * 1 js 方法返回值
 * 2 callback 函数回调, 传 UniJSCallback callback参数  其中UniJSCallback 表示回调 适用插件异步调用使用,可多次调用
 */
public class PrinterModule extends UniModule {

    private final static String TAG = "PrinterModule";
    /**
     * Holds the most recent JS callback passed to getPrinterStatus. Status messages that arrive
     * while it is still null are dropped.
     */
    private UniJSCallback callback = null;
    /**
     * 初始化打印机
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public JSONObject init() {
        // The status callback is registered and enabled before the serial port is opened, and GPIO
        // init runs with false. Success depends only on the result of openPrinterSerialPort.
        LogUtil.i(TAG, "PrinterModule init--");
        App.getInstance().getPrinter().setPrinterStatusCallBack(new CallBack());
        App.getInstance().getPrinter().setPrinterStatusCallBackEnable(true);
        App.getInstance().getPrinter().initPrinterGpio(false);
        boolean flag = App.getInstance().getPrinter().openPrinterSerialPort(false);
        if (flag) {
            return CallBackJson.onSuccess("success");
        }
        return CallBackJson.onFail("PrinterModule init fail");
    }

    /**
     * 注销打印机：打印机工作完成后需要注销打印机，释放打印机GPIO、串口等资源
     * @return
     */
    @UniJSMethod(uiThread = false)
    public JSONObject free() {
        LogUtil.i(TAG, "PrinterModule free--");
        // Release is delegated to App, which owns the printer instance; its boolean result becomes
        // the success or fail JSON.
        boolean freeFlag = App.getInstance().freePrinter();
        return CallBackJson.onSuccessOrFail(freeFlag);
    }
    /**
     * 获取打印机固件版本
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getVersion() {
        LogUtil.i(TAG, "PrinterModule getVersion");

        String version = App.getInstance().getPrinter().getVersion();
        // A null or empty version string is reported as a failure rather than as an empty success.
        if (version == null || version.isEmpty()) {
            return CallBackJson.onFail("getVersion fail");
        }
        LogUtil.i(TAG, "version=" + version);
        return CallBackJson.onSuccess(version);
    }


    /**
     * Returns nothing to JS; each later status arrives through the stored callback. A null
     * argument is ignored, so any earlier callback stays registered.
     */
    @UniJSMethod(uiThread = true)
    public void getPrinterStatus(UniJSCallback callback) {
        if (callback == null) return;
        this.callback = callback;
    }

    /**
     * Maps each printer status enum value to its constant name and pushes it to JS. Values not
     * listed in the switch produce no callback.
     */
    private class CallBack implements Printer.PrinterStatusCallBack {
        @Override
        public void message(Printer.PrinterStatus infoCode) {

            switch (infoCode) {
                case NORMAL://正常
                    callBackStatus("NORMAL");
                    break;
                case OVERPRESSURE://压力过大
                    callBackStatus("OVERPRESSURE");

                    break;
                case LACKOFPAPER://缺纸
                    callBackStatus("LACKOFPAPER");

                    break;
                case OVERHEATING://过热
                    callBackStatus("OVERHEATING");

                    break;
                case PRESSUREAXISOPEN://压力车轴打开
                    callBackStatus("PRESSUREAXISOPEN");

                    break;
                case PAPERSTUCK://卡纸
                    callBackStatus("PAPERSTUCK");

                    break;
                case SLICINGERROR://切纸故障
                    callBackStatus("SLICINGERROR");

                    break;
                case PAPERFINISH://纸张完成(打印完成)
                    callBackStatus("PAPERFINISH");

                    break;
                case CANCELPAPER://取消纸张
                    callBackStatus("CANCELPAPER");

                    break;
                case LEISURE://空闲
                    // The flag is set before JS is notified, so a chunked print waiting on it can
                    // resume as soon as the printer reports idle.
                    App.getInstance().isLeisure = true;
                    callBackStatus("LEISURE");
                    break;
                case UNLEISURED://非空闲
                    callBackStatus("UNLEISURED");
                    // Here JS is notified first and the flag cleared afterwards, which is the
                    // reverse of the LEISURE order.
                    App.getInstance().isLeisure = false;
                    break;
            }
        }
    }

    /*
    ** 回调状态
     */
    private void callBackStatus(String status) {
        if (callback != null) {
            // invokeAndKeepAlive keeps the JS callback usable, so every status message can reach
            // the same function.
            callback.invokeAndKeepAlive(CallBackJson.onString(status));
        }
    }


    /**
     * 打印方法
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public JSONObject print(final JSONObject options) {
        // Returns synchronously after sending everything. For text this means the call does not
        // return until every chunk has been sent.
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "print option=" + options);
        final String content = options.getString("content");
        // getIntValue gives 0 when "type" is absent, so a missing type selects the text path.
        final int type = options.getIntValue("type");
        if (content != null && !content.isEmpty()) {
            if (type == 1) {
                // The QR code is fixed at 200x200 pixels. That is within 384, so compressBitmap
                // returns it unchanged here.
                Bitmap bitmap = generateBitmap(content, 200, 200);
                if (bitmap == null) {
                    return CallBackJson.onFail("fail");
                }
                bitmap = compressBitmap(bitmap);
                // The cache is cleared and row spacing set to 0 before the bitmap is printed.
                App.getInstance().getPrinter().clearCache();
                //打印一个二维码
                App.getInstance().getPrinter().setPrintRowSpacing(0);
                App.getInstance().getPrinter().print(bitmap, 500);
            } else {
                // Maximum number of characters handed to the printer per print call.
                int size = 50;    //缓存大小
                int dataLen;
                int currPrintPos;
                //打印机空闲时分段打印
                for (int k = 0; k < content.length(); ) {
                    LogUtil.i(TAG, "  isLeisure=" + App.getInstance().isLeisure + "  data.leng=" + content.length() + "  k=" + k);
                    // k advances only while App.isLeisure is true; otherwise the loop checks again
                    // without sending. For a 120-character string the chunks are [0,50), [50,100)
                    // and [100,120), after which k equals 120 and the loop ends.
                    if (App.getInstance().isLeisure) {
                        // dataLen starts as the characters still unsent and is capped at size,
                        // so the substring never runs past the end of content.
                        dataLen = content.length() - k;
                        currPrintPos = k;    //当前需要打印数据的起始位置
                        if (dataLen > size) {
                            k += size;
                            dataLen = size;   //本次打印数据长度
                        } else {
                            k += dataLen;
                        }
                        // currPrintPos + dataLen never exceeds content.length(), because dataLen
                        // is at most the remaining length.
                        String chunk = content.substring(currPrintPos, currPrintPos + dataLen);
                        App.getInstance().getPrinter().print(chunk);
                        // Logs each chunk with its bytes in the platform default charset, shown as
                        // hex.
                        Log.e(TAG, chunk + "," + StringUtility.bytes2HexString(chunk.getBytes()));
                    }
                }
            }
            // Success means every chunk or the bitmap was handed to the printer; it does not wait
            // for a PAPERFINISH status.
            return CallBackJson.onSuccess("success");
        }
        return CallBackJson.onFail("content can not be null");

    }

    /**
     * 走纸x行
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFeedRow(JSONObject options) {
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFeedRow option=" + options);
        // A missing "row" reads as 0 and is passed to the printer without a range check.
        int row = options.getIntValue("row");
        App.getInstance().getPrinter().setFeedRow(row);
        return CallBackJson.onSuccess("success");
    }

    /**
     * 恢复默认：设置恢复默认为原始配置
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public JSONObject restoreDefault() {
        LogUtil.i(TAG, "PrinterModule restoreDefault");
        App.getInstance().getPrinter().restoreDefault();
        return CallBackJson.onSuccess("success");
    }

    /**
     * 设置打印速度
     * speed：0、1、2
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPrintSpeed(JSONObject options) {
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setPrintSpeed option=" + options);
        int speed = options.getIntValue("speed");
        // Only 0, 1 and 2 are accepted; a missing key reads as 0 and passes.
        if (speed < 0 || speed > 2) {
            return CallBackJson.onFail("speed is invalid");
        }
        App.getInstance().getPrinter().setPrintSpeed(speed);
        return CallBackJson.onSuccess("success");
    }

    /**
     * 设置打印灰度
     * level：0~8
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPrintGrayLevel(JSONObject options) {
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setPrintGrayLevel option=" + options);
        int gray = options.getIntValue("gray");
        // The key read is "gray" even though the failure message says level. Values 0 through 8
        // inclusive are accepted.
        if (gray < 0 || gray > 8) {
            return CallBackJson.onFail("level is invalid");
        }
        App.getInstance().getPrinter().setPrintGrayLevel(gray);
        return CallBackJson.onSuccess("success");
    }

    /**
     * 设置打印左边距
     * margin：0~47
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPrintLeftMargin(JSONObject options) {
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setPrintLeftMargin option=" + options);
        int margin = options.getIntValue("margin");
        // Same 0 to 47 range check as the right margin.
        if (margin < 0 || margin > 47) {
            return CallBackJson.onFail("margin is invalid");
        }
        App.getInstance().getPrinter().setPrintLeftMargin(margin);
        return CallBackJson.onSuccess("success");
    }

    /**
     * 设置打印右边距
     * margin：0~47
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPrintRightMargin(JSONObject options) {
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setPrintRightMargin option=" + options);
        int margin = options.getIntValue("margin");
        if (margin < 0 || margin > 47) {
            return CallBackJson.onFail("margin is invalid");
        }
        App.getInstance().getPrinter().setPrintRightMargin(margin);
        return CallBackJson.onSuccess("success");
    }

    /**
     * 设置打印行间间距
     * spacing：0-255
     * @return
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPrintRowSpacing(JSONObject options) {
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setLineSpace option=" + options);
        int spacing = options.getIntValue("spacing");
        // Spacing must fit 0 to 255; the log text and failure message call it lineSpace.
        if (spacing < 0 || spacing > 255) {
            return CallBackJson.onFail("lineSpace is invalid");
        }
        App.getInstance().getPrinter().setPrintRowSpacing(spacing);
        return CallBackJson.onSuccess("success");
    }

    /**
     * 设置打印字符样式：斜体/边框/加粗/倍宽/倍高/反白/下划线
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPrintCharacterStyle(JSONObject options) {
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "PrinterModule setPrintCharacterStyle option=" + options);
        Boolean italic = options.getBoolean("italic"); //斜体
        Boolean frame = options.getBoolean("frame");   //边框
        Boolean bold = options.getBoolean("bold");    //加粗
        Boolean doubleWidth = options.getBoolean("doubleWidth");    //倍宽
        Boolean doubleHigh = options.getBoolean("doubleHigh");      //倍高
        Boolean antiWhite = options.getBoolean("antiWhite");    //反白
        Boolean underline = options.getBoolean("underline");    //下划线
        // All seven flags must be present, because getBoolean returns null for a missing key. If
        // any one is missing, none of the styles are applied.
        if (italic == null || frame == null || bold == null || doubleWidth == null || doubleHigh == null ||
                antiWhite == null || underline == null) {
            return CallBackJson.onFail("params error");
        }
        App.getInstance().getPrinter().setPrintCharacterStyle(italic, frame, bold, doubleWidth, doubleHigh, antiWhite, underline);
        return CallBackJson.onSuccess("success");
    }


    /**
     * 生成二维码图片
     * @param content
     * @param width
     * @param height
     * @return
     */
    private Bitmap generateBitmap(String content, int width, int height) {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Map<EncodeHintType, String> hints = new HashMap<>();
        // UTF-8 is set so non-ASCII content is encoded consistently into the QR code.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            BitMatrix encode = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE,
                    width, height, hints);
            // Row-major pixel buffer, where pixel (x=j, y=i) is stored at index i*width+j. For
            // width 200, pixel (5,2) is at index 405.
            int[] pixels = new int[width * height];
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    // Set modules become black. The alpha of 0x00000000 is dropped by RGB_565, so
                    // it renders as black, and unset modules are white.
                    if (encode.get(j, i)) {
                        pixels[i * width + j] = 0x00000000;
                    } else {
                        pixels[i * width + j] = 0xffffffff;
                    }
                }
            }
            // Stride equals width because rows are packed back to back with no padding.
            return Bitmap.createBitmap(pixels, 0, width, width,
                    height, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            // On an encoding failure the trace is printed and null is returned, which print
            // reports as "fail".
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 宽度超过384时按比例缩小图片
     * @param bitmapOrg
     * @return
     */
    private Bitmap compressBitmap(Bitmap bitmapOrg) {
        // 获取这个图片的宽和高
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        // Images at most 384 pixels wide are returned unchanged, not copied.
        if (width <= 384) {
            return bitmapOrg;
        }
        // 定义预转换成的图片的宽度
        int newWidth = 384;
        // 计算缩放率，新尺寸除原始尺寸
        float scaleWidth = ((float) newWidth) / width;
        // Both scale factors use the width ratio, so the aspect ratio is kept. For example, a
        // 768x400 image gets a factor of 0.5 and becomes 384x200.
        float scaleHeight = ((float) newWidth) / width;
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        // Passing true requests bilinear filtering while the matrix scales the bitmap.
        return Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
    }

    /**
     * 打印结尾进纸
     */
    private void printFeed() {
        // Sets row spacing to 33, feeds two rows, then sets spacing to 33 again.
        App.getInstance().getPrinter().setPrintRowSpacing(33);
        App.getInstance().getPrinter().setFeedRow(2);
        App.getInstance().getPrinter().setPrintRowSpacing(33);
    }

}
