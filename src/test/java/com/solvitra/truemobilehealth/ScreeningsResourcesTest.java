/*
 * Checks MainActivity's Screenings and Resources tabs. A screening row opens its page in a web
 * fragment whose action bar Done button returns to the list. The Resources web view stays inside
 * the backend for pages and hands files, phone numbers and mail links to other apps. openTab finds
 * a bottom-bar tab by comparing its label to a string resource, and shown reads whatever fragment
 * sits in selectedTabFrame. Navigation is driven through the ShadowWebView's client and history
 * instead of real page loads.
 */
package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvitra.truemobilehealth.Screenings.ScreeningsFragment;
import com.solvitra.truemobilehealth.Screenings.WebviewAssessmentFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ScreeningsResourcesTest extends AppTestBase {

    /**
     * Clicks every bottom-bar child whose text equals the given string resource; the cast assumes
     * each child is a TextView.
     */
    private static MainActivity openTab(int title) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < main.bottomBar.getTabCount(); i++) {
            if (((TextView) main.bottomBar.getChildAt(i)).getText().toString().equals(string(title))) {
                main.bottomBar.getChildAt(i).performClick();
            }
        }
        waitFor(() -> true);
        return main;
    }

    private static Fragment shown(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.selectedTabFrame);
    }

    private static View actionBar(MainActivity main, int id) {
        return main.getSupportActionBar().getCustomView().findViewById(id);
    }

    @Test
    public void screeningOpensItsPageAndDoneReturnsToTheList() {
        storeSession();
        MainActivity main = openTab(R.string.tab_screenings);
        RecyclerView list = main.findViewById(R.id.Assessment_rv);
        // The screening list fills from the backend asynchronously, so the test waits for an
        // adapter and exactly two rows before reading the first title.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("Weekly check-in", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        list.getChildAt(0).findViewById(R.id.assess_linearlayout).performClick();
        waitFor(() -> shown(main) instanceof WebviewAssessmentFragment);
        WebView page = main.findViewById(R.id.assessmentWebview);
        // The page is loaded as data with a base URL, so the check searches the loaded HTML for
        // the question instead of comparing a URL.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("How was your week?"));
        // The action bar takes the screening's title while its page is shown.
        assertEquals("Weekly check-in", ((TextView) actionBar(main, R.id.title_text)).getText().toString());

        actionBar(main, R.id.btn_Done).performClick();
        waitFor(() -> shown(main) instanceof ScreeningsFragment);
        // Once the list is back, the Done button is hidden again.
        assertEquals(View.GONE, actionBar(main, R.id.btn_Done).getVisibility());
    }

    @Test
    public void resourcesPageBrowsesAndOpensEachLinkInItsApp() {
        String token = storeSession();
        MainActivity main = openTab(R.string.tab_resources);
        WebView web = main.findViewById(R.id.webview);
        // Resources opens the backend's resources path with the session token passed as the Token
        // query parameter.
        String home = backend.url() + "resources?Token=" + token;
        assertEquals(home, shadowOf(web).getLastLoadedUrl());

        ShadowWebView shadow = shadowOf(web);
        // Back and forward move through the shadow's history, which is filled by hand here so both
        // buttons have an entry to go to.
        shadow.pushEntryToHistory(home);
        // A link to another backend page loads inside the web view rather than starting another
        // app.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, backend.url() + "pages/meetings");
        assertEquals(backend.url() + "pages/meetings", shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(backend.url() + "pages/meetings");
        // The browser button starts a view intent for the current page.
        main.findViewById(R.id.browser).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(backend.url() + "pages/meetings", browser.getDataString());
        main.findViewById(R.id.back).performClick();
        assertEquals(home, web.getUrl());
        main.findViewById(R.id.forward).performClick();
        assertEquals(backend.url() + "pages/meetings", web.getUrl());
        main.findViewById(R.id.home).performClick();
        assertEquals(home, shadow.getLastLoadedUrl());

        // Each row holds the link, the expected intent action and the expected MIME type, with
        // null where no type is set. The link itself is the assertion message, so a failure names
        // its row.
        String[][] links = {
                {backend.url() + "files/recovery-guide.pdf", Intent.ACTION_VIEW, "application/pdf"},
                {backend.url() + "files/relaxation.mp3", Intent.ACTION_VIEW, "audio/*"},
                {backend.url() + "files/plan.docx", Intent.ACTION_VIEW, "application/msword"},
                {"tel:+15550911", Intent.ACTION_DIAL, null},
                {"mailto:help@example.org", Intent.ACTION_SENDTO, null}};
        for (String[] link : links) {
            shadow.getWebViewClient().shouldOverrideUrlLoading(web, link[0]);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(link[0], link[1], opened.getAction());
            assertEquals(link[0], link[2], opened.getType());
            assertEquals(link[0], opened.getDataString());
        }

        // With activity checking on, starting an intent that no activity matches throws
        // ActivityNotFoundException. The web client answers that with the no-application toast.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, links[0][0]);
        assertEquals(string(R.string.no_application_message), ShadowToast.getTextOfLatestToast());
    }
}
