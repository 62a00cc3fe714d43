package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensLoginWithVersionAndBackground() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals("Version 4.1.0 (4500)", ((TextView) login.findViewById(R.id.versionInformationView)).getText().toString());
        assertNotNull(login.findViewById(R.id.loginLayout).getBackground());
        assertTrue(MainApplication.api != null);
    }

    @Test
    public void storedSessionGoesStraightToMain() {
        storeSession();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, AppHelper.getCurrentUser().getId());
    }
}
