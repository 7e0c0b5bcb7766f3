/*
 * Checks that a play report followed by a stop report from GMYYBuriedPoint come back from both
 * view-history queries. It logs a catalogue user in synchronously and fetches one film by its id.
 * It then reports 3 seconds of listening and polls BuriedPointStandIn until the stop report for
 * this session has arrived. Finally it sends the suspend-list and detail-list queries at once and
 * waits on one latch for both.
 */
package com.syterix.guangmingyingyuan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.mylibaquapaas.User;
import com.syterix.mylibaquapaas.viewhistroy.ViewHistroyDetail;
import com.syterix.mylibaquapaas.viewhistroy.ViewHistroyRequest;
import com.syterix.mylibaquapaas.vod.VODMovieEx;
import com.syterix.mylibaquapaas.vod.VODMovieRequest;
import com.syterix.mylibbase.TimeUtil;
import com.syterix.mylibxhr.Callback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BuriedPointStandIn;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GMYYBuriedPointTest {

    @Test
    public void playReportsBecomeTheViewHistory() throws InterruptedException {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        SettingDefaultValue.init(app);
        UnionData.init(app);
        // Logged in synchronously and set as UnionData.aquaPaaSUser before any report is sent; the
        // session key below is built from this user's user_id.
        User user = new User(UnionData.aquaPaaS, "11010119800101001211", "Gm001211", User.EUserType.DEFAULT);
        assertTrue(user.login(true).isSuccess());
        UnionData.aquaPaaSUser = user;
        ArrayList<VODMovieEx> movies = new ArrayList<>();
        // Fills movies with the film whose id is gmyy_f006; the movies.get(0) calls below need
        // that lookup to have found it.
        VODMovieRequest.getVODMovieByIdsSync(user, new VODMovieRequest.GetVODMovieByIdsParam.Builder().ids("gmyy_f006").build(),
                VODMovieEx.class, movies, true);

        long begin = System.currentTimeMillis();
        // The play report carries begin as its start time. The stop report comes 3000 ms later
        // with position 3, which both queries later return as lastviewposition "3".
        GMYYBuriedPoint.buriedPointPlayVOD(movies.get(0), 5, "gmyy/listenMovie/温情家庭", "http://x/film.mp3", begin, null);
        GMYYBuriedPoint.buriedPointStopVOD(movies.get(0), "http://x/film.mp3", begin, begin + 3000, 3, 0, null);
        // A report's field "A" holds the user id followed by the start time in milliseconds, so
        // matching it picks out this test's report among any others.
        String session = user.user_id + begin;
        // Polls up to 100 times at 100 ms, about 10 seconds, for a "vod/t.gif" point with this
        // session. The loop ends either way, and a report that never came shows up as failed
        // assertions below.
        for (int i = 0; i < 100 && BuriedPointStandIn.reports().stream()
                .noneMatch(r -> r.point.equals("vod/t.gif") && session.equals(r.fields.get("A"))); i++) {
            Thread.sleep(100);
        }

        // Both queries cover only today, in yyyy-MM-dd form, the day the reports were just made.
        String today = TimeUtil.formatRingingDayTime(System.currentTimeMillis(), "yyyy-MM-dd");
        List<HistoryViewHistroyDetail> suspended = new ArrayList<>();
        List<ViewHistroyDetail> details = new ArrayList<>();
        // Set to two, one per query. Only success counts down, so a query that fails never
        // releases the latch, and the await below then returns false.
        CountDownLatch done = new CountDownLatch(2);
        // The suspend list is asked by user_name, while the detail list below is asked by user_id.
        ViewHistroyRequest.getVODMovieSuspendList(user, new ViewHistroyRequest.GetVODMovieSuspendListReqParam.Builder()
                        .smard_card_id(user.user_name).start_date(today).end_date(today).build(), HistoryViewHistroyDetail.class,
                new Callback<ArrayList<HistoryViewHistroyDetail>>(false) {
                    @Override
                    public void success(ArrayList<HistoryViewHistroyDetail> data) {
                        suspended.addAll(data);
                        done.countDown();
                    }
                });
        ViewHistroyRequest.getViewHistroyDetailList(user, new ViewHistroyRequest.GetViewHistroyDetailListReqParam.Builder()
                        .smard_card_id(user.user_id).start_date(today).end_date(today).extraaction("groupbypidandpaid").orderbytime("desc").build(),
                ViewHistroyDetail.class, new Callback<ArrayList<ViewHistroyDetail>>(false) {
                    @Override
                    public void success(ArrayList<ViewHistroyDetail> data) {
                        details.addAll(data);
                        done.countDown();
                    }
                });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // The suspended entry keeps the film, its last position and the navigation path given in
        // the play report.
        assertEquals("gmyy_f006", suspended.get(0).vodMovie.doc_id);
        assertEquals("3", suspended.get(0).lastviewposition);
        assertEquals("gmyy/listenMovie/温情家庭", suspended.get(0).poname);
        // The detail entry names the film by provider_asset_id, f006, where the catalogue id is
        // gmyy_f006.
        assertEquals("f006", details.get(0).provider_asset_id);
        assertEquals("3", details.get(0).lastviewposition);
    }
}
