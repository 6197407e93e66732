/*
 * Holds the latest upload UI state in a process-wide StateFlow that observers read and set
 * replaces whole.
 */
package com.talsavia.app.upload

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UploadStateStore {
    private val mutable = MutableStateFlow(UploadUiState())
    val state: StateFlow<UploadUiState> = mutable.asStateFlow()
    fun set(value: UploadUiState) { mutable.value = value }
}
