/*
 * Maps SOUNDCONFIGURATION rows, each a sound file with a volume, to SoundConfiguration objects.
 * create and store bind values in the column order of the SQL strings set in the constructor, and
 * loadInfo reads the row back through readDataIntoObject. Writes stamp the row with the given
 * system user and the current time.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.SoundConfiguration;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDSoundConfiguration extends PersistenceDelegate<SoundConfiguration> {

	public PDSoundConfiguration() {
		TABLE_FIELDS = "SOUNDCONFIGURATION_ID, SOUNDFILE, VOLUME, SYSTEMUSER_ID, TIMESTAMP";
		// getParams(5) has to match the five columns of TABLE_FIELDS.
		CREATE = "insert into SOUNDCONFIGURATION (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SOUNDCONFIGURATION where SOUNDCONFIGURATION_ID = ?";
		STORE = "update SOUNDCONFIGURATION set SOUNDFILE = ?, VOLUME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOUNDCONFIGURATION_ID = ?";
		REMOVE = "delete from SOUNDCONFIGURATION where SOUNDCONFIGURATION_ID = ?";
		TABLENAME = "SOUNDCONFIGURATION";
	}

	@Override
	public long create(PreparedStatement stmt, SoundConfiguration obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "SOUNDCONFIGURATION"));
		BillingSql.bind(stmt, obj.getID(), obj.getSoundFile(), obj.getVolume(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SoundConfiguration obj, long sysUserID) throws Exception {
		// The order follows STORE: sound file, volume, user, time, then the ID for the where
		// clause.
		BillingSql.bind(stmt, obj.getSoundFile(), obj.getVolume(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means the ID has no row, and this is raised as an SQLException with
		// code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoundConfiguration obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SoundConfiguration obj, int idx) throws SQLException {
		// Returns idx advanced past the five columns, which is 6 when started at 1.
		obj.setID(rs.getLong(idx++));
		obj.setSoundFile(rs.getString(idx++));
		obj.setVolume(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
