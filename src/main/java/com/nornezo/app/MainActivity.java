/*
 * Start screen whose onCreate hands each button to a small listener class that calls back into the
 * package-private methods here, such as startGoLive, signIn and showSettings. It also sets up the
 * side panel and fills both resolution spinners from CameraConfig. onResume refreshes the account
 * text and posts periodicUpdater; onPause removes it, so that task is queued only while the screen
 * is visible. Go-live shows a progress dialog, then YoutubeAccount reports the stream URL fetch to
 * ActivityResultHandler. A result under 54323 with RESULT_OK runs startGoLive again.
 */
package com.nornezo.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nornezo.App;
import com.nornezo.Util;
import com.nornezo.camera.CameraConfig;
import com.nornezo.core.youtube.YoutubeAccount;
import com.nornezo.widgets.BaseActivity;
import com.nornezo.widgets.PanelManager;

import java.util.ArrayList;
import java.util.Arrays;

import nornezo.live.video.stream.youtube.R;

/**
 * Start screen: account state and its buttons, go-live with YouTube or a custom channel, the
 * camera resolution spinners and the side menu.
 */
public class MainActivity extends BaseActivity {
    /**
     * Created with the activity on the UI thread, so posted tasks run there and may touch views.
     */
    Handler handler = new Handler();
    PanelManager panelManager;
    ArrayList<MenuEntry> panelItems = new ArrayList<>();
    ListView panelList;
    View leftPanel;
    /**
     * Kept in a field so one instance serves the menu button and any other caller.
     */
    View.OnClickListener openPanelListener = new MenuOpenListener(this);
    /**
     * The spinner listeners index these arrays by position, so they must stay the arrays given to
     * the adapters.
     */
    String[] frontResolutions, backResolutions;
    private TextView accountText;
    private View signInButton, signOutButton;
    /**
     * Per activity instance, so a recreated activity runs the startup checks again.
     */
    private boolean initialized;
    private Runnable periodicUpdater = new PeriodicUpdater(this);
    private ActivityResultHandler resultHandler = new ActivityResultHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        findViewById(R.id.main_settings_button).setOnClickListener(new SettingsClickListener(this));
        findViewById(R.id.main_golive_button).setOnClickListener(new GoliveClickListener(this));
        findViewById(R.id.main_custom_button).setOnClickListener(new CustomChannelListener(this));
        findViewById(R.id.main_refresh_button).setOnClickListener(new RefreshClickListener(this));
        findViewById(R.id.main_reset_button).setOnClickListener(new ResetClickListener(this));
        signOutButton = findViewById(R.id.main_signout_button);
        signOutButton.setOnClickListener(new SignOutClickListener(this));
        signInButton = findViewById(R.id.main_signin_button);
        signInButton.setOnClickListener(new SignInClickListener(this));
        accountText = (TextView) findViewById(R.id.main_account_text);

        leftPanel = findViewById(R.id.main_left_panel);
        panelManager = new PanelManager(0, findViewById(R.id.main_panel_shade), null);
        findViewById(R.id.main_menu_button).setOnClickListener(openPanelListener);
        findViewById(R.id.main_panel_close).setOnClickListener(new MenuCloseListener(this));
        panelList = (ListView) findViewById(R.id.main_panel_list);
        panelList.setOnItemClickListener(new MenuItemClickListener(this));

        CameraConfig config = CameraConfig.getInstance();
        frontResolutions = config.getFrontResolutions();
        backResolutions = config.getBackResolutions();
        fillSpinner(R.id.main_front_spinner, frontResolutions, config.getFrontResolution(), new FrontResolutionListener(this));
        fillSpinner(R.id.main_back_spinner, backResolutions, config.getBackResolution(), new BackResolutionListener(this));
    }

    // Lists the sizes with the stored one selected
    private void fillSpinner(int id, String[] sizes, String selected, AdapterView.OnItemSelectedListener listener) {
        Spinner spinner = (Spinner) findViewById(id);
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sizes));
        // indexOf gives -1 for a stored size missing from the list, and max turns that into 0.
        // Example: sizes {"1280x720","640x480"} with "1920x1080" stored selects "1280x720". An
        // empty list skips setSelection.
        if (sizes.length > 0) spinner.setSelection(Math.max(0, Arrays.asList(sizes).indexOf(selected)));
        // The listener is attached only after the initial selection is set.
        spinner.setOnItemSelectedListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAccountState();
        // Paired with removeCallbacks in onPause, so a pending post never survives into the paused
        // state.
        handler.post(periodicUpdater);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(periodicUpdater);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Consent given: ask for the stream again
        if (requestCode == 54323 && resultCode == RESULT_OK) startGoLive();
    }

    // The startup checks run once, on the first tick
    void markInitialized() {
        if (!initialized) {
            initialized = true;
            // Posted, not run inline, so the checks start after the current callback returns.
            handler.post(new StartupChecksTask(this));
        }
    }

    void refreshAccountState() {
        String account = YoutubeAccount.getInstance().getAccount();
        // An empty account string means signed out; getAccount must not return null, or isEmpty
        // throws.
        accountText.setText(account.isEmpty() ? "Not signed in" : "Signed in as " + account);
        signInButton.setVisibility(account.isEmpty() ? View.VISIBLE : View.GONE);
        signOutButton.setVisibility(account.isEmpty() ? View.GONE : View.VISIBLE);
    }

    void refresh() {
        // Only the account state is refreshed; the spinners and panel stay as they are.
        refreshAccountState();
    }

    void startGoLive() {
        // Util keeps a single dialog, so a repeated call replaces the earlier one rather than
        // stacking.
        Util.showProgress(this, "Fetching stream url...");
        YoutubeAccount.getInstance().fetchStreamUrl(resultHandler);
    }

    void signIn() {
        // AuthResultHandler receives the email and password once the dialog accepts them.
        CredentialsDialog.show(this, new AuthResultHandler(this));
    }

    void showCustomChannel() {
        startActivity(new Intent(this, CustomActivity.class));
    }

    void showSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    void showAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    void showPremiumUpgrade() {
        startActivity(new Intent(this, BuyActivity.class));
    }

    private String storeLink() {
        // The store_url string followed directly by the package name, shared by the invite and the
        // post.
        return getString(R.string.store_url) + getPackageName();
    }

    void inviteFriend() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, storeLink());
        startActivity(Intent.createChooser(share, "Invite a friend"));
    }

    void mentionOnFacebook() {
        // Encoding keeps the link's ':' '/' and '?' inside one query value of the share URL.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_share_url) + Uri.encode(storeLink()))));
    }

    void startSelfStartDashCam() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(App.getResString(R.string.dashcam_package));
        // No launch intent means the app is missing, and then the tap does nothing.
        if (launch != null) startActivity(launch);
    }
}
