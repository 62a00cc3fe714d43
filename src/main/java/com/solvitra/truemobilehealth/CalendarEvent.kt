/*
 * Holds one calendar event with its dates kept as strings; location alone may be null and defaults
 * to null.
 */
package com.solvitra.truemobilehealth

data class CalendarEvent(val location: String? = null,
                         val updated_at: String,
                         val id: String,
                         val calendar_id: String,
                         val title: String,
                         val calendar_name: String,
                         val start_date: String,
                         val end_date: String,
                         val all_day: Boolean)
