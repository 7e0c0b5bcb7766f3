/*
 * Drives the app's film screens end to end through AppDriver and checks what a user sees, hears
 * and causes to be sent. The checks cover list texts, accessibility announcements, toasts, player
 * state and position, and the buried-point reports and RTSP requests recorded during the test. Two
 * Application subclasses prepare state before the activity exists: one with saved login details,
 * one with the recommended folder path pointed elsewhere. Helpers at the end find list rows and
 * texts, register a guest, and pick out reports sent after a given count. They also dispatch raw
 * touches to the activity with a short looper advance after each, so taps, drags and seek-bar
 * moves reach the views as a finger's would.
 */
package com.syterix.guangmingyingyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.mylibbase.MySysData;
import com.syterix.mymediaplayer.MyMediaPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.BuriedPointStandIn;

/**
 * The film jobs of the app, driven from MainActivity against the stand-ins: browse the list, open
 * the banner film, the detail with its reports and resume point, touch control (on the rtsp:// film),
 * next and previous, and the history.
 */
@RunWith(RobolectricTestRunner.class)
public class FilmJobsTest {
    /**
     * Logged in through CatalogueUserApp or typed into the register dialog; the same number and
     * password are passed to ADRequest.setUser in ADDecisionTest.
     */
    private static final String CATALOGUE_USER = "11010119800101001211";
    /**
     * A second number, used only to register a fresh user in the history test.
     */
    private static final String FREE_NUMBER = "11010419950404004563";

    /** The app as a user who logged in before: the catalogue user stored where UnionData reads it. */
    public static class CatalogueUserApp extends MyApplication {
        @Override
        public void onCreate() {
            MySysData userData = new MySysData(this, "user_data");
            // Written before super.onCreate so the details are already stored when the application
            // and its activity start.
            userData.putString(UnionData.KEY_USER_NAME, CATALOGUE_USER);
            userData.putString(UnionData.KEY_PASSWORD, "Gm001211");
            super.onCreate();
        }
    }

    /** The app with no recommended-films folder, so no banner heads the list. */
    public static class NoBannerApp extends MyApplication {
        @Override
        public void onCreate() {
            super.onCreate();
            // Set after super.onCreate but before AppDriver starts MainActivity, so the list loads
            // the banner from this path instead.
            SettingDefaultValue.RecommendMovieFolderPath = "/noBanner";
        }
    }

    @After
    public void mediaLength() {
        // mediaMs is static and nextAndPreviousStopAtTheEndsOfTheList lowers it to 4000, so it is
        // restored after each test to the ten-minute length the other tests expect.
        AppDriver.mediaMs = 600_000;
    }

