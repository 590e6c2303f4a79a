/*
 * Finds network services of one DNS-SD type through Android's NsdManager and emits each one it
 * resolves as a DiscoveredDevice on a cold Flow, so every collection starts its own discovery.
 * Each found service is resolved by a ServiceInfoCallback on API 34 and above, recorded in a
 * shared list, or by a one-shot resolveService below that. Both paths turn resolved info into a
 * host, a port and UTF-8 TXT values. When collection ends, awaitClose unregisters the recorded
 * callbacks and then stops discovery.
 */
package energy.chargee.discovery.mdns

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import androidx.annotation.RequiresApi
import energy.chargee.discovery.core.DeviceDiscovery
import energy.chargee.discovery.core.DiscoveredDevice
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

class MdnsDiscoveryAndroid(
    private val context: Context,
    private val serviceType: String,
) : DeviceDiscovery {

    override fun discover(): Flow<DiscoveredDevice> = callbackFlow {
        val nsd = context.getSystemService(NsdManager::class.java)
        // Callbacks are added from listener threads while awaitClose may iterate, and a
        // copy-on-write list keeps that iteration from throwing.
        val activeCallbacks = CopyOnWriteArrayList<NsdManager.ServiceInfoCallback>()

        val discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    registerCallback(nsd, info, activeCallbacks)
                } else {
                    @Suppress("DEPRECATION")
                    resolveLegacy(nsd, info)
                }
            }

            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            // Closing the flow ends collection and runs the awaitClose cleanup, where a failing
            // stopServiceDiscovery call is swallowed by runCatching.
            override fun onStartDiscoveryFailed(type: String, code: Int) {
                close()
            }
            override fun onStopDiscoveryFailed(type: String, code: Int) {}
        }

        nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)

        awaitClose {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                activeCallbacks.forEach {
                    // Each unregistration runs in its own runCatching, so one failure neither
                    // skips the rest nor prevents stopping discovery.
                    runCatching { nsd.unregisterServiceInfoCallback(it) }
                }
            }
            runCatching { nsd.stopServiceDiscovery(discoveryListener) }
        }
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun ProducerScope<DiscoveredDevice>.registerCallback(
        nsd: NsdManager,
        info: NsdServiceInfo,
        activeCallbacks: MutableList<NsdManager.ServiceInfoCallback>,
    ) {
        val callback = object : NsdManager.ServiceInfoCallback {
            override fun onServiceUpdated(resolved: NsdServiceInfo) {
                // A service with no address is skipped, and only the first address is reported.
                val host = resolved.hostAddresses.firstOrNull()?.hostAddress ?: return
                // trySend never suspends, and its result is ignored, so a device is dropped if the
                // channel is closed or its buffer is full.
                trySend(
                    DiscoveredDevice(
                        host = host,
                        port = resolved.port.takeIf { it > 0 },
                        txt = resolved.attributes.mapValues { it.value?.toString(Charsets.UTF_8).orEmpty() },
                    )
                )
            }
            override fun onServiceLost() {}
            override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {}
            override fun onServiceInfoCallbackUnregistered() {}
        }
        // The callback is recorded before registering, so cleanup covers it whatever happens next.
        activeCallbacks += callback
        nsd.registerServiceInfoCallback(info, context.mainExecutor, callback)
    }

    @Suppress("DEPRECATION")
    private fun ProducerScope<DiscoveredDevice>.resolveLegacy(
        nsd: NsdManager,
        info: NsdServiceInfo,
    ) {
        // A one-shot resolve needs no unregistering, so nothing from this path is kept for
        // awaitClose.
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            // Below API 34 only one resolve may run at a time, so a service that meets a running one
            // is tried again 100 ms later, until collection ends.
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) launch { delay(100); resolveLegacy(nsd, info) }
            }
            override fun onServiceResolved(resolved: NsdServiceInfo) {
                val host = resolved.host?.hostAddress ?: return
                trySend(
                    DiscoveredDevice(
                        host = host,
                        port = resolved.port.takeIf { it > 0 },
                        txt = resolved.attributes.mapValues { it.value?.toString(Charsets.UTF_8).orEmpty() },
                    )
                )
            }
        })
    }
}
