package com.welbenex.rottweilervault.host;

import android.content.pm.SigningInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-ins for the parts of the device that Robolectric lacks, named in robolectric.properties
 * so that the start and the tests run the app on the same host.
 */
public final class HostShadows {
    private HostShadows() {}

    /**
     * Stands in for the WebView provider's service-worker controller, which Robolectric does not
     * have: no service worker runs here, so the client that Capacitor sets is never asked.
     */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return CONTROLLER;
        }
    }

    /**
     * Stands in for the platform's memory-mapped reads of an APK while its signature is verified:
     * the same bytes reach the digester through a FileChannel, since the JVM refuses the mapping.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class ApkDigests {
        @RealObject private Object source;

        @Implementation
        protected void feedIntoDataDigester(
                @ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
                throws IOException {
            FileDescriptor descriptor = ReflectionHelpers.getField(source, "mFd");
            long position = ReflectionHelpers.<Long>getField(source, "mFilePosition") + offset;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            FileChannel channel = new FileInputStream(descriptor).getChannel();
            while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) > 0) { }
            buffer.flip();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
        }
    }

    /** Replaces Robolectric's own SigningInfo shadow, so that the platform's signers come through. */
    @Implements(SigningInfo.class)
    public static class Signers { }
}
