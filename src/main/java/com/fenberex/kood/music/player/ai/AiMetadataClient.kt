/*
 * Asks a chat-completion service to fill in track metadata and turns the outcome into an AiResult.
 * suggest validates the config locally, picks the OpenAI or Anthropic wire protocol from the base
 * URL, and builds the endpoint, headers and JSON body for that protocol. execute then runs the
 * call asynchronously. handleResponse maps the HTTP status, reads a size-capped body, extracts the
 * assistant text and hands it to AiResponseParser. User-facing messages are fixed strings that
 * never echo the response body or URL.
 */
package com.fenberex.kood.music.player.ai

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer

/**
 * Matches the percent-encoded slash and backslash in either letter case, so an encoded path is cut
 * just like a literal one.
 */
private val PERCENT_ENCODED_SEPARATOR = Regex("(?i)%2f|%5c")

/**
 * 剥离样本文件名的路径成分，仅保留文件名本身。
 * 同时处理字面量与百分号编码（%2F/%5C）形式的分隔符。
 */
internal fun sanitizeFileName(fileName: String): String {
    // Literal separators go first: "a/b\c.flac" keeps "c.flac".
    val literal = fileName.substringAfterLast('/').substringAfterLast('\\')
    val lastEncoded = PERCENT_ENCODED_SEPARATOR.findAll(literal).lastOrNull() ?: return literal
    // Example: "a/b%2Fc.flac" is "b%2Fc.flac" after the literal step. The last match "%2F" ends at
    // index 3, so the result is "c.flac".
    return literal.substring(lastEncoded.range.last + 1)
}

/**
 * 音乐元数据 AI 助手的网络客户端：按 OpenAI 或 Anthropic 协议发起请求，并把响应归一为 [AiResult]。
 *
 * @param http 用于派生本客户端的 OkHttp 客户端。
 * @param json 用于构建请求正文和解析响应的序列化器。
 * @param timeoutMs 调用、连接、读取和写入的超时（毫秒）。
 */
