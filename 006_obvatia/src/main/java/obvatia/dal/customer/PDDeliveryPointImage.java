/*
 * Persists delivery point images and serves them to route devices as DTOs. Single rows go through
 * the inherited PersistenceDelegate flow: values are bound with BillingSql.bind in TABLE_FIELDS
 * order, and references are read back with PDRowSupport. The route queries combine DTO_FIELDS with
 * OF_ROUTE_CONTROL, and readDTO maps those five columns by position, so the three must change
 * together.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointImage;
import obvatia.bl.plant.Employee;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.ra.DeliveryPointImageDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The pictures drivers take of delivery points (where to deliver, the door, the storage room).
 */
@Repository
public class PDDeliveryPointImage extends PersistenceDelegate<DeliveryPointImage> {

	/**
	 * These columns are read by readDTO at positions 1 to 5, in this order.
	 */
	private static final String DTO_FIELDS = "I.DELIVERYPOINTIMAGE_ID, I.DELIVERYPOINT_ID, I.IMAGENAME, I.DESCRIPTION, I.IMAGE";
	/**
	 * Restricts the rows to active images whose delivery point has a stop on the route control,
	 * which is bound as the only parameter.
	 */
	private static final String OF_ROUTE_CONTROL = " from DELIVERYPOINTIMAGE I where I.ACTIVE = 'Y'"
			+ " and I.DELIVERYPOINT_ID in (select S.DELIVERYPOINT_ID from STOP S where S.ROUTECONTROL_ID = ?)";

	public PDDeliveryPointImage() {
		TABLE_FIELDS = "DELIVERYPOINTIMAGE_ID, DELIVERYPOINT_ID, IMAGENAME, DESCRIPTION, IMAGE, IMAGESIZE, ACTIVE, EMPLOYEE_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into DELIVERYPOINTIMAGE (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		LOAD = "select " + TABLE_FIELDS + " from DELIVERYPOINTIMAGE where DELIVERYPOINTIMAGE_ID = ?";
		STORE = "update DELIVERYPOINTIMAGE set DELIVERYPOINT_ID = ?, IMAGENAME = ?, DESCRIPTION = ?, IMAGE = ?, IMAGESIZE = ?, ACTIVE = ?,"
				+ " EMPLOYEE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYPOINTIMAGE_ID = ?";
		REMOVE = "delete from DELIVERYPOINTIMAGE where DELIVERYPOINTIMAGE_ID = ?";
		TABLENAME = "DELIVERYPOINTIMAGE";
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryPointImage obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "DELIVERYPOINTIMAGE"));
		// Ten values in TABLE_FIELDS order, matching getParams(10); a missing image is stored with
		// null data and size 0.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getDeliveryPoint()), obj.getImageName(), obj.getDescription(),
				obj.getImage() == null ? null : obj.getImage().getInternalImageData(), obj.getImage() == null ? 0 : obj.getImage().getInternalImageSize(),
				obj.isActive(), PDRowSupport.id(obj.getEmployee()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryPointImage obj, long sysUserID) throws Exception {
		// The id moves to the end for STORE's where clause, after the nine set values.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getDeliveryPoint()), obj.getImageName(), obj.getDescription(),
				obj.getImage() == null ? null : obj.getImage().getInternalImageData(), obj.getImage() == null ? 0 : obj.getImage().getInternalImageSize(),
				obj.isActive(), PDRowSupport.id(obj.getEmployee()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryPointImage obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id obj already has, so reading starts at 2 and ends with the
			// timestamp in column 10, which needs no further increment.
			int idx = 2;
			obj.setDeliveryPoint(PDRowSupport.ref(rs, idx++, DeliveryPoint::new));
			obj.setImageName(rs.getString(idx++));
			obj.setDescription(rs.getString(idx++));
			// An InternalImage is set even when the IMAGE column is NULL; its data is then null,
			// and getInt gives a size of 0.
			InternalImage image = new InternalImage();
			image.setInternalImageData(rs.getBytes(idx++));
			image.setInternalImageSize(rs.getInt(idx++));
			obj.setImage(image);
			obj.setActive("Y".equals(rs.getString(idx++)));
			obj.setEmployee(PDRowSupport.ref(rs, idx++, Employee::new));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx));
		}
	}

	private static DeliveryPointImageDTO readDTO(ResultSet rs) throws SQLException {
		DeliveryPointImageDTO dto = new DeliveryPointImageDTO();
		dto.setDeliveryPointImage_ID(rs.getLong(1));
		dto.setDeliveryPoint_ID(rs.getLong(2));
		dto.setImageName(rs.getString(3));
		dto.setDescription(rs.getString(4));
		dto.setImage(rs.getBytes(5));
		return dto;
	}

	/**
	 * The active pictures of the delivery points of the stops of the route control.
	 */
	public List<DeliveryPointImageDTO> getAllDeliveryPointsImagesForRA(long routeControlID) throws ServerArchipelException {
		return BillingSql.list("select " + DTO_FIELDS + OF_ROUTE_CONTROL, PDDeliveryPointImage::readDTO, routeControlID);
	}

	/**
	 * As getAllDeliveryPointsImagesForRA, without the pictures the device already has.
	 */
	public List<DeliveryPointImageDTO> getDeliveryPointImagesForSync(List<Long> currentDeliveryPointImageIDs, long routeControlID) throws ServerArchipelException {
		// A null or empty list of known ids leaves every image of the route control to be sent.
		List<DeliveryPointImageDTO> images = getAllDeliveryPointsImagesForRA(routeControlID);
		if (currentDeliveryPointImageIDs != null && !currentDeliveryPointImageIDs.isEmpty()) {
			// Example: route images 5, 6 and 7 with device ids [6] leave 5 and 7.
			images.removeIf(image -> currentDeliveryPointImageIDs.contains(image.getDeliveryPointImage_ID()));
		}
		return new ArrayList<>(images);
	}

	public void deleteDeliveryPointImageByNameAndDeliveryPointID(String imageName, long deliveryPointID) throws ServerArchipelException {
		// Deletes every image with that name at the point, which may be more than one row.
		BillingSql.update("delete from DELIVERYPOINTIMAGE where IMAGENAME = ? and DELIVERYPOINT_ID = ?", imageName, deliveryPointID);
	}
}
