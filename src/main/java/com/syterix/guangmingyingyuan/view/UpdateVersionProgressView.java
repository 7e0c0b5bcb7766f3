package com.syterix.guangmingyingyuan.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syterix.guangmingyingyuan.R;
import com.syterix.guangmingyingyuan.Utils;
import com.syterix.guangmingyingyuan.updateversion.InstallApk;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibbase.handler.MyRunLastHandler;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.xhr;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Overlay that runs an APK download through InstallApk and draws its progress. It consumes every
 * touch while it is shown.
 */
public class UpdateVersionProgressView extends FrameLayout implements View.OnTouchListener {
    private static final Logger Log = Logger.getLogger(UpdateVersionProgressView.class);

    FrameLayout progressBarBg_fl;
    View progressBar_v;
    TextView progressTxt_tv;
    ArrayList<Integer> voiceProgressList = new ArrayList<>();

    public UpdateVersionProgressView(Context context) {
        this(context, null);
    }

    public UpdateVersionProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpdateVersionProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater mInflate = LayoutInflater.from(context);
        View mRootView = mInflate.inflate(R.layout.view_update_version_progress, this);
        ViewUtils.autoFit(mRootView);

        progressTxt_tv = mRootView.findViewById(R.id.vuvp_progressTxt_tv);
        progressTxt_tv.getPaint().setFakeBoldText(true);
        progressBarBg_fl = mRootView.findViewById(R.id.vuvp_progressBarBg_fl);
        progressBar_v = mRootView.findViewById(R.id.vuvp_progressBar_v);
        setOnTouchListener(this);
    }

    public void show(InstallApk installApk) {
        Log.info("show installApk" + installApk);

        if (installApk != null) {
            this.installApk = installApk;
            setVisibility(VISIBLE);
            announceForAccessibility(UpdateVersionProgressView.this, "正在为您下载新版本，请勿退出。");

            // setProgress scales the bar by progressBarBg_fl's width, so the download starts only
            // once that width is nonzero. The listener then removes itself, so the download starts
            // only once.
            if (progressBarBg_fl.getWidth() > 0) {
                startDownload();
            } else {
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (progressBarBg_fl.getWidth() > 0) {
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            startDownload();
                        }
                    }
                });
            }
        }
    }

    public void hide() {
        setVisibility(GONE);
    }

    private void startDownload() {
        setProgress(0, 0);

        // The same cancelUpdate object serves every download, so its stop flag is cleared before
        // each one.
        cancelUpdate.isStop = false;
        voiceProgressList.clear();
        // A false return is reported here directly. Otherwise the outcome arrives through
        // downloadHandler.
        if (!installApk.download(progressCallback, cancelUpdate, downloadHandler)) {
            announceForAccessibility(UpdateVersionProgressView.this, "新版本APK没有下载到本地，请稍后再试。");
            callbackListener.onDownloadApkFail();
        }
    }

    /**
     * Example: progress 512 of 1024 is 50%, and a 600px background gives a 300px bar. With 60px
     * text, leftMargin is 300 - 30 = 270, which centres the text on the bar end. The margin is
     * capped at 600 - 60 - 15 = 525 and is 0 while the bar is 30px or less. The shown percent is
     * truncated, so 99.9 reads 99.
     */
    private void setProgress(long progress, long contentLength) {
        Log.info("setProgress progress=" + progress + "; contentLength=" + contentLength);

        if (contentLength > 0) {
            float progressPercent = (float) progress / contentLength * 100.00f;

            int maxWidth = progressBarBg_fl.getWidth();
            ViewGroup.LayoutParams layoutParams = progressBar_v.getLayoutParams();
            layoutParams.width = (int) (maxWidth * (progressPercent / 100));
            progressBar_v.setLayoutParams(layoutParams);

            progressTxt_tv.setText((int) progressPercent + "%");
            int progressTxt_tv_W = progressTxt_tv.getWidth();
            ViewGroup.MarginLayoutParams progressTxt_tv_layoutParams = (ViewGroup.MarginLayoutParams) progressTxt_tv.getLayoutParams();
            int maxLeftMargin = maxWidth - progressTxt_tv_W - 15;
            int leftMargin = layoutParams.width - progressTxt_tv_W / 2;
            if (layoutParams.width > progressTxt_tv_W / 2 && leftMargin < maxLeftMargin) {
                progressTxt_tv_layoutParams.leftMargin = leftMargin;
            } else if (leftMargin >= maxLeftMargin) {
                progressTxt_tv_layoutParams.leftMargin = maxLeftMargin;
            } else {
                progressTxt_tv_layoutParams.leftMargin = 0;
            }
            progressTxt_tv.setLayoutParams(progressTxt_tv_layoutParams);
        } else {
            progressTxt_tv.setText(null);
            ViewGroup.LayoutParams layoutParams = progressBar_v.getLayoutParams();
            layoutParams.width = 0;
            progressBar_v.setLayoutParams(layoutParams);
        }
    }

    // 按 0%、50%、90% 阶段播报进度，每个阶段只播报一次
    private void voiceProgress(int progress) {
        // Values under 50 and values of 100 or more both fall into stage 0, so 0 is announced at
        // most once per download.
        int currentProgress = 0;

        if (progress >= 90 && progress < 100) {
            currentProgress = 90;
        } else if (progress >= 50 && progress < 90) {
            currentProgress = 50;
        }

        if (!voiceProgressList.contains(currentProgress)) {
            voiceProgressList.add(currentProgress);
            announceForAccessibility(this, currentProgress + "");
        }
    }

    /**
     * Speaks only when accessibility is enabled. For a view not yet laid out, the announcement
     * waits for the first layout with a nonzero width.
     */
    private void announceForAccessibility(View view, String txt) {
        if (Utils.isAccessibilityEnabled(getContext())) {
            if (view.getWidth() > 0) {
                view.announceForAccessibility(txt);
            } else {
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (view.getWidth() > 0) {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            view.announceForAccessibility(txt);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs on the main looper. A what of 0 means success and any other value means failure.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    Handler downloadHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.info("downloadHandler msg.what=" + msg.what);

            if (msg.what == 0) {
                announceForAccessibility(UpdateVersionProgressView.this, "新版本下载完成，正在跳转到系统安装界面。");
                callbackListener.onDownloadApkSuccess();
            } else {
                announceForAccessibility(UpdateVersionProgressView.this, "新版本下载失败，请稍后再试。");
                callbackListener.onDownloadApkFail();
            }

            return false;
        }
    });

    private final xhr.xhrProgress progressCallback = new xhr.xhrProgress() {
        @Override
        public void progress(long read, long count, xhr.xhrParameter xhrParameter) {
            JSONObject obj = new JSONObject();
            JSONUtils.put(obj, "progress", read);
            JSONUtils.put(obj, "contentLength", count);
            // setProgress changes views, so the values are carried in a JSONObject and applied on
            // the main looper. Missing keys read as 0, which resets the bar.
            new MyRunLastHandler(Looper.getMainLooper()).post(
                    new MyRunnable(obj) {
                        @Override
                        public void run() {
                            if (obj instanceof JSONObject) {
                                JSONObject progressObj = (JSONObject) obj;
                                long progress = JSONUtils.getLong(progressObj, "progress", 0);
                                long contentLength = JSONUtils.getLong(progressObj, "contentLength", 0);
                                setProgress(progress, contentLength);
                            }
                        }
                    });
        }
    };

    private final xhr.isStop cancelUpdate = new xhr.isStop(false);
    InstallApk installApk;
    CallbackListener callbackListener;

    public void setCallbackListener(CallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    public interface CallbackListener {
        public void onDownloadApkSuccess();

        public void onDownloadApkFail();
    }

    /**
     * Consuming all touches keeps the views beneath from reacting while the progress is shown.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
