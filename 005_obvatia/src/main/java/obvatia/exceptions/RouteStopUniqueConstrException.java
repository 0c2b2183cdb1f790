package obvatia.exceptions;

import obvatia.bl.delivery.RouteStop;

/**
 * Thrown when a route stop breaks the unique stop number of its route; carries the stop.
 */
public class RouteStopUniqueConstrException extends UniqueConstrainedException {

	private final RouteStop routeStop;

	public RouteStopUniqueConstrException(String message, String originalMessage, RouteStop routeStop) {
		super(message, originalMessage);
		// The stop is stored as passed, possibly null, so the caller can tell which stop broke the
		// constraint.
		this.routeStop = routeStop;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}
}
