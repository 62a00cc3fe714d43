/*
 * Describes the app's HTTP API as a Retrofit service interface, from which Retrofit builds an
 * implementation at runtime. Each method binds one endpoint, its verb and its parameters to a Call
 * typed with the model the response body is converted into. Nothing is sent until the caller runs
 * execute() or enqueue() on the returned Call, and each Call can run only once. All but the
 * tenant, createUser, resetPassword and v3 client methods pass the session token in a "Token"
 * header. Several reads come in pairs of overloads, one adding an updated_at query and one leaving
 * it out.
 */
package com.solvitra.truemobilehealth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvitra.truemobilehealth.Screenings.AssessmentResponse;
import com.solvitra.truemobilehealth.Screenings.WebIdentifierResponse;
import com.solvitra.truemobilehealth.activities.ActivityProgress;
import com.solvitra.truemobilehealth.activities.ActivityResponse;
import com.solvitra.truemobilehealth.inbox.ConversationResponse;
import com.solvitra.truemobilehealth.inbox.Message;
import com.solvitra.truemobilehealth.inbox.MessageResponse;
import com.solvitra.truemobilehealth.journey.Locations;
import com.solvitra.truemobilehealth.model.OtpModel;
import com.solvitra.truemobilehealth.support.SupportContact;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiEndpoints {
    /**
     * The uuid is URL-encoded into the path, and a null uuid makes Retrofit throw
     * IllegalArgumentException when the request is built; the response stays a raw Gson
     * JsonElement instead of being bound to a model.
     */
    @GET("/api/v2/tenants/url/{uuid}")
    Call<JsonElement> getTenant(@Path("uuid") String uuid);

    @GET("/api/v2/tenants/info/{short_name}")
    Call<TenantSerializer> getTenantInfo(@Path("short_name") String shortName);

    /**
     * The map is written as the request body by the converter registered with Retrofit, so its
     * keys become the body's field names.
     */
    @POST("/api/v2/sessions")
    Call<User> createUser(@Body HashMap<String, String> userAttributes);

    /**
     * Paths without a leading slash resolve against the base URL's full path, while paths starting
     * with "/" replace that path, so the two styles here reach the same endpoint only when the
     * base URL ends at its host root.
     */
    @DELETE("api/v2/sessions")
    Call<User> logoutUser(@Header("Token") String token);

    @FormUrlEncoded
    @POST("api/v2/reset_password")
    Call<Void> resetPassword(@Field("email") String email);

    @PUT("api/v2/sessions/validate")
    Call<Void> validateUser(@Header("Token") String token, @Body JsonObject jsonObject);
    @FormUrlEncoded
    @POST("/api/v2/devices")
    Call<Void> postDevice(@Header("Token") String token, @Field("device_token") String deviceToken, @Field("os") String os);

    @GET("/api/v2/moods")
    Call<List<Mood>> getMoods(@Header("Token") String token);

    @GET("/api/v2/locations")
    Call<List<Locations>> getLocations(@Header("Token") String token);

    /**
     * The types array is sent as a repeated types[] field with one pair per element, so an empty
     * array sends no types at all.
     */
    @FormUrlEncoded
    @POST("/api/v2/locations")
    Call<Locations> postLocation(@Header("Token") String token, @Field("date") String date, @Field("latitude") String latitude, @Field("longitude") String longitude, @Field("name") String name, @Field("address") String address, @Field("types[]") String[] types);

    /**
     * Retrofit leaves out a query parameter whose value is null, so passing null for updatedAt
     * yields the same request as the two-argument overload below.
     */
    @GET("/api/v2/moods/all")
    Call<List<DisplayMood>> allMoods(@Header("Token") String token, @Query("locale") String locale, @Query("updated_at") String updatedAt);
    @GET("/api/v2/moods/all")
    Call<List<DisplayMood>> allMoods(@Header("Token") String token, @Query("locale") String locale);

    /**
     * Both ints are sent as decimal text, for example mood_type=3, and since an int cannot be
     * null, location_id is always present.
     */
    @FormUrlEncoded
    @POST("/api/v2/moods")
    Call<Void> postMood(@Header("Token") String token, @Field("date") String date, @Field("mood_type") int moodType, @Field("location_id") int locationId);
    @GET("/api/v2/activities")
    Call<ActivityResponse> getActivities(@Header("Token") String token, @Query("updated_at") String updatedAt);
    @GET("/api/v2/activities")
    Call<ActivityResponse> getActivities(@Header("Token") String token);

    @FormUrlEncoded
    @POST("/api/v2/activities/{activity_id}/activity_progresses")
    Call<ActivityProgress> postProgress(@Header("Token") String token, @Path("activity_id") int id, @Field("client_created_at") String client_created_at);

    /**
     * Both path ids are needed because the progress id is nested under its activity's id.
     */
    @DELETE("/api/v2/activities/{activity_id}/activity_progresses/{id}")
    Call<Void>deleteProgress(@Header("Token")String token, @Path("activity_id")int activity_id,@Path("id")int id);

    @GET("api/v2/messages")
    Call<MessageResponse> getMessages(@Header("Token") String token, @Query("updated_at") String updatedAt);
    @GET("api/v2/messages")
    Call<MessageResponse> getMessages(@Header("Token") String token);
    @GET("api/v2/messages/{id}")
    Call<Message> getMessage(@Header("Token") String token, @Path("id") String id);
    /**
     * Each list entry is sent as its own ids[] pair, so a two-element list produces two ids[]
     * fields in the body.
     */
    @FormUrlEncoded
    @PUT("api/v2/messages/mark_as_read")
    Call<List<Message>> markMessagesRead(@Header("Token") String token, @Field("ids[]") List<String> ids);
    /**
     * The overload below posts to the same path with the same fields except service_type.
     */
    @FormUrlEncoded
    @POST("api/v2/messages")
    Call<Message> sendMessage(@Header("Token") String token, @Field("id") String temporaryId, @Field("conversation_id") int conversationId, @Field("body") String body, @Field("service_type") String serviceType);
    @FormUrlEncoded
    @POST("api/v2/messages")
    Call<Message> sendMessage(@Header("Token") String token, @Field("id") String temporaryId, @Field("conversation_id") int conversationId, @Field("body") String body);
    @GET("/api/v2/conversations")
    Call<ConversationResponse> getConversations(@Header("Token") String token, @Query("updated_at") String updatedAt);
    @GET("/api/v2/conversations")
    Call<ConversationResponse> getConversations(@Header("Token") String token);

    /**
     * The overload below sends no file_name query at all.
     */
    @GET("api/v2/aws/presigned_put")
    Call<PresignedPut> getPresignedPut(@Header("Token") String token, @Query("file_name") String fileName);
    @GET("api/v2/aws/presigned_put")
    Call<PresignedPut> getPresignedPut(@Header("Token") String token);

    @GET("api/v2/aws/presigned_get")
    Call<JsonObject> getPresignedGet(@Header("Token") String token, @Query("s3_path") String s3_path);

    @GET("/api/v2/assessments")
    Call<AssessmentResponse> getAssessment(@Header("Token") String token);

    @FormUrlEncoded
    @POST("/api/v2/assessments")
    Call<WebIdentifierResponse> getAssessmentidentifier(@Header("Token") String token,@Field("identifier")String identifier);

    @GET("/api/v2/support_network")
    Call<List<SupportContact>> getSupportNetwork(@Header("Token") String token);
    /**
     * Unlike the form-encoded methods, args is converted into the body as a whole, so its values
     * can be any objects the converter can write.
     */
    @POST("api/v2/twilio/video_access_tokens")
    Call<VideoCallResponse> getVideoAccessToken(@Header("Token") String token, @Body HashMap<String, Object> args);
    /**
     * The shorter overload posts to the same path without the environment field.
     */
    @FormUrlEncoded
    @POST("api/v2/twilio_access_tokens")
    Call<JsonElement> getAccessToken(@Header("Token") String token, @Field("os") String os, @Field("device_token") String device_token, @Field("environment") String environment);

    @FormUrlEncoded
    @POST("api/v2/twilio_access_tokens")
    Call<JsonElement> getAccessToken(@Header("Token") String token, @Field("os") String os, @Field("device_token") String device_token);

    /**
     * Every key becomes a separate keys[] query parameter, and the response stays a raw
     * JsonObject.
     */
    @GET("api/v2/settings")
    Call<JsonObject> getSettings(@Header("Token") String token, @Query("keys[]") String[] keys);

        /**
         * These v3 endpoints take no Token header; otp_sessions and otp_accept post to the same
         * path and differ only in whether an otp field is sent.
         */
        @FormUrlEncoded
        @POST("api/v3/clients/sessions")
        public Call<User> otp_sessions(@Field("token_type")String token_type,@Field("token")String token,@Field("otp")String otp);
        @FormUrlEncoded
        @POST("api/v3/clients/sms_auths")
        public Call<OtpModel> sms_auths(@Field("phone")String phone);
        @FormUrlEncoded
        @POST("api/v3/clients/sessions")
        public Call<User> otp_accept(@Field("token_type")String token_type,@Field("token")String token);

        /**
         * The request object is converted into the body by the registered converter, while the
         * token still travels as a header.
         */
        @POST("api/v2/scheduled_calls")
        Call<scheduled_callsResponse> scheduled_calls(@Header("Token")String token, @Body Scheduled_calls requestBody);
        @POST("api/v2/calendar_events")
        Call<Void> postCalendarEvents(@Header("Token")String token,@Body CalendarBody requestBody);
}