    @Test
    public void listShowsRowsOfThreeAndPagesOnScroll() throws Exception {
        AppDriver app = new AppDriver(false);
        JSONArray more = new JSONArray();
        // Twelve more films for a new 纪录片 folder; the folder lives only inside the try block below
        // and is closed when the block ends, even when an assertion fails.
        for (int i = 1; i <= 12; i++) {
            more.put(new JSONObject().put("provider_id", "gmyy").put("provider_asset_id", "x" + i).put("title", "纪录片" + i)
                    .put("title_brief", "第" + i + "集").put("tags", new JSONArray().put("navpath:gmyy/listenMovie/纪录片")));
        }
        // 9 + 12 films: the first page holds 18, scrolling loads the other 3.
        try (AutoCloseable folder = app.standIns.aquaPaaS.addFolder("/listenMovie", "纪录片", more)) {
            app.start();
            assertTrue(app.screenTexts().containsAll(List.of("父亲的自行车", "经典老片", "山谷里的灯", "一盏灯照亮山村的夜",
                    "雨后的车站", "等一个人回家", "老街的钟声", "钟声里的旧时光")));
            RecyclerView list = (RecyclerView) app.find("mf_list_rv");
            // A row holds three films, each as a title and a brief line, so six texts come back in
            // order.
            assertEquals(List.of("山谷里的灯", "一盏灯照亮山村的夜", "雨后的车站", "等一个人回家", "老街的钟声", "钟声里的旧时光"), rowOf(list, "山谷里的灯"));

            // Jumps to the last adapter item so the footer row is laid out.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            app.idle(300);
            List<String> end = app.screenTexts();
            // The footer text 加载更多 lies below 第9集, since the first page ends with 纪录片9.
            assertTrue(end.indexOf("加载更多") > end.indexOf("第9集"));
            assertEquals(List.of("纪录片7", "第7集", "纪录片8", "第8集", "纪录片9", "第9集"), rowOf(list, "纪录片7"));

            // Two swipes at the end of the list load the next page; the footer text is gone once
            // no more films remain.
            app.swipe("up");
            app.swipe("up");
            List<String> paged = app.screenTexts();
            assertEquals(List.of("纪录片10", "第10集", "纪录片11", "第11集", "纪录片12", "第12集"), rowOf(list, "纪录片10"));
            assertFalse(paged.contains("加载更多"));

            // While the finger drags at the end, the bottom row says so.
            View root = app.activity.getWindow().getDecorView();
            // These touches go straight to the activity without the idle AppDriver.swipe adds
            // after lifting, so the text is checked while the finger is still down.
            float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            touch(app, MotionEvent.ACTION_DOWN, x, y, down);
            // Five moves of 40 px each drag the finger 200 px up before the check.
            for (int i = 1; i <= 5; i++) touch(app, MotionEvent.ACTION_MOVE, x, y - 40 * i, down);
            assertTrue(app.screenTexts().contains("我是有底线的"));
            touch(app, MotionEvent.ACTION_UP, x, y - 200, down);
        }
    }

    @Test
    @Config(application = NoBannerApp.class)
    public void filmsShowWithoutABanner() {
        AppDriver app = new AppDriver(false).start();
        assertTrue(app.screenTexts().containsAll(List.of("经典老片", "山谷里的灯", "一盏灯照亮山村的夜")));
    }

    @Test
    public void bannerFilmOpensAfterTheGuestRegisters() {
        AppDriver app = new AppDriver(false).start();
        app.tap("immb_poster_iv");
        // A guest who taps the banner is asked to register first.
        assertTrue(app.screenTexts().contains("注册账号"));
        register(app, CATALOGUE_USER);
        app.idle(1000);
        // After registration the banner film's detail opens with its credits and summary.
        assertTrue(app.screenTexts().containsAll(List.of("李明", "刘洋", "钱岚", "周海、何兰", "一辆旧自行车，载着父亲和儿子走过了整个童年。")));
        // Opened from the banner it has no list to step through.
        app.newToast();
        app.swipe("up");
        // The earlier newToast call cleared any older toast, so this one comes from the swipe.
        assertEquals("已是最后一部影片", app.newToast());
    }

