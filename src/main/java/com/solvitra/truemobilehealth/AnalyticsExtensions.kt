/*
 * Builds Firebase Analytics events from app actions. Each helper for messaging, voice, view and
 * session events maps its inputs to a category, action, label and value through
 * AnalyticsEvent.Builder. The AnalyticsEvent overload then puts those four fields into a Bundle
 * with putAny. It passes that Bundle to the Bundle overload, which logs it under the given title.
 */
package com.solvitra.truemobilehealth

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.solvitra.truemobilehealth.utils.AnalyticsEvent

fun Context.logAnalyticsEvent(title: String, bundle: Bundle) {
    FirebaseAnalytics.getInstance(this).logEvent(title, bundle)
}

/**
 * Every field is put, even an unset one; putAny stores a null as the string "null".
 */
fun Context.logAnalyticsEvent(title: String, event: AnalyticsEvent) {
    val bundle = Bundle().apply {
        putAny("Category", event.category)
        putAny("Action", event.action)
        putAny("Label", event.label)
        putAny("Value", event.value)
    }
    logAnalyticsEvent(title, bundle)
}

fun Context.logMessagingEvent(type: String, clientInitiated: Boolean) {
    val action = if (clientInitiated) "From Client" else "From Other"
    val title = if (clientInitiated) "ClientInitiatedMessage" else "OtherInitiatedMessage"
    val label = if (clientInitiated) "Initiated" else "Viewed"
    // Any type other than the photo name keeps "Text", so unknown types are still logged as text.
    var value = "Text"
    if (type == ServiceType.TEXT.getRealName()) { value = "Text" }
    else if (type == ServiceType.PHOTO.getRealName()) { value = "Local Image" }
    val event = AnalyticsEvent.Builder()
            .category("Text Message")
            .action(action)
            .label(label)
            .value(value)
            .build()
    logAnalyticsEvent(title, event)
}

fun Context.logVoiceEvent(callStatus: String, clientInitiated: Boolean, duration: Long? = null) {
    // A null duration leaves value null. Long.toInt keeps only the low 32 bits.
    val value = duration?.toInt()
    val action = if (clientInitiated) "From Client" else "From Other"
    val event = AnalyticsEvent.Builder()
            .category("Voice Call")
            .action(action)
            .label(callStatus)
            .value(value)
            .build()
    logAnalyticsEvent("Voice Call", event)
}

fun Context.logViewEvent(action: String) {
    // Only "Conversation" is renamed: it logs as "Messages"/"Secondary". Every other action passes
    // through with the label "Primary".
    val vAction = if (action == "Conversation") "Messages" else action
    val vLabel = if (action == "Conversation") "Secondary" else "Primary"
    val event = AnalyticsEvent.Builder()
            .category("View")
            .action(vAction)
            .label(vLabel)
            .build()
    logAnalyticsEvent("View", event)
}

fun Context.logSessionEvent(action: String, label: String) {
    val event = AnalyticsEvent.Builder()
            .category("Session")
            .label(label)
            .action(action)
            .build()
    logAnalyticsEvent("Session", event)
}

/**
 * Only String and Int keep their types. Anything else is stored as its toString, so a Long 5
 * becomes "5".
 */
fun Bundle.putAny(key: String, value: Any?) {
    when (value) {
        is String -> { putString(key, value) }
        is Int -> { putInt(key, value) }
        else -> { putString(key, value.toString()) }
    }
}

// Does nothing.
fun logSessionEvent(action: String, label: String) {
}
