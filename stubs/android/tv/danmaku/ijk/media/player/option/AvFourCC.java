/*
 * Stand-in for ijkplayer's AvFourCC: the pixel format code that VideoView asks for.
 */
package tv.danmaku.ijk.media.player.option;

public final class AvFourCC {

    /** 'R' 'V' '3' '2' as a little-endian four-character code. */
    public static final int SDL_FCC_RV32 = 0x32335652;

    private AvFourCC() {
    }
}
