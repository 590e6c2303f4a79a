/*
 * A device that a discovery found: its host address, its port if the service gives one, and its
 * TXT values.
 */
package energy.chargee.discovery.core

data class DiscoveredDevice(
    val host: String,
    val port: Int?,
    val txt: Map<String, String>,
)
