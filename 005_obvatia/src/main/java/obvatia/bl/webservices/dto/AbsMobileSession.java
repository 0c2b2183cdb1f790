package obvatia.bl.webservices.dto;

/**
 * The credentials a mobile app sends in its session header (JSON).
 */
public record AbsMobileSession(String systemUser, String password) {
}
