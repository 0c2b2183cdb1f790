package obvatia.dal.uhf;

import obvatia.bl.uhf.UhfReaderModel;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * Reader models (UHFREADERMODEL) of the reader brands (UHFREADERBRAND), found by brand and model
 * number.
 */
@Repository
public class PDUhfReaderModel implements IPersistenceDelegateBasic {

	private static final String FIND = "select URM.UHFREADERMODEL_ID from UHFREADERMODEL URM"
			+ " join UHFREADERBRAND URB on URB.UHFREADERBRAND_ID = URM.UHFREADERBRAND_ID"
			+ " where URB.BRANDNUMBER = ? and URM.MODELNUMBER = ?";

	/**
	 * The model of the brand, or null when it does not exist and createIfNotExists is false; when
	 * true a missing brand and model are created, named after their numbers.
	 */
	public UhfReaderModel getUniqueUhfReaderModel(long brandNumber, long modelNumber, boolean createIfNotExists) throws ServerArchipelException {
		// An ID of zero or less is taken as no matching model.
		long id = BillingSql.longValue(FIND, brandNumber, modelNumber);
		if (id > 0) {
			return new UhfReaderModel(id);
		}
		if (!createIfNotExists) {
			return null;
		}
		// The brand and model rows created together share one timestamp.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		// The brand is looked up on its own, so an existing brand is reused when only the model is
		// missing.
		long brandID = BillingSql.longValue("select UHFREADERBRAND_ID from UHFREADERBRAND where BRANDNUMBER = ?", brandNumber);
		if (brandID <= 0) {
			// New IDs come from database sequences here, not from getTableNextID.
			brandID = BillingSql.longValue("select SEQ_UHFREADERBRAND.nextval from DUAL");
			// The name is the number as text: brand 12 is named "12".
			BillingSql.update("insert into UHFREADERBRAND (UHFREADERBRAND_ID, BRANDNUMBER, NAME, TIMESTAMP) values (?, ?, ?, ?)",
					brandID, brandNumber, String.valueOf(brandNumber), now);
		}
		id = BillingSql.longValue("select SEQ_UHFREADERMODEL.nextval from DUAL");
		// A model row is inserted only after the lookup found none for this brand and number.
		BillingSql.update("insert into UHFREADERMODEL (UHFREADERMODEL_ID, UHFREADERBRAND_ID, MODELNUMBER, NAME, TIMESTAMP) values (?, ?, ?, ?, ?)",
				id, brandID, modelNumber, String.valueOf(modelNumber), now);
		return new UhfReaderModel(id);
	}
}
