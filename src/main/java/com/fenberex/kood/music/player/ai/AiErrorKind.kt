/*
 * Failure categories that AiMetadataClient assigns from local checks, IO errors and HTTP status
 * codes.
 */
package com.fenberex.kood.music.player.ai

enum class AiErrorKind { OFFLINE, TIMEOUT, AUTH, RATE_LIMIT, SERVER, BAD_RESPONSE }
