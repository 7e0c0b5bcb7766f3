package com.syterix.guangmingyingyuan;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestException;

/**
 * Host adaptation for tests (registered in robolectric.properties), not part of the app: the
 * framework's APK signature verifier (schemes v2/v3) feeds the signed sections of an APK to its
 * digester through a memory map of the file (Os.mmap and java.nio.DirectByteBuffer), which a JVM
 * doesn't let the framework code make. This reads the same bytes of the same file with a plain
 * positional read and feeds them to the same digester, so the verification itself runs unchanged.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject
    private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object md, long offset, int size)
            throws IOException, DigestException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long from = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer bytes = ByteBuffer.allocate(size);
        FileChannel file = new FileInputStream(fd).getChannel();
        while (bytes.hasRemaining()) {
            if (file.read(bytes, from + bytes.position()) < 0) throw new IOException("file ends before " + (from + size));
        }
        bytes.flip();
        try {
            Method consume = md.getClass().getClassLoader().loadClass("android.util.apk.DataDigester").getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(md, bytes);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof DigestException) throw (DigestException) e.getCause();
            throw new IOException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
