/*
 * Renders single messages through MessageListAdapter.getView under Robolectric and checks the
 * resulting row. viewOf wraps one message in a new adapter with a fresh ListView as parent and
 * asks for position 0 with no view to reuse, so every row is freshly inflated. The row's views are
 * then found by their ids. The callback records every click as "kind url" in clicks, so a test can
 * assert both which callback fired and with what.
 */
package com.instabug.chat.ui.chat

import android.app.Application
import android.graphics.Bitmap
import android.view.ContextThemeWrapper
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.instabug.chat.R
import com.instabug.chat.model.Action
import com.instabug.chat.model.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageListAdapterTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Wrapped in the library's light theme so theme attributes used by the row layouts resolve
     * during inflation.
     */
    private val context = ContextThemeWrapper(app, com.instabug.library.R.style.InstabugSdkTheme_Light)
    /**
     * Filled only by the callback, in click order; each test starts with it empty.
     */
    private val clicks = mutableListOf<String>()
    /**
     * Each callback prefixes its kind, so image, video and action clicks stay distinguishable in
     * one list.
     */
    private val callback = object : MessageListAdapter.MessageListCallback {
        override fun onImageClicked(url: String) { clicks += "image $url" }
        override fun onVideoClicked(url: String) { clicks += "video $url" }
        override fun onMessageActionClicked(url: String) { clicks += "action $url" }
    }

    private fun viewOf(message: Message): android.view.View {
        val list = ListView(context)
        // The list is both the adapter's list view and the parent passed to getView.
        val adapter = MessageListAdapter(mutableListOf(message), context, list, callback)
        return adapter.getView(0, null, list)
    }

    @Test
    fun showsATextMessage() {
        val view = viewOf(Message(Message.Type.MESSAGE, true, "hello", null, null, null, 1_700_000_000_000L, null))
        assertEquals("hello", view.findViewById<TextView>(R.id.instabug_txt_message_body)!!.text.toString())
        // Only checks that a time is shown, not its format.
        assertTrue(view.findViewById<TextView>(R.id.instabug_txt_message_time)!!.text.isNotEmpty())
    }

    @Test
    fun showsAnImageMessage() {
        val file = File(app.cacheDir, "img.png")
        // A real 4×4 PNG is written first, so the path given to the message points at a decodable
        // image.
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val view = viewOf(Message(Message.Type.IMAGE, true, null, file.path, null, null, 1_700_000_000_000L, null))
        val image = view.findViewById<ImageView>(R.id.instabug_img_attachment)!!
        assertNotNull(image)
        // Clicking the attachment reports the message's file path to onImageClicked.
        image.performClick()
        assertEquals(listOf("image ${file.path}"), clicks)
    }

    @Test
    fun showsTheActionsOfAnIncomingMessage() {
        val actions = arrayListOf(Action("Open", "https://example.com/a"), Action("Later", "https://example.com/b"))
        val view = viewOf(Message(Message.Type.MESSAGE, false, "pick one", null, null, null, 1_700_000_000_000L, actions))
        assertEquals("pick one", view.findViewById<TextView>(R.id.instabug_txt_message_body)!!.text.toString())
        val buttons = view.findViewById<LinearLayout>(R.id.instabug_message_actions_container)!!
        // One button per action, in the order given.
        assertEquals(2, buttons.childCount)
        val second = buttons.getChildAt(1) as Button
        assertEquals("Later", second.text.toString())
        // The second button's id is its index, 1.
        assertEquals(1, second.id)
        // The click reports that action's URL through onMessageActionClicked.
        second.performClick()
        assertEquals(listOf("action https://example.com/b"), clicks)
    }
}
