/*
 * Unit tests of OpsApi's HTTP handling without the UI. Three tests use a MockWebServer queue,
 * where each enqueued response answers the next call in order. One test runs a series of calls
 * against OpsStub. OpsApi.baseUrl is set per test with the trailing slash trimmed, and the stub
 * test clears the shared session in finally.
 */
package ru.braledex.admin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.braledex.admin.data.OpsApi
import ru.braledex.admin.stubs.OpsStub

class OpsApiTest {
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    /**
     * Enqueues one response and returns the message of the exception thrown by cockpit(), or null
     * if the call succeeds.
     */
    private fun failure(code: Int, body: String): String? {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        OpsApi.baseUrl = server.url("").toString().trimEnd('/')
        return runCatching { OpsApi.cockpit() }.exceptionOrNull()?.message
    }

    @Test
    fun nonSuccessReportsDetailElseRawBodyElseHttpCode() {
        assertEquals("нет доступа", failure(403, """{"detail":"нет доступа"}"""))
        assertEquals("Bad Gateway page", failure(502, "Bad Gateway page"))
        assertEquals("HTTP 500", failure(500, ""))
    }

    @Test
    fun arrayIsWrappedAsItemsAndBlankBodyIsEmpty() {
        OpsApi.baseUrl = server.url("").toString().trimEnd('/')
        server.enqueue(MockResponse().setBody("""[{"id":"a"},{"id":"b"}]"""))
        assertEquals("b", OpsApi.dashboard().getJSONArray("items").getJSONObject(1).getString("id"))
        server.enqueue(MockResponse().setBody(""))
        assertEquals(0, OpsApi.notes().length())
        server.enqueue(MockResponse().setBody("{}"))
        assertEquals(0, OpsApi.jobs().length())
    }

    @Test
    fun tokenIsSentUntilClearSession() {
        OpsApi.baseUrl = server.url("").toString().trimEnd('/')
        server.enqueue(MockResponse().setBody("""{"access_token":"t1","username":"admin"}"""))
        server.enqueue(MockResponse().setBody("{}")); server.enqueue(MockResponse().setBody("{}"))
        assertEquals("admin", OpsApi.login("admin", "pw"))
        // Discards the login request, so the next takeRequest returns the appVersion call.
        server.takeRequest()
        OpsApi.appVersion()
        assertEquals("Bearer t1", server.takeRequest().getHeader("Authorization"))
        OpsApi.clearSession(); OpsApi.appVersion()
        assertNull(server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun callsWithoutAScreenAnswerThroughTheStandIn() {
        val stub = OpsStub("admin", "pw").start()
        try {
            OpsApi.baseUrl = stub.baseUrl
            OpsApi.login("admin", "pw")
            // The stub serves three profiles: A, tcp-reality and B.
            assertEquals(3, OpsApi.profiles().length())
            assertTrue(OpsApi.vpsCheck("198.51.100.5", "pw").isNotBlank())
            val diag = OpsApi.diagnose("203.0.113.13", "pw")
            // Three polls finish the diagnose job. DE-1 is offline in the stub, so its log reports
            // xray inactive.
            repeat(3) { OpsApi.job(diag) }
            assertTrue(OpsApi.job(diag).getString("log").contains("DE-1 203.0.113.13: ssh ok, xray inactive"))
            // The comment line is skipped and the second row names profile B, which leaves two
            // jobs in one batch.
            val batch = OpsApi.batchInstall("name,country,ip,password\nA-1,NL,198.51.100.6,x\n# skip\nA-2,FI,198.51.100.7,y,B").getString("batch_id")
            assertEquals(2, OpsApi.jobsByBatch(batch).length())
            OpsApi.ackAlert(1)
            // The stub starts with two alerts, one for DE-1 and one for US-1. Acking id 1 leaves
            // one open.
            assertEquals(2, OpsApi.alerts().length()); assertEquals(1, OpsApi.alerts(openOnly = true).length())
            assertEquals(1, OpsApi.cockpit().getInt("alerts_open"))
            assertEquals("4.4.1", OpsApi.appVersion().getString("version"))
        } finally { stub.stop(); OpsApi.clearSession() }
    }
}
