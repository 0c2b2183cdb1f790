package obvatia.spring.security;

import obvatia.bl.ServerConfig;
import obvatia.bl.session.RefreshToken;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import org.springframework.stereotype.Service;

/**
 * The refresh tokens of the REST clients, kept in REFRESHTOKEN in the transaction of the caller.
 * A token is valid for RefreshTokenValidityMinutes (1440 unless set); renewing replaces it by a
 * new one.
 */
@Service
public class RefreshTokenService {

	private final SecureRandom random = new SecureRandom();

	public RefreshToken generateRefreshToken(long systemUserID, String application) throws ServerArchipelException {
		// 32 random bytes give a 43 character URL-safe Base64 value without padding.
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		RefreshToken token = new RefreshToken(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes), systemUserID, application,
				System.currentTimeMillis() + ServerConfig.getInt("RefreshTokenValidityMinutes", 1440) * 60_000L);
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"insert into REFRESHTOKEN (VALUE, SYSTEMUSER_ID, APPLICATION, EXPIRYTIME) values (?, ?, ?, ?)");
			stmt.setString(1, token.getValue());
			stmt.setLong(2, systemUserID);
			stmt.setString(3, application);
			stmt.setLong(4, token.getExpiryTime());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return token;
	}

	/**
	 * A new token for the valid token of the system user; null when the token is unknown,
	 * expired or of another user.
	 */
	public RefreshToken renewRefreshToken(String refreshTokenValue, String systemUserName, String application) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long systemUserID;
		String tokenApplication;
		try {
			stmt = Transaction.getConnection().prepareStatement("select R.SYSTEMUSER_ID, R.APPLICATION from REFRESHTOKEN R, SYSTEMUSER S "
					+ "where R.VALUE = ? and R.EXPIRYTIME > ? and S.SYSTEMUSER_ID = R.SYSTEMUSER_ID and S.USERNAME = ?");
			stmt.setString(1, refreshTokenValue);
			// Expired tokens are not found here, even before cleanup removes their rows.
			stmt.setLong(2, System.currentTimeMillis());
			stmt.setString(3, systemUserName);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			systemUserID = rs.getLong(1);
			tokenApplication = rs.getString(2);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The old token is removed before the new one is made, both in the caller's transaction,
		// so a token serves for one renewal only.
		removeRefreshToken(refreshTokenValue);
		// The application stored with the token wins over the one the client sends.
		return generateRefreshToken(systemUserID, tokenApplication != null ? tokenApplication : application);
	}

	/**
	 * @return whether the token was known
	 */
	public boolean removeRefreshToken(String refreshTokenValue) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("delete from REFRESHTOKEN where VALUE = ?");
			stmt.setString(1, refreshTokenValue);
			// False when no row matched, for example for a token already renewed or removed, or a
			// null value.
			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Removes the tokens expired before the time (milliseconds since 1970).
	 * @return how many were removed
	 */
	public int cleanUpExpiredRefreshTokens(long expiryTime) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Strictly before: a token expiring exactly at the given time is kept.
			stmt = Transaction.getConnection().prepareStatement("delete from REFRESHTOKEN where EXPIRYTIME < ?");
			stmt.setLong(1, expiryTime);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}
}
