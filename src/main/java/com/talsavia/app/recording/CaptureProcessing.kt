/*
 * Reads capture events from the channel until it is closed and turns them into stored audio
 * segments. Resume starts capture at an absolute time, Boundary interrupts it, and Audio chunks go
 * through the window processor, with stereo first downmixed to mono. Each batch of segments is
 * persisted, then triggers an upload and a storage-cap check. After the channel closes, finish
 * flushes the remaining audio through the same path.
 */
package com.talsavia.app.recording

import com.talsavia.app.audio.AudioWindowProcessor
import com.talsavia.app.audio.ProcessedSegment
import com.talsavia.app.audio.WavIO
import com.talsavia.app.upload.UploadScheduler
import kotlinx.coroutines.channels.Channel

internal suspend fun RecordingService.processCaptureEvents(
    captured: Channel<RecordingService.CaptureEvent>,
    audioProcessor: AudioWindowProcessor,
    startedAtEpochMs: Long,
    owner: String,
    sessionId: String,
    windowSamples: Int
) {
    // Index of the next segment. It advances by each batch's size, so numbering continues across
    // events and into the final flush.
    var index = 0
    for (event in captured) {
        val generated = when (event) {
            is RecordingService.CaptureEvent.Resume -> {
                // For example, a start of 1,000,000 ms with an offset of 30,000 ms starts capture
                // at 1,030,000 ms.
                audioProcessor.startCapture(startedAtEpochMs + event.offsetMs)
                emptyList<ProcessedSegment>()
            }

            RecordingService.CaptureEvent.Boundary -> audioProcessor.interruptCapture()

            is RecordingService.CaptureEvent.Audio -> {
                // Stereo input is downmixed to mono before windowing
                val data = if (event.channels == 2) ShortArray(event.count / 2) else event.samples
                val count = if (event.channels == 2) WavIO.downmixStereo(event.samples, event.count, data) else event.count
                audioProcessor.process(data, count)
            }
        }
        persistSegments(owner, sessionId, generated, index, windowSamples)
        index += generated.size
        // Uploads are scheduled, and the storage cap checked, only when new segments were written.
        if (generated.isNotEmpty()) {
            UploadScheduler.enqueue(app)
            stopAtStorageCap(owner)
        }
    }
    // Flush whatever is still buffered once the channel is closed
    val generated = audioProcessor.finish()
    persistSegments(owner, sessionId, generated, index, windowSamples)
    if (generated.isNotEmpty()) {
        UploadScheduler.enqueue(app)
        stopAtStorageCap(owner)
    }
}
