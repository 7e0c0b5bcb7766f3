package com.syterix.guangmingyingyuan;

import android.content.Context;
import android.text.TextUtils;

import com.syterix.guangmingyingyuan.speechRecognition.SpeechRequestTask;
import com.syterix.guangmingyingyuan.speechRecognition.SpeechTts;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The servers the app talks to and the names it uses there, read by init from the settings file in
 * the assets: one key per field, under the field's name. A key missing from the file leaves its
 * field null. The same file gives the speech recognition addresses (SPEECH_ADDRESS,
 * SPEECH_ASR_ADDRESS, SPEECH_COOKIE_ADDRESS) and the speech synthesis address (SpeechTtsAddress),
 * which init hands to SpeechRequestTask and SpeechTts.
 */
public class SettingDefaultValue {
    private static final Logger Log = Logger.getLogger(SettingDefaultValue.class);
    private static final String SETTINGS_FILE = "settings.properties";

    public static String AquaPaaSAddress;
    public static String AquaPaaSAppKey;
    public static String AquaPaaSAppSecret;
    public static String GuestUserName;
    public static String GuestUserPassword;
    public static String RootTreeName;
    public static String RecommendMovieFolderPath;
    public static String ListenMovieFolderPath;
    public static String ListenInfoFolderPath;
    public static String VolunteerFolderPath;
    public static String AquaAddress;
    public static String AquaDomainURI;
    public static String AquaUserName;
    public static String AquaUserPassword;
    public static String AquaUploadPath;
    public static String buriedPointAddress;
    public static String updateVersionConfigFileAddress;
    /**
     * Server prefixes to rewrite in the URLs the AquaPaaS hands out (posters, content, post images
     * and voices): old prefix to new prefix, empty when nothing is rewritten. The settings value is
     * a JSON object, e.g. {"http://cdn.inside:8080":"http://127.0.0.1:18080"}.
     */
    public static Map<String, String> serverReplace = new HashMap<String, String>();

    public static void init(Context context) {
        Properties settings = new Properties();
        try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            ConfigureLog4J.printStackTrace(e, Log);
        }
        AquaPaaSAddress = settings.getProperty("AquaPaaSAddress");
        AquaPaaSAppKey = settings.getProperty("AquaPaaSAppKey");
        AquaPaaSAppSecret = settings.getProperty("AquaPaaSAppSecret");
        GuestUserName = settings.getProperty("GuestUserName");
        GuestUserPassword = settings.getProperty("GuestUserPassword");
        RootTreeName = settings.getProperty("RootTreeName");
        RecommendMovieFolderPath = settings.getProperty("RecommendMovieFolderPath");
        ListenMovieFolderPath = settings.getProperty("ListenMovieFolderPath");
        ListenInfoFolderPath = settings.getProperty("ListenInfoFolderPath");
        VolunteerFolderPath = settings.getProperty("VolunteerFolderPath");
        AquaAddress = settings.getProperty("AquaAddress");
        AquaDomainURI = settings.getProperty("AquaDomainURI");
        AquaUserName = settings.getProperty("AquaUserName");
        AquaUserPassword = settings.getProperty("AquaUserPassword");
        AquaUploadPath = settings.getProperty("AquaUploadPath");
        buriedPointAddress = settings.getProperty("buriedPointAddress");
        updateVersionConfigFileAddress = settings.getProperty("updateVersionConfigFileAddress");
        serverReplace = new HashMap<String, String>();
        String replace = settings.getProperty("serverReplace");
        JSONObject replaceJson = TextUtils.isEmpty(replace) ? null : JSONUtils.string2JSONObject(replace);
        if (replaceJson != null) {
            for (Iterator<String> keys = replaceJson.keys(); keys.hasNext(); ) {
                String from = keys.next();
                serverReplace.put(from, JSONUtils.getString(replaceJson, from));
            }
        }
        SpeechRequestTask.SPEECH_ADDRESS = settings.getProperty("SPEECH_ADDRESS");
        SpeechRequestTask.SPEECH_ASR_ADDRESS = settings.getProperty("SPEECH_ASR_ADDRESS");
        SpeechRequestTask.SPEECH_COOKIE_ADDRESS = settings.getProperty("SPEECH_COOKIE_ADDRESS");
        if (!TextUtils.isEmpty(settings.getProperty("SpeechTtsAddress"))) {
            SpeechTts.setSpeechTtsAddress(settings.getProperty("SpeechTtsAddress"));
        }
        Log.info("init AquaPaaSAddress=" + AquaPaaSAddress + "; serverReplace=" + serverReplace);
    }
}
