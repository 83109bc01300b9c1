package io.heap.autocapture.compose.instrumentation;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionContext;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Stand-in Compose autocapture SDK: observers of composer registration, called after the original call. */
public final class HeapInstrumentation {
    private static final Map<Composer, CompositionContext> COMPOSERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private HeapInstrumentation() {}

    public static void interceptRegisterComposer(CompositionContext context, Composer composer) {
        COMPOSERS.put(composer, context);
    }

    public static void interceptUnregisterComposer(CompositionContext context, Composer composer) {
        COMPOSERS.remove(composer);
    }
}
