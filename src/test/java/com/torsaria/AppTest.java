package com.torsaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.torsaria.standin.NativeSide;
import com.torsaria.standin.Start;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/**
 * Launches BaseActivity as the start does and reads the native calls from the Qt stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<BaseActivity> controller;
    protected BaseActivity activity;

    @Before
    public void clearNativeCalls() {
        // Recorded calls are kept in a static list, so they would carry over from one test to the
        // next.
        NativeSide.calls.clear();
        // FileProvider caches its roots per process; each test has new app folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    protected BaseActivity launch(String url) {
        // A null URL launches without any data to open.
        controller = Start.launch(Start.launchIntent(url));
        activity = controller.get();
        return activity;
    }

    protected static void idle() {
        // Runs what is queued on the main looper, such as broadcasts and results posted back from
        // other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<NativeSide.Call> calls(String name) {
        return NativeSide.named(name);
    }

    /** Asserts that the last call of that name had these arguments. */
    protected static void assertLastCall(String name, Object... args) {
        List<NativeSide.Call> found = calls(name);
        assertFalse(name + " was not called", found.isEmpty());
        // Compares element by element, so byte[] and Map arguments match by content.
        assertArrayEquals(args, found.get(found.size() - 1).args);
    }
}
