package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.session.ServerSessionMgr;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.function.LongFunction;

/**
 * Column values shared by the garment, product, PWB and ORS data-layer classes: references are
 * stored as the referenced object's ID (NULL when there is none) and read back as an object holding
 * only that ID.
 */
public final class PDRowSupport {

	private PDRowSupport() {
	}

	/** @return the object's ID, or null when there is no object or it was never stored */
	public static Long id(PersistentObject po) {
		// An ID of 0 or below is treated as never stored and bound as NULL. For example, -1 gives
		// null.
		return po == null || po.getID() <= 0 ? null : po.getID();
	}

	/** @return the system user of the current session, who is recorded as the changer of rows */
	public static long sysUserID() {
		return ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
	}

	/** @return the business unit the current session works for */
	public static long currentBusinessUnitID() {
		return ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID();
	}

	public static Timestamp now() {
		// This is the server's local wall-clock time, with no time zone.
		return Timestamp.valueOf(LocalDateTime.now());
	}

	/** @return a new object with the ID of the column, or null when the column is NULL */
	public static <T> T ref(ResultSet rs, int idx, LongFunction<T> constructor) throws SQLException {
		long value = rs.getLong(idx);
		// getLong returns 0 for NULL, so wasNull is what keeps an absent reference apart from an
		// ID of 0.
		return rs.wasNull() ? null : constructor.apply(value);
	}
}
