/*
 * Shows the support screen: a title taken from the app name or the tenant, sober-day and
 * program-day counters, a list of support contacts read from DatabaseHandler and ordered by their
 * order value, and a background picked by the hour. onCreate obtains the database handler before
 * onViewCreated reads contacts through it. While the fragment is resumed, a receiver listens for
 * the two sober-date broadcasts and refreshes the sober-day counter; onResume registers it and
 * onPause unregisters it, and that pairing must be kept. The background is chosen again on each
 * resume, so returning to the screen later in the day updates it.
 */
package com.solvitra.truemobilehealth.support;

import android.Manifest;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvitra.truemobilehealth.AppHelper;
import com.solvitra.truemobilehealth.DatabaseHandler;
import com.solvitra.truemobilehealth.ExtensionsKt;
import com.solvitra.truemobilehealth.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class SupportFragment extends Fragment {

    /**
     * Only the hour field is read; "H" gives 0 to 23 in the default time zone.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss");
    private ListView supportListView;

    private TextView soberDaysView;
    private TextView aftercareDaysView;

    private LinearLayout lineWidth;
    private DatabaseHandler dbHandler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        final SharedPreferences preferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferences.edit();

        // Only builds whose app name matches this fixed title show it. Every other build shows the
        // tenant name stored in preferences, or an empty title if none is stored.
        if (getResources().getString(R.string.app_name).equalsIgnoreCase("The Addictions Coach")){
        ((TextView) (Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).getCustomView())
                .findViewById(R.id.title_text)).setText(getResources().getString(R.string.app_name));
        }else {
            ((TextView) (Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).getCustomView())
                    .findViewById(R.id.title_text)).setText(preferences.getString("tenant_name",""));
        }
        if (ActivityCompat.checkSelfPermission(getActivity().getBaseContext(), Manifest.permission.CALL_PHONE
        )
                != PackageManager.PERMISSION_GRANTED) {
            // Requested only when not yet granted; 400 is the request code passed along with the
            // request.
            ExtensionsKt.requestPermission(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 400);
        }
        return inflater.inflate(R.layout.fragment_support, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHandler = DatabaseHandler.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        changeBackground(view);

        List<SupportContact> contacts = new ArrayList<>();
        // The rows are copied into a new list, so sorting never reorders the list the handler
        // returned.
        contacts.addAll(dbHandler.getSupportNetwork());
        sortContacts(contacts);
        Date date = new Date();

        soberDaysView = view.findViewById(R.id.soberDaysView);
        // Both counters are computed from the same moment, so they agree with each other.
        soberDaysView.setText(AppHelper.getSoberDate(date, getActivity()));

        aftercareDaysView = view.findViewById(R.id.aftercareDaysView);
        aftercareDaysView.setText(AppHelper.getProgramDay(date, false, getActivity()));

        ImageView dividingLine = view.findViewById(R.id.dividingLine);
        ViewGroup.LayoutParams params = dividingLine.getLayoutParams();
        params.width = getDividingLineWidth();

        supportListView = view.findViewById(R.id.supportListView);
        SupportListAdapter adapter = new SupportListAdapter(getActivity(), R.layout.support_item_view, contacts);
        supportListView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // getView() may be null here; then findViewById throws, the exception is caught, and
            // the background is left as it was.
            changeBackground(getView());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        IntentFilter soberDay = new IntentFilter("com.solvitra.solvitra.newSoberDate");
        soberDay.addAction("com.solvitra.solvitra.soberDay");
        getActivity().registerReceiver(soberDayReceiver, soberDay);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on onResume having registered it.
        getActivity().unregisterReceiver(soberDayReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void sortContacts(List<SupportContact> contacts) {
        // Explicit comparisons avoid the overflow that subtracting two order values could cause.
        // Collections.sort is stable, so contacts with equal order keep the order the database
        // gave them.
        Collections.sort(contacts, new Comparator<SupportContact>() {
            @Override
            public int compare(SupportContact contact, SupportContact t1) {
                int c;
                if (contact.getOrder() < t1.getOrder())
                    c = -1;
                else if (contact.getOrder() > t1.getOrder())
                    c = 1;
                else
                    c = 0;

                return c;
            }
        });
    }

    private int getDividingLineWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        Bitmap dottedLine = ((BitmapDrawable) ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.dividing_line_circle)).getBitmap();
        int width = dottedLine.getWidth();

        // Rounds the screen width down to whole dot tiles and drops one more, so the line ends on
        // a full dot with room to spare. A 1080 px screen and a 40 px tile give 27 tiles; minus
        // one is 26, so 1040 px.
        return ((screenWidth / width) - 1) * width;
    }

    private void changeBackground(View view) {
        String currentTime = this.timeFormat.format(new Date(System.currentTimeMillis()));
        int hour = Integer.parseInt(currentTime.split(":")[0]);
        RelativeLayout backgroundLayout = view.findViewById(R.id.supportBackgroundLayout);

        // The three ranges cover every hour exactly once: 19 to 5 is evening, 6 to 11 morning and
        // 12 to 18 afternoon. For example, 18:59 gives hour 18 and the afternoon image.
        if ((hour >= 19 && hour <= 24) || (hour >= 0 && hour < 6)) {
            backgroundLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_evening));
        }
        if (hour >= 6 && hour < 12)
            backgroundLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_morning));
        if (hour >= 12 && hour < 19)
            backgroundLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_afternoon));
    }

    private BroadcastReceiver soberDayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("RECEIVE ME", "Sober Date");
            if (intent.getAction() == null)
                return;

            // Only the sober-day counter is refreshed; the program-day counter keeps the value set
            // in onViewCreated.
            if (intent.getAction().equals("com.solvitra.solvitra.newSoberDate") || intent.getAction().equals("com.solvitra.solvitra.soberDay"))
                if (soberDaysView != null)
                    soberDaysView.setText(AppHelper.getSoberDate(new Date(), getActivity()));
        }
    };
}
