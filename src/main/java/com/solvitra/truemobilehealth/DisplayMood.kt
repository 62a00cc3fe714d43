/*
 * Immutable mood record; being a data class, it gets equals, hashCode, copy and toString over all
 * ten fields.
 */
package com.solvitra.truemobilehealth

data class DisplayMood(val id: Int, val enabled: Boolean, val name: String, val classification: Int, val list_image_url: String,
                       val map_dot_image_url: String, val map_pin_image_url: String, val created_at: String, val updated_at: String,
                       val uuid: String)
