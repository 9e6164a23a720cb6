/*
 * Checks that stopping a started Main removes from the process-wide default ImageIO registry an
 * image input stream provider whose class belongs to this program and was registered after start.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvera.TestSupport;
import com.evvera.bubbleupnpserver.server.Main;

import java.io.File;
import java.util.Locale;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageInputStreamSpi;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;

/** The listener Main registers takes the program's own ImageIO providers out of the registry when the server stops. */
class ImageIoPluginListenerTest {
    /**
     * A minimal provider for String input that never builds a stream, because the test only checks
     * whether the registry contains it.
     */
    static class LocalProvider extends ImageInputStreamSpi {
        LocalProvider() {
            super("test", "1", String.class);
        }

        @Override
        public ImageInputStream createInputStreamInstance(Object input, boolean useCache, File cacheDir) {
            return null;
        }

        @Override
        public String getDescription(Locale locale) {
            return "test provider";
        }
    }

    @Test
    void stoppingTheServerUnregistersLocalProviders() throws Exception {
        Main main = TestSupport.startMain(new File("."));
        LocalProvider provider = new LocalProvider();
        IIORegistry.getDefaultInstance().registerServiceProvider(provider);
        assertTrue(IIORegistry.getDefaultInstance().contains(provider));
        // Stopping Main runs the listener it registered, which takes the provider out of the
        // shared registry.
        main.stop();
        assertFalse(IIORegistry.getDefaultInstance().contains(provider));
    }
}
