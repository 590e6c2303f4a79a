/*
 * Puts a time limit on any platform discovery stream. Each collection of the flow that discover
 * returns starts its own platform discovery and its own timer, re-emits every device found, and
 * completes normally when the timeout expires.
 */
package energy.chargee.discovery.mdns

import energy.chargee.discovery.core.DeviceDiscovery
import energy.chargee.discovery.core.DiscoveredDevice
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.time.Duration

/**
 * A [DeviceDiscovery] implementation that wraps a platform-specific [DeviceDiscovery]
 * and adds automatic timeout-based termination.
 *
 * [discover] returns a Flow that wraps the underlying platform [DeviceDiscovery.discover]
 * Flow with [withTimeoutOrNull] using the configured timeout. The Flow emits devices as
 * they are found and completes when the timeout elapses.
 *
 * @param timeout Maximum duration of discovery.
 */
class MdnsDiscovery(
    private val platformDiscovery: DeviceDiscovery,
    private val timeout: Duration,
) : DeviceDiscovery {

    /**
     * Returns a Flow that delegates to the platform [DeviceDiscovery.discover] Flow,
     * automatically terminating after [timeout].
     *
     * Devices are emitted as they are found. The Flow completes when the timeout elapses.
     * Uses [withTimeoutOrNull] to automatically cancel the underlying discovery Flow on timeout.
     */
    override fun discover(): Flow<DiscoveredDevice> = flow {
        // On expiry this returns null instead of throwing, so the flow ends quietly and the result
        // is ignored. A zero or negative timeout yields no devices.
        withTimeoutOrNull(timeout) {
            // Emitting here runs downstream code inside the timed block, so time the collector
            // spends handling a device also counts against the timeout.
            platformDiscovery.discover().collect { device ->
                emit(device)
            }
        }
    }
}
