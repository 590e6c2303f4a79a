/*
 * Registers an "mdns" DeviceDiscovery factory that wraps the Android NsdManager discovery for a
 * service type given as parameter 0.
 */
package energy.chargee.discovery.mdns

import energy.chargee.core.di.Module
import energy.chargee.core.di.module
import energy.chargee.discovery.core.DeviceDiscovery
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

val mdnsDiscoveryModuleAndroid: Module = module {
    factoryWithParameters<DeviceDiscovery>("mdns") { parameters ->
        MdnsDiscovery(
            MdnsDiscoveryAndroid(
                context = get(),
                serviceType = parameters.get<String>(0),
            ),
            parameters.getOrNull<Duration>(1) ?: 5.toDuration(DurationUnit.SECONDS),
        )
    }
}
