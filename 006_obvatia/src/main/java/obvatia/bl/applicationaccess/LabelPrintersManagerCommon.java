package obvatia.bl.applicationaccess;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What the label printing of the server and of the local print servers share: the names of the
 * label files the printers pick up.
 */
public final class LabelPrintersManagerCommon {

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
	/**
	 * The running number keeps apart two names made in the same millisecond. It starts again at 1
	 * whenever the class is loaded.
	 */
	private static final AtomicLong COUNTER = new AtomicLong();

	private LabelPrintersManagerCommon() {
	}

	/**
	 * A file name no other label file of this server has: the number of labels, the label type
	 * and the station, the time and a running number.
	 */
	public static String getLabelsFileNameLPS(int numberOfLabels, int labelType, String stationNumber) {
		// A null station leaves its part empty, so 3 labels of type 1 give a name starting with
		// LBL_3_1__ followed by the stamp and the running number.
		return "LBL_" + numberOfLabels + "_" + labelType + "_" + (stationNumber == null ? "" : stationNumber) + "_"
				+ LocalDateTime.now().format(STAMP) + "_" + COUNTER.incrementAndGet() + ".lbl";
	}
}