class AiMetadataClient(
    http: OkHttpClient,
    private val json: Json,
    timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) {
    /** 从 [http] 派生并设置了超时的 HTTP 客户端；连接池与 [http] 共享。 */
    private val client: OkHttpClient = http.newBuilder()
        .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .build()

    /** 用用户配置的曲目描述请求补全建议。配置 AI 关闭或 API Key 仅含空白时不产生网络请求。 */
    suspend fun suggest(config: AiConfig, input: AiTrackInput): AiResult {
        // Checks run in order and stop at the first failure: disabled, empty key, bad base URL,
        // empty model; none of them touches the network. A disabled config reports OFFLINE, and a
        // key of only spaces trims to empty and reports AUTH.
        if (!config.enabled) return AiResult.Failure(AiErrorKind.OFFLINE, MESSAGE_DISABLED)
        val apiKey = config.apiKey?.trim().orEmpty()
        if (apiKey.isEmpty()) return AiResult.Failure(AiErrorKind.AUTH, MESSAGE_INVALID_KEY)
        // The protocol must be chosen before the URL is checked, because endpointUrl builds a
        // different path for each protocol.
        val protocol = protocolFor(config.baseUrl)
        val endpoint = endpointUrl(config.baseUrl, protocol)
            ?: return AiResult.Failure(AiErrorKind.BAD_RESPONSE, MESSAGE_INVALID_BASE_URL)
        val model = config.model.trim()
        if (model.isEmpty()) return AiResult.Failure(AiErrorKind.BAD_RESPONSE, MESSAGE_INVALID_MODEL)
        val body = buildRequestBody(input, model, protocol)
        val request = try {
            Request.Builder().url(endpoint).apply {
                // OpenAI-style services take the trimmed key as a bearer token; the Anthropic
                // protocol takes it in x-api-key along with a version header.
                when (protocol) {
                    ApiProtocol.OPENAI -> header("Authorization", "Bearer $apiKey")
                    ApiProtocol.ANTHROPIC -> {
                        header("x-api-key", apiKey)
                        header("anthropic-version", ANTHROPIC_VERSION)
                    }
                }
                post(body.toRequestBody(JSON_MEDIA_TYPE))
            }.build()
        } catch (_: IllegalArgumentException) {
            // Request.Builder 会拒绝畸形 URL；不要回显 URL。
            return AiResult.Failure(AiErrorKind.BAD_RESPONSE, MESSAGE_INVALID_BASE_URL)
        }
        return execute(request, protocol)
    }

    private suspend fun execute(request: Request, protocol: ApiProtocol): AiResult =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the suspended caller cancels the HTTP call. The callbacks then check
            // isActive, so a cancelled continuation is never resumed.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isActive) continuation.resume(failureFor(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = try {
                        // use closes the response whatever handleResponse returns or throws, which
                        // releases the connection.
                        response.use { handleResponse(it, protocol) }
                    } catch (e: IOException) {
                        failureFor(e) // 正文读取错误（例如连接断开）
                    }
                    if (continuation.isActive) continuation.resume(result)
                }
            })
        }

    /**
     * 把收到的 HTTP 响应归一为 [AiResult]。正文解析错误统一为 [AiErrorKind.BAD_RESPONSE]，
     * 错误信息不会回显非法正文。
     */
    internal fun handleResponse(response: Response, protocol: ApiProtocol): AiResult {
        // Non-2xx responses never read the body. Example: 429 gives RATE_LIMIT with the rate-limit
        // message, while 404 gives BAD_RESPONSE with the message "404".
        if (!response.isSuccessful) {
            val kind = errorKindForStatus(response.code)
            // 其它状态码只显示状态码本身，不回显正文。
            val message = if (kind == AiErrorKind.BAD_RESPONSE) {
                "${response.code}"
            } else {
                messageFor(kind)
            }
            return AiResult.Failure(kind, message)
        }
        // A response without a body counts as a bad response.
        val body = response.body ?: return AiResult.Failure(AiErrorKind.BAD_RESPONSE, MESSAGE_BAD_RESPONSE)
        // 先依据 Content-Length 快速拒绝；其余情况由 [readBodyCapped] 在 [MAX_RESPONSE_BYTES] 处停止读取。
        if (body.contentLength() > MAX_RESPONSE_BYTES) {
            return AiResult.Failure(AiErrorKind.BAD_RESPONSE, MESSAGE_RESPONSE_TOO_LARGE)
        }
        val bodyText = readBodyCapped(body)
            ?: return AiResult.Failure(AiErrorKind.BAD_RESPONSE, MESSAGE_RESPONSE_TOO_LARGE)
        // isTruncated is consulted only after extraction has already failed, and it only chooses
        // between the truncated and no-content messages.
        val content = extractAssistantContent(bodyText, protocol)
            // `choices[]` 为空也视为内容缺失。
            ?: return AiResult.Failure(
                AiErrorKind.BAD_RESPONSE,
                if (isTruncated(bodyText, protocol)) MESSAGE_TRUNCATED else MESSAGE_NO_CONTENT,
            )
        // A null from AiResponseParser means the assistant text could not be turned into a
        // suggestion.
        val suggestion = AiResponseParser.parse(content)
            ?: return AiResult.Failure(AiErrorKind.BAD_RESPONSE, MESSAGE_UNPARSEABLE)
        // 所有字段都为 null 的建议视为空内容。
        if (suggestion.isAllNull()) return AiResult.Failure(AiErrorKind.BAD_RESPONSE, MESSAGE_EMPTY_SUGGESTION)
        return AiResult.Success(suggestion)
    }

    /**
     * 读取 [body]，最多读入 [MAX_RESPONSE_BYTES] + 1 个字节；超过上限时返回 null。
     */
    private fun readBodyCapped(body: ResponseBody): String? {
        // Each read asks only for the bytes still missing to reach MAX_RESPONSE_BYTES + 1, so the
        // buffer never holds more than that. The loop ends at end of stream or once the limit is
        // passed. Example: a 2 MiB chunked body stops at 1,048,577 bytes and yields null, while a
        // body of exactly 1,048,576 bytes is decoded.
        val buffer = Buffer()
        body.source().use { source ->
            while (buffer.size <= MAX_RESPONSE_BYTES &&
                source.read(buffer, MAX_RESPONSE_BYTES + 1 - buffer.size) != -1L
            ) {
                // 多读一个字节，用于判断正文是否超过 [MAX_RESPONSE_BYTES]。
            }
        }
        if (buffer.size > MAX_RESPONSE_BYTES) return null
        return buffer.readUtf8()
    }

    /** [AiSuggestion] 的 9 个字段是否全部为 null。 */
    private fun AiSuggestion.isAllNull(): Boolean =
        title == null && artist == null && album == null && albumArtist == null &&
            year == null && genre == null && trackNo == null && confidence == null && note == null

    /** [InterruptedIOException]（超时）映射为 [AiErrorKind.TIMEOUT]，其它 IO 错误映射为 [AiErrorKind.OFFLINE]。 */
    internal fun failureFor(e: IOException): AiResult.Failure = if (e is InterruptedIOException) {
        // Socket timeouts and OkHttp's call timeout surface as InterruptedIOException or its
        // subclass SocketTimeoutException, so they land here.
        AiResult.Failure(AiErrorKind.TIMEOUT, MESSAGE_TIMEOUT)
    } else {
        AiResult.Failure(AiErrorKind.OFFLINE, MESSAGE_OFFLINE)
    }

    /** 由 [baseUrl] 拼出请求地址；只接受 `http://`/`https://`（忽略大小写）开头的地址，否则返回 null。 */
    private fun endpointUrl(baseUrl: String, protocol: ApiProtocol): String? {
        // Trailing slashes are removed first so that paths join with exactly one slash. For
        // Anthropic, a base ending in "/v1/" becomes ".../v1" and gets "/messages", while a bare
        // host gets "/v1/messages". OpenAI always appends "/chat/completions".
        val base = baseUrl.trim().trimEnd('/')
        if (base.isEmpty()) return null
        if (!base.startsWith("http://", ignoreCase = true) && !base.startsWith("https://", ignoreCase = true)) {
            return null
        }
        return when (protocol) {
            ApiProtocol.OPENAI -> "$base/chat/completions"
            ApiProtocol.ANTHROPIC ->
                if (base.endsWith("/v1", ignoreCase = true)) "$base/messages" else "$base/v1/messages"
        }
    }

    /**
     * 按 [baseUrl] 中 `://` 之后、`?` 之前的部分选择协议：有片段等于 `anthropic`（忽略大小写）时
     * 使用 Anthropic，否则使用 OpenAI。
     */
    private fun protocolFor(baseUrl: String): ApiProtocol {
        // The query is dropped first, so "?p=anthropic" does not count. Segments split on '/' and
        // '.' are compared whole, so a host label "anthropic" selects Anthropic but "myanthropic"
        // does not.
        val hostAndPath = baseUrl.trim()
            .substringAfter("://")
            .substringBefore('?')
        return if (hostAndPath.split('/', '.').any { it.equals("anthropic", ignoreCase = true) }) {
            ApiProtocol.ANTHROPIC
        } else {
            ApiProtocol.OPENAI
        }
    }

    /**
     * 按 [protocol] 构建请求正文；曲目信息序列化为 JSON 字符串，作为用户消息发送。
     */
    private fun buildRequestBody(input: AiTrackInput, model: String, protocol: ApiProtocol): String {
        // The track data is sent as a JSON string inside the user message, not as a nested object.
        val dataMessage = json.encodeToString(JsonObject.serializer(), userPayload(input))
        val root = when (protocol) {
            ApiProtocol.OPENAI -> buildJsonObject {
                put("model", model)
                putJsonArray("messages") {
                    add(buildJsonObject {
                        put("role", "system")
                        put("content", SYSTEM_PROMPT)
                    })
                    add(buildJsonObject {
                        put("role", "user")
                        put("content", dataMessage)
                    })
                }
                // Both protocols use the same temperature, but only the OpenAI body asks for a
                // JSON-object response format.
                put("temperature", 0.2)
                // 要求以 JSON 对象输出。
                putJsonObject("response_format") {
                    put("type", "json_object")
                }
            }
            ApiProtocol.ANTHROPIC -> buildJsonObject {
                put("model", model)
                // The Anthropic protocol requires max_tokens; a reply cut off at this limit is
                // reported through isTruncated as truncated.
                put("max_tokens", ANTHROPIC_MAX_TOKENS)
                put("temperature", 0.2)
                // Anthropic takes the system prompt as a top-level field, whereas OpenAI takes it
                // as the first message.
                put("system", SYSTEM_PROMPT)
                putJsonArray("messages") {
                    add(buildJsonObject {
                        put("role", "user")
                        put("content", dataMessage)
                    })
                }
            }
        }
        return json.encodeToString(JsonObject.serializer(), root)
    }

    /** 用户消息中的曲目信息：只包含非 null 的字段，文件名经过 [sanitizeFileName] 处理。 */
    private fun userPayload(input: AiTrackInput) = buildJsonObject {
        // fileName, durationMs and format are always sent. The other tags are sent only when
        // non-null, so a missing key means unknown.
        put("fileName", sanitizeFileName(input.fileName))
        input.title?.let { put("title", it) }
        input.artist?.let { put("artist", it) }
        input.album?.let { put("album", it) }
        input.albumArtist?.let { put("albumArtist", it) }
        input.year?.let { put("year", it) }
        input.genre?.let { put("genre", it) }
        input.trackNo?.let { put("trackNo", it) }
        put("durationMs", input.durationMs)
        put("format", input.format)
    }

    /**
     * 从 [body] 中提取助手回复文本，缺失或畸形时返回 null。OpenAI 的回复在
     * `choices[0].message.content`；Anthropic 串联 `content` 中所有 `type: "text"` 块的文本，
     * 结果为空白时返回 null。
     */
    private fun extractAssistantContent(body: String, protocol: ApiProtocol): String? {
        // A body that is not JSON, or is not a JSON object, yields null instead of throwing.
        val root = runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject
            ?: return null
        return when (protocol) {
            ApiProtocol.OPENAI -> {
                val firstChoice = (root["choices"] as? JsonArray)?.firstOrNull() as? JsonObject
                val message = firstChoice?.get("message") as? JsonObject
                val content = message?.get("content") as? JsonPrimitive ?: return null
                // A JSON null content decodes as JsonNull, a JsonPrimitive whose isString is
                // false, so it returns null just like a missing field or a number.
                if (!content.isString) null else content.content
            }
            ApiProtocol.ANTHROPIC -> {
                val blocks = root["content"] as? JsonArray ?: return null
                // Non-object blocks, non-text blocks and non-string text are skipped. Text from
                // several blocks is joined with no separator, and an all-blank result counts as no
                // content.
                blocks.mapNotNull { element ->
                    val block = element as? JsonObject ?: return@mapNotNull null
                    if ((block["type"] as? JsonPrimitive)?.content != "text") return@mapNotNull null
                    (block["text"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                }.joinToString("").ifBlank { null }
            }
        }
    }

    /** 模型在生成完整 JSON 之前就达到了 token 上限：OpenAI `finish_reason: "length"`，
     * Anthropic `stop_reason: "max_tokens"`。 */
    private fun isTruncated(body: String, protocol: ApiProtocol): Boolean {
        // The body is parsed again here; any parse failure counts as not truncated.
        val root = runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject ?: return false
        val reason = when (protocol) {
            ApiProtocol.OPENAI -> ((root["choices"] as? JsonArray)?.firstOrNull() as? JsonObject)
                ?.get("finish_reason") as? JsonPrimitive
            ApiProtocol.ANTHROPIC -> root["stop_reason"] as? JsonPrimitive
        }?.content
        return reason == "length" || reason == "max_tokens"
    }

    /**
     * Chosen by protocolFor; it decides the endpoint path, the auth headers, the body layout and
     * where the reply text is read.
     */
    enum class ApiProtocol { OPENAI, ANTHROPIC }

    /** 把 HTTP 状态码映射为 [AiErrorKind]。401/403 → [AiErrorKind.AUTH]，429 → [AiErrorKind.RATE_LIMIT]，
     * 5xx → [AiErrorKind.SERVER]；其它状态码 → [AiErrorKind.BAD_RESPONSE]。 */
    private fun errorKindForStatus(code: Int): AiErrorKind = when (code) {
        // Example: 403 gives AUTH, 503 gives SERVER, and 404 gives BAD_RESPONSE.
        401, 403 -> AiErrorKind.AUTH
        429 -> AiErrorKind.RATE_LIMIT
        in 500..599 -> AiErrorKind.SERVER
        else -> AiErrorKind.BAD_RESPONSE
    }

    /** 面向用户的错误消息；不回显上游响应正文或 URL。 */
    private fun messageFor(kind: AiErrorKind): String = when (kind) {
        // The when is exhaustive over AiErrorKind, so a new kind will not compile until it gets a
        // message here.
        AiErrorKind.AUTH -> MESSAGE_INVALID_KEY
        AiErrorKind.RATE_LIMIT -> MESSAGE_RATE_LIMIT
        AiErrorKind.SERVER -> MESSAGE_SERVER
        AiErrorKind.TIMEOUT -> MESSAGE_TIMEOUT
        AiErrorKind.OFFLINE -> MESSAGE_OFFLINE
        AiErrorKind.BAD_RESPONSE -> MESSAGE_BAD_RESPONSE
    }

    private companion object {
        /** 默认超时（毫秒）。 */
        const val DEFAULT_TIMEOUT_MS: Long = 15_000L

        /** `anthropic-version` 请求头的值。 */
        const val ANTHROPIC_VERSION = "2023-06-01"

        /** Anthropic 请求中的 max_tokens。 */
        const val ANTHROPIC_MAX_TOKENS: Int = 8192

        /** 响应正文允许的最大字节数。 */
        const val MAX_RESPONSE_BYTES: Long = 1024L * 1024

        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /** 本地配置拒绝消息，这些消息不会回显输入。 */
        const val MESSAGE_DISABLED: String = "AI 功能未开启"
        /**
         * Shared by the local empty-key check and by 401/403 responses.
         */
        const val MESSAGE_INVALID_KEY: String = "API Key 无效或未配置"
        const val MESSAGE_INVALID_BASE_URL: String = "请填写有效的 Base URL"
        const val MESSAGE_INVALID_MODEL: String = "请填写模型名称"

        /** 响应失败消息（从不回显正文）。 */
        const val MESSAGE_TIMEOUT: String = "请求超时，请稍后再试"
        const val MESSAGE_OFFLINE: String = "网络不可用或请求失败"
        const val MESSAGE_RATE_LIMIT: String = "请求过于频繁，请稍后再试"
        const val MESSAGE_SERVER: String = "服务暂时不可用"
        /**
         * Also used for a missing body; a status-code failure shows only the number instead.
         */
        const val MESSAGE_BAD_RESPONSE: String = "AI 返回内容无法解析"
        const val MESSAGE_EMPTY_SUGGESTION: String = "AI 返回内容为空"
        const val MESSAGE_UNPARSEABLE: String = "AI 返回内容不是有效 JSON"
        const val MESSAGE_NO_CONTENT: String = "AI 未返回文本内容"
        const val MESSAGE_TRUNCATED: String = "AI 返回内容被截断"
        const val MESSAGE_RESPONSE_TOO_LARGE: String = "AI 返回内容过大"

        /**
         * 系统提示词：要求模型补全曲目元数据，不确定的字段留空，并且只输出严格的 JSON 对象。
         */
        const val SYSTEM_PROMPT =
            "你是一名音乐元数据助手。只依据用户提供的文本信息和已有知识补全歌曲元数据；对你能确认的歌曲，尽量补全歌手、专辑、专辑歌手等字段；不确定的字段必须留空，不要编造。只输出一个严格的 JSON 对象，不要输出 Markdown 代码块或任何额外文字。JSON 字段为 title、artist、album、albumArtist、year、genre、trackNo、confidence、note；字符串字段使用字符串或 null，confidence 为 0 到 1 之间的数字或 null。"
    }
}
