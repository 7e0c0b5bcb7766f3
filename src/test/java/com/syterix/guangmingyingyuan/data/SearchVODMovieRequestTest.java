/*
 * Pages through SearchVODMovieRequest results for one keyword. It then checks that a title filter,
 * or a whole sentence used as the keyword, narrows the search to a single film. page() runs one
 * request for an inclusive index range and appends the films to the caller's list. It returns the
 * total from the response header, which lets the paging loop stop once that many films have been
 * gathered.
 */
package com.syterix.guangmingyingyuan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.mylibaquapaas.vod.VODMovieEx;
import com.syterix.mylibxhr.Callback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchVODMovieRequestTest {

    /** One page: the films found and x-aqua-total-count. */
    private static int page(String keyword, String title, int start, int end, List<VODMovieEx> into) throws InterruptedException {
        // Stays -1 only if success never ran, and in that case the latch assertion fails first.
        int[] total = {-1};
        CountDownLatch done = new CountDownLatch(1);
        SearchVODMovieRequest.searchVODMovie(UnionData.aquaPaaSUser, new SearchVODMovieRequest.SearchVODMovieReqParam.Builder()
                .keyword(keyword).title_slot(title).start(start).end(end).build(), new Callback<ArrayList<VODMovieEx>>(false) {
            @Override
            public void success(ArrayList<VODMovieEx> movies, JSONObject responseHeader) {
                into.addAll(movies);
                // The header value is a String array whose first element is parsed. A missing
                // header throws before countDown, so the wait below times out.
                total[0] = Integer.parseInt(((String[]) responseHeader.opt("x-aqua-total-count"))[0]);
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return total[0];
    }

    @Test
    public void pagesUntilTheTotalCountIsReached() throws InterruptedException {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        SettingDefaultValue.init(app);
        UnionData.init(app);

        // 李明 narrates five films; pages of two, as the detail page pages by its window.
        List<VODMovieEx> found = new ArrayList<>();
        int total = page("李明", null, 0, 1, found);
        // Pages are 0..1, 2..3 and 4..5. With a total of 5, the third page brings the list to 5
        // and the loop stops, and every page must report that same total.
        for (int start = 2; found.size() < total; start += 2) {
            assertEquals(total, page("李明", null, start, start + 1, found));
        }
        List<String> ids = new ArrayList<>();
        for (VODMovieEx movie : found) {
            ids.add(movie.doc_id);
        }
        assertEquals(List.of("gmyy_f001", "gmyy_f003", "gmyy_f005", "gmyy_f007", "gmyy_f009"), ids);
        // A result's first tag is the navpath prefix followed by its folder path.
        assertEquals("navpath:gmyy/listenMovie/经典老片", found.get(0).tags[0]);

        // A title narrows the keyword; a spoken sentence holding the title finds it.
        List<VODMovieEx> narrowed = new ArrayList<>();
        // 0..29 asks for up to 30 films, more than any result expected here.
        assertEquals(1, page("李明", "老街", 0, 29, narrowed));
        assertEquals("gmyy_f003", narrowed.get(0).doc_id);
        // Only the total is checked here; the films themselves go into a list that is thrown away.
        assertEquals(1, page("我想听一封家书", null, 0, 29, new ArrayList<>()));
    }
}
