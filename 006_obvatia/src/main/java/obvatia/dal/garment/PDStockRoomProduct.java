package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.ra.TruckStockDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Repository;

/** The products on stock at stock room locations (STOCKQUANTITY by product size and grade). */
@Repository
public class PDStockRoomProduct implements IPersistenceDelegateBasic {

	/** The stock on the truck location of the route control (TRUCK by code and plant), per product, size and grade. */
	public List<TruckStockDTO> getTruckStockForRA(long routeControlID) throws ServerArchipelException {
		// The truck is found by code and plant of the route control. Null quantities count as 0.
		// Rows totalling 0 or less are dropped by the having clause.
		return BillingSql.list("select SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, SRG.QUALITYGRADE_ID, SQ.STOCKROOMLOCATION_ID,"
				+ " sum(coalesce(SQ.QTYUNIQUE, 0) + coalesce(SQ.QTYNONUNIQUE, 0))"
				+ " from ROUTECONTROL RC join TRUCK TR on TR.CODE = RC.TRUCKCODE and TR.PLANT_ID = RC.PLANT_ID"
				+ " join STOCKQUANTITY SQ on SQ.STOCKROOMLOCATION_ID = TR.STOCKROOMLOCATION_ID"
				+ " join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID"
				+ " join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID"
				+ " where RC.ROUTECONTROL_ID = ?"
				+ " group by SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, SRG.QUALITYGRADE_ID, SQ.STOCKROOMLOCATION_ID"
				+ " having sum(coalesce(SQ.QTYUNIQUE, 0) + coalesce(SQ.QTYNONUNIQUE, 0)) > 0", rs -> {
					TruckStockDTO dto = new TruckStockDTO();
					dto.setProduct_id(rs.getLong(1));
					dto.setSize_id(rs.getLong(2));
					dto.setQualityGrade_id(rs.getLong(3));
					dto.setStockRoomLocation_id(rs.getLong(4));
					// The summed quantity is read as an int.
					dto.setQuantity(rs.getInt(5));
					return dto;
				}, routeControlID);
	}
}
