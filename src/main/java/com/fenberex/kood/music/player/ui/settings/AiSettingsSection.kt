/*
 * Renders the AI settings: an enable switch, a provider choice, endpoint fields for a custom
 * provider, API key entry and a connection test. Displayed values come from settings.aiConfig
 * collected as state, which starts from a default AiConfig until the store emits. Every write runs
 * in a coroutine on the given scope. The config writes (the inline edit helper, saveAiEnabled,
 * saveApiKey and clearApiKey) all take the same remembered Mutex, so quick successive edits run
 * one after another and don't overwrite each other. The key field is local and never filled from
 * the stored key.
 */
package com.fenberex.kood.music.player.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.ai.AiConfig
import com.fenberex.kood.music.player.ai.AiProvider
import com.fenberex.kood.music.player.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fixed display order of the provider rows, each with its own test tag.
 */
private val AiProviderOptions = listOf(
    AiProviderOption(AiProvider.DEEPSEEK, "DeepSeek", "ai_provider_deepseek"),
    AiProviderOption(AiProvider.QWEN, "通义千问", "ai_provider_qwen"),
    AiProviderOption(AiProvider.CUSTOM, "自定义", "ai_provider_custom"),
)

/**
 * AI 标签补全的配置。Every edit reads the stored config and writes a copy under one lock, as the
 * save helpers beside this file do.
 */
@Composable
internal fun AiSettingsSection(settings: SettingsRepository, scope: CoroutineScope) {
    val context = LocalContext.current
    // The cast requires the application to be a KoodMusicApplication; otherwise it throws
    // ClassCastException.
    val client = remember { (context.applicationContext as KoodMusicApplication).container.aiMetadataClient }
    // Until the first stored value arrives, the switch and provider rows show the values of a
    // default AiConfig.
    val config by settings.aiConfig.collectAsState(initial = AiConfig())
    // Remembered so every recomposition shares one lock. A fresh Mutex on each pass would
    // serialize nothing.
    val aiConfigMutex = remember { Mutex() }
    val apiKeyInput = remember { mutableStateOf("") }
    val testing = remember { mutableStateOf(false) }
    val testMessage = remember { mutableStateOf<String?>(null) }
    // Reads the stored config inside the lock rather than the collected snapshot, because the
    // snapshot can lag behind an earlier write that has not finished.
    val edit: (suspend (AiConfig) -> AiConfig) -> Unit = { change ->
        scope.launch { aiConfigMutex.withLock { settings.setAiConfig(change(settings.aiConfig.first())) } }
    }

    SectionTitle("AI 标签补全")
    SwitchRow("启用 AI", null, config.enabled, "ai_enabled") { enabled ->
        scope.launch { saveAiEnabled(aiConfigMutex, settings, enabled) }
    }
    AiProviderOptions.forEach { option ->
        // Blank URL and model take the provider's defaults; a custom provider starts empty.
        OptionRow(option.label, option.provider == config.provider, option.tag) {
            // This also runs when the already selected provider is tapped again, which clears any
            // saved URL and model.
            edit { it.copy(provider = option.provider, baseUrl = "", model = "") }
        }
    }
    if (config.provider == AiProvider.CUSTOM) {
        // Keyed on the stored value, so local text is replaced whenever the stored URL or model
        // changes, for example after a save or a provider switch.
        val baseUrl = remember(config.baseUrl) { mutableStateOf(config.baseUrl) }
        val model = remember(config.model) { mutableStateOf(config.model) }
        AiTextField("Base URL", baseUrl.value, "ai_base_url") { baseUrl.value = it }
        AiTextField("模型", model.value, "ai_model") { model.value = it }
        // Typing alone stores nothing. Both fields are written together only when this button is
        // clicked.
        TextButton(
            onClick = { edit { it.copy(baseUrl = baseUrl.value, model = model.value) } },
            modifier = Modifier.padding(horizontal = 8.dp).testTag("ai_save_endpoint"),
        ) { Text("保存地址与模型") }
    }
    // The label only says whether a key is stored. The stored key itself is never shown, and the
    // input starts empty.
    AiTextField(
        if (config.apiKey != null) "API Key（已保存，输入新的以替换）" else "API Key",
        apiKeyInput.value,
        "ai_api_key",
        secret = true,
    ) { apiKeyInput.value = it }
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Input that is empty after trimming does nothing; otherwise the trimmed key goes to
        // saveApiKey under the lock.
        TextButton(
            onClick = {
                val key = apiKeyInput.value.trim()
                if (key.isNotEmpty()) scope.launch { saveApiKey(aiConfigMutex, context, settings, key, apiKeyInput) }
            },
            modifier = Modifier.testTag("ai_save_key"),
        ) { Text("保存 Key") }
        TextButton(
            onClick = { scope.launch { clearApiKey(aiConfigMutex, context, settings, apiKeyInput) } },
            modifier = Modifier.testTag("ai_clear_key"),
        ) { Text("清除 Key") }
        // The button is disabled while testing is true, and the label switches with it. The test
        // does not take the config lock.
        TextButton(
            onClick = { scope.launch { testAiConnection(settings, client, context, testing, testMessage) } },
            enabled = !testing.value,
            modifier = Modifier.testTag("ai_test"),
        ) { Text(if (testing.value) "测试中…" else "测试连接") }
    }
    // The result row appears only once testMessage holds a non-null value.
    testMessage.value?.let { SettingRow("测试结果", it, Modifier.testTag("ai_test_result")) }
    SettingRow(
        "隐私说明",
        "启用后，请求补全时会把曲目的文件名、现有标签与时长发送给所选服务商。API Key 加密保存在本机，不会上传到其他地方。",
    )
}

/**
 * secret switches both the masking and the keyboard type. Non-secret fields, including the model
 * field, use the URI keyboard.
 */
@Composable
private fun AiTextField(label: String, value: String, tag: String, secret: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else KeyboardType.Uri),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).testTag(tag),
    )
}
