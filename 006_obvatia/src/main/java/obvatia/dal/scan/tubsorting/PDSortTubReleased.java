package obvatia.dal.scan.tubsorting;

import obvatia.bl.scan.tubsorting.SortTub;
import obvatia.bl.scan.tubsorting.SortTubReleasedDetailsDTO;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Releases of sort tubs (table SORTTUBRELEASED: the tub, its number and workstation, release
 * time, number and weight of the items, remark).
 */
@Repository
public class PDSortTubReleased implements IPersistenceDelegateBasic {

	/**
	 * The DTO carries the ID that was asked for, not one read from the row.
	 */
	public SortTubReleasedDetailsDTO loadSortTubReleasedDetails(long sortTubReleasedID) throws ServerArchipelException {
		return BillingSql.first("select TUBNUMBER, RELEASETIMESTAMP, NUMBEROFITEMS, WEIGHT, REMARK from SORTTUBRELEASED where SORTTUBRELEASED_ID = ?", rs -> {
			SortTubReleasedDetailsDTO dto = new SortTubReleasedDetailsDTO(sortTubReleasedID);
			dto.setTubNumber(rs.getInt(1));
			dto.setReleaseDate(rs.getTimestamp(2));
			dto.setNumberOfItems(rs.getInt(3));
			dto.setWeight(rs.getDouble(4));
			dto.setRemark(rs.getString(5));
			return dto;
		}, sortTubReleasedID);
	}

	/** Per tub number of the workstation not in the list, its latest release (the release's ID, tub number and weight). */
	public List<SortTub> getLatestInfoForTubsNotIn(List<Integer> tubNumbersToExclude, long workstationID) throws ServerArchipelException {
		// A null list excludes no tub, the same as an empty one.
		List<Integer> excluded = tubNumbersToExclude != null ? tubNumbersToExclude : new ArrayList<>();
		// The "not in" part is added only for a non-empty list, because "in ()" is not valid SQL.
		// The subquery keeps, per tub number, only the rows with the latest release time, so two
		// releases with the same latest time both come back.
		return BillingSql.list("select R.SORTTUBRELEASED_ID, R.TUBNUMBER, R.WEIGHT from SORTTUBRELEASED R where R.WORKSTATION_ID = ?"
				+ (excluded.isEmpty() ? "" : " and R.TUBNUMBER not in (" + BillingSql.marks(excluded) + ")")
				+ " and R.RELEASETIMESTAMP = (select max(R2.RELEASETIMESTAMP) from SORTTUBRELEASED R2 where R2.WORKSTATION_ID = R.WORKSTATION_ID and R2.TUBNUMBER = R.TUBNUMBER)"
				+ " order by R.TUBNUMBER", rs -> {
					SortTub tub = new SortTub(rs.getLong(1));
					tub.setTubNumber(rs.getInt(2));
					tub.setWeight(rs.getDouble(3));
					return tub;
				}, BillingSql.params(excluded, workstationID));
	}
}
