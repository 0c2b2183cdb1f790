package obvatia.dal.scan;

import obvatia.bl.scan.TreatmentScan;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDTreatmentScan extends PersistenceDelegate<TreatmentScan> {

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentScan obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, TreatmentScan obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentScan obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