    @Test
    @Config(application = CatalogueUserApp.class)
    public void detailShowsTheFilmPlaysReportsAndResumes() {
        AppDriver app = new AppDriver(true).start();
        int reports = BuriedPointStandIn.reports().size();
        // Drains earlier announcements so the assertions below see only those caused by the tap.
        app.newAnnouncements();
        app.tap("immta_asset_ll1");
        app.idle(1000);
        assertTrue(app.screenTexts().containsAll(List.of("李明", "王芳", "赵远", "孙青、周海", "山村教师守着一盏灯，陪孩子们读完每一个夜晚。")));
        assertTrue(app.newAnnouncements().contains("[播放山谷里的灯]"));
        // Only reports sent after the count taken before the tap are searched, so an earlier start
        // report cannot match.
        BuriedPointStandIn.Report start = report(reports, "vod/s.gif");
        assertEquals("f001", start.fields.get("P"));
        assertTrue(start.fields.get("AE").endsWith("/files/media/film-hd.mp3"));

        app.idle(2500);
        MyMediaPlayer player = (MyMediaPlayer) app.find("mdf_player_mmp");
        // AppDriver reports 600 000 ms for this medium, shown as 10:00.
        assertEquals("10:00", ((TextView) app.find("mdf_end_time_tv")).getText().toString());
        assertFalse("00:00".equals(((TextView) app.find("mdf_start_time_tv")).getText().toString()));
        // After about three and a half seconds of play the bar has moved at least 2000 steps.
        assertTrue(((SeekBar) app.find("mdf_seekBar_sb")).getProgress() >= 2000);

        // With the screen reader on a tap on the player toggles with a word, and the info area
        // speaks the summary and pauses.
        app.tap("mdf_touchPlayer_v");
        assertTrue(app.newAnnouncements().contains("[正在为您执行暂停]"));
        assertEquals(5, player.getState());
        app.tap("mdf_touchPlayer_v");
        assertTrue(app.newAnnouncements().contains("[正在为您执行播放]"));
        app.idle(2200);
        assertEquals(4, player.getState());
        app.tap("mdf_touchInfo_v");
        assertTrue(app.newAnnouncements().contains("[讲述人：李明,撰稿人：王芳,导演：赵远,演员：孙青、周海,简介：山村教师守着一盏灯，陪孩子们读完每一个夜晚。]"));
        // The info tap speaks the full credits and summary line and leaves the player in the state
        // seen after the first pause tap.
        assertEquals(5, player.getState());

        // Dragging to the middle of a 600 000 ms film lands near 300 s; the stop report's AK is
        // accepted from 250 up, leaving slack for where the thumb lands.
        drag(app, (SeekBar) app.find("mdf_seekBar_sb"), 0.5f);
        app.back();
        app.idle(500);
        BuriedPointStandIn.Report stop = report(reports, "vod/t.gif");
        // The start and stop reports carry the same A value.
        assertEquals(start.fields.get("A"), stop.fields.get("A"));
        int position = Integer.parseInt(stop.fields.get("AK"));
        assertTrue(position >= 250);

        app.tap("immta_asset_ll1");
        app.idle(1000);
        // AK times 1000 is compared with the player's position, so reopening the film must resume
        // at or past the reported point.
        assertTrue(((MyMediaPlayer) app.find("mdf_player_mmp")).getCurrentPosition() >= position * 1000);
    }

    @Test
    @Config(application = CatalogueUserApp.class)
    public void touchPausesResumesAndSeeksTheRtspFilm() {
        AppDriver app = new AppDriver(false).start();
        // Only requests after this count are checked, so those from earlier playback are ignored.
        int rtsp = app.standIns.rtsp.requests.size();
        app.tap("immta_asset_ll3");
        // Six seconds covers the RTSP setup and the control bar hiding itself.
        app.idle(6000);
        List<String> requests = app.standIns.rtsp.requests.subList(rtsp, app.standIns.rtsp.requests.size());
        assertTrue(requests.containsAll(List.of("SETUP /vod/rtsp-film.ts", "PLAY /vod/rtsp-film.ts")));
        MyMediaPlayer player = (MyMediaPlayer) app.find("mdf_player_mmp");
        assertEquals(4, player.getState());
        // The bar has hidden itself: the first tap shows it, the next ones pause and resume.
        assertFalse(app.activity.findViewById(R.id.mdf_player_control_ll).isShown());
        app.tap("mdf_touchPlayer_v");
        // 30:00 differs from the 10:00 that mediaMs gives other films, so this film's length does
        // not come from mediaMs.
        assertEquals("30:00", ((TextView) app.find("mdf_end_time_tv")).getText().toString());
        assertEquals(4, player.getState());
        app.tap("mdf_touchPlayer_v");
        assertEquals(5, player.getState());
        String pausedAt = ((TextView) app.find("mdf_start_time_tv")).getText().toString();
        app.idle(2000);
        // While paused, the elapsed time text stays the same over two seconds.
        assertEquals(pausedAt, ((TextView) app.find("mdf_start_time_tv")).getText().toString());
        app.tap("mdf_touchPlayer_v");
        assertEquals(4, player.getState());

        drag(app, (SeekBar) app.find("mdf_seekBar_sb"), 0.5f);
        app.idle(1500);
        // Half of a 30-minute film is 900 000 ms; 850 000 leaves slack for where the thumb lands.
        assertTrue(player.getCurrentPosition() >= 850_000);
        requests = app.standIns.rtsp.requests.subList(rtsp, app.standIns.rtsp.requests.size());
        // The seek is accompanied by a PAUSE request for the film.
        assertTrue(requests.contains("PAUSE /vod/rtsp-film.ts"));
    }

