/*
 * Holds nullable, reassignable token and room strings for a video call.
 */
package com.solvitra.truemobilehealth

data class VideoCallResponse(
    var token: String?,
    var room: String?
)
