/*
 * Drives settings, the PIN lock and the paper size choice through their screens under Robolectric,
 * and checks each outcome on screen and in a new AppSettings read from storage. click() presses a
 * view and returns the explicit intent it started. type() appends digits one at a time to the lock
 * screen. pinEntry() opens the lock screen, types and passes its result code back with
 * receiveResult, because Robolectric does not deliver results. Each test starts from
 * AppGlobals.init with no tree and no lock.
 */
package com.ellatia.mainscanner.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.activity.fm.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import app.data.AppGlobals;
import app.settings.premium.paper.PaperSizeAdapter;
import docscan.app.main.data.model.AppSettings;

/**
 * Settings, app lock and paper size, run from the screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    Application app;

    @Before
    public void resetState() {
        AppGlobals.rootNode = null;
        // Static flag: a lock left over from an earlier test would send every screen to the lock
        // screen.
        AppGlobals.appLocked = false;
        app = RuntimeEnvironment.getApplication();
        AppGlobals.init(app);
    }

    static Intent click(Activity activity, int id, Class<?> expected) {
        activity.findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void type(AppLockActivity lock, String digits) {
        EditText typer = lock.findViewById(R.id.editText_typer);
        // Appending one digit at a time gives the lock screen one text change per digit, as typing
        // would.
        for (char digit : digits.toCharArray()) typer.append(String.valueOf(digit));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // opens the lock screen from a settings entry, types the PINs and hands its result back
    static ActivityController<AppLockActivity> pinEntry(SettingsActivity settings, int entry, String... pins) {
        Intent intent = click(settings, entry, AppLockActivity.class);
        ActivityController<AppLockActivity> lock = Robolectric.buildActivity(AppLockActivity.class, intent).setup();
        for (String pin : pins) type(lock.get(), pin);
        // Only the result code goes back; no data intent is passed.
        shadowOf(settings).receiveResult(intent, shadowOf(lock.get()).getResultCode(), null);
        return lock;
    }

    static void premiumByTest() {
        AppGlobals.settings.setPremium(true);
        // One day ahead; without a future expiry setPremium does not make isPremium true.
        AppGlobals.settings.setExpirationDate(new Date(System.currentTimeMillis() + 86400000L));
    }

    @Test
    public void settingsMenuOpensEachEntry() {
        Intent launch = new Intent(app, MainActivity.class).putExtra("app_launch_sub_state", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        shadowOf(main).clickMenuItem(R.id.menuItem_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // With nothing stored, the paper size shows A4.
        assertEquals("A4, 210 x 297 mm", text(settings, R.id.textView_paper_size_value));
        // The lock screen gets its mode in EXTRA_KEY_EVENT: the set entry passes 1 and the disable
        // entry passes -1.
        assertEquals(1, click(settings, R.id.textView_set_pin, AppLockActivity.class).getIntExtra(Intent.EXTRA_KEY_EVENT, 0));
        assertEquals(-1, click(settings, R.id.textView_disable_pin, AppLockActivity.class).getIntExtra(Intent.EXTRA_KEY_EVENT, 0));
        click(settings, R.id.layout_paper_size, PaperSizeChangeActivity.class);
        click(settings, R.id.textView_premium, PremiumActivity.class);
    }

    @Test
    public void settingAPinNeedsPremiumAndDisablingItNeedsThePin() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        pinEntry(settings, R.id.textView_set_pin, "1234");
        // Without premium the lock screen shows this toast and stores no PIN.
        assertEquals(app.getString(R.string.app_lock_unable_apply_lock), ShadowToast.getTextOfLatestToast());
        assertFalse(new AppSettings(app).isLockSet());

        premiumByTest();
        pinEntry(settings, R.id.textView_set_pin, "1234");
        assertTrue(new AppSettings(app).checkPin("1234"));

        AppLockActivity lock = pinEntry(settings, R.id.textView_disable_pin, "5678").get();
        // One wrong PIN shows the count 1 and leaves the lock set.
        assertEquals("1 " + app.getString(R.string.app_lock_incorrect_pass_messsage),
                text(lock, R.id.textView_unsuccess_message));
        assertTrue(AppGlobals.settings.isLockSet());
        pinEntry(settings, R.id.textView_disable_pin, "1234");
        assertFalse(new AppSettings(app).isLockSet());
    }

    @Test
    public void lockScreenAfterBackgroundCountsWrongPinsAndUnlocks() throws Exception {
        premiumByTest();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Setting the PIN does not lock the app at once; closing the lock screen leaves appLocked
        // false.
        pinEntry(settings.get(), R.id.textView_set_pin, "1234").pause().stop().destroy();
        assertFalse(AppGlobals.appLocked);

        settings.pause().stop();
        // Stopping the settings screen, as when the app goes to the background, sets the lock.
        assertTrue(AppGlobals.appLocked);
        settings.restart();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), intent.getComponent().getClassName());
        // On restart the lock screen opens with mode 0.
        assertEquals(0, intent.getIntExtra(Intent.EXTRA_KEY_EVENT, -9));

        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, intent).setup().get();
        type(lock, "9999");
        type(lock, "1111");
        // Two wrong PINs make the count 2, and the digit boxes are cleared for the next try.
        assertEquals("2 " + app.getString(R.string.app_lock_incorrect_pass_messsage),
                text(lock, R.id.textView_unsuccess_message));
        assertEquals(app.getString(R.string.general_pin_digit_empty), text(lock, R.id.textView_digit4));
        assertTrue(AppGlobals.appLocked);

        type(lock, "1234");
        assertFalse(AppGlobals.appLocked);
        assertEquals(app.getString(R.string.app_lock_unlocked), text(lock, R.id.textView_unsuccess_message));
        // A digit more while the screen closes
        type(lock, "4");
        // Polls up to 100 times 20 ms, 2 seconds in all, for the lock screen to finish after the
        // extra digit.
        for (int i = 0; i < 100 && !lock.isFinishing(); i++) Thread.sleep(20);
        assertTrue(lock.isFinishing());
    }

    static View cell(PaperSizeChangeActivity screen, int position) {
        // Idling lays out the list and binds its holders, so the position lookup finds a view.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) screen.findViewById(R.id.recyclerView_paper_sizes))
                .findViewHolderForAdapterPosition(position).itemView;
    }

    static int marker(PaperSizeChangeActivity screen, int position) {
        return cell(screen, position).findViewById(R.id.imageView_selector).getVisibility();
    }

    @Test
    public void paperSizeListMarksTheStoredSizeAndStoresAClick() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Intent intent = click(settings, R.id.layout_paper_size, PaperSizeChangeActivity.class);
        PaperSizeChangeActivity screen = Robolectric.buildActivity(PaperSizeChangeActivity.class, intent).setup().get();
        // Position 1 is the stored A4 size and is marked, while position 3 is not.
        assertEquals(View.VISIBLE, marker(screen, 1));
        assertEquals(View.INVISIBLE, marker(screen, 3));
        // A holder that showed the stored size loses its highlight when recycled for another size
        PaperSizeAdapter.PaperSizeViewHolder holder =
                screen.adapter.onCreateViewHolder(screen.findViewById(R.id.recyclerView_paper_sizes), 0);
        // Binding the same holder first to the marked size and then to another one shows that the
        // highlight is cleared when the holder is reused.
        screen.adapter.onBindViewHolder(holder, 1);
        screen.adapter.onBindViewHolder(holder, 3);
        assertNull(holder.strokeLayout.getBackground());

        // A click stores the size and finishes the screen, and the returned result makes settings
        // show Letter.
        cell(screen, 3).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(settings).receiveResult(intent, shadowOf(screen).getResultCode(), null);
        assertEquals("Letter, 216 x 279 mm", text(settings, R.id.textView_paper_size_value));

        // A new AppSettings read from storage shows the choice was saved, so a new screen marks
        // position 3.
        AppGlobals.settings = new AppSettings(app);
        screen = Robolectric.buildActivity(PaperSizeChangeActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, marker(screen, 3));
        assertEquals(View.INVISIBLE, marker(screen, 1));
    }
}
