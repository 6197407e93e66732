/*
 * Holds one segment's samples and the stream sample index where it begins.
 */
package com.talsavia.app.audio

data class PcmSegment(val startSample: Long, val samples: ShortArray)
