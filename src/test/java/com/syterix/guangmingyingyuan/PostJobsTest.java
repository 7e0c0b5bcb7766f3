package com.syterix.guangmingyingyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.BuriedPointStandIn;

/** The volunteer and news lists, reading a post aloud, paging through posts. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {

    @Test
    public void eachTabListsItsTopicsPostsUnderItsBanner() {
        AppDriver app = new AppDriver(false).start();
        app.tap("btn_volunteer");
        assertRows(app, "志愿者服务队", "周末陪伴读书活动", "无障碍观影场次", "讲述人培训");
        assertBanner(app, 0xff3c8c5a);
        app.tap("btn_news");
        assertRows(app, "资讯中心", "听书新栏目上线", "盲道整治", "语音导航升级");
        assertBanner(app, 0xff8c5a3c);
    }

    @Test
    public void aVoicePostPlaysItsFileAndATapPausesAndResumesIt() {
        AppDriver app = new AppDriver(false).start();
        List<DataSource> opened = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            opened.add(ds);
            return new ShadowMediaPlayer.MediaInfo(AppDriver.mediaMs, 0);
        });
        app.tap("btn_volunteer");
        app.tap("txt_title");
        List<String> texts = screen(app);
        assertTrue(texts.containsAll(List.of("志愿者周末陪伴读书活动招募中", "本周六上午，志愿者将到社区为视障朋友读书。")));
        assertTrue(texts.stream().anyMatch(t -> t.endsWith(" 来源:志愿者服务队")));
        String voice = app.standIns.settings.getProperty("AquaPaaSAddress") + "/files/media/voice.mp3";
        assertEquals(List.of(DataSource.toDataSource(app.activity, Uri.parse(voice))), opened);
        assertTrue(app.newSpoken().isEmpty());
        // Pausing shows the play icon; resuming the pause icon.
        app.tap("scrollview");
        assertEquals(R.drawable.icon_fragment_play, shadowOf(((ImageView) app.find("img_play_status")).getDrawable()).getCreatedFromResId());
        app.tap("scrollview");
        assertEquals(R.drawable.icon_fragment_pause, shadowOf(((ImageView) app.find("img_play_status")).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anAfternoonPostShowsItsTimeOnTheTwentyFourHourClock() {
        TimeZone zone = TimeZone.getDefault();
        // 2024-05-20T03:00Z, the first news post, is 15:00 there.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+12"));
        try {
            AppDriver app = new AppDriver(false).start();
            app.tap("btn_news");
            app.tap("txt_title");
            assertTrue(screen(app).stream().anyMatch(text -> text.startsWith("2024年05月20日 15:00")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aTextPostIsSpokenAndItsEndOpensTheNextPost() {
        AppDriver app = new AppDriver(false).start();
        app.tap("btn_news");
        app.tap("txt_title");
        // Read through, the post gives way to the next, and that to the last, a voice post.
        waitFor(app, () -> screen(app).contains("公交站语音导航升级"));
        List<String> spoken = app.newSpoken();
        assertEquals(6, spoken.size());
        assertEquals(List.of("听书新栏目今日上线", "新栏目每天更新一本好书。", "城区盲道整治完成", "城区主要道路的盲道已全部整治完毕。"),
                List.of(spoken.get(0), spoken.get(2), spoken.get(3), spoken.get(5)));
        assertTrue(spoken.get(1).endsWith(" 来源:资讯中心"));
    }

    @Test
    public void pagingPastTheEndsToastsAndALeftPostIsReported() {
        AppDriver app = new AppDriver(false).start();
        app.tap("btn_volunteer");
        app.tap("txt_title");
        app.idle(1000);
        app.swipe("down");
        assertEquals("已经是第一页了", app.newToast());
        app.swipe("up");
        // The next posts are read through, and reading past the last one toasts.
        waitFor(app, () -> "已经是最后一页了".equals(app.newToast()));
        assertTrue(app.newSpoken().containsAll(List.of("本月无障碍观影场次安排", "电影讲述人培训报名开始")));
        assertTrue(screen(app).contains("电影讲述人培训报名开始"));
        app.swipe("right");
        assertTrue(app.screenTexts().contains("[志愿者服务队,讲述人培训]"));
        waitFor(app, () -> BuriedPointStandIn.reports().stream().anyMatch(r -> r.point.equals("general/pv.gif")
                && "Page0201".equals(r.fields.get("CD")) && "v1".equals(r.fields.get("K")) && "topic_volunteer".equals(r.fields.get("CE"))));
    }

    @Test
    public void aFailedLoadShowsOneFailureRow() {
        // A topic cached from an earlier run that the server no longer has.
        AppDriver app = new AppDriver(false);
        Utils.putSP(RuntimeEnvironment.getApplication(), "posterUrl0", app.standIns.settings.getProperty("AquaPaaSAddress") + "/files/posters/volunteer.png");
        Utils.putSP(RuntimeEnvironment.getApplication(), "topicId0", "topic_gone");
        app.start();
        app.tap("btn_volunteer");
        waitFor(app, () -> app.screenTexts().contains("加载失败"));
        assertEquals(1, ((RecyclerView) app.find("recyclerview")).getAdapter().getItemCount());
    }

    /** The rows of the tab on screen: each title with its source, described "source,title". */
    private static void assertRows(AppDriver app, String source, String... titles) {
        waitFor(app, () -> app.screenTexts().contains(titles[titles.length - 1]));
        List<String> texts = app.screenTexts();
        for (String title : titles) {
            assertTrue(title, texts.contains("[" + source + "," + title + "]"));
            assertEquals(source, texts.get(texts.indexOf(title) + 1));
        }
    }

    /** The texts on screen, without the line ends a paragraph's HTML leaves. */
    private static List<String> screen(AppDriver app) {
        List<String> texts = new ArrayList<>();
        for (String t : app.screenTexts()) texts.add(t.trim());
        return texts;
    }

    /** The banner on screen is the folder's FILE_banner, a picture all of the given colour. */
    private static void assertBanner(AppDriver app, int colour) {
        waitFor(app, () -> {
            if (!(((ImageView) app.find("logo")).getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap banner = ((BitmapDrawable) ((ImageView) app.find("logo")).getDrawable()).getBitmap();
            return banner.getPixel(banner.getWidth() / 2, banner.getHeight() / 2) == colour;
        });
    }

    /** Waits up to 40 s: posts are spoken in real time, and a post ends when its last text has been said. */
    private static void waitFor(AppDriver app, BooleanSupplier done) {
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 400 && !met; i++) {
            app.idle(100);
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }
}
