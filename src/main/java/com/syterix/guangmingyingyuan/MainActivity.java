/*
 * Runs the app's single main screen. A splash video plays full screen while a login request builds
 * four tab fragments into a ViewPager; when the video ends, the main view appears, permissions are
 * requested and an update check starts. Detail pages such as search and movie detail are placed as
 * overlay fragments in the page container while the ViewPager is hidden, and the back key or a tab
 * click removes them again. Touches on the visible main view are watched for a long press that
 * opens a voice search view, and the time spent on each tab is reported when the tab changes.
 * Intents delivered to the running activity can exit, switch tabs or open a search.
 */
package com.syterix.guangmingyingyuan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.syterix.guangmingyingyuan.adapter.ViewPagerAdapter;
import com.syterix.guangmingyingyuan.data.GMYYBuriedPoint;
import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.guangmingyingyuan.databinding.ActivityMainBinding;
import com.syterix.guangmingyingyuan.dialog.EditTextDialog;
import com.syterix.guangmingyingyuan.dialog.UpdateVersionDialog;
import com.syterix.guangmingyingyuan.dialog.VoiceUpdateUserInfoDialog;
import com.syterix.guangmingyingyuan.fragment.BaseFragment;
import com.syterix.guangmingyingyuan.fragment.MovieDetailFragment;
import com.syterix.guangmingyingyuan.fragment.MovieFragment;
import com.syterix.guangmingyingyuan.fragment.MyFragment;
import com.syterix.guangmingyingyuan.fragment.SearchFragment;
import com.syterix.guangmingyingyuan.fragment.VolunteerFragment;
import com.syterix.guangmingyingyuan.speechRecognition.SpeechTts;
import com.syterix.guangmingyingyuan.updateversion.InstallApk;
import com.syterix.guangmingyingyuan.updateversion.UpdateVersionManager;
import com.syterix.guangmingyingyuan.view.SendVoiceView;
import com.syterix.mylibbase.fontsize.DisplayUtil;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mymediaplayer.MyMediaPlayer;
import com.syterix.mymediaplayer.SimpleVideoCallBackListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final Logger Log = Logger.getLogger(MainActivity.class);
    /**
     * Command values read from the "cmd" extra in onNewIntent.
     */
    public static final String CMD_EXIT = "CMD_EXIT";
    public static final String CMD_NAVIGATION = "CMD_NAVIGATION";
    public static final String CMD_SEARCH_VOD = "CMD_SEARCH_VOD";
    /**
     * Created in onCreate; almost every other method dereferences it, so none of them may run
     * before setContentView.
     */
    public ActivityMainBinding root;
    /**
     * Tab fragments in page order, matching the indexes used in onClick and the labels in tabs. It
     * stays null until the login callback succeeds.
     */
    private List<BaseFragment> fragments;
    /**
     * Spoken tab labels indexed by page position. onNewIntent also maps a navigation name to a
     * page through indexOf, so the order must match fragments.
     */
    List<String> tabs = new ArrayList<String>() {
        {
            add("听电影");
            add("志愿者");
            add("听资讯");
            add("我的");
        }
    };
    /**
     * Tab icon currently marked selected; setSelect clears it before selecting another.
     */
    View oldSelectView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持处于显示状态
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        root = ActivityMainBinding.inflate(getLayoutInflater());
        ViewUtils.autoFit(root.getRoot());
        setContentView(root.getRoot());
        // Page changes come back to onPageSelected for icon selection, accessibility announcement
        // and time reporting.
        root.viewpager.addOnPageChangeListener(this);
        root.btnMovie.setOnClickListener(this);
        root.btnVolunteer.setOnClickListener(this);
        root.btnNews.setOnClickListener(this);
        root.btnMine.setOnClickListener(this);
        root.btnHistory.setOnClickListener(this);

        sendVoiceDialog = new SendVoiceView(this);
        // Rounded background for the edit area, with the radius converted by DisplayUtil from its
        // layout units.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#17ffffff"));
        drawable.setCornerRadius(DisplayUtil.heightpx2px(30.0F));
        root.editRoot.setBackground(drawable);


        // During the splash the window is full screen and the main view is hidden. This also keeps
        // dispatchTouchEvent from handling touches, because it checks mainView.isShown().
        setFullScreen(true);
        setMainViewShow(false);
        //设置启动图
        root.mediaPlayer.setSurfaceType(MyMediaPlayer.SurfaceType.SurfaceView);
        root.mediaPlayer.setScaleType(1);
        root.mediaPlayer.setDataSource(R.raw.start_video);
        root.mediaPlayer.play(-1);
        // Video completion ends the splash and only then starts checkAPPVersion, so the update
        // dialog cannot appear over the video.
        root.mediaPlayer.setCallBackListener(new SimpleVideoCallBackListener() {
            @Override
            public void onCompletion(MyMediaPlayer myMediaPlayer) {
                super.onCompletion(myMediaPlayer);
                closeStartImg();


                checkAPPVersion();
            }
        });


        // Runs alongside the splash. Until it succeeds, fragments is null and the ViewPager has no
        // adapter, so showPage's bounds check ignores tab requests.
        UnionData.loginAquaPaaSUser(this, new com.syterix.mylibxhr.Callback() {
            @Override
            public void success(Object data1) {
                fragments = new ArrayList<>();
                fragments.add(MovieFragment.newInstance());
                fragments.add(VolunteerFragment.newInstance(VolunteerFragment.PAGE_TYPE_VOLUNTEER));
                fragments.add(VolunteerFragment.newInstance(VolunteerFragment.PAGE_TYPE_NEWS));
                fragments.add(MyFragment.newInstance());
                ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments);
                root.viewpager.setAdapter(adapter);
                // Marks the first tab and sets pageEnterTime, which is what enables time reporting
                // in onPageSelected.
                setSelect(root.imgMovie);
            }
        });
    }


    /**
     * 启动图视频播放完成后,关闭启动图
     */
    public void closeStartImg() {
        //关闭启动图
        root.mediaPlayer.stop();
        // Once the player is detached, onStop no longer sees it as a child of the root, so the
        // splash is not closed a second time.
        root.getRoot().removeView(root.mediaPlayer);

        //关闭全屏
        setFullScreen(false);
        //显示页面
        setMainViewShow(true);

        String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // A null callback replaces any callback stored by an earlier request, so the results of
        // this request reach no listener.
        requestPermissions(permissions, null);
        Utils.reqFocus(root.btnMovie);
    }

    /**
     * 设置主页面是否显示
     *
     * @param mainViewShow
     */
    public void setMainViewShow(boolean mainViewShow) {
        // INVISIBLE rather than GONE keeps the main view laid out behind the splash.
        root.mainView.setVisibility(mainViewShow ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 设置是否全屏
     *
     * @param fullScreen
     */
    public void setFullScreen(boolean fullScreen) {
        Window window = getWindow();
        // The attributes are edited in place and only take effect through setAttributes at the
        // end; the full-screen flag goes through addFlags and clearFlags instead.
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (fullScreen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // 允许使用刘海区
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            //设置页面全屏显示
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // 刘海区恢复默认
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }
            //退出全屏显示
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Applies the cutout mode change; without this call the edited layoutInDisplayCutoutMode
        // would not reach the window.
        window.setAttributes(attributes);
    }

    @Override
    public void onClick(View v) {
        // Each tab button closes any open overlay with animation and switches to its page index.
        switch (v.getId()) {
            case R.id.btn_movie:
                showPage(0, true);
                break;
            case R.id.btn_volunteer:
                showPage(1, true);
                break;
            case R.id.btn_news:
                showPage(2, true);
                break;
            case R.id.btn_mine:
                showPage(3, true);
                break;
            case R.id.btn_history:
                // The login has not finished yet, so there is no tab fragment to update.
                if (fragments == null) {
                    break;
                }
                // Index 3 is the MyFragment added by the login callback.
                MyFragment fragment = (MyFragment) fragments.get(3);
                fragment.isHistory = true;
                // When tab 3 is already showing, setCurrentItem does not change the page, so
                // removeUserView is called here directly.
                if (root.viewpager.getCurrentItem() == 3) {
                    fragment.removeUserView();
                }
                // The overlay, if any, is closed without animation.
                showPage(3, false);
                break;
        }
    }

    /**
     * Restarts the time measurement for the newly selected tab and moves the selected state from
     * the previous icon to this one.
     */
    public void setSelect(View v) {
        pageEnterTime = System.currentTimeMillis();
        if (oldSelectView != null) {
            oldSelectView.setSelected(false);
        }
        v.setSelected(true);
        oldSelectView = v;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.info("onPageScrolled " + position);
    }

    /**
     * Stays -1 until the first setSelect, so no time is reported before the tabs exist.
     */
    long pageEnterTime = -1;
    /**
     * Page whose time is being measured. It is read before being overwritten with the new
     * position.
     */
    int lastPosition = 0;

    @Override
    public void onPageSelected(int position) {
        Log.info("onPageSelected " + position + " pageEnterTime=" + pageEnterTime);

        // Only visits longer than one second are reported, and the report is for the page being
        // left. Example: pageEnterTime 10000 and a selection at 12500 give 2500 > 1000, so
        // modulePath[lastPosition] is reported with the times 10000 and 12500.
        if (pageEnterTime > 0 && System.currentTimeMillis() - pageEnterTime > 1000) {
            // Indexed by page position, so it needs one entry per tab.
            String[] modulePath = new String[]{"Page01", "Page02", "Page03", "Page04"};
            GMYYBuriedPoint.buriedPointPreviewModule(modulePath[lastPosition], pageEnterTime, System.currentTimeMillis(), null);
        }
        lastPosition = position;
        root.getRoot().announceForAccessibility("进入" + tabs.get(position));
        // The setSelect calls below restart pageEnterTime for the new page.
        switch (position) {
            case 0:
                setSelect(root.imgMovie);
                break;
            case 1:
                setSelect(root.imgVolunteer);
                break;
            case 2:
                setSelect(root.imgNews);
                break;
            case 3:
                setSelect(root.imgMine);
                break;
        }

    }

    /**
     * Past the last tab, the bounds check in showPage skips the page change but any overlay is
     * still closed. Example: from page 3 it asks for 4, which is not < 4.
     */
    public void nextPage() {
        showPage(root.viewpager.getCurrentItem() + 1, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void showPage(int page, boolean openAnima) {
        // R.id.page holds the overlay fragment, if any. Closing it first makes the ViewPager
        // visible again.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.page);
        if (openAnima) {
            closeFragment(fragment);
        } else {
            closeFragment(fragment, 0, 0);
        }
        // Out-of-range pages, such as -1 from an unknown navigation name, and calls made before
        // the adapter exists only close the overlay.
        if (page >= 0 && root.viewpager.getAdapter() != null && page < root.viewpager.getAdapter().getCount()) {
            root.viewpager.setCurrentItem(page);
        }
    }

    /**
     * Only one callback is kept: a later request replaces this one, and a null callback stops
     * results from reaching the previous one. Every request uses request code 0.
     */
    public void requestPermissions(String[] permission, Callback callback) {
        this.callback = callback;
        ActivityCompat.requestPermissions(this, permission, 0);
    }

    Callback callback;

    /**
     * Receives results one permission at a time, with one call for each permission in the result.
     */
    interface Callback {
        void onSuccess(String permission);

        void onFail(String permission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each entry is reported separately, so a two-permission request can produce two onSuccess
        // calls. grantResults is read at the same index as permissions.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (callback != null) {
                    callback.onSuccess(permissions[i]);
                }
            } else {
                if (callback != null) {
                    callback.onFail(permissions[i]);
                }
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first removes an open overlay and consumes the key; the default handling runs only
        // when no overlay is open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.page);
            if (fragment != null) {
                closeFragment(fragment);
                return true;
            }
        }


        return super.onKeyDown(keyCode, event);
    }

    /**
     * 检测需要跳转页面是否需要注册用户
     *
     * @param fragment
     */
    public void startFragment(Fragment fragment) {
        // A movie detail page requires a registered user. Every other fragment opens directly with
        // the slide animation below.
        if (fragment instanceof MovieDetailFragment) {
            // The guest user name from SettingDefaultValue marks an unregistered user. A
            // registration dialog is shown first, and the detail page opens only if registration
            // succeeds.
            if (UnionData.aquaPaaSUser.user_name.equals(SettingDefaultValue.GuestUserName)) {
                //如果未注册,跳转登录页面,APP设置启用了无障碍功能,跳转语音
                if (Utils.isAccessibilityEnabled(this)) {
                    // Kept in a field so that its own callback can dismiss it.
                    voiceUpdateUserInfoDialog = new VoiceUpdateUserInfoDialog(this);
                    voiceUpdateUserInfoDialog.setUPDATE_CURRENT(VoiceUpdateUserInfoDialog.UPDATE_DISABILITY);
                    voiceUpdateUserInfoDialog.setRegisterUserCallback(new VoiceUpdateUserInfoDialog.RegisterUserCallbackListener() {
                        @Override
                        public void onRegisterUser(boolean isSuccess) {
                            Log.info("onRegisterUser isSuccess=" + isSuccess);
                            if (isSuccess) {
                                openMovieDetailFragment(fragment);
                            }
                            voiceUpdateUserInfoDialog.dismiss();
                        }
                    });
                    voiceUpdateUserInfoDialog.show();
                } else {
                    EditTextDialog editTextDialog = new EditTextDialog(this, EditTextDialog.REGIST_DISABILITY, "");
                    editTextDialog.setCallbackListener(new EditTextDialog.EditTextDialogCallbackListener() {
                        @Override
                        public void result(boolean success, String newUserName) {
                            if (success) {
                                openMovieDetailFragment(fragment);
                            }
                        }
                    });
                    editTextDialog.show();
                }
            } else {
                openMovieDetailFragment(fragment);
            }
            // Returns so that a movie detail page never also goes through the generic path below.
            return;
        }
        startFragment(fragment, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    private void openMovieDetailFragment(Fragment fragment) {
        Log.info("openMovieDetailFragment fragment=" + fragment);
        if (fragment != null) {
            // A fragment without arguments is not opened.
            Bundle fragmentData = fragment.getArguments();
            if (fragmentData != null) {
                int mode = fragmentData.getInt("mode");
                // Search-mode detail pages first move the ViewPager to the movie tab, so closing
                // the detail page returns there.
                if (mode == MovieDetailFragment.MODE_SEARCH && root.viewpager.getAdapter().getCount() > 0) {
                    root.viewpager.setCurrentItem(0);
                }
                startFragment(fragment, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        }
    }

    /**
     * 打开Fragment动画
     *
     * @param fragment
     * @param enter_anim 打开完成场景动画
     * @param exit_anim  关闭页面场景动画
     */
    public void startFragment(Fragment fragment, int enter_anim, int exit_anim) {
        if (fragment != null) {
            // The ViewPager is hidden rather than removed, so the tabs keep their state and
            // closeFragment only needs to show it again.
            root.viewpager.setVisibility(View.INVISIBLE);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(enter_anim, exit_anim)
                    .replace(R.id.page, fragment)
                    .commit();
        }
    }

    /**
     * 关闭Fragment动画
     *
     * @param fragment
     * @param enter_anim 打开完成场景动画
     * @param exit_anim  关闭页面场景动画
     */
    public void closeFragment(Fragment fragment, int enter_anim, int exit_anim) {
        // The isRemoving guard stops a second back press or click during the exit animation from
        // committing another removal and repeating the announcement.
        if (fragment != null && !fragment.isRemoving()) {
            root.viewpager.setVisibility(View.VISIBLE);
            Log.info("closeFragment fragment=" + fragment.getClass().getSimpleName());
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(enter_anim, exit_anim)
                    .remove(fragment)
                    .commit();
            // Announces the tab being returned to and calls backOpen on it. The index is checked
            // against the four tab labels.
            int currentItem = root.viewpager.getCurrentItem();
            if (currentItem >= 0 && currentItem < tabs.size()) {
                root.getRoot().announceForAccessibility("返回" + tabs.get(currentItem));
                fragments.get(currentItem).backOpen();
            }
        }
    }

    public void closeFragment(Fragment fragment) {
        closeFragment(fragment, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The update check at the end runs after any command, and also when cmd is empty.
        String cmd = intent.getStringExtra("cmd");
        Bundle data = intent.getBundleExtra("data");
        Log.info("onNewIntent cmd=" + cmd + "data=" + data);
        if (!TextUtils.isEmpty(cmd)) {
            switch (cmd) {
                case CMD_EXIT:
                    finish();
                    break;
                case CMD_NAVIGATION:
                    String navi_name = data.getString("navi");
                    // indexOf returns -1 for an unknown name, and showPage then only closes the
                    // overlay.
                    int index = tabs.indexOf(navi_name);
                    showPage(index, true);
                    break;
                case CMD_SEARCH_VOD:
                    String searchContent = data.getString("searchContent");
                    String person = data.getString("person");
                    String title = data.getString("title");
                    // Goes through startFragment(Fragment); the instance from
                    // SearchFragment.newInstance goes through the registration check there only if
                    // it is a MovieDetailFragment.
                    startFragment(SearchFragment.newInstance(searchContent, person, title));
                    break;
            }
        }
        checkAPPVersion();
    }

    //APP版本更新：
    UpdateVersionDialog updateVersionDialog;
    /**
     * Created on the first check that has storage permission, then reused; onDestroy releases it.
     */
    UpdateVersionManager updateVersionManager;

    /**
     * 检查APK是否需要升级
     * <p>
     * 如果需要升级,UpdateVersionDialog就会弹出来,如不需要升级,UpdateVersionDialog就不会显示.
     */
    private void checkAPPVersion() {
        // The check needs both storage permissions. Otherwise it asks for them and retries from
        // onSuccess. That fires once per granted permission, but only the first one retries the check.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.info("checkAPPVersion");
            if (updateVersionManager == null) {
                updateVersionManager = new UpdateVersionManager(getApplicationContext(), SettingDefaultValue.updateVersionConfigFileAddress);
            }
            // Passes getConfigFileHandler, whose messages trigger the update comparison below.
            updateVersionManager.getConfigFile(getConfigFileHandler);
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new Callback() {
                private boolean checked;

                @Override
                public void onSuccess(String permission) {
                    Log.info("checkAPPVersion onSuccess permission=" + permission);
                    if (!checked && (permission.contentEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.contentEquals(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                        checked = true;
                        checkAPPVersion();
                    }
                }

                @Override
                public void onFail(String permission) {
                    Log.info("onFail permission=" + permission);
                }
            });
        }
    }

    /**
     * Created without an explicit Looper during field initialization, so it uses the thread that
     * creates the activity. Every message is handled the same way, whatever its what value.
     */
    Handler getConfigFileHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            Log.info("getConfigFileHandler msg.what=" + msg.what);
            if (updateVersionManager != null) {
                ArrayList<InstallApk> needUpdateInstallApks = new ArrayList<>();
                updateVersionManager.getNeedUpdateInstallApks(needUpdateInstallApks);
                // Only the first APK that needs an update is offered, and each message creates a
                // new dialog.
                if (needUpdateInstallApks.size() > 0) {//判断手机是否已有需要升级的版本
                    updateVersionDialog = new UpdateVersionDialog(MainActivity.this);
                    updateVersionDialog.open(needUpdateInstallApks.get(0), updateVersionDlgListener);

                }
            }
            return false;
        }
    });

    /**
     * Tells the current fragment, through the same onVoiceViewShow and onVoiceViewClose hooks the
     * voice search view uses, that the update dialog has opened or closed.
     */
    UpdateVersionDialog.CallbackListener updateVersionDlgListener = new UpdateVersionDialog.CallbackListener() {
        @Override
        public void onOpen() {
            Log.info("UpdateVersionDialog onOpen");
            BaseFragment fragment = BaseFragment.getFragment();
            if (fragment != null) {
                fragment.onVoiceViewShow();
            }
        }

        @Override
        public void onClose() {
            Log.info("UpdateVersionDialog onClose");
            BaseFragment fragment = BaseFragment.getFragment();
            if (fragment != null) {
                fragment.onVoiceViewClose();
            }
        }
    };


    //语音搜索
    SendVoiceView sendVoiceDialog;
    /**
     * Receives both the delayed long-press message (what 0) and the release message (what 1). It
     * does not read what, so both call show with the copied event and the same arguments.
     */
    Handler longPressedHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            MotionEvent ev = (MotionEvent) msg.obj;
            sendVoiceDialog.show(ev, new SendVoiceView.CallbackListener() {
                @Override
                public void onOpen() {
                    BaseFragment fragment = BaseFragment.getFragment();
                    if (fragment != null) {
                        fragment.onVoiceViewShow();
                    }
                }

                @Override
                public void onClose() {
                    BaseFragment fragment = BaseFragment.getFragment();
                    if (fragment != null) {
                        fragment.onVoiceViewClose();
                    }
                }
            }, true);
            return false;
        }
    });

    //语音搜索
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.info("dispatchTouchEvent ev=" + ev.getAction());
        boolean consumed = false;
        // Touches are only examined after the splash, once the main view is shown.
        if (root.mainView.isShown()) {
            // Without both the audio and the phone-state permissions, every touch asks for them
            // again and passes through to the normal dispatch.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                Log.info("onTouch " + ev.getAction());
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    Message message = new Message();
                    // A copy is posted because the original event can be recycled by the framework
                    // after dispatch.
                    message.obj = MotionEvent.obtain(ev);
                    message.what = 0;
                    // A long press means holding the finger down for 250 ms without moving too
                    // far.
                    longPressedHandler.sendMessageDelayed(message, 250);
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    Log.info("ACTION_MOVE=" + Math.abs(ev.getRawX() - downX));
                    // Tolerance is 50 converted units. Moving farther than that on either axis
                    // cancels the pending long press before it fires. Example: with move at 60, a
                    // drag from x=100 to x=161 cancels it.
                    float move = DisplayUtil.widthpx2px(50.0F);
                    Log.info("ACTION_MOVE move=" + move);
                    if (Math.abs(ev.getRawX() - downX) > move || Math.abs(ev.getRawY() - downY) > move) {
                        longPressedHandler.removeMessages(0);
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // Lifting the finger cancels a long press that has not fired yet. If the voice
                    // view is open, the release event is forwarded to it.
                    longPressedHandler.removeMessages(0);
                    if (sendVoiceDialog.isShowing()) {
                        Message message = new Message();
                        message.obj = MotionEvent.obtain(ev);
                        message.what = 1;
                        longPressedHandler.sendMessage(message);
                    }
                }
            } else {
                String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
                requestPermissions(permissions, null);
            }
            // While the voice view is showing, touches are consumed so the views underneath do not
            // receive them.
            consumed = sendVoiceDialog.isShowing();
        }

        if (!consumed) {
            return super.dispatchTouchEvent(ev);
        } else {
            return consumed;
        }
    }

    public VoiceUpdateUserInfoDialog voiceUpdateUserInfoDialog;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, used for the movement check.
     */
    float downX;
    float downY;

    /**
     * 在APP停止前,暂停语音播报
     */
    @Override
    protected void onStop() {
        super.onStop();
        SpeechTts.stop(-1);
        //如果启动页还在显示,就关闭启动页面
        if (root.getRoot().indexOfChild(root.mediaPlayer) >= 0) {
            closeStartImg();
        }
    }


    public void announceForAccessibility(String text) {
        // A width above zero is taken as the sign that the root has been laid out; otherwise the
        // announcement waits for a layout pass.
        if (root.getRoot().getWidth() > 0) {
            root.getRoot().announceForAccessibility(text);
        } else {
            //等待布局完成后再播报
            root.getRoot().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (root.getRoot().getWidth() > 0) {
                        // The listener removes itself on the first pass with a non-zero width, so
                        // the text is announced only once.
                        root.getRoot().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        root.getRoot().announceForAccessibility(text);
                    }
                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        Log.info("onDestroy()");
        super.onDestroy();
        // It is still null if no update check ever ran with storage permission.
        if (updateVersionManager != null) {
            updateVersionManager.destroy();
        }
    }
}
