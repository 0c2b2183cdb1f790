/*
 * Checks that loading the plugin makes ImageIO read PNM images. Any PNM reader already registered
 * from the classpath is removed first, so only the plugin can bring one back. Because registration
 * runs in the background, the test polls until a read succeeds.
 */
package com.inet.imageio.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.inet.plugin.ServerPluginManager;
import com.twelvemonkeys.imageio.plugins.pnm.PNMImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;

import org.junit.jupiter.api.Test;

class ImageIoExtServerPluginTest {

    @Test
    void afterInitImageIoReadsPnm() throws Exception {
        // a 2x1 PPM image: one red and one blue pixel
        byte[] header = "P6\n2 1\n255\n".getBytes( StandardCharsets.US_ASCII );
        // Six pixel bytes follow the header, three per pixel, and all are zero except the two set
        // below.
        byte[] image = new byte[header.length + 6];
        System.arraycopy( header, 0, image, 0, header.length );
        // These set the first byte of pixel 0 (red) and the last byte of pixel 1 (blue).
        image[header.length] = (byte)255;
        image[header.length + 5] = (byte)255;

        // the jars register their readers with ImageIO on their own; take the PNM reader out again
        IIORegistry registry = IIORegistry.getDefaultInstance();
        registry.deregisterServiceProvider( registry.getServiceProviderByClass( PNMImageReaderSpi.class ) );
        // ImageIO.read returns null when no registered reader accepts the stream, which shows that
        // the PNM reader is gone.
        assertNull( ImageIO.read( new ByteArrayInputStream( image ) ) );

        ServerPluginManager.getInstance().load( ImageIoExtServerPlugin.class.getName() );

        // init registers the readers in the background
        BufferedImage read = null;
        // Retries every 20 ms for at most 10 seconds and stops at the first non-null image.
        for( long end = System.currentTimeMillis() + 10000; read == null && System.currentTimeMillis() < end; Thread.sleep( 20 ) ) {
            read = ImageIO.read( new ByteArrayInputStream( image ) );
        }
        assertNotNull( read );
        assertEquals( 2, read.getWidth() );
        // The mask drops the alpha byte so that only the RGB channels are compared.
        assertEquals( 0xFF0000, read.getRGB( 0, 0 ) & 0xFFFFFF );
        assertEquals( 0x0000FF, read.getRGB( 1, 0 ) & 0xFFFFFF );
    }
}
