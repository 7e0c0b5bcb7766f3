/*
 * Tests ad decisions, positions and placements against the AquaPaaS address from the shared
 * settings. Each test builds an ADRequest from those settings and starts a decision. It then waits
 * with await, pumping the main looper, for messages collected in got or for placement reports
 * filtered by decision id. The tests check the parsed patches, placements and position fields, the
 * reporting limit on plays, stop and restart, refusal of a wrong secret, and how a host-only
 * address is rebased.
 */
package com.syterix.data_aquapaas_adv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syterix.mylibxhr.XHResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AdStandIn;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ADDecisionTest {
	private String server;
	private Properties settings;
	/**
	 * Copies of every message handler receives, in arrival order; tests index into it, so later
	 * messages in a test sit at higher indices.
	 */
	private final List<Message> got = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
		// Copied because the looper recycles the message after the callback returns.
		got.add(Message.obtain(msg));
		return true;
	});

	@Before
	public void setUp() {
		settings = StandIns.start().settings;
		server = settings.getProperty("AquaPaaSAddress");
	}

	private ADRequest request(String secret) {
		// The base address goes first and the files address, server plus /files, fills the next
		// two; secret signs the requests, so passing a wrong one exercises refusal.
		return new ADRequest(server, server + "/files", server + "/files", ADRequest.X_AQUA_DEVICE_MODEL_TV,
				settings.getProperty("AquaPaaSAppKey"), secret);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds; the final assertion turns a timeout
		// into a test failure rather than a wrong index or count later.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static List<JSONObject> reports(String decisionId) {
		List<JSONObject> mine = new ArrayList<>();
		// Keeps only reports whose decision_id matches, since reports from earlier decisions stay
		// in the recorded list.
		for (JSONObject report : AdStandIn.placements()) {
			if (report.optString("decision_id").equals(decisionId)) mine.add(report);
		}
		return mine;
	}

	@Test
	public void aDecisionForAPositionGetsItsPatchesAndPlacementsAndReportsPlacementsUpToTheMaximum() throws Exception {
		ADRequest request = request(settings.getProperty("AquaPaaSAppSecret"));
		request.setUser("11010119800101001211", "Gm001211");
		JSONObject params = new JSONObject().put("device_id", "stb-7").put("channel_id", "ch-9");
		ADDecision decision = new ADDecision(request, "gmyy_movie_pre", params, handler);
		decision.start();
		// One message means the decision has finished; here it must be what 200 with the decision
		// itself as obj.
		await(() -> got.size() == 1);
		// the user logged in on the way, and the signed request carried the session
		assertTrue(request.userIsLogin.get());
		assertFalse(request.user_id.isEmpty());
		assertEquals(200, got.get(0).what);
		assertSame(decision, got.get(0).obj);
		assertEquals("video", decision.type);
		assertEquals("instant", decision.playControlMode);
		assertEquals(1, decision.adPatchs.size());
		ADPatch patch = decision.adPatchs.get(0);
		assertEquals(15000, patch.duration);
		assertEquals(5000, patch.curRemainingTime);
		ADPlacement video = patch.listOfPlacement.get(0);
		// The url is the files address followed by the media's path.
		assertEquals(server + "/files/ads/pre-roll.mp4", video.url);
		assertEquals(1, decision.imagePlacements.size());
		ADPlacement banner = decision.imagePlacements.get(0);
		assertEquals(server + "/files/ads/banner.jpg", banner.url);
		assertEquals("m-1", banner.admaster_monitor_code);

		// Playing the video once produces one play report tied to this decision.
		video.start();
		await(() -> reports(decision.id).size() == 1);
		JSONObject report = reports(decision.id).get(0);
		assertEquals("gmyy_movie_pre", report.getString("adp_id"));
		assertEquals(request.user_id, report.getString("user_id"));
		assertEquals("stb-7", report.getString("device_id"));
		assertEquals("ch-9", report.getString("channel_id"));
		// action_type 0 marks a play report here and 1 a click, as the assertion after
		// placementClick shows.
		assertEquals("0", report.getString("action_type"));
		assertEquals("ad-video-1", report.getJSONArray("spot").getJSONObject(0).getString("ad_id"));
		// The report id begins with the logged-in user's id.
		assertTrue(report.getString("id").startsWith(request.user_id));

		// the position allows two placements: a third play is not reported, a click always is
		video.start();
		// Also waits for alreadyPlacement, so the third start below runs only once the placement
		// has reached its limit.
		await(() -> reports(decision.id).size() == 2 && video.alreadyPlacement);
		// Both play reports carry the same id.
		assertEquals(report.getString("id"), reports(decision.id).get(1).getString("id"));
		video.start();
		// A report that should not come cannot be awaited, so a fixed pause gives it time to
		// appear before the count is checked.
		Thread.sleep(300);
		assertEquals(2, reports(decision.id).size());
		video.placementClick();
		await(() -> reports(decision.id).size() == 3);
		assertEquals("1", reports(decision.id).get(2).getString("action_type"));
	}

	@Test
	public void aSubtitlePositionBringsItsTimingAndNameLists() throws Exception {
		ADRequest request = request(settings.getProperty("AquaPaaSAppSecret"));
		// Passing null for the extra parameters is accepted.
		ADDecision decision = new ADDecision(request, "gmyy_subtitle", null, handler);
		decision.start();
		await(() -> got.size() == 1);
		// The subtitle fields are filled on the decision, it carries no video patches, and its one
		// image placement holds the subtitle text.
		assertEquals("00:00:30", decision.timing);
		assertEquals(60, decision.totalduration);
		assertEquals(10, decision.mininterval);
		assertEquals("guangmingyingyuan", decision.namelist.get(0).application);
		assertEquals("settings", decision.blacknamelist.get(0).application);
		assertArrayEquals(new String[]{"guangmingyingyuan"}, decision.applicationlist);
		assertArrayEquals(new String[]{"guangmingyingyuan"}, decision.pauseApplicationlist);
		assertTrue(decision.adPatchs.isEmpty());
		assertEquals("光明影院，用耳朵看电影", decision.imagePlacements.get(0).subtitleContent);

		// getDetail fetches the position directly and returns its XHResult instead of replying
		// through a handler.
		ADPosition position = new ADPosition(request, "gmyy_subtitle");
		XHResult result = position.getDetail();
		assertTrue(result.isSuccess());
		assertEquals(24, position.fontSize);
		assertEquals("subtitle", position.type);
		assertEquals("slide", position.playControlMode);
		assertEquals(3, position.playControlDelay);
		assertTrue(position.isopenfloating);
		assertEquals("00:00:30", position.timing);
		assertEquals("2099-12-31T23:59:59Z", position.namelist.get(0).endtime);
		assertEquals("settings", position.blacknamelist.get(0).application);
		// An unknown position id makes getDetail fail instead of returning empty fields.
		assertFalse(new ADPosition(request, "no_such_position").getDetail().isSuccess());

		// destroy empties the decision's placement and name lists.
		decision.destroy();
		assertTrue(decision.imagePlacements.isEmpty());
		assertTrue(decision.namelist.isEmpty());
	}

	@Test
	public void aStoppedRequestIsNotReportedAndAnUnsignedOneIsRefused() throws Exception {
		ADDecision decision = new ADDecision(request(settings.getProperty("AquaPaaSAppSecret")), "gmyy_movie_pre", null, handler);
		decision.start();
		// Stopping right after start suppresses the result: after half a second and a looper pump
		// no message has arrived and requestEnd is still false.
		decision.stop();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(got.isEmpty());
		assertFalse(decision.requestEnd);
		// The same decision can be started again after stop and then completes with 200.
		decision.start();
		await(() -> got.size() == 1);
		assertEquals(200, got.get(0).what);

		ADDecision refused = new ADDecision(request("not-the-secret"), "gmyy_movie_pre", null, handler);
		refused.start();
		// got already holds the first decision's message, so the refused one is the second.
		await(() -> got.size() == 2);
		assertEquals(403, got.get(1).what);
		assertTrue(refused.adPatchs.isEmpty());
	}

	@Test
	public void aHostOnlyAddressIsRebasedAndAPlacementRestoresWithoutItsRequest() throws Exception {
		// The url and link carry only a scheme and host, with no path.
		JSONObject json = new JSONObject().put("ad_id", "ad-img-2").put("type", "img")
				.put("url", "http://cdn.example").put("link", "http://shop.example");
		ADPlacement placement = new ADPlacement(request(settings.getProperty("AquaPaaSAppSecret")), json);
		// Both are replaced by the files address the request was built with.
		assertEquals(server + "/files", placement.url);
		assertEquals(server + "/files", placement.link);

		// Rebuilt from its JSON with only an application context, the placement keeps the rebased
		// url and link.
		ADPlacement restored = new ADPlacement(RuntimeEnvironment.getApplication(), placement.toJSONObject());
		assertEquals(server + "/files", restored.url);
		assertEquals(server + "/files", restored.link);
	}
}
