/*
 * Robolectric tests drive two installer activities, MainActivity and OTHER_SCREEN, through their
 * dialogs. They then check what ends up in files, shared preferences, toasts and started intents.
 * runToInstall is the shared path: it builds the activity, accepts the permission notice unless
 * "show_permissions_info" is already set, clicks a choice button, then drains the paused AsyncTask
 * executor and the main looper, so background work and its UI follow-up finish before any
 * assertion. The positive choice extracts the modded package file; the negative one restores save
 * data, extracts the other package file and opens the system installer. setUp and tearDown both
 * delete the /data/data folders the restore writes, so tests start from the same empty state.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    /** The program as the original installer's package, com.androeed.installer. */
    public static class AndroeedProgram extends MainActivity {
        /**
         * Only the reported package name changes here; androeedInstallerRestoresToExternalObb
         * shows that under this name obb data goes to external Android/obb instead of getObbDir.
         */
        @Override
        public String getPackageName() {
            return "com.androeed.installer";
        }
    }

    /** The other version's screen as the original installer's package. */
    public static class AndroeedOtherScreen extends com.selrenia.savetogameextractor.MainActivity {
        @Override
        public String getPackageName() {
            return "com.androeed.installer";
        }
    }

    /**
     * Second activity class with the same dialog flow, but its fixtures end in "bin" and it marks
     * a finished restore with the "notfirst" pref.
     */
    private static final Class<? extends Activity> OTHER_SCREEN = com.selrenia.savetogameextractor.MainActivity.class;
    /**
     * Absolute folders the restore writes save files into; they are not under the app's files dir,
     * so tearDown must delete them explicitly.
     */
    private static final File OWN_DATA = new File("/data/data/com.example.myapplication");
    private static final File ANDROEED_DATA = new File("/data/data/com.androeed.installer");
    private final Application app = RuntimeEnvironment.getApplication();
    private final File external = Environment.getExternalStorageDirectory();
    /**
     * Queues AsyncTask work until runAll, so each test decides when the background extraction and
     * restore actually run.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() throws IOException {
        // Without this override the tasks would not land in executor and runAll would find nothing
        // to run.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Registers the directory with ShadowEnvironment so the activities treat it as external
        // storage for Android/data and Android/obb writes.
        ShadowEnvironment.addExternalDir(external.getAbsolutePath());
        // Clears leftovers from an earlier failed run, since tearDown may not have completed then.
        tearDown();
    }

    @After
    public void tearDown() throws IOException {
        // OWN_DATA may be a plain file (see brokenRestoreStepIsLoggedAndRestGoesOn); Files.walk
        // also yields a lone file, so that case is deleted too.
        for (File dir : new File[] {OWN_DATA, ANDROEED_DATA})
            if (dir.exists())
                try (Stream<File> files = Files.walk(dir.toPath()).map(p -> p.toFile())) {
                    // Reverse path order puts children before their parent, because File.delete
                    // fails on a non-empty directory.
                    files.sorted(Comparator.reverseOrder()).forEach(File::delete);
                }
    }

    /**
     * Tests read the same "savegame" file the activities write, so they see the keys the
     * activities set.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("savegame", Context.MODE_PRIVATE);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Throws if no dialog has been shown, which makes a missing dialog fail the test.
     */
    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Idling runs the click handler and anything it posted, such as the next dialog or the
        // task start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen, passes the notice if it shows, picks a version and lets the task finish. */
    private Activity runToInstall(Class<? extends Activity> screen, int choice) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // While the pref is unset the notice is the top dialog; accepting it sets the pref and
        // shows the choice dialog.
        if (!prefs().getBoolean("show_permissions_info", false))
            click(AlertDialog.BUTTON_POSITIVE);
        // BUTTON_POSITIVE picks the modded file; BUTTON_NEGATIVE restores data and extracts the
        // other file.
        click(choice);
        executor.runAll();
        // Runs after runAll so the task's main-thread completion (toasts, intents, finish) has
        // been posted and can execute.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String read(File file) throws IOException {
        // Decodes with the platform default charset; the fixtures compared here are plain ASCII.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private String extractedApk() throws IOException {
        return read(new File(app.getFilesDir(), "install.apk"));
    }

    private void assertInstallerOpened(Activity activity, String apk) throws IOException {
        assertEquals(apk, extractedApk());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // staged in private storage, where no other app can swap it before the installer reads it
        assertEquals(Uri.fromFile(new File(app.getFilesDir(), "install.apk")), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The activity finishes only after successfully handing the file to the installer.
        assertTrue(activity.isFinishing());
    }

    private void assertPermissionNoticeOnce(Class<? extends Activity> screen) {
        Robolectric.buildActivity(screen).setup();
        System.out.println(screen.getName() + ": " + message());
        assertTrue(message().contains("storage access"));
        // The key must be absent, not merely false, until the notice is accepted.
        assertFalse(prefs().contains("show_permissions_info"));

        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("show_permissions_info", false));
        assertEquals(app.getString(R.string.choose_message), message());

        Robolectric.buildActivity(screen).setup();
        assertEquals(app.getString(R.string.choose_message), message());
        // Three dialogs: the notice, the choice after accepting it, and the choice on the second
        // start; showing the notice again would make four.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void programShowsPermissionNoticeOnce() {
        assertPermissionNoticeOnce(MainActivity.class);
    }

    @Test
    public void programModChoiceExtractsModdedApk() throws IOException {
        runToInstall(MainActivity.class, AlertDialog.BUTTON_POSITIVE);
        assertEquals("modded apk!", extractedApk());
    }

    @Test
    public void programRestoresDataAndSetsPref() throws IOException {
        Activity activity = runToInstall(MainActivity.class, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("save\n", read(new File(OWN_DATA, "files/save.txt")));
        assertEquals("obb\n", read(new File(activity.getObbDir(), "main.obb")));
        assertEquals("ext\n", read(new File(external, "Android/data/com.belrelio.blocky_roads/files/ext.txt")));
        // The restore is marked by a key built as the game package name plus "_56", which matches
        // the versionCode checked at startup.
        assertTrue(prefs().getBoolean("com.belrelio.blocky_roads_56", false));
    }

    @Test
    public void programExtractsOriginalApkAndOpensInstaller() throws IOException {
        Activity activity = runToInstall(MainActivity.class, AlertDialog.BUTTON_NEGATIVE);
        assertInstallerOpened(activity, "original apk");
        assertEquals(app.getString(R.string.install_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Registers the game with the shadow PackageManager so the startup check can read its
     * versionCode.
     */
    private void installGame(int versionCode) {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.belrelio.blocky_roads";
        game.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(game);
    }

    @Test
    public void programAsksToBeRemovedOnceGameIsInstalled() {
        // With the restore marked and version 56 installed, startup skips the dialogs, toasts and
        // asks to uninstall this app.
        prefs().edit().putBoolean("com.belrelio.blocky_roads_56", true).apply();
        installGame(56);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.delete_installer), ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals(Uri.parse("package:com.example.myapplication"), intent.getData());
        assertTrue(activity.isFinishing());
    }

    /**
     * Neither condition alone triggers removal: version 55 with the pref set, then version 56 with
     * the prefs cleared.
     */
    @Test
    public void programAsksNoRemovalForOtherVersionOrUnsetPref() {
        installGame(55);
        prefs().edit().putBoolean("com.belrelio.blocky_roads_56", true).apply();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        installGame(56);
        prefs().edit().clear().apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /**
     * A leftover obb file must be gone after the restore, so the obb folder is emptied rather than
     * merged.
     */
    @Test
    public void obbFolderIsEmptiedBeforeRestore() throws IOException {
        File stale = new File(app.getObbDir(), "stale.obb");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        runToInstall(MainActivity.class, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(stale.exists());
        assertTrue(new File(app.getObbDir(), "main.obb").exists());
    }

    /**
     * Failure of one restore step must not stop the later steps, the extraction or the pref write.
     */
    @Test
    public void brokenRestoreStepIsLoggedAndRestGoesOn() throws IOException {
        OWN_DATA.getParentFile().mkdirs();
        OWN_DATA.createNewFile(); // a file where the save folder goes: zdata can't be restored
        runToInstall(MainActivity.class, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(app.getObbDir(), "main.obb").exists());
        assertTrue(new File(external, "Android/data/com.belrelio.blocky_roads/files/ext.txt").exists());
        assertEquals("original apk", extractedApk());
        assertTrue(prefs().getBoolean("com.belrelio.blocky_roads_56", false));
    }

    @Test
    public void noInstallerToOpenIsToldAndScreenStays() {
        // Makes startActivity throw when nothing resolves the intent; with no installer
        // registered, the view intent fails.
        shadowOf(app).checkActivities(true);
        Activity activity = runToInstall(MainActivity.class, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.install_failed), ShadowToast.getTextOfLatestToast());
        // On failure the activity stays open instead of finishing.
        assertFalse(activity.isFinishing());

        activity = runToInstall(OTHER_SCREEN, AlertDialog.BUTTON_NEGATIVE);
        // the other screen toasts the failure's message, which Robolectric makes the intent's action
        assertEquals(Intent.ACTION_VIEW, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedExtractionIsToldAndInstallerNotOpened() {
        // With a folder at the target path the file can't be written, so extraction fails before
        // any intent is sent.
        new File(app.getFilesDir(), "install.apk").mkdirs(); // a folder where the APK goes: it can't be written
        Activity activity = runToInstall(MainActivity.class, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.extract_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        activity = runToInstall(OTHER_SCREEN, AlertDialog.BUTTON_NEGATIVE);
        // OTHER_SCREEN toasts this fixed text instead of the extract_failed string resource.
        assertEquals("Can't extract apk", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void androeedInstallerRestoresToExternalObb() throws IOException {
        runToInstall(AndroeedProgram.class, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.delete_installer)));
        assertEquals("obb\n", read(new File(external, "Android/obb/com.belrelio.blocky_roads/main.obb")));

        runToInstall(AndroeedOtherScreen.class, AlertDialog.BUTTON_NEGATIVE);
        // Under the overridden name the second activity also writes obb under external
        // Android/obb, and neither /data/data folder is created.
        assertEquals("obbbin\n", read(new File(external, "Android/obb/com.ovilex.taxisim2016/main.obb")));
        assertFalse(OWN_DATA.exists());
        assertFalse(ANDROEED_DATA.exists());
    }

    @Test
    public void otherScreenShowsPermissionNoticeOnce() {
        assertPermissionNoticeOnce(OTHER_SCREEN);
    }

    @Test
    public void otherScreenModChoiceExtractsModdedBin() throws IOException {
        runToInstall(OTHER_SCREEN, AlertDialog.BUTTON_POSITIVE);
        assertEquals("modded bin!", extractedApk());
    }

    @Test
    public void otherScreenRestoresOnce() throws IOException {
        Activity activity = runToInstall(OTHER_SCREEN, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("obbbin\n", read(new File(activity.getObbDir(), "main.obb")));
        assertEquals("save\n", read(new File(OWN_DATA, "files/save.txt")));
        assertEquals("ext\n", read(new File(external, "Android/data/com.ovilex.taxisim2016/files/ext.txt")));
        // "notfirst" set to true is what lets a later start skip the restore.
        assertTrue(prefs().getBoolean("notfirst", false));
    }

    @Test
    public void otherScreenSecondStartSkipsRestoreButExtracts() throws IOException {
        // Presetting both prefs skips the notice and the restore; only extraction is expected to
        // happen.
        prefs().edit().putBoolean("show_permissions_info", true).putBoolean("notfirst", true).apply();
        runToInstall(OTHER_SCREEN, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(OWN_DATA.exists());
        assertFalse(new File(external, "Android/data/com.ovilex.taxisim2016").exists());
        assertEquals("original bin", extractedApk());
    }

    @Test
    public void otherScreenExtractsOriginalBinAndOpensInstaller() throws IOException {
        Activity activity = runToInstall(OTHER_SCREEN, AlertDialog.BUTTON_NEGATIVE);
        assertInstallerOpened(activity, "original bin");
    }

    @Test
    public void otherScreenHandlesSettingsItem() {
        Activity activity = Robolectric.buildActivity(OTHER_SCREEN).setup().get();
        // Returns true only if the activity reports the settings menu item as handled.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_settings, 0));
    }
}
