/*
 * Robolectric tests that drive MainActivity's Inbox tab against the test backend from AppTestBase:
 * each test seeds coach messages with backend.coachSays, reaches the inbox or a conversation
 * through the private helpers, then acts on views and checks what the backend recorded, the local
 * DatabaseHandler, started intents, toasts and dialogs. openConversation builds on openInbox, so
 * every conversation test first syncs and needs exactly one conversation row. Main-looper work is
 * advanced explicitly with the shadow looper, so the order of idle calls decides which queued UI
 * work has run when an assertion is made.
 */
package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.ContentUris;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvitra.truemobilehealth.activities.CallActivity;
import com.solvitra.truemobilehealth.inbox.ConversationFragment;
import com.solvitra.truemobilehealth.inbox.FullPhotoDialog;
import com.solvitra.truemobilehealth.inbox.UpdatePinFragment;
import com.solvitra.truemobilehealth.services.SyncService;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import com.twilio.voice.Voice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Relies on AppTestBase for backend, context(), string(), waitFor and the session helpers called
 * below.
 */
public class InboxTest extends AppTestBase {

    /** From the launcher with a stored session, the PIN passed, synced once, the Inbox tab open. */
    private static MainActivity openInbox() {
        MainActivity main = startSyncedFromLauncher();
        main.bottomBar.selectTabAtPosition(Constants.TAB.INBOX_TAB);
        // The null checks on the view and its adapter come before the child count so the condition
        // does not throw while the tab's fragment is still being attached; exactly one child means
        // the single coach conversation row is laid out for openConversation to click at index 0.
        waitFor(() -> conversations(main) != null && conversations(main).getAdapter() != null && conversations(main).getChildCount() == 1);
        return main;
    }

    /**
     * Returns null while no view with this id is in the activity's hierarchy, which every wait
     * condition guards against before using it.
     */
    private static RecyclerView conversations(MainActivity main) {
        return main.findViewById(R.id.conversations_table);
    }

    private static RecyclerView messages(MainActivity main) {
        return main.findViewById(R.id.recyclerview_message_list);
    }

    private static MainActivity openConversation() {
        MainActivity main = openInbox();
        conversations(main).getChildAt(0).performClick();
        // Requires two or more rendered rows, so callers such as lastText can read the last child
        // at once; fewer rows are treated as the list not yet being filled.
        waitFor(() -> messages(main) != null && messages(main).getAdapter() != null && messages(main).getChildCount() >= 2);
        return main;
    }

