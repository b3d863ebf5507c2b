/*
 * Sizes a surface to fit inside the space its parent offers while keeping the video's aspect
 * ratio. Until a VideoView is set and reports both dimensions above zero, the surface takes the
 * offered size as it is.
 */
package cn.syrerix.android.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A SurfaceView that keeps the aspect ratio of the video once its size is known.
 */
public class AutoSurfaceView extends SurfaceView {

    private VideoView mVideoView;

    public AutoSurfaceView(Context context) {
        super(context);
    }

    public AutoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVideoView(VideoView videoView) {
        mVideoView = videoView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        if (mVideoView != null) {
            int videoWidth = mVideoView.getVideoWidth();
            int videoHeight = mVideoView.getVideoHeight();
            if (videoWidth > 0 && videoHeight > 0) {
                // Cross-multiplying compares the two ratios without dividing. For a 1000x1000 box
                // and a 1920x1080 video, 1920000 > 1080000, so the height shrinks to
                // 1000*1080/1920 = 562 by integer division. A video taller than the box narrows
                // the width instead.
                if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                } else {
                    width = height * videoWidth / videoHeight;
                }
            }
        }
        setMeasuredDimension(width, height);
    }
}
