/*
 * Stand-in for ijkplayer's http-detect-range-support format option, which VideoView switches off.
 */
package tv.danmaku.ijk.media.player.option.format;

public final class AvFormatOption_HttpDetectRangeSupport {

    public static final AvFormatOption_HttpDetectRangeSupport Disable = new AvFormatOption_HttpDetectRangeSupport("0");

    private final String mValue;

    private AvFormatOption_HttpDetectRangeSupport(String value) {
        mValue = value;
    }

    public String getName() {
        return "http-detect-range-support";
    }

    public String getValue() {
        return mValue;
    }
}
