/*
 * Groups string keys, broadcast action names and numeric values into nested interfaces, each
 * keeping its values in a companion object so they are read as Constants.GROUP.NAME without an
 * instance. The strings act as shared identifiers, so a sender and a receiver, or a writer and a
 * reader of stored data, match only while they use the same value. S3_BUCKET is the only mutable
 * value here.
 */
package com.solvitra.truemobilehealth

class Constants {
    /**
     * Action strings are matched by exact value, so a broadcast reaches a receiver only when both
     * use the identical string.
     */
    interface ACTION {
        companion object {
            const val START_FOREGROUND_ACTION = "com.solvitra.solvitra.services.SyncService.start"
            const val DESTROY_FOREGROUND_ACTION = "com.solvitra.solvitra.services.SyncService.destroy"
            const val BROADCAST_UPDATE_UI = "com.solvitra.solvitra.updateUI"
            const val BROADCAST_UPDATE_GALLERY = "com.solvitra.solvitra.updateGallery"
            const val SOBER_DAY = "com.solvitra.solvitra.soberDay"
            const val BROADCAST_ACTIVITIES_UPDATED = "com.solvitra.solvitra.activitiesUpdated"
            const val BROADCAST_PIN_UNLOCKED = "com.solvitra.solvitra.pinUnlocked"
            const val BROADCAST_LOCATION_SENT = "com.solvitra.solvitra.locationSent"
            const val BROADCAST_NEW_SOBER_DATE = "com.solvitra.solvitra.newSoberDate"
        }
    }

    interface PERMISSIONS {
        companion object {
            const val PERMISSION_LOCATION = -1
        }
    }

    interface TAB {
        companion object {
            const val INBOX_TAB = 4
        }
    }

    /**
     * Keys for stored values: renaming one leaves anything saved under the old key unreachable.
     */
    interface PREFS {
        companion object {
            const val AUTH_TOKEN = "auth_token"
            const val TWILIO_ACCESS_TOKEN = "twilio_access_token"
            const val TENANT_NAME = "tenant_name"
            const val BASE_URL = "base_url"
            const val SETTINGS = "settings"
            const val LAST_LOCATION = "last_location"
            const val CALENDAR_EVENT_UUIDS = "calendar_event_uuids"
            const val CALENDAR_EVENTS_UPDATED_AT = "calendar_events_updated_at"
        }
    }

    interface USER {
        companion object {
            const val SOBER_DATE = "sober_date"
            const val PROGRAM_END = "program_end"
        }
    }

    interface SETTINGS {
        companion object {
            const val SETTING_COACH_TERM = "coach_term"
            const val KEY_LOGO_URL = "logo_url"
            /**
             * This key and SETTING_CALLS_ENABLED are different strings (snake_case versus
             * camelCase), so one cannot stand in for the other.
             */
            const val KEY_CALLS_ENABLED = "calls_enabled"
            const val SETTING_CALLS_ENABLED = "callsEnabled"
            const val SETTING_CLIENT_TERM = "client_term"
        }
    }

    interface PIN {
        companion object {
            const val USER_PIN = "user_pin"
        }
    }

    interface ACTIVITY {
        companion object {
            const val UPDATED_AT = "all_mood_updated_at"
            const val LAST_LOCALE = "last_locale"
        }
    }

    interface AMAZON {
        companion object {
            /**
             * Declared var rather than const, so it can be reassigned at runtime, and every reader
             * sees the current value.
             */
            var S3_BUCKET: String = "demo-photos-bucket"
            const val S3_DIRECTORY = "photos"
            const val S3_PATH = "https://s3-us-west-2.amazonaws.com"
        }
    }

    interface THUMBNAIL {
        companion object {
            const val THUMB_SIZE = 205
        }
    }

    companion object {
        val RING_TIME = 30000L
    }
}
