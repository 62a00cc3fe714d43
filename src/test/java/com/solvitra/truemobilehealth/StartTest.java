/*
 * Covers the app's start paths through LoginActivity and MainActivity: the version label and
 * background, a stored session going straight to MainActivity, loading tenant settings, stopping
 * SyncService, and forwarding Timber logs to papertrail. It also covers incoming view links. A
 * link under the backend URL is followed as an invitation whose token and tenant end up in shared
 * prefs, while any other link is passed on to a browser package.
 */
package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.solvitra.truemobilehealth.services.SyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import timber.log.Timber;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensLoginWithVersionAndBackground() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The label shows the built version name and the version code in parentheses, so it
        // changes whenever either one is bumped.
        assertEquals("Version 4.1.0 (4500)", ((TextView) login.findViewById(R.id.versionInformationView)).getText().toString());
        assertNotNull(login.findViewById(R.id.loginLayout).getBackground());
        assertTrue(MainApplication.api != null);
    }

    @Test
    public void storedSessionGoesStraightToMain() {
        storeSession();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // With a session stored, LoginActivity starts MainActivity at once and restores the
        // current user with id 7.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, AppHelper.getCurrentUser().getId());
    }

    @Test
    public void mainScreenLoadsTheTenantSettings() {
        storeSession();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Settings arrive asynchronously; the test waits for coach_term to be saved and then
        // checks it alongside callsEnabled.
        waitFor(() -> ExtensionsKt.getSettingsPrefs(context()).contains("coach_term"));

        assertEquals("Coach", ExtensionsKt.getSettingsPrefs(context()).getString("coach_term", ""));
        assertTrue(ExtensionsKt.getSettingsPrefs(context()).getBoolean("callsEnabled", false));
    }

    @Test
    public void syncStopsWhenTheMainScreenStopsAfterPausesAndResumes() {
        storeSession();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // After several pause and resume rounds end in a stop, the first stopped service
        // Robolectric recorded must be SyncService.
        main.pause().resume().pause().resume().pause().stop();

        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(SyncService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void timberLogsReachPapertrail() {
        // The info line must reach the papertrail lines with a client id and app-version prefix.
        // The debug line falls below the logging priority and must never arrive.
        Timber.i("papertrail check %d", 42);
        Timber.d("below the priority");
        waitFor(() -> papertrail.lines.stream().anyMatch(l -> l.contains("papertrail check 42")));

        String line = papertrail.lines.stream().filter(l -> l.contains("papertrail check 42")).findFirst().get();
        assertTrue(line, line.contains("Android-ClientId-0 tmh-android-4.1.0-4500:"));
        assertTrue(papertrail.lines.stream().noneMatch(l -> l.contains("below the priority")));
    }

    @Test
    public void invitationLinkStoresTokenAndTenantFromItsRedirect() {
        // The invitation token comes from the link's query string, while the tenant is only saved
        // once the redirect for that link has been followed. The test therefore waits until a
        // tenant is stored.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(backend.url() + "invitations/welcome-alex?invitation_token=inv-7f3a"))
                .putExtra("com.android.browser.application_id", "browser");
        Robolectric.buildActivity(LoginActivity.class, link).setup();
        waitFor(() -> !ExtensionsKt.getSharedPrefs(context()).getString("tenant", "").isEmpty());

        assertEquals("inv-7f3a", ExtensionsKt.getSharedPrefs(context()).getString("invitation_token", ""));
        assertEquals("tmh", ExtensionsKt.getSharedPrefs(context()).getString("tenant", ""));
    }

    @Test
    public void otherLinksAreHandedToTheBrowser() {
        // A link outside the backend is sent on as ACTION_VIEW with the same URL, aimed at a fixed
        // browser package.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news"))
                .putExtra("com.android.browser.application_id", "browser");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();

        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("com.android.chrome", browser.getPackage());
        assertEquals("https://example.org/news", browser.getDataString());
    }
}
