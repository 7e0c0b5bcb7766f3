/*
 * Checks two helpers of Utils under Robolectric with a plain Application. The first turns
 * speech-recognition text into phone and disability-card numbers. The second sends a command to
 * MainActivity as an Intent carrying extras.
 */
package com.syterix.guangmingyingyuan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsTest {

    @Test
    public void formatASRKeepsSpokenAndWrittenDigits() {
        // Spoken digits (幺 and 两 too), written and full-width digits are kept; words are dropped.
        assertEquals("13812345678", Utils.formatASR2PhoneNumber("我的手机号是幺三八 1234 五六七八"));
        // Each spoken numeral becomes one digit, 两 and 〇 included, and full-width digits become
        // ASCII, so these eleven characters give eleven digits.
        assertEquals("10200012345", Utils.formatASR2PhoneNumber("一零两〇零零１２３４５"));
        assertEquals("13800000000", Utils.formatASR2PhoneNumber("13800000000 ok"));
        // Null input gives an empty string rather than an exception; the card helper below behaves
        // the same way.
        assertEquals("", Utils.formatASR2PhoneNumber(null));
        // A card number keeps its letters, upper-cased, so it passes the [a-zA-Z0-9]{20,} rule.
        assertEquals("11010119900101123X11", Utils.formatASR2DisabilityCard("一一零一零一 19900101 一二三x 幺幺"));
        assertEquals("", Utils.formatASR2DisabilityCard(null));
    }

    @Test
    public void sendMsgMainActivityStartsMainActivityWithCmdAndData() {
        Bundle data = new Bundle();
        data.putString("navi", "我的");
        Utils.sendMsgMainActivity(RuntimeEnvironment.getApplication(), MainActivity.CMD_NAVIGATION, data);
        // Robolectric records started activities on the application's shadow instead of launching
        // them, and getNextStartedActivity hands back the earliest one not yet taken.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The command travels as the "cmd" string extra and the Bundle as the "data" extra, so
        // both must be read under these keys.
        assertEquals(MainActivity.CMD_NAVIGATION, intent.getStringExtra("cmd"));
        assertEquals("我的", intent.getBundleExtra("data").getString("navi"));
    }
}
