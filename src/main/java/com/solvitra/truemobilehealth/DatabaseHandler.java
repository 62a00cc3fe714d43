/*
 * Stores the app's local SQLite data and maps rows to and from its model objects: activities and
 * their progress entries, saved, offline and failed locations, moods, display mood definitions,
 * support contacts, conversations and messages. Callers get one shared instance through
 * getInstance. Most methods obtain a database from the helper and run a single query or write. The
 * overloads that take an SQLiteDatabase use the caller's handle, which lets the list inserts write
 * every item through one handle. onCreate builds the schema for a fresh database and onUpgrade
 * brings older versions forward; readers take columns by position, so they depend on the column
 * order those statements produce. Stored locations are announced with a "location_saved" broadcast
 * sent through the kept Context.
 */
package com.solvitra.truemobilehealth;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.solvitra.truemobilehealth.activities.ActivityModel;
import com.solvitra.truemobilehealth.activities.ActivityProgress;
import com.solvitra.truemobilehealth.inbox.Conversation;
import com.solvitra.truemobilehealth.inbox.ConversationCoach;
import com.solvitra.truemobilehealth.inbox.Message;
import com.solvitra.truemobilehealth.journey.LocationModel;
import com.solvitra.truemobilehealth.support.SupportContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The SQLiteOpenHelper base opens the "activitymanager" file lazily, on the first
 * getReadableDatabase or getWritableDatabase call. At that point it runs onCreate for a database
 * with no schema, or onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Kept from the first getInstance call; the only use is sending the "location_saved" broadcast
     * after locations are stored.
     */
    private Context context;
    /**
     * The single shared helper. It is null until getInstance first runs, and after that every
     * caller receives this same object whatever Context it passes.
     */
    private static DatabaseHandler myInstance;

    /**
     * Raising this number makes the helper call onUpgrade on the next open, with the stored
     * version as oldVersion, so each schema change here pairs with a case in that switch.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String DATABASE_NAME = "activitymanager";

    // Constants for identifying table and columns
    private static final String TABLE_ACTIVITY = "activities";
    private static final String KEY_ACTIVITY_ID = "activityId";
    private static final String KEY_ACTIVITY_TITLE = "activityTitle";
    private static final String KEY_ACTIVITY_WEEKLY_REQ = "activityWeeklyReq";
    private static final String KEY_ACTIVITY_DAILY_REQ = "activityDailyReq";
    private static final String KEY_ACTIVITY_CLIENT_ID = "activityClientId";
    private static final String KEY_ACTIVITY_DATE = "activityDate";

    private static final String TABLE_ACTIVITY_PROGRESSES = "activityProgresses";
    private static final String KEY_ACTIVITY_PROGRESSES_ID = "activityProgressesId";
    private static final String KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID = "activityProgressesActivityId";
    private static final String KEY_ACTIVITY_PROGRESSES_CLIENT_ID = "activityProgressesClientId";
    private static final String KEY_ACTIVITY_PROGRESSES_DATE = "activityProgressesDate";
    /**
     * Every date filter and sort on progress rows uses this column, which addProgress fills from
     * getDbDate. The activityProgressesDate column holds getClient_created_at and is never
     * filtered on.
     */
    private static final String KEY_PROGRESS_DATE = "progressDate";

    private static final String TABLE_CONVERSATIONS = "conversations";
    private static final String KEY_CONVERSATION_ID = "conversationId";
    private static final String KEY_CONVERSATION_USER_ID = "conversationUserId";
    private static final String KEY_CONVERSATION_CLIENT_ID = "conversationClientId";
    private static final String KEY_CONVERSATION_LAST_MESSAGE_ID = "conversationLastMessageId";
    private static final String KEY_CONVERSATION_CREATED_AT = "conversationCreatedAt";
    private static final String KEY_CONVERSATION_UPDATED_AT = "conversationUpdatedAt";

    private static final String TABLE_MESSAGES = "messages";
    private static final String KEY_MESSAGE_ID = "messageId";
    private static final String KEY_MESSAGE_CONVERSATION_ID = "messageConversationId";
    private static final String KEY_MESSAGE_SENDER_TYPE = "messageSenderType";
    private static final String KEY_MESSAGE_SENDER_ID = "messageSenderId";
    private static final String KEY_MESSAGE_SERVICE_TYPE = "messageServiceType";
    private static final String KEY_MESSAGE_CREATED_AT = "messageCreatedAt";
    private static final String KEY_MESSAGE_UPDATED_AT = "messageUpdatedAt";
    private static final String KEY_MESSAGE_SERVICE_ID = "messageServiceId";
    private static final String KEY_MESSAGE_RECIPIENT_ID = "messageRecipientId";
    private static final String KEY_MESSAGE_BODY = "messageBody";
    /**
     * Stored as 1 or 0. Readers treat only 1 as read, and the unread counts look for 0.
     */
    private static final String KEY_MESSAGE_READ = "messageRead";
    /**
     * This column is absent from CREATE_MESSAGE_TABLE and is added by ALTER TABLE, so it is always
     * the last column, position 11, where the Message readers take the thumbnail.
     */
    private static final String KEY_MESSAGE_THUMBNAIL_URL = "messageThumbnailUrl";

    private static final String TABLE_LOCATIONS = "locations";
    private static final String KEY_LOCATION_ID = "locationId";
    private static final String KEY_LOCATION_CLIENT_ID = "locationClientId";
    private static final String KEY_LOCATION_NAME = "locationName";
    private static final String KEY_LOCATION_LATITUDE = "locationLatitude";
    private static final String KEY_LOCATION_LONGITUDE = "locationLongitude";
    private static final String KEY_LOCATION_ADDRESS = "locationAddress";
    private static final String KEY_LOCATION_DATE = "locationDate";
    private static final String KEY_LOCATION_TIME = "locationTime";
    private static final String KEY_LOCATION_TYPES = "locationTypes";
    /**
     * Primary key of the locations table, separate from locationId. A row can be stored before it
     * has a locationId, and updateLocation later sets that value by looking the row up on this
     * key.
     */
    private static final String KEY_LOCAL_ID = "locationLocalId";

    private static final String TABLE_MOOD = "moods";
    private static final String KEY_MOOD_ID = "moodId";
    private static final String KEY_MOOD_TYPE = "moodType";
    private static final String KEY_MOOD_LOCATION_ID = "moodLocationId";
    private static final String KEY_MOOD_DATE = "moodDate";
    private static final String KEY_MOOD_TIME = "moodTime";

    private static final String TABLE_DISPLAY_MOODS = "displayMoods";
    private static final String KEY_DISPLAY_MOOD_UUID = "displayMoodUuid";
    private static final String KEY_DISPLAY_MOOD_ID = "displayMoodId";
    private static final String KEY_DISPLAY_MOOD_NAME = "displayMoodName";
    private static final String KEY_DISPLAY_MOOD_CLASSIFICATION = "displayMoodClassification";
    private static final String KEY_DISPLAY_MOOD_LIST_URL = "displayMoodListUrl";
    private static final String KEY_DISPLAY_MOOD_MAP_DOT_URL = "displayMoodMapDotUrl";
    private static final String KEY_DISPLAY_MOOD_MAP_PIN_URL = "displayMoodMapPinUrl";
    private static final String KEY_DISPLAY_MOOD_CREATED_AT = "displayMoodCreatedAt";
    private static final String KEY_DISPLAY_MOOD_UPDATED_AT = "displayMoodUpdatedAt";
    /**
     * Stored as 1 or 0 at position 9. In databases upgraded from version 5 it is appended by ALTER
     * TABLE, which also places it at position 9.
     */
    private static final String KEY_DISPLAY_MOOD_ENABLED = "displayMoodEnabled";

    private static final String TABLE_FAILED_LOCATIONS = "failedLocations";
    private static final String KEY_FAILED_LOCATION_ID = "failedLocationId";
    private static final String KEY_FAILED_LOCATION_CLIENT_ID = "failedLocationClientId";
    private static final String KEY_FAILED_LOCATION_LATITUDE = "failedLocationLatitude";
    private static final String KEY_FAILED_LOCATION_LONGITUDE = "failedLocationLongitude";
    private static final String KEY_FAILED_LOCATION_DATE = "failedLocationDate";
    private static final String KEY_FAILED_LOCATION_TIME = "failedLocationTime";
    private static final String KEY_FAILED_LOCAL_ID = "failedLocationLocalId";

    private static final String TABLE_SUPPORT_NETWORK = "supportNetwork";
    private static final String KEY_SUPPORT_CONTACT_ID = "supportContactId";
    private static final String KEY_SUPPORT_CONTACT_FIRST_NAME = "supportContactFirstName";
    private static final String KEY_SUPPORT_CONTACT_LAST_NAME = "supportContactLastName";
    private static final String KEY_SUPPORT_CONTACT_PHONE = "supportContactPhone";
    private static final String KEY_SUPPORT_CONTACT_EMAIL = "supportContactEmail";
    private static final String KEY_SUPPORT_CONTACT_CATEGORY = "supportContactCategory";
    /**
     * Read back at position 6 and parsed with Integer.parseInt, so a null order makes the support
     * contact readers throw NumberFormatException.
     */
    private static final String KEY_SUPPORT_CONTACT_ORDER = "supportContactOrder";
    /**
     * Read back at position 7. For version 1 to 3 databases, onUpgrade appends it with ALTER
     * TABLE, so it also ends up last there.
     */
    private static final String KEY_SUPPORT_CONTACT_TWILIO_NUMBER = "supportContactTwilioNumber";

    private static final String TABLE_OFFLINE_LOCATIONS = "offlineLocations";
    private static final String KEY_OFFLINE_LOCATION_ID = "offlineLocationId";
    private static final String KEY_OFFLINE_LOCATION_CLIENT_ID = "offlineLocationClientId";
    private static final String KEY_OFFLINE_LOCATION_LATITUDE = "offlineLocationLatitude";
    private static final String KEY_OFFLINE_LOCATION_LONGITUDE = "offlineLocationLongitude";
    private static final String KEY_OFFLINE_LOCATION_DATE = "offlineLocationDate";
    private static final String KEY_OFFLINE_LOCATION_TIME = "offlineLocationTime";
    private static final String KEY_OFFLINE_LOCAL_ID = "offlineLocationLocalId";

    /**
     * Kept as a field because onCreate and onUpgrade both use it. IF NOT EXISTS turns a repeat run
     * into a no-op. The table-level ON CONFLICT REPLACE makes any insert with an existing message
     * id overwrite that row, even a plain insert.
     */
    private String CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGES + "("
            + KEY_MESSAGE_ID + " TEXT PRIMARY KEY,"
            + KEY_MESSAGE_CONVERSATION_ID + " INTEGER,"
            + KEY_MESSAGE_SENDER_TYPE + " TEXT,"
            + KEY_MESSAGE_SENDER_ID + " INTEGER,"
            + KEY_MESSAGE_SERVICE_TYPE + " TEXT,"
            + KEY_MESSAGE_CREATED_AT + " TEXT,"
            + KEY_MESSAGE_UPDATED_AT + " TEXT,"
            + KEY_MESSAGE_SERVICE_ID + " TEXT,"
            + KEY_MESSAGE_RECIPIENT_ID + " INTEGER,"
            + KEY_MESSAGE_BODY + " TEXT,"
            + KEY_MESSAGE_READ + " INTEGER,"
            + "UNIQUE (" + KEY_MESSAGE_ID + ") ON CONFLICT REPLACE" + ")";

    /**
     * Same pattern keyed on the conversation id. The six columns, in this order, are the positions
     * getConversation and getConversationByCoach read: id, user id, client id, last message id,
     * created, updated.
     */
    private String CREATE_CONVERSATION_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CONVERSATIONS + "("
            + KEY_CONVERSATION_ID + " INTEGER PRIMARY KEY,"
            + KEY_CONVERSATION_USER_ID + " INTEGER,"
            + KEY_CONVERSATION_CLIENT_ID + " INTEGER,"
            + KEY_CONVERSATION_LAST_MESSAGE_ID + " TEXT,"
            + KEY_CONVERSATION_CREATED_AT + " TEXT,"
            + KEY_CONVERSATION_UPDATED_AT + " TEXT,"
            + "UNIQUE (" + KEY_CONVERSATION_ID + ") ON CONFLICT REPLACE" + ")";

    /**
     * The uuid at position 0 is the key, and a conflicting insert replaces the row. The readers
     * map id from position 1, name 2, classification 3, the three image URLs 4 to 6, timestamps 7
     * and 8, and enabled 9.
     */
    private String CREATE_DISPLAY_MOODS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_DISPLAY_MOODS + "("
            + KEY_DISPLAY_MOOD_UUID + " TEXT PRIMARY KEY, "
            + KEY_DISPLAY_MOOD_ID + " INTEGER, "
            + KEY_DISPLAY_MOOD_NAME + " TEXT, "
            + KEY_DISPLAY_MOOD_CLASSIFICATION + " INTEGER,"
            + KEY_DISPLAY_MOOD_LIST_URL + " TEXT, "
            + KEY_DISPLAY_MOOD_MAP_DOT_URL + " TEXT, "
            + KEY_DISPLAY_MOOD_MAP_PIN_URL + " TEXT,"
            + KEY_DISPLAY_MOOD_CREATED_AT + " TEXT, "
            + KEY_DISPLAY_MOOD_UPDATED_AT + " TEXT, "
            + KEY_DISPLAY_MOOD_ENABLED + " INTEGER, "
            + "UNIQUE (" + KEY_DISPLAY_MOOD_UUID + ") ON CONFLICT REPLACE" + ")";

    /**
     * Private, so the only way to get an instance is getInstance. Passing a null CursorFactory
     * gives the default cursors.
     */
    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Creates the helper lazily on the first call. The Context from that call is stored with it,
     * and the arguments of later calls are ignored.
     */
    public static DatabaseHandler getInstance(Context context) {
        if (myInstance == null) {
            myInstance = new DatabaseHandler(context);
        }
        return myInstance;
    }

    /**
     * The helper runs this only for a database that has no schema yet. The first seven tables use
     * plain CREATE TABLE. The message, conversation and display mood tables come from the shared
     * IF NOT EXISTS strings that onUpgrade also runs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_ACTIVITY_TABLE = "CREATE TABLE " + TABLE_ACTIVITY + "("
                + KEY_ACTIVITY_ID + " INTEGER PRIMARY KEY,"
                + KEY_ACTIVITY_TITLE + " TEXT,"
                + KEY_ACTIVITY_WEEKLY_REQ + " INTEGER,"
                + KEY_ACTIVITY_DAILY_REQ + " INTEGER,"
                + KEY_ACTIVITY_CLIENT_ID + " INTEGER,"
                + KEY_ACTIVITY_DATE + " TEXT" + ")";

        String CREATE_PROGRESS_TABLE = "CREATE TABLE " + TABLE_ACTIVITY_PROGRESSES + "("
                + KEY_ACTIVITY_PROGRESSES_ID + " INTEGER PRIMARY KEY,"
                + KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID + " INTEGER,"
                + KEY_ACTIVITY_PROGRESSES_CLIENT_ID + " INTEGER,"
                + KEY_ACTIVITY_PROGRESSES_DATE + " TEXT,"
                + KEY_PROGRESS_DATE + " TEXT" + ")";

        // Apart from its own local key, the locations table holds the name, address and types
        // columns that the offline and failed tables do not have.
        String CREATE_LOCATION_TABLE = "CREATE TABLE " + TABLE_LOCATIONS + "("
                + KEY_LOCAL_ID + " INTEGER PRIMARY KEY,"
                + KEY_LOCATION_ID + " INTEGER,"
                + KEY_LOCATION_CLIENT_ID + " INTEGER,"
                + KEY_LOCATION_NAME + " TEXT,"
                + KEY_LOCATION_LATITUDE + " REAL,"
                + KEY_LOCATION_LONGITUDE + " REAL,"
                + KEY_LOCATION_ADDRESS + " TEXT,"
                + KEY_LOCATION_DATE + " TEXT,"
                + KEY_LOCATION_TIME + " TEXT,"
                + KEY_LOCATION_TYPES + " TEXT" + ")";

        // Date and time are separate columns. addMood fills them by splitting one string on
        // whitespace, and getMoods joins them again with a single space.
        String CREATE_MOOD_TABLE = "CREATE TABLE " + TABLE_MOOD + "("
                + KEY_MOOD_ID + " INTEGER PRIMARY KEY,"
                + KEY_MOOD_TYPE + " INTEGER,"
                + KEY_MOOD_LOCATION_ID + " INTEGER,"
                + KEY_MOOD_DATE + " TEXT,"
                + KEY_MOOD_TIME + " TEXT" + ")";

        // Holds the same location shape as the locations table, without name, address or types,
        // keyed by its own local id. The offline and failed readers rebuild LocationModel objects
        // from positions 0 to 6 of this layout.
        String CREATE_OFFLINE_LOCATION_TABLE = "CREATE TABLE " + TABLE_OFFLINE_LOCATIONS + "("
                + KEY_OFFLINE_LOCAL_ID + " INTEGER PRIMARY KEY,"
                + KEY_OFFLINE_LOCATION_ID + " INTEGER,"
                + KEY_OFFLINE_LOCATION_CLIENT_ID + " INTEGER,"
                + KEY_OFFLINE_LOCATION_LATITUDE + " REAL,"
                + KEY_OFFLINE_LOCATION_LONGITUDE + " REAL,"
                + KEY_OFFLINE_LOCATION_DATE + " TEXT,"
                + KEY_OFFLINE_LOCATION_TIME + " TEXT" + ")";

        String CREATE_FAILED_LOCATION_TABLE = "CREATE TABLE " + TABLE_FAILED_LOCATIONS + "("
                + KEY_FAILED_LOCAL_ID + " INTEGER PRIMARY KEY,"
                + KEY_FAILED_LOCATION_ID + " INTEGER,"
                + KEY_FAILED_LOCATION_CLIENT_ID + " INTEGER,"
                + KEY_FAILED_LOCATION_LATITUDE + " REAL,"
                + KEY_FAILED_LOCATION_LONGITUDE + " REAL,"
                + KEY_FAILED_LOCATION_DATE + " TEXT,"
                + KEY_FAILED_LOCATION_TIME + " TEXT" + ")";

        // The column order here sets the positions the support contact getters read: id 0, first
        // name 1, last name 2, phone 3, email 4, category 5, order 6, number 7.
        String CREATE_SUPPORT_NETWORK_TABLE = "CREATE TABLE " + TABLE_SUPPORT_NETWORK + "("
                + KEY_SUPPORT_CONTACT_ID + " INTEGER PRIMARY KEY,"
                + KEY_SUPPORT_CONTACT_FIRST_NAME + " TEXT,"
                + KEY_SUPPORT_CONTACT_LAST_NAME + " TEXT,"
                + KEY_SUPPORT_CONTACT_PHONE + " TEXT,"
                + KEY_SUPPORT_CONTACT_EMAIL + " TEXT,"
                + KEY_SUPPORT_CONTACT_CATEGORY + " TEXT,"
                + KEY_SUPPORT_CONTACT_ORDER + " INTEGER,"
                + KEY_SUPPORT_CONTACT_TWILIO_NUMBER + " TEXT" + ")";

        db.execSQL(CREATE_ACTIVITY_TABLE);
        db.execSQL(CREATE_PROGRESS_TABLE);
        db.execSQL(CREATE_LOCATION_TABLE);
        db.execSQL(CREATE_MOOD_TABLE);
        db.execSQL(CREATE_OFFLINE_LOCATION_TABLE);
        db.execSQL(CREATE_FAILED_LOCATION_TABLE);
        db.execSQL(CREATE_SUPPORT_NETWORK_TABLE);
        db.execSQL(CREATE_MESSAGE_TABLE);
        db.execSQL(CREATE_CONVERSATION_TABLE);
        // This must run after CREATE_MESSAGE_TABLE. It appends the thumbnail column as position
        // 11, which the Message readers rely on, the same position onUpgrade gives older
        // databases.
        db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + KEY_MESSAGE_THUMBNAIL_URL + " TEXT");
        db.execSQL(CREATE_DISPLAY_MOODS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Each case brings a database from that old version up to the current one. Cases 1 to 4
        // end in break, so each repeats every later step itself; the display moods table they
        // create already has the enabled column that case 5 adds.
        switch (oldVersion) {
            // Version 1 databases have neither chat table. The shared create strings add both, and
            // then the thumbnail ALTER runs against the new messages table.
            case 1:
                sqLiteDatabase.execSQL(CREATE_CONVERSATION_TABLE);
                sqLiteDatabase.execSQL(CREATE_MESSAGE_TABLE);
                sqLiteDatabase.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + KEY_MESSAGE_THUMBNAIL_URL + " TEXT");
                // Appends the number column to the support table, giving it the same position 7 it
                // has in onCreate.
                sqLiteDatabase.execSQL("ALTER TABLE " + TABLE_SUPPORT_NETWORK + " ADD COLUMN " + KEY_SUPPORT_CONTACT_TWILIO_NUMBER + " TEXT");
                sqLiteDatabase.execSQL(CREATE_DISPLAY_MOODS_TABLE);
                break;
            case 2:
                // Version 2 already has the chat tables, so only the later column additions and
                // the display mood table are needed.
                sqLiteDatabase.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + KEY_MESSAGE_THUMBNAIL_URL + " TEXT");
                sqLiteDatabase.execSQL("ALTER TABLE " + TABLE_SUPPORT_NETWORK + " ADD COLUMN " + KEY_SUPPORT_CONTACT_TWILIO_NUMBER + " TEXT");
                sqLiteDatabase.execSQL(CREATE_DISPLAY_MOODS_TABLE);
                break;
            case 3:
                sqLiteDatabase.execSQL("ALTER TABLE " + TABLE_SUPPORT_NETWORK + " ADD COLUMN " + KEY_SUPPORT_CONTACT_TWILIO_NUMBER + " TEXT");
                sqLiteDatabase.execSQL(CREATE_DISPLAY_MOODS_TABLE);
                break;
            case 4:
                sqLiteDatabase.execSQL(CREATE_DISPLAY_MOODS_TABLE);
                break;
            // Version 5 already has a display moods table without the enabled flag, and appending
            // it puts it at position 9. Falling through into default only ends the switch.
            case 5:
                sqLiteDatabase.execSQL("ALTER TABLE " + TABLE_DISPLAY_MOODS + " ADD COLUMN " + KEY_DISPLAY_MOOD_ENABLED + " INTEGER");
            default:
                break;
        }
    }

    /***
     * Conversations Functions
     */

    public List<Integer> getConversationIds() {
        // Collects the primary key of every conversation row, in SQLite's scan order. An empty
        // table gives an empty list.
        SQLiteDatabase db = this.getReadableDatabase();
        List<Integer> conversationIds = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT " + KEY_CONVERSATION_ID + " FROM " + TABLE_CONVERSATIONS, null);

        if (cursor.moveToFirst()) {
            do {
                conversationIds.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return conversationIds;
    }

    /***
     * Messages Functions
     */

    public List<Integer> getMessageIds() {
        // Collects the id of every message row with no ordering. The list is empty when the table
        // is.
        SQLiteDatabase db = this.getReadableDatabase();
        List<Integer> messageIds = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT " + KEY_MESSAGE_ID + " FROM " + TABLE_MESSAGES, null);

        if (cursor.moveToFirst()) {
            do {
                messageIds.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return messageIds;
    }

    /***
     * Conversations Functions
     */

    public List<ConversationCoach> getConversations() {
        
        // Builds one ConversationCoach per conversation row. The left joins add the last message,
        // for its created time, and the support contact whose id equals the conversation's user
        // id. A conversation with neither still appears, with a null time and name.
        SQLiteDatabase db = this.getReadableDatabase();
        List<ConversationCoach> conversations = new ArrayList<>();
        int userId = AppHelper.getCurrentUser().id;

        // The correlated subquery counts, for each conversation, its messages with read = 0,
        // recipient equal to the current user's id from AppHelper, and sender type 'User'. Sorting
        // on the created-at text puts the conversation whose last message is newest first.
        // SQLite's || concatenation yields null when either name is null.
        Cursor cursor = db.rawQuery(
                "SELECT " + TABLE_SUPPORT_NETWORK + "." + KEY_SUPPORT_CONTACT_ID + " as coachId, "
                        + TABLE_CONVERSATIONS + "." + KEY_CONVERSATION_ID + " as conversationId, "
                        + TABLE_MESSAGES + "." + KEY_MESSAGE_CREATED_AT + " as timestamp, "
                        + "(" + TABLE_SUPPORT_NETWORK + "." + KEY_SUPPORT_CONTACT_FIRST_NAME + " || \" \" || "
                        + TABLE_SUPPORT_NETWORK + "." + KEY_SUPPORT_CONTACT_LAST_NAME + ") AS coachName, "
                        + "(SELECT COUNT(*) FROM " + TABLE_MESSAGES + " WHERE " + TABLE_MESSAGES + "." + KEY_MESSAGE_READ + " = 0 "
                        + "AND " + TABLE_MESSAGES + "." + KEY_MESSAGE_RECIPIENT_ID + " = " + AppHelper.getCurrentUser().id + " "
                        + "AND " + TABLE_MESSAGES + "." + KEY_MESSAGE_SENDER_TYPE + " = 'User' "
                        + "AND " + TABLE_CONVERSATIONS + "." + KEY_CONVERSATION_ID + " = " + TABLE_MESSAGES + "." + KEY_MESSAGE_CONVERSATION_ID + ") AS unreadCount "
                        + "FROM " + TABLE_CONVERSATIONS + " "
                        + "LEFT JOIN " + TABLE_MESSAGES + " ON " + TABLE_MESSAGES + "." + KEY_MESSAGE_ID + " = " + TABLE_CONVERSATIONS + "." + KEY_CONVERSATION_LAST_MESSAGE_ID + " "
                        + "LEFT JOIN " + TABLE_SUPPORT_NETWORK + " ON " + TABLE_SUPPORT_NETWORK + "." + KEY_SUPPORT_CONTACT_ID + " = " + TABLE_CONVERSATIONS + "." + KEY_CONVERSATION_USER_ID + " "
                        + "ORDER BY timestamp DESC, timestamp IS NULL", null);

        if (cursor.moveToFirst()) {
            do {
                // The positions follow the select list: coach id, conversation id, timestamp,
                // coach name, unread count. A null coach id from an unmatched join reads as 0
                // through getInt.
                conversations.add(new ConversationCoach(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return conversations;
    }

    /**
     * Returns the conversation with this id, mapped by column position, or null when no row has
     * it.
     */
    public Conversation getConversation(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Conversation conversation = null;
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CONVERSATIONS + " WHERE " + KEY_CONVERSATION_ID + " = " + String.valueOf(id), null);

        if (cursor.moveToFirst()) {
            conversation = new Conversation(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5));
        }
        cursor.close();
        return conversation;
    }

    /**
     * Matches on conversationUserId, the column getConversations joins to the support contact id,
     * so the argument is a contact's id. When several conversations match, only the first row
     * returned is mapped.
     */
    public Conversation getConversationByCoach(int userId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Conversation conversation = null;
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CONVERSATIONS + " WHERE " + KEY_CONVERSATION_USER_ID + " = " + String.valueOf(userId), null);

        if (cursor.moveToFirst()) {
            conversation = new Conversation(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5));
        }
        cursor.close();
        return conversation;
    }

    /***
     * Messages Functions
     */

    public Message getMessage(int id) {
        // Maps the twelve columns by position. read becomes true only for a stored 1, and position
        // 11 is the thumbnail column added by ALTER TABLE. Returns null when no row has this id.
        SQLiteDatabase db = this.getReadableDatabase();

        Message message = null;
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_MESSAGES + " WHERE " + KEY_MESSAGE_ID + " = " + String.valueOf(id), null);

        if (cursor.moveToFirst()) {
            message = new Message(
                    cursor.getString(0),
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getInt(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getInt(8),
                    cursor.getString(9),
                    cursor.getInt(10) == 1,
                    cursor.getString(11));
        }
        cursor.close();
        return message;
    }

    /***
     * Coaches Functions
     */

    public String getCoachName(int id) {
        // Returns "" when no contact has this id. When the contact exists but either name is null,
        // SQLite's || yields null, and so does this method.
        SQLiteDatabase db = this.getReadableDatabase();

        String coachName = "";
        Cursor cursor = db.rawQuery("SELECT (" + TABLE_SUPPORT_NETWORK + "." + KEY_SUPPORT_CONTACT_FIRST_NAME + " || \" \" || "
                + TABLE_SUPPORT_NETWORK + "." + KEY_SUPPORT_CONTACT_LAST_NAME + ") AS coachName "
                + "FROM " + TABLE_SUPPORT_NETWORK + " "
                + "WHERE " + KEY_SUPPORT_CONTACT_ID + " = " + String.valueOf(id), null);

        if (cursor.moveToFirst()) {
            coachName = cursor.getString(0);
        }
        cursor.close();
        return coachName;
    }

    /***
     * Messages Functions
     */

    public List<Message> getMessagesForConversation(int conversationId) {
        // Returns this conversation's messages sorted ascending on the created-at text, so the
        // oldest comes first as long as the stored timestamps sort correctly as text. No match
        // gives an empty list.
        SQLiteDatabase db = this.getReadableDatabase();

        List<Message> messages = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_MESSAGES + " " +
                "WHERE " + KEY_MESSAGE_CONVERSATION_ID + " = " + String.valueOf(conversationId) + " " +
                "ORDER BY " + KEY_MESSAGE_CREATED_AT, null);

        if (cursor.moveToFirst()) {
            do {
                Message message;
                messages.add(message = new Message(
                        cursor.getString(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getInt(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getInt(8),
                        cursor.getString(9),
                        cursor.getInt(10) == 1,
                        cursor.getString(11)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return messages;
    }

    /**
     * Reads every message with the same positional mapping as getMessage, in SQLite's scan order.
     */
    public List<Message> getMessages() {
        SQLiteDatabase db = this.getReadableDatabase();
        List<Message> messages = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_MESSAGES, null);

        if (cursor.moveToFirst()) {
            do {
                Message message;
                message = new Message(
                        cursor.getString(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getInt(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getInt(8),
                        cursor.getString(9),
                        cursor.getInt(10) == 1,
                        cursor.getString(11));
                messages.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return messages;
    }

    /**
     * Counts unread messages (read = 0) addressed to this recipient whose sender type is 'User',
     * the same rule getConversations applies per conversation. Returns 0 when nothing matches, and
     * throws NullPointerException at toString for a null recipientId.
     */
    public Integer unreadCount(Integer recipientId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Integer unreadCount = 0;
        String[] params = new String[]{recipientId.toString()};

        Cursor cursor = db.rawQuery("SELECT COUNT(*) "
                + "FROM " + TABLE_MESSAGES + " "
                + "WHERE " + TABLE_MESSAGES + "." + KEY_MESSAGE_READ + " = 0 "
                + "AND " + TABLE_MESSAGES + "." + KEY_MESSAGE_RECIPIENT_ID + " = ? "
                + "AND " + TABLE_MESSAGES + "." + KEY_MESSAGE_SENDER_TYPE + " = 'User'", params);

        if (cursor.moveToFirst()) {
            unreadCount = cursor.getInt(0);
        }
        cursor.close();
        return unreadCount;
    }

    /**
     * Builds one placeholder per id, so three ids give IN (?,?,?), and binds the ids as strings
     * against the TEXT message key.
     */
    public void markMessagesRead(List<String> messageIds) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "UPDATE " + TABLE_MESSAGES + " SET " + KEY_MESSAGE_READ + " = 1 WHERE " + KEY_MESSAGE_ID + " IN (" + TextUtils.join(",", Collections.nCopies(messageIds.size(), "?")) + ")";
        String[] args = new String[messageIds.size()];
        messageIds.toArray(args);

        // rawQuery only prepares the statement, and the UPDATE runs when the cursor is first
        // stepped. That is why moveToFirst is called before the cursor is closed.
        Cursor cursor = db.rawQuery(sql, args);
        cursor.moveToFirst();
        cursor.close();
    }

    /***
     * Conversations Functions
     */

    public void insertConversation(Conversation conversation) {
        // CONFLICT_REPLACE drops any row with the same conversation id and inserts this one, so
        // saving a known conversation updates it instead of adding a duplicate.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CONVERSATION_ID, conversation.getId());
        values.put(KEY_CONVERSATION_USER_ID, conversation.getUserId());
        values.put(KEY_CONVERSATION_CLIENT_ID, conversation.getClientId());
        values.put(KEY_CONVERSATION_LAST_MESSAGE_ID, conversation.getLastMessageId());
        values.put(KEY_CONVERSATION_CREATED_AT, conversation.getCreatedAt());
        values.put(KEY_CONVERSATION_UPDATED_AT, conversation.getUpdatedAt());
        db.insertWithOnConflict(TABLE_CONVERSATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Writes each conversation as its own replace on one handle. The items are not grouped in a
     * transaction, so if one fails, the rows written before it stay.
     */
    public void insertConversations(List<Conversation> conversations) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values;
        for (Conversation conversation : conversations) {
            values = new ContentValues();
            values.put(KEY_CONVERSATION_ID, conversation.getId());
            values.put(KEY_CONVERSATION_USER_ID, conversation.getUserId());
            values.put(KEY_CONVERSATION_CLIENT_ID, conversation.getClientId());
            values.put(KEY_CONVERSATION_LAST_MESSAGE_ID, conversation.getLastMessageId());
            values.put(KEY_CONVERSATION_CREATED_AT, conversation.getCreatedAt());
            values.put(KEY_CONVERSATION_UPDATED_AT, conversation.getUpdatedAt());
            db.insertWithOnConflict(TABLE_CONVERSATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * A null where clause removes every conversation row. Messages are left in place.
     */
    public void deleteConversations() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CONVERSATIONS, null, null);
    }

    /***
     * Messages Functions
     */

    public void insertMessage(Message message) {
        // Writes all twelve columns, storing the read flag as 1 or 0. An existing message with the
        // same id is replaced, both by CONFLICT_REPLACE and by the table's own ON CONFLICT
        // REPLACE.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_MESSAGE_ID, message.getId());
        values.put(KEY_MESSAGE_CONVERSATION_ID, message.getConversationId());
        values.put(KEY_MESSAGE_SENDER_TYPE, message.getSenderType());
        values.put(KEY_MESSAGE_SENDER_ID, message.getSenderId());
        values.put(KEY_MESSAGE_SERVICE_TYPE, message.getServiceType());
        values.put(KEY_MESSAGE_CREATED_AT, message.getCreatedAt());
        values.put(KEY_MESSAGE_UPDATED_AT, message.getUpdatedAt());
        values.put(KEY_MESSAGE_SERVICE_ID, message.getServiceId());
        values.put(KEY_MESSAGE_RECIPIENT_ID, message.getRecipientId());
        values.put(KEY_MESSAGE_BODY, message.getBody());
        values.put(KEY_MESSAGE_READ, (message.getRead() ? 1 : 0));
        values.put(KEY_MESSAGE_THUMBNAIL_URL, message.getThumbnailUrl());
        db.insertWithOnConflict(TABLE_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same mapping as insertMessage, applied to each message in turn through one handle. Each row
     * is a separate statement.
     */
    public void insertMessages(List<Message> messages) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values;
        for (Message message: messages) {
            values = new ContentValues();
            values.put(KEY_MESSAGE_ID, message.getId());
            values.put(KEY_MESSAGE_CONVERSATION_ID, message.getConversationId());
            values.put(KEY_MESSAGE_SENDER_TYPE, message.getSenderType());
            values.put(KEY_MESSAGE_SENDER_ID, message.getSenderId());
            values.put(KEY_MESSAGE_SERVICE_TYPE, message.getServiceType());
            values.put(KEY_MESSAGE_CREATED_AT, message.getCreatedAt());
            values.put(KEY_MESSAGE_UPDATED_AT, message.getUpdatedAt());
            values.put(KEY_MESSAGE_SERVICE_ID, message.getServiceId());
            values.put(KEY_MESSAGE_RECIPIENT_ID, message.getRecipientId());
            values.put(KEY_MESSAGE_BODY, message.getBody());
            values.put(KEY_MESSAGE_READ, (message.getRead() ? 1 : 0));
            values.put(KEY_MESSAGE_THUMBNAIL_URL, message.getThumbnailUrl());
            db.insertWithOnConflict(TABLE_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Deletes the conversation with this id. Its messages are not touched.
     */
    public void removeConversation(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CONVERSATIONS, KEY_CONVERSATION_ID + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Issues one DELETE per id. An id with no row deletes nothing.
     */
    public void removeConversations(Set<Integer> ids) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (int id: ids)
            db.delete(TABLE_CONVERSATIONS, KEY_CONVERSATION_ID + " = ?", new String[] { String.valueOf(id) });
    }

    /***
     * Messages Functions
     */

    public void removeMessage(int id) {
        // The int id is turned into a string and bound against the TEXT message key.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MESSAGES, KEY_MESSAGE_ID + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Issues one DELETE per id in list order. Duplicates and unknown ids delete nothing extra.
     */
    public void removeMessages(List<Integer> ids) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (int id: ids)
            db.delete(TABLE_MESSAGES, KEY_MESSAGE_ID + " = ?", new String[] { String.valueOf(id) });
    }

    /***
     * Activities Functions
     */

    public void addActivity(ActivityModel item) {
        // Replaces any existing activity with the same id, so adding an activity a second time
        // overwrites its title, requirements, client and date.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ACTIVITY_ID, item.getId());
        values.put(KEY_ACTIVITY_TITLE, item.getTitle());
        values.put(KEY_ACTIVITY_WEEKLY_REQ, item.getWeekly_req());
        values.put(KEY_ACTIVITY_DAILY_REQ, item.getDaily_req());
        values.put(KEY_ACTIVITY_CLIENT_ID, item.getClient_id());
        values.put(KEY_ACTIVITY_DATE, item.getDate());
        Long ID = db.insertWithOnConflict(TABLE_ACTIVITY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same mapping, written through the caller's handle. addActivities uses it to store a whole
     * list through one database object.
     */
    public void addActivity(ActivityModel item, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(KEY_ACTIVITY_ID, item.getId());
        values.put(KEY_ACTIVITY_TITLE, item.getTitle());
        values.put(KEY_ACTIVITY_WEEKLY_REQ, item.getWeekly_req());
        values.put(KEY_ACTIVITY_DAILY_REQ, item.getDaily_req());
        values.put(KEY_ACTIVITY_CLIENT_ID, item.getClient_id());
        values.put(KEY_ACTIVITY_DATE, item.getDate());
        db.insertWithOnConflict(TABLE_ACTIVITY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addActivities(List<ActivityModel> activities) {
        SQLiteDatabase db = this.getWritableDatabase();

        for(ActivityModel activity: activities) {
            addActivity(activity, db);
        }
    }

    /**
     * Returns the client's activities stored for exactly this date with a daily requirement above
     * zero. clientId is put into the SQL as an integer literal, and the date is a bound parameter.
     */
    public ArrayList<ActivityModel> getActivities(int clientId, String date) {
        ArrayList<ActivityModel> activitiesArrayList = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_ACTIVITY
                + " WHERE " + KEY_ACTIVITY_CLIENT_ID + " = " + clientId
                + " AND " + KEY_ACTIVITY_DATE + " = ?"
                + " AND " + KEY_ACTIVITY_DAILY_REQ + " > 0";
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(date)});

        if (cursor.moveToFirst()) {
            do {
                // Each activity gets its progress entries for the same client and date, fetched
                // through the same handle while this cursor is still open. Integer columns are
                // parsed from their text form, so a null in any of them throws
                // NumberFormatException.
                activitiesArrayList.add(new ActivityModel(Integer.parseInt(cursor.getString(0)), cursor.getString(1),
                        Integer.parseInt(cursor.getString(2)), Integer.parseInt(cursor.getString(3)),
                        Integer.parseInt(cursor.getString(4)), cursor.getString(5),
                        getProgresses(clientId, Integer.parseInt(cursor.getString(0)), date, db)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return activitiesArrayList;
    }

    /**
     * Selects activities whose date text lies between startDate and endDate inclusive and whose
     * weekly requirement is above zero. The comparison is textual, so the range is only correct
     * for date strings that sort as text, such as zero-padded year-month-day.
     */
    public ArrayList<ActivityModel> getWeeklyActivities(int clientId, String startDate, String endDate) {
        ArrayList<ActivityModel> activitiesArrayList = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_ACTIVITY
                + " WHERE " + KEY_ACTIVITY_CLIENT_ID + " = " + clientId
                + " AND " + KEY_ACTIVITY_DATE + " >= ?"
                + " AND " + KEY_ACTIVITY_DATE + " <= ?"
                + " AND " + KEY_ACTIVITY_WEEKLY_REQ + " > 0";
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(startDate), String.valueOf(endDate)});

        if (cursor.moveToFirst()) {
            do {
                // Weekly results carry null instead of a progress list. Callers can count progress
                // separately with the date-range getProgressCount.
                activitiesArrayList.add(new ActivityModel(Integer.parseInt(cursor.getString(0)), cursor.getString(1),
                        Integer.parseInt(cursor.getString(2)), Integer.parseInt(cursor.getString(3)),
                        Integer.parseInt(cursor.getString(4)), cursor.getString(5), null));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return activitiesArrayList;
    }

    // Get All Data
    public ArrayList<ActivityModel> getActivities() {
        // Reads every activity for every client, with the progress list left null.
        ArrayList<ActivityModel> activitiesArrayList = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_ACTIVITY;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                activitiesArrayList.add(new ActivityModel(Integer.parseInt(cursor.getString(0)), cursor.getString(1),
                        Integer.parseInt(cursor.getString(2)), Integer.parseInt(cursor.getString(3)),
                        Integer.parseInt(cursor.getString(4)), cursor.getString(5), null));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return activitiesArrayList;
    }

    //Delete Activities
    public void deleteActivity(int activityId) {
        // Deletes the activity row and then, through deleteProgress, every progress row that
        // points to it, so no progress rows are left for the removed activity.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ACTIVITY, KEY_ACTIVITY_ID + " = ?", new String[]{Integer.toString(activityId)});
        //Delete Subsequent Progress
        deleteProgress(activityId);
    }

    //Delete Progress
    public void deleteProgress(int activityId) {
        // Removes all progress rows for this activity, across every client and date.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ACTIVITY_PROGRESSES, KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID + " = ?", new String[]{Integer.toString(activityId)});
    }

    //Delete Progress
    public void deleteProgress(int activityId, int progressId) {
        // Removes the single progress row only when both its activity id and its own id match. A
        // progress id belonging to another activity deletes nothing.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ACTIVITY_PROGRESSES, KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID + " = ? AND "
                + KEY_ACTIVITY_PROGRESSES_ID + " = ?", new String[]{Integer.toString(activityId), progressId + ""});
    }

    /**
     * Returns the ids of all the client's activities. The query filters on client id alone.
     */
    public ArrayList<Integer> getActivityIds(int clientId, String date) {
        ArrayList<Integer> activityIds = new ArrayList<>();
        String selectQuery = "SELECT " + KEY_ACTIVITY_ID + " FROM " + TABLE_ACTIVITY
                + " WHERE " + KEY_ACTIVITY_CLIENT_ID + " = " + clientId;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                activityIds.add(Integer.parseInt(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return activityIds;
    }

    /***
     * Activity Progress Functions
     */
    public void addProgress(ActivityProgress progress) {
        // Replaces any progress row with the same id. getClient_created_at goes into
        // activityProgressesDate and getDbDate into progressDate, the column every date-based
        // progress query filters on.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ACTIVITY_PROGRESSES_ID, progress.getId());
        values.put(KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID, progress.getActivity_id());
        values.put(KEY_ACTIVITY_PROGRESSES_CLIENT_ID, progress.getClient_id());
        values.put(KEY_ACTIVITY_PROGRESSES_DATE, progress.getClient_created_at());
        values.put(KEY_PROGRESS_DATE, progress.getDbDate());
        Long ID = db.insertWithOnConflict(TABLE_ACTIVITY_PROGRESSES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same mapping on the caller's handle, used by addProgresses to write a list through one
     * database object.
     */
    public void addProgress(ActivityProgress progress, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(KEY_ACTIVITY_PROGRESSES_ID, progress.getId());
        values.put(KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID, progress.getActivity_id());
        values.put(KEY_ACTIVITY_PROGRESSES_CLIENT_ID, progress.getClient_id());
        values.put(KEY_ACTIVITY_PROGRESSES_DATE, progress.getClient_created_at());
        values.put(KEY_PROGRESS_DATE, progress.getDbDate());
        Long ID = db.insertWithOnConflict(TABLE_ACTIVITY_PROGRESSES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addProgresses(List<ActivityProgress> progresses) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (ActivityProgress progress : progresses) {
            addProgress(progress, db);
        }
    }

    /**
     * Rewrites every column of the row whose id equals progressId, including the id itself. When
     * progress.getId() differs from progressId, the row ends up under the new id.
     */
    public void updateProgress(ActivityProgress progress, int progressId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ACTIVITY_PROGRESSES_ID, progress.getId());
        values.put(KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID, progress.getActivity_id());
        values.put(KEY_ACTIVITY_PROGRESSES_CLIENT_ID, progress.getClient_id());
        values.put(KEY_ACTIVITY_PROGRESSES_DATE, progress.getClient_created_at());
        values.put(KEY_PROGRESS_DATE, progress.getDbDate());
        // updating row
        db.update(TABLE_ACTIVITY_PROGRESSES, values, KEY_ACTIVITY_PROGRESSES_ID + "=" + progressId, null);
    }

    /**
     * Counts matching rows by stepping the cursor once per row instead of using COUNT(*). The
     * result is the number of progress entries for this client and activity on exactly this
     * progressDate, and 0 when there are none.
     */
    public int getProgressCount(int clientId, int activityId, String date) {

        String countQuery = "SELECT  * FROM " + TABLE_ACTIVITY_PROGRESSES + " WHERE "
                + KEY_ACTIVITY_PROGRESSES_CLIENT_ID + " = " + clientId + " AND "
                + KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID + " = " + activityId + " AND "
                + KEY_PROGRESS_DATE + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(date)});
        int count = 0;

        if (cursor.moveToFirst()) {
            do {
                count++;
            } while (cursor.moveToNext());
        }
        cursor.close();

        return count;
    }

    /**
     * Same counting, over progressDate values between startDate and endDate inclusive, compared as
     * text. For example, three rows inside the range and one after it give 3.
     */
    public int getProgressCount(int clientId, int activityId, String startDate, String endDate) {
        String countQuery = "SELECT * FROM " + TABLE_ACTIVITY_PROGRESSES
                + " WHERE " + KEY_ACTIVITY_PROGRESSES_CLIENT_ID + " = " + clientId
                + " AND " + KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID + " = " + activityId
                + " AND " + KEY_PROGRESS_DATE + " >= ?"
                + " AND " + KEY_PROGRESS_DATE + " <= ?";
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(startDate), String.valueOf(endDate)});
        int count = 0;

        if (cursor.moveToFirst()) {
            do {
                count++;
            } while (cursor.moveToNext());
        }
        cursor.close();

        return count;
    }

    /**
     * Takes the caller's handle so getActivities can call it while its own cursor is open. The
     * finally block closes this cursor even when a parse throws. The positions are id, activity
     * id, client id, created-at text and progressDate.
     */
    public ArrayList<ActivityProgress> getProgresses(int clientId, int activityId, String date, SQLiteDatabase db) {
        ArrayList<ActivityProgress> progressArrayList = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_ACTIVITY_PROGRESSES + " WHERE "
                + KEY_ACTIVITY_PROGRESSES_CLIENT_ID + " = " + clientId + " AND "
                + KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID + " = " + activityId + " AND "
                + KEY_PROGRESS_DATE + " = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(date)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    progressArrayList.add(new ActivityProgress(Integer.parseInt(cursor.getString(0)),
                            Integer.parseInt(cursor.getString(1)), Integer.parseInt(cursor.getString(2)),
                            cursor.getString(3), cursor.getString(4)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return progressArrayList;
    }

    /**
     * Returns only the ids of the progress rows for this client and activity, across all dates.
     */
    public ArrayList<Integer> getProgresses(int clientId, int activityId) {
        ArrayList<Integer> progressArrayList = new ArrayList<>();

        String selectQuery = "SELECT " + KEY_ACTIVITY_PROGRESSES_ID + " FROM " + TABLE_ACTIVITY_PROGRESSES + " WHERE "
                + KEY_ACTIVITY_PROGRESSES_CLIENT_ID + " = " + clientId + " AND "
                + KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID + " = " + activityId;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    progressArrayList.add(Integer.parseInt(cursor.getString(0)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return progressArrayList;
    }

    // Progress with the latest date, or an empty progress if there is none
    public ActivityProgress getLatestProgress(int clientId, int activityId) {
        ActivityProgress progressItem = new ActivityProgress();
        // Rows come in ascending progressDate order, and the loop overwrites progressItem on each
        // one, so the row with the greatest date text is what remains. With dates sorting A < B <
        // C, the row dated C is returned. Among equal dates, the last row SQLite yields wins.
        String selectQuery = "SELECT  * FROM " + TABLE_ACTIVITY_PROGRESSES
                + " WHERE " + KEY_ACTIVITY_PROGRESSES_ACTIVITY_ID + " = " + activityId
                + " AND " + KEY_ACTIVITY_PROGRESSES_CLIENT_ID + " = " + clientId
                + " ORDER BY " + KEY_PROGRESS_DATE + " ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                progressItem = new ActivityProgress(Integer.parseInt(cursor.getString(0)),
                        Integer.parseInt(cursor.getString(1)), Integer.parseInt(cursor.getString(2)),
                        cursor.getString(3), cursor.getString(4));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return progressItem;
    }

    /**
     * Returns every progress row for the client on exactly this progressDate, whatever the
     * activity.
     */
    public ArrayList<ActivityProgress> getProgresses(int clientId, String date) {
        ArrayList<ActivityProgress> progressArrayList = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_ACTIVITY_PROGRESSES + " WHERE "
                + KEY_ACTIVITY_PROGRESSES_CLIENT_ID + " = " + clientId + " AND "
                + KEY_PROGRESS_DATE + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(date)});

        if (cursor.moveToFirst()) {
            do {
                progressArrayList.add(new ActivityProgress(Integer.parseInt(cursor.getString(0)),
                        Integer.parseInt(cursor.getString(1)), Integer.parseInt(cursor.getString(2)),
                        cursor.getString(3), cursor.getString(4)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return progressArrayList;
    }

    /**
     * Returns all of the client's progress rows, across activities and dates, in scan order.
     */
    public ArrayList<ActivityProgress> getProgresses(int clientId) {
        ArrayList<ActivityProgress> progressArrayList = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + TABLE_ACTIVITY_PROGRESSES + " WHERE "
                + KEY_ACTIVITY_PROGRESSES_CLIENT_ID + " = " + clientId;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                progressArrayList.add(new ActivityProgress(Integer.parseInt(cursor.getString(0)),
                        Integer.parseInt(cursor.getString(1)), Integer.parseInt(cursor.getString(2)),
                        cursor.getString(3), cursor.getString(4)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return progressArrayList;
    }

    /**
     * Drops the activity, progress, location, mood and support tables, and keeps the offline,
     * failed, conversation, message and display mood tables. The stored version is unchanged, so
     * the helper does not run onCreate on later opens.
     */
    public void dropTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITY_PROGRESSES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MOOD);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUPPORT_NETWORK);
    }

    /**
     * Passing "1" as the where clause deletes every row and makes delete return how many were
     * removed. The two debug logs print those counts.
     */
    public void deleteActivities() {
        SQLiteDatabase db = this.getWritableDatabase();
        int delete = db.delete(TABLE_ACTIVITY, "1", null);
        int delete1 = db.delete(TABLE_ACTIVITY_PROGRESSES, "1", null);
        Log.d("A RM", delete + "");
        Log.d("P RM", delete1 + "");
    }

    /**
     * Empties nine tables and returns the total number of rows removed; the display moods table is
     * left as it is. For example, 3 activities, 5 progress rows and 2 messages, with the other
     * tables empty, return 10.
     */
    public int deleteTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        int delete = db.delete(TABLE_ACTIVITY, "1", null);
        int delete1 = db.delete(TABLE_ACTIVITY_PROGRESSES, "1", null);
        int delete2 = db.delete(TABLE_LOCATIONS, "1", null);
        int delete3 = db.delete(TABLE_OFFLINE_LOCATIONS, "1", null);
        int delete4 = db.delete(TABLE_FAILED_LOCATIONS, "1", null);
        int delete6 = db.delete(TABLE_SUPPORT_NETWORK, "1", null);
        int delete5 = db.delete(TABLE_MOOD, "1", null);
        int delete7 = db.delete(TABLE_CONVERSATIONS, "1", null);
        int delete8 = db.delete(TABLE_MESSAGES, "1", null);
        return delete + delete1 + delete2 + delete3 + delete6 + delete5 + delete4 + delete7 + delete8;
    }

    /***
     * Locations Functions
     */
    public int deleteAllLocations() {
        // Empties the locations table for every client and returns the number of rows removed.
        SQLiteDatabase db = this.getWritableDatabase();
        int delete2 = db.delete(TABLE_LOCATIONS, "1", null);
        return delete2;
    }

    //Delete Locations
    public void deleteLocations(String date) {
        // Removes the locations stored for this date, across all clients.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_LOCATIONS, KEY_LOCATION_DATE + " = ?", new String[]{date});
    }

    /***
     * Moods Functions
     */

    public void addMood(Mood m) {
        // Stores the text before the first whitespace as the date and the text after it as the
        // time, so "day time" becomes "day" and "time". A date string with no whitespace throws
        // ArrayIndexOutOfBoundsException. This plain insert does not replace: on an existing mood
        // id it stores nothing and returns -1.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_MOOD_ID, m.getId());
        values.put(KEY_MOOD_TYPE, m.getType());
        values.put(KEY_MOOD_LOCATION_ID, m.getLocationId());
        values.put(KEY_MOOD_DATE, m.getDate().split("\\s+")[0]);
        values.put(KEY_MOOD_TIME, m.getDate().split("\\s+")[1]);
        db.insert(TABLE_MOOD, null, values);
    }

    /**
     * Same split as addMood, but with CONFLICT_REPLACE, so an existing mood id is overwritten.
     * addMoods writes its list through this overload.
     */
    public void addMood(Mood m, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(KEY_MOOD_ID, m.getId());
        values.put(KEY_MOOD_TYPE, m.getType());
        values.put(KEY_MOOD_LOCATION_ID, m.getLocationId());
        values.put(KEY_MOOD_DATE, m.getDate().split("\\s+")[0]);
        values.put(KEY_MOOD_TIME, m.getDate().split("\\s+")[1]);
        db.insertWithOnConflict(TABLE_MOOD, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addMoods(List<Mood> moods) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (Mood mood : moods) {
            addMood(mood, db);
        }
    }

    /**
     * Removes the moods tied to this location on this date. Both values are bound parameters.
     */
    public void removeMood(int locationId, String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MOOD, KEY_MOOD_LOCATION_ID + " = ? AND " + KEY_MOOD_DATE + " =?", new String[]{Integer.toString(locationId), date});
    }

    /**
     * Returns all moods on this date for every location. The stored date and time are joined with
     * one space, giving back the single string addMood split.
     */
    public ArrayList<Mood> getMoods(String date) {
        ArrayList<Mood> moodsArrayList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_MOOD + " WHERE " + KEY_MOOD_DATE + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(date)});

        if (cursor.moveToFirst()) {
            do {
                moodsArrayList.add(new Mood(Integer.parseInt(cursor.getString(0)), Integer.parseInt(cursor.getString(1)),
                        Integer.parseInt(cursor.getString(2)), cursor.getString(3) + " " + cursor.getString(4)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return moodsArrayList;
    }

    /***
     * Display Moods Functions
     */

    public void addDisplayMood(DisplayMood m, SQLiteDatabase db) {
        // Keyed by uuid, so a mood with a known uuid replaces the stored row. The enabled flag is
        // written as 1 or 0.
        ContentValues values = new ContentValues();
        values.put(KEY_DISPLAY_MOOD_UUID, m.getUuid());
        values.put(KEY_DISPLAY_MOOD_ID, m.getId());
        values.put(KEY_DISPLAY_MOOD_NAME, m.getName());
        values.put(KEY_DISPLAY_MOOD_CLASSIFICATION, m.getClassification());
        values.put(KEY_DISPLAY_MOOD_LIST_URL, m.getList_image_url());
        values.put(KEY_DISPLAY_MOOD_MAP_DOT_URL, m.getMap_dot_image_url());
        values.put(KEY_DISPLAY_MOOD_MAP_PIN_URL, m.getMap_pin_image_url());
        values.put(KEY_DISPLAY_MOOD_CREATED_AT, m.getCreated_at());
        values.put(KEY_DISPLAY_MOOD_UPDATED_AT, m.getUpdated_at());
        values.put(KEY_DISPLAY_MOOD_ENABLED, (m.getEnabled() ? 1 : 0));
        db.insertWithOnConflict(TABLE_DISPLAY_MOODS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addDisplayMoods(List<DisplayMood> moods) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (DisplayMood mood : moods) {
            addDisplayMood(mood, db);
        }
    }

    /**
     * Maps each row into the DisplayMood constructor in this order: id (position 1), enabled (9 ==
     * 1), name (2), classification (3), the three URLs (4 to 6), created (7), updated (8), uuid
     * (0).
     */
    public ArrayList<DisplayMood> getDisplayMoods() {
        ArrayList<DisplayMood> displayMoodsArrayList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_DISPLAY_MOODS;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                DisplayMood mood;
                displayMoodsArrayList.add(
                        mood = new DisplayMood(
                                Integer.parseInt(cursor.getString(1)),
                                cursor.getInt(9) == 1,
                                cursor.getString(2),
                                Integer.parseInt(cursor.getString(3)),
                                cursor.getString(4),
                                cursor.getString(5),
                                cursor.getString(6),
                                cursor.getString(7),
                                cursor.getString(8),
                                cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return displayMoodsArrayList;
    }

    public ArrayList<DisplayMood> getDisplayMoods(List<String> displayMoodUuids) {
        ArrayList<DisplayMood> displayMoodsArrayList = new ArrayList<>();
        // List.toString gives "[a, b]", and the substring drops the first and last characters,
        // leaving "a, b" pasted into IN ( ). The elements are therefore inserted verbatim as SQL,
        // and an empty list yields IN ().
        String selectQuery = "SELECT * FROM " + TABLE_DISPLAY_MOODS + " WHERE " + KEY_DISPLAY_MOOD_UUID + " IN (" + displayMoodUuids.toString().substring(1, displayMoodUuids.toString().length() - 1) + ")";
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                DisplayMood mood;
                displayMoodsArrayList.add(
                        mood = new DisplayMood(
                                Integer.parseInt(cursor.getString(1)),
                                cursor.getInt(9) == 1,
                                cursor.getString(2),
                                Integer.parseInt(cursor.getString(3)),
                                cursor.getString(4),
                                cursor.getString(5),
                                cursor.getString(6),
                                cursor.getString(7),
                                cursor.getString(8),
                                cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return displayMoodsArrayList;
    }

    /**
     * Matches the numeric id column, not the uuid key, and maps only the first row found. Returns
     * null when none matches.
     */
    public DisplayMood getDisplayMood(int displayMoodId) {
        DisplayMood mood = null;
        String selectQuery = "SELECT * FROM " + TABLE_DISPLAY_MOODS + " WHERE " + KEY_DISPLAY_MOOD_ID + "=" + displayMoodId;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            mood = new DisplayMood(
                    Integer.parseInt(cursor.getString(1)),
                    cursor.getInt(9) == 1,
                    cursor.getString(2),
                    Integer.parseInt(cursor.getString(3)),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getString(8),
                    cursor.getString(0));
            cursor.close();
        }
        return mood;
    }

    /**
     * Returns just the map pin URL for the first display mood with this numeric id, or null when
     * there is none.
     */
    public String getDisplayMoodMapPinUrl(int displayMoodId) {
        String mapPinUrl = null;
        String selectQuery = "SELECT " + KEY_DISPLAY_MOOD_MAP_PIN_URL + " FROM " + TABLE_DISPLAY_MOODS + " WHERE " + KEY_DISPLAY_MOOD_ID + "=" + displayMoodId;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            mapPinUrl = cursor.getString(0);
            cursor.close();
        }
        return mapPinUrl;
    }

    /***
     * Locations Functions
     */

    public void addLocation(LocationModel l) {
        // Splits the date string on whitespace into date and time, as addMood does, and stores the
        // type string alongside. insertOrThrow is used so that a clash on the local id surfaces as
        // an exception.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LOCAL_ID, l.getLocalId());
        values.put(KEY_LOCATION_ID, l.getId());
        values.put(KEY_LOCATION_CLIENT_ID, l.getClient_id());
        values.put(KEY_LOCATION_NAME, l.getName());
        values.put(KEY_LOCATION_LATITUDE, l.getLatitude());
        values.put(KEY_LOCATION_LONGITUDE, l.getLongitude());
        values.put(KEY_LOCATION_ADDRESS, l.getAddress());
        values.put(KEY_LOCATION_DATE, l.getDate().split("\\s+")[0]);
        values.put(KEY_LOCATION_TIME, l.getDate().split("\\s+")[1]);
        values.put(KEY_LOCATION_TYPES, l.getTypeString());
        try {
            db.insertOrThrow(TABLE_LOCATIONS, null, values);
            Log.d("Succeed", "Save Loc");
            context.sendBroadcast(new Intent("location_saved"));
        } catch (SQLiteConstraintException e) {
            Log.d("Retry", "Save Loc");
            l.setLocalId(new Random().nextInt());
            addLocation(l);
        }
    }

    /**
     * Returns true only when the first insert succeeds. After a clash, the retry on a new random
     * local id stores the row, but its result is not passed on. A false here therefore means the
     * row was stored after at least one retry.
     */
    public boolean addLocation(LocationModel l, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(KEY_LOCAL_ID, l.getLocalId());
        values.put(KEY_LOCATION_ID, l.getId());
        values.put(KEY_LOCATION_CLIENT_ID, l.getClient_id());
        values.put(KEY_LOCATION_NAME, l.getName());
        values.put(KEY_LOCATION_LATITUDE, l.getLatitude());
        values.put(KEY_LOCATION_LONGITUDE, l.getLongitude());
        values.put(KEY_LOCATION_ADDRESS, l.getAddress());
        values.put(KEY_LOCATION_DATE, l.getDate().split("\\s+")[0]);
        values.put(KEY_LOCATION_TIME, l.getDate().split("\\s+")[1]);
        values.put(KEY_LOCATION_TYPES, l.getTypeString());
        Boolean success = false;
        try {
            db.insertOrThrow(TABLE_LOCATIONS, null, values);
            success = true;
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            l.setLocalId(new Random().nextInt());
            addLocation(l, db);
        }
        return success;
    }

    /**
     * Inserts each location through one handle and counts the ones that needed a retry, logged
     * under "Retried". A single "location_saved" broadcast is sent after the whole list, even for
     * an empty list.
     */
    public void addLocations(List<LocationModel> locations) {
        int fails = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        for (LocationModel location : locations) {
            if (!addLocation(location, db)) {
                fails++;
            }
        }
        Log.i("::  Inserted::", locations.size() + " locations");
        Log.i("::  Retried::", fails + " times");
        context.sendBroadcast(new Intent("location_saved"));
    }

    /**
     * Sets locationId on the row found by its local id and leaves every other column unchanged. An
     * unknown local id updates nothing.
     */
    public void updateLocation(int locationId, int localId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_LOCATION_ID, locationId);
        // updating row
        db.update(TABLE_LOCATIONS, values, KEY_LOCAL_ID + "= ?", new String[]{String.valueOf(localId)});
    }

    //Delete Location
    public void deleteLocation(int localId) {
        // Deletes by local id, the locations primary key, so at most one row is removed.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_LOCATIONS, KEY_LOCAL_ID + " = ?", new String[]{Integer.toString(localId)});
    }

    /**
     * Returns the locationId values of the client's locations on exactly this date, parsed from
     * text.
     */
    public List<Integer> getLocationIds(int clientId, String date) {
        List<Integer> locationIds = new ArrayList<>();
        String selectQuery = "SELECT " + KEY_LOCATION_ID + " FROM " +
                TABLE_LOCATIONS + " WHERE " + KEY_LOCATION_CLIENT_ID + " = " + clientId +
                " AND " + KEY_LOCATION_DATE + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(date)});

        if (cursor.moveToFirst()) {
            do {
                locationIds.add(Integer.valueOf(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return locationIds;
    }

    /**
     * Finds the client's location with this locationId. LocationModel is built from the cursor's
     * current row, and only the first match is used. Returns null when none matches.
     */
    public LocationModel getLocation(int clientId, int id) {
        LocationModel location = null;
        String selectQuery = "SELECT * FROM " + TABLE_LOCATIONS +
                " WHERE " + KEY_LOCATION_CLIENT_ID + " = " + clientId +
                " AND " + KEY_LOCATION_ID + " = " + id;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            location = new LocationModel(cursor);
            cursor.close();
        }
        return location;
    }

    /**
     * Builds one LocationModel per row for the client on exactly this date, each from the cursor's
     * current row.
     */
    public ArrayList<LocationModel> getLocations(int clientId, String date) {
        ArrayList<LocationModel> locations = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM " +
                TABLE_LOCATIONS + " WHERE " + KEY_LOCATION_CLIENT_ID + " = " + clientId +
                " AND " + KEY_LOCATION_DATE + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(date)});

        if (cursor.moveToFirst()) {
            do {
                locations.add(new LocationModel(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return locations;
    }

    /**
     * queryNumEntries runs a COUNT over the whole locations table, covering all clients and dates.
     */
    public long getNumberOfLocations() {
        return DatabaseUtils.queryNumEntries(this.getReadableDatabase(), TABLE_LOCATIONS);
    }

    /***
     * Offline Locations Functions
     */

    public void addOfflineLocation(LocationModel l) {
        // Splits the date like addLocation, but stores only id, client, coordinates and the date
        // parts. Any SQLException, not just a key clash, leads to a new random local id and a
        // recursive retry. No broadcast is sent.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_OFFLINE_LOCAL_ID, l.getLocalId());
        values.put(KEY_OFFLINE_LOCATION_ID, l.getId());
        values.put(KEY_OFFLINE_LOCATION_CLIENT_ID, l.getClient_id());
        values.put(KEY_OFFLINE_LOCATION_LATITUDE, l.getLatitude());
        values.put(KEY_OFFLINE_LOCATION_LONGITUDE, l.getLongitude());
        values.put(KEY_OFFLINE_LOCATION_DATE, l.getDate().split("\\s+")[0]);
        values.put(KEY_OFFLINE_LOCATION_TIME, l.getDate().split("\\s+")[1]);
        try {
            db.insertOrThrow(TABLE_OFFLINE_LOCATIONS, null, values);
        } catch (SQLException e) {
            l.setLocalId(new Random().nextInt());
            addOfflineLocation(l);
        }
    }

    /**
     * Rebuilds each location from positions 0 to 6: local id, location id, client id, latitude,
     * longitude, date and time, with date and time joined by a space. The table has no name or
     * address columns, so the fixed "Unknown" and "" are passed.
     */
    public ArrayList<LocationModel> getOfflineLocations(int clientId, String date) {
        ArrayList<LocationModel> offlineLocationsArrayList = new ArrayList<>();
        LocationModel location;
        String selectQuery = "SELECT  * FROM " + TABLE_OFFLINE_LOCATIONS
                + " WHERE " + KEY_OFFLINE_LOCATION_CLIENT_ID + " = " + clientId
                + " AND " + KEY_OFFLINE_LOCATION_DATE + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(date)});

        if (cursor.moveToFirst()) {
            do {
                location = new LocationModel(
                        Integer.parseInt(cursor.getString(0)),
                        Integer.parseInt(cursor.getString(1)),
                        Integer.parseInt(cursor.getString(2)),
                        "Unknown",
                        cursor.getString(3) == null ? null : Double.parseDouble(cursor.getString(3)),
                        cursor.getString(4) == null ? null : Double.parseDouble(cursor.getString(4)),
                        "", cursor.getString(5) + " " + cursor.getString(6));
                offlineLocationsArrayList.add(location);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return offlineLocationsArrayList;
    }

    /**
     * Deletes by locationId, not by the local key, so every offline row with this id is removed.
     */
    public void deleteOfflineLocation(int offlineLocationId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_OFFLINE_LOCATIONS, KEY_OFFLINE_LOCATION_ID + " = ?", new String[]{Integer.toString(offlineLocationId)});
    }

    /***
     * Failed Locations Functions
     */

    public ArrayList<LocationModel> getFailedLocations(int clientId, String date) {
        ArrayList<LocationModel> location_holder_list = new ArrayList<>();
        LocationModel location;
        String selectQuery = "SELECT  * FROM " + TABLE_FAILED_LOCATIONS
                + " WHERE " + KEY_FAILED_LOCATION_CLIENT_ID + " = " + clientId
                + " AND " + KEY_FAILED_LOCATION_DATE + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(date)});

        if (cursor.moveToFirst()) {
            do {
                location = new LocationModel(
                        Integer.parseInt(cursor.getString(0)),
                        Integer.parseInt(cursor.getString(1)),
                        Integer.parseInt(cursor.getString(2)),
                        "Unknown",
                        cursor.getString(3) == null ? null : Double.parseDouble(cursor.getString(3)),
                        cursor.getString(4) == null ? null : Double.parseDouble(cursor.getString(4)),
                        "", cursor.getString(5) + " " + cursor.getString(6));
                location_holder_list.add(location);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return location_holder_list;
    }

    /**
     * A plain insert with no retry. If the local id already exists, insert stores nothing and
     * returns -1 instead of throwing.
     */
    public void addFailedLocation(LocationModel l) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FAILED_LOCAL_ID, l.getLocalId());
        values.put(KEY_FAILED_LOCATION_ID, l.getId());
        values.put(KEY_FAILED_LOCATION_CLIENT_ID, l.getClient_id());
        values.put(KEY_FAILED_LOCATION_LATITUDE, l.getLatitude());
        values.put(KEY_FAILED_LOCATION_LONGITUDE, l.getLongitude());
        values.put(KEY_FAILED_LOCATION_DATE, l.getDate().split("\\s+")[0]);
        values.put(KEY_FAILED_LOCATION_TIME, l.getDate().split("\\s+")[1]);
        db.insert(TABLE_FAILED_LOCATIONS, null, values);
    }

    /**
     * Deletes every failed row whose locationId equals the argument.
     */
    public void deleteFailedLocation(int failedLocationId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FAILED_LOCATIONS, KEY_FAILED_LOCATION_ID + " = ?", new String[]{Integer.toString(failedLocationId)});
    }

    /***
     * Support Contact Functions
     */

    public void addSupportContact(SupportContact sc) {
        // Replaces any contact with the same id, so saving a known contact updates all of its
        // columns.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SUPPORT_CONTACT_ID, sc.getId());
        values.put(KEY_SUPPORT_CONTACT_FIRST_NAME, sc.getFirst_name());
        values.put(KEY_SUPPORT_CONTACT_LAST_NAME, sc.getLast_name());
        values.put(KEY_SUPPORT_CONTACT_PHONE, sc.getPhone());
        values.put(KEY_SUPPORT_CONTACT_EMAIL, sc.getEmail());
        values.put(KEY_SUPPORT_CONTACT_CATEGORY, sc.getCategory());
        values.put(KEY_SUPPORT_CONTACT_TWILIO_NUMBER, sc.getTwilio_number());
        values.put(KEY_SUPPORT_CONTACT_ORDER, sc.getOrder());
        db.insertWithOnConflict(TABLE_SUPPORT_NETWORK, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same mapping on the caller's handle, used by addSupportNetwork for a whole list.
     */
    public void addSupportContact(SupportContact sc, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(KEY_SUPPORT_CONTACT_ID, sc.getId());
        values.put(KEY_SUPPORT_CONTACT_FIRST_NAME, sc.getFirst_name());
        values.put(KEY_SUPPORT_CONTACT_LAST_NAME, sc.getLast_name());
        values.put(KEY_SUPPORT_CONTACT_PHONE, sc.getPhone());
        values.put(KEY_SUPPORT_CONTACT_EMAIL, sc.getEmail());
        values.put(KEY_SUPPORT_CONTACT_CATEGORY, sc.getCategory());
        values.put(KEY_SUPPORT_CONTACT_TWILIO_NUMBER, sc.getTwilio_number());
        values.put(KEY_SUPPORT_CONTACT_ORDER, sc.getOrder());
        db.insertWithOnConflict(TABLE_SUPPORT_NETWORK, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addSupportNetwork(List<SupportContact> supportNetwork) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (SupportContact sc : supportNetwork)
            addSupportContact(sc, db);
    }

    /**
     * Maps every contact by position: id, first name, last name, phone, email, category, order
     * (position 6, parsed) and number (7). There is no ORDER BY, so the stored order column does
     * not affect the list order.
     */
    public List<SupportContact> getSupportNetwork() {
        List<SupportContact> supportNetwork = new ArrayList<>();
        SupportContact sc;
        String selectQuery = "SELECT * FROM " + TABLE_SUPPORT_NETWORK;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                sc = new SupportContact(
                        Integer.parseInt(cursor.getString(0)),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        Integer.parseInt(cursor.getString(6)),
                        cursor.getString(7));
                supportNetwork.add(sc);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return supportNetwork;
    }

    /**
     * Returns every contact id, parsed from text, in scan order.
     */
    public List<Integer> getSupportNetworkIds() {
        List<Integer> supportNetwork = new ArrayList<>();
        Integer supportContactId;
        String selectQuery = "SELECT " + KEY_SUPPORT_CONTACT_ID + " FROM " + TABLE_SUPPORT_NETWORK;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                supportContactId = Integer.parseInt(cursor.getString(0));
                supportNetwork.add(supportContactId);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return supportNetwork;
    }

    public SupportContact getSupportContact(int supportContactId) {
        SupportContact supportContact = null;
        // The id is compared as a quoted literal. The INTEGER affinity of the key column turns it
        // back into a number, so '5' matches id 5. The key is unique, so the loop sees at most one
        // row, and null is returned when there is none.
        String selectQuery = "SELECT * FROM " + TABLE_SUPPORT_NETWORK + " WHERE " + KEY_SUPPORT_CONTACT_ID + " = '" + supportContactId + "'";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                supportContact =  new SupportContact(
                        Integer.parseInt(cursor.getString(0)),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        Integer.parseInt(cursor.getString(6)),
                        cursor.getString(7));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return supportContact;
    }

    public SupportContact getSupportContact(String twilioNumber) {
        SupportContact supportContact = null;
        String selectQuery = "SELECT * FROM " + TABLE_SUPPORT_NETWORK + " WHERE " + KEY_SUPPORT_CONTACT_TWILIO_NUMBER + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        // The number is a bound parameter. When several contacts share it, the loop keeps
        // overwriting, so the last row returned wins. Returns null when no contact has it.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(twilioNumber)});

        if (cursor.moveToFirst()) {
            do {
                supportContact =  new SupportContact(
                        Integer.parseInt(cursor.getString(0)),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        Integer.parseInt(cursor.getString(6)),
                        cursor.getString(7));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return supportContact;
    }

    /**
     * Removes the contact with this id. Conversations that joined to it then get a null coach name
     * in getConversations.
     */
    public void deleteSupportContact(int supportContactId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SUPPORT_NETWORK, KEY_SUPPORT_CONTACT_ID + " = ?", new String[]{Integer.toString(supportContactId)});
    }
}
