package kood.stubs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.fenberex.kood.music.player.MainActivity
import java.io.File
import java.security.Security
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

/**
 * Host stand-in for the phone and the user's finger: starts the app on Robolectric the way Android
 * does (KoodMusicApplication, then MainActivity through onCreate … onResume, native graphics) and
 * does the host's part: the folder given as the system property `music` is served by
 * [LocalFolderDocumentsProvider] and answers the system folder picker (and the image picker, with a
 * file of it), [PlaybackServiceBinding] binds the playback service, wired headphones and a Bluetooth
 * device are plugged in, [AndroidKeyStoreProvider] is registered, [AiServerStandIn] runs on
 * 127.0.0.1, and the retriever, extractor, detachFd, AudioTrack and AudioManager shadows stand in for
 * the device's. It then reads commands, one a line, from the file named by the system property `script`
 * (else from standard input) and performs each through Compose's testing APIs, printing what it did
 * or why it could not. [main] runs it through JUnit; its name keeps surefire from taking it for a test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    shadows = [
        ShadowFfprobeRetriever::class, ShadowDetachingParcelFileDescriptor::class, ShadowFfprobeMediaExtractor::class,
        ShadowClockedAudioTrack::class, ShadowPostingAudioManager::class,
    ],
    qualifiers = "w320dp-h720dp-xhdpi",
)
class KoodHost {
    private val music = System.getProperty("music").orEmpty().takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
    private var tree: Uri? = null
    private var ai: AiServerStandIn? = null
    private var imagePicker: Intent? = null
    private val outputs = mutableMapOf<String, AudioDeviceInfo>()

    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            Security.removeProvider(AndroidKeyStoreProvider.NAME)
            Security.addProvider(AndroidKeyStoreProvider())
            ai = AiServerStandIn().also { println("AI stand-in: ${it.baseUrl} (the CUSTOM provider's Base URL)") }
            if (music != null) {
                require(music.isDirectory) { "music folder not found: $music" }
                tree = LocalFolderDocumentsProvider.register(AUTHORITY, music)
                println("music folder: $music, served as $tree")
            }
            // The phone plays through wired headphones and a Bluetooth device, which `unplug` takes away.
            listOf("headset" to AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "bluetooth" to AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                .forEach { (name, type) ->
                    outputs[name] = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
                        .also { audio().addOutputDevice(it, false) }
                }
        }

        override fun after() {
            ai?.close()
        }
    }

    @get:Rule(order = 1)
    val serviceBinding = PlaybackServiceBinding()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val script = System.getProperty("script").orEmpty().takeIf { it.isNotBlank() }
        val input = script?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        compose.waitForIdle()
        println("started ${compose.activity.javaClass.simpleName}")
        input.useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                println("> $line")
                val result = runCatching { perform(line) }
                    .getOrElse { "could not: ${it.message?.lineSequence()?.firstOrNull() ?: it}" }
                println(result)
            }
        }
        println("end of input")
    }

    private fun perform(line: String): String {
        val command = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        return when (command) {
            "tap" -> find(rest).let { (node, shown) -> node.performClick(); settle("tapped $shown") }
            "longpress" -> find(rest).let { (node, shown) -> node.performTouchInput { longClick() }; settle("long-pressed $shown") }
            "type" -> {
                val (text, label) = firstWord(rest)
                val (field, shown) = find(label, hasSetTextAction())
                field.performTextReplacement(text)
                settle("typed \"$text\" into $shown")
            }
            "swipe" -> {
                val direction = rest.substringAfterLast(' ')
                if (direction != "left" && direction != "right") return "could not: swipe left or right, not \"$direction\""
                val (node, shown) = find(rest.substringBeforeLast(' '))
                node.performTouchInput { if (direction == "left") swipeLeft() else swipeRight() }
                settle("swiped $shown $direction")
            }
            "slide" -> {
                val value = rest.substringAfterLast(' ').toFloatOrNull() ?: return "could not: slide TEXT VALUE"
                val (node, shown) = find(rest.substringBeforeLast(' '))
                node.performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
                val range = node.fetchSemanticsNode().config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)
                settle("set $shown to ${range?.current ?: value}" + (range?.let { " (${it.range})" } ?: ""))
            }
            "drag" -> {
                val words = rest.split(' ')
                val rows = words.last().toIntOrNull()
                val direction = words.getOrNull(words.size - 2)
                if (rows == null || direction !in listOf("up", "down")) return "could not: drag TEXT up|down ROWS"
                val (node, shown) = find(words.dropLast(2).joinToString(" "))
                val dy = node.fetchSemanticsNode().boundsInRoot.height * rows * (if (direction == "up") -1 else 1)
                node.performTouchInput {
                    down(center)
                    advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
                    repeat(DRAG_STEPS) { moveBy(Offset(0f, dy / DRAG_STEPS)) }
                    up()
                }
                settle("dragged $shown $direction $rows rows")
            }
            "back" -> {
                compose.runOnUiThread {
                    // A dialog or sheet on top takes the back press first, as on a phone.
                    val top = runCatching { ReflectionHelpers.getField<Window>(windows().last(), "mWindow") }
                    (top.getOrNull()?.callback as? Dialog)?.onBackPressed()
                        ?: compose.activity.onBackPressedDispatcher.onBackPressed()
                }
                settle(if (compose.activity.isFinishing) "pressed back: the app closed" else "pressed back")
            }
            "wait" -> {
                val ms = rest.toLongOrNull() ?: return "could not: wait takes milliseconds"
                var left = ms
                while (left > 0) {
                    val step = minOf(left, TICK_MS)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
                    compose.mainClock.advanceTimeBy(step, ignoreFrameDuration = true)
                    Thread.sleep(step)
                    answerPicker()?.let(::println)
                    left -= step
                }
                settle("waited $ms ms")
            }
            "pick" -> {
                val picker = imagePicker ?: return "could not: no image picker is open"
                val name = unquote(rest)
                if (name.isNotEmpty() && music?.resolve(name)?.isFile != true) {
                    return "could not: no file $name in the music folder"
                }
                imagePicker = null
                // The picked file is handed on as its document URI, readable by the app.
                val picked = name.takeIf { it.isNotEmpty() }?.let { DocumentsContract.buildDocumentUri(AUTHORITY, "root/$it") }
                val result = picked?.let { Intent().setData(it).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                val code = if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
                shadowOf(compose.activity).receiveResult(picker, code, result)
                settle(picked?.let { "picked $it" } ?: "closed the image picker without a choice")
            }
            "unplug" -> {
                val device = outputs.remove(rest) ?: return "could not: no \"$rest\" plugged in (${outputs.keys})"
                compose.runOnUiThread { audio().removeOutputDevice(device, true) }
                settle("unplugged the $rest")
            }
            "dump" -> {
                compose.waitForIdle()
                compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
                    printTexts(root, root.boundsInRoot)
                }
                "dumped the screen"
            }
            "shot" -> {
                if (rest.isEmpty()) return "could not: shot needs a file name"
                compose.waitForIdle()
                val view = compose.activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                compose.runOnUiThread { windows().forEach { draw(it, Canvas(bitmap)) } }
                val file = File(unquote(rest))
                file.absoluteFile.parentFile?.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                "saved the screen (${bitmap.width}x${bitmap.height}) to $file"
            }
            else -> "could not: unknown command \"$command\" " +
                "(tap, longpress, type, swipe, slide, drag, back, wait, pick, unplug, dump, shot)"
        }
    }

    /** Lets the app finish what the command started, answering the folder picker if it opened. */
    private fun settle(done: String): String {
        compose.waitForIdle()
        val picker = answerPicker() ?: return done
        compose.waitForIdle()
        return "$done\n$picker"
    }

    /**
     * The system folder picker is answered with the music folder's tree, as a person picks it; the
     * image picker stays open for `pick`.
     */
    private fun answerPicker(): String? {
        val activity = compose.activity
        val started = shadowOf(activity).nextStartedActivityForResult ?: return null
        val intent = started.intent
        if (intent.action == MediaStore.ACTION_PICK_IMAGES) {
            imagePicker = intent
            return "image picker open: answer it with pick FILE (a file in the music folder), or pick alone to close it"
        }
        if (intent.action != Intent.ACTION_OPEN_DOCUMENT_TREE) return "opened ${intent.action}: not shown on this host"
        val picked = tree ?: run {
            shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
            return "folder picker cancelled: no music folder given (-Dmusic=FOLDER)"
        }
        val grant = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(picked).addFlags(grant))
        return "folder picker answered with $picked"
    }

    private fun audio() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java))

    /** The app's windows on screen, bottom to top: the activity's, then dialogs and sheets over it. */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { windows ->
        windows.viewRootNames.map { windows.getRootView(it) }.filter { it.isShown }
    }

    /** Draws [window] where its gravity places it on screen, dimming what is under it as a dialog does. */
    private fun draw(window: View, canvas: Canvas) {
        val params = window.layoutParams as WindowManager.LayoutParams
        if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
            canvas.drawColor(Color.argb(params.dimAmount, 0f, 0f, 0f))
        }
        val screen = android.graphics.Rect(0, 0, canvas.width, canvas.height)
        val at = android.graphics.Rect().also { Gravity.apply(params.gravity, window.width, window.height, screen, it) }
        canvas.save()
        canvas.translate(at.left.toFloat(), at.top.toFloat())
        window.draw(canvas)
        canvas.restore()
    }

    /**
     * The node showing [text] (its text or content description, whole, else a part; or its test tag),
     * scrolled into view when a list holds it off screen, with what it shows; one in the top window (a
     * dialog or sheet) comes first, as a finger touches it.
     */
    private fun find(text: String, also: SemanticsMatcher? = null): Pair<SemanticsNodeInteraction, String> {
        val label = unquote(text)
        require(label.isNotEmpty()) { "no text given" }
        val matchers = listOf(false, true).map { part ->
            val shown = hasText(label, substring = part) or hasContentDescription(label, substring = part) or
                hasTestTag(label)
            if (also == null) shown else shown and also
        }
        for (attempt in 0..1) {
            for (matcher in matchers) {
                val nodes = compose.onAllNodes(matcher)
                val count = nodes.fetchSemanticsNodes().size
                val displayed = (0 until count).filter { nodes[it].isDisplayed() }
                val shown = displayed.firstOrNull { onTopWindow(nodes[it].fetchSemanticsNode()) }
                    ?: displayed.firstOrNull()
                if (shown != null) return nodes[shown].let { it to describe(it) }
                if (attempt == 1 && count > 0) return nodes[0].let { it to describe(it) }
            }
            if (attempt == 0) {
                val lists = compose.onAllNodes(hasScrollToNodeAction())
                for (i in 0 until lists.fetchSemanticsNodes().size) {
                    matchers.forEach { runCatching { lists[i].performScrollToNode(it) } }
                }
            }
        }
        throw NoSuchElementException("nothing on screen shows \"$label\"")
    }

    private fun onTopWindow(node: SemanticsNode): Boolean =
        generateSequence(node) { it.parent }.last().layoutInfo ===
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().last().layoutInfo

    private fun describe(node: SemanticsNodeInteraction): String {
        val config = node.fetchSemanticsNode().config
        val shown = config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        return if (shown.isEmpty()) "{${config.getOrNull(SemanticsProperties.TestTag)}}"
        else shown.joinToString(" / ", "\"", "\"")
    }

    /**
     * Prints the texts (and, in brackets, the content descriptions) of the nodes on screen, one a line;
     * a node that shows none, nor do the nodes in it, shows its test tag in braces.
     */
    private fun printTexts(node: SemanticsNode, screen: Rect) {
        if (node.boundsInRoot.overlaps(screen)) {
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let(::println)
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            if (!showsText(node)) node.config.getOrNull(SemanticsProperties.TestTag)?.let { println("{$it}") }
        }
        node.children.forEach { printTexts(it, screen) }
    }

    /** Whether [node] or a node in it has a text, a content description or a typed text. */
    private fun showsText(node: SemanticsNode): Boolean = node.config.let {
        SemanticsProperties.Text in it || SemanticsProperties.ContentDescription in it ||
            it.getOrNull(SemanticsProperties.EditableText)?.isNotEmpty() == true
    } || node.children.any(::showsText)

    /** Splits off the first word, or the first "quoted words". */
    private fun firstWord(text: String): Pair<String, String> =
        if (text.startsWith('"') && text.indexOf('"', 1) > 0) {
            text.substring(1, text.indexOf('"', 1)) to text.substring(text.indexOf('"', 1) + 1).trim()
        } else {
            text.substringBefore(' ') to text.substringAfter(' ', "").trim()
        }

    private fun unquote(text: String) = text.trim().removeSurrounding("\"")

    companion object {
        private const val AUTHORITY = "kood.host.music"
        private const val TICK_MS = 20L
        private const val DRAG_STEPS = 10

        /** Runs [KoodHost] through JUnit without JUnit's own report; exits 1 if the start failed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(KoodHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
