package obvatia.dal.ors;

import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The counted (not unique) contents of cleanroom batches (CLEANROOMBATCHCOUNTCONTENT).
 */
@Repository
public class CleanroomBatchCountContentPDHelper implements IPersistenceDelegateBasic {

	/**
	 * The count contents of the product for the distribution point's customer in batches that are
	 * not completed yet.
	 */
	public List<CleanroomBatchCountContent> getCleanroomBatchForProduct(long productID, long distributionPointID) throws ServerArchipelException {
		// The distribution point is reached through the departments of the count content's
		// customer. Status below STATUS_COMPLETED excludes completed batches as well as any status
		// numbered higher.
		return BillingSql.list("select CC.CLEANROOMBATCHCOUNTCONTENT_ID from CLEANROOMBATCHCOUNTCONTENT CC"
				+ " join CLEANROOMBATCH CRB on CRB.CLEANROOMBATCH_ID = CC.CLEANROOMBATCH_ID"
				+ " join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = CC.PRODUCTLISTPERCUSTOMER_ID"
				+ " join DEPARTMENT D on D.CUSTOMER_ID = CC.CUSTOMER_ID"
				+ " join DISTRIBUTIONPOINT DP on DP.DEPARTMENT_ID = D.DEPARTMENT_ID"
				+ " where PLPC.PRODUCT_ID = ? and DP.DISTRIBUTIONPOINT_ID = ? and CRB.BATCHSTATUS < ? order by CC.CLEANROOMBATCHCOUNTCONTENT_ID",
				rs -> new CleanroomBatchCountContent(rs.getLong(1)), productID, distributionPointID, PDCleanroomBatch.STATUS_COMPLETED);
	}
}
