/*
 * Tests a clock's longer jobs end to end through its screens: firmware upgrade, sub device rename,
 * switch, deletion and addition, and deletion of the clock itself. Each test launches the main
 * screen through the shared driver, which serves the clock and adds it to the app. It then opens
 * the screens that rows and buttons start and clicks as a user would. Because the effects arrive
 * asynchronously, each test polls with ScreenDriver.await until the clock, the database or the
 * screen shows them, and stopClock takes the clock out of the app after every test.
 */
package com.syveria.ledwifiweather.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syveria.ledwifiweather.entity.BriteTecAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.core.AppSettings;
import app.core.DeviceListManager;
import app.core.FirmwareManager;
import app.database.DeviceDao;
import app.res.IdRes;
import app.res.ResIds;
import res.StringRes;

/** A clock's jobs through its screens against the stand-in: upgrade, sub devices, deletion. */
@RunWith(RobolectricTestRunner.class)
public class ClockJobsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own driver and its own
     * clock.
     */
    private final ScreenDriver driver = new ScreenDriver();

    @After
    public void stopClock() {
        // Runs after a failed test too, so the clock and its polling do not carry into the next
        // test.
        driver.stop();
    }

    private static void upgrade(DeviceSettingsActivity settings) {
        // The row's click must have shown the confirmation dialog by the time getLatestDialog
        // reads it.
        settings.findViewById(IdRes.upgradeRow).performClick();
        ShadowDialog.getLatestDialog().findViewById(IdRes.dialogConfirm).performClick();
    }

    @Test
    public void upgradeFailsWhenTheClockDropsTheLinkThenSucceedsOnceToTheCataloguesVersion() throws Exception {
        Main2Activity main = driver.launch("8H06R", true);
        // Points the app's TCP port at the clock before any upgrade starts; launch sets devicePort
        // but not deviceTcpPort.
        AppSettings.deviceTcpPort = driver.clock.getTcpPort();
        // Child 0 is the clock's own row; rows has already waited until both the clock row and its
        // sub device row are shown.
        DeviceSettingsActivity settings = ScreenDriver.open(main, ScreenDriver.rows(main).getChildAt(0), DeviceSettingsActivity.class);
        // The visible update icon is the precondition here; after a successful upgrade it must be
        // GONE.
        assertEquals(View.VISIBLE, settings.findViewById(IdRes.updateIcon).getVisibility());
        // With the link dropped, the first attempt has to end in the upgradeFailed toast before
        // the second attempt is made.
        driver.clock.setDropsUpgradeLink(true);
        upgrade(settings);
        ScreenDriver.await(() -> settings.getString(StringRes.upgradeFailed).equals(ShadowToast.getTextOfLatestToast()));

        driver.clock.setDropsUpgradeLink(false);
        // The count taken here lets the later check prove that the second attempt produced exactly
        // one toast, the success one.
        int toasts = ShadowToast.shownToastCount();
        upgrade(settings);
        BriteTecAddress device = DeviceListManager.getInstance().getCurrentDevice();
        TextView version = settings.findViewById(IdRes.versionText);
        // the clock's new version, seen on the next poll, ends the upgrade before the 500 ms after 100 %
        ScreenDriver.await(() -> FirmwareManager.getInstance().getVersionText(device).contentEquals(version.getText()));
        // Gives the looper a full second, past the 500 ms delay, so that a second toast from that
        // path would already have been shown if it were coming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(settings.getString(StringRes.upgradeSucceeded), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, settings.findViewById(IdRes.updateIcon).getVisibility());
    }

    @Test
    public void subDeviceRenamedSwitchedDeletedAndAdded() throws Exception {
        Main2Activity main = driver.launch("8H06R", true);
        // Child 1 is the sub device row that launch created as number 1, named "Garden".
        SubDeviceActivity sub = ScreenDriver.open(main, ScreenDriver.rows(main).getChildAt(1), SubDeviceActivity.class);
        sub.findViewById(IdRes.subDeviceRenameButton).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(IdRes.renameEdit)).setText("Porch");
        rename.findViewById(IdRes.renameConfirmButton).performClick();
        // The clock lists each sub device as its number, a space and its name, so the rename turns
        // "1 Garden" into "1 Porch".
        ScreenDriver.await(() -> driver.clock.getSubDevices().equals(Arrays.asList("1 Porch")));
        // The screen shows the name followed by the number in brackets.
        assertEquals("Porch(1)", ((TextView) sub.findViewById(IdRes.subDeviceNameText)).getText().toString());

        ScreenDriver.open(sub, sub.findViewById(IdRes.changeSubdeviceButton), ChangeSubdeviceActivity.class)
                .findViewById(IdRes.confirmButton).performClick();
        // Confirming on the change screen selects sub device 1 on the clock.
        ScreenDriver.await(() -> driver.clock.getSelectedSubDevice() == 1);

        // Reopened from the main screen because rows again waits until both rows are back.
        sub = ScreenDriver.open(main, ScreenDriver.rows(main).getChildAt(1), SubDeviceActivity.class);
        ScreenDriver.open(sub, sub.findViewById(IdRes.deleteDeviceButton), DeleteDeviceActivity.class)
                .findViewById(IdRes.deleteButton).performClick();
        ScreenDriver.await(() -> driver.clock.getSubDevices().isEmpty());

        // rows cannot be used here, since it waits for two rows; the list is found directly and
        // the test waits for the clock's row alone.
        RecyclerView rows = ScreenDriver.find(main.findViewById(IdRes.viewPager), RecyclerView.class);
        ScreenDriver.await(() -> rows.getChildCount() == 1);
        DeviceSettingsActivity settings = ScreenDriver.open(main, rows.getChildAt(0), DeviceSettingsActivity.class);
        ScreenDriver.open(settings, settings.findViewById(IdRes.subdeviceRow), AddSubdeviceActivity.class)
                .findViewById(IdRes.addSubdevice).performClick();
        // The added sub device takes number 1 with no name, hence the trailing space.
        ScreenDriver.await(() -> driver.clock.getSubDevices().equals(Arrays.asList("1 ")));
        // Fails after the 20 s timeout unless the main screen shows the clock and the new sub
        // device again.
        ScreenDriver.rows(main);
    }

    @Test
    public void switchingTheSubDeviceWithAnEmptyGroupTellsNotConnected() throws Exception {
        Main2Activity main = driver.launch("8H06R", true);
        SubDeviceActivity sub = ScreenDriver.open(main, ScreenDriver.rows(main).getChildAt(1), SubDeviceActivity.class);
        ChangeSubdeviceActivity change = ScreenDriver.open(sub, sub.findViewById(IdRes.changeSubdeviceButton), ChangeSubdeviceActivity.class);
        // An empty current group leaves the confirm button with no device to send to.
        DeviceListManager.getInstance().setCurrentGroup(new ArrayList<BriteTecAddress>());
        change.findViewById(IdRes.confirmButton).performClick();
        // The check runs without await, so the notConnected toast must be shown within the click.
        assertEquals(change.getString(ResIds.notConnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingTheClockEmptiesTheListsAndStopsPolling() throws Exception {
        Main2Activity main = driver.launch("8H06R", true);
        // The MAC is the key used to find the clock's row in the database.
        String mac = driver.clock.getAddress().getmBSSID();
        DeviceSettingsActivity settings = ScreenDriver.open(main, ScreenDriver.rows(main).getChildAt(0), DeviceSettingsActivity.class);
        // Proving the row exists first is what lets the later !stored show that the deletion
        // removed it.
        assertTrue(stored(mac));
        DeleteDeviceActivity delete = ScreenDriver.open(settings, settings.findViewById(IdRes.deleteRow), DeleteDeviceActivity.class);
        delete.findViewById(IdRes.deleteButton).performClick();
        // peekNextStartedActivity does not consume the intent, so started can still take it
        // afterwards.
        ScreenDriver.await(() -> shadowOf(delete).peekNextStartedActivity() != null && !stored(mac));
        assertTrue(DeviceListManager.getInstance().getGroups().isEmpty());
        Main2Activity emptyMain = ScreenDriver.started(delete, Main2Activity.class);
        assertEquals(View.VISIBLE, emptyMain.findViewById(IdRes.addIcon).getVisibility());
        // With no devices left, the main screen offers the add icon and hides the device
        // container.
        assertEquals(View.GONE, emptyMain.findViewById(IdRes.deviceContainer).getVisibility());

        // Real sleeps rather than looper time, because the clock counts the requests it actually
        // receives. The first second lets any request in flight land, and a count unchanged over
        // the next four seconds shows that polling has stopped.
        Thread.sleep(1000);
        int requests = driver.clock.getRequestCount();
        Thread.sleep(4000);
        assertEquals(requests, driver.clock.getRequestCount());
    }

    private static boolean stored(String mac) {
        // Scans every stored device for a matching MAC; the elements come back as Object and are
        // cast one at a time.
        for (Object device : new DeviceDao().getAllDevices()) {
            if (((BriteTecAddress) device).getmBSSID().equals(mac)) return true;
        }
        return false;
    }
}
