/*
 * Pairs a list of calendar events with a list of event UUIDs, and overrides equality so the arrays
 * compare by content.
 */
package com.solvitra.truemobilehealth

data class CalendarBody(val calendar_events: Array<CalendarEvent>, val event_uuids: Array<String>) {
    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CalendarBody

        if (!calendar_events.contentEquals(other.calendar_events)) return false
        if (!event_uuids.contentEquals(other.event_uuids)) return false

        return true
    }

    /**
     * Combines both content hashes with the factor 31, so bodies with equal contents hash alike,
     * as equals needs.
     */
    override fun hashCode(): Int {
        var result = calendar_events.contentHashCode()
        result = 31 * result + event_uuids.contentHashCode()
        return result
    }
}
