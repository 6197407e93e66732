/*
 * Wraps an Android AudioRecord that captures 16-bit PCM at WavIO.SAMPLE_RATE behind the
 * MicrophoneInput contract. The record is built once, at construction, by trying audio sources and
 * channel masks in order. Call start before read returns samples, and call close to stop and
 * release the record. AudioRecord state failures surface as MicrophoneDisconnected, while a
 * rejected buffer argument becomes IllegalStateException.
 */
package com.talsavia.app.recording

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import com.talsavia.app.audio.WavIO

class AndroidMicrophoneInput(context: Context) : MicrophoneInput {
    val audioRecord: AudioRecord = createRecord(context)
    /**
     * Reports 2 only when the stereo mask was the one accepted; any other count reports 1.
     */
    override val channels: Int = if (audioRecord.channelCount == 2) 2 else 1

    override fun start() {
        try {
            audioRecord.startRecording()
            // startRecording can return without throwing yet leave the record not recording, so
            // the state is checked afterwards.
            if (audioRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw MicrophoneDisconnected()
        } catch (error: IllegalStateException) {
            throw MicrophoneDisconnected(error)
        }
    }

    override fun read(samples: ShortArray, offset: Int): Int {
        val count = try {
            // A non-blocking read fills at most the space from offset to the array end and may
            // return zero.
            audioRecord.read(samples, offset, samples.size - offset, AudioRecord.READ_NON_BLOCKING)
        } catch (error: IllegalStateException) {
            throw MicrophoneDisconnected(error)
        }
        // ERROR_BAD_VALUE means the arguments were rejected, so it is not treated as a lost
        // device; other negative codes are.
        if (count == AudioRecord.ERROR_BAD_VALUE) throw IllegalStateException("Invalid microphone buffer")
        if (count < 0) throw MicrophoneDisconnected()
        return count
    }

    override fun close() {
        // stop can throw when recording never started; ignoring that lets release still run.
        runCatching { audioRecord.stop() }
        audioRecord.release()
    }

    companion object {
        private fun createRecord(context: Context): AudioRecord {
            val supportsRaw = context.getSystemService(AudioManager::class.java)
                .getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
            // Prefer the unprocessed source when the device offers it, then fall back to voice recognition.
            val sources = if (supportsRaw) {
                listOf(MediaRecorder.AudioSource.UNPROCESSED, MediaRecorder.AudioSource.VOICE_RECOGNITION)
            } else listOf(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            val channelMasks = listOf(
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.CHANNEL_IN_STEREO,
            )
            var hardwareFormatIsSupported = false
            // The first initialized combination wins, mono before stereo within each source: with
            // raw support the order is UNPROCESSED mono, UNPROCESSED stereo, VOICE_RECOGNITION
            // mono, VOICE_RECOGNITION stereo.
            for (source in sources) for (mask in channelMasks) {
                val minimum = AudioRecord.getMinBufferSize(WavIO.SAMPLE_RATE, mask, AudioFormat.ENCODING_PCM_16BIT)
                // A non-positive minimum is an error code meaning this format cannot be used, so
                // the combination is skipped.
                if (minimum <= 0) continue
                hardwareFormatIsSupported = true
                val record = runCatching {
                    // The buffer is four times the minimum but at least 64 KiB, e.g. a minimum of
                    // 1280 gives 65536; a builder exception moves on to the next combination.
                    AudioRecord.Builder()
                        .setAudioSource(source)
                        .setPrivacySensitive(false)
                        .setAudioFormat(
                            AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(WavIO.SAMPLE_RATE)
                                .setChannelMask(mask)
                                .build(),
                        )
                        .setBufferSizeInBytes(maxOf(minimum * 4, 64 * 1024))
                        .build()
                }.getOrNull() ?: continue
                if (record.state == AudioRecord.STATE_INITIALIZED) return record
                record.release()
            }
            // This separates "no format supported" from "formats supported but none could be
            // opened".
            if (!hardwareFormatIsSupported) throw IllegalStateException("This phone does not support 16 kHz PCM microphone capture")
            throw MicrophoneDisconnected()
        }
    }
}
