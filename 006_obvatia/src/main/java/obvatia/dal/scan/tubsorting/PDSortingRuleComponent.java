package obvatia.dal.scan.tubsorting;

import obvatia.bl.scan.tubsorting.SortingRuleComponent;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDSortingRuleComponent extends PersistenceDelegate<SortingRuleComponent> {

	@Override
	public void loadInfo(PreparedStatement stmt, SortingRuleComponent obj) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long create(PreparedStatement stmt, SortingRuleComponent obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void store(PreparedStatement stmt, SortingRuleComponent obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException();
	}
}
