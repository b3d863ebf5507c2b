/*
 * Plain stand-in for ijkplayer's IjkMediaPlayer, a media player with native code that is not
 * rebuilt here. It decodes nothing: the option setters only record; prepareAsync reads the data
 * source (an HLS playlist) over HTTP on a worker thread and reports onPrepared on the main looper
 * with the duration summed from its #EXTINF lines, or onError(MEDIA_ERROR_UNKNOWN) when the read
 * fails; the position advances with the clock while playing, and onCompletion comes when it
 * reaches the duration. The video size is 0x0 (unknown).
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.option.format.AvFormatOption_HttpDetectRangeSupport;

public final class IjkMediaPlayer implements IMediaPlayer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mOptions = new HashMap<String, String>();

    private String mDataSource;
    private long mDuration;
    private long mPosition;
    private long mStartedAt;
    private boolean mPlaying;
    /** Bumped by reset and release, so that a prepare still running is dropped. */
    private int mGeneration;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnErrorListener mOnErrorListener;

    private final Runnable mCompletion = new Runnable() {
        @Override
        public void run() {
            mPosition = mDuration;
            mPlaying = false;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    public void setAvOption(AvFormatOption_HttpDetectRangeSupport option) {
        mOptions.put(option.getName(), option.getValue());
    }

    public void setOverlayFormat(int chromaFourCC) {
        mOptions.put("overlay-format", String.valueOf(chromaFourCC));
    }

    public void setAvCodecOption(String name, String value) {
        mOptions.put(name, value);
    }

    public void setFrameDrop(int frameDrop) {
        mOptions.put("framedrop", String.valueOf(frameDrop));
    }

    public void setDataSource(String path) throws IOException {
        mDataSource = path;
    }

    public void setDisplay(SurfaceHolder holder) {
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    public void prepareAsync() {
        final int generation = mGeneration;
        final String source = mDataSource;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long duration;
                try {
                    duration = readDuration(source);
                } catch (IOException e) {
                    duration = -1;
                }
                final long result = duration;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mGeneration) {
                            return;
                        }
                        if (result < 0) {
                            if (mOnErrorListener != null) {
                                mOnErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
                            }
                            return;
                        }
                        mDuration = result;
                        if (mOnPreparedListener != null) {
                            mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                        }
                    }
                });
            }
        }, "IjkMediaPlayer-prepare").start();
    }

    private static long readDuration(String source) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        connection.setConnectTimeout(10 * 1000);
        connection.setReadTimeout(10 * 1000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + source);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            double seconds = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#EXTINF:")) {
                    String value = line.substring("#EXTINF:".length());
                    int comma = value.indexOf(',');
                    seconds += Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
                }
            }
            reader.close();
            return Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            throw new IOException("bad playlist " + source, e);
        } finally {
            connection.disconnect();
        }
    }

    public void start() {
        if (!mPlaying) {
            mStartedAt = SystemClock.uptimeMillis();
            mPlaying = true;
            scheduleCompletion();
        }
    }

    public void pause() {
        mPosition = getCurrentPosition();
        mPlaying = false;
        mHandler.removeCallbacks(mCompletion);
    }

    public void stop() {
        pause();
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getCurrentPosition() {
        if (!mPlaying) {
            return mPosition;
        }
        return Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mStartedAt);
    }

    public void seekTo(long msec) {
        mPosition = Math.max(0, Math.min(msec, mDuration));
        if (mPlaying) {
            mStartedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSeekCompleteListener != null) {
                    mOnSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mCompletion);
        mHandler.postDelayed(mCompletion, Math.max(0, mDuration - mPosition));
    }

    public void reset() {
        mGeneration++;
        mHandler.removeCallbacksAndMessages(null);
        mPlaying = false;
        mPosition = 0;
        mDuration = 0;
        mDataSource = null;
    }

    public void release() {
        reset();
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnErrorListener = null;
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /** This stand-in never buffers, learns a video size or reports info: nothing to call. */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    /** This stand-in never buffers, learns a video size or reports info: nothing to call. */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /** This stand-in never buffers, learns a video size or reports info: nothing to call. */
    public void setOnInfoListener(OnInfoListener listener) {
    }
}
