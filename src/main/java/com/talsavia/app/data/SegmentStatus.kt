/*
 * Names the states a segment can hold; no transitions are defined here.
 */
package com.talsavia.app.data

enum class SegmentStatus {
    PROCESSING,
    PENDING,
    UPLOADING,
    UPLOADED,
    RETRYING,
    FAILED,
    NO_SPEECH
}
