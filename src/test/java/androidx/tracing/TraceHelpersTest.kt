/*
 * A single Robolectric test checks, after each of four calls, what the platform object holds. It
 * expects the RemoteUserInfo's package, pid and uid, the one region by identity, and the very MIME
 * type array. It also expects a RecyclerView attribute map that fills only once the static View
 * debug flag is on.
 */
package androidx.tracing

import android.graphics.Region
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TraceHelpersTest {
    @Test
    fun eachHelperMakesOrChangesItsPlatformObject() {
        val context = RuntimeEnvironment.getApplication()
        val userInfo = `Trace$$ExternalSyntheticApiModelOutline0`.m("com.example.app", 42, 10001)
        assertEquals("com.example.app", userInfo.packageName)
        assertEquals(42, userInfo.pid)
        assertEquals(10001, userInfo.uid)

        val view = View(context)
        val region = Region(0, 0, 10, 10)
        val touchDelegateInfo = `Trace$$ExternalSyntheticApiModelOutline0`.m(mapOf(region to view))
        assertEquals(1, touchDelegateInfo.regionCount)
        // assertSame requires the region to be the instance passed in, not an equal copy.
        assertSame(region, touchDelegateInfo.getRegionAt(0))

        val editorInfo = EditorInfo()
        val mimeTypes = arrayOf("image/png")
        `Trace$$ExternalSyntheticApiModelOutline0`.m(editorInfo, mimeTypes)
        assertSame(mimeTypes, editorInfo.contentMimeTypes)

        val recyclerView = RecyclerView(context)
        val styleable = intArrayOf(android.R.attr.textSize)
        val attributes = context.obtainStyledAttributes(android.R.style.TextAppearance, styleable)
        try {
            `Trace$$ExternalSyntheticApiModelOutline0`.m(recyclerView, context, styleable, null, attributes, 0, android.R.style.TextAppearance)
            // The first call runs with the flag off, so nothing may be recorded yet.
            assertTrue(recyclerView.attributeSourceResourceMap.isEmpty())
            ReflectionHelpers.setStaticField(View::class.java, "sDebugViewAttributes", true)
            `Trace$$ExternalSyntheticApiModelOutline0`.m(recyclerView, context, styleable, null, attributes, 0, android.R.style.TextAppearance)
            // The keys must be exactly the one attribute requested through styleable.
            assertEquals(setOf(android.R.attr.textSize), recyclerView.attributeSourceResourceMap.keys)
        } finally {
            ReflectionHelpers.setStaticField(View::class.java, "sDebugViewAttributes", false)
            attributes.recycle()
        }
    }
}
