/*
 * Drives MainActivity and the screens it opens under Robolectric. Each test starts the activity
 * through start(), clicks its views and checks texts, visibility, dialogs and the intents it
 * starts. nextStarted pops intents one at a time, so the order of clicks and checks must match the
 * order of starts. Cameras come from Host.addCameras. Static app state such as App.isPremium is
 * set before the activity that reads it is built.
 */
package com.nornezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.nornezo.App;
import com.nornezo.Host;
import com.nornezo.camera.CameraConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import nornezo.live.video.stream.youtube.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        // Every test gets a new TestApp that resets Host, so the cameras have to be added again
        // before each test.
        Host.addCameras();
    }

    private MainActivity start() {
        // setup() runs the activity through create, start and resume; idling the main looper then
        // runs the work it posted, such as dialogs and spinner callbacks.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Intent nextStarted(android.app.Activity a) {
        // Each call pops one started intent and returns null when none is left, so a check
        // consumes the intent it reads.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void clickNavigation(Toolbar toolbar) {
        // Clicks every ImageButton among the toolbar's direct children, which is how these tests
        // press the navigation icon before checking that the screen finishes.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
    }

    // The main screen starts with its account state, buttons and spinners; writes its PNG
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsMainScreen() throws Exception {
        MainActivity a = start();
        View root = a.getWindow().getDecorView();
        assertEquals("Not signed in", text(root, R.id.main_account_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_golive_button).getVisibility());
        // The back spinner lists two sizes for the cameras that setUp adds.
        assertEquals(2, ((Spinner) a.findViewById(R.id.main_back_spinner)).getCount());
        // A normal start shows no dialog at all.
        assertNull(Host.dialogText(a));

        // NATIVE graphics mode makes draw produce real pixels; the bitmap takes the decor view's
        // size after layout.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // Creates the output folder if it is missing; if that fails, the stream below throws.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // No Camera2 camera gives the API notice; a pending verification its notice, once
    @Test
    public void startupChecks() throws Exception {
        // The reset drops the cameras that setUp added; removing ids "0" and "1" then leaves no
        // Camera2 device.
        Host.reset();
        android.hardware.camera2.CameraManager m = (android.hardware.camera2.CameraManager) App.context.getSystemService(android.content.Context.CAMERA_SERVICE);
        shadowOf(m).removeCamera("0");
        shadowOf(m).removeCamera("1");
        assertEquals("This device does not support Camera2 API", Host.dialogText(start()));

        // The second start has its cameras back, so only the verification notice can appear.
        Host.reset();
        Host.addCameras();
        App.verificationPending = true;
        MainActivity a = start();
        assertTrue(Host.dialogText(a).startsWith("YouTube requires your account to be verified"));
        // Showing the notice clears the flag, so the next start does not show it again.
        assertFalse(App.verificationPending);
    }

    // The side menu lists its entries by premium and DashCam state, runs one and closes
    @Test
    public void sideMenu() {
        MainActivity a = start();
        a.findViewById(R.id.main_menu_button).performClick();
        ListView list = (ListView) a.findViewById(R.id.main_panel_list);
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_panel_shade).getVisibility());
        // A free user sees five entries, with the premium upgrade first.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Premium upgrade", ((MenuEntry) list.getAdapter().getItem(0)).title);

        // For a free user, entry 4 opens About.
        shadowOf(list).performItemClick(4);
        assertEquals(AboutActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        // Running an entry also closes the panel.
        assertEquals(View.GONE, a.findViewById(R.id.main_panel_shade).getVisibility());

        a.findViewById(R.id.main_menu_button).performClick();
        shadowOf(list).performItemClick(0);
        assertEquals(BuyActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // a menu left open is open again when the main screen starts
        a.findViewById(R.id.main_menu_button).performClick();
        // The new activity reads the open state the old one left and shows the panel again.
        MainActivity restarted = start();
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.main_panel_shade).getVisibility());
        restarted.findViewById(R.id.main_panel_close).performClick();
        assertEquals(View.GONE, restarted.findViewById(R.id.main_panel_shade).getVisibility());

        // Premium, together with a resolvable DashCam launcher, keeps the count at five but makes
        // the last entry the DashCam launcher instead of About.
        App.isPremium = true;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(a.getString(R.string.dashcam_package));
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = launch.getPackage();
        info.activityInfo.name = "Main";
        // Registering the resolve info makes the launch intent resolvable, so the menu sees the
        // DashCam app as installed.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(launch, info);
        a.findViewById(R.id.main_menu_button).performClick();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("SelfStart DashCam", ((MenuEntry) list.getAdapter().getItem(4)).title);
        shadowOf(list).performItemClick(4);
        assertEquals(launch.getPackage(), nextStarted(a).getComponent().getPackageName());
    }

    // Each spinner lists its camera's sizes and stores the choice
    @Test
    public void resolutionSpinners() {
        MainActivity a = start();
        Spinner front = (Spinner) a.findViewById(R.id.main_front_spinner);
        // The front spinner shows the first size, 1280x720, by default.
        assertEquals("1280x720", front.getSelectedItem());
        front.setSelection(1);
        // setSelection only posts the selection; idling delivers it, so the choice is stored
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("640x480", CameraConfig.getInstance().getFrontResolution());
        // Only the front camera's size changes; the back stays at its default.
        assertEquals("1280x720", CameraConfig.getInstance().getResolution());
    }

    // The credentials dialog checks both fields, then signs in; sign-out and reset
    @Test
    public void accountButtons() {
        MainActivity a = start();
        a.findViewById(R.id.main_signin_button).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        EditText email = (EditText) d.findViewById(R.id.credentials_email);
        EditText password = (EditText) d.findViewById(R.id.credentials_password);
        email.setText("me@example.com");
        // A two-character password is rejected with a field error and the dialog stays open; three
        // characters are accepted.
        password.setText("ab");
        d.findViewById(R.id.credentials_ok).performClick();
        assertEquals("Too short", password.getError());
        assertTrue(d.isShowing());
        password.setText("abc");
        d.findViewById(R.id.credentials_ok).performClick();
        assertFalse(d.isShowing());
        assertEquals("Signed in as me@example.com", text(a.getWindow().getDecorView(), R.id.main_account_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_signout_button).getVisibility());

        a.findViewById(R.id.main_signout_button).performClick();
        assertEquals("Not signed in", text(a.getWindow().getDecorView(), R.id.main_account_text));

        // Writing the account preference directly, then refreshing, shows the screen rereading it.
        App.setPref("account", "other@example.com");
        a.findViewById(R.id.main_refresh_button).performClick();
        assertEquals("Signed in as other@example.com", text(a.getWindow().getDecorView(), R.id.main_account_text));
        // Reset returns the screen to the signed-out text.
        a.findViewById(R.id.main_reset_button).performClick();
        assertEquals("Not signed in", text(a.getWindow().getDecorView(), R.id.main_account_text));
    }

    // The custom channel's pages, About, the account help screen and Settings
    @Test
    public void aboutAccountHelpAndSettings() {
        MainActivity main = start();
        main.findViewById(R.id.main_settings_button).performClick();
        Intent settings = nextStarted(main);
        // Builds the settings screen from the intent the main screen started, the same way the
        // system would.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        clickNavigation((Toolbar) s.findViewById(R.id.settings_toolbar));
        assertTrue(s.isFinishing());

        main.findViewById(R.id.main_custom_button).performClick();
        CustomActivity custom = Robolectric.buildActivity(CustomActivity.class, nextStarted(main)).setup().get();
        custom.findViewById(R.id.manual_dashboard_button).performClick();
        // Each button on the custom channel screen starts a view intent for its URL resource.
        assertEquals(custom.getString(R.string.dashboard_url), nextStarted(custom).getDataString());
        custom.findViewById(R.id.manual_howto_button).performClick();
        assertEquals(custom.getString(R.string.custom_howto_url), nextStarted(custom).getDataString());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version line ends with the version name that the build gives.
        assertTrue(text(about.getWindow().getDecorView(), R.id.tv_about_vername).endsWith(": 1.0"));
        // The premium badge stays hidden for a free user.
        assertEquals(View.GONE, about.findViewById(R.id.about_premium).getVisibility());
        about.findViewById(R.id.about_btn_visit).performClick();
        assertEquals(about.getString(R.string.site_url), nextStarted(about).getDataString());

        AccountActivity help = Robolectric.buildActivity(AccountActivity.class).setup().get();
        help.findViewById(R.id.account_view_dashboard).performClick();
        assertEquals(help.getString(R.string.dashboard_url), nextStarted(help).getDataString());
        help.findViewById(R.id.account_how_to).performClick();
        assertEquals(help.getString(R.string.howto_url), nextStarted(help).getDataString());
        help.findViewById(R.id.account_go_back).performClick();
        assertTrue(help.isFinishing());
    }

    // The go-live screen's switches follow premium and are stored; go-live opens the record screen
    @Test
    public void goliveScreen() {
        // Built while App.isPremium is false, so the film switch is disabled and the share link
        // hidden.
        GoliveActivity g = Robolectric.buildActivity(GoliveActivity.class).setup().get();
        Switch film = (Switch) g.findViewById(R.id.main_film_switch);
        assertFalse(film.isEnabled());
        assertEquals(View.GONE, g.findViewById(R.id.watch_share_url).getVisibility());

        // The premium state is read when the screen is created, so the flag is set before a new
        // activity is built.
        App.isPremium = true;
        g = Robolectric.buildActivity(GoliveActivity.class).setup().get();
        film = (Switch) g.findViewById(R.id.main_film_switch);
        assertTrue(film.isEnabled());
        film.setChecked(true);
        ((Switch) g.findViewById(R.id.golive_mute_switch)).setChecked(true);
        // Toggling the switches stores each setting at once, while the overlay setting left alone
        // stays off.
        assertTrue(App.isFilmEnabled());
        assertTrue(App.isMuteEnabled());
        assertFalse(App.isOverlayEnabled());

        g.findViewById(R.id.golive_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(g).getNextStartedActivityForResult();
        // Go-live starts the record screen for a result, under request code 13.
        assertEquals(13, r.requestCode);
        assertEquals(RecordActivity.class.getName(), r.intent.getComponent().getClassName());
        clickNavigation((Toolbar) g.findViewById(R.id.golive_toolbar));
        assertTrue(g.isFinishing());
    }
}
