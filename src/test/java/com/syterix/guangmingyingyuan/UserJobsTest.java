package com.syterix.guangmingyingyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.syterix.guangmingyingyuan.data.UnionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Registering or logging in with a disability number (text dialog, and voice dialog with the
 * screen reader on), the agreements, the profile and a phone change, each from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {
    /** On record at the stand-in, free to register. */
    private static final String NEW_NUMBER = "11010219900202002321";
    /** A user on record: nickname 王听影, phone 13800000001. */
    private static final String KNOWN_NUMBER = "11010119800101001211";

    /** The next start of the app: the process again (application first), then MainActivity. */
    private static AppDriver restart(AppDriver app) {
        app.controller.pause().stop().destroy();
        RuntimeEnvironment.getApplication().onCreate();
        return new AppDriver(false).start();
    }

    /** Says words into the voice dialog and waits until they are read back. */
    private static List<String> say(AppDriver app, String words) {
        app.hold(2000, words);
        app.idle(3000);
        return app.newSpoken();
    }

    /**
     * Follows the link at offset in a TextView's text, as a tap on it does. (Legacy graphics lays
     * text out without glyph widths, so a tap can't be placed on a word; native graphics would
     * need a second sandbox, whose stand-ins could not have the port.)
     */
    private static void tapLink(AppDriver app, String idName, int offset) {
        TextView text = (TextView) app.find(idName);
        ((Spanned) text.getText()).getSpans(offset, offset + 1, ClickableSpan.class)[0].onClick(text);
        app.idle(1000);
    }

    @Test
    public void registerANewNumberByTextAndTheNextStartLogsItIn() {
        AppDriver app = new AppDriver(false).start();
        app.tap("btn_mine");
        assertTrue(app.screenTexts().contains("注册账号"));
        app.type("disability_number_et", "1101021990");
        app.tap("ok_btn");
        assertEquals("残疾证号有误", app.newToast());
        app.type("disability_number_et", NEW_NUMBER);
        app.tap("ok_btn");
        assertTrue(app.screenTexts().contains("请先阅读并同意《服务协议》和《隐私说明》"));
        app.back();
        app.tap("chk_register_appoint");
        app.tap("ok_btn");
        app.idle(1000);
        assertFalse(app.screenTexts().contains("注册账号"));
        assertTrue(app.screenTexts().contains("暂无历史记录"));

        AppDriver next = restart(app);
        assertEquals(NEW_NUMBER, UnionData.aquaPaaSUser.user_name);
        next.tap("btn_mine");
        next.idle(1000);
        assertFalse(next.screenTexts().contains("注册账号"));
        assertTrue(next.screenTexts().contains("暂无历史记录"));
    }

    @Test
    public void aShortNumberIsRefusedByVoiceAndDecliningLeavesForNews() {
        AppDriver app = new AppDriver(true).start();
        app.tap("btn_mine");
        assertTrue(app.newSpoken().contains("正在为您注册用户, 请长按, 在滴声后报出您的残疾证号"));
        assertTrue(say(app, "一一零一").contains("残疾证号输入有误，请重新输入"));
        app.newAnnouncements();
        app.swipe("right");
        assertTrue(app.newAnnouncements().contains("[进入听资讯]"));
        assertFalse(app.screenTexts().contains("长按语音输入残疾证号"));
    }

    @Test
    public void anUnknownIdentificationGets444sMessageAfterTheVoiceAgreement() {
        AppDriver app = new AppDriver(true).start();
        app.tap("immta_asset_ll1");
        assertTrue(app.screenTexts().contains("长按语音输入残疾证号"));
        assertTrue(say(app, "99999999999999999999").contains("您输入的是:99999999999999999999,左滑同意，右滑放弃返回, 长按重新输入"));
        app.swipe("left");
        assertTrue(app.newSpoken().contains("您是否同意服务协议和隐私说明,左滑同意，右滑放弃返回"));
        assertTrue(app.screenTexts().contains("隐私说明（占位文本）：我们只保存您的残疾证号、手机号和昵称，用于登录和为您提供服务。"));
        app.swipe("left");
        assertTrue(app.newSpoken().contains("残疾证号有误，请长按, 在滴声后报出您的残疾证号"));
        assertEquals(SettingDefaultValue.GuestUserName, UnionData.aquaPaaSUser.user_name);
    }

    @Test
    public void theLinksShowTheAgreementAndThePrivacyStatement() {
        AppDriver app = new AppDriver(false).start();
        app.tap("immta_asset_ll1");
        tapLink(app, "tv_appoint", 9);
        assertTrue(app.screenTexts().contains("服务协议（占位文本）：使用本应用即表示您同意按本协议使用听电影、志愿者和听资讯服务。"));
        app.tap("back_rl");
        tapLink(app, "tv_appoint", 16);
        assertTrue(app.screenTexts().contains("隐私说明（占位文本）：我们只保存您的残疾证号、手机号和昵称，用于登录和为您提供服务。"));
    }

    @Test
    public void theAccessibleProfileShowsTheStoredValuesAfterAVoiceLogin() {
        AppDriver app = new AppDriver(true).start();
        app.tap("btn_mine");
        say(app, "一一零一零一一九八零零一零一零零一二一一");
        app.swipe("left");
        app.idle(1000);
        app.tap("jump_setting_rl");
        app.idle(1000);
        List<String> screen = app.screenTexts();
        assertTrue(screen.contains("WANG-TING-YING"));
        assertTrue(screen.contains("[用户名王听影]"));
        assertTrue(screen.contains("13800000001"));
        assertTrue(screen.contains(KNOWN_NUMBER));
    }

    @Test
    public void aPhoneChangeIsKeptWhileATenDigitPhoneIsRefused() {
        AppDriver app = new AppDriver(false).start();
        app.tap("btn_mine");
        app.type("disability_number_et", NEW_NUMBER);
        app.tap("chk_register_appoint");
        app.tap("ok_btn");
        app.tap("jump_setting_rl");
        app.tap("phone_root_rl");
        app.type("phone_number_et", "1390000000");
        app.tap("ok_btn");
        assertEquals("手机号有误", app.newToast());
        app.type("phone_number_et", "13900000002");
        app.tap("ok_btn");
        app.back();
        app.tap("jump_setting_rl");
        app.idle(1000);
        assertTrue(app.screenTexts().contains("13900000002"));
    }
}
