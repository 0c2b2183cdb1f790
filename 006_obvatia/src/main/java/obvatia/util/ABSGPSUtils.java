package obvatia.util;

/**
 * GPS utilities.
 */
public final class ABSGPSUtils {

	private static final double EARTH_RADIUS_M = 6_371_000.0;

	private ABSGPSUtils() {
	}

	/**
	 * The great circle distance between two positions (degrees), in the length unit of the plant:
	 * "KM" kilometres, "MI" miles, "FT" feet, "YD" yards, anything else metres.
	 */
	public static double calculateDistance(double latitude1, double longitude1, double latitude2, double longitude2, String lengthUnit) {
		double dLat = Math.toRadians(latitude2 - latitude1);
		double dLon = Math.toRadians(longitude2 - longitude1);
		// Haversine formula: a is the square of half the chord between the two points.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double metres = EARTH_RADIUS_M * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		// " km " and "Km" also give kilometres, and null gives metres.
		String unit = lengthUnit == null ? "" : lengthUnit.trim().toUpperCase();
		switch (unit) {
		case "KM":
			return metres / 1000.0;
		case "MI":
			// International mile, foot and yard, in metres.
			return metres / 1609.344;
		case "FT":
			return metres / 0.3048;
		case "YD":
			return metres / 0.9144;
		default:
			return metres;
		}
	}
}
