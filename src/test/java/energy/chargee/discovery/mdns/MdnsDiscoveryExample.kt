/*
 * The library's start, run by the README: gets the "mdns" discovery from a container as an app
 * would and prints each device found, while Robolectric's NsdManager announces each
 * name@host:port of -Dservices for the type in -Dtype (default _http._tcp).
 */
package energy.chargee.discovery.mdns

import android.content.Context
import android.net.nsd.NsdManager
import energy.chargee.core.di.Container
import energy.chargee.core.di.module
import energy.chargee.discovery.core.DeviceDiscovery
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MdnsDiscoveryExample {
    @Test
    fun run() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val type = System.getProperty("type", "_http._tcp")
        val container = Container(module { factoryWithParameters<Context> { app } }, mdnsDiscoveryModuleAndroid)
        // Unconfined starts discovery before the services below are announced.
        launch(Dispatchers.Unconfined) { container.get<DeviceDiscovery>("mdns", type, 1.seconds).discover().collect { println(it) } }

        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        System.getProperty("services", "").split(",").filter { it.isNotBlank() }.forEach { service ->
            val (name, host, port) = service.split("@", ":")
            nsd.update(nsd.announce(name, type), resolved(port.toInt(), host))
        }
    }
}
