/*
 * Fetches the list of display moods from the tenant API, stores it through DatabaseHandler, warms
 * Glide's cache with each mood's three images and hands the list to the DatabaseResults callback.
 * A stamp in the "preferences" file makes later fetches incremental: it is sent when present,
 * rewritten after each successful reply, and dropped whenever the device language changes, so the
 * next request returns the full list in the new language. The request is asynchronous, and results
 * hears back only when a reply succeeds with a body; failures are logged and the old stamp is kept
 * for the next try.
 */
package com.solvitra.truemobilehealth.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.solvitra.truemobilehealth.DatabaseHandler;
import com.solvitra.truemobilehealth.DatabaseResults;
import com.solvitra.truemobilehealth.DisplayMood;
import com.solvitra.truemobilehealth.GlideApp;
import com.solvitra.truemobilehealth.MainApplication;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class EmojiService {

    private Context context;

    public static int[] active = {11, 0, 34, 25, 9, 15, 37, 32, 29, 35, 28, 27, 39, 22, 16, 44, 26, 41, 7, 24, 38, 19,
            8, 42, 45, 40, 30, 36, 43, 33, 31, 46};

    public EmojiService(final Context context) {
        this.context = context;
    }

    public void loadDisplayMoods(final DatabaseResults results) {
        final SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // A language switch clears the stamp, so the server is asked for everything again rather
        // than only for changes since the last fetch in the old language. For example, a stored
        // "en" while the device now reports "fr" clears it, and so does a first run with no stored
        // language.
        if (!preferences.getString("last_locale", "").equals(Locale.getDefault().getLanguage())
                || preferences.getString("last_locale", "").isEmpty())
            preferences.edit().remove("all_mood_updated_at").apply();
        // apply() updates the in-memory preferences at once, so the reads below already see the
        // current language.
        preferences.edit().putString("last_locale", Locale.getDefault().getLanguage()).apply();

        Call<List<DisplayMood>> allMoods;
        // With a stamp, the server is asked only for moods changed since then; without one, the
        // two-argument call requests the full list.
        if (preferences.contains("all_mood_updated_at"))
            allMoods = MainApplication.tenantApi.allMoods(
                    preferences.getString("auth_token", ""), preferences
                            .getString("last_locale", Locale.getDefault().getLanguage()),
                    preferences.getString("all_mood_updated_at", ""));
        else
            allMoods = MainApplication.tenantApi.allMoods(
                    preferences.getString("auth_token", ""), preferences
                            .getString("last_locale", Locale.getDefault().getLanguage()));

        // The stamp is the time of the request, so changes made on the server while the call is in
        // flight are fetched next time.
        final String updatedAt = ISO8601Utils.format(new Date());
        allMoods.enqueue(new Callback<List<DisplayMood>>() {
            @Override
            public void onResponse(Call<List<DisplayMood>> call, Response<List<DisplayMood>> response) {
                if (response.isSuccessful()) {
                    // Saved on any successful status, even when the body is null, so the next
                    // request starts from this point.
                    preferences.edit().putString("all_mood_updated_at", updatedAt).apply();

                    Log.d("Display Moods", String.valueOf(response.body()));
                    if (response.body() != null) {
                        DatabaseHandler.getInstance(context).addDisplayMoods(response.body());

                        // downloadOnly into an empty target only pulls each image into Glide's
                        // cache, so later loads can skip the network; the file itself is not used
                        // here.
                        for (DisplayMood displayMood : response.body()) {
                            GlideApp.with(context).downloadOnly().load(displayMood.getList_image_url()).into(new SimpleTarget<File>() {
                                @Override
                                public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                                }
                            });
                            GlideApp.with(context).downloadOnly().load(displayMood.getMap_dot_image_url()).into(new SimpleTarget<File>() {
                                @Override
                                public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                                }
                            });
                            GlideApp.with(context).downloadOnly().load(displayMood.getMap_pin_image_url()).into(new SimpleTarget<File>() {
                                @Override
                                public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                                }
                            });
                        }

                        results.onDisplayMoodsLoaded(response.body());
                    }
                }
            }

            @Override
            public void onFailure(Call<List<DisplayMood>> call, Throwable t) {
                // Only logged; the stamp is untouched, so the next call asks again from the same
                // point.
                Log.e("Display Moods", String.valueOf(t.getMessage()));
            }
        });
    }
}
