package obvatia.util;

import java.awt.Image;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads the icons of the program windows from the class path, each once.
 */
public final class ABSIconProvider {

	private static final Logger logger = LogManager.getLogger();
	private static final ABSIconProvider INSTANCE = new ABSIconProvider();

	private final Map<String, ImageIcon> icons = new HashMap<>();

	private ABSIconProvider() {
	}

	public static ABSIconProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * @param path the resource path, e.g. "/obvatia/icons/abslogo.png"
	 * @return the icon, or null when the program holds no such image
	 */
	public synchronized ImageIcon getImageIcon(String path) {
		// Tests for the key rather than a null value, so an image that is missing is cached as
		// null and is not searched for or warned about again.
		if (!icons.containsKey(path)) {
			// A path starting with "/" is taken from the class path root; without it, the path is
			// relative to the package obvatia.util.
			URL url = ABSIconProvider.class.getResource(path);
			if (url == null) {
				logger.warn("Icon " + path + " not found");
			}
			icons.put(path, url == null ? null : new ImageIcon(url));
		}
		return icons.get(path);
	}

	/**
	 * @return the image, or null when the program holds no such image
	 */
	public Image getImage(String path) {
		ImageIcon icon = getImageIcon(path);
		return icon == null ? null : icon.getImage();
	}
}
