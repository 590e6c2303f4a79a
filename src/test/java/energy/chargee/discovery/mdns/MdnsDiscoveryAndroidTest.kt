/*
 * Robolectric tests of MdnsDiscoveryAndroid on its own and of the "mdns" discovery that the
 * container builds around it. Each test starts collecting a discovery, then plays the network
 * through announce and update on the shadow NsdManager, and finally checks the devices collected
 * and the listeners left behind. The order matters: announce needs the discovery listener to be
 * registered already, so a runCurrent follows each launch. Time is virtual under runTest, so
 * timeouts show up as exact currentTime values.
 */
package energy.chargee.discovery.mdns

import android.content.Context
import android.net.nsd.NsdManager
import android.os.Build
import energy.chargee.core.di.Container
import energy.chargee.core.di.module
import energy.chargee.discovery.core.DeviceDiscovery
import energy.chargee.discovery.core.DiscoveredDevice
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MdnsDiscoveryAndroidTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
    /**
     * Resolves with two addresses; the expected device carries only the first one, 127.0.0.2.
     */
    private val printer = resolved(631, "127.0.0.2", "127.0.0.9").apply { setAttribute("room", "küche") }
    private val device = DiscoveredDevice("127.0.0.2", 631, mapOf("room" to "küche"))

    // MdnsDiscoveryAndroid alone.
    private val discovery = MdnsDiscoveryAndroid(app, "_ipp._tcp")

    @Test
    fun `updates come out as devices and cleanup unregisters everything`() = runTest {
        val devices = mutableListOf<DiscoveredDevice>()
        val collection = launch { discovery.discover().toList(devices) }
        // Runs the launched collection so that discovery registers its listener; without this, the
        // single() call inside announce would fail.
        runCurrent()
        val services = listOf("printer", "portless", "addressless").map { nsd.announce(it, "_ipp._tcp") }
        nsd.update(services[0], printer)
        // Port 0 is expected to come out as a null port.
        nsd.update(services[1], resolved(0, "127.0.0.3"))
        // A service with no addresses is expected to yield no device at all.
        nsd.update(services[2], resolved(80))
        runCurrent()
        collection.cancelAndJoin()
        assertEquals(listOf(device, DiscoveredDevice("127.0.0.3", null, emptyMap())), devices)
        // Cancelling the collection must leave no ServiceInfoCallback and no discovery listener
        // registered.
        assertEquals(emptyList<Any>(), services.flatMap { nsd.getServiceInfoCallbacks(it).orEmpty() })
        assertEquals(emptyList<Any>(), nsd.getDiscoveryListeners("_ipp._tcp").orEmpty())
    }

    @Test
    fun `below API 34 a found service is resolved once, again if another resolve was running`() = runTest {
        // TIRAMISU is API 33, which makes the discovery take the resolve path instead of
        // ServiceInfoCallback.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.TIRAMISU)
        val devices = mutableListOf<DiscoveredDevice>()
        val collection = launch { discovery.discover().toList(devices) }
        runCurrent()
        val (service, busy) = listOf("printer", "lamp").map { nsd.announce(it, "_ipp._tcp") }
        // The lamp's first resolve fails because another resolve is active, so a second resolve
        // listener for it is expected later.
        nsd.getResolveListeners(busy)!!.single().onResolveFailed(busy, NsdManager.FAILURE_ALREADY_ACTIVE)
        nsd.getResolveListeners(service)!!.single().onServiceResolved(printer)
        // Runs all pending virtual-time work, after which lamp has a second resolve listener,
        // reached below by drop(1).
        advanceUntilIdle()
        nsd.getResolveListeners(busy)!!.drop(1).single().onServiceResolved(resolved(80, "127.0.0.4"))
        runCurrent()
        collection.cancelAndJoin()
        assertEquals(listOf(device, DiscoveredDevice("127.0.0.4", 80, emptyMap())), devices)
        assertEquals(emptyList<Any>(), nsd.getServiceInfoCallbacks(service).orEmpty())
    }

    @Test
    fun `a failed start ends the flow`() = runTest {
        // The failed start must complete the flow, so await returns the empty list instead of
        // hanging.
        val devices = async { discovery.discover().toList() }
        runCurrent()
        nsd.getDiscoveryListeners("_ipp._tcp")!!.single().onStartDiscoveryFailed("_ipp._tcp", NsdManager.FAILURE_INTERNAL_ERROR)
        assertEquals(emptyList<DiscoveredDevice>(), devices.await())
    }

    // The "mdns" discovery as the container builds it: MdnsDiscovery around MdnsDiscoveryAndroid.
    private val container = Container(module { factoryWithParameters<Context> { app } }, mdnsDiscoveryModuleAndroid)

    @Test
    fun `mdns discovers the given type until the timeout, anew for each collection`() = runTest {
        // The type and the timeout reach the factory by position as its Parameters.
        val mdns = container.get<DeviceDiscovery>("mdns", "_ipp._tcp", 2.seconds)
        repeat(2) {
            val devices = async { mdns.discover().toList() }
            runCurrent()
            nsd.update(nsd.announce("printer", "_ipp._tcp"), printer)
            assertEquals(listOf(device), devices.await())
        }
        // Two collections, each ending at the 2-second timeout: 2 × 2000 ms.
        assertEquals(4000, currentTime)
    }

    @Test
    fun `without a timeout mdns ends after 5 seconds, with a zero one at once`() = runTest {
        container.get<DeviceDiscovery>("mdns", "_ipp._tcp").discover().toList()
        assertEquals(5000, currentTime)
        assertEquals(emptyList<DiscoveredDevice>(), container.get<DeviceDiscovery>("mdns", "_ipp._tcp", Duration.ZERO).discover().toList())
        assertEquals(5000, currentTime)
        // No factory is named "dns-sd", so Container.get reaches error(), which throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { container.get<DeviceDiscovery>("dns-sd", "_ipp._tcp") }
    }
}
