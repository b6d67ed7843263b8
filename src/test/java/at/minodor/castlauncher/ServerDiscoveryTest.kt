/*
 * Checks ServerDiscovery against the stub: a saved local server is probed first and answers with
 * its details, and a saved address can be set, read back and cleared.
 */
package at.minodor.castlauncher

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerDiscoveryTest : StubServerTest() {

    @Test
    fun savedLocalServerIsCheckedFirst() {
        val result = runBlocking { ServerDiscovery.discoverServer(app) }

        assertEquals("local", result.serverType)
        assertEquals(stub.url, result.serverUrl)
        assertEquals("Demo Hotel", result.hotelName)
        assertTrue(result.features!!.deviceOwner)
        // Exactly one request shows discovery stopped at the saved server.
        assertEquals(1, stub.requestsTo("/cgi-bin/discovery.php").size)
    }

    @Test
    fun savedServerIsSetReadAndCleared() {
        ServerDiscovery.setLocalServer(app, "http://127.0.0.1:1")
        assertEquals("http://127.0.0.1:1", ServerDiscovery.getSavedLocalServer(app))
        ServerDiscovery.clearSavedServer(app)
        assertNull(ServerDiscovery.getSavedLocalServer(app))
    }
}
