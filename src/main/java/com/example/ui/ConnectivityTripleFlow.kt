/*
 * Adapts a stream of network status objects into triples of connected flag, Wi-Fi flag and current
 * SSID, emitting one triple for each upstream status.
 */
package com.example.ui

import com.example.model.NetworkSsidStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectivityTripleFlow(
    private val upstream: Flow<NetworkSsidStatus>
) : Flow<Triple<Boolean, Boolean, String?>> {
    override suspend fun collect(collector: FlowCollector<Triple<Boolean, Boolean, String?>>) {
            upstream.collect { status ->
                collector.emit(Triple(status.isConnected, status.isWifi, status.currentSsid))
            }
        }
    }
