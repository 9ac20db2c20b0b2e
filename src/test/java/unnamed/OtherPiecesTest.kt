package unnamed

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer

private val INFO = object : MessageInfo {}

@RunWith(RobolectricTestRunner::class)
class OtherPiecesTest {
    class Good : GeneratedMessageBase() { override fun invokeMethod(method: Int) = if (method == 3) INFO else null }
    class Broken : GeneratedMessageBase() { override fun invokeMethod(method: Int) = throw IllegalStateException("no info") }

    @Test fun keyReplyBecomesHandledFlag() {
        val flags = mutableListOf<Boolean>()
        val handler = KeyEmbedderReplyHandler { flags += it }
        for (reply in listOf(null, ByteBuffer.allocate(0), ByteBuffer.wrap(byteArrayOf(0)), ByteBuffer.allocate(1).put(1)))
            handler.onReply(reply)
        assertEquals(listOf(false, false, false, true), flags)
    }

    @Test fun messageInfoFactoryModes() {
        val factory = MessageInfoFactory.INSTANCE
        assertTrue(factory.isSupported(Good::class.java))
        assertSame(INFO, factory.messageInfoFor(Good::class.java))
        assertThrows(IllegalArgumentException::class.java) { factory.messageInfoFor(String::class.java) }
        val e = assertThrows(RuntimeException::class.java) { factory.messageInfoFor(Broken::class.java) }
        assertEquals("Unable to get message info for " + Broken::class.java.name, e.message)
        assertEquals("no info", e.cause!!.message)
        val other = MessageInfoFactory(1)
        assertFalse(other.isSupported(Good::class.java))
        assertThrows(IllegalStateException::class.java) { other.messageInfoFor(Good::class.java) }
    }

    @Test fun sharedManagerGivesTintedDrawables() {
        ResourceManager.ensureInstance()
        val manager = ResourceManager.instance
        ResourceManager.ensureInstance()
        assertSame(manager, ResourceManager.instance)
        assertSame(DrawableResourceStore.getInstance(), manager.store)
        assertNotNull(manager.store.hooks)

        val drawable = manager.getDrawable(RuntimeEnvironment.getApplication(), android.R.drawable.ic_menu_add)
        val spec = TintSpec().apply {
            hasTintList = true
            tintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()), intArrayOf(Color.RED, Color.BLUE))
        }
        ResourceManager.tintDrawable(drawable, spec, intArrayOf(android.R.attr.state_pressed))
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), drawable.colorFilter)
        ResourceManager.tintDrawable(drawable, TintSpec(), intArrayOf())
        assertNull(drawable.colorFilter)
    }
}
