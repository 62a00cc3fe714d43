/*
 * Binds each activity to a swipeable row showing its title, daily and weekly checkmarks counted
 * from progress in the local database, an add button and a swipe-revealed delete button. Adding
 * stores a progress under a random local id, then posts it or queues it in AppHelper's offline
 * list. Deleting removes the last stored id, then sends or queues that delete the same way. Each
 * getView call reassigns the shared row fields that the checkmark helpers read. A 401 reply to
 * either request clears preferences and tables and opens the login screen.
 */
package com.solvitra.truemobilehealth.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.solvitra.truemobilehealth.AnalyticsExtensionsKt;
import com.solvitra.truemobilehealth.AppHelper;
import com.solvitra.truemobilehealth.DatabaseHandler;
import com.solvitra.truemobilehealth.LoginActivity;
import com.solvitra.truemobilehealth.MainApplication;
import com.solvitra.truemobilehealth.R;
import com.solvitra.truemobilehealth.utils.AnalyticsEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ActivityListAdapter extends ArrayAdapter<ActivityModel> {

    /**
     * Day key format, as in 2-digit month and day after a 4-digit year, used for database lookups
     * and for the dbDate stored with each new progress.
     */
    SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The row view fields below are overwritten on every getView call, so they always refer to the
     * row currently being bound; the checkmark helpers depend on that.
     */
    LinearLayout weeklyLayout;
    LinearLayout dailyLayout;
    TextView dailyLabel;
    TextView weeklyLabel;
    RelativeLayout excessLayout;
    Context context;
    SwipeLayout swipeLayout = null;
    LinearLayout deleteButton;
    DatabaseHandler dbHandler;
    LayoutInflater inflater;
    List<ActivityModel> activities;
    /**
     * Token and client id are read once in the constructor and reused for every request and
     * database query this adapter makes.
     */
    String authToken;
    int clientId;
    SimpleDateFormat simpleDateFormat;
    private GestureDetector mGestureDetector;

    public ActivityListAdapter(Context context, int textViewResourceId, List<ActivityModel> activities) {
        super(context, textViewResourceId, activities);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This is the same list ArrayAdapter was built with, so editing it in loadActivities
        // changes what the adapter shows.
        this.activities = activities;
        this.context = context;
        this.dbHandler = DatabaseHandler.getInstance(context);
        simpleDateFormat = new SimpleDateFormat("EEE MMM dd, yyyy");

        // Uses the signed-in user when AppHelper has one, else the values saved in the
        // "preferences" file, defaulting to an empty token and client id 0.
        authToken = (AppHelper.getCurrentUser() == null ? context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("auth_token", "") : AppHelper.getCurrentUser().getAuth_token());
        clientId = (AppHelper.getCurrentUser() == null ? context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("client_id", 0) : AppHelper.getCurrentUser().getId());
    }

    // Gesture detector that only logs the touch gestures it sees
    private void setupGestureDetector() {
        // initialize a Gesture Detector
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.i(getClass().getName(), "onDoubleTap");
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                Log.i(getClass().getName(), "onDoubleTapEvent");
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                Log.i(getClass().getName(), "onDown");
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.i(getClass().getName(), "onFling");
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Log.i(getClass().getName(), "onLongPress");
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Log.i(getClass().getName(), "onScroll");
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                Log.i(getClass().getName(), "onShowPress");
            }

            // Only a confirmed single tap reports true; every other callback returns false.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.i(getClass().getName(), "onSingleTapConfirmed");
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.i(getClass().getName(), "onSingleTapUp");
                return false;
            }
        });
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row may be passed in, so every piece of row state below is set on each call
        // rather than assumed fresh.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_item_view, parent, false);
        }
        final ActivityModel currentActivity = activities.get(position);
        RelativeLayout background = (RelativeLayout) convertView.findViewById(R.id.activity_item_background_view);
        // Must come before the other row setup only in that it needs the background view; its
        // choice depends on position alone.
        setBackground(position, background);


        // Shared by the daily and weekly helpers, which each set its visibility from their own
        // surplus, so with both requirements set the weekly result is what stays.
        excessLayout = (RelativeLayout) convertView.findViewById(R.id.excessLayout);

        //Setup swipe layout

        swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe_layout);

        swipeLayout.setLeftSwipeEnabled(false);

        swipeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // With a detector present its result decides whether the touch is consumed; with
                // none, returning false leaves the event to the swipe layout's own handling.
                if (mGestureDetector != null) {
                    // let the gesture detector inspect all events.
                    return mGestureDetector.onTouchEvent(motionEvent);
                }

                return false;
            }
        });
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, convertView.findViewById(R.id.bottom_wrapper));
        // The row turns white while the delete button is being pulled out or is open, and back to
        // purple as it closes.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.purple));
            }

            @Override
            public void onClose(SwipeLayout layout) {
                layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.purple));
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });
        //Swiping to reveal the delete button is only allowed on today's list
        swipeLayout.setSwipeEnabled(!ActivitiesFragment.notToday);
        //setup delete button
        deleteButton = (LinearLayout) convertView.findViewById(R.id.bottom_wrapper);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes from the model captured for this row at bind time, not from a position
                // lookup.
                deleteProgress(currentActivity);
            }
        });


        dailyLabel = (TextView) convertView.findViewById(R.id.dailyLabel);
        dailyLayout = (LinearLayout) convertView.findViewById(R.id.dailyItemLayout);
        // Cleared first because a recycled row still holds the checkmarks of the activity it
        // showed before.
        dailyLayout.removeAllViews();
        // A zero requirement hides the whole section; otherwise the helper also resets swipe
        // enablement, overriding the notToday rule set just above, and the weekly helper runs
        // after this one, so it decides when both requirements are nonzero.
        if (currentActivity.getDaily_req() == 0) {
            dailyLayout.setVisibility(View.GONE);
            dailyLabel.setVisibility(View.GONE);
        } else {
            dailyLayout.setVisibility(View.VISIBLE);
            dailyLabel.setVisibility(View.VISIBLE);
            setupDailyActivityCheckmarks(currentActivity);
        }

        weeklyLabel = (TextView) convertView.findViewById(R.id.weeklyLabel);
        weeklyLayout = (LinearLayout) convertView.findViewById(R.id.weeklyItemLayout);
        weeklyLayout.removeAllViews();
        if (currentActivity.getWeekly_req() == 0) {
            weeklyLabel.setVisibility(View.GONE);
            weeklyLayout.setVisibility(View.GONE);
        } else {
            weeklyLabel.setVisibility(View.VISIBLE);
            weeklyLayout.setVisibility(View.VISIBLE);
            setupWeeklyActivityCheckmarks(currentActivity);
        }

        final TextView title = (TextView) convertView.findViewById(R.id.activityTitle);


        // A title of 25 or more characters, e.g. one of 30, gets the smaller text dimension; both
        // branches set a size so a recycled row never keeps the wrong one.
        if (currentActivity.getTitle().toCharArray().length >= 25) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.activity_item_text_size_sm));

        } else {
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.activity_item_text_size));
        }
        title.setText(currentActivity.getTitle());

        ImageButton addButton = (ImageButton) convertView.findViewById(R.id.addButton);

        // On any day but today the add button is disabled and faded to 40% opacity.
        if (ActivitiesFragment.notToday) {
            addButton.setEnabled(false);
            addButton.setAlpha(0.4f);
        } else {
            addButton.setEnabled(true);
            addButton.setAlpha(1.0f);
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position, which addProgress resolves against
                // AppHelper.getActivities() rather than this adapter's list.
                addProgress(position);
            }
        });
        return convertView;
    }

    /**
     * Records one unit of progress for the activity at position in AppHelper.getActivities(),
     * which must be in the same order as this adapter's rows. The local row is written before any
     * network call so the redraw from notifyDataSetChanged already counts it.
     */
    private void addProgress(int position) {
        final ActivityModel model = AppHelper.getActivities().get(position);
        Random random = new Random();
        // Any int value, negatives included, can come out here; it serves as the local id until
        // the server's record is stored in its place.
        final int id = random.nextInt();
        // The creation time is now in ISO 8601 form, and the day key is today's date, not
        // ActivitiesFragment.dateShowing.
        final ActivityProgress progress = new ActivityProgress(id, model.getId(), clientId, ISO8601Utils.format(new Date()), dbDateFormat.format(Calendar.getInstance().getTime()));
        dbHandler.addProgress(progress);
        context.startService(new Intent(context, ActivitiesService.class));
        notifyDataSetChanged();
        if (isNetworkConnected()) {
            // The request carries its own timestamp taken at this call, not the string stored in
            // progress.
            MainApplication.tenantApi.postProgress(authToken, model.getId(), ISO8601Utils.format(new Date())).enqueue(new Callback<ActivityProgress>() {
                @Override
                public void onResponse(Call<ActivityProgress> call, Response<ActivityProgress> response) {
                    // After this logout the code still reaches the body check below; Retrofit
                    // returns a null body for an unsuccessful code, so a 401 ends in the logging
                    // branch.
                    if (response.code() == 401) {
                        final SharedPreferences pref = getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor prefEditor = pref.edit();
                        prefEditor.clear();
                        prefEditor.apply();
                        dbHandler.deleteTables();
                        AppHelper.LAST_ACTIVITIES_LOAD = "";
                        getContext().startActivity(new Intent(getContext(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (response.body() != null) {
                        AnalyticsExtensionsKt.logAnalyticsEvent(context, "Activity", new AnalyticsEvent.Builder()
                                .category("Activity")
                                .action("Update")
                                .label("Incremented")
                                .build());
                        // Copies the local day key onto the server's record so it keeps the same
                        // date once stored.
                        response.body().setDbDate(progress.getDbDate());
                        // Hands the server record and the temporary random id to the database so
                        // the entry added above can be matched.
                        dbHandler.updateProgress(response.body(), id);
                        Toast.makeText(getContext(), R.string.toast_progress_added, Toast.LENGTH_LONG).show();
                    } else {
                        Log.d("Body", "Null");
                        Log.d("Response Code", response.code() + "");
                    }
                }

                @Override
                public void onFailure(Call<ActivityProgress> call, Throwable t) {
                    Log.d("Progress", "Failed");
                }
            });
        } else {
            // Offline the same toast is shown, and the progress joins AppHelper's add queue, which
            // AddProgressService posts and then clears.
            Toast.makeText(getContext(), R.string.toast_progress_added, Toast.LENGTH_LONG).show();
            AppHelper.getOfflineProgressAdd().add(progress);
        }
    }

    /**
     * Removes the progress whose id is last in the list dbHandler.getProgresses returns for this
     * client and activity; with no ids stored nothing happens. The local delete and redraw happen
     * before the server is told.
     */
    private void deleteProgress(final ActivityModel model) {
        List<Integer> ids = new ArrayList<>(dbHandler.getProgresses(clientId, model.getId()));
        if (ids.size() > 0) {
            final int id = ids.get(ids.size() - 1);
            dbHandler.deleteProgress(model.getId(), id);
            notifyDataSetChanged();
            if (isNetworkConnected()) {
                MainApplication.tenantApi.deleteProgress(authToken, model.getId(), id).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        Log.d("DELRESP", "" + response.code());
                        // Only 401 and 200 are acted on; any other code is logged only and the
                        // local delete stays in place.
                        switch (response.code()) {
                            case 401:
                                final SharedPreferences pref = getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                                final SharedPreferences.Editor prefEditor = pref.edit();
                                prefEditor.clear();
                                prefEditor.apply();
                                dbHandler.deleteTables();
                                AppHelper.LAST_ACTIVITIES_LOAD = "";
                                getContext().startActivity(new Intent(getContext(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                break;
                            case 200:
                                Toast.makeText(getContext(), R.string.toast_progress_removed, Toast.LENGTH_LONG).show();
                                AnalyticsExtensionsKt.logAnalyticsEvent(context, "Activity", new AnalyticsEvent.Builder()
                                        .category("Activity")
                                        .action("Update")
                                        .label("Decremented")
                                        .build());
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // Failure falls back to the offline path below, so the id is queued even
                        // though the request was attempted.
                        Log.d("Failed Del progress", String.valueOf(t.getMessage()));
                        // Queued as when offline, so the delete is sent again later.
                        AppHelper.getOfflineProgressDel().add(id);
                        AppHelper.getOfflineProgressMap().put(id, model.getId());
                    }
                });
            } else {
                Toast.makeText(getContext(), R.string.toast_progress_removed, Toast.LENGTH_LONG).show();
                // Queued ids are mapped to their activity id because the delete request needs
                // both.
                AppHelper.getOfflineProgressDel().add(id);
                AppHelper.getOfflineProgressMap().put(id, model.getId());
            }
        }
    }

    /**
     * Cycles five backgrounds by position; e.g. position 7 gives 7 % 5 = 2 and
     * activity_item_background_3.
     */
    private void setBackground(int position, View background) {
        switch (position % 5) {
            case 0:
                background.setBackgroundResource(R.drawable.activity_item_background);
                break;
            case 1:
                background.setBackgroundResource(R.drawable.activity_item_background_2);
                break;
            case 2:
                background.setBackgroundResource(R.drawable.activity_item_background_3);
                break;
            case 3:
                background.setBackgroundResource(R.drawable.activity_item_background_4);
                break;
            case 4:
                background.setBackgroundResource(R.drawable.activity_item_background_5);
                break;
        }
    }

    /**
     * Fills dailyLayout with daily_req slots, the first min(progress, daily_req) marked completed,
     * counting only progress on the day in ActivitiesFragment.dateShowing. Must run inside getView
     * after swipeLayout, dailyLayout and excessLayout are set for the row.
     */
    private void setupDailyActivityCheckmarks(ActivityModel model) {
        LayoutInflater inflater;
        int progress = dbHandler.getProgressCount(clientId, model.getId(), dbDateFormat.format(ActivitiesFragment.dateShowing));
        int excess = progress - model.getDaily_req();
        // Swiping to delete is offered only when there is progress that day and the list shows
        // today.
        if (progress == 0 || ActivitiesFragment.notToday)
            swipeLayout.setSwipeEnabled(false);
        else
            swipeLayout.setSwipeEnabled(true);
        int remaining = progress;
        // Example: daily_req 3 and progress 2 give remaining 2 and 1 for completed slots, then 0
        // for one empty slot.
        for (int i = 0; i < model.getDaily_req(); i++) {
            inflater = LayoutInflater.from(context);
            // The empty slot is inflated on every pass and replaced when the slot is completed.
            View view = inflater.inflate(R.layout.progress_background, dailyLayout, false);
            if (remaining > 0) {
                inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.completed_progress, null, false);
                dailyLayout.addView(view);

            } else
                dailyLayout.addView(view);
            remaining--;
        }
        // Example: daily_req 3 and progress 5 give excess 2, and the label then shows 5, the total
        // rather than the surplus.
        if (excess > 0) {
            excessLayout.setVisibility(View.VISIBLE);
            TextView count = (TextView) excessLayout.findViewById(R.id.excessCount);
            count.setText(String.valueOf(progress));

        } else
            excessLayout.setVisibility(View.GONE);
    }

    /**
     * Same layout rules as the daily helper, but progress is counted between AppHelper.getMonday()
     * and the day shown, and slots go into weeklyLayout.
     */
    private void setupWeeklyActivityCheckmarks(ActivityModel model) {
        LayoutInflater inflater;
        String currDate = dbDateFormat.format(ActivitiesFragment.dateShowing);
        int progress = dbHandler.getProgressCount(clientId, model.getId(), AppHelper.getMonday(), currDate);
        int excess = progress - model.getWeekly_req();
        // Beyond the daily rules, swiping also needs the activity's newest stored progress to
        // carry today's day key, since delete removes the last stored id; a week whose progress
        // all lies on earlier days cannot be swiped.
        if (progress == 0 || ActivitiesFragment.notToday || !dbHandler.getLatestProgress(clientId, model.getId()).getDbDate().equals(dbDateFormat.format(new Date()))) {
            swipeLayout.setSwipeEnabled(false);
        } else {
            swipeLayout.setSwipeEnabled(true);
        }
        int remaining = progress;
        // Example: weekly_req 4 and progress 1 give one completed slot followed by three empty
        // ones.
        for (int i = 0; i < model.getWeekly_req(); i++) {
            inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.progress_background, weeklyLayout, false);
            if (remaining > 0) {
                view = inflater.inflate(R.layout.completed_progress, null, false);
                weeklyLayout.addView(view);
            } else
                weeklyLayout.addView(view);
            remaining--;
        }
        if (excess > 0) {
            excessLayout.setVisibility(View.VISIBLE);
            TextView count = (TextView) excessLayout.findViewById(R.id.excessCount);
            count.setText(String.valueOf(progress));
        } else
            excessLayout.setVisibility(View.GONE);

    }

    @Nullable
    @Override
    public ActivityModel getItem(int position) {
        return super.getItem(position);
    }

    /**
     * Replaces all rows with models minus any entry whose title is null; models itself is edited,
     * so the caller's list loses those entries too. Removal is a second pass because removing
     * inside the for-each over models would throw ConcurrentModificationException.
     */
    public void loadActivities(List<ActivityModel> models) {
        activities.clear();
        List<ActivityModel> toRemove = new ArrayList<>();
        for (ActivityModel model : models) {
            if (model.getTitle() == null)
                toRemove.add(model);
        }
        for (ActivityModel model : toRemove) {
            models.remove(model);
        }
        activities.addAll(models);
        notifyDataSetChanged();
    }

    /**
     * Returns true whenever any active network is reported, without asking whether it is
     * connected; this result alone chooses between the server call and the offline queue in both
     * add and delete.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }
}
