/*
 * Enumerates five service kinds: text, call, email, photo and mood.
 */
package com.solvitra.truemobilehealth

enum class ServiceType {
    TEXT, CALL, EMAIL, PHOTO, MOOD
}
