/*
 * Adds a fixed set of TwelveMonkeys image reader providers to the JVM-wide ImageIO registry, so
 * standard ImageIO calls can decode formats such as ICO, PSD, TGA and WebP. The registration runs
 * as a task on the common ForkJoinPool. As a result, init returns before any reader is registered,
 * and code that reads images right after startup may not find them yet. The other lifecycle
 * methods do nothing, so the readers stay registered.
 */
package com.inet.imageio.ext;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.twelvemonkeys.imageio.plugins.bmp.CURImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.bmp.ICOImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.dcx.DCXImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.hdr.HDRImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.icns.ICNSImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.iff.IFFImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.pcx.PCXImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.pict.PICTImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.pnm.PAMImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.pnm.PNMImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.pntg.PNTGImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.psd.PSDImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.sgi.SGIImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.tga.TGAImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.thumbsdb.ThumbsDBImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.xwd.XWDImageReaderSpi;

import java.util.concurrent.ForkJoinPool;

import javax.imageio.spi.IIORegistry;

/**
 * Used for TwelveMonkeys only.
 * <p>
 * Registers the TwelveMonkeys image readers with the default ImageIO registry.
 */
@PluginInfo(
        id = "imageio.ext",
        version = "24.10.238",
        group = "system",
        internal = "common-image.jar;" +
                "common-io.jar;" +
                "common-lang.jar;" +
                "imageio-core.jar;" +

                "imageio-bmp.jar;" +
                "imageio-hdr.jar;" +
                "imageio-icns.jar;" +
                "imageio-iff.jar;" +
                "imageio-pcx.jar;" +
                "imageio-pict.jar;" +
                "imageio-pnm.jar;" +
                "imageio-psd.jar;" +
                "imageio-sgi.jar;" +
                "imageio-tga.jar;" +
                "imageio-thumbsdb.jar;" +
                "imageio-webp.jar;" +
                "imageio-xwd.jar" +
                ""
        ,icon = "com/inet/imageio/ext/structure/imageio_twelve_48.png"
        ,packages = "com.twelvemonkeys"
        ,flags = "designer"
)
public class ImageIoExtServerPlugin implements ServerPlugin {
    /**
     * Created once when the class loads; messages are resolved from the named bundle relative to
     * this class.
     */
    public static final I18nMessages MSG = new I18nMessages(" com.inet.imageio.ext.structure.i18n.ConfigStructure", ImageIoExtServerPlugin.class);

    /**
     * The plugin contributes no help content, so the container is left untouched.
     */
    @Override
    public void registerHelp(HelpProviderContainer container) {
    }

    /**
     * No extensions go through the plugin manager; the readers reach ImageIO through the registry
     * in init instead.
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
    }

    /**
     * Any exception thrown inside the background task is not reported back to the caller of init.
     */
    @Override
    public void init(ServerPluginManager spm) {
        // register the readers in the background so the plugin start is not delayed
        ForkJoinPool.commonPool().execute(() -> {

            // The default registry is shared by every ImageIO user in the JVM, so these readers
            // become visible to all code, not only this plugin.
            IIORegistry defaultInstance = IIORegistry.getDefaultInstance();

            // The registry keys providers by class, so a repeated init replaces each provider
            // instead of adding a second copy.
            defaultInstance.registerServiceProvider(new CURImageReaderSpi());
            defaultInstance.registerServiceProvider(new ICOImageReaderSpi());
            defaultInstance.registerServiceProvider(new HDRImageReaderSpi());
            defaultInstance.registerServiceProvider(new ICNSImageReaderSpi());
            defaultInstance.registerServiceProvider(new IFFImageReaderSpi());
            defaultInstance.registerServiceProvider(new PCXImageReaderSpi());
            defaultInstance.registerServiceProvider(new DCXImageReaderSpi());
            defaultInstance.registerServiceProvider(new PICTImageReaderSpi());
            defaultInstance.registerServiceProvider(new PNTGImageReaderSpi());
            defaultInstance.registerServiceProvider(new PAMImageReaderSpi());
            defaultInstance.registerServiceProvider(new PNMImageReaderSpi());
            defaultInstance.registerServiceProvider(new PSDImageReaderSpi());
            defaultInstance.registerServiceProvider(new SGIImageReaderSpi());
            defaultInstance.registerServiceProvider(new TGAImageReaderSpi());
            defaultInstance.registerServiceProvider(new ThumbsDBImageReaderSpi());
            defaultInstance.registerServiceProvider(new WebPImageReaderSpi());
            defaultInstance.registerServiceProvider(new XWDImageReaderSpi());

        });
    }

    /**
     * Nothing is deregistered here; readers added by init remain in the shared registry.
     */
    @Override
    public void reset() {

    }

    /**
     * The registry is left as is, and a later init simply re-registers the same provider classes.
     */
    @Override
    public void restart() {
    }
}
