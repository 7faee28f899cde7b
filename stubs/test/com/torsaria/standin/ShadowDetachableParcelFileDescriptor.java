// Fills what Robolectric, the Android host here, lacks of ParcelFileDescriptor: detachFd, which hands
// the raw descriptor to the caller (the app's C++ half), who then owns it. The open file is kept
// alive for that descriptor instead of being closed with the ParcelFileDescriptor.
package com.torsaria.standin;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private static final Map<Integer, RandomAccessFile> detached = new ConcurrentHashMap<>();

    @RealObject
    private ParcelFileDescriptor realDescriptor;

    // The descriptor and every one it wraps share the file: none of them may close it any more.
    @Implementation
    protected int detachFd() {
        int fd = getFd();
        detached.put(fd, ReflectionHelpers.getField(this, "file"));
        for (ParcelFileDescriptor pfd = realDescriptor; pfd != null; pfd = ReflectionHelpers.getField(pfd, "mWrapped")) {
            ReflectionHelpers.setField(ShadowParcelFileDescriptor.class, Shadow.extract(pfd), "file", null);
        }
        return fd;
    }
}
