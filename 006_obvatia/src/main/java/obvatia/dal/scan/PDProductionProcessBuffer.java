package obvatia.dal.scan;

import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductionProcessBuffer extends PersistenceDelegate<ProductionProcessBuffer> {

	@Override
	public void loadInfo(PreparedStatement stmt, ProductionProcessBuffer obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, ProductionProcessBuffer obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, ProductionProcessBuffer obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
