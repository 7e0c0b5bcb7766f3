/*
 * Turns text into speech by requesting audio from a configured HTTP speech service and playing the
 * returned stream as 8000 Hz mono 16-bit PCM through one shared AudioTrack. setSpeechTtsAddress
 * must be called first; it stores the service address and builds the GET prefix that isAvailable
 * and the worker rely on. spoken cleans the text of HTML tags and entities, splits it into chunks
 * of at most 300 characters at punctuation or spaces, flags the task held before it to stop, and
 * queues the new one on a single worker thread. stop flags the current task by its sequence
 * number, and each task reports COMPLETED, USER_STOP or ERROR to its callback on the main thread.
 */
package com.syterix.mylibbase.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.MyObject;
import com.syterix.mylibbase.UrlDeal;
import com.syterix.mylibbase.thread.MyDefaultThreadFactory;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * All state is static, so there is one speaker per process; callers refer to a request by the seq
 * that spoken returns.
 */
public class AquaDaasSpeechTts {
    /**
     * Base address of the speech service; empty or null makes isAvailable false and makes a queued
     * task report ERROR. Set it through setSpeechTtsAddress so that getUrl stays in step with it.
     */
    public static String speechTtsAddress;
    private static Logger Log = Logger.getLogger(AquaDaasSpeechTts.class);
    /**
     * Upper bound on the GET URL length; a chunk whose estimated URL would reach it is sent by
     * POST instead.
     */
    private static final int MAX_GET_URL_LENGHT = 8182;
    /**
     * Longest chunk sent in one request; the constructor cuts longer text at the last break mark
     * inside this window.
     */
    private static final int MAX_TTS_CHAR_LEN = 300;
    /**
     * URL characters allowed per text character when run estimates the length of the encoded URL
     * before choosing GET.
     */
    private static final int EACH_CHINESE_TO_UNICODE_CHAR_LEN = 9;
    /**
     * Shared by all tasks and created by the first task that gets a response without an error
     * body; only run uses it, and run executes on the single worker, so tasks never write to it at
     * the same time.
     */
    private static AudioTrack audioTrack;
    /**
     * Smallest stream buffer for the same 8000 Hz mono 16-bit format the track is built with; it
     * also sizes the read and write buffers in run, so both formats must change together.
     */
    private static final int minBufferSize = AudioTrack.getMinBufferSize(8000,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
    /**
     * One worker thread, so queued tasks run strictly one after another; a new task waits until
     * the stopped one has left its loop.
     */
    private static final ExecutorService singleThreadSpeech = Executors
            .newSingleThreadExecutor(new MyDefaultThreadFactory("AquaDaasSpeechTts"));
    /**
     * Candidate cut points for long text. Every mark is tried and the furthest position wins, so
     * array order matters only for ties; the plain "." entry is found by a regex instead of
     * lastIndexOf.
     */
    private static final String[] BREAK_UP_MARK = new String[]{
            "......",
            "...",
            ".",
            "\u3002",//。
            ",",
            "\uff0c",//，
            "!",
            "\uff01",//！
            "?",
            "\uff1f",//？
            ":",
            "\uff1a",//：
            "\u3001",//、
            "\uff1b",//；
            ";",
            ")",
            "\uff09",//）
            "\u2014\u2014",//——
            " ",
    };
    /**
     * Each pair is {replacement, regex}. The regex matches the named and numeric forms of one
     * entity and is applied with replaceAll in array order. Names are case-sensitive, so &Alpha;
     * and &alpha; give different letters.
     */
    private static final String[][] HTML_SPECIAL_CHAR_MAP = new String[][]{
            {"\u0391", "(&Alpha;)|(&#913;)"},
            {"\u0392", "(&Beta;)|(&#914;)"},
            {"\u0393", "(&Gamma;)|(&#915;)"},
            {"\u0394", "(&Delta;)|(&#916;)"},
            {"\u0395", "(&Epsilon;)|(&#917;)"},
            {"\u0396", "(&Zeta;)|(&#918;)"},
            {"\u0397", "(&Eta;)|(&#919;)"},
            {"\u0398", "(&Theta;)|(&#920;)"},
            {"\u0399", "(&Iota;)|(&#921;)"},
            {"\u039a", "(&Kappa;)|(&#922;)"},
            {"\u039b", "(&Lambda;)|(&#923;)"},
            {"\u039c", "(&Mu;)|(&#924;)"},
            {"\u039d", "(&Nu;)|(&#925;)"},
            {"\u039e", "(&Xi;)|(&#926;)"},
            {"\u039f", "(&Omicron;)|(&#927;)"},
            {"\u03a0", "(&Pi;)|(&#928;)"},
            {"\u03a1", "(&Rho;)|(&#929;)"},
            //there is no Sigmaf, and no U+03A2 character either
            {"\u03a3", "(&Sigma;)|(&#931;)"},
            {"\u03a4", "(&Tau;)|(&#932;)"},
            {"\u03a5", "(&Upsilon;)|(&#933;)"},
            {"\u03a6", "(&Phi;)|(&#934;)"},
            {"\u03a7", "(&Chi;)|(&#935;)"},
            {"\u03a8", "(&Psi;)|(&#936;)"},
            {"\u03a9", "(&Omega;)|(&#937;)"},

            {"\u03b1", "(&alpha;)|(&#945;)"},
            {"\u03b2", "(&beta;)|(&#946;)"},
            {"\u03b3", "(&gamma;)|(&#947;)"},
            {"\u03b4", "(&delta;)|(&#948;)"},
            {"\u03b5", "(&epsilon;)|(&#949;)"},
            {"\u03b6", "(&zeta;)|(&#950;)"},
            {"\u03b7", "(&eta;)|(&#951;)"},
            {"\u03b8", "(&theta;)|(&#952;)"},
            {"\u03b9", "(&iota;)|(&#953;)"},
            {"\u03ba", "(&kappa;)|(&#954;)"},
            {"\u03bb", "(&lambda;)|(&#955;)"},
            {"\u03bc", "(&mu;)|(&#956;)"},
            {"\u03bd", "(&nu;)|(&#957;)"},
            {"\u03be", "(&xi;)|(&#958;)"},
            {"\u03bf", "(&omicron;)|(&#959;)"},
            {"\u03c0", "(&pi;)|(&#960;)"},
            {"\u03c1", "(&rho;)|(&#961;)"},
            {"\u03c2", "(&sigmaf;)|(&#962;)"},
            {"\u03c3", "(&sigma;)|(&#963;)"},
            {"\u03c4", "(&tau;)|(&#964;)"},
            {"\u03c5", "(&upsilon;)|(&#965;)"},
            {"\u03c6", "(&phi;)|(&#966;)"},
            {"\u03c7", "(&chi;)|(&#967;)"},
            {"\u03c8", "(&psi;)|(&#968;)"},
            {"\u03c9", "(&omega;)|(&#969;)"},
            {"\u03d1", "(&thetasym;)|(&#977;)"},
            {"\u03d2", "(&upsih;)|(&#978;)"},
            {"\u03d6", "(&piv;)|(&#982;)"},

            {"\u2022", "(&bull;)|(&#8226;)"},
            {"\u2026", "(&hellip;)|(&#8230;)"},
            {"\u2032", "(&prime;)|(&#8242;)"},
            {"\u2033", "(&Prime;)|(&#8243;)"},
            {"\u203e", "(&oline;)|(&#8254;)"},
            {"\u2044", "(&frasl;)|(&#8260;)"},
            {"\u2122", "(&trade;)|(&#8482;)"},
            {"\u2190", "(&larr;)|(&#8592;)"},
            {"\u2191", "(&uarr;)|(&#8593;)"},
            {"\u2192", "(&rarr;)|(&#8594;)"},
            {"\u2193", "(&darr;)|(&#8595;)"},
            {"\u2194", "(&harr;)|(&#8596;)"},
            {"\u21d2", "(&rArr;)|(&#8658;)"},
            {"\u21d4", "(&hArr;)|(&#8660;)"},
            {"\u2200", "(&forall;)|(&#8704;)"},
            {"\u2202", "(&part;)|(&#8706;)"},
            {"\u2207", "(&nabla;)|(&#8711;)"},
            {"\u2208", "(&isin;)|(&#8712;)"},
            {"\u220f", "(&prod;)|(&#8719;)"},
            {"\u2211", "(&sum;)|(&#8721;)"},
            {"\u2212", "(&minus;)|(&#8722;)"},
            {"\u221a", "(&radic;)|(&#8730;)"},
            {"\u221d", "(&prop;)|(&#8733;)"},
            {"\u221e", "(&infin;)|(&#8734;)"},
            {"\u2220", "(&ang;)|(&#8736;)"},
            {"\u2227", "(&and;)|(&#8743;)"},
            {"\u2228", "(&or;)|(&#8744;)"},
            {"\u2229", "(&cap;)|(&#8745;)"},
            {"\u222a", "(&cup;)|(&#8746;)"},
            {"\u222b", "(&int;)|(&#8747;)"},
            {"\u2234", "(&there4;)|(&#8756;)"},
            {"\u2248", "(&asymp;)|(&#8776;)"},
            {"\u2260", "(&ne;)|(&#8800;)"},
            {"\u2261", "(&equiv;)|(&#8801;)"},
            {"\u2264", "(&le;)|(&#8804;)"},
            {"\u2265", "(&ge;)|(&#8805;)"},
            {"\u2295", "(&oplus;)|(&#8853;)"},
            {"\u22a5", "(&perp;)|(&#8869;)"},
            {"\u25ca", "(&loz;)|(&#9674;)"},
            {"\u2660", "(&spades;)|(&#9824;)"},
            {"\u2663", "(&clubs;)|(&#9827;)"},
            {"\u2665", "(&hearts;)|(&#9829;)"},
            {"\u2666", "(&diams;)|(&#9830;)"},

            {" ", "(&nbsp;)|(&#160;)"},
            {"\u00a1", "(&iexcl;)|(&#161;)"},
            {"\u00a2", "(&cent;)|(&#162;)"},
            {"\u00a3", "(&pound;)|(&#163;)"},
            {"\u00a4", "(&curren;)|(&#164;)"},
            {"\u00a5", "(&yen;)|(&#165;)"},
            {"\u00a6", "(&brvbar;)|(&#166;)"},
            {"\u00a7", "(&sect;)|(&#167;)"},
            {"\u00a8", "(&uml;)|(&#168;)"},
            {"\u00a9", "(&copy;)|(&#169;)"},
            {"\u00aa", "(&ordf;)|(&#170;)"},
            {"\u00ab", "(&laquo;)|(&#171;)"},
            {"\u00ac", "(&not;)|(&#172;)"},
            {"\u00ad", "(&shy;)|(&#173;)"},
            {"\u00ae", "(&reg;)|(&#174;)"},
            {"\u00af", "(&macr;)|(&#175;)"},
            {"\u00b0", "(&deg;)|(&#176;)"},
            {"\u00b1", "(&plusmn;)|(&#177;)"},
            {"\u00b2", "(&sup2;)|(&#178;)"},
            {"\u00b3", "(&sup3;)|(&#179;)"},
            {"\u00b4", "(&acute;)|(&#180;)"},
            {"\u00b5", "(&micro;)|(&#181;)"},	//µ
            {"\"", "(&quot;)|(&#34;)"},	//"
            {"<", "(&lt;)|(&#60;)"},	//<
            {">", "(&gt;)|(&#62;)"},	//>
            {"'", "(&#39;)"},	//'
    };

    /**
     * Prefix for GET requests, ready for the encoded text to be appended; null until
     * setSpeechTtsAddress runs.
     */
    public static String getUrl;

    /**
     * Picks the separator from the address itself: one without '?' gets "?text=", one that already
     * carries a query such as "?voice=1" gets "&text=". A null address fails on contains.
     */
    public static void setSpeechTtsAddress(String speechTtsAddress) {
        AquaDaasSpeechTts.speechTtsAddress = speechTtsAddress;
        getUrl = AquaDaasSpeechTts.speechTtsAddress + (AquaDaasSpeechTts.speechTtsAddress.contains("?") ? "&" : "?") + "text=";
    }

    /**
     * Only checks that an address is set, not that the service answers.
     */
    public static boolean isAvailable() {
        return !TextUtils.isEmpty(speechTtsAddress);
    }

    /**
     * Holds the most recent task and doubles as the lock that spoken and stop share, so replacing
     * and stopping the current task never interleave.
     */
    private static final MyObject<AudioTrackSpeake> audioTrackSpeake = new MyObject<>();

    /**
     * Returns the new task's seq, or -1 when the text is empty or no address is set; nothing is
     * queued then and no callback fires. The previous task is only flagged, so it ends at its next
     * check of isStop before the worker starts the new one.
     */
    public static int spoken(String text, Callback callback) {
        int ret = -1;
        if (!TextUtils.isEmpty(text) && isAvailable()) {
            synchronized (audioTrackSpeake) {
                AudioTrackSpeake at = audioTrackSpeake.get();
                if (at != null) {
                    at.stop();
                }
                at = new AudioTrackSpeake(text, callback);
                ret = at.seq;
                audioTrackSpeake.set(at);
                singleThreadSpeech.execute(at);
            }
        }
        return ret;
    }

    /**
     * A seq of -1 matches whatever task is current. Returns true when that task was flagged or
     * when no task is held, and false when a different task is current, for example stop(3) while
     * task 4 is held. The holder is cleared, so a later stop(-1) also returns true.
     */
    public synchronized static boolean stop(int seq) {
        boolean res = false;
        synchronized (audioTrackSpeake) {
            AudioTrackSpeake at = audioTrackSpeake.get();
            if (at != null) {
                if (seq == -1 || at.seq == seq) {
                    at.stop();
                    audioTrackSpeake.set(null);
                    res = true;
                }
            } else
                res = true;
        }
        return res;
    }

    /**
     * One speech request: the constructor cleans and splits the text on the caller's thread, run
     * fetches and plays each chunk on the worker, and stop sets a flag that run polls between and
     * within chunks.
     */
    private static class AudioTrackSpeake extends MyRunnable {
        /**
         * Shared counter, so the first task gets seq 0. It only advances inside the constructor,
         * which spoken calls while holding audioTrackSpeake.
         */
        private static int quanSeq = 0;
        /**
         * Chunks in playing order; stays null when the cleaned text is empty, which makes run
         * report ERROR.
         */
        private JSONArray words = null;
        /**
         * Written on the caller's thread through stop and read by the worker, hence volatile.
         */
        private volatile boolean isStop = false;
        /**
         * Set by a failed request; it ends the chunk loop and takes precedence over isStop when
         * the result is reported.
         */
        private boolean error = false;
        private Callback callback = null;

        /**
         * Delivers results on the main thread: the message's what is passed with this task's seq
         * to callback, which is read only when the message is handled. Returning false lets the
         * Handler's own handleMessage run as well.
         */
        protected final Handler callbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (callback != null) {
                    callback.onCallback(seq, msg.what);
                }
                return false;
            }
        });

        private int seq;

        public AudioTrackSpeake(String text, Callback callback) {
            this.seq = quanSeq++;
            if (!TextUtils.isEmpty(text)) {
                // The order matters. Whitespace, including the full-width space, is collapsed
                // first. Tags are stripped before entities are decoded, so a decoded &lt; or &gt;
                // is not removed as a tag. Leftover unknown entities are dropped last.
                text = text.replaceAll("(\\s|　){1,}", " ");
                text = text.replaceAll("<[^>]*>", "");
                for (String[] item : HTML_SPECIAL_CHAR_MAP) {
                    text = text.replaceAll(item[1], item[0]);
                }
                // Drops any leftover &...; holding one to ten characters from the bracket class,
                // which takes lowercase letters, digits, '#' and ','; names with capitals stay in
                // the text.
                text = text.replaceAll("&[#,a-z,0-9]{1,10};", "");
                // Input made only of tags or unknown entities ends up empty here, leaves words
                // null and is reported as ERROR by run.
                if (!TextUtils.isEmpty(text)) {
                    words = new JSONArray();
                    // Keeps each chunk within MAX_TTS_CHAR_LEN. Example: a 350-character text with
                    // '，' at index 120 and a space at index 200 scores 121 and 201, so the first
                    // chunk is 201 characters and the 149 left over become the last chunk.
                    while (text.length() > MAX_TTS_CHAR_LEN) {
                        String str = text.substring(0, MAX_TTS_CHAR_LEN);
                        int maxBreakUpMarkPosition = 0;
                        for (String item : BREAK_UP_MARK) {
                            int position = 0;
                            if (item.equals(".")) {
                                // Counts only a period with a character on each side that is not a
                                // digit, comma, '^' or period, so a decimal like 3.14 and the dots
                                // of "..." are not cut. The last match wins, and end()-1 puts the
                                // cut just after the period.
                                Pattern p = Pattern.compile("[^0-9,^\\.]\\.[^0-9,^\\.]");
                                Matcher m = p.matcher(str);
                                while (m.find()) {
                                    position = m.end() - 1;
                                }
                            } else {
                                // A mark at index 0 gives 0 and is ignored, as is -1 for a missing
                                // mark; otherwise the cut goes after the whole mark.
                                position = str.lastIndexOf(item);
                                if (position > 0)
                                    position += item.length();
                            }
                            if (position > 0 && position > maxBreakUpMarkPosition) {
                                maxBreakUpMarkPosition = position;
                            }
                        }
                        // With no mark past the start, the chunk is cut at exactly 300 characters,
                        // possibly inside a word.
                        if (maxBreakUpMarkPosition > 0) {
                            str = str.substring(0, maxBreakUpMarkPosition);
                        }
                        JSONUtils.put(words, str);
                        // The remainder starts right after the chunk, so no characters are lost or
                        // repeated.
                        text = text.substring(str.length());
                    }
                    JSONUtils.put(words, text);
                }
            }
            this.callback = callback;
        }

        @Override
        public void run() {
            // The address is read again here, so clearing it after spoken makes the task report
            // ERROR.
            if (!TextUtils.isEmpty(speechTtsAddress)) {
                if (this.words != null && this.words.length() > 0) {
                    // Checking isStop before each chunk also covers a task stopped before the
                    // worker reached it: the loop runs zero times and USER_STOP is sent without
                    // any request.
                    for (int i = 0; i < this.words.length() && !isStop && !this.error; i++) {
                        String text = JSONUtils.getString(this.words, i);
                        Log.info("run play tts text=%s", text);
                        String method = null, url = null;
                        // A full 300-character chunk estimates 2700 plus the prefix, so with a
                        // 50-character prefix it is 2750 and GET is used; such a chunk goes by
                        // POST only when the prefix is 5482 characters or more.
                        if (text.length() * EACH_CHINESE_TO_UNICODE_CHAR_LEN + getUrl.length() < MAX_GET_URL_LENGHT) {
                            method = "GET";
                            url = getUrl + UrlDeal.encodeURIComponent(text);
                        } else {
                            method = "POST";
                            // POST sends the raw text as the body to the bare address, without the
                            // text= parameter.
                            url = speechTtsAddress;
                        }
                        Log.info("%s url = %s", method, url);
                        HttpURLConnection conn = null;
                        BufferedReader in = null;
                        DataInputStream dis = null;

                        try {
                            URL requestUrl = new URL(url);
                            conn = (HttpURLConnection) requestUrl.openConnection();
                            conn.setConnectTimeout(3000);
                            conn.setReadTimeout(5000);
                            conn.setRequestMethod(method);
                            conn.setRequestProperty("Connection", "keep-alive");
                            if (method.equals("GET")) {
                                conn.connect();
                            } else if (method.equals("POST")) {
                                conn.setDoOutput(true);
                                conn.setDoInput(true);
                                PrintWriter out = new PrintWriter(conn.getOutputStream());
                                out.print(text);
                                out.flush();
                                out.close();
                            }
                            // Breaking here skips the response, and since error is still false the
                            // task reports USER_STOP.
                            if (isStop)
                                break;
                            Log.info("获取结果");
                            int resCode = conn.getResponseCode();
                            Log.info("responseCode:" + resCode);
                            // getErrorStream is non-null only for a failing status with a body;
                            // that body is logged, error is set, and continue then meets the loop
                            // condition and ends the loop. A failing status without a body falls
                            // through, and getInputStream throws into the catch below.
                            if (conn.getErrorStream() != null) {
                                String err = "";
                                in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                                String line;
                                while ((line = in.readLine()) != null) {
                                    err += ("\n" + line);
                                }
                                Log.info("err:" + err);
                                this.error = true;
                                continue;
                            } else {
                                if (isStop)
                                    break;
                                // The shared track is stopped before reuse in case it is still
                                // playing; it is built only once, with the same format used for
                                // minBufferSize.
                                if (audioTrack != null)
                                    audioTrack.stop();
                                else
                                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000
                                            , AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                            minBufferSize, AudioTrack.MODE_STREAM);
                            }
                            dis = new DataInputStream(conn.getInputStream());
                            if (!isStop) {
                                audioTrack.play();//开始播放语音
                                // Reads are regrouped into full blocks before writing: with a
                                // 1600-byte block, two reads of 1000 bytes write one block during
                                // the second read and carry 400 bytes on.
                                byte[] bytes = new byte[minBufferSize];
                                byte[] waitBytes = new byte[minBufferSize];
                                int len;
                                int tmpLen = 0;
                                while ((len = dis.read(bytes)) != -1 && !isStop) {
                                    Log.info("bytes.length=" + bytes.length + ";len=" + len);
                                    for (int j = 0; j < len; j++) {
                                        waitBytes[tmpLen++] = bytes[j];
                                        if (tmpLen == minBufferSize) {
                                            audioTrack.write(waitBytes, 0, minBufferSize);
                                            tmpLen = 0;
                                        }
                                    }
                                    Log.info("tmpLen=" + tmpLen);
                                }
                                // Writes the last partial block, skipped once stopped so no
                                // further audio is queued.
                                if (tmpLen < minBufferSize
                                        && tmpLen > 0 && !isStop) {
                                    audioTrack.write(waitBytes, 0, tmpLen);
                                }
                                audioTrack.stop();
                            }
                        } catch (IOException e) {
                        	ConfigureLog4J.printStackTrace(e, Log);
                            this.error = true;
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                	ConfigureLog4J.printStackTrace(e, Log);
                                }
                            }
                            if (dis != null) {
                                try {
                                    dis.close();
                                } catch (IOException e) {
                                	ConfigureLog4J.printStackTrace(e, Log);
                                }
                            }
                        }
                    }
                    // Error wins over stop: a task stopped after a failed chunk reports ERROR.
                    if (!error) {
                        if (isStop) {
                            callbackHandler.sendEmptyMessage(Callback.USER_STOP);
                        } else {
                            callbackHandler.sendEmptyMessage(Callback.COMPLETED);
                        }
                    } else {
                        callbackHandler.sendEmptyMessage(Callback.ERROR);
                    }
                    return;
                }
            }
            // Reached when the address is empty or there are no chunks.
            callbackHandler.sendEmptyMessage(Callback.ERROR);
        }

        /**
         * Only sets the flag; the worker notices it at its next check, so a read that is already
         * blocked can last up to the 5-second read timeout.
         */
        protected void stop() {
            this.isStop = true;
        }

    }


}
