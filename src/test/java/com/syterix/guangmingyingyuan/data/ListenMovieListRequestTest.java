/*
 * Fetches the listen-movie folders and their film counts from ListenMovieNodeRequest. It then asks
 * ListenMovieListRequest for windows of films numbered across all the folders in order. The paths
 * and counts from the first call go into every window request, so a global index can be placed in
 * its folder. window() turns the asynchronous list call into a blocking one with a latch, and
 * ids() reduces its result to doc ids.
 */
package com.syterix.guangmingyingyuan.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syterix.guangmingyingyuan.SettingDefaultValue;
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

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListenMovieListRequestTest {

    @Test
    public void foldersAndTheirCountsThenAWindowSpanningTwoFolders() throws InterruptedException {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        SettingDefaultValue.init(app);
        UnionData.init(app);

        // The lambda cannot assign locals, so paths and counts leave it through this array and are
        // cast back once the latch has opened.
        Object[] nodes = new Object[2];
        CountDownLatch nodesDone = new CountDownLatch(1);
        new ListenMovieNodeRequest(app).getListenMovieNodes(false, (nodePaths, counts, total) -> {
            nodes[0] = nodePaths;
            nodes[1] = counts;
            nodesDone.countDown();
        });
        assertTrue(nodesDone.await(30, TimeUnit.SECONDS));
        String[] nodePaths = (String[]) nodes[0];
        int[] counts = (int[]) nodes[1];
        assertArrayEquals(new String[]{"/listenMovie/经典老片", "/listenMovie/温情家庭", "/listenMovie/励志人生"}, nodePaths);
        // Counts pair with paths by index: 3 films, then 4, then 2, 9 in all.
        assertArrayEquals(new int[]{3, 4, 2}, counts);

        // Global entries 2..5: the last film of the first folder and the first three of the second.
        List<ListenMovie> got = window(nodePaths, counts, 2, 5);
        // With counts 3, 4 and 2, the first folder covers indexes 0..2 and the second 3..6. End is
        // inclusive, so 2..5 gives four films: f003, then f004 to f006.
        assertEquals(List.of("gmyy_f003", "gmyy_f004", "gmyy_f005", "gmyy_f006"), ids(got));
        assertEquals("老街的钟声", got.get(0).movie.title);
        assertEquals("gmyy/listenMovie/经典老片", got.get(0).movie.navi_path);
        // Each film carries the navigation path of the folder it came from, readable as a field
        // and through getString.
        assertEquals("gmyy/listenMovie/温情家庭", got.get(3).getString("metadata_public.navpath"));

        // A window that ends in the last folder reaches it too.
        assertEquals(List.of("gmyy_f001", "gmyy_f002", "gmyy_f003", "gmyy_f004", "gmyy_f005", "gmyy_f006", "gmyy_f007",
                "gmyy_f008", "gmyy_f009"), ids(window(nodePaths, counts, 0, 8)));
    }

    /**
     * Runs one list request for start..end, with both ends included as the calls above show. It
     * returns the films in the order the callback delivered them and fails if no success arrives
     * within 30 seconds.
     */
    private static List<ListenMovie> window(String[] nodePaths, int[] counts, int start, int end) throws InterruptedException {
        List<ListenMovie> got = new ArrayList<>();
        CountDownLatch listDone = new CountDownLatch(1);
        // treeName is read from SettingDefaultValue, which the test initialises before any
        // request.
        ListenMovieListRequest.getListenMovieList(UnionData.aquaPaaSUser, new ListenMovieListRequest.GetListenMovieListParams.Builder()
                .treeName(SettingDefaultValue.RootTreeName).nodePath(nodePaths).listenMovieCount(counts).start(start).end(end).build(),
                new Callback<ArrayList<ListenMovie>>(false) {
                    @Override
                    public void success(ArrayList<ListenMovie> data) {
                        got.addAll(data);
                        listDone.countDown();
                    }
                });
        assertTrue(listDone.await(30, TimeUnit.SECONDS));
        return got;
    }

    /**
     * Keeps the order of the films, so lists can be compared by id alone.
     */
    private static List<String> ids(List<ListenMovie> movies) {
        List<String> ids = new ArrayList<>();
        for (ListenMovie movie : movies) {
            ids.add(movie.movie.doc_id);
        }
        return ids;
    }
}
