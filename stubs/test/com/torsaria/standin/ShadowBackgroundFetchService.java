// Stand-in for the Qt/C++ side of BackgroundFetchService's native method (see NativeSide).
package com.torsaria.standin;

import com.torsaria.BackgroundFetchService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BackgroundFetchService.class)
public class ShadowBackgroundFetchService {
    @Implementation
    protected static void performBackgroundFetch() {
        NativeSide.record("performBackgroundFetch");
    }
}
