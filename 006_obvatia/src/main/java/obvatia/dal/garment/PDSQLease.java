package obvatia.dal.garment;

import obvatia.bl.garment.SQLease;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSQLease extends PersistenceDelegate<SQLease> {
}
