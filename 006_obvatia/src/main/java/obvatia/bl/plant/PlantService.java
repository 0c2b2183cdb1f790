package obvatia.bl.plant;

import obvatia.bl.GenericService;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.exceptions.ServerArchipelException;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Service;

/**
 * Plant logic: the plant departments, the time zone difference of a plant, and the locks that
 * keep the numbers a business unit draws from one of its sequences in order while a run uses
 * them.
 */
@Service
public class PlantService extends GenericService {

	/**
	 * One lock per sequence and business unit code, made on first use and never removed. The locks
	 * hold only within this server's JVM.
	 */
	private static final Map<String, ReentrantLock> SEQUENCE_LOCKS = new ConcurrentHashMap<>();

	private PDPlant pdPlant;
	private PDPlantDepartment pdPlantDepartment;

	/**
	 * Waits until no other run of this server uses the sequence of the business unit, then holds
	 * it for the current thread.
	 */
	public static void lockBUSequence(BusinessUnit businessUnit, String sequenceName) {
		// Blocks without a timeout. A thread may lock again, and each lock needs its own unlock.
		SEQUENCE_LOCKS.computeIfAbsent(key(businessUnit, sequenceName), k -> new ReentrantLock()).lock();
	}

	/**
	 * Frees the sequence of the business unit when the current thread holds it.
	 */
	public static void unlockBUSequence(BusinessUnit businessUnit, String sequenceName) {
		ReentrantLock lock = SEQUENCE_LOCKS.get(key(businessUnit, sequenceName));
		// An unlock from a thread not holding the lock is ignored rather than throwing. Each call
		// releases one hold.
		if (lock != null && lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	private static String key(BusinessUnit businessUnit, String sequenceName) {
		// Sequence "INV" and unit code "BE" give "INV_BE".
		return sequenceName + "_" + businessUnit.getCode();
	}

	public List<PlantDepartment> getAllPlantDepartments(long plantID) throws ServerArchipelException {
		return pdPlantDepartment.loadAll(plantID);
	}

	/**
	 * Stores the difference in hours between the plant's time zone and the server's.
	 */
	public void updatePlant(Plant plant) throws ServerArchipelException {
		pdPlant.loadInfo(plant);
		int hours = 0;
		if (plant.getTimezone() != null && !plant.getTimezone().isEmpty()) {
			Instant now = Instant.now();
			// Offsets are taken at the current instant, so daylight saving in force now is
			// included. An unknown zone ID makes ZoneId.of throw before anything is stored.
			int plantOffset = ZoneId.of(plant.getTimezone()).getRules().getOffset(now).getTotalSeconds();
			int serverOffset = ZoneId.systemDefault().getRules().getOffset(now).getTotalSeconds();
			// Integer division drops part hours: plant +5:30 against server +1:00 gives 4, not
			// 4.5.
			hours = (plantOffset - serverOffset) / 3600;
		}
		plant.setTimezoneHrsDiff(hours);
		pdPlant.storeInfo(plant);
	}
}
