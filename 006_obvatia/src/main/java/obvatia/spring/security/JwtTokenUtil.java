/*
 * Builds and checks HS256 JSON web tokens. The header and the claims are Base64url text without
 * padding, joined by dots, and the signature is an HMAC-SHA256 of those two parts under the secret
 * ServerMgr gives. validateToken recomputes the signature over everything before the last dot. It
 * then reads exp through claims, which decodes only the middle part.
 */
package obvatia.spring.security;

import obvatia.bl.ServerConfig;
import obvatia.bl.ServerMgr;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.stereotype.Component;

/**
 * The JSON web tokens of the REST services: signed with HMAC-SHA256 under the server's JWT secret
 * (ServerMgr.getJwtSecret), holding the user (sub), the application (app), and the times issued
 * (iat) and expiring (exp, after JwtValidityMinutes, 60 unless set).
 */
@Component
public class JwtTokenUtil {

	private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
	private static final Base64.Decoder DECODER = Base64.getUrlDecoder();
	/**
	 * Every token carries this one fixed header, encoded once.
	 */
	private static final String HEADER = ENCODER.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));

	private final ObjectMapper mapper = new ObjectMapper();
	private final ServerMgr serverMgr;

	public JwtTokenUtil(ServerMgr serverMgr) {
		this.serverMgr = serverMgr;
	}

	public String generateToken(AuthenticationRequest request) {
		// Claims hold seconds since 1970, so getExpirationDateFromToken multiplies exp by 1000 to
		// get milliseconds.
		long now = System.currentTimeMillis() / 1000;
		Map<String, Object> claims = new LinkedHashMap<>();
		claims.put("sub", request.getUsername());
		claims.put("app", request.getApplication());
		claims.put("iat", now);
		// With the default of 60 minutes, a token issued at 1000 seconds expires at 1000 + 60 * 60
		// = 4600.
		claims.put("exp", now + ServerConfig.getInt("JwtValidityMinutes", 60) * 60L);
		try {
			String unsigned = HEADER + "." + ENCODER.encodeToString(mapper.writeValueAsBytes(claims));
			return unsigned + "." + sign(unsigned);
		} catch (Exception e) {
			throw new IllegalStateException("The token could not be made", e);
		}
	}

	public String getUsernameFromToken(String token) {
		return (String) claims(token).get("sub");
	}

	public Date getExpirationDateFromToken(String token) {
		return new Date(((Number) claims(token).get("exp")).longValue() * 1000);
	}

	/**
	 * Whether the token was signed with the server's secret and has not expired.
	 */
	public boolean validateToken(String token) {
		try {
			// A token without a dot fails here. MessageDigest.isEqual takes the same time however
			// many leading bytes match.
			int last = token.lastIndexOf('.');
			if (last < 0 || !MessageDigest.isEqual(sign(token.substring(0, last)).getBytes(StandardCharsets.US_ASCII),
					token.substring(last + 1).getBytes(StandardCharsets.US_ASCII))) {
				return false;
			}
			// Expiry is read only after the signature matched, so claims of an unsigned token are
			// never used. Malformed claims throw IllegalArgumentException, which is caught below
			// and gives false.
			return getExpirationDateFromToken(token).after(new Date());
		} catch (RuntimeException | GeneralSecurityException e) {
			return false;
		}
	}

	private Map<String, Object> claims(String token) {
		// Needs exactly three dot-separated parts, and the middle one is the claims JSON.
		String[] parts = token.split("\\.");
		if (parts.length != 3) {
			throw new IllegalArgumentException("No JSON web token");
		}
		try {
			return mapper.readValue(DECODER.decode(parts[1]), new TypeReference<Map<String, Object>>() {
			});
		} catch (Exception e) {
			throw new IllegalArgumentException("No JSON web token", e);
		}
	}

	private String sign(String unsigned) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		// The secret is read for every signature, so after it changes, tokens signed under the old
		// secret no longer match.
		mac.init(new SecretKeySpec(serverMgr.getJwtSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return ENCODER.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
	}
}
