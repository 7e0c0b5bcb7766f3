/*
 * Shows one post from a list as a scrollable page and reads it aloud, either by playing the post's
 * MP3 or by speaking its title, date/source line and text paragraphs one after another through
 * SpeechTts. setData fills the views and collects the speakable TextViews in needPlayViews. After
 * the first layout, playback starts and the scroll view follows the spoken position, taken from
 * TTS word callbacks or estimated once a second from MP3 progress. Gestures and voice intents
 * pause, resume or go back, or replace this fragment with a new instance at another index of the
 * same list. onStop pauses; onDestroy stops speech, cancels the timer, releases the player and
 * reports the visit.
 */
package com.syterix.guangmingyingyuan.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syterix.guangmingyingyuan.MainActivity;
import com.syterix.guangmingyingyuan.R;
import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.guangmingyingyuan.Utils;
import com.syterix.guangmingyingyuan.data.GMYYBuriedPoint;
import com.syterix.guangmingyingyuan.data.NewsModel;
import com.syterix.guangmingyingyuan.databinding.NewsDetailFragmentBinding;
import com.syterix.guangmingyingyuan.intent.Back;
import com.syterix.guangmingyingyuan.intent.HubIntent;
import com.syterix.guangmingyingyuan.intent.NextGe;
import com.syterix.guangmingyingyuan.intent.Pause;
import com.syterix.guangmingyingyuan.intent.Play;
import com.syterix.guangmingyingyuan.intent.PreviousGe;
import com.syterix.guangmingyingyuan.speechRecognition.SpeechTts;
import com.syterix.libImageCache.ImageCache;
import com.syterix.mylibaquapaas.AquaPaas;
import com.syterix.mylibaquapaas.announcement.Post;
import com.syterix.mylibbase.fontsize.DisplayUtil;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewsDetailFragment extends BaseFragment implements View.OnTouchListener {

    private static Logger Log = Logger.getLogger(NewsDetailFragment.class);
    private static final String ARG_POST = "ARG_POST";
    private static final String ARG_LIST_ENTER = "ARG_LIST_ENTER";
    private static final String ARG_INDEX = "ARG_INDEX";
    private static final String ARG_PAGE_TYPE = "ARG_PAGE_TYPE";
    /**
     * View binding inflated in onCreateView; setData, getWordTop and the scroll helpers all reach
     * views through it, so they need onCreateView to have run.
     */
    NewsDetailFragmentBinding root;
    /**
     * The whole list is passed to every new page through newInstance, so paging only changes
     * index; index must be a valid position in postList when onCreateView runs.
     */
    ArrayList<NewsModel> postList;
    int index;
    boolean listEnter = true;
    GestureDetector gestureDetector;
    /**
     * TextView currently being spoken by TTS; the completion callback looks up its position in
     * needPlayViews to pick the next one, and onSpoken maps word offsets inside it.
     */
    TextView playingTextView;
    MediaPlayer mediaPlayer;
    Timer timer;
    /**
     * Set by setData when the post carries a voice URL; from then on isPlaying reads the
     * MediaPlayer instead of SpeechTts.
     */
    boolean isMp3 = false;
    String mp3Url = "";
    /**
     * Stays -1 until onCreateView; onDestroy compares it with the current time to decide whether
     * the visit lasted long enough to report.
     */
    long enterTime = -1;
    private int pageType;
    /**
     * Speakable views in reading order: title, date/source line, then each text paragraph; images
     * never enter it. The TTS callback's index lookup and the MP3 timer's offset walk both rely on
     * this order.
     */
    List<TextView> needPlayViews = new ArrayList<TextView>();
    GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A single tap toggles playback, using the same isPlaying check as the voice-view
            // handlers.
            if(isPlaying()){
                pauseVoice();
            }else{
                resumeVoice();
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            System.out.println("onFling e2.getX()=" + e2.getX() + " e1.getX()=" + e1.getX());
            // Counts as horizontal only when both the travelled distance and the velocity are
            // larger along x than along y.
            if (Math.abs(e2.getX() - e1.getX())>Math.abs(e2.getY() - e1.getY())&&
                    Math.abs(velocityX)>Math.abs(velocityY)) {
                // A rightward swipe closes this page; a leftward one hands over to MainActivity's
                // own nextPage, not this fragment's.
                if ((e2.getX() - e1.getX()) > 0) {
                    //右
                    back();
                } else {
                    ((MainActivity) getActivity()).nextPage();
                }
            } else {
                // Anything not clearly horizontal is treated as vertical: a downward swipe (y
                // grows) opens the previous post and an upward one the next, one step each.
                if (e2.getY() - e1.getY() > 0) {
                    prePage(1);
                } else {
                    nextPage(1);
                }
            }

            return true;
        }
    };
    /**
     * Id of the current SpeechTts utterance; -1 until playTextView first runs.
     */
    int playID = -1;
    SpeechTts.Callback speechCallback = new SpeechTts.Callback() {
        @Override
        public void onCallback(int seq, int code) {
            Log.info("SpeechTts onCallback code=" + code);
            // COMPLETED or ERROR -> continue with next view; BROKEN -> show paused
            if (code == SpeechTts.Callback.COMPLETED || code == SpeechTts.Callback.ERROR) {
                // Moves through needPlayViews one view at a time, so an error skips a view rather
                // than stopping. With title, source and two paragraphs, finishing the source
                // (position 1) plays the first paragraph, and finishing the last paragraph gives
                // nextIndex 4, equal to the size, which turns to the next post.
                int nextIndex = needPlayViews.indexOf(playingTextView) + 1;
                if (nextIndex < needPlayViews.size()) {
                    playTextView(needPlayViews.get(nextIndex));
                } else {
                    nextPage(1);
                }
            } else if (code == SpeechTts.Callback.BROKEN) {
                // BROKEN only changes the icon; it starts no further speech.
                setPlayStatus(false);
            }
        }

        @Override
        public void onSpoken(int seq, String s, String info) {
            if (!TextUtils.isEmpty(s)) {

                // The second '_'-separated field of info is parsed as a character offset inside
                // playingTextView, and the line holding it is scrolled into view.
                String[] infoSplit = info.split("_");
                int y = getWordTop(playingTextView, Integer.parseInt(infoSplit[1])) + DisplayUtil.heightpx2px(150);
                if (y > 0) {
                    scrollToPosition(0, y, 1000);
                }
            }
        }
    };
    /**
     * Carries scroll requests from the MP3 timer thread to this handler's thread, with the target
     * scrollY packed into msg.what; animators need a Looper thread, which the Timer thread lacks.
     */
    Handler scrollHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            scrollToPosition(0, msg.what, 1000);
            return false;
        }
    });
    /**
     * Concatenation of all needPlayViews texts, built in playByMp3; its length is the total
     * character count onto which MP3 progress is mapped.
     */
    String needPlayString;
    /**
     * Whether onVoiceViewClose resumes playback; onVoiceViewShow sets it when it pauses, and Play
     * and Pause intents overwrite it.
     */
    boolean isResume = true;

    public NewsDetailFragment() {
    }

    /**
     * Packs the list, target index, entry flag and page type into arguments, which onCreate reads
     * back; nextPage and prePage use it to build the neighbouring page with listEnter false.
     */
    public static NewsDetailFragment newInstance(ArrayList<NewsModel> postList, int index, boolean listEnter, int pageType) {
        NewsDetailFragment fragment = new NewsDetailFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_POST, postList);
        args.putInt(ARG_INDEX, index);
        args.putBoolean(ARG_LIST_ENTER, listEnter);
        args.putInt(ARG_PAGE_TYPE, pageType);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            postList = getArguments().getParcelableArrayList(ARG_POST);
            index = getArguments().getInt(ARG_INDEX);
            listEnter = getArguments().getBoolean(ARG_LIST_ENTER, true);
            pageType = getArguments().getInt(ARG_PAGE_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Visit timing starts when the view is built, not in onCreate.
        enterTime = System.currentTimeMillis();
        root = NewsDetailFragmentBinding.inflate(inflater, container, false);
        ViewUtils.autoFit(root.getRoot());
        gestureDetector = new GestureDetector(getContext(), listener);
        // The gesture detector sees touches only through this listener on the scroll view.
        root.scrollview.setOnTouchListener(this);
        setData(postList.get(index));
        return root.getRoot();
    }


    /**
     * Builds the page from one post and must run once per fragment, since every call appends to
     * needPlayViews and to the layout; playback waits for the first global layout.
     */
    public void setData(NewsModel newsModel) {
        Log.info(NewsDetailFragment.class.getName(), ">>>>>>>" + newsModel.toString());
        if (newsModel == null) return;
        if (newsModel.metadata != null) {
            // A non-empty voice URL selects MP3 playback; otherwise the collected text views are
            // spoken by TTS.
            if (!TextUtils.isEmpty(newsModel.metadata.get_mould_voice(SettingDefaultValue.serverReplace))) {
                isMp3 = true;
                mp3Url = newsModel.metadata.get_mould_voice(SettingDefaultValue.serverReplace);
                Log.info("mp3Url=" + mp3Url);
            }
        }
        root.title.setText(newsModel.description);
        needPlayViews.add(root.title);
        if (newsModel.topic != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
            long dateLong = AquaPaas.strDateToLong(newsModel.topic.last_publish_time);
            root.source.setText(sdf.format(new Date(dateLong)));
        }else{
            root.source.setText("");
        }
        needPlayViews.add(root.source);
        // The source label is appended only when the content list exists, even if that list is
        // empty.
        if (newsModel.metadata != null && newsModel.metadata.mould_content_img_text != null) {
            root.source.setText(root.source.getText() + " 来源:" + newsModel.metadata.source);
            if (newsModel.metadata.mould_content_img_text.length > 0) {
                for (Post.Metadata.ContentImgText contentImgText : newsModel.metadata.mould_content_img_text) {
                    // Each content item may add an image, a text paragraph or both; only the
                    // paragraph is spoken.
                    if (!TextUtils.isEmpty(contentImgText.getPic(SettingDefaultValue.serverReplace))) {
                        ImageView imageView = new ImageView(getContext());
                        imageView.setPadding(0, DisplayUtil.heightpx2px(30), 0, 0);
                        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        imageView.setAdjustViewBounds(true);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        ImageCache.displayImage(contentImgText.getPic(SettingDefaultValue.serverReplace), imageView);
                        root.linearlayout.addView(imageView);

                    }
                    if (!TextUtils.isEmpty(contentImgText.text)) {
                        TextView textView = new TextView(getContext());
                        textView.setPadding(0, DisplayUtil.heightpx2px(30), 0, 0);
                        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        textView.setTextColor(Color.WHITE);
                        textView.setTextSize(DisplayUtil.px2sp(28));
                        textView.setText(Html.fromHtml(contentImgText.text));
                        root.linearlayout.addView(textView);
                        needPlayViews.add(textView);
                    }
                }

            }
        }
        // Waits for the first layout because getWordTop needs each TextView's Layout and top,
        // which are not set before it. The listener removes itself first, so playback starts only
        // once even though layouts repeat.
        root.getRoot().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.info("onGlobalLayout");
                root.getRoot().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (isMp3) {
                    playByMp3();
                } else {
                    if (needPlayViews.size() > 0) {
                        playTextView(needPlayViews.get(0));
                    }
                }
            }
        });

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.info("onTouch" + event.getAction());
        // Returning true consumes every touch, so the ScrollView never scrolls by dragging; it
        // moves only through scrollToPosition animations.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Returns the scrollY at which the line holding character index has its bottom on the
     * viewport's bottom edge: view top plus line bottom minus viewport height. Callers add 150
     * scaled px, leaving the line that far above the edge, and scroll only when the result is
     * positive, so text on the first screen causes no scroll. tv.getTop is measured in its parent.
     */
    public int getWordTop(TextView tv, int index) {
        Layout layout = tv.getLayout();
        int line = layout.getLineForOffset(index);
        Rect r = new Rect();
        layout.getLineBounds(line, r);
        return tv.getTop() + r.bottom - root.scrollview.getHeight();
    }

    public void playTextView(TextView textView) {
        playingTextView = textView;
        // Stopping the previous utterance first keeps only one SpeechTts request running per page.
        SpeechTts.stop(playID);
        playID = SpeechTts.spoken(textView.getText().toString(), speechCallback);
        Log.info("playTextView textView.getText().toString()=" + textView.getText().toString());
        setPlayStatus(true);
    }


    public void playByMp3() {
        // MediaPlayer.create returns null when the source cannot be prepared; then nothing plays
        // and no timer is started.
        mediaPlayer = MediaPlayer.create(getContext(), Uri.parse(mp3Url));
        if (mediaPlayer == null) {
            Log.info("playByMp3 create failed mp3Url=" + mp3Url);
            return;
        }
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.info("onCompletion");
                // The end of the audio turns to the next post, just as the end of the last TTS
                // view does.
                nextPage(1);
            }
        });
        needPlayString = "";
        for (TextView textView : needPlayViews) {
            needPlayString += textView.getText().toString();
        }
        Log.info("playByMp3 needPlayString=" + needPlayString.length());
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Shares the fragment's lock with onDestroy, so a tick cannot read the player
                // while it is being released.
                synchronized (NewsDetailFragment.this) {
                if (isPlaying()) {
                    // Maps playback progress linearly onto the text. With 600 characters and
                    // position 30000 of 120000 ms, the ratio 0.25 gives offset 150.
                    int ceil = (int) Math.ceil(needPlayString.length() * (mediaPlayer.getCurrentPosition()/ (double) mediaPlayer.getDuration()));
                    if (ceil > 0) {
                        Log.info("playByMp3 index=" + ceil);
                        int index = ceil;
                        // Walks the views, subtracting each length until the offset fits. With
                        // lengths 20, 30 and 400, offset 150 becomes 130, then 100, which falls
                        // inside the third view.
                        for (TextView textView : needPlayViews) {
                            if (index < textView.getText().length()) {
                                int y = getWordTop(textView, index) + DisplayUtil.heightpx2px(150);
                                Log.info("playByMp3 y=" + y);
                                if (y > 0) {
                                    scrollHandler.sendEmptyMessage(y);
                                }
                                break;
                            } else {
                                index = index - textView.getText().length();
                            }
                        }
                    }
                }
                }
            }
        }, 0, 1000);

    }

    /**
     * Animates scrollX and scrollY together over duration; every caller here passes X as 0, so
     * only vertical scrolling happens.
     */
    public void scrollToPosition(int X, int Y, long duration) {
        ObjectAnimator xTranslate = ObjectAnimator.ofInt(root.scrollview, "scrollX", X);
        ObjectAnimator yTranslate = ObjectAnimator.ofInt(root.scrollview, "scrollY", Y);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);
        animatorSet.playTogether(xTranslate, yTranslate);
        animatorSet.start();
    }

    /**
     * Jumps past the end are clamped to the last post when not already there. With 10 posts, index
     * 7 and ge 5, 12 becomes 9; from index 9, ge 1 gives 10 and only shows the toast.
     */
    public void nextPage(int ge) {
        int newIndex = index + ge;
        if (index < (postList.size() - 1) && (index + ge) > (postList.size() - 1)) {
            newIndex = postList.size() - 1;//如果没到最后点跳，提前到最后1页
        }
        if (newIndex >= 0 && newIndex < postList.size()) {
            ((MainActivity) getActivity()).startFragment(newInstance(postList, newIndex, false, pageType), R.anim.slide_in_up, R.anim.slide_out_up);
        } else {
            Toast.makeText(getContext(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirror of nextPage. With index 2 and ge 5, -3 is clamped to 0; from index 0 any jump shows
     * the toast.
     */
    public void prePage(int ge) {
        int newIndex = index - ge;
        if (index > 0 && (index - ge) < 0) {
            newIndex = 0;//如果没到最启点跳，提前到第1页
        }
        if (newIndex >= 0 && newIndex < postList.size()) {
            ((MainActivity) getActivity()).startFragment(newInstance(postList, newIndex, false, pageType), R.anim.slide_in_down, R.anim.slide_out_down);
        } else {
            Toast.makeText(getContext(), "已经是第一页了", Toast.LENGTH_SHORT).show();
        }
    }

    public void back() {
        ((MainActivity) getActivity()).closeFragment(this);
    }

    /**
     * While playing, the icon shows pause, the action a tap would take.
     */
    public void setPlayStatus(boolean isPlaying) {
        root.imgPlayStatus.setImageResource(isPlaying ? R.drawable.icon_fragment_pause : R.drawable.icon_fragment_play);
    }

    /**
     * A non-null mediaPlayer selects the MP3 path; otherwise the current TTS utterance is paused
     * by playID.
     */
    public void pauseVoice() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        } else {
            SpeechTts.pause(playID);
        }
        setPlayStatus(false);
    }

    public void resumeVoice() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        } else {
            SpeechTts.resume(playID);
        }
        setPlayStatus(true);
    }

    public boolean isPlaying() {
        if (isMp3) {
            if (mediaPlayer != null) {
                return mediaPlayer.isPlaying();
            } else {
                return false;
            }
        } else {
            return SpeechTts.isPlaying(playID);
        }
    }

    @Override
    public void intentListening(HubIntent hubIntent) {
        super.intentListening(hubIntent);
        if (hubIntent instanceof Back) {
            back();
        } else if (hubIntent instanceof Play) {
            isResume = true;
        } else if (hubIntent instanceof Pause) {
            isResume = false;
        } else if (hubIntent instanceof PreviousGe) {
            PreviousGe previousGe = (PreviousGe) hubIntent;
            prePage(previousGe.ge);
            Log.info("previousGe.ge=" + previousGe.ge);
        } else if (hubIntent instanceof NextGe) {
            NextGe nextGe = (NextGe) hubIntent;
            nextPage(nextGe.ge);
            Log.info("nextGe.ge" + nextGe.ge);
        }
    }

    @Override
    public void onVoiceViewShow() {
        super.onVoiceViewShow();
        // Marks isResume only when something was actually playing, so closing the voice view
        // restarts playback this view paused.
        if (isPlaying()) {
            pauseVoice();
            isResume = true;
        }
    }

    @Override
    public void onVoiceViewClose() {
        super.onVoiceViewClose();
        if (isResume) {
            resumeVoice();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.info("onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.info("onStop");
        // Pausing here keeps audio from continuing once the page is no longer visible; full
        // release waits for onDestroy.
        pauseVoice();
    }

    @Override
    public void onDestroy() {
        Log.info("onDestroy");
        super.onDestroy();
        // Stops its own speech and frees the player when the fragment is destroyed; mediaPlayer is
        // null afterwards. A page that never spoke has playID -1, which would stop the next page's.
        if (playID != -1) SpeechTts.stop(playID);
        if (timer != null) {
            timer.cancel();
        }
        // Same lock as the timer task; setting mediaPlayer to null makes isPlaying false for any
        // later tick.
        synchronized (this) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        if (index < postList.size() && postList.get(index) != null) {
            // Only visits longer than one second are reported, with page code and folder path
            // chosen by whether pageType is the news type.
            if (System.currentTimeMillis() - enterTime > 1000) {
                GMYYBuriedPoint.buriedPointPreviewPost(pageType == VolunteerFragment.PAGE_TYPE_NEWS ? "Page0301" : "Page0201", Utils.getSP(getContext(), "topicId" + pageType),
                        pageType == VolunteerFragment.PAGE_TYPE_NEWS ? SettingDefaultValue.ListenInfoFolderPath : SettingDefaultValue.VolunteerFolderPath, postList.get(index).id, enterTime, System.currentTimeMillis(), null);
                Log.info("GMYYBuriedPoint.buriedPointPreviewPost");
            }
        }
    }
}
