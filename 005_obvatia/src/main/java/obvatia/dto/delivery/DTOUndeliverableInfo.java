/*
 * Records one undeliverable stop (stop id, route transaction id, stop number) as a
 * PersistentObject, with static helpers that turn a list of them into distinct ids or a readable
 * list of stop numbers.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

import java.util.List;
import java.util.stream.Collectors;

public class DTOUndeliverableInfo extends PersistentObject {

	private long stopID;
	private long routeTransactionID;
	private int stopNumber;

	public DTOUndeliverableInfo() {
		this(-1);
	}

	public DTOUndeliverableInfo(long id) {
		super(id);
	}

	public long getStopID() {
		return stopID;
	}

	public void setStopID(long stopID) {
		this.stopID = stopID;
	}

	public long getRouteTransactionID() {
		return routeTransactionID;
	}

	public void setRouteTransactionID(long routeTransactionID) {
		this.routeTransactionID = routeTransactionID;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	/**
	 * Keeps first-seen order while dropping repeats, so stops 5, 7, 5 give [5, 7]; a null list
	 * throws NullPointerException.
	 */
	public static List<Long> extractStopIdsWithWrongNewRoute(List<DTOUndeliverableInfo> infos) {
		return infos.stream().map(DTOUndeliverableInfo::getStopID).distinct().collect(Collectors.toList());
	}

	/**
	 * Same pattern over route transaction ids, so an id shared by several stops appears once.
	 */
	public static List<Long> extractRTIds(List<DTOUndeliverableInfo> infos) {
		return infos.stream().map(DTOUndeliverableInfo::getRouteTransactionID).distinct().collect(Collectors.toList());
	}

	/**
	 * @return the distinct stop numbers, comma separated, for the error message
	 */
	public static String getUndeliverableStopNbForErrorMsg(List<DTOUndeliverableInfo> infos) {
		// Stop numbers 3, 3 and 8 give "3, 8".
		return infos.stream().map(info -> String.valueOf(info.getStopNumber())).distinct().collect(Collectors.joining(", "));
	}
}
