/*
 * Logs a short ICE route summary for the publisher and subscriber peer connections of a LiveKit
 * room. The log method checks the caller's stillCurrent predicate before asking for stats and
 * again inside each stats callback, so output from a connection that is no longer current is
 * dropped. The summary method picks the active candidate pairs out of an RTCStatsReport and labels
 * each one as TURN, DIRECT or UNKNOWN.
 */
package com.lorsadex.fezzeh.livekit

import android.util.Log
import io.livekit.android.room.Room
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport

/**
 * Compact WebRTC route diagnostics for LiveKit connections.
 */
internal object LiveKitConnectionDiagnostics {
    private const val TAG = "LiveClassIce"

    fun log(
        room: Room,
        stillCurrent: () -> Boolean,
    ) {
        if (!stillCurrent()) return

        try {
            // Both stats requests answer through callbacks, so stillCurrent is checked again when
            // each report arrives.
            room.getPublisherRTCStats { report ->
                if (stillCurrent()) Log.i(TAG, summary("PUBLISHER", report))
            }
            room.getSubscriberRTCStats { report ->
                if (stillCurrent()) Log.i(TAG, summary("SUBSCRIBER", report))
            }
        } catch (_: Exception) {
            // Any exception from starting either stats request ends up as this single "not ready"
            // line.
            if (stillCurrent()) Log.i(TAG, "ICE statistics are not ready")
        }
    }

    /** Summarizes the selected ICE candidate pairs of one peer connection. */
    internal fun summary(
        side: String,
        report: RTCStatsReport,
    ): String {
        val stats = report.statsMap
        // The first source is the selectedCandidatePairId that each transport stat points to.
        val selectedPairIds =
            stats.values
                .filter { it.type == "transport" }
                .mapNotNull { it.members["selectedCandidatePairId"] as? String }
                .toSet()

        val selectedFromTransport = selectedPairIds.mapNotNull { stats[it] }
            .filter { it.type == "candidate-pair" }
        // Fallback order: pairs referenced by transports, then pairs flagged selected, then a
        // nominated succeeded pair, but only if exactly one exists, because several such pairs
        // would be ambiguous.
        val candidatePairs =
            selectedFromTransport.ifEmpty {
                stats.values
                    .filter { it.type == "candidate-pair" && it.members["selected"] == true }
                    .ifEmpty {
                        stats.values
                            .filter {
                                it.type == "candidate-pair" &&
                                    it.members["nominated"] == true &&
                                    it.members["state"] == "succeeded"
                            }
                            .takeIf { it.size == 1 }
                            .orEmpty()
                    }
            }

        if (candidatePairs.isEmpty()) return "$side: UNKNOWN (no selected ICE pair yet)"

        return candidatePairs.joinToString(" | ") { pair ->
            val local = stats[pair.members["localCandidateId"] as? String]
            val remote = stats[pair.members["remoteCandidateId"] as? String]
            val localType = local.candidateType()
            val remoteType = remote.candidateType()
            val route =
                when {
                    // A relay on either side means traffic goes through TURN, so local host with
                    // remote relay gives TURN, and host with srflx gives DIRECT.
                    localType == "relay" || remoteType == "relay" -> "TURN"
                    localType != null && remoteType != null -> "DIRECT"
                    else -> "UNKNOWN"
                }
            // The protocol comes from the local candidate only, and any value other than udp or
            // tcp is shown as unknown.
            val protocol = (local?.members?.get("protocol") as? String)
                ?.takeIf { it == "udp" || it == "tcp" } ?: "unknown"
            "$side: route=$route local=${localType ?: "unknown"} remote=${remoteType ?: "unknown"} protocol=$protocol"
        }
    }

    /**
     * Returns null for a missing stat or for a type outside the four standard ICE candidate types.
     */
    private fun RTCStats?.candidateType(): String? =
        (this?.members?.get("candidateType") as? String)
            ?.takeIf { it in setOf("host", "srflx", "prflx", "relay") }
}
