/*
 * Plays the network's part on Robolectric's NsdManager, for the tests and the example.
 */
package energy.chargee.discovery.mdns

import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import org.robolectric.shadows.ShadowNsdManager

/** Announces a service to the discovery listener registered for [type], and returns it. */
fun ShadowNsdManager.announce(name: String, type: String): NsdServiceInfo =
    NsdServiceInfo().apply { serviceName = name; serviceType = type }
        .also { getDiscoveryListeners(type)!!.single().onServiceFound(it) }

/** Answers the ServiceInfoCallback registered for [service]. */
fun ShadowNsdManager.update(service: NsdServiceInfo, resolved: NsdServiceInfo) =
    getServiceInfoCallbacks(service)!!.single().onServiceUpdated(resolved)

fun resolved(port: Int, vararg hosts: String) = NsdServiceInfo().apply {
    hostAddresses = hosts.map(InetAddress::getByName)
    this.port = port
}
