/*
 * Loads the user's assessment list from the tenant API and shows it in a RecyclerView through
 * AssessmentAdapter. onCreateView resolves the auth token, starts the asynchronous fetch with a
 * progress bar showing, then installs a custom action bar whose title is the app name or the
 * stored tenant name. The fetch callback hides the progress bar and, on a 200 response, builds the
 * layout manager and adapter, handing the adapter this fragment's manager and token so a row tap
 * can open a WebviewAssessmentFragment.
 */
package com.solvitra.truemobilehealth.Screenings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvitra.truemobilehealth.AppHelper;
import com.solvitra.truemobilehealth.MainApplication;
import com.solvitra.truemobilehealth.R;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScreeningsFragment extends Fragment {
    private SharedPreferences preferences;
    private SharedPreferences.Editor prefEditor;
    RecyclerView recyclerView;
    private String authToken;
    ProgressBar progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        View view = inflater.inflate(R.layout.fragment_screenings, container, false);
        preferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefEditor = preferences.edit();

        // The cached current user wins; otherwise the token comes from preferences, and is an
        // empty string if none was saved.
        authToken = (AppHelper.getCurrentUser() == null) ? preferences.getString("auth_token", "") : AppHelper.getCurrentUser().getAuth_token();
        recyclerView = view.findViewById(R.id.Assessment_rv);
        progress = view.findViewById(R.id.progress);


        // This only enqueues the request, so the view is returned before any data arrives;
        // progress must already be bound above, because FetchAssessment shows it at once.
        FetchAssessment(recyclerView,getActivity());
        setDefaultTitle();
        setupActionBar();

        return view;
    }

    /**
     * Reads the stored tenant name and only logs it; the visible title is set in setupActionBar.
     */
    public void setDefaultTitle(){
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        sharedPreferences.edit();
        Log.e("abc", sharedPreferences.getString("tenant_name", ""));

    }

    /**
     * Installs a freshly inflated custom view on each call, so the title font, text and button
     * visibility set here belong to this screen.
     */
    private void setupActionBar() {
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar, null);
        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);

        TextView titleTextView = (TextView) view.findViewById(R.id.title_text);
        titleTextView.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.harabara));

        String application_name=getResources().getString(R.string.app_name);

        // The comparison ignores case; on a match the title is the app name, otherwise the stored
        // tenant name, which is empty if none was saved. The view found through getCustomView is
        // the one just set, so this writes to titleTextView.
        if (application_name.equalsIgnoreCase("The Addictions Coach")){
            ((TextView) Objects.requireNonNull(((AppCompatActivity)
                    getActivity()).getSupportActionBar()).getCustomView().findViewById(R.id.title_text)).setText(getResources().getString(R.string.app_name));
        }else{
            ((TextView) Objects.requireNonNull(((AppCompatActivity)
                    getActivity()).getSupportActionBar()).getCustomView().findViewById(R.id.title_text)).setText(preferences.getString("tenant_name", ""));
        }

        // The Done, call, phone, email and video buttons are hidden on the list;
        // WebviewAssessmentFragment makes Done visible again.
        view.findViewById(com.truemobilehealth.insight.R.id.btn_Done).setVisibility(View.GONE);
        view.findViewById(com.truemobilehealth.insight.R.id.btn_phone_call).setVisibility(View.GONE);
        view.findViewById(com.truemobilehealth.insight.R.id.btn_phone_symbol).setVisibility(View.GONE);
        view.findViewById(com.truemobilehealth.insight.R.id.btn_email_symbol).setVisibility(View.GONE);
        view.findViewById(com.truemobilehealth.insight.R.id.videoButton).setVisibility(View.GONE);


    }

    /**
     * The progress bar is shown before the request and hidden in both onResponse and onFailure.
     */
    private void FetchAssessment(RecyclerView recyclerView, Activity activity) {
        progress.setVisibility(View.VISIBLE);
        MainApplication.tenantApi.getAssessment(authToken)
                    .enqueue(new Callback<AssessmentResponse>() {
                        @Override
                        public void onResponse(Call<AssessmentResponse> call, Response<AssessmentResponse> response) {
                            Log.d("ScreeningModel", "" + new Gson().toJson(response.body()).toString());
                            if (progress.getVisibility() == View.VISIBLE)
                                progress.setVisibility(View.GONE);

                            // Any other status leaves the list without an adapter and the progress
                            // bar hidden.
                            if (response.code() == 200) {
                                LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                                layoutManager.setOrientation((RecyclerView.VERTICAL));
                                recyclerView.setLayoutManager(layoutManager);
                                // getFragmentManager is the manager holding this fragment, so the
                                // adapter's transactions run on it.
                                AssessmentAdapter adapter = new AssessmentAdapter(activity,response.body().getAssessments(),getFragmentManager(),authToken);

                                recyclerView.setAdapter(adapter);
                            }
                        }

                        @Override
                        public void onFailure(Call<AssessmentResponse> call, Throwable t) {
                            if (progress.getVisibility() == View.VISIBLE)
                                progress.setVisibility(View.GONE);

                        }
                    });
    }

}
