/*
 * Holds an S3 object path together with its presigned PUT value.
 */
package com.solvitra.truemobilehealth

data class PresignedPut(
    val s3_path: String,
    val presigned_put: String
)
