/*
 * Tests AiMetadataClient.suggest against a local HTTP server that answers every request with one
 * fixed status and body, and records the path and anthropic-version header of each request. Most
 * cases go through ask, which starts a server, runs suggest with a CUSTOM provider config aimed at
 * it, and stops the server. The assertions check how HTTP statuses, slow replies and malformed
 * bodies map to AiErrorKind values. They also check that bad local settings fail without a server,
 * and which endpoint path the base URL leads to.
 */
package com.fenberex.kood.music.player.ai

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AiMetadataClientTest {

    /** Answers every request with one fixed reply and records what was asked. */
    private class ReplyServer(status: Int, body: String, delayMs: Long = 0) : AutoCloseable {
        val paths = mutableListOf<String>()
        val anthropicVersions = mutableListOf<String?>()
        /**
         * Port 0 lets the system pick a free port, and binding to the loopback address keeps the
         * server local.
         */
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                paths += exchange.requestURI.path
                anthropicVersions += exchange.requestHeaders.getFirst("anthropic-version")
                // The delay comes before the response headers, so a client whose timeout is
                // shorter than delayMs gets nothing in time.
                Thread.sleep(delayMs)
                val bytes = body.encodeToByteArray()
                // The length sent is the byte count of the UTF-8 body, not its character count.
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
                exchange.close()
            }
            start()
        }
        val url get() = "http://127.0.0.1:${server.address.port}"
        /**
         * The stop delay of 0 ends the server at once when a use block closes it.
         */
        override fun close() = server.stop(0)
    }

    private val input = AiTrackInput("01 - A - B.flac", null, null, null, null, null, null, null, 1000L, "flac")

    private fun config(baseUrl: String, model: String = "m") =
        AiConfig(enabled = true, provider = AiProvider.CUSTOM, baseUrl = baseUrl, model = model, apiKey = "k")

    /**
     * A timeout under one second makes the server wait 1,500 ms. For example, timeoutMs = 300 gets
     * a 1,500 ms delay and times out, while the default of 5,000 gets no delay. By default, /v1 is
     * appended to the server URL.
     */
    private fun ask(status: Int, body: String, baseUrl: (String) -> String = { "$it/v1" }, timeoutMs: Long = 5_000): AiResult =
        ReplyServer(status, body, delayMs = if (timeoutMs < 1_000) 1_500 else 0).use { server ->
            runBlocking { AiMetadataClient(OkHttpClient(), Json, timeoutMs).suggest(config(baseUrl(server.url)), input) }
        }

    /**
     * Going through JsonPrimitive escapes quotes in the content, so JSON text can be embedded as a
     * string, and a null content is written as a JSON null.
     */
    private fun openAi(content: String?, finish: String = "stop") =
        """{"choices":[{"message":{"role":"assistant","content":${content?.let { JsonPrimitive(it).toString() } ?: "null"}},"finish_reason":"$finish"}]}"""

    /**
     * Returns the message so a test can compare messages or check the exact text.
     */
    private fun assertFailure(kind: AiErrorKind, result: AiResult): String {
        assertTrue("$result", result is AiResult.Failure && result.kind == kind)
        val message = (result as AiResult.Failure).message
        assertTrue("a failure tells the user something", message.isNotBlank())
        return message
    }

    @Test
    fun httpStatusesMapToTheirKinds() {
        assertFailure(AiErrorKind.AUTH, ask(401, """{"error":"bad key"}"""))
        assertFailure(AiErrorKind.RATE_LIMIT, ask(429, "{}"))
        assertFailure(AiErrorKind.SERVER, ask(500, "oops"))
        // For 404 the message is just the status code, and the reply body does not appear in it.
        assertEquals("404", assertFailure(AiErrorKind.BAD_RESPONSE, ask(404, "secret body")))
    }

    @Test
    fun aSlowServerTimesOut() {
        assertFailure(AiErrorKind.TIMEOUT, ask(200, openAi("{}"), timeoutMs = 300))
    }

    @Test
    fun truncatedOrNonJsonRepliesAreBadResponses() {
        val truncated = assertFailure(AiErrorKind.BAD_RESPONSE, ask(200, openAi(null, finish = "length")))
        val empty = assertFailure(AiErrorKind.BAD_RESPONSE, ask(200, openAi(null)))
        // A reply cut off by length and an empty reply must produce different messages.
        assertTrue(truncated != empty)
        // Prose with no JSON object is rejected.
        assertFailure(AiErrorKind.BAD_RESPONSE, ask(200, openAi("好的，这是结果：title=B")))
        assertFailure(AiErrorKind.BAD_RESPONSE, ask(200, "<html>gateway</html>"))
        // A JSON object whose only field is null also counts as a bad response.
        assertFailure(AiErrorKind.BAD_RESPONSE, ask(200, openAi("""{"title":null}""")))
    }

    @Test
    fun localSettingsAreCheckedBeforeAnyRequest() = runBlocking {
        val client = AiMetadataClient(OkHttpClient(), Json)
        // Nothing from this test listens at these URLs, so each expected kind must come from the
        // config alone: disabled gives OFFLINE, and a blank model or a non-HTTP scheme gives
        // BAD_RESPONSE.
        assertFailure(AiErrorKind.OFFLINE, client.suggest(config("http://127.0.0.1:9").copy(enabled = false), input))
        assertFailure(AiErrorKind.BAD_RESPONSE, client.suggest(config("http://127.0.0.1:9", model = " "), input))
        assertFailure(AiErrorKind.BAD_RESPONSE, client.suggest(config("ftp://127.0.0.1:9"), input))
        // Makes runBlocking return Unit, so the test method returns nothing.
        Unit
    }

    @Test
    fun baseUrlPicksTheProtocolAndEndpoint() {
        ReplyServer(200, openAi("""{"title":"B"}""")).use { server ->
            val client = AiMetadataClient(OkHttpClient(), Json)
            val result = runBlocking { client.suggest(config("${server.url}/v1/"), input) }
            assertEquals("B", (result as AiResult.Success).suggestion.title)
            // The trailing slash in "/v1/" does not cause a doubled slash before chat/completions.
            assertEquals(listOf("/v1/chat/completions"), server.paths)
        }
        // An Anthropic-style reply: the suggestion JSON sits as escaped text inside a text content
        // block.
        val anthropicReply = """{"content":[{"type":"text","text":"{\"artist\":\"A\"}"}],"stop_reason":"end_turn"}"""
        ReplyServer(200, anthropicReply).use { server ->
            val client = AiMetadataClient(OkHttpClient(), Json)
            val viaPath = runBlocking { client.suggest(config("${server.url}/anthropic"), input) }
            val viaV1 = runBlocking { client.suggest(config("${server.url}/anthropic/v1"), input) }
            assertEquals("A", (viaPath as AiResult.Success).suggestion.artist)
            assertEquals("A", (viaV1 as AiResult.Success).suggestion.artist)
            // A base URL ending in /anthropic and one ending in /anthropic/v1 both reach the same
            // messages endpoint.
            assertEquals(listOf("/anthropic/v1/messages", "/anthropic/v1/messages"), server.paths)
            // Every Anthropic request must carry a non-blank anthropic-version header.
            assertTrue(server.anthropicVersions.all { !it.isNullOrBlank() })
        }
    }
}
