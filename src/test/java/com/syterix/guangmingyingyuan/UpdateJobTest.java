/*
 * Checks the update path that runs after the start video. Each test calls UpdateStandIn.offer
 * before start, because the check runs during start. The three cases are: a newer version is
 * downloaded, handed to the installer through a content URI, and the activity finishes; an equal
 * version opens nothing; and in blind mode, a failed download is announced and an APK whose
 * signature differs from the installed app's is not installed.
 */
package com.syterix.guangmingyingyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.syterix.mylibbase.MySysData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import standin.UpdateStandIn;

/** The update check after the start video, the confirm dialog, the download and the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    /**
     * Used both as the folder under external storage and as the prefix of the FileProvider
     * authority.
     */
    private static final String PKG = "com.syterix.guangmingyingyuan";

    @Test
    public void newerVersionDownloadsWithProgressAndOpensInstaller() throws Exception {
        AppDriver app = new AppDriver(false);
        UpdateStandIn.offer(2);
        app.start();
        assertTrue(app.screenTexts().containsAll(List.of("发现新版本", "2", "[立即升级]", "[暂不升级]")));

        app.tap("vuvcn_updateBt_iv");
        // Polls for up to 5 s (50 × 100 ms); the successful path ends by finishing the activity.
        for (int i = 0; i < 50 && !app.activity.isFinishing(); i++) app.idle(100);
        File apk = new File(Environment.getExternalStorageDirectory(), PKG + "/updateAPK/2.apk");
        // Parsing the archive proves the downloaded file is a whole APK, not only that it exists.
        assertEquals(2, app.activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).versionCode);
        assertEquals("100%", ((TextView) app.activity.updateVersionDialog.findViewById(R.id.vuvp_progressTxt_tv)).getText().toString());
        Intent installer = startedInstaller();
        assertNotNull(installer);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = installer.getData();
        // The provider maps "external" to the external storage root, so the path after it matches
        // the file checked above.
        assertEquals("content://" + PKG + ".updateversion.provider/external/" + PKG + "/updateAPK/2.apk", uri.toString());
        // Reading through the resolver confirms the provider serves the whole file.
        try (InputStream in = app.activity.getContentResolver().openInputStream(uri)) {
            assertEquals(apk.length(), in.readAllBytes().length);
        }
        assertFalse(app.activity.updateVersionDialog.isShowing());
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void versionNotNewerOpensNothing() {
        AppDriver app = new AppDriver(false);
        UpdateStandIn.offer(1);
        app.start();
        app.idle(1000);
        // The stored server response proves the check ran and saw version 1, so the missing dialog
        // is a decision rather than a skipped check.
        assertTrue(new MySysData(app.activity, "UpdateVersionManager").getString("result", "").contains("\"versionCode\":1"));
        assertNull(app.activity.updateVersionDialog);
        // One window means no dialog was opened over the activity.
        assertEquals(1, app.windows().size());
    }

    /** Blind mode: a download that fails is announced; a file not signed as the installed app is not installed. */
    @Test
    public void failedDownloadIsAnnouncedAndForeignFileIsNotInstalled() {
        AppDriver app = new AppDriver(true);
        // The second argument false offers version 2 without serving its APK, so the download
        // fails.
        UpdateStandIn.offer(2, false);
        app.start();
        assertTrue(app.newAnnouncements().contains("[发现新版本，右滑同意升级，左滑放弃]"));

        app.swipe("right");
        app.idle(1000);
        assertTrue(app.newAnnouncements().containsAll(List.of("[正在为您下载新版本，请勿退出。]", "[新版本下载失败，请稍后再试。]")));
        assertFalse(app.activity.updateVersionDialog.isShowing());

        // The APK is served now, but the installed app carries another signature; the user opens
        // the app again, which checks again.
        UpdateStandIn.offer(2);
        // Gives the installed package a different signature, so the downloaded APK no longer
        // matches it.
        shadowOf(app.activity.getPackageManager()).getInternalMutablePackageInfo(PKG).signatures = new Signature[]{new Signature("0102")};
        // Reopening the activity runs the update check again.
        app.controller.newIntent(new Intent(app.activity, MainActivity.class));
        app.idle(1000);
        assertTrue(app.newAnnouncements().contains("[发现新版本，右滑同意升级，左滑放弃]"));
        app.swipe("right");
        app.idle(1000);
        assertTrue(app.newAnnouncements().contains("[新版本下载完成，正在跳转到系统安装界面。]"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), PKG + "/updateAPK/2.apk").exists());
        // The download completed and was announced, yet no installer was started and the activity
        // stays open.
        assertNull(startedInstaller());
        assertFalse(app.activity.isFinishing());
    }

    /** The ACTION_VIEW intent the app started, among the activities started so far. */
    private static Intent startedInstaller() {
        Intent installer = null;
        // Each getNextStartedActivity call removes one intent from the queue, so this empties it
        // and returns the last ACTION_VIEW.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) installer = i;
        }
        return installer;
    }
}
