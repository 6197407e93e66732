/*
 * Scores frames of 16-bit PCM for speech probability using the Silero ONNX model. The model is
 * read from app assets into a single-threaded ONNX Runtime session. Each probability() call
 * prepends the previous call's last 64 input values and feeds in the recurrent state from the
 * prior run. Frames must therefore arrive in stream order, and reset() zeroes both for a new
 * stream.
 */
package com.talsavia.app.audio

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.nio.FloatBuffer

/**
 * Runs the Silero VAD model on frames of up to 512 samples.
 * Context samples and recurrent state are carried over between calls.
 */
class SileroVad(context: Context) : AutoCloseable {
    private val environment = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    /**
     * Recurrent model state shaped 2×1×128, replaced by the stateN output after every run.
     */
    private var state = Array(2) { Array(1) { FloatArray(128) } }
    private val contextSamples = FloatArray(CONTEXT_SIZE)

    init {
        val model = context.assets.open(MODEL_ASSET).use { it.readBytes() }
        val options = OrtSession.SessionOptions()
        options.setIntraOpNumThreads(1)
        options.setInterOpNumThreads(1)
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        session = environment.createSession(model, options)
        options.close()
    }

    fun reset() {
        state = Array(2) { Array(1) { FloatArray(128) } }
        contextSamples.fill(0f)
    }

    fun probability(pcm: ShortArray, count: Int = pcm.size): Float {
        // Samples past count in input stay zero.
        require(count in 1..FRAME_SIZE)
        val input = FloatArray(CONTEXT_SIZE + FRAME_SIZE)
        contextSamples.copyInto(input)
        // Dividing by 32768 maps the 16-bit range onto [-1, 1).
        for (i in 0 until count) input[CONTEXT_SIZE + i] = pcm[i] / 32768f
        OnnxTensor.createTensor(environment, FloatBuffer.wrap(input), longArrayOf(1, input.size.toLong())).use { audio ->
            OnnxTensor.createTensor(environment, state).use { oldState ->
                session.run(mapOf("input" to audio, "state" to oldState)).use { result ->
                    @Suppress("UNCHECKED_CAST")
                    val probability = result["output"].get().value as Array<FloatArray>
                    @Suppress("UNCHECKED_CAST")
                    state = result["stateN"].get().value as Array<Array<FloatArray>>
                    // The last 64 values of the padded input become the next context, so after a
                    // short frame the context can include zeros.
                    input.copyInto(contextSamples, 0, input.size - CONTEXT_SIZE, input.size)
                    return probability[0][0]
                }
            }
        }
    }

    override fun close() = session.close()

    companion object {
        const val FRAME_SIZE = 512
        private const val CONTEXT_SIZE = 64
        private const val MODEL_ASSET = "silero_vad.onnx"
    }
}
