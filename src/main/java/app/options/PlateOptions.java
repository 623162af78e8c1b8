/*
 * Holds plate recognition settings as public mutable fields with defaults: interval 200, text
 * shown, autofocus on, flash off, images saved, accuracy 0.8 and quality 80. The no-argument
 * constructor keeps these defaults, while the seven-argument one replaces every field; toString
 * prints all seven.
 */
package app.options;

public class PlateOptions {
    /**
     * 识别间隔
     */
    public int interval = 200;
    /**
     * 是否显示车牌号码
     */
    public Boolean showText = true;
    /**
     * 是否自动聚焦
     */
    public Boolean autoFocus = true;
    /**
     * 是否开启手电筒
     */
    public Boolean openFlash = false;
    /**
     * 识别到车牌后是否保存图片
     */
    public Boolean saveImage = true;
    /**
     * 车牌正确率
     */
    public float accuracy = 0.8f;
    /**
     * 保存图片的质量
     */
    public int quality = 80;

    @Override
    public String toString() {
        return "PlateOptions{" +
                "interval=" + interval +
                ", showText=" + showText +
                ", autoFocus=" + autoFocus +
                ", openFlash=" + openFlash +
                ", saveImage=" + saveImage +
                ", accuracy=" + accuracy +
                ", quality=" + quality +
                '}';
    }

    public PlateOptions() {
    }

    /**
     * The Boolean parameters are boxed, so a null is stored as given.
     */
    public PlateOptions(int interval, Boolean showText, Boolean autoFocus, Boolean openFlash, Boolean saveImage, float accuracy, int quality) {
        this.interval = interval;
        this.showText = showText;
        this.autoFocus = autoFocus;
        this.openFlash = openFlash;
        this.saveImage = saveImage;
        this.accuracy = accuracy;
        this.quality = quality;
    }
}
