/*
 * Fetches the client's activities from the tenant API. It stores the program end and sober dates
 * in preferences and on the current user, then syncs the local database on a background task:
 * local activities for today's UTC date that the server no longer lists are deleted, and the
 * server's activities and progresses are added. onHandleIntent sets up the database handler,
 * preferences editor and auth token before loadActivities enqueues the request, and the
 * asynchronous callback reads those fields later. A 403 or 401 response logs the user out, and
 * broadcasts announce a new sober date and updated activities.
 */
package com.solvitra.truemobilehealth.activities;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.internal.bind.util.ISO8601Utils;
import com.solvitra.truemobilehealth.AnalyticsExtensionsKt;
import com.solvitra.truemobilehealth.AppHelper;
import com.solvitra.truemobilehealth.DatabaseHandler;
import com.solvitra.truemobilehealth.MainApplication;
import com.solvitra.truemobilehealth.User;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivitiesService extends IntentService {

	private SharedPreferences preferences;
	private SharedPreferences.Editor prefEditor;
	private DatabaseHandler dbHandler;
	private List<Integer> activityIds;
	private String authToken;
	/**
	 * Has no time zone in its pattern, so it parses and formats in the device default zone.
	 * Parsing and then formatting normalizes a server string to exactly this pattern, because
	 * parse ignores any text after the milliseconds.
	 */
	private SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	/**
	 * Switched to UTC in loadActivities before SaveActivities formats with it, so the dates stored
	 * in the database and today's lookup date are both UTC days.
	 */
	private SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public ActivitiesService() {
		super("ActivitiesService");
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		Log.d("STRT", "Activity Service");
		dbHandler = DatabaseHandler.getInstance(getBaseContext());
		activityIds = new ArrayList<>();
		
		preferences = getSharedPreferences("preferences", MODE_PRIVATE);
		prefEditor = preferences.edit();
		
		// getCurrentUser can return null, which raises the NullPointerException caught below. The
		// fallback then uses the stored token, or an empty string if none was saved.
		try {
			authToken = AppHelper.getCurrentUser().getAuth_token();
		} catch (NullPointerException e) {
			authToken = preferences.getString("auth_token", "");
		}
		
		loadActivities();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Not sticky, so the system will not recreate this service on its own if it is killed
		// before the work finishes.
		return START_NOT_STICKY;
	}
	
	private void loadActivities() {
		activityIds.clear();
		Call<ActivityResponse> activityCall = null;
		dbDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// When an earlier successful load left a timestamp, only changes since then are requested;
		// otherwise the full list is fetched.
		if (AppHelper.LAST_ACTIVITIES_LOAD != null && !AppHelper.LAST_ACTIVITIES_LOAD.isEmpty()) {
			activityCall = MainApplication.tenantApi.getActivities(authToken, AppHelper.LAST_ACTIVITIES_LOAD);
		}
		else {
			activityCall = MainApplication.tenantApi.getActivities(authToken);
		}

		// The call is asynchronous, so onHandleIntent returns before any response arrives and all
		// the handling below runs later in this callback.
		activityCall.enqueue(new Callback<ActivityResponse>() {
			@Override
			public void onResponse(Call<ActivityResponse> call, Response<ActivityResponse> response) {
				if(response.code() == 200) {
					Log.d("Activities Loaded", "" + response.body());
					if (response.body() != null) {
						try {
							// If either date fails to parse, neither date is stored and no
							// broadcast is sent, but the activities are still saved below.
							String programEnd = serverFormat.format(serverFormat.parse(response.body().getProgramEnd()));
							String soberDate = serverFormat.format(serverFormat.parse(response.body().getSoberDate()));
							prefEditor.putString("program_end", programEnd).putString("sober_date", soberDate).commit();

							if(AppHelper.getCurrentUser() != null) {
								AppHelper.getCurrentUser().setProgram_end(programEnd);
								AppHelper.getCurrentUser().setSober_date(soberDate);
							}

							getApplicationContext().sendBroadcast(new Intent("com.solvitra.solvitra.newSoberDate"));

						} catch (ParseException e) {
							e.printStackTrace();
						}
					}

					// Set on every 200 response, even one with an empty body, so the next run
					// requests only newer changes.
					AppHelper.LAST_ACTIVITIES_LOAD = ISO8601Utils.format(new Date());
					if (response.body() != null) {
						SaveActivities saveActivities = new SaveActivities();
						saveActivities.setModels(response.body().getActivityModels());
						saveActivities.setIds(response.body().getActivityIds());
						saveActivities.execute("");
					}
				}
				else if (response.code() == 403) {
					// A 403 logs out with the alert flag set, while a 401 logs out without it.
					logout(true);
					Log.d("CODE", response.code() + "");
					try {
						Log.d("CODE", response.errorBody().string() + "");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				//on 401 the user is logged out: the stored token and preferences are cleared
				//so that this service can no longer run.
				else if(response.code() == 401){
					logout(false);
					Log.d("CODE", response.code() + "");
					try {
						Log.d("CODE", response.errorBody().string() + "");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else {
					Log.d("In", "Activity Service");
					Log.d("CODE", response.code() + "");
					try {
						Log.d("CODE", response.errorBody().string() + "");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(Call<ActivityResponse> call, Throwable t) {
				Log.d("ERROR", t.getMessage() + "");
			}
		});
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("Destroyed", "Activity Service");
	}

	private void logout(boolean showAlert) {

		AnalyticsExtensionsKt.logSessionEvent(this, "Authentication", "Signed Out");

		AppHelper.unregisterTwilio(this);

		// The logout request's result is ignored; local sign-out continues whether or not the
		// server responds.
		MainApplication.tenantApi.logoutUser(AppHelper.getCurrentUser() == null ? preferences.getString("auth_token", "") : AppHelper.getCurrentUser().getAuth_token()).enqueue(new Callback<User>() {
			@Override
			public void onResponse(Call<User> call, Response<User> response) { }

			@Override
			public void onFailure(Call<User> call, Throwable t) { }
		});

		// Everything is cleared and committed first, so afterwards only logoutOnResume and
		// showDialog remain in preferences for the UI to act on.
		prefEditor.clear();
		prefEditor.commit();
		Log.d(getClass().getName(), "Not in Foreground");
		prefEditor.putBoolean("logoutOnResume", true);
		prefEditor.putBoolean("showDialog", showAlert);
		prefEditor.commit();
	}

	private class SaveActivities extends AsyncTask<String, Void, String> {
		List<ActivityModel> models;
		List<Integer> ids;

		@Override
		protected String doInBackground(String... strings) {
			// activityIds was emptied in loadActivities, so it now holds only this response's ids.
			activityIds.addAll(ids);
			// Without a current user, the stored client_id is used, which is 0 if it was never
			// saved.
			int id = AppHelper.getCurrentUser() == null ? preferences.getInt("client_id", 0) : AppHelper.getCurrentUser().getId();
			List<Integer> dbIds = dbHandler.getActivityIds(id, dbDateFormat.format(Calendar.getInstance().getTime()));
			Log.d("LocalIds", dbIds.size() + "");
			// Removes local rows the server no longer returns: with local ids 4 and 7 and server
			// ids 7 and 9, only 4 is deleted.
			for(int i = 0; i < dbIds.size(); i++) {
				if(!activityIds.contains(dbIds.get(i))) {
					Log.d("LocalIds", dbIds.get(i) + "");
					dbHandler.deleteActivity(dbIds.get(i));
				}
			}

			java.util.List<ActivityModel> activities = new ArrayList<>();
			java.util.List<ActivityProgress> allProgresses = new ArrayList<>();

			for(ActivityModel model: models){
				try {
					// A model whose date fails to parse is not saved, but its progresses are still
					// gathered below.
					model.setDate(dbDateFormat.format(serverFormat.parse(model.getDate())));
					activities.add(model);
				} catch (ParseException e) {
					Log.d("PARSE", "ERROR");
					e.printStackTrace();
				}

				if(!model.getProgresses().isEmpty()){
					for(ActivityProgress progress: model.getProgresses()) {
						try {
							// dbDateFormat reads only the leading year-month-day of the timestamp
							// as a UTC day, and parse ignores the rest of the string.
							progress.setDbDate(dbDateFormat.format(dbDateFormat.parse(progress.getClient_created_at())));
							allProgresses.add(progress);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
			}

			dbHandler.addActivities(activities);
			dbHandler.addProgresses(allProgresses);

			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// Runs on the main thread only after both database writes have finished, so receivers
			// see the saved data.
			sendBroadcast(new Intent("com.solvitra.solvitra.activitiesUpdated"));
		}

		public List<ActivityModel> getModels() {
			return models;
		}

		public void setModels(List<ActivityModel> models) {
			this.models = models;
		}

		public List<Integer> getIds() {
			return ids;
		}

		public void setIds(List<Integer> ids) {
			this.ids = ids;
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound and is only started by intents.
		return null;
	}
}
