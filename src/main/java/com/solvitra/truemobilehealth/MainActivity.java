package com.solvitra.truemobilehealth;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.roughike.bottombar.BottomBar;
import com.solvitra.truemobilehealth.Screenings.ScreeningsFragment;
import com.solvitra.truemobilehealth.activities.ActivitiesFragment;
import com.solvitra.truemobilehealth.activities.ActivitiesService;
import com.solvitra.truemobilehealth.inbox.ConversationFragment;
import com.solvitra.truemobilehealth.inbox.InboxFragment;
import com.solvitra.truemobilehealth.inbox.UpdatePinFragment;
import com.solvitra.truemobilehealth.journey.LocationModel;
import com.solvitra.truemobilehealth.journey.LocationsFragment;
import com.solvitra.truemobilehealth.resources.ResourcesFragment;
import com.solvitra.truemobilehealth.services.LocationsService;
import com.solvitra.truemobilehealth.support.SupportFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The signed-in screen: an action bar with the screen's title and buttons, the tab content in
 * selectedTabFrame and the bottom bar of tabs. A PIN is asked for when it opens and whenever the
 * app comes back from the background.
 */
public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_LOCATION = 1;

    public static boolean conversationOpen;
    public BottomBar bottomBar;
    private boolean pinRequired = true;
    private boolean menuShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.action_bar);
        }
        bottomBar = findViewById(R.id.bottomBar);
        // A tab's position is its index in TABS, and onTabSelected looks titles up by that index.
        for (int title : TABS) {
            bottomBar.addTab(getString(title));
        }
        bottomBar.setOnTabSelectListener(new BottomBar.OnTabSelectListener() {
            @Override
            public void onTabSelected(int position) {
                // Each selection builds a new fragment, replacing the one shown and dropping its
                // state. The tag is "tab" plus the position.
                getFragmentManager().beginTransaction().replace(R.id.selectedTabFrame, newTab(TABS[position]), "tab" + position).commit();
            }
        });
        // Only on first creation: after a restart the fragment manager brings back the shown tab,
        // and the journey is not fetched again.
        if (savedInstanceState == null) {
            bottomBar.selectTabAtPosition(0);
            // Signing in brings the journey from the server, as creating a PIN does.
            if (getIntent().getBooleanExtra("fetchLocations", false)) LocationsService.start(this);
        }
        // Runs on every creation; the alarms are replaced, not stacked.
        AppHelper.scheduleMilestones(this);
    }

    /** The tabs, in bottom bar order. */
    private static final int[] TABS = {R.string.tab_activities, R.string.tab_journey, R.string.tab_screenings,
            R.string.tab_resources, R.string.tab_inbox, R.string.tab_support};

    private static Fragment newTab(int title) {
        switch (title) {
            case R.string.tab_journey:
                return new LocationsFragment();
            case R.string.tab_screenings:
                return new ScreeningsFragment();
            case R.string.tab_resources:
                return new ResourcesFragment();
            case R.string.tab_inbox:
                return InboxFragment.Companion.newInstance();
            case R.string.tab_support:
                return new SupportFragment();
            // tab_activities and any unlisted title open the Activities tab.
            default:
                return ActivitiesFragment.newInstance();
        }
    }

    /** The options menu (Update PIN) is hidden while a conversation is open. */
    public void toggleMenu(boolean show) {
        menuShown = show;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning false keeps the menu from showing, though it is still inflated.
        return menuShown;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_update_pin) {
            UpdatePinFragment.Companion.newInstance().show(getFragmentManager(), UpdatePinFragment.NAME);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The unread count on the inbox tab. */
    public void setInboxBadgeCount(int count) {
        bottomBar.setTabBadgeCount(Constants.TAB.INBOX_TAB, count);
    }

    /** Back closes the open conversation's media panel, then the conversation. */
    @Override
    public void onBackPressed() {
        Fragment conversation = getFragmentManager().findFragmentByTag("conversation");
        // Back goes to the conversation only when the flag is set and a ConversationFragment is
        // found under that tag.
        if (conversationOpen && conversation instanceof ConversationFragment) {
            ((ConversationFragment) conversation).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /** Records the mood picked in the mood bar (with the latest place of today) and marks it. */
    public void onEmojiClicked(ImageView image) {
        // Only one mood keeps the highlight.
        for (View emoji : AppHelper.getEmojis()) {
            emoji.setBackground(null);
        }
        image.setBackgroundResource(R.drawable.mood_selected);
        AppHelper.setSelectedEmoji(image);

        // The tag must hold an Integer; a missing tag fails on unboxing.
        int moodType = (Integer) image.getTag(R.id.moodId);
        LocationModel location = ExtensionsKt.getLastLocation(this);
        // 0 stands for no location recorded today.
        int locationId = location == null ? 0 : location.getId();
        String date = new SimpleDateFormat("yyyy-MM-dd H:mm").format(new Date());
        // The local row gets a random id and is saved before, and regardless of, the server post.
        // The server's answer is only logged.
        DatabaseHandler.getInstance(this).addMood(new Mood(new Random().nextInt(Integer.MAX_VALUE), moodType, locationId, date));
        MainApplication.tenantApi.postMood(ExtensionsKt.getToken(this), date, moodType, locationId).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d("postMood", "" + response.code());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("postMood", "" + t.getMessage());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked first, so a pending logout reaches the login screen before any service starts or
        // a PIN is asked. The flags are removed so this happens once.
        if (ExtensionsKt.getSharedPrefs(this).getBoolean("logoutOnResume", false)) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("showDialog", ExtensionsKt.getSharedPrefs(this).getBoolean("showDialog", false));
            ExtensionsKt.getSharedPrefs(this).edit().remove("logoutOnResume").remove("showDialog").apply();
            startActivity(intent);
            finish();
            return;
        }
        startService(new Intent(this, ActivitiesService.class));
        // pinRequired is cleared only when the gate is shown, so a resume skipped for a call still
        // asks on the next one.
        if (pinRequired && !AppHelper.skipPinForTwilio) {
            pinRequired = false;
            showPinGate();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The PIN is asked for again only when MainApplication reports the app backgrounded at
        // stop.
        if (MainApplication.isBackgrounded()) {
            pinRequired = true;
        }
    }

    /** Asks for a new PIN when none is stored, otherwise for the stored one. */
    private void showPinGate() {
        // An open PIN dialog is never stacked with a second one.
        if (getFragmentManager().findFragmentByTag(PinUnlockDialog.NAME) != null
                || getFragmentManager().findFragmentByTag(PinCreationDialog.NAME) != null) {
            return;
        }
        if (ExtensionsKt.getSettingsPrefs(this).getString("user_pin", "").isEmpty()) {
            PinCreationDialog.Companion.newInstance().show(getFragmentManager(), PinCreationDialog.NAME);
        } else {
            PinUnlockDialog.Companion.newInstance().show(getFragmentManager(), PinUnlockDialog.NAME);
        }
    }

    /**
     * A granted permission goes on to the tab that asked. Denials and cancellations stop here: the
     * tabs ask again on any result they get, which would ask the user over and over.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment tab = getFragmentManager().findFragmentById(R.id.selectedTabFrame);
        // Only the first result is checked; when showpermissionbox asked, that is fine location.
        if (tab != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            tab.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Asks for the location permission the journey needs, when it is not granted yet. */
    public static void showpermissionbox(Activity activity) {
        // Coarse location is asked for too, but only fine location decides whether to ask.
        if (!ExtensionsKt.permissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ExtensionsKt.requestPermission(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }
}
