/*
 * Drives SpeechRecognition's recording-only path through a shadowed microphone and checks the
 * recording it stores. The record helper feeds the given bytes through ShadowAudioRecord and
 * starts a recording without recognition. It stops the recording once every byte has been read,
 * then pumps the main looper until the handler catches the record-result message and returns its
 * file path. The test first records random bytes and reads them back from the returned URL. It
 * then records again and checks the logged-in user object is kept. Last, it logs out with a wrong
 * stored password and expects an empty path and no login. The init calls at the start of the test
 * must run before any recording.
 */
package com.syterix.guangmingyingyuan.speechRecognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.syterix.aqua.object.aquaUser;
import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.guangmingyingyuan.data.UnionData;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordRequestTaskTest {
    /**
     * Set by the handler on the main looper; record clears it first so an earlier reply is never
     * taken for the new one.
     */
    private Bundle reply;
    private int replyId;
    /**
     * Only messages whose code is the record result are kept; every other message is still
     * consumed by returning true.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.getData().getInt(SpeechRecognition.TASK_HANDLER_DTAT_CODE) == SpeechRecognition.TASK_HANDLER_DTAT_CODE_RECORD_RESULT) {
            reply = msg.getData();
            replyId = msg.what;
        }
        return true;
    });

    /** Says pcm into the microphone for a recording without recognition (FeedbackDialog's) and gives record_file_path. */
    private String record(byte[] pcm) throws InterruptedException {
        reply = null;
        AtomicInteger said = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Hands out what is left of pcm, at most size bytes, so once all of it is given
                // every later read returns 0.
                int n = Math.min(size, pcm.length - said.get());
                System.arraycopy(pcm, said.get(), data, offset, n);
                said.addAndGet(n);
                return n;
            }
        });
        int id = SpeechRecognition.startRecord(false, handler);
        // Waits up to 500 × 10 ms = 5 s for the source to be drained before the recording is
        // stopped.
        for (int i = 0; i < 500 && said.get() < pcm.length; i++) {
            Thread.sleep(10);
        }
        SpeechRecognition.stopRecord();
        // The handler runs only when the main looper is idled, so the loop pumps it for up to
        // about 10 s until a reply arrives.
        for (int i = 0; i < 1000 && reply == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The reply must carry the id that startRecord returned for this recording.
        assertEquals(id, replyId);
        return reply.getString(SpeechRecognition.TASK_HANDLER_DTAT_RECORD_FILE_PATH);
    }

    @Test
    public void feedbackIsStoredOnceLoggedInAndReadBackAsRecorded() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        SettingDefaultValue.init(app);
        UnionData.init(app);
        SpeechRecognition.init(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // 64 000 bytes from a seeded Random(1), so every run records the same data.
        byte[] pcm = new byte[64_000];
        new Random(1).nextBytes(pcm);
        String url = record(pcm);
        // The path is a URL string; its content must equal the recorded bytes exactly.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(pcm, in.readAllBytes());
        }
        aquaUser user = UnionData._aqua.mUser;
        // Even a two-byte recording yields a non-empty path while logged in.
        assertNotEquals("", record(new byte[] { 1, 2 }));
        // The same user object afterwards shows no new login replaced it.
        assertSame(user, UnionData._aqua.mUser);

        UnionData._aqua.logout();
        String password = SettingDefaultValue.AquaUserPassword;
        // With the user logged out and a wrong password, the recording cannot log in again;
        // finally restores the password for later tests.
        SettingDefaultValue.AquaUserPassword = "wrong";
        try {
            assertEquals("", record(pcm));
            assertFalse(UnionData._aqua.hasLogin());
        } finally {
            SettingDefaultValue.AquaUserPassword = password;
        }
    }
}
