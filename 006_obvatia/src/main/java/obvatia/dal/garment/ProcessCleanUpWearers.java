package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled clean-up of wearers: the wearers of the plant inactive for longer than the months of the
 * plant setting CLEANUPWEARERSMONTHS and without garments any more are removed in the database. A
 * setting of 0 or less keeps all wearers.
 */
@Service
@Scope("prototype")
public class ProcessCleanUpWearers {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Per-run state. With prototype scope each instance holds its own plant, and initialize must
	 * be called before run.
	 */
	private PlantProcess plantProcess;

	public void initialize(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	public void run() throws ServerArchipelException {
		int months = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess.getPlant(), "CLEANUPWEARERSMONTHS");
		if (months <= 0) {
			return;
		}
		try (CallableStatement stmt = Transaction.getConnection().prepareCall("{call PACK_WEARER.CLEANUPWEARERS(?, ?, ?)}")) {
			stmt.setLong(1, plantProcess.getPlant().getID());
			// The cut-off is today less the setting's months. minusMonths clamps the day, so the
			// 31st less one month gives the last day of a shorter month.
			stmt.setDate(2, Date.valueOf(LocalDate.now().minusMonths(months)));
			stmt.registerOutParameter(3, Types.INTEGER);
			stmt.execute();
			// The third parameter returns a count that is only logged.
			ExceptionHandlerServer.addToLogOnly("Wearers cleaned up for plant " + plantProcess.getPlant().getID() + ": " + stmt.getInt(3));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}
}
