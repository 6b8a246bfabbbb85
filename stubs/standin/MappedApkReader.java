package standin;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's memory-mapped APK reader (android.util.apk.MemoryMappedFileDataSource),
 * which wraps an mmap in libcore's DirectByteBuffer constructor; the host JDK has none, so
 * Android's APK signature verifier stops there. This reads the same byte range of the same file
 * and feeds it to the verifier's own digester, so Android's v2/v3 verification runs unchanged.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class MappedApkReader {
    @RealObject private Object source;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                                        long offset, int size) throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(source, "mFd");
        long position = ReflectionHelpers.<Long>getField(source, "mFilePosition") + offset;
        ByteBuffer bytes = ByteBuffer.allocate(size);
        // Not closed: the descriptor belongs to the verifier's open file.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (bytes.hasRemaining()) {
            if (channel.read(bytes, position + bytes.position()) < 0) throw new java.io.EOFException();
        }
        bytes.flip();
        Method consume = Class.forName("android.util.apk.DataDigester", false, source.getClass().getClassLoader())
            .getDeclaredMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, bytes);
    }
}
