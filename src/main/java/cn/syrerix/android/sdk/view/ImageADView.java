/*
 * Shows an image ad in one of two modes: before playback, with a per-second countdown that ends by
 * calling a completion listener, or during pause, with a close button. The child views are looked
 * up in onAttachedToWindow, so showAD, setMode and setDuration expect the view to be attached
 * first. showAD loads the image through ImageManager, resizes the view to the ad's positive width
 * and height, and starts the countdown. A Handler then posts one UPDATE_TIME message a second,
 * which lowers mRemainingTime and re-arms itself. onActivityPause and onActivityResume stop and
 * restart that tick, and reset and close cancel it.
 */
package cn.syrerix.android.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syrerix.android.sdk.R;
import cn.syrerix.android.sdk.impl.ImageManager;
import cn.syrerix.android.sdk.impl.PlayerProperty;
import cn.syrerix.android.sdk.impl.WebViewActivity;

/**
 * Image AD, shown before the video with a countdown or on pause with a close button
 */
public class ImageADView extends RelativeLayout {

    public static final int MODE_PRE = 0;
    public static final int MODE_PAUSE = 1;
    /**
     * Starts as MODE_PRE, the int default of 0, until setMode is called.
     */
    private int mCurMode;

    private Context mContext;

    //View for AD.
    private ImageView mImageView;
    private View mLoadingView;
    private View mCloseLayout;
    private View mDurationLayout;
    private TextView mDurationView;

    //Remaining time before AD auto close
    private int mRemainingTime = 0;
    private static final int UPDATE_TIME = 0;

    private ADCompletionListener mCompletionListener;
    private ImageManager mImageManager;
    private PlayerProperty.OwnAD mPicAD;

    public ImageADView(Context context) {
        this(context, null);
    }

    public ImageADView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ImageADView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (isInEditMode()) {
            return;
        }
        mContext = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            return;
        }
        mImageView = (ImageView) findViewById(R.id.ad_image);
        mImageView.setVisibility(INVISIBLE);
        mLoadingView = findViewById(R.id.loading_layout);
        mLoadingView.setVisibility(VISIBLE);
        mDurationLayout = findViewById(R.id.ad_duration_view);
        mCloseLayout = findViewById(R.id.ad_close_view);
        // Only hides the view; unlike close(), it leaves the handler, the listener and the image
        // as they are.
        mCloseLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                setVisibility(GONE);
            }
        });
        mDurationView = (TextView) findViewById(R.id.ad_duration);
        mImageManager = ImageManager.getInstance(mContext);
    }

    /**
     * Registered by showAD. It opens WebViewActivity with the ad's link under the extra key
     * "link", and does nothing when the link is null or empty.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (!TextUtils.isEmpty(mPicAD.getLink())) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("link", mPicAD.getLink());
                mContext.startActivity(intent);
            }
        }
    };

    /**
     * Shows the given AD
     */
    public void showAD(final PlayerProperty.OwnAD ad) {
        mPicAD = ad;
        setVisibility(VISIBLE);
        onLoading();
        String previewUrl = mPicAD.getPreview();
        mImageManager.getBitmap(mImageView, previewUrl);
        setDuration(mPicAD.getDuration());
        // A width or height of 0 or less keeps whatever value the layout params already hold.
        ViewGroup.LayoutParams params = getLayoutParams();
        int width = mPicAD.getWidth();
        if (width > 0) {
            params.width = width;
        }
        int height = mPicAD.getHeight();
        if (height > 0) {
            params.height = height;
        }
        setLayoutParams(params);
        setOnClickListener(mOnClickListener);
        show();
    }

    /**
     * Ignored in pause mode. Each call removes any pending tick before posting a new one a second
     * later, so at most one countdown runs at a time. Example: a duration of 5 shows 5, then 4, 3,
     * 2 and 1 a second apart, and the tick after 1 reaches 0 and ends the ad about five seconds
     * after the call.
     */
    public void setDuration(int duration) {
        if (MODE_PAUSE == mCurMode) {
            return;
        }
        mRemainingTime = duration;
        mDurationView.setText(String.valueOf(duration));
        mHandler.removeMessages(UPDATE_TIME);
        mHandler.sendEmptyMessageDelayed(UPDATE_TIME, 1000);
    }

    /**
     * Counts down the remaining AD time once a second
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_TIME:
                    mRemainingTime--;
                    if (mRemainingTime > 0) {
                        ImageADView.this.setDuration(mRemainingTime);
                    } else {
                        if (mCompletionListener != null) {
                            ImageADView.this.setVisibility(INVISIBLE);
                            mCompletionListener.onADCompletion();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void show() {
        mLoadingView.setVisibility(GONE);
        mImageView.setVisibility(VISIBLE);
    }

    private void onLoading() {
        mLoadingView.setVisibility(VISIBLE);
        mImageView.setVisibility(INVISIBLE);
        mImageView.setImageBitmap(null);
    }

    /**
     * Sets the display mode, MODE_PRE or MODE_PAUSE
     */
    public void setMode(int mode) {
        mCurMode = mode;
        if (mode == MODE_PRE) {
            mCloseLayout.setVisibility(GONE);
            mDurationLayout.setVisibility(VISIBLE);
        } else if (MODE_PAUSE == mode) {
            mCloseLayout.setVisibility(VISIBLE);
            mDurationLayout.setVisibility(GONE);
        }
    }

    /**
     * Stops the countdown, clears the image and the completion listener
     */
    public void reset() {
        // Removes every pending message, which ends the countdown, but keeps mRemainingTime and
        // the view's visibility.
        mHandler.removeCallbacksAndMessages(null);
        mImageView.setImageBitmap(null);
        mCompletionListener = null;
    }

    /**
     * Listener called when the AD countdown finishes
     */
    public void setADCompletionListener(ADCompletionListener completionListener) {
        this.mCompletionListener = completionListener;
    }

    /**
     * Turn off the image AD
     */
    public void close() {
        setVisibility(GONE);
        reset();
    }

    public ADCompletionListener getCompletionListener() {
        return mCompletionListener;
    }

    public void onActivityPause() {
        mHandler.removeMessages(UPDATE_TIME);
    }

    /**
     * Restarts from the remaining count, so the next decrement comes a full second after resume.
     */
    public void onActivityResume() {
        if (mRemainingTime > 0) {
            setDuration(mRemainingTime);
        }
    }

    /**
     * isShown is true only when this view and every ancestor are visible and the view is attached
     * to a window.
     */
    public boolean isShowPauseAD() {
        if (isShown() && MODE_PAUSE == mCurMode) {
            return true;
        }
        return false;
    }

    public interface ADCompletionListener {
        void onADCompletion();
    }
}
