/*
 * Binds each SupportContact to a support_item_view row and wires the row's phone, message and
 * email buttons to the contact methods below. getView decides which buttons show from the
 * contact's phone, email and coach flag, then attaches click listeners that capture that row's
 * contact. Coaches get a video-conference request through the tenant API and in-app conversation
 * messaging. Other contacts get a call-mode dialog leading to CallActivity or VideoCallActivity,
 * plus SMS through a chooser. The wrapped Activity is used for dialogs, preferences, the Loader
 * and starting activities, so the adapter has to be built with a live Activity.
 */
package com.solvitra.truemobilehealth.support;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitra.truemobilehealth.AnalyticsExtensionsKt;
import com.solvitra.truemobilehealth.Constants;
import com.solvitra.truemobilehealth.DatabaseHandler;
import com.solvitra.truemobilehealth.ExtensionsKt;
import com.solvitra.truemobilehealth.Invitee;
import com.solvitra.truemobilehealth.MainActivity;
import com.solvitra.truemobilehealth.MainApplication;
import com.solvitra.truemobilehealth.R;
import com.solvitra.truemobilehealth.Scheduled_calls;
import com.solvitra.truemobilehealth.activities.CallActivity;
import com.solvitra.truemobilehealth.activities.VideoCallActivity;
import com.solvitra.truemobilehealth.inbox.ConversationFragment;
import com.solvitra.truemobilehealth.scheduled_callsResponse;
import com.solvitra.truemobilehealth.utils.AnalyticsEvent;
import com.solvitra.truemobilehealth.utils.Loader;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SupportListAdapter extends ArrayAdapter<SupportContact>{
    /**
     * The same list is handed to super, so getView reads from the list whose size the ArrayAdapter
     * reports.
     */
    private List<SupportContact> contactList;
    /**
     * Kept as an Activity rather than a plain Context because Loader's themed constructor and the
     * ActivityCompat permission check both take it.
     */
    private Activity context;
    LayoutInflater inflater;

    private ImageButton phone,sms,mail,videoBtn;
    private TextView sponsorNameView;
    private TextView sponsorTitleView;
    private ProgressBar mProgress;
    private String phoneNumber,email;
    String authToken;

    public SupportListAdapter(@NonNull Activity context, @LayoutRes int resource, @NonNull List<SupportContact> objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.contactList = objects;
    }

    @Override
    @NonNull
    public View getView(int position,@Nullable View convertView,@NonNull ViewGroup parent) {

        // Final so each listener closes over this row's contact instead of looking the position up
        // again when it is clicked.
        final SupportContact contact = contactList.get(position);

        View view = convertView;

        // Only inflates when there is no recycled row. The button and text fields are looked up
        // again on every call, because a recycled view may have belonged to another position.
        if(view==null) {
            view = inflater.inflate(R.layout.support_item_view, parent, false);
        }
        phone=view.findViewById(R.id.phoneBtn);
        sms=view.findViewById(R.id.smsBtn);
        mail=view.findViewById(R.id.mailBtn);
        videoBtn=view.findViewById(R.id.videoBtn);
        sponsorNameView=view.findViewById(R.id.sponsorName);
        sponsorTitleView=view.findViewById(R.id.sponsorTitle);
        mProgress = view.findViewById(R.id.progress);


        // Example: a non-coach with no phone and an email shows only the mail button. A coach with
        // no phone shows the message button but hides the phone button.
        phone.setVisibility(contact.getPhone()==null? View.GONE: View.VISIBLE);
        // Coaches are messaged through the in-app conversation in sendSms, others by SMS.
        sms.setVisibility(contact.isCoach(context) || contact.getPhone() != null ? View.VISIBLE : View.GONE);
        mail.setVisibility(contact.getEmail()==null? View.GONE: View.VISIBLE);

        sponsorNameView.setText(contact.getFullName());
        if(contact.isCoach(context)){
            // The coach title comes from the "coach_term" setting and falls back to the contact's
            // category when that setting is not stored.
            sponsorTitleView.setText(ExtensionsKt.getSettingsPrefs(context).getString("coach_term",contact.getCategory()));
            // The video button is hidden in both branches, so video is reached only through the
            // phone button's dialogs.
            videoBtn.setVisibility(View.GONE);
        }else{
            sponsorTitleView.setText(contact.getCategory());
            videoBtn.setVisibility(View.GONE);
        }

        phoneNumber=contactList.get(position).getPhone();
        email=contactList.get(position).getEmail();


        // Listeners are reattached on every bind, so a recycled row's buttons act on the newly
        // bound contact.
        sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSms(contact);
            }
        });
        mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail(contact);
            }
        });
        // Neither branch dials the contact's number. Both work from the contact id and the in-app
        // call or conference flows.
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(contact.isCoach(context)){
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle("Request Video Call ?");
                    alert.setMessage("This will start a video conference and send an invitation to " + contact.getFullName());
                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    alert.setPositiveButton("Start call", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // The non-cancelable translucent Loader stays up until one of the
                            // Retrofit callbacks dismisses it.
                            final Loader loader = new Loader(context,android.R.style.Theme_Translucent_NoTitleBar);
                            loader.show();
                            loader.setCancelable(false);
                            loader.setCanceledOnTouchOutside(false);

                            // The token is read from the "preferences" file when the user
                            // confirms, with an empty string if none is stored.
                            authToken = context.getSharedPreferences("preferences",Context.MODE_PRIVATE).getString("auth_token","");
                            // The conference is requested with a single invitee of type "User"
                            // that carries the coach's id.
                            ArrayList<Invitee> list = new ArrayList<>();
                            Invitee invitee =new Invitee();
                            invitee.setType("User");
                            invitee.setId(contact.getId());
                            list.add(invitee);

                            Scheduled_calls scheduled_calls = new Scheduled_calls();
                            scheduled_calls.setInvitees(list);


                            // enqueue runs the request off the main thread. On Android, Retrofit
                            // delivers these callbacks on the main thread, so they can dismiss the
                            // dialog and show toasts directly.
                            MainApplication.tenantApi.scheduled_calls(authToken,scheduled_calls).enqueue(new Callback<scheduled_callsResponse>() {
                                @Override
                                public void onFailure(Call<scheduled_callsResponse> call, Throwable t) {
                                    // Both callbacks dismiss the loader first, so it closes
                                    // whether the request fails, succeeds or returns an error
                                    // status.
                                    if(loader!=null && loader.isShowing()) loader.dismiss();
                                    Toast toast=Toast.makeText(context,t.getMessage(),Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER,0,0);
                                    toast.show();
                                }

                                @Override
                                public void onResponse(Call<scheduled_callsResponse> call, Response<scheduled_callsResponse> response) {
                                    if(loader!=null && loader.isShowing()) loader.dismiss();

                                    // A 2xx status opens the host join URL from the response body.
                                    if (response.isSuccessful()) {/* request successful */
                                        Log.d("Responsehere",response.toString());
                                        scheduled_callsResponse body = response.body();

                                        if (body.getHostJoinUrl() != null) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(body.getHostJoinUrl()));
                                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            // Restricting the intent to the Chrome package means
                                            // no other browser can handle the join link.
                                            browserIntent.setPackage("com.android.chrome");
                                            context.startActivity(browserIntent);
                                        }else {
                                            // A successful response without a host URL only shows
                                            // the msg_hostUrl text.
                                            Toast toast=Toast.makeText(context,R.string.msg_hostUrl,Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER,0,0);
                                            toast.show();
                                    }

                                    }else{
                                        try {
                                            // For a non-2xx status, the toast shows the HTTP
                                            // status message.
                                            Toast toast=Toast.makeText(context,response.message(),Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER,0,0);
                                            toast.show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                }
                                }
                            });
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alert.setCancelable(true);
                    alert.show();

                }else {
                    // Non-coach contacts choose between an audio-only call and an audio-and-video
                    // call.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle("Alert!");
                    alert.setMessage("Select call mode");
                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    alert.setPositiveButton("Audio Only", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The audio path goes through the microphone permission check in
                            // makeTwilioCall.
                            makeTwilioCall(contact);
                        }
                    }).setNegativeButton("Audio and Video", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The video path starts VideoCallActivity directly with the contact id
                            // and "audio_video" media type, without a permission check here.
                            Intent intent = VideoCallActivity.Companion.getOutgoingIntent(context);
                            intent.putExtra("coachId",contact.getId());
                            intent.putExtra("callee_type","coach");
                            intent.putExtra("media_type","audio_video");

                            context.startActivity(intent);
                        }
                    });
                    alert.setCancelable(true);
                    alert.show();
                }
            }
        });



        return view;
    }

    private void call(SupportContact contact) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + contact.getPhone()));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(callIntent);
        }catch (SecurityException e){

        }
    }

    /**
     * Starts CallActivity only if RECORD_AUDIO is already granted. Otherwise it requests that
     * permission with request code 0 and returns without starting the call.
     */
    private void makeTwilioCall(SupportContact contact) {



        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED){
            Intent intent = CallActivity.Companion.getOutgoingIntent(context);
            intent.putExtra("coachId",contact.getId());
            intent.putExtra("caller_name",contact.getFullName());
            intent.putExtra("callee_type","coach");
            intent.putExtra("media_type","audio_only");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // CLEAR_TOP brings an existing CallActivity in the task to the front and drops the
            // activities above it, instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);

        }else{
            ExtensionsKt.requestPermission(context,new String[]{Manifest.permission.RECORD_AUDIO},0);
        }
    }

    /**
     * Logs a "ContactedSupport" event labelled "Email", then offers the contact's address to an
     * email app chosen by the user.
     */
    private void sendEmail(SupportContact contact) {
        AnalyticsExtensionsKt.logAnalyticsEvent(context,"ContactedSupport",
                new AnalyticsEvent.Builder()
                        .category("Support")
                        .action("Contacted")
                        .label("Email")
                        .build());
            String to = contact.getEmail();

            Intent intent=new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL,new String[]{to});
            // The message/rfc822 type limits the chooser to apps that handle email.
            intent.setType("message/rfc822");
            Intent chooser= Intent.createChooser(intent,"Choose an Email client");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
    }

    /**
     * Logs the same "ContactedSupport" event labelled "Text" for both branches, then opens either
     * the in-app conversation or an SMS app.
     */
    private void sendSms(SupportContact contact) {
        AnalyticsExtensionsKt.logAnalyticsEvent(context,"ContactedSupport",
                new AnalyticsEvent.Builder()
                        .category("Support")
                        .action("Contacted")
                        .label("Text")
                        .build());
        // The coach branch casts the context to MainActivity, so it works only when the adapter is
        // hosted there. It switches to the inbox tab and adds a ConversationFragment tagged
        // "conversation" to selectedTabFrame.
        if(contact.isCoach(context)){
            DatabaseHandler database = DatabaseHandler.getInstance(getContext());
            Integer coachId = contact.getId();
            // The conversation id is looked up in the local database by coach id, and that id is
            // passed with the coach id to the fragment.
            Integer conversationId = database.getConversationByCoach(coachId).getId();
            ((MainActivity) getContext()).bottomBar.selectTabAtPosition(Constants.TAB.INBOX_TAB);
            ((MainActivity) getContext()).getFragmentManager().beginTransaction()
                    .add(R.id.selectedTabFrame, ConversationFragment.Companion.newInstance(conversationId,coachId),"conversation")
                    .commit();
        }else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The number goes both in the sms: URI and in the "address" extra, so the chosen
            // messaging app gets it either way.
            intent.setData(Uri.parse("sms:" + contact.getPhone()));
            intent.putExtra("address", contact.getPhone());

            Intent chooser = Intent.createChooser(intent, "Choose a Messaging client");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
        }
    }


}