    private static String lastText(MainActivity main) {
        RecyclerView list = messages(main);
        // Reads the last laid-out child rather than the last adapter item, so only rows currently
        // attached count; a row whose layout has no text_message_body view yields an empty string
        // instead of a null dereference.
        TextView body = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.text_message_body);
        return body == null ? "" : body.getText().toString();
    }

    @Test
    public void inboxListsTheCoachConversationWithItsUnreadDot() {
        // The seeded message gives the conversation an unread item, which the unread dot assertion
        // below depends on.
        backend.coachSays("text", "Checking in");
        MainActivity main = openInbox();
        View row = conversations(main).getChildAt(0);

        assertEquals("Jordan Lee", ((TextView) row.findViewById(R.id.coachNameTv)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.unreadIndicator).getVisibility());
        // Expects a three-letter month, the day, a four-digit year, a bullet, two-digit hour and
        // minute, and AM or PM.
        assertTrue(((TextView) row.findViewById(R.id.timestampTv)).getText().toString().matches("\\w{3} \\d+, \\d{4} • \\d\\d:\\d\\d [AP]M"));
    }

    @Test
    public void openingAConversationShowsItsMessagesAndMarksThemRead() {
        // Keeps the backend's own record so the test can watch its read flag change once the app
        // reports it read.
        JsonObject unread = backend.coachSays("text", "Welcome back! https://example.org/guide");
        MainActivity main = openConversation();

        assertEquals("Welcome back! https://example.org/guide", lastText(main));
        // Both sides must reach read: the server record's flag and the local unread count for the
        // same conversation.
        waitFor(() -> unread.get("read").getAsBoolean());
        waitFor(() -> DatabaseHandler.getInstance(context()).unreadCount(7) == 0);
        // The Inbox tab label going back to the plain tab_inbox string means no unread count is
        // left on the tab.
        assertEquals(string(R.string.tab_inbox), ((TextView) main.bottomBar.getChildAt(Constants.TAB.INBOX_TAB)).getText().toString());
    }

    @Test
    public void leavingBeforeTheBadgeIsUpdatedKeepsTheAppRunning() throws Exception {
        backend.coachSays("text", "Are you free later?");
        MainActivity main = openInbox();
        // Clicked without a wait so the main looper can be stepped by hand below.
        conversations(main).getChildAt(0).performClick();
        // Main-thread tasks one at a time until the messages are shown, which sends them to be marked read.
        while (messages(main) == null || messages(main).getAdapter() == null) {
            // An idle looper means the work is still on background threads, so the loop sleeps to
            // let it post; otherwise exactly one task runs, so the loop stops as soon as the
            // adapter exists and later queued tasks stay pending.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Marked read in the background, the badge update then waits on the main thread.
        while (DatabaseHandler.getInstance(context()).unreadCount(7) != 0) Thread.sleep(20);
        // Extra delay so the posted badge update is queued on the main looper but has not yet run
        // when the tab switch happens.
        Thread.sleep(200);

        // Switching away removes the conversation while the badge update is still pending; the
        // final idle then runs it after the conversation is gone, and the test passes only if
        // nothing crashes and no "conversation" fragment remains.
        main.bottomBar.selectTabAtPosition(0);
        main.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getFragmentManager().findFragmentByTag("conversation"));
    }

    @Test
    public void sentTextAppearsAndOfflineSendingIsRefused() {
        MainActivity main = openConversation();
        EditText box = main.findViewById(R.id.edittext_chatbox);
        box.setText("Thanks, see you Tuesday");
        main.findViewById(R.id.button_chatbox_send).performClick();
        waitFor(() -> lastText(main).equals("Thanks, see you Tuesday"));

        // The last entry in backend.messages is the one just posted; its sender_type must be
        // "Client".
        JsonObject sent = backend.messages.get(backend.messages.size() - 1).getAsJsonObject();
        assertEquals("Client", sent.get("sender_type").getAsString());
        // The chat box is expected to be cleared after a successful send.
        assertEquals("", box.getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saves the current NetworkInfo so it can be put back, then clears it so the app sees no
        // active network.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        box.setText("Are you there?");
        main.findViewById(R.id.button_chatbox_send).performClick();
        // The refusal toast is unable_to_send_network formatted with the word "message".
        assertEquals(context().getString(R.string.unable_to_send_network, "message"), ShadowToast.getTextOfLatestToast());

        // With the network restored, the tenant API is pointed at a localhost port where the
        // request is expected to fail; the wait checks that the sending flag is reset after that
        // failure instead of staying set.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        MainApplication.setTenantApi(new RetrofitClient("https://localhost:1").getApiEndpoints());
        main.findViewById(R.id.button_chatbox_send).performClick();
        waitFor(() -> !ConversationFragment.Companion.getMessageIsSending());
    }

    @Test
    public void aMessageTheCoachAddsArrivesWithoutReopening() {
        MainActivity main = openConversation();
        backend.coachSays("text", "How did the meeting go?");
        // Advancing the main looper clock by SyncService.INTERVAL lets one periodic sync come due,
        // which is how the new coach message is expected to reach the open conversation.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(SyncService.INTERVAL));

        waitFor(() -> lastText(main).equals("How did the meeting go?"));
        // The fragment must still be attached, showing the message arrived without closing and
        // reopening the conversation.
        ConversationFragment conversation = (ConversationFragment) main.getFragmentManager().findFragmentByTag("conversation");
        assertTrue(conversation.isAdded());
    }

    @Test
    public void coachCanBeEmailedOrAskedForAVideoCallAndBackLeavesTheConversation() {
        MainActivity main = openConversation();
        main.findViewById(R.id.btn_email_symbol).performClick();
        // The email button starts a chooser; the actual email intent is its EXTRA_INTENT, a bare
        // mailto: addressed to the coach.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getDataString());
        assertEquals("jordan.lee@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        main.findViewById(R.id.btn_phone_call).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // First the backend must record one scheduled call, then the next started activity must
        // carry a data URI, which is the call link.
        waitFor(() -> backend.scheduledCalls.size() == 1);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null && shadowOf(main).peekNextStartedActivity().getData() != null);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.chrome", call.getPackage());
        // The link opens in Chrome under the backend's calls/ path, and the scheduled call's first
        // invitee id must be 21.
        assertTrue(call.getDataString().startsWith(backend.url() + "calls/"));
        assertEquals(21, backend.scheduledCalls.get(0).getAsJsonObject().getAsJsonArray("invitees").get(0).getAsJsonObject().get("id").getAsInt());

        // The camera button shows mediaHolder after a short clock advance; the first back press
        // only hides it, and the second back press leaves the conversation, removing the fragment
        // and clearing MainActivity.conversationOpen.
        main.findViewById(R.id.btn_camera).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mediaHolder).getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.mediaHolder).getVisibility());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getFragmentManager().findFragmentByTag("conversation"));
        assertFalse(MainActivity.conversationOpen);
    }

    @Test
    public void leavingBeforeTheVideoCallIsScheduledOpensNothing() {
        MainActivity main = openConversation();
        // Counts calls already scheduled so the wait below looks for exactly one more.
        int scheduled = backend.scheduledCalls.size();
        main.findViewById(R.id.btn_phone_call).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back is pressed right after accepting, before the scheduling request has finished.
        main.onBackPressed();
        // Waits until the call is recorded and the dialog closed, so the scheduling reply has been
        // handled after the conversation was left.
        waitFor(() -> backend.scheduledCalls.size() == scheduled + 1 && !ShadowDialog.getLatestDialog().isShowing());

        assertNull(main.getFragmentManager().findFragmentByTag("conversation"));
        // Drains every started intent; none may target Chrome, so the call link is not opened once
        // the conversation is gone.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse("com.android.chrome".equals(started.getPackage()));
        }
    }

    @Test
    public void pinUpdateChecksTheCurrentPinThenTakesTheNewOneTwice() {
        MainActivity main = openInbox();
        shadowOf(main).clickMenuItem(R.id.menu_update_pin);
        DialogFragment update = PinGateTest.dialog(main, UpdatePinFragment.NAME);

        // The wrong current PIN 1111 keeps the dialog open with msg_incorrect_pin; 2468 then
        // passes as the current PIN, and 9753 entered twice becomes the new PIN saved under
        // user_pin.
        PinGateTest.typePin(update.getView(), "1111");
        assertEquals(string(R.string.msg_incorrect_pin), PinGateTest.instruction(update));
        PinGateTest.typePin(update.getView(), "2468");
        PinGateTest.typePin(update.getView(), "9753");
        PinGateTest.typePin(update.getView(), "9753");

        assertEquals("9753", ExtensionsKt.getSettingsPrefs(context()).getString("user_pin", ""));
        assertEquals(string(R.string.msg_pin_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callScreenAsksForTheMicrophoneThenCallsAndHangsUp() {
        storeSession();
        Intent intent = CallActivity.Companion.getOutgoingIntent(context()).putExtra("coachId", 21).putExtra("caller_name", "Jordan Lee");
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        // Setting the screen up is enough to request RECORD_AUDIO, before any call starts.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is set on the shadow application and the result callback is invoked by hand,
        // with request code 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        TextView status = screen.findViewById(R.id.call_status);
        waitFor(() -> status.getText().toString().equals(string(R.string.call_ringing)));
        // Advancing the clock by Voice.ANSWER_DELAY is what moves the status from ringing to
        // connected.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Voice.ANSWER_DELAY));
        assertEquals(string(R.string.call_connected), status.getText().toString());

        screen.findViewById(R.id.btn_hang_up).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pickedPhotoIsUploadedSentShownAndOpensWhole() throws Exception {
        // Writes a real 40x30 PNG into the cache so the uploaded bytes can be compared with the
        // file's length.
        File photo = new File(context().getCacheDir(), "walk.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Storage permissions are granted before the conversation opens so the photo picker is
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = openConversation();
        main.findViewById(R.id.libraryIcon).performClick();
        // The library icon starts an ACTION_PICK for a result; receiving RESULT_OK with the file
        // URI completes the pick.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        main.findViewById(R.id.button_chatbox_send).performClick();
        // Sending posts a "photo" message whose body is a storage path under photos/, and the
        // stored bytes must match the file length.
        waitFor(() -> backend.messages.size() > 0 && "photo".equals(last(backend.messages).get("service_type").getAsString()));
        String path = last(backend.messages).get("body").getAsString();
        assertTrue(path.startsWith("photos/"));
        assertEquals(photo.length(), backend.storage.get(path).length);

        RecyclerView list = messages(main);
        // Waits for the last row to be a photo row before clicking it, which opens a
        // FullPhotoDialog.
        waitFor(() -> list.getChildAt(list.getChildCount() - 1).findViewById(R.id.photo_message_image) != null);
        list.getChildAt(list.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentByTag("") instanceof FullPhotoDialog);
    }

    @Test
    public void galleryAndCameraPhotosAreSent() throws Exception {
        // DeviceGallery is reset to hold one image in the cache directory, then registered as the
        // MediaStore provider so the image grid loads exactly that file.
        DeviceGallery.images.clear();
        DeviceGallery.directory = context().getCacheDir();
        File beach = new File(context().getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(beach)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DeviceGallery.images.add(beach);
        Robolectric.setupContentProvider(DeviceGallery.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = openConversation();
        GridView grid = main.findViewById(R.id.imageGrid);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);

        // getView is called directly to get a clickable cell that selects the gallery image;
        // sending it produces the first stored upload.
        grid.getAdapter().getView(0, null, grid).performClick();
        main.findViewById(R.id.button_chatbox_send).performClick();
        waitFor(() -> backend.storage.size() == 1);

        // Registers a camera activity with an IMAGE_CAPTURE filter in the default category so the
        // app finds a handler for the capture intent.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter captures = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        captures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, captures);
        main.findViewById(R.id.cameraIcon).performClick();
        // Other activities may be started for a result first, so intents are skipped until the
        // capture one.
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) {
            capture = shadowOf(main).getNextStartedActivityForResult().intent;
        }
        // The id at the end of the EXTRA_OUTPUT URI indexes DeviceGallery.images, giving the file
        // the app expects the camera to write; a PNG is written there before the result is
        // returned.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File taken = DeviceGallery.images.get((int) ContentUris.parseId(output));
        try (FileOutputStream out = new FileOutputStream(taken)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result has no data because the photo is already at the output URI.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        main.findViewById(R.id.button_chatbox_send).performClick();
        waitFor(() -> backend.storage.size() == 2);
        waitFor(() -> backend.messages.size() > 1 && "photo".equals(last(backend.messages).get("service_type").getAsString()));
    }

    @Test
    public void eachKindOfMessageIsShownInItsOwnWay() {
        // One coach message of each non-text kind, with bodies "125", "0", plain text, "m-3" and
        // plain text.
        backend.coachSays("call", "125");
        backend.coachSays("video_call", "0");
        backend.coachSays("email", "Sent you the worksheet");
        backend.coachSays("mood", "m-3");
        backend.coachSays("broadcast", "Office closed Friday");
        MainActivity main = openConversation();
        RecyclerView list = messages(main);
        RecyclerView.Adapter adapter = list.getAdapter();
        waitFor(() -> adapter.getItemCount() == backend.messages.size() + 1);

        StringBuilder shown = new StringBuilder();
        // Each position is bound into a fresh holder instead of read from the screen, so
        // off-screen rows count too; every holder adds whichever of the five body views its layout
        // has, each followed by "|".
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            for (int id : new int[]{R.id.tv_call_body, R.id.tv_mail_body, R.id.mood_message_text, R.id.tv_broadcast_body, R.id.text_message_body}) {
                TextView text = holder.itemView.findViewById(id);
                if (text != null) shown.append(text.getText()).append('|');
            }
        }
        // The expected run ties inputs to output: call body 125 shows as "2 Minute Call",
        // video_call 0 as missed_call, mood m-3 as "Calm", and the broadcast gets the
        // system_message prefix.
        assertTrue(shown.toString(), shown.toString().contains("2 Minute Call|" + string(R.string.missed_call) + "|Sent you the worksheet|Calm|"
                + string(R.string.system_message) + ": Office closed Friday|"));
        // Position 1 is bound again to check its text body holds exactly one link span.
        RecyclerView.ViewHolder welcome = adapter.createViewHolder(list, adapter.getItemViewType(1));
        adapter.bindViewHolder(welcome, 1);
        assertEquals(1, ((TextView) welcome.itemView.findViewById(R.id.text_message_body)).getUrls().length);
    }

    private static JsonObject last(com.google.gson.JsonArray array) {
        return array.get(array.size() - 1).getAsJsonObject();
    }
}
