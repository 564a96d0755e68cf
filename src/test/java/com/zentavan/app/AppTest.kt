/*
 * Robolectric UI tests that seed LocalStore, launch MainActivity and drive the Compose screens by
 * their visible text. They then check what a fresh MainViewModel reads back from storage. One test
 * starts the ChatApiStub server as a separate java process on a free port to exercise model
 * listing, replies and 401 errors. Each test leaves its activity and process in scenario and stub
 * for close to release.
 */
package com.zentavan.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** The jobs, each from the start: MainActivity launched on what LocalStore holds. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
class AppTest {
    /**
     * An empty rule, since ActivityScenario launches the activity and the rule only finds its
     * nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val a = Persona(name = "小雨", description = "温柔的倾听者", tags = listOf("温柔"))
    private val b = Persona(name = "阿杰", description = "直率的教练")

    private var scenario: ActivityScenario<MainActivity>? = null
    private var stub: Process? = null
    /**
     * Saves before launching, so the activity starts on exactly that data.
     */
    private fun start(data: AppData) = LocalStore(context).save(data).let { ActivityScenario.launch(MainActivity::class.java).also { scenario = it } }
    // Compose's pending snapshot notices run on the main looper: left there, they stall the next test.
    @After fun close() {
        shadowOf(Looper.getMainLooper()).idle()
        scenario?.close()
        stub?.destroy()
    }
    /**
     * A new model attached to the same context sees only what was saved, so it stands for a
     * restart.
     */
    private fun restarted() = MainViewModel().apply { attach(context) }
    private fun node(text: String) = rule.onNodeWithText(text)
    private fun click(text: String) = node(text).performClick()
    private fun card(name: String, text: String = "当前聊天角色") = rule.onNode(hasText(name) and hasText(text)).assertExists()
    private fun edit(name: String) = rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasText(name)))[0].performClick()

    private fun await(condition: () -> Boolean) {
        // Up to 200 tries 50 ms apart, about 10 s, idling the main looper each time so posted work
        // can finish.
        repeat(200) { if (condition()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        fail("timed out")
    }
    private fun awaitText(text: String) = await { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** The start command: writes target/screen.png. */
    @Test fun startShowsStoredPersonasWithTheFirstChosen() {
        start(AppData(listOf(a, b)))
        card("小雨")
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test fun personasAreCreatedChosenEditedDeletedAndKept() {
        start(AppData())
        // The first tag text splits on commas, full-width commas and spaces into five words, of
        // which only the first four are kept. The second persona has no tags.
        for ((name, tags) in listOf("小雨" to "温柔,倾听 夜猫子，治愈 多余", "阿杰" to "")) {
            click("新建角色")
            node("名称").performTextInput(name)
            node("标签").performTextInput(tags)
            click("保存")
        }
        card("小雨", "待补充的角色设定")
        node("治愈").assertExists()
        node("多余").assertDoesNotExist()
        card("阿杰")
        click("小雨")
        card("小雨")
        edit("小雨")
        node("名称").performTextReplacement("小雨同学")
        click("保存")
        card("小雨同学")
        edit("阿杰")
        click("删除")
        node("阿杰").assertDoesNotExist()
        val kept = restarted().data.personas.single()
        assertEquals("小雨同学", kept.name)
        assertEquals(listOf("温柔", "倾听", "夜猫子", "治愈"), kept.tags)
    }

    @Test fun shortAddTakesDefaultsAndDeletingDropsMessagesAndChoosesTheFirstLeft() {
        LocalStore(context).save(AppData(listOf(a, b), listOf(ChatMessage(personaId = a.id, role = "user", text = "1"), ChatMessage(personaId = b.id, role = "user", text = "2"))))
        val model = restarted()
        model.addPersona("丙", "")
        val c = model.data.personas.last()
        // The new persona becomes the selection and gets the default description and greeting.
        assertEquals(listOf(c.id, "待补充的角色设定", "很高兴见到你。今天想和我聊些什么？"), listOf(model.selectedId, c.description, c.greeting))
        assertEquals(emptyList<String>(), c.tags)
        model.deletePersona(a.id)
        // Deleting a drops its message and leaves b, the first persona left, selected.
        assertEquals(listOf("2"), model.data.messages.map { it.text })
        assertEquals(b.id, model.selectedId)
    }

    @Test fun settingsPointAtTheStandInEachPersonaGetsItsOwnRepliesAndErrorsComeBack() {
        // Port 0 lets the system choose a free port, which is released again for the stub to bind.
        val port = ServerSocket(0).use { it.localPort }
        val base = "http://127.0.0.1:$port/v1"
        // The relative path means the tests must run from the project root.
        stub = ProcessBuilder("java", "stubs/ChatApiStub.java", "$port", "k1").inheritIO().start()
        await { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        start(AppData(listOf(a, b)))
        click("设置")
        // Typed with a trailing slash, but the saved config is expected without it.
        node("Base URL").performTextReplacement("$base/")
        node("API Key").performTextInput("k1")
        click("获取模型")
        awaitText("deepseek-reasoner")
        click("deepseek-reasoner")
        click("保存")
        assertEquals(ApiConfig(base, "k1", "deepseek-reasoner"), restarted().data.api)
        for (name in listOf("小雨", "阿杰")) {
            click("角色")
            click(name)
            click("聊天")
            node("很高兴见到你。今天想和我聊些什么？").assertExists()
            // The newline reaches the stub JSON-escaped and comes back still escaped inside the
            // reply JSON.
            node("消息").performTextInput("你好\n我是${name}的朋友")
            click("发送")
            awaitText("[deepseek-reasoner] 「$name")
            // A count of two means only the system prompt and this user message are sent: not the
            // shown greeting, nor the other persona's chat.
            awaitText("收到2条消息，回复：你好\n我是${name}的朋友")
        }
        rule.onNodeWithText("我是小雨的朋友", substring = true).assertDoesNotExist()
        // The error paths, and blank settings taking the defaults.
        val model = restarted()
        // send returns at once; the reply, or an error text, is read as the last stored message
        // once sending clears.
        fun reply(text: String) = model.send(text).let { await { !model.sending }; model.data.messages.last().text }
        model.updateApi(" ", "", "")
        assertEquals(ApiConfig(), model.data.api)
        assertEquals("请先在设置中填写 DeepSeek API Key", reply("你好"))
        model.updateApi(base, "wrong", "")
        // A wrong key makes the stub answer 401, and the status shows in the stored error text.
        assertTrue(reply("你好").contains("401"))
        model.fetchModels(base, "wrong")
        await { !model.modelLoading }
        assertTrue(model.modelError!!.contains("401"))
    }
}
