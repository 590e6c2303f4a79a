/*
 * A source of devices found on the network, one Flow a discovery.
 */
package energy.chargee.discovery.core

import kotlinx.coroutines.flow.Flow

interface DeviceDiscovery {
    fun discover(): Flow<DiscoveredDevice>
}
