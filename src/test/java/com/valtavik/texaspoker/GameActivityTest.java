/*
 * Starts GameActivity under Robolectric and checks how it starts, how it handles keys, how it
 * passes lifecycle calls on, how it delivers intent results and where it reads channels. Startup
 * depends on the AppConfig preference resource_app_version. When it is missing, a progress dialog
 * shows while a background thread copies the assets into the files directory. When it already
 * holds 1.0.0, the engine starts during setup. The engine start and the SDK calls are observed
 * through log lines under the Cocos2dxActivity, Downjoy and MobclickAgent tags, and launch is
 * public so that other tests can start the game the same way.
 */
package com.valtavik.texaspoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.valtavik.texaspoker.qjhd.downjoy.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private static SharedPreferences appConfig() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
    }

    private static boolean engineStarted() {
        return ShadowLog.getLogsForTag("Cocos2dxActivity").stream()
                .anyMatch(log -> log.msg.equals("engine started"));
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(log -> messages.add(log.msg));
        return messages;
    }

    private static boolean key(GameActivity activity, int keyCode) {
        // The return value tells whether the activity handled the key itself.
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** A later run: the resources of this version are in place. */
    public static ActivityController<GameActivity> launch() {
        // The stored value must match the manifest versionName, 1.0.0 as the first-launch test
        // shows, and commit writes it before onCreate reads it.
        appConfig().edit().putString("resource_app_version", "1.0.0").commit();
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    @Test
    public void firstLaunchCopiesResourcesThenStartsEngine() throws Exception {
        // No version is stored yet, so this is the first launch.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        assertFalse(engineStarted());

        // The copy thread stores the version, then sends the message that starts the engine.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls in real time, because the copy thread is not on the looper. The loop stops once
        // the version is stored and the main looper holds a scheduled task, or after ten seconds.
        while ((appConfig().getString("resource_app_version", null) == null
                || main.getNextScheduledTaskTime().isZero()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("1.0.0", appConfig().getString("resource_app_version", null));
        File files = activity.getFilesDir();
        assertEquals("placeholder game data: config\n",
                new String(Files.readAllBytes(new File(files, "data/config.txt").toPath())));
        assertTrue(new File(files, "data/cards.txt").isFile());
        assertTrue(new File(files, "res.dat").isFile());

        // The message is scheduled for a later time. The engine starts only after idleFor moves
        // the looper clock forward two seconds.
        assertFalse(engineStarted());
        main.idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
        assertTrue(engineStarted());
    }

    /** A full disk stands for a write error, so that prepareResource fails and the version is not stored. */
    @Test
    public void copyErrorsReachTheCaller() throws Exception {
        GameActivity activity = launch().get();
        File dir = new File(activity.getFilesDir(), "full");
        new File(dir, "data").mkdirs();
        Files.createSymbolicLink(new File(dir, "res.dat").toPath(), Paths.get("/dev/full"));
        Files.createSymbolicLink(new File(dir, "data/config.txt").toPath(), Paths.get("/dev/full"));

        // copyAssetFile throws the write error out to the caller.
        try {
            activity.copyAssetFile("res.dat", dir.getPath());
            fail();
        } catch (IOException expected) {
        }
        // copyAssetFolder is private, so it is called by reflection, and its IOException arrives
        // wrapped in InvocationTargetException.
        Method copyFolder = GameActivity.class.getDeclaredMethod("copyAssetFolder", String.class, String.class);
        copyFolder.setAccessible(true);
        try {
            // Copying res/data writes config.txt through the link that fails on write.
            copyFolder.invoke(activity, "res/data", dir + "/data");
            fail();
        } catch (InvocationTargetException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }
    }

    @Test
    public void laterLaunchStartsEngineAtOnce() {
        launch();
        // A later launch shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(engineStarted());
    }

    @Test
    public void lifecycleReachesDownjoyAndAnalytics() {
        ActivityController<GameActivity> controller = launch();
        controller.pause();
        // Setup runs create, start and resume, then the test pauses. Each SDK logs its calls in
        // that order, and analytics also logs updateOnlineConfig before onResume.
        assertEquals(List.of("resume", "pause"), logs("Downjoy"));
        assertEquals(List.of("updateOnlineConfig", "onResume", "onPause"), logs("MobclickAgent"));
    }

    @Test
    public void volumeKeysAdjustMusicAndOtherKeysGoToDefault() {
        GameActivity activity = launch().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting from a known volume of 5, each volume key moves the music stream by exactly one
        // step.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Keys other than volume and back return false, which leaves them to default handling.
        assertFalse(key(activity, KeyEvent.KEYCODE_A));
    }

    @Test
    public void backKeyAsksBeforeExit() {
        GameActivity activity = launch().get();

        // Back opens a confirmation dialog and returns true. No keeps the game running, and Yes
        // finishes the activity through LoginDownjoy.OnExit.
        assertTrue(key(activity, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getText(R.string.confirm_exit), shadowOf(dialog).getTitle());
        assertEquals(R.drawable.icon, shadowOf(dialog).getIconId());
        assertEquals(activity.getText(R.string.no),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        key(activity, KeyEvent.KEYCODE_BACK);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getText(R.string.yes),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requestedIntentResultReachesHandlerOnce() {
        GameActivity activity = launch().get();
        List<Integer> results = new ArrayList<>();
        Intent request = new Intent(Intent.ACTION_PICK);
        // The handler records requestCode * 100 + resultCode, so 107 means request code 1 and
        // result 7.
        activity.requestIntent(request, GameActivity.IntentRequestPhotoLibrary,
                (requestCode, resultCode, intent) -> results.add(requestCode * 100 + resultCode));

        assertEquals(request, shadowOf(activity).getNextStartedActivityForResult().intent);
        shadowOf(activity).receiveResult(request, 7, null);
        // The second result for the same request is ignored, so the handler runs only once.
        shadowOf(activity).receiveResult(request, 7, null);
        assertEquals(List.of(107), results);
    }

    @Test
    public void channelsComeFromManifestMetaData() {
        launch();
        // These values come from the meta-data in the manifest.
        assertEquals("qjhd", GameActivity.getUMengChanel());
        assertEquals(61, GameActivity.getGameChanel());
        assertEquals(62, GameActivity.getLoginChanel());
    }
}
