/*
 * Passes sentences through SpeechStandIn.understand, which gives a JSON payload with an intentName
 * and slots. It checks that HubIntent.getHubIntent builds the matching intent subclass, with its
 * fields parsed from those slots.
 */
package com.syterix.guangmingyingyuan.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.SpeechStandIn;

/** The speech stand-in's keyword rules give payloads whose slots the intent classes parse. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoiceKeywordRulesTest {
    /**
     * A sentence that matches no rule gives a null payload, which fails here with a
     * NullPointerException. A payload of the wrong kind fails at the caller's cast.
     */
    private static HubIntent said(String words) throws Exception {
        JSONObject payload = SpeechStandIn.understand(words);
        return HubIntent.getHubIntent(payload.getString("intentName"), payload.getJSONObject("slots"));
    }

    @Test
    public void sentencesBecomeIntentsWithParsedSlots() throws Exception {
        assertEquals(30, ((Seek) said("跳到三十秒")).second);
        assertEquals(90, ((FastForword) said("快进一分三十秒")).second);
        // With no amount spoken, second is -1.
        assertEquals(-1, ((FastRewind) said("快退")).second);
        // The spoken count is parsed in both directions: 下两个 gives 2 and 上一个 gives 1.
        assertEquals(2, ((NextGe) said("下两个")).ge);
        assertEquals(1, ((PreviousGe) said("上一个")).ge);
        Play play = (Play) said("播放第三集");
        assertEquals(3, play.index);
        assertEquals("集", play.unit);
        assertTrue(said("暂停") instanceof Pause);
        assertEquals(50, ((VolumeControl) said("把音量调到百分之五十")).percentTo);
        assertTrue(((VolumeControl) said("静音")).mute);
        HubIntent navigation = said("打开志愿者");
        // Navigation is flagged as a system intent and keeps its target in the slots under "navi".
        assertTrue(navigation instanceof Navigation && navigation.isSysIntent);
        assertEquals("志愿者", navigation.slots.getString("navi"));
        SearchVOD byPerson = (SearchVOD) said("我想听张艺谋的电影");
        assertEquals("张艺谋", byPerson.searchContent);
        // For a search by person, the name fills both searchContent and person.
        assertEquals("张艺谋", byPerson.person);
        assertEquals("活着", ((SearchVOD) said("搜索《活着》")).title);
        assertTrue(said("返回") instanceof Back);
        assertTrue(said("返回首页") instanceof BackHome);
        assertTrue(said("退出程序") instanceof Exit);
        // A film's title alone matches no rule: the app then searches for the raw text.
        assertNull(SpeechStandIn.understand("霸王别姬"));
    }
}
