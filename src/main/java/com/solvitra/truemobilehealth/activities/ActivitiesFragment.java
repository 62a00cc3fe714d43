/*
 * Shows one day's activity list and a horizontal row of mood emojis, with buttons to step a day
 * back or forward and taps on the date or program-day text to jump back to today. Each date change
 * updates displayedDate and the static dateShowing, then runs LoadActivitiesTask, which reads
 * dateShowing in the background. It returns the day's and the week's activities through
 * onActivitiesLoaded, which filters, sorts and publishes them. Moods arrive from both
 * LoadDisplayMoodsTask and EmojiService and are merged by view tag. onCreate, onCreateView and
 * onActivityCreated must run in that order, and the broadcast receiver is registered only between
 * onResume and onPause.
 */
package com.solvitra.truemobilehealth.activities;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvitra.truemobilehealth.AppHelper;
import com.solvitra.truemobilehealth.DatabaseHandler;
import com.solvitra.truemobilehealth.DatabaseResults;
import com.solvitra.truemobilehealth.DisplayMood;
import com.solvitra.truemobilehealth.ExtensionsKt;
import com.solvitra.truemobilehealth.GlideApp;
import com.solvitra.truemobilehealth.MainActivity;
import com.solvitra.truemobilehealth.R;
import com.solvitra.truemobilehealth.receivers.MyResultReceiver;
import com.solvitra.truemobilehealth.services.EmojiService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ActivitiesFragment extends Fragment implements MyResultReceiver.Receiver, DatabaseResults {
    private final int NUMBER_OF_EMOJIS = 20;
    private final int NUMBER_OF_TOTAL_EMOJIS = 26;
    /**
     * Static so that the static LoadActivitiesTask can read the day to query when it runs, not
     * when it is built.
     */
    public static Date dateShowing;
    private DatabaseHandler dbHandler;
    private int clientId;
    /**
     * yyyy-MM-dd string used both as the database query key and to compare whole days, ignoring
     * the time of day.
     */
    private SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private ProgressBar progress;
    private ListView activitiesListView;
    private ActivityListAdapter activityListAdapter;

    private Animation moodAnim;

    private ImageButton nextDateButton;
    private ImageButton previousDateButton;
    private TextView currentDateTextView;
    private TextView programDay;
    private SimpleDateFormat simpleDateFormat;
    private Date displayedDate;
    private RelativeLayout moodParent;

    private HorizontalScrollView moods;
    private List<View> emojis;
    private List<ActivityModel> activities;
    private TextView emptyView;
    private SharedPreferences preferences;
    /**
     * True whenever the shown day differs from AppHelper's current date as a yyyy-MM-dd string;
     * reloadActivities hides the mood row while it is set.
     */
    public static boolean notToday;
    /**
     * Pattern H gives hours 0 to 23, which changeBackground reads as the first field.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss");

    /**
     * The framework re-creates fragments through this public no-argument constructor, so it must
     * stay.
     */
    public ActivitiesFragment() {
    }


    /**
     * Attaches an empty arguments bundle; the fragment reads no arguments.
     */
    public static ActivitiesFragment newInstance() {
        ActivitiesFragment fragment = new ActivitiesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Kept in a field because cantSwitchDates and activityReceiver read program_start and
        // program_end from it later.
        preferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        sharedPreferences.edit();
        // When the app name resource matches one fixed name, the bar title shows that name;
        // otherwise it shows the stored tenant_name, or nothing when that is absent.
        if(getResources().getString(R.string.app_name).equalsIgnoreCase("The Addictions Coach")) {
            ((TextView) Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).getCustomView().findViewById(R.id.title_text)).setText(getResources().getString(R.string.app_name));
        }
        else
            ((TextView) Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).getCustomView().findViewById(R.id.title_text)).setText(sharedPreferences.getString("tenant_name",""));

        // With no logged-in user the stored client_id is used, and it falls back to 0 when none is
        // stored.
        clientId = (AppHelper.getCurrentUser() == null) ? sharedPreferences.getInt("client_id", 0) : AppHelper.getCurrentUser().getId();
        simpleDateFormat = new SimpleDateFormat("EEEE MMM dd, yyyy");
        displayedDate = new Date();
        notToday = false;
        // Both copies start at now, so the first load queries today, and AppHelper's current date
        // becomes the reference that later sets notToday.
        dateShowing = displayedDate;
        AppHelper.setCurrentDate(displayedDate);

        Log.d("CUS" , "" + AppHelper.getCurrentUser());

        return inflater.inflate(R.layout.fragment_activities, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The background is picked here and again in onResume, so it follows the clock when the
        // user returns to the screen.
        changeBackground(view);
    }

    private void changeBackground(View view) {
        // The hour is taken from the formatted time; at 14:05 the string "14:05:00" gives 14,
        // which selects the afternoon background.
        int timeOfDay = Integer.parseInt(timeFormat.format(new Date()).split(":")[0]);
        RelativeLayout background = view.findViewById(R.id.activitiesConstraintLayout);
        // Evening covers 19 to 23 and 0 to 5; the three checks do not overlap, so exactly one
        // background is set for each hour.
        if ((timeOfDay >= 19 && timeOfDay <= 24) || (timeOfDay >= 0 && timeOfDay < 6)) {
            background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_evening));
        }
        if (timeOfDay >= 6 && timeOfDay < 12) {
            background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_morning));
        }
        if (timeOfDay >= 12 && timeOfDay < 19) {
            background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_afternoon));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no mood chosen yet, the row slides in again and is scrolled to its start so the
        // first emojis show.
        if (AppHelper.getSelectedEmoji() == null) {
            moodParent.startAnimation(moodAnim);
            moods.postDelayed(new Runnable() {
                public void run() {
                    moods.fullScroll(HorizontalScrollView.FOCUS_LEFT);
                }
            }, 0L);
        }
        // getView() can be null here, and the NullPointerException from changeBackground is caught
        // and only printed.
        try {
            changeBackground(getView());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Paired with the unregister in onPause; registering here without that would leak the
        // receiver or register it twice.
        getActivity().registerReceiver(activityReceiver, new IntentFilter("com.solvitra.solvitra.activitiesUpdated"));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler and the activity list must exist before onActivityCreated builds the adapter
        // on that same list.
        dbHandler = DatabaseHandler.getInstance(getActivity());
        activities = new ArrayList<>();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Runs after onCreateView, so the inflated view, clientId and displayedDate are already
        // set.
        progress = (ProgressBar) getView().findViewById(R.id.progress);
        activitiesListView = (ListView) getView().findViewById(R.id.activityListView);
        activityListAdapter = new ActivityListAdapter(getActivity().getApplicationContext(), R.layout.activity_item_view, activities);
        activitiesListView.setAdapter(activityListAdapter);

        nextDateButton = (ImageButton) getView().findViewById(R.id.nextDateButton);
        previousDateButton = (ImageButton) getView().findViewById(R.id.previousDateButton);
        currentDateTextView = (TextView) getView().findViewById(R.id.currentDate);
        emptyView = (TextView) getView().findViewById(R.id.empty_view);
        emptyView.setText(getString(R.string.empty_view_message, ExtensionsKt.getSettingsPrefs(getActivity()).getString("coach_term", "Coach")));

        runLoadActivitiesTask();
        // Mood loading starts twice, here and through EmojiService below;
        // addEmojisToHorizontalList skips moods already shown, so the two deliveries can arrive in
        // either order.
        new LoadDisplayMoodsTask(dbHandler, this).execute();
        setupMoodList();
        // onPostExecute runs on the main thread only after this method returns, so the list exists
        // before the database task delivers moods.
        emojis = new ArrayList<>();
        new EmojiService(activity).loadDisplayMoods(this);
        programDay = (TextView) getView().findViewById(R.id.solviTraDays);
        programDay.setTypeface(null, Typeface.BOLD);
        programDay.setText(AppHelper.getProgramDay(displayedDate, true, getActivity()));
        programDay.setOnClickListener(currentDayListener);

        currentDateTextView.setText(simpleDateFormat.format(displayedDate));
        currentDateTextView.setOnClickListener(currentDayListener);
        nextDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextDay();
            }
        });

        previousDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPreviousDay();
            }
        });

        // Publishes the same list object the adapter holds, before any rows have loaded.
        AppHelper.setActivities(activities);

    }

    /**
     * moodAnim, moods and moodParent are set here, and onResume and reloadActivities depend on
     * them.
     */
    private void setupMoodList() {
        moodAnim = createAnimation();
        moods = (HorizontalScrollView) getView().findViewById(R.id.moodView);
        moodParent = getView().findViewById(R.id.moodParentLayout);
        if (AppHelper.getSelectedEmoji() == null) {
            moodParent.startAnimation(moodAnim);
        } else {
            // The 100 ms delay lets the row lay out, because scrollToSelectedView needs the
            // measured left, right and width values.
            moods.postDelayed(new Runnable() {
                public void run() {
                    scrollToSelectedView();
                }
            }, 100L);
        }
    }

    // Returns "before" or "after" when the date lies at the edge of the program range, otherwise "".
    private String cantSwitchDates(Date date) {
        // A new formatter is made on every call, and only the date part before "T" of each stored
        // value is parsed, so the limits fall at midnight.
        SimpleDateFormat tempDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            String programEnd = (AppHelper.getCurrentUser() == null) ? preferences.getString("program_end", "") : AppHelper.getCurrentUser().getProgram_end();
            String programStart = (AppHelper.getCurrentUser() == null) ? preferences.getString("program_start", "") : AppHelper.getCurrentUser().getProgram_start();

            Date dateSolviTraEnd = tempDateFormatter.parse(programEnd.split("T")[0]);
            Date dateSolviTraStart = tempDateFormatter.parse(programStart.split("T")[0]);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Stepping back a day means "before" applies on the start day itself: shown at 10:00
            // on the start day, the day before at 10:00 is earlier than the start at midnight.
            calendar.add(Calendar.DATE, -1);
            if (calendar.getTime().before(dateSolviTraStart)) {
                return "before";
            } else if (date.after(dateSolviTraEnd)) {
                return "after";
            } else {
                return "";
            }
        } catch (ParseException e) {
            // A missing or unparseable stored date ends here, and "" leaves both buttons enabled.
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(activityReceiver);
    }

    /**
     * Resets the view to today if the shown day has gone past the program end, then reloads the
     * list.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.solvitra.solvitra.activitiesUpdated")) {
                Log.d("Activity Result", "Received");
                // Broadcasts can arrive after the view is torn down, and the updates below need
                // its views.
                if (getView() == null) return;
                SimpleDateFormat tempDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                try {
                    // Unlike cantSwitchDates, this reads the end only from preferences, even when
                    // a user is logged in.
                    String programEnd = preferences.getString("program_end", "");
                    Date solviTraEndDate = tempDateFormatter.parse(programEnd.split("T")[0]);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(solviTraEndDate);
                    Date endDate = new Date(calendar.getTimeInMillis());
                    // The end is midnight of its day, so a shown time on the end day itself also
                    // counts as after it and is reset to today.
                    if (displayedDate.after(endDate)) {
                        displayedDate = new Date();
                        ActivitiesFragment.notToday = false;
                        ActivitiesFragment.dateShowing = displayedDate;
                        currentDateTextView.setText(simpleDateFormat.format(displayedDate));
                        programDay.setText(AppHelper.getProgramDay(displayedDate, true, getActivity()));
                        reloadActivities(dbDateFormat.format(displayedDate));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // This reload runs in every case, including after the reset above, which has
                // already started one through reloadActivities.
                runLoadActivitiesTask();
            }
        }
    };

    /**
     * Part of MyResultReceiver.Receiver; it only logs and changes nothing.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Log.d("Why are you received", "Received");
    }

    @Override
    public void onActivitiesLoaded(List<ActivityModel> result) {
        // The tab may have been left while the day loaded.
        if (getView() == null) return;
        showLoadingIcon(false);
        // The adapter's backing list receives every row, including untitled ones, before
        // sortActivities filters and sorts result in place.
        activities.clear();
        activities.addAll(result);
        // Also sets the enable state of the date buttons for the shown day before the list is
        // filtered and sorted.
        sortActivities(result);
        AppHelper.setActivities(result);
        activityListAdapter.loadActivities(result);
    }


    @Override
    public void onDisplayMoodsLoaded(List<DisplayMood> result) {
        // Called from both mood sources, each with its own list.
        addEmojisToHorizontalList(result);
    }

    private void loadPreviousDay() {

        Calendar calendar = Calendar.getInstance();
        // The first day of the week does not affect adding days, so stepping is one calendar day
        // either way.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(displayedDate);
        calendar.add(Calendar.DATE, -1);
        displayedDate = calendar.getTime();
        dateShowing = displayedDate;
        // Days are compared as yyyy-MM-dd strings, so stepping back and then forward on the same
        // day sets notToday to false again.
        notToday = !dbDateFormat.format(displayedDate).equals(dbDateFormat.format(AppHelper.getCurrentDate()));
        // Stops any slide-in still running so the row does not keep animating across a day change.
        moodAnim.cancel();
        currentDateTextView.setText(simpleDateFormat.format(calendar.getTime()));
        programDay.setText(AppHelper.getProgramDay(displayedDate, true, getActivity()));
        reloadActivities(dbDateFormat.format(displayedDate));
    }


    /**
     * Mirrors loadPreviousDay with +1; the next button is disabled by sortActivities once the end
     * day is shown.
     */
    private void loadNextDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(displayedDate);
        calendar.add(Calendar.DATE, 1);
        displayedDate = calendar.getTime();
        dateShowing = displayedDate;
        notToday = !dbDateFormat.format(displayedDate).equals(dbDateFormat.format(AppHelper.getCurrentDate()));
        moodAnim.cancel();
        currentDateTextView.setText(simpleDateFormat.format(calendar.getTime()));
        programDay.setText(AppHelper.getProgramDay(displayedDate, true, getActivity()));
        reloadActivities(dbDateFormat.format(displayedDate));
    }

    private void reloadActivities(String date) {
        // The mood row only shows on today; returning to today slides it in or centers the chosen
        // mood.
        if(notToday) moodParent.setVisibility(View.GONE);
        else {
            moodParent.setVisibility(View.VISIBLE);
            if (AppHelper.getSelectedEmoji() == null) {
                moodParent.startAnimation(moodAnim);
            } else {
                // post instead of a delay, because the row already has its layout when the day
                // changes.
                moods.post(new Runnable() {
                    public void run() {
                        scrollToSelectedView();
                    }
                });
            }
        }
        runLoadActivitiesTask();

    }


    /**
     * Assumes a mood is selected; every caller checks getSelectedEmoji() is not null before
     * scheduling it.
     */
    private void scrollToSelectedView() {
        View scroll = (View) AppHelper.getSelectedEmoji().getParent();
        int left = scroll.getLeft();
        int right = scroll.getRight();
        int moodDisplayWidth = moods.getWidth();
        // Centers the emoji's wrapper in the visible row: left 1200, right 1360 and width 1080
        // give (2560 - 1080) / 2 = 740, putting the item's center 1280 in the middle of 740 to
        // 1820.
        int x = (left + right - moodDisplayWidth) / 2;
        moods.smoothScrollTo(x, 0);
    }

    private void showLoadingIcon(boolean showLoadingIcon) {
        // The message is rebuilt each time so a changed coach_term setting shows up, with "Coach"
        // as the default.
        emptyView.setText(getString(R.string.empty_view_message, ExtensionsKt.getSettingsPrefs(getActivity()).getString("coach_term", "Coach")));
        if (showLoadingIcon) {
            activitiesListView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            activitiesListView.setVisibility(View.VISIBLE);
            activitiesListView.setEmptyView(emptyView);
        }
    }


    @NonNull
    private TranslateAnimation createAnimation() {
        // Starts a full screen width to the right and moves to its place over 1250 ms; the
        // interpolator pulls back first and overshoots at the end.
        TranslateAnimation moodAnim = new TranslateAnimation(Resources.getSystem().getDisplayMetrics().widthPixels, 0, 0, 0);
        moodAnim.setDuration(1250);
        moodAnim.setInterpolator(new AnticipateOvershootInterpolator());
        return moodAnim;
    }


    /**
     * Holds no fragment reference of its own; the result goes back through the DatabaseResults
     * callback given to the constructor.
     */
    private static class LoadActivitiesTask extends AsyncTask<Void, Void, List<ActivityModel>> {
        int clientId;
        SimpleDateFormat dbDateFormat;
        DatabaseHandler dbHandler;
        DatabaseResults activityResult;

        LoadActivitiesTask(DatabaseHandler dbHandler, int clientId, SimpleDateFormat dbDateFormat, DatabaseResults activityResult) {
            this.dbHandler = dbHandler;
            this.clientId = clientId;
            this.dbDateFormat = dbDateFormat;
            this.activityResult = activityResult;
        }

        @Override
        protected List<ActivityModel> doInBackground(Void... voids) {
            // The day query uses the date being shown, as the weekly query below does.
            List<ActivityModel> activities =

                        dbHandler.getActivities(clientId,
                                dbDateFormat.format(
                                        dateShowing));

            // Week rows from AppHelper's Monday through its end of week are appended after the day
            // rows, in the same list.
            activities.addAll(dbHandler.getWeeklyActivities(clientId,AppHelper.getMonday(),AppHelper.getEndOfWeek()));
            return activities;
        }

        @Override
        protected void onPostExecute(List<ActivityModel> result) {
            super.onPostExecute(result);
            // Runs on the main thread, so the callback may touch views.
            activityResult.onActivitiesLoaded(result);
        }
    }

    /**
     * Uses cantSwitchDates to enable or dim the date buttons, then changes result in place:
     * untitled rows are removed and the rest sorted by title.
     */
    public void sortActivities(List<ActivityModel> result){

        if(cantSwitchDates(displayedDate).equals("before")) {
            // Dimmed to 0.7 alpha while disabled and restored to 1.0 when enabled, so the state is
            // visible.
            previousDateButton.setEnabled(false);
            previousDateButton.setAlpha(0.7f);
            nextDateButton.setEnabled(true);
            nextDateButton.setAlpha(1.0f);
        }
        else if(cantSwitchDates(displayedDate).equals("after")){
            nextDateButton.setEnabled(false);
            nextDateButton.setAlpha(0.7f);
            previousDateButton.setEnabled(true);
            previousDateButton.setAlpha(1.0f);
        }
        else{
            nextDateButton.setEnabled(true);
            nextDateButton.setAlpha(1.0f);
            previousDateButton.setEnabled(true);
            previousDateButton.setAlpha(1.0f);
        }

        // Rows are collected first and removed afterwards, because removing inside the for-each
        // over result would throw ConcurrentModificationException.
        List<ActivityModel> toBeRemoved = new ArrayList<>();

        for (ActivityModel a : result) {
            if (a.getTitle() == null) {
                toBeRemoved.add(a);
            }
        }

        for (ActivityModel remove: toBeRemoved
             ) {
            result.remove(remove);

        }

        // Ordering is by String.compareTo, which is case-sensitive, so uppercase titles sort
        // before lowercase ones; removing null titles above keeps it from failing.
        Collections.sort(result, new Comparator<ActivityModel>() {
            @Override
            public int compare(ActivityModel activity1, ActivityModel activity2) {
                return activity1.getTitle().compareTo(activity2.getTitle());
            }
        });

    }



    /**
     * Reads the mood list off the main thread and hands it to onDisplayMoodsLoaded.
     */
    private static class LoadDisplayMoodsTask extends AsyncTask<Void, Void, List<DisplayMood>> {

        DatabaseHandler dbHandler;
        DatabaseResults moodResults;

        LoadDisplayMoodsTask(DatabaseHandler dbHandler, DatabaseResults moodResults) {
            this.dbHandler = dbHandler;
            this.moodResults = moodResults;
        }

        @Override
        protected List<DisplayMood> doInBackground(Void... voids) {
            return dbHandler.getDisplayMoods();
        }

        @Override
        protected void onPostExecute(List<DisplayMood> result) {
            super.onPostExecute(result);
            moodResults.onDisplayMoodsLoaded(result);
        }
    }


    private void addEmojisToHorizontalList(List<DisplayMood> result) {
        // Either mood source can deliver after the view is gone.
        if (getView() == null) return;
        LinearLayout emojiList = (LinearLayout) getView().findViewById(R.id.emojiList);
        for (final DisplayMood mood : result) {
            // A disabled mood is skipped; the moods after it are still shown.
            if (!mood.getEnabled()) continue;
            // Moods are matched by tag so that a second delivery, from both the database task and
            // EmojiService, does not add a mood twice. findViewWithTag looks at the plain view
            // tag, which the image carries as well as R.id.moodId.
            View duplicateView = emojiList.findViewWithTag(mood.getId());
            if (duplicateView != null) continue;
            // Each mood becomes a vertical wrapper with the image above its name;
            // scrollToSelectedView centers on this wrapper, the image's parent.
            LinearLayout linearLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LLParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.emojiMargin);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            final ImageView image = new ImageView(getActivity());
            GlideApp.with(getActivity()).load(mood.getList_image_url()).diskCacheStrategy(DiskCacheStrategy.DATA).into(image);
            final RelativeLayout.LayoutParams IVParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            IVParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // LayoutParams sizes are in pixels, so the image is 160 by 160 px whatever the screen
            // density.
            IVParams.height = 160;
            IVParams.width = 160;
            int padding = getResources().getDimensionPixelSize(R.dimen.emoji_padding);
            image.setPadding(padding,padding,padding,padding);
            image.setTag(mood.getId());
            // The keyed tags carry id and classification for the click handler and for matching
            // against the selected emoji.
            image.setTag(R.id.moodId, mood.getId());
            image.setTag(R.id.moodClassification, mood.getClassification());
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a MainActivity host receives the click; in any other activity the tap
                    // does nothing.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).onEmojiClicked(image);
                    }
                }
            });
            linearLayout.addView(image, IVParams);
            final TextView textView = new TextView(getActivity());
            final RelativeLayout.LayoutParams TVParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            TVParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            TVParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.emojiMargin), 0, 0);
            textView.setText(mood.getName());
            textView.setTextColor(Color.parseColor("#ffffff"));
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setTextSize(14f);
            linearLayout.addView(textView, TVParams);

            emojiList.addView(linearLayout, LLParams);
            // emojis keeps growing across both deliveries and is shared with AppHelper.
            emojis.add(image);
            if (AppHelper.getSelectedEmoji() != null) {
                // Marks the new image if it has the same mood id as the saved selection, so the
                // highlight survives re-creating the row.
                if (image.getTag(R.id.moodId).equals(AppHelper.getSelectedEmoji().getTag(R.id.moodId))) {
                    image.setBackgroundResource(R.drawable.mood_selected);
                }
            }

        }
        // Called even when every mood was skipped, so AppHelper always gets the current list.
        AppHelper.setEmojis(emojis);

    }

    /**
     * Shared by the date text and the program-day text; it jumps to today and reloads, with the
     * same steps as the receiver's reset.
     */
    private View.OnClickListener currentDayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ActivitiesFragment.this.displayedDate = new Date();
            ActivitiesFragment.notToday = false;
            ActivitiesFragment.dateShowing = ActivitiesFragment.this.displayedDate;
            ActivitiesFragment.this.currentDateTextView.setText(ActivitiesFragment.this.simpleDateFormat.format(ActivitiesFragment.this.displayedDate));
            ActivitiesFragment.this.programDay.setText(AppHelper.getProgramDay(ActivitiesFragment.this.displayedDate, true, ActivitiesFragment.this.getActivity()));
            ActivitiesFragment.this.reloadActivities(ActivitiesFragment.this.dbDateFormat.format(ActivitiesFragment.this.displayedDate));
        }
    };


    private void runLoadActivitiesTask() {
        try {
            // The spinner is shown before the query starts, and onActivitiesLoaded hides it again.
            showLoadingIcon(true);
            // A new task is made on each call, since an AsyncTask instance can be executed only
            // once.
            new LoadActivitiesTask(dbHandler, clientId, dbDateFormat, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
