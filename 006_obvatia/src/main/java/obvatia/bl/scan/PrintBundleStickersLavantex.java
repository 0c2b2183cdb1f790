package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Bundle stickers in the Lavantex layout: one text file with a sticker per bundle (ID code,
 * quantity, article, customer and distribution point) in the directory of the setting
 * LAVANTEXPRINTPATH, where the Lavantex printing picks it up.
 */
@Service
@Scope("prototype")
public class PrintBundleStickersLavantex implements MethodObject {

	private static final String SETTING_PATH = "LAVANTEXPRINTPATH";

	private PDUniqueBundle pdUniqueBundle;

	/**
	 * @param idList the IDs of the bundles (numbers or persistent objects)
	 * @param buID   the business unit of the bundles
	 */
	public void printStickers(CallbackObject callback, ArrayList idList, long buID) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(callback);
		progress.startProcess();
		try {
			List<Long> ids = new ArrayList<>();
			for (Object o : idList) {
				// The raw list may hold numbers or persistent objects. Any other element type
				// throws ClassCastException.
				ids.add(o instanceof Number ? ((Number) o).longValue() : ((obvatia.bl.PersistentObject) o).getID());
			}
			List<String[]> stickers = pdUniqueBundle.getBundleStickerInfo(ids, buID);
			// With no bundles, no file is written; the finally block still ends the progress.
			if (stickers.isEmpty()) {
				progress.setMessage("No bundles to print");
				return;
			}
			progress.setNoOfUnitsBar(stickers.size());
			String path = getStringSettingValue(SETTING_PATH);
			// A missing or empty setting falls back to the JVM temp directory. The file name
			// carries the time of the run down to the second.
			File file = new File(path == null || path.isEmpty() ? System.getProperty("java.io.tmpdir") : path,
					"BundleStickers_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".txt");
			// The file is written in ISO-8859-1 for the Lavantex printing.
			try (PrintWriter writer = new PrintWriter(file, StandardCharsets.ISO_8859_1.name())) {
				for (String[] s : stickers) {
					writer.println("BUNDLE " + s[0]);
					// Columns: s[2] left-aligned in 15 characters, s[3] left-aligned in 8, s[1]
					// right-aligned in 6. Longer values are not cut and push the rest along.
					writer.println(String.format("%-15s %-8s %6s", nvl(s[2]), nvl(s[3]), s[1]));
					writer.println(nvl(s[4]) + " " + nvl(s[5]));
					writer.println(nvl(s[6]) + " " + nvl(s[7]));
					// A blank line separates the stickers.
					writer.println();
					progress.incrementBar();
				}
			} catch (IOException e) {
				ExceptionHandlerServer.handle(e);
			}
			progress.setMessage(stickers.size() + " bundle stickers written to " + file.getPath());
		} finally {
			progress.endProcess();
		}
	}

	/**
	 * This keeps "null" off the sticker for missing values.
	 */
	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
