package com.syterix.guangmingyingyuan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.syterix.mylibaquapaas.AquaPaas;
import com.syterix.mylibbase.MySysData;
import com.syterix.mylibprintlog.Logger;

/**
 * Static helpers shared by the app's screens.
 */
public class Utils {
    private static final Logger Log = Logger.getLogger(Utils.class);
    /** Name of the preferences store behind getSP/putSP. */
    private static final String SP_NAME = "gmyy_sp";
    /** Spoken Chinese digits as speech recognition writes them, each with its value. */
    private static final String CN_DIGITS = "零〇一幺二两三四五六七八九";
    private static final String CN_VALUES = "0011223456789";

    /**
     * The poster at index of VODMovieEx.getPosterboard, or "" when there is none.
     */
    public static String getPosterUrl(String[] posterboard, int index) {
        if (posterboard == null || index < 0 || index >= posterboard.length || posterboard[index] == null) {
            return "";
        }
        return posterboard[index];
    }

    /**
     * A stored string, or "" when the key was never stored.
     */
    public static String getSP(Context context, String key) {
        return new MySysData(context, SP_NAME).getString(key, "");
    }

    public static void putSP(Context context, String key, String value) {
        new MySysData(context, SP_NAME).putString(key, value);
    }

    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return accessibilityManager != null && accessibilityManager.isEnabled();
    }

    /**
     * Keeps the digits of recognised speech, spoken Chinese digits included: "幺三八 1234 五六七八"
     * gives "13812345678". Never null.
     */
    public static String formatASR2PhoneNumber(String asr) {
        return formatASR(asr, false);
    }

    /**
     * Like formatASR2PhoneNumber, but also keeps Latin letters, upper-cased (a card number may end
     * in X). Never null.
     */
    public static String formatASR2DisabilityCard(String asr) {
        return formatASR(asr, true);
    }

    private static String formatASR(String asr, boolean keepLetters) {
        StringBuilder sb = new StringBuilder();
        if (asr != null) {
            for (int i = 0; i < asr.length(); i++) {
                char c = asr.charAt(i);
                int cn = CN_DIGITS.indexOf(c);
                if (cn >= 0) {
                    sb.append(CN_VALUES.charAt(cn));
                } else if (Character.digit(c, 10) >= 0) {
                    sb.append(Character.forDigit(Character.digit(c, 10), 10));
                } else if (keepLetters && ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
                    sb.append(Character.toUpperCase(c));
                }
            }
        }
        Log.info("formatASR asr=" + asr + " result=" + sb);
        return sb.toString();
    }

    /**
     * The url with SettingDefaultValue.serverReplace applied, as the catalogue's own URLs get it.
     */
    public static String replaceUrl(String url) {
        return AquaPaas.replaceServer(url, SettingDefaultValue.serverReplace);
    }

    /**
     * Gives the view input focus and, when a screen reader runs, its focus too.
     */
    public static void reqFocus(View view) {
        view.requestFocus();
        view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    /**
     * Hands a command to the running MainActivity (onNewIntent): extras "cmd" and bundle "data".
     */
    public static void sendMsgMainActivity(Context context, String cmd, Bundle data) {
        Log.info("sendMsgMainActivity cmd=" + cmd + " data=" + data);
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("cmd", cmd);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }
}
