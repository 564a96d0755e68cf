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

/** The jobs, each from the start: MainActivity launched on what LocalStore holds. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val a = Persona(name = "小雨", description = "温柔的倾听者", tags = listOf("温柔"))
    private val b = Persona(name = "阿杰", description = "直率的教练")

    private var scenario: ActivityScenario<MainActivity>? = null
    private fun start(data: AppData) = LocalStore(context).save(data).let { ActivityScenario.launch(MainActivity::class.java).also { scenario = it } }
    // Compose's pending snapshot notices run on the main looper: left there, they stall the next test.
    @After fun close() {
        shadowOf(Looper.getMainLooper()).idle()
        scenario?.close()
    }
    private fun restarted() = MainViewModel().apply { attach(context) }
    private fun node(text: String) = rule.onNodeWithText(text)
    private fun click(text: String) = node(text).performClick()
    private fun card(name: String, text: String = "当前聊天角色") = rule.onNode(hasText(name) and hasText(text)).assertExists()
    private fun edit(name: String) = rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasText(name)))[0].performClick()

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
        assertEquals(listOf(c.id, "待补充的角色设定", "很高兴见到你。今天想和我聊些什么？"), listOf(model.selectedId, c.description, c.greeting))
        assertEquals(emptyList<String>(), c.tags)
        model.deletePersona(a.id)
        assertEquals(listOf("2"), model.data.messages.map { it.text })
        assertEquals(b.id, model.selectedId)
    }
}
