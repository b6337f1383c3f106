/*
 * Renders five chat messages of different kinds (text from each side, image, audio and video)
 * through Instabug's MessageListAdapter under Robolectric and prints each row's visible view tree.
 * The context carries the SDK's light theme, and the three click callbacks only print.
 */
package libs

import android.app.Application
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.instabug.chat.model.Action
import com.instabug.chat.model.Message
import com.instabug.chat.model.Message.Type
import com.instabug.chat.ui.chat.MessageListAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** mvn -q -B test -Dtest=ChatListExample -Dbuild.dir=/tmp/build-NAME */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatListExample {
    @Test
    fun run() {
        // The inflated rows read their theme attributes from this light SDK theme.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.instabug.library.R.style.InstabugSdkTheme_Light)
        val now = System.currentTimeMillis()
        val messages = mutableListOf(
            Message(Type.MESSAGE, true, "My game froze", null, null, null, now, null),
            Message(Type.MESSAGE, false, "Try this", null, null, null, now, arrayListOf(Action("Open guide", "https://example.com/guide"))),
            Message(Type.IMAGE, true, null, "/sdcard/shot.png", null, null, now, null),
            Message(Type.AUDIO, false, null, null, "https://example.com/a.mp3", null, now, null),
            Message(Type.VIDEO, true, null, "/sdcard/clip.mp4", null, null, now, null))
        val list = ListView(context)
        val callback = object : MessageListAdapter.MessageListCallback {
            override fun onImageClicked(url: String) = println("image clicked: $url")
            override fun onVideoClicked(url: String) = println("video clicked: $url")
            override fun onMessageActionClicked(url: String) = println("action clicked: $url")
        }
        val adapter = MessageListAdapter(messages, context, list, callback)
        // Each row is inflated fresh with no recycled view and printed with its view type.
        for (i in 0 until adapter.count) {
            val row = adapter.getView(i, null, list)
            println("row $i (type ${adapter.getItemViewType(i)}): " + describe(row))
        }
    }

    /**
     * Only visible children appear. A TextView shows its id name and text, any other leaf shows
     * its class and id name, and a group becomes a bracketed list of its children.
     */
    private fun describe(v: View): String = when (v) {
        is TextView -> "${v.javaClass.simpleName}(${idName(v)}\"${v.text}\")"
        is ViewGroup -> (0 until v.childCount).map { v.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
            .joinToString(" ", "[", "]") { describe(it) }
        else -> v.javaClass.simpleName + "(" + idName(v).trim() + ")"
    }

    /**
     * Ids at or above 0x7f000000 give their resource entry name plus a space. Lower ids,
     * View.NO_ID included, give no name, and the non-text branch trims the space.
     */
    private fun idName(v: View) = if (v.id >= 0x7f000000) v.resources.getResourceEntryName(v.id) + " " else ""
}
