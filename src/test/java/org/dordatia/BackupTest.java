package org.dordatia;

import android.app.AlertDialog;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Context;
import android.os.Environment;
import android.preference.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowBackupManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backups from the other settings screen, the automatic ones, the first start and the agent. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    Context app;

    @Before
    public void setUp() {
        app = TestApp.reset();
    }

    static OtherSettingsScreen openOtherSettings() {
        TestApp.startMain();
        return Robolectric.buildActivity(OtherSettingsScreen.class).setup().get();
    }

    static void click(OtherSettingsScreen settings, String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** Restore: picks the newest permanent backup in the list of backup files. */
    static void restoreNewestPermanent(OtherSettingsScreen settings) {
        click(settings, "restoreBackup");
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int newest = -1;
        for (int i = 0; i < list.getItems().length; i++) {
            String name = list.getItems()[i].toString();
            if (name.startsWith("backup_log-") && (newest < 0 || name.compareTo(list.getItems()[newest].toString()) > 0)) {
                newest = i;
            }
        }
        assertTrue(Arrays.toString(list.getItems()), newest >= 0);
        list.clickOnItem(newest);
    }

    static List<String> entries() {
        List<String> entries = new ArrayList<String>();
        for (DrinkLogEntry e : AppCore.instance.drinkLog.getEntrySet()) {
            entries.add(e.name + "@" + e.getDate().getTime());
        }
        return entries;
    }

    @Test
    public void backupNowThenRestoreOverAClearedLogGivesTheSameEntries() {
        TestApp.logDrink("Beer", 500, 5, 120);
        TestApp.logDrink("Wine", 200, 12, 60);
        TestApp.logDrink("Gin", 40, 40, 10);
        List<String> logged = entries();
        OtherSettingsScreen settings = openOtherSettings();
        ShadowBackupManager backupManager = Shadow.extract(new BackupManager(app));
        int asked = backupManager.getDataChangedCount();
        click(settings, "backupNow");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Backup saved to "));
        assertTrue(AppCore.getBackupFile().exists());
        assertEquals(asked + 1, backupManager.getDataChangedCount());

        AppCore.instance.drinkLog.clear();
        AppCore.instance.saveDrinkLog();
        restoreNewestPermanent(settings);
        assertEquals(logged, entries());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Restored 3 log entries from "));
    }

    @Test
    public void mergeAddsOnlyMissingEntriesAndReplaceGivesTheBackup() {
        DrinkLogEntry beer = TestApp.logDrink("Beer", 500, 5, 120);
        TestApp.logDrink("Wine", 200, 12, 60);
        OtherSettingsScreen settings = openOtherSettings();
        click(settings, "backupNow");
        List<String> backedUp = entries();
        AppCore.instance.drinkLog.removeEntry(beer);
        TestApp.logDrink("Gin", 40, 40, 10);

        restoreNewestPermanent(settings);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, entries().size());
        assertTrue(entries().containsAll(backedUp));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Merged 1 log entry from "));

        restoreNewestPermanent(settings);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(backedUp, entries());
    }

    @Test
    public void corruptLogFileLoadsTheDailyBackupLog() throws Exception {
        TestApp.logDrink("Beer", 500, 5, 120); // the day's first save writes backup_log
        List<String> backedUp = entries();
        TestApp.logDrink("Wine", 200, 12, 60);
        Files.write(app.getFileStreamPath("dordatia_drink_log").toPath(), "not a log".getBytes());
        AppCore.instance.drinkLog.clear();

        TestApp.startMain();
        assertEquals(backedUp, entries());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Could not load the drink log. The backup from "));
    }

    @Test
    public void withoutStorageBackupNowAndRestoreShowTheirMessages() throws Exception {
        OtherSettingsScreen settings = openOtherSettings();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(settings, "backupNow");
        assertEquals("Could not save the backup.", ShadowToast.getTextOfLatestToast());
        click(settings, "restoreBackup");
        assertEquals("Could not read backups: storage is not available.", ShadowToast.getTextOfLatestToast());

        // a backup folder that cannot be listed (a file stands in its place)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = AppCore.getBackupDirectory();
        for (File file : dir.listFiles()) {
            file.delete();
        }
        assertTrue(dir.delete() && dir.createNewFile());
        click(settings, "restoreBackup");
        assertEquals("No backup files found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStartOnANewPhoneLoadsTheFullBackupFile() {
        TestApp.logDrink("Beer", 500, 5, 120);
        TestApp.logDrink("Wine", 200, 12, 60);
        Settings2.trackCosts = true;
        AppCore.instance.savePreferences();
        click(openOtherSettings(), "backupNow");
        List<String> backedUp = entries();

        // a new phone: no log, no settings, the disclaimer not accepted; the backup folder stays
        app.deleteFile("dordatia_drink_log");
        app.getSharedPreferences("dordatia_settings", Context.MODE_PRIVATE).edit().clear().commit();
        AppCore.instance.drinkLog.clear();
        AppCore.instance.activityContext = null;

        TestApp.startMain();
        assertEquals(backedUp, entries());
        assertTrue(Settings2.trackCosts);
        assertTrue(Settings2.disclaimerAccepted);
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupAgentSendsTheFullBackupAndRestoresItUnlessTheLocalFileIsNewer() throws Exception {
        assertEquals(DordatiaBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        TestApp.logDrink("Beer", 500, 5, 120); // writes the full backup file
        File file = AppCore.getBackupFile();
        byte[] backup = Files.readAllBytes(file.toPath());
        DordatiaBackupAgent agent = BackupAgentController.of(new DordatiaBackupAgent()).create().get();
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        agent.onBackup(null, out, null);
        List<BackupDataEntity> sent = ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities();

        file.delete();
        agent.onRestore(input(sent), 1, null);
        assertArrayEquals(backup, Files.readAllBytes(file.toPath()));

        Files.write(file.toPath(), new byte[] {1});
        file.setLastModified(System.currentTimeMillis() + 60000);
        agent.onRestore(input(sent), 1, null);
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(file.toPath()));
    }

    static android.app.backup.BackupDataInput input(List<BackupDataEntity> entities) {
        BackupDataInputBuilder builder = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity entity : entities) {
            builder.addEntity(entity);
        }
        return builder.build();
    }
}
