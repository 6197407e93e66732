/*
 * Hosts the Capacitor bridge with the recording plugin and tells RecordingStateStore whether the
 * UI is visible between onStart and onStop.
 */
package com.talsavia.app

import android.os.Bundle
import com.talsavia.app.bridge.AutoRecordPlugin
import com.talsavia.app.recording.RecordingStateStore
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(AutoRecordPlugin::class.java)
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        RecordingStateStore.setUiForeground(true)
    }

    override fun onStop() {
        RecordingStateStore.setUiForeground(false)
        super.onStop()
    }
}
