/*
 * Base for the Robolectric tests. Once per class it starts a backend and a syslog receiver and
 * points the app at them through system properties. Before each test it clears the app statics
 * that would otherwise carry over between tests in the same sandbox. The helpers build sessions
 * and sign-ins, and they drive the main looper and started services by hand, because replies
 * arrive on other threads and Robolectric does not run services itself. A typical test calls
 * storeSession or signIn, builds MainActivity, then uses runStartedServices and waitFor before
 * asserting.
 */
package com.solvitra.truemobilehealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.solvitra.truemobilehealth.services.SyncService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.Backend;
import standin.SyslogReceiver;

/**
 * Starts the stand-in backend and Papertrail receiver for a test class and points the app at
 * them, as the app's settings allow.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Shared by every test in a class. Tests that change its data must put it back.
     */
    protected static Backend backend;
    protected static SyslogReceiver papertrail;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // The properties are set before any test builds a screen or API client that reads them.
        backend = new Backend(0).start();
        papertrail = new SyslogReceiver(0).start();
        System.setProperty(RetrofitClient.API_URL_SETTING, backend.url());
        System.setProperty("papertrail.host", "localhost");
        System.setProperty("papertrail.port", String.valueOf(papertrail.getPort()));
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        backend.stop();
        papertrail.stop();
    }

    /** Statics outlive a test in Robolectric's sandbox; a new process starts without them. */
    @Before
    public void freshProcess() throws Exception {
        MainApplication.numberOfActivities = 0;
        MainApplication.tenantApi = null;
        AppHelper.setCurrentUser(null);
        AppHelper.setSelectedEmoji(null);
        AppHelper.skipPinForTwilio = false;
        AppHelper.LAST_ACTIVITIES_LOAD = "";
        AppHelper.getOfflineProgressAdd().clear();
        AppHelper.getOfflineProgressDel().clear();
        // Clearing the private DatabaseHandler.myInstance by reflection makes the next getInstance
        // build a new helper.
        Field database = DatabaseHandler.class.getDeclaredField("myInstance");
        database.setAccessible(true);
        database.set(null, null);
    }

    /** Runs the main looper until the condition holds (replies arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // Each round runs the queued main-looper tasks, then sleeps 20 ms so other threads can
        // post replies. The test fails after 15 seconds. The final idle runs work posted along
        // with the condition's change.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the app started, as Android would (only those named). */
    protected static void runStartedServices(Class<?>... names) {
        List<Class<?>> wanted = Arrays.asList(names);
        Intent intent;
        // Every started-service intent is drained. Intents for services not named are dropped, so
        // a later call will not see them either.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                if (!wanted.contains(service)) continue;
                Service started = Robolectric.buildService(service.asSubclass(Service.class), intent).create().get();
                // onHandleIntent is protected, so it is reached by reflection and runs
                // synchronously on the test thread. Other services get onStartCommand with start
                // id 1.
                if (started instanceof IntentService) {
                    // Its work runs here, so it cannot outlive the test that started it.
                    Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(started, intent);
                } else {
                    started.onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static String string(int id) {
        return context().getString(id);
    }

    /**
     * Only the latest toast counts, so tests reset ShadowToast before checking a second one.
     */
    protected static boolean toastShown(int id) {
        return string(id).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * From the launcher with a stored session and PIN: the PIN entered, then one sync of the inbox
     * and support network.
     */
    protected static MainActivity startSyncedFromLauncher() {
        storeSession();
        ExtensionsKt.getSettingsPrefs(context()).edit().putString("user_pin", "2468").commit();
        // With a stored session, LoginActivity forwards to MainActivity. That forwarded intent is
        // used to build MainActivity, so the test follows the launcher path.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        PinGateTest.typePin(PinGateTest.dialog(main, PinUnlockDialog.NAME).getView(), "2468");
        runStartedServices(SyncService.class);
        // The sync is done once the local database has messages, two support-network entries and
        // one conversation.
        waitFor(() -> DatabaseHandler.getInstance(context()).getMessages().size() > 0
                && DatabaseHandler.getInstance(context()).getSupportNetwork().size() == 2
                && DatabaseHandler.getInstance(context()).getConversationIds().size() == 1);
        return main;
    }

    protected static Intent waitForStarted(Activity activity) {
        // The reference carries the consumed intent out of the lambda. Each poll calls
        // getNextStartedActivity, which removes the intent it returns.
        AtomicReference<Intent> next = new AtomicReference<>();
        waitFor(() -> {
            next.set(shadowOf(activity).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    /** Types the text key by key, as the keyboard does. */
    protected static void type(EditText field, String text) {
        // The virtual keyboard map turns each character into key down and up events. Listeners
        // that react to typing therefore fire, which setText alone may not do.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            field.dispatchKeyEvent(key);
        }
    }

    protected static LoginActivity loginWith(String tenant, String phone) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.tenant_et)).setText(tenant);
        type(login.findViewById(R.id.email), phone);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return login;
    }

    protected static OtpVerificationActivity otpScreen(Intent intent, String code) {
        OtpVerificationActivity otp = Robolectric.buildActivity(OtpVerificationActivity.class, intent).setup().get();
        ((EditText) otp.findViewById(R.id.et_confirmCode)).setText(code);
        otp.findViewById(R.id.btn_continue).performClick();
        return otp;
    }

    /** Signs in from the login screen (organization, phone, the SMS code sent) and types the kept PIN. */
    protected static MainActivity signIn() {
        ExtensionsKt.getSettingsPrefs(context()).edit().putString("user_pin", "2468").commit();
        Intent otpIntent = waitForStarted(loginWith("tmh", "5550100"));
        // The SMS code is the one the backend recorded under the otp_token the login screen put on
        // the intent.
        OtpVerificationActivity otp = otpScreen(otpIntent, backend.smsCodes.get(otpIntent.getStringExtra("otp_token")).code);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, waitForStarted(otp)).setup().get();
        PinGateTest.typePin(PinGateTest.dialog(main, PinUnlockDialog.NAME).getView(), "2468");
        return main;
    }

    /** Runs the steps while the seeded client's field is null on the backend, then restores it. */
    protected static void withClientFieldNull(String field, Runnable steps) {
        JsonObject client = backend.clientByPhone("5550100");
        // remove returns the old value. Adding JsonNull keeps the field present but null, and
        // finally restores the old value even when the steps fail.
        JsonElement value = client.remove(field);
        client.add(field, JsonNull.INSTANCE);
        try {
            steps.run();
        } finally {
            client.add(field, value);
        }
    }

    /** Stores a signed-in session for the seeded client, as the OTP screen leaves it. */
    protected static String storeSession() {
        // A random token is registered in the backend's sessions for the seeded client, and the
        // prefs mirror that client's record. Each copied field must be non-null on the backend, or
        // getAsString throws. The tenant API is set to a client for the backend's address, so
        // calls go there without a tenant lookup.
        String token = UUID.randomUUID().toString();
        JsonObject client = backend.clientByPhone("5550100");
        backend.sessions.put(token, client);
        ExtensionsKt.getSharedPrefs(context()).edit()
                .putString("auth_token", token)
                .putString("base_url", "https://localhost:" + backend.getPort())
                .putString("TENENTNAME", "tmh")
                .putInt("client_id", client.get("id").getAsInt())
                .putString("first_name", client.get("first_name").getAsString())
                .putString("program_start", client.get("program_start").getAsString())
                .putString("program_end", client.get("program_end").getAsString())
                .putString("sober_date", client.get("sober_date").getAsString())
                .commit();
        MainApplication.setTenantApi(new RetrofitClient("https://localhost:" + backend.getPort()).getApiEndpoints());
        return token;
    }
}