    @Test
    @Config(application = CatalogueUserApp.class)
    public void nextAndPreviousStopAtTheEndsOfTheList() {
        AppDriver app = new AppDriver(true).start();
        // The film may lie below the visible rows, so tapText scrolls until it is fully inside the
        // list.
        tapText(app, (RecyclerView) app.find("mf_list_rv"), "听见远方");
        app.idle(1500);
        assertTrue(app.newAnnouncements().contains("[播放听见远方]"));
        app.swipe("up");
        app.idle(1000);
        assertTrue(app.newAnnouncements().contains("[播放奔跑的少年]"));
        app.newToast();
        app.swipe("up");
        // At the last film another swipe up plays nothing, is announced, and shows the end-of-list
        // toast.
        assertTrue(app.newAnnouncements().contains("[超出列表范围了]"));
        assertEquals("已是最后一部影片", app.newToast());

        // At its end a film goes on to the next one by itself, and the last one says so.
        AppDriver.mediaMs = 4000;
        // Swiping down goes back to 听见远方, which then ends and moves on to the last film, which
        // ends in turn.
        app.swipe("down");
        app.idle(7000);
        List<String> said = app.newAnnouncements();
        // Compared from the first 听见远方 announcement on, so anything announced before it is
        // ignored.
        assertEquals(List.of("[播放听见远方]", "[播放奔跑的少年]", "[超出列表范围了]"), said.subList(said.indexOf("[播放听见远方]"), said.size()));
        assertEquals("已是最后一部影片", app.newToast());
        assertTrue(app.screenTexts().contains("失去右腿的少年重新站上跑道，跑完了属于他的比赛。"));
    }

    @Test
    public void historyListsWhatWasPlayedAndResumesIt() {
        AppDriver app = new AppDriver(false).start();
        app.tap("btn_mine");
        // The freshly registered number starts with an empty history.
        register(app, FREE_NUMBER);
        app.idle(1500);
        assertTrue(app.screenTexts().contains("暂无历史记录"));

        app.tap("btn_movie");
        app.tap("immta_asset_ll2");
        app.idle(1000);
        drag(app, (SeekBar) app.find("mdf_seekBar_sb"), 0.5f);
        // Counted after the drag and before back, so the stop report found next is the one leaving
        // the film sends.
        int reports = BuriedPointStandIn.reports().size();
        app.back();
        app.idle(500);
        int position = Integer.parseInt(report(reports, "vod/t.gif").fields.get("AK"));
        assertTrue(position >= 250);

        app.tap("btn_history");
        // A longer wait lets the history list fill.
        app.idle(4000);
        List<String> history = app.screenTexts();
        assertTrue(history.containsAll(List.of("雨后的车站", "等一个人回家")));
        // The personal-info page is no longer on screen once the history tab shows.
        assertFalse(history.contains("个人信息"));
        app.tap("tv_movie_name");
        app.idle(1000);
        assertTrue(app.screenTexts().contains("一场大雨之后，她在小站等来了多年未见的人。"));
        // Opening the film from history resumes at or past the stop point, as opening it from the
        // list does.
        assertTrue(((MyMediaPlayer) app.find("mdf_player_mmp")).getCurrentPosition() >= position * 1000);
    }

