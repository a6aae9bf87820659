/*
 * Runs as a plain program too: main hands the class to JUnitCore, which starts it under the
 * Robolectric runner. The single test passes platform objects, or the parts of them, to four
 * differently typed overloads of one static method. After each call it prints what the object
 * holds, ending with the RecyclerView's attribute source map.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Region;
import android.media.session.MediaSessionManager;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Calls the four helpers under Robolectric and prints what each object then holds. */
@RunWith(RobolectricTestRunner.class)
public class TraceHelpersExample {

    public static void main(String[] args) {
        // The exit status is 0 only when every test passed and 1 otherwise; each failure's trace
        // goes to standard error.
        Result result = new JUnitCore().run(TraceHelpersExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        MediaSessionManager.RemoteUserInfo userInfo = Trace$$ExternalSyntheticApiModelOutline0.m("com.example.app", 42, 10001);
        System.out.println("RemoteUserInfo: " + userInfo.getPackageName() + " pid " + userInfo.getPid() + " uid " + userInfo.getUid());

        // The map has one entry, so index 0 is the only region the printout reads.
        Map<Region, View> regions = new HashMap<>();
        regions.put(new Region(0, 0, 10, 10), new View(context));
        AccessibilityNodeInfo.TouchDelegateInfo touchDelegateInfo = Trace$$ExternalSyntheticApiModelOutline0.m(regions);
        System.out.println("TouchDelegateInfo: " + touchDelegateInfo.getRegionCount() + " region " + touchDelegateInfo.getRegionAt(0).getBounds());

        EditorInfo editorInfo = new EditorInfo();
        Trace$$ExternalSyntheticApiModelOutline0.m(editorInfo, new String[] {"image/png", "image/gif"});
        System.out.println("EditorInfo.contentMimeTypes: " + Arrays.toString(editorInfo.contentMimeTypes));

        RecyclerView recyclerView = new RecyclerView(context);
        // With this static flag off the map stays empty, as TraceHelpersTest checks; here the flag
        // stays set for the rest of the run.
        ReflectionHelpers.setStaticField(View.class, "sDebugViewAttributes", true);
        int[] styleable = {android.R.attr.textSize};
        // The styling comes from the style resource android.R.style.TextAppearance, with textSize
        // as the one requested attribute.
        TypedArray attributes = context.obtainStyledAttributes(android.R.style.TextAppearance, styleable);
        Trace$$ExternalSyntheticApiModelOutline0.m(recyclerView, context, styleable, null, attributes, 0, android.R.style.TextAppearance);
        // The TypedArray is recycled once the call is done with it; the print reads only the view.
        attributes.recycle();
        System.out.println("RecyclerView attribute sources (attribute debugging on): " + recyclerView.getAttributeSourceResourceMap());
    }
}
