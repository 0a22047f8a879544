package kood.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Host stand-in for the AI provider's server (an OpenAI-compatible `chat/completions` endpoint),
 * which can't be had here. It listens on 127.0.0.1; tests and tries point the CUSTOM provider's
 * base URL setting at [baseUrl]. It reads the track payload the app sends as the user message and
 * answers with a suggestion worked out from it: track number, artist and title from the file name
 * ("07 - Artist - Title.flac", "Artist - Title.mp3" or "Title.wav"), the other fields kept from the
 * payload. A request without a bearer key (or with another key than [apiKey], when one is set) gets
 * 401, as the real service answers.
 */
class AiServerStandIn(private val apiKey: String? = null) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST" || !exchange.requestURI.path.endsWith("/chat/completions")) {
            return reply(exchange, 404, error("no such endpoint"))
        }
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (key.isNullOrEmpty() || (apiKey != null && key != apiKey)) {
            return reply(exchange, 401, error("invalid api key"))
        }
        val request = runCatching {
            Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        }.getOrNull() ?: return reply(exchange, 400, error("body is not JSON"))
        val model = (request["model"] as? JsonPrimitive)?.contentOrNull
            ?: return reply(exchange, 400, error("model is required"))
        val userText = (request["messages"] as? JsonArray).orEmpty()
            .mapNotNull { it as? JsonObject }
            .lastOrNull { (it["role"] as? JsonPrimitive)?.contentOrNull == "user" }
            ?.let { (it["content"] as? JsonPrimitive)?.contentOrNull }
        val payload = userText?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
            ?: return reply(exchange, 400, error("user message is not the track payload"))
        val answer = buildJsonObject {
            put("id", "chatcmpl-standin")
            put("object", "chat.completion")
            put("model", model)
            putJsonArray("choices") {
                add(buildJsonObject {
                    put("index", 0)
                    putJsonObject("message") {
                        put("role", "assistant")
                        put("content", suggest(payload).toString())
                    }
                    put("finish_reason", "stop")
                })
            }
        }
        reply(exchange, 200, answer)
    }

    private fun suggest(payload: JsonObject): JsonObject {
        fun text(key: String) = (payload[key] as? JsonPrimitive)?.contentOrNull
        val name = text("fileName").orEmpty().substringBeforeLast('.')
        val parts = name.split(" - ").map { it.trim() }.filter { it.isNotEmpty() }
        val numbered = parts.size >= 3 && parts[0].all { it.isDigit() }
        val trackNo = if (numbered) parts[0].toInt().toString() else text("trackNo")
        val rest = if (numbered) parts.drop(1) else parts
        return buildJsonObject {
            put("title", rest.drop(1).joinToString(" - ").ifEmpty { rest.firstOrNull() ?: text("title") })
            put("artist", if (rest.size >= 2) rest[0] else text("artist"))
            put("album", text("album"))
            put("albumArtist", text("albumArtist"))
            put("year", text("year"))
            put("genre", text("genre"))
            put("trackNo", trackNo)
            put("confidence", if (rest.size >= 2) 0.8 else 0.4)
            put("note", "根据文件名推断")
        }
    }

    private fun error(message: String) = buildJsonObject { putJsonObject("error") { put("message", message) } }

    private fun reply(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
