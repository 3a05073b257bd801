/*
 * Tests that each clock setting a user changes from the settings screens reaches the clock, is
 * kept in the database and is shown. A test opens DeviceSettingsActivity through settings(), then
 * usually BaseSettingsActivity through driver.open, which waits for the clock's full status. It
 * then touches a control and awaits the change both in the clock's own reply, read with
 * clockState, and in the stored user. The back helper then hands the sub screen's result to its
 * caller, so that the text the caller shows can be checked. The last test silences the clock to
 * check that its switches lock and send nothing.
 */
package com.syveria.ledwifiweather.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syveria.ledwifiweather.customview.SlipSwitch;
import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.entity.UserEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.DeviceSync;
import app.database.DeviceDao;
import app.database.UserDao;
import app.res.IdRes;
import app.res.ResIds;
import app.res.ResRegistry;
import britetec.parser.DataProvider;
import res.StringRes;

/**
 * A clock's settings as the user changes them from DeviceSettingsActivity: each reaches the
 * stand-in clock, is kept in the database and shows on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockSettingsTest {

    /**
     * A new driver and clock for each test, which stopClock removes afterwards.
     */
    private final ScreenDriver driver = new ScreenDriver();

    @After
    public void stopClock() {
        driver.stop();
    }

    /** The clock's settings, opened from its row on the main screen. */
    private DeviceSettingsActivity settings(String product) throws Exception {
        Main2Activity main = driver.launch(product, true);
        // Row 0 is the clock itself, not its sub device.
        return ScreenDriver.open(main, ScreenDriver.rows(main).getChildAt(0), DeviceSettingsActivity.class);
    }

    /** Byte of the stand-in clock's reply payload to a command (36: full status, 100: readings). */
    private int clockState(int command, int index) {
        // The reply is built in process without a network round trip. Its payload starts at byte
        // 6, so index 0 reads byte 6. The mask turns a signed byte such as -56 into 200 rather
        // than a negative int.
        return driver.clock.answer(DataProvider.buildCommandPacket(command, 0, new byte[]{0}))[6 + index] & 0xFF;
    }

    private UserEntity storedUser() {
        // The settings row stored for this clock, found by its MAC.
        return new UserDao().getUser(driver.clock.getAddress().getmBSSID());
    }

    /** A finger put down and lifted on a SlipSwitch, on its right (on) or left (off) half. */
    private static void slide(View slipSwitch, boolean on) {
        // One pixel inside the chosen edge: for a width of 100, x is 99 for on and 1 for off. Only
        // a down and an up at the same point are sent.
        float x = on ? slipSwitch.getWidth() - 1 : 1;
        slipSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        slipSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }

    /** The back key on a screen, and its result delivered to the screen that opened it. */
    private static void back(Activity screen, Activity caller) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Here the result is not passed back on its own, so receiveResult hands the caller the
        // result code and data that the back key left, as its onActivityResult would see them.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void renameRefusesAnEmptyNameThenSendsAndKeepsTheName() throws Exception {
        DeviceSettingsActivity settings = settings("8H06R");
        settings.findViewById(IdRes.nameRow).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(IdRes.nameEdit)).setText(" ");
        dialog.findViewById(IdRes.nameConfirm).performClick();
        assertEquals(settings.getString(StringRes.nameEmpty), ShadowToast.getTextOfLatestToast());
        // Read again from the dialog, which is still open after the refused name.
        EditText name = dialog.findViewById(IdRes.nameEdit);
        name.setText("Kitchen clock 16");
        // a full name, selected and typed over
        name.getText().replace(0, name.length(), "Study");
        dialog.findViewById(IdRes.nameConfirm).performClick();
        // The title is checked at once, while the clock and the database are awaited because they
        // change asynchronously.
        assertEquals("Study", ((TextView) settings.findViewById(IdRes.titleText)).getText());
        ScreenDriver.await(() -> "Study".equals(driver.clock.getName()));
        String mac = driver.clock.getAddress().getmBSSID();
        // Matches the stored device by MAC and name, so another device named Study would not
        // satisfy it.
        ScreenDriver.await(() -> new DeviceDao().getAllDevices().stream()
                .anyMatch(stored -> mac.equals(((BriteTecAddress) stored).getmBSSID()) && "Study".equals(((BriteTecAddress) stored).getName())));
    }

    @Test
    public void keySoundSwitchIsSentAndKept() throws Exception {
        BaseSettingsActivity base = driver.open(settings("8H06R"), IdRes.baseSettingsRow, BaseSettingsActivity.class);
        SlipSwitch keySound = base.findViewById(IdRes.key_sound_switch);
        slide(keySound, true);
        // Bit 0 of payload byte 0 holds key sound; the test waits for both the clock and the
        // stored user to show 1.
        ScreenDriver.await(() -> (clockState(36, 0) & 1) == 1 && storedUser().getKey_sound() == 1);
        // With its listener removed the switch still slides and calls none.
        keySound.setOnSwitchListener(null);
        slide(keySound, false);
        // The stored value stays 1 because the switch, with no listener, sent nothing.
        assertEquals(1, storedUser().getKey_sound());
    }

    @Test
    public void brightnessIsSentKeptAndShown() throws Exception {
        BaseSettingsActivity base = driver.open(settings("8H06R"), IdRes.baseSettingsRow, BaseSettingsActivity.class);
        BrightnessActivity brightness = driver.open(base, IdRes.edit_sync_btn, BrightnessActivity.class);
        brightness.findViewById(IdRes.radio60).performClick();
        // Payload byte 1 holds the brightness percentage, here 60.
        ScreenDriver.await(() -> clockState(36, 1) == 60 && storedUser().getBrightness() == 60);
        back(brightness, base);
        // After the result comes back, the base screen shows the value as a percentage.
        assertEquals("60%", ((TextView) base.findViewById(IdRes.brightness_text)).getText());
    }

    @Test
    public void durationIsSentKeptAndShown() throws Exception {
        BaseSettingsActivity base = driver.open(settings("8H09R"), IdRes.baseSettingsRow, BaseSettingsActivity.class);
        DurationActivity duration = driver.open(base, IdRes.tv_duration, DurationActivity.class);
        duration.findViewById(IdRes.duration60).performClick();
        // Payload byte 2 holds the duration, and the stored user keeps it as brightness_duration.
        ScreenDriver.await(() -> clockState(36, 2) == 60 && storedUser().getBrightness_duration() == 60);
        back(duration, base);
        assertEquals(base.getString(ResIds.duration60), ((TextView) base.findViewById(IdRes.duration_text)).getText());
    }

    @Test
    public void subDeviceChoiceIsSentAndShown() throws Exception {
        BaseSettingsActivity base = driver.open(settings("8H06R"), IdRes.baseSettingsRow, BaseSettingsActivity.class);
        OutsideActivity outside = driver.open(base, IdRes.subdevice_rl, OutsideActivity.class);
        ListView list = outside.findViewById(IdRes.subDeviceList);
        // A ListView here does not lay out its rows by itself; populateItems builds them so that
        // getChildAt(1) exists.
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(IdRes.radioButton).performClick();
        // Byte 7 of the readings payload, command 100, names the chosen sub device, which is
        // number 1.
        ScreenDriver.await(() -> clockState(100, 7) == 1);
        back(outside, base);
        // Shows the name and number that launch gave the sub device.
        assertEquals(base.getString(ResRegistry.subDeviceFormat, "Garden", "1"),
                ((TextView) base.findViewById(IdRes.subdevice_text)).getText());
    }

    @Test
    public void offlineSwitchesAreLockedAndSendNothing() throws Exception {
        BaseSettingsActivity base = driver.open(settings("8H06R"), IdRes.baseSettingsRow, BaseSettingsActivity.class);
        // From now on the clock gives no answer, so the app can find it offline.
        driver.clock.setSilent(true);
        View keySound = base.findViewById(IdRes.key_sound_switch);
        String locked = base.getString(ResIds.preventSwitchMessage);
        // Touching the off half of the switch, which is off, changes nothing until the clock is
        // found offline and the switch locked, which a toast tells.
        ScreenDriver.await(() -> {
            slide(keySound, false);
            return locked.equals(ShadowToast.getTextOfLatestToast());
        });
        int toasts = ShadowToast.shownToastCount();
        // Sliding toward on while locked shows the message again and changes nothing.
        slide(keySound, true);
        assertTrue(ShadowToast.shownToastCount() > toasts);
        // Neither the user held in memory nor the stored one has taken key sound 1.
        assertEquals(0, DeviceSync.getInstance().getUser().getKey_sound());
        assertEquals(0, storedUser().getKey_sound());
    }
}
