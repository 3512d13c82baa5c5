/*
 * Exercises the upgrade path. It covers the start-up check in NetHospitalMainActivity, the
 * download dialog and install intent, the MD5 check on a stored package, the offer repeated from
 * MoreActivity, partner-app checks through UpdateManager, and how Downloader handles its threads.
 * setUp calls StandIns.start, mounts external storage and sets up LoadActivity once; publish on
 * the upgrade catalogue then decides which version the checks find. await polls real time without
 * running the main looper, for work done on other threads.
 */
package com.calvidor.mhub.nethospital.lib.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.LoadActivity;
import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.upgrade.downloader.Downloader;
import com.calvidor.mhub.nethospital.lib.utils.MD5Util;
import com.calvidor.mhub.nethospital.more.MoreActivity;

import stubs.StandIns;
import stubs.upgrade.UpgradeCatalogue;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns standIns;
    private UpgradeCatalogue.Release release;

    /** Launch with an SD card: 20007 stores the stand-in servers' addresses. */
    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // LoadActivity is set up once per test, before any main activity is opened.
        StandIns.nextStartedActivity(Robolectric.buildActivity(LoadActivity.class).setup().get());
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Publishes main-app 2.1.1, a package of three 300 KB download blocks. */
    private void publishNewerMainApp() throws Exception {
        release = standIns.upgrade.publish(0, "2.1.1", "nethospital-2.1.1.apk", 700000);
        // More than 614400 bytes (2 × 300 × 1024) are required, so the download spans at least
        // three 300 KB blocks.
        assertTrue(release.bytes.length > 2 * 300 * 1024);
    }

    private static NetHospitalMainActivity openMain() {
        return Robolectric.buildActivity(NetHospitalMainActivity.class).setup().get();
    }

    private static String message(Dialog dialog) {
        // These dialogs use the layout's R.id.message view to show their text.
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    /** Waits without running the main looper. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for at most 15 seconds and returns either way; callers assert the
        // condition again, so a timeout fails the test.
        for (long end = System.currentTimeMillis() + 15000; !condition.call() && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
    }

    /** Presses the prompt's positive button; the download dialog shows at once, the install follows. */
    private File downloadToInstaller(Dialog prompt, Activity installer) {
        prompt.findViewById(R.id.btn_positiveButton).performClick();
        // The latest dialog right after the click is the download progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        Intent install = StandIns.nextStartedActivity(installer);
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        ProgressBar bar = (ProgressBar) progress.findViewById(R.id.pf_current_progress);
        // By the time the install intent appears, the bar reads 100, the text ends in "100%" and
        // the dialog is closed.
        assertEquals(100, bar.getProgress());
        assertEquals(app.getString(R.string.pf_downloading_upgrade_file) + "100%",
                ((TextView) progress.findViewById(R.id.pf_download_text)).getText().toString());
        assertFalse(progress.isShowing());
        File file = new File(install.getData().getPath());
        // The file named in the install intent must match the MD5 of the published release.
        assertEquals(release.md5, MD5Util.getMD5(file));
        return file;
    }

    @Test
    public void startUpCheckOffersNewerVersionAndDownloadsItInBlocksToTheInstaller() throws Exception {
        publishNewerMainApp();
        NetHospitalMainActivity main = openMain();
        Dialog prompt = StandIns.nextDialog(null);
        assertEquals(app.getString(R.string.pf_upgrade_dialog_message), message(prompt));
        downloadToInstaller(prompt, main);
        // The offered version is kept in a static field on the activity.
        assertEquals("2.1.1", NetHospitalMainActivity.NewVersion);
    }

    @Test
    public void startUpCheckWithoutNewerVersionPosts4098AndShowsNoDialog() throws Exception {
        openMain();
        // With nothing published, NOT_UPDATE_NETHOSPITAL must be posted to the static stHandler;
        // await does not run the looper, so the message stays queued for hasMessages to see.
        await(() -> NetHospitalMainActivity.stHandler.hasMessages(UpdateManager.NOT_UPDATE_NETHOSPITAL));
        assertTrue(NetHospitalMainActivity.stHandler.hasMessages(UpdateManager.NOT_UPDATE_NETHOSPITAL));
        // Running the queued message must not bring up any dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadedPackageWhoseMd5DoesNotMatchIsRefusedAndDeleted() throws Exception {
        publishNewerMainApp();
        NetHospitalMainActivity first = openMain();
        File file = downloadToInstaller(StandIns.nextDialog(null), first);
        RandomAccessFile corrupt = new RandomAccessFile(file, "rw");
        corrupt.seek(1000);
        // Flips every bit of the byte at offset 1000, so the stored package keeps its size but no
        // longer matches the release MD5.
        corrupt.write(~corrupt.read());
        corrupt.close();

        NetHospitalMainActivity main = openMain();
        // A second main activity finds the downloaded file and offers to install it.
        Dialog installPrompt = StandIns.nextDialog(ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.pf_downladed_dialog_message), message(installPrompt));
        installPrompt.findViewById(R.id.btn_positiveButton).performClick();
        // On accepting, the mismatching file is deleted, no installer starts, and the upgrade
        // download is offered again.
        assertFalse(file.exists());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.pf_upgrade_dialog_message), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void checkNewVersionInMoreDownloadsTheOfferedVersion() throws Exception {
        publishNewerMainApp();
        NetHospitalMainActivity main = openMain();
        Dialog prompt = StandIns.nextDialog(null);
        // Declining the start-up prompt must close it but leave the offered version for
        // MoreActivity to show.
        prompt.findViewById(R.id.btn_negativeButton).performClick();
        assertFalse(prompt.isShowing());

        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertEquals("最新版本：2.1.1",
                ((TextView) more.findViewById(R.id.more_page_item_twotext_context)).getText().toString());
        ((View) more.findViewById(R.id.more_page_item_twotext_title).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.pf_downlading_dialog_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        Intent install = StandIns.nextStartedActivity(main);
        assertNotNull(install);
        assertEquals(release.md5, MD5Util.getMD5(new File(install.getData().getPath())));
    }

    /** The health and doctor tabs' partner-app installs: UpdateManager for busCode 10 and 10000, as they call it. */
    @Test
    public void partnerAppsAreOfferedDownloadedCheckedAndInstalled() throws Exception {
        // Each entry holds the busCode for Init, the name, and the package name the downloaded APK
        // must report.
        String[][] partners = {{"10", "远程健康监护平台", "com.calvidor.mhub2"}, {"10000", "支付插件", "com.calvidor.mhub3"}};
        for (String[] partner : partners) {
            final List<Message> replies = new ArrayList<Message>();
            final Handler handler = recorder(replies);
            final UpdateManager manager = UpdateManager.getInstance(app);
            manager.Init(Integer.parseInt(partner[0]), partner[1], "1.0.0.1", 103);
            // onLoading runs on its own thread and replies through the main-looper handler, so the
            // test idles the looper until a reply arrives.
            new Thread(() -> manager.onLoading(handler)).start();
            StandIns.idleUntil(() -> !replies.isEmpty());
            assertEquals(UpdateManager.UPDATE_NETHOSPITAL, replies.get(0).what);
            UpgradeEntity entity = (UpgradeEntity) replies.get(0).obj;
            assertEquals("1.0.0.2", entity.getVersion());

            assertTrue(manager.download(entity, handler));
            // Waits until the most recent message has what 104 before calling updateSystem.
            StandIns.idleUntil(() -> replies.get(replies.size() - 1).what == 104);
            assertTrue(manager.updateSystem(entity));
            Intent install = shadowOf(app).getNextStartedActivity();
            // The package name read from the downloaded APK must be the partner's.
            assertEquals(partner[2], UpdateUtil.getApkPackageInfo(app, new File(install.getData().getPath())).packageName);
        }
    }

    /** The partner app busCode 10: a second check on the same manager and checker answers as the first. */
    @Test
    public void aSecondCheckOnTheSameManagerAnswersAgain() throws Exception {
        final List<Message> replies = new ArrayList<Message>();
        final Handler handler = recorder(replies);
        final UpdateManager manager = UpdateManager.getInstance(app);
        manager.Init(10, "远程健康监护平台", "1.0.0.1", 103);
        for (int checks = 1; checks <= 2; checks++) {
            final int answers = checks;
            // Each round waits for one more reply, so the second check on the same manager must
            // answer UPDATE_NETHOSPITAL again.
            new Thread(() -> manager.onLoading(handler)).start();
            StandIns.idleUntil(() -> replies.size() == answers);
            assertEquals(answers, replies.size());
            assertEquals(UpdateManager.UPDATE_NETHOSPITAL, replies.get(answers - 1).what);
        }
    }

    /** A download whose server cannot be reached gives way to one started again, and ends when stopped. */
    @Test
    public void anUnreachableDownloadGivesWayToANewOneAndEndsWhenStopped() throws Exception {
        // The server address names a free port, so no download from it can complete.
        Downloader downloader = new Downloader(app, "127.0.0.1:" + StandIns.freePort(), app.getCacheDir().getPath());
        UpgradeEntity entity = new UpgradeEntity();
        entity.setFilePath(new File(app.getCacheDir(), "partner.apk").getPath());
        entity.setGuid("partner");
        entity.setFileId("1");
        entity.setFileSize(1);
        Handler handler = new Handler(Looper.getMainLooper());
        assertTrue(downloader.download(entity, handler));
        // Half a second lets the first download's thread start before the second download is
        // requested.
        Thread.sleep(500);
        assertTrue(downloader.download(entity, handler));
        // Only one "Downloader Thread" may remain, so the first download must end rather than run
        // beside the new one.
        await(() -> downloadThreads() == 1);
        assertEquals(1, downloadThreads());
        // stop must end the remaining thread too.
        downloader.stop();
        await(() -> downloadThreads() == 0);
        assertEquals(0, downloadThreads());
    }

    /** A main-looper handler that keeps a copy of each message it gets in replies. */
    private static Handler recorder(final List<Message> replies) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message because the looper recycles the original once
                // handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        };
    }

    /**
     * Counts live threads by name across the whole JVM, so every thread named "Downloader Thread"
     * counts, not only this downloader's.
     */
    private static int downloadThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("Downloader Thread".equals(thread.getName())) {
                count++;
            }
        }
        return count;
    }
}