    /** Fills in the register dialog that asks a guest for a disability number, and sends it. */
    private static void register(AppDriver app, String number) {
        // Types the number, ticks chk_register_appoint, then presses ok_btn, in that order, and
        // waits a second for the reply.
        app.type("disability_number_et", number);
        app.tap("chk_register_appoint");
        app.tap("ok_btn");
        app.idle(1000);
    }

    /** The first report at point sent since the count-th report. */
    private static BuriedPointStandIn.Report report(int since, String point) {
        List<BuriedPointStandIn.Report> all = BuriedPointStandIn.reports();
        // Searching from index since on skips reports sent before the caller's count; no match
        // fails with an AssertionError.
        for (BuriedPointStandIn.Report r : all.subList(since, all.size())) {
            if (r.point.equals(point)) return r;
        }
        throw new AssertionError("no " + point + " report");
    }

    /** The texts of the list row that shows title. */
    private static List<String> rowOf(RecyclerView list, String title) {
        // Only rows currently attached to the list are searched, so the row must be laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getChildAt(i), texts);
            if (texts.contains(title)) return texts;
        }
        throw new AssertionError("no row shows " + title);
    }

    private static void texts(View v, List<String> into) {
        // Checks each view's own visibility flag; a hidden view's whole subtree is skipped with
        // it.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) into.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
    }

    /** Scrolls the list until a text is on screen, then taps it. */
    private static void tapText(AppDriver app, RecyclerView list, String text) {
        // At most ten attempts, each ending in a swipe up when the text is missing or reaches past
        // the list's bottom.
        for (int tries = 0; tries < 10; tries++) {
            TextView found = find(list, text);
            int[] at = new int[2];
            if (found != null) {
                found.getLocationInWindow(at);
                // Taps the text's centre only when its bottom edge in window coordinates lies
                // above the list's height.
                if (at[1] + found.getHeight() < list.getHeight()) {
                    tapAt(app, at[0] + found.getWidth() / 2f, at[1] + found.getHeight() / 2f);
                    return;
                }
            }
            app.swipe("up");
        }
        throw new AssertionError("no " + text + " in the list");
    }

    private static TextView find(View v, String text) {
        // Depth-first, the first shown TextView whose text equals text wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    private static void tapAt(AppDriver app, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(app, MotionEvent.ACTION_DOWN, x, y, down);
        // Down and up at the same point, with the 20 ms touch adds between them, make a tap.
        touch(app, MotionEvent.ACTION_UP, x, y, down);
        app.idle(300);
    }

    /** Drags the seek bar's thumb to the given part of its length. */
    private static void drag(AppDriver app, SeekBar bar, float to) {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // The track runs from the left padding edge for the width minus both paddings, and the
        // thumb sits at progress/max along it.
        float left = at[0] + bar.getPaddingLeft(), width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float y = at[1] + bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // With a 1000-px track, progress 0 and to 0.5, the finger goes down at left, moves to
        // left+250 and then left+500, and lifts at left+500.
        touch(app, MotionEvent.ACTION_DOWN, left + width * bar.getProgress() / bar.getMax(), y, down);
        touch(app, MotionEvent.ACTION_MOVE, left + width * to / 2, y, down);
        touch(app, MotionEvent.ACTION_MOVE, left + width * to, y, down);
        touch(app, MotionEvent.ACTION_UP, left + width * to, y, down);
        app.idle(300);
    }

    private static void touch(AppDriver app, int action, float x, float y, long downTime) {
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        // Always sent to the activity, unlike AppDriver's touch, which goes to the top dialog when
        // one shows.
        app.activity.dispatchTouchEvent(ev);
        ev.recycle();
        // Time passes with no frame drawn while the finger is down, as AppDriver.tap does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
