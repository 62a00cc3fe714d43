/*
 * Shows one assessment's HTML in a WebView with JavaScript on, and offers a Done button in the
 * action bar that returns to a new ScreeningsFragment. It reads the "name" and "title" arguments
 * that AssessmentAdapter sets, before calling setupActionBar, because setupActionBar ends with
 * setDefaultTitle, which writes the title into the custom view. The Done listener is attached only
 * after that custom view is installed, since the button is looked up through the action bar.
 */
package com.solvitra.truemobilehealth.Screenings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvitra.truemobilehealth.AppHelper;
import com.solvitra.truemobilehealth.R;

import java.util.Objects;

public class WebviewAssessmentFragment extends Fragment {
    private SharedPreferences preferences;
    private SharedPreferences.Editor prefEditor;
    private String authToken;
    private WebView webView;
    String html, title;

    /**
     * The framework recreates fragments through this no-argument constructor, so data arrives
     * through setArguments rather than constructor parameters.
     */
    public WebviewAssessmentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_webview_assessment, container, false);
        preferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefEditor = preferences.edit();

        authToken = (AppHelper.getCurrentUser() == null) ? preferences.getString("auth_token", "") : AppHelper.getCurrentUser().getAuth_token();
        // The "name" argument is the HTML page body.
        html=  getArguments().getString("name");
        // A missing key yields null here.
        title =  getArguments().getString("title");

        // Must come after the argument reads, because setupActionBar ends by showing title.
        setupActionBar();

        webView=view.findViewById(R.id.assessmentWebview);
        // Lets scripts inside the returned HTML run.
        webView.getSettings().setJavaScriptEnabled(true);

        // No base URL is given, so relative links and resources in the HTML will not resolve. The
        // HTML is taken as it is, so a # or % in it is not read as URL syntax.
        webView.loadDataWithBaseURL(null, html,"text/html","UTF-8", null);


        // Looked up through the action bar's custom view, so this relies on setupActionBar having
        // installed it above.
        TextView done_button = Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).getCustomView().findViewById(com.truemobilehealth.insight.R.id.btn_Done);

        done_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new ScreeningsFragment fetches the list again, and the back stack entry lets
                // Back return to this page.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.selectedTabFrame, new ScreeningsFragment());
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();

                String application_name=getResources().getString(R.string.app_name);

                // Restores the list title with the same rule ScreeningsFragment.setupActionBar
                // uses; that fragment sets it again when its own view is created.
                if (application_name.equalsIgnoreCase("The Addictions Coach")){
                    ((TextView) Objects.requireNonNull(((AppCompatActivity)
                            getActivity()).getSupportActionBar()).getCustomView().findViewById(R.id.title_text)).setText(getResources().getString(R.string.app_name));
                }else{
                    ((TextView) Objects.requireNonNull(((AppCompatActivity)
                            getActivity()).getSupportActionBar()).getCustomView().findViewById(R.id.title_text)).setText(preferences.getString("tenant_name", ""));
                }

            }
        });

        return view;
    }

    private void setupActionBar() {
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar, null);
        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);

        TextView titleTextView = (TextView) view.findViewById(R.id.title_text);
        titleTextView.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.harabara));

        // Unlike the list screen, Done is shown here, while the call, phone, email and video
        // buttons stay hidden.
        view.findViewById(com.truemobilehealth.insight.R.id.btn_Done).setVisibility(View.VISIBLE);
        view.findViewById(com.truemobilehealth.insight.R.id.btn_phone_call).setVisibility(View.GONE);
        view.findViewById(com.truemobilehealth.insight.R.id.btn_phone_symbol).setVisibility(View.GONE);
        view.findViewById(com.truemobilehealth.insight.R.id.btn_email_symbol).setVisibility(View.GONE);
        view.findViewById(com.truemobilehealth.insight.R.id.videoButton).setVisibility(View.GONE);


        setDefaultTitle();

    }

    /**
     * Writes the "title" argument into the custom view, so it needs setupActionBar to have
     * installed that view first.
     */
    public void setDefaultTitle(){

        ((TextView) Objects.requireNonNull(((AppCompatActivity)
                getActivity()).getSupportActionBar()).getCustomView().findViewById(R.id.title_text)).setText(title);

    }
}
