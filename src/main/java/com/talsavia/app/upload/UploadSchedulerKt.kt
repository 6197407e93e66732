@file:JvmName("UploadSchedulerKt")

package com.talsavia.app.upload

import android.net.NetworkCapabilities
import android.net.NetworkRequest

import androidx.work.Constraints
import androidx.work.NetworkType

/**
 * Wi-Fi only requires Wi-Fi with validated internet. CONNECTED is the fallback where a network
 * request cannot apply.
 */
fun uploadConstraints(wifiOnly: Boolean): Constraints =
    if (wifiOnly) Constraints.Builder().setRequiredNetworkRequest(
        NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build(),
        NetworkType.CONNECTED,
    ).build()
    else Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
