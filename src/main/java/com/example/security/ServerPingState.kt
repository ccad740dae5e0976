package com.example.security

sealed interface ServerPingState {
    data object Idle : ServerPingState
    data object Checking : ServerPingState
    data class Reachable(val latencyMs: Long, val statusCode: Int) : ServerPingState
    data class Unreachable(val message: String) : ServerPingState
}
