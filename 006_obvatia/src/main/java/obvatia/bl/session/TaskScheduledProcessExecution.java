/*
 * Decides whether a scheduled plant process should run now and then runs it. doRun works inside a
 * nested session. For timer-driven or load-balanced calls it applies calendar filters: date, day
 * of week and daylight-saving fall-back. A master app server hands the process to its load
 * balancer. Any other caller runs it through runProcess, which wraps the work in the shared
 * TransactionHolderForProcess and reports failure and completion to LoadBalancerMgr. killExecution
 * aborts whatever that holder is running.
 */
package obvatia.bl.session;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.Calendar;
import java.util.Date;

public class TaskScheduledProcessExecution {

	private String reference;
	private String comment; 
	private ServerLoadBalancer serverLoadBalancer = Main.getBean(ServerLoadBalancer.class);
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr = Main.getBean(SystemSettingsAndModulesMgr.class);
	
	/**
	 * Shared by runProcess and killExecution: aborting this holder stops the transaction that
	 * runProcess started through it.
	 */
	private TransactionHolderForProcess transactionProcessHolder;
	
	public TaskScheduledProcessExecution() {
		transactionProcessHolder = Main.getBean(TransactionHolderForProcess.class);
	}
	
	/**
	 * Applies the schedule filters, then either delegates to a master load balancer or runs
	 * locally. Failures are logged and rethrown, and the nested session is always ended if it was
	 * opened.
	 */
	public void doRun(Session session, PlantProcess plantprocess, ILoadBalancerSlave loadBalancer, boolean rescheduleProcess) throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");  
		
		String processDescription = null;
		int debugLevel = 0;
		
		// Set only after startNestedSession succeeds, so the finally block never ends a session
		// this call did not open.
		boolean nestedSessionStarted = false;
		try {
			ServerSessionMgr.startNestedSession(session);
			nestedSessionStarted = true;
			debugLevel = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "DEBUG_LEVEL");
			if (debugLevel > 0) {
				processDescription = " " + plantprocess.toString();
			} else {
				processDescription = " " + plantprocess.smallInfo();
			}
			
			// A direct call with no load balancer and no rescheduling skips every calendar check
			// and goes straight to execution.
			if (loadBalancer != null || rescheduleProcess) { 
				
				Date scheduledDate = new Date(plantprocess.getScheduledDateTime().getTime());	
				// For frequencies above 25 the run continues only if today is the scheduled date
				// or the day after it. For example, when scheduled for the 10th, runs on the 10th
				// or 11th go ahead, while a run on the 12th is logged and dropped.
				if (plantprocess.getFrequency() > 25) {
					Date now = ABSCalendar.getInstance().getTime();
					if (ABSDateUtils.compareSQLDates(scheduledDate, now) != 0 && 
							          	ABSDateUtils.compareSQLDates(getDatePlusDays(scheduledDate, 1), now) != 0) {
						ExceptionHandlerServer.addToLog("This is not the scheduled date of the process! scheduled/now " + 
								                                                           scheduledDate + "  " + now + "  " + processDescription);
						return; //scheduled neither today nor yesterday
					}
				}	
				//frequencies 21-25 are skipped on certain days of the week
				if (plantprocess.getFrequency() >= 21 && plantprocess.getFrequency() <= 25) {
					boolean shouldNotRun = false;
					Calendar cal = ABSCalendar.getInstance();
					int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
					// Days skipped: 21 skips Monday, 22 Sunday, 23 Saturday, 24 Monday and Sunday,
					// 25 Saturday and Sunday. The day tested is the current day, not the scheduled
					// one.
					switch (plantprocess.getFrequency()) {
					case 21:
						shouldNotRun = (dayOfWeek == Calendar.MONDAY);
						
						break;
					case 22:
						shouldNotRun = (dayOfWeek == Calendar.SUNDAY);
						break;
					
					case 23:
						shouldNotRun = (dayOfWeek == Calendar.SATURDAY);
						
						break;
					case 24:
						shouldNotRun = (dayOfWeek == Calendar.MONDAY || dayOfWeek == Calendar.SUNDAY);
						
						break;
					case 25:
						shouldNotRun = (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY);
						
						break;
					}
					
					if (shouldNotRun) {
						ExceptionHandlerServer.addToLog("In this day of week this process should not run! scheduled/now " + scheduledDate + 
								                                                           "  " + cal.getTime() + "  frequency/dayOfWeek " + plantprocess.getFrequency() + 
								                                                           "/" + dayOfWeek + "  " + processDescription);
						return; //not run in this day of week
					}	
				}	
				
				// Frequencies of 20 and above are dropped when the scheduled time falls in the
				// repeated hour of a backward clock change.
				if (plantprocess.getFrequency() >= 20) {
					if (isDayLightTransition(scheduledDate)) {
						ExceptionHandlerServer.addToLog("Because the process started in Daylight savings transition it will run next hour (after time changes): " + 
												scheduledDate + "  " + processDescription);
						return;
					}
				}
				
			}
			
			// A master app server does not run the process itself. It passes it to startProcess
			// and returns, and frequencies above 37 get a makeCopy instead of the shared object.
			if (loadBalancer instanceof IMasterAppServer) {
				PlantProcess ppToBeRun = (plantprocess.getFrequency() > 37) ? 
						       (PlantProcess)plantprocess.makeCopy(): plantprocess;
					
				loadBalancer.startProcess(Timestamp.valueOf(LocalDateTime.now()), ppToBeRun, false);
				return;
			}
			
			//if the timer fired in a different minute than the scheduled one, a resync is requested
			long timeNow = (Math.floorDiv(System.currentTimeMillis(), 60*1000));
		    long timeScheduled = (Math.floorDiv(plantprocess.getScheduledDateTime().getTime(), 60*1000));
		    
		    if (rescheduleProcess && ABSNumberUtils.compareLongs(timeNow, timeScheduled) != 0) {
		    	serverLoadBalancer.setResyncNeeded(true, plantprocess.getID());
		    }
			
			//here we run the process
		    ExceptionHandlerServer.addToLog(LocalDateTime.now() + " start " + (rescheduleProcess ? "on timer": "now") + " schedule process " + processDescription);
			// reference and comment are this instance's fields, not parameters of doRun.
			runProcess(plantprocess, rescheduleProcess, reference, comment);
			
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLog(LocalDateTime.now() + " " + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			ExceptionHandlerServer.addToLog(res.getString("msgFail_to_execute_process") + " " +
					plantprocess.getProcess().getDescription() + "\n" + processDescription);
			throw ex;
		} finally {
			// The nested try ensures endNestedSession still runs even if the end-of-run logging
			// throws.
			try {
				if (loadBalancer == null) {
					ExceptionHandlerServer.addToLog(LocalDateTime.now() + " end schedule process" + processDescription + ". Next scheduled date is " + plantprocess.getScheduledDateTime());
					ExceptionHandlerServer.addToLog("");
				}
			} finally {
				if (nestedSessionStarted) 
					ServerSessionMgr.endNestedSession();
			}
		}
	}
	
	/**
	 * Runs the process through the transaction holder and never rethrows its failure. The
	 * exception goes to LoadBalancerMgr.onProcessException, and onProcessExecFinally is called in
	 * every case before the nested session ends.
	 */
	public void runProcess(PersistentObject obj, boolean rescheduleProcess, String reference, String comment) throws Exception {
		long absLogProcessJob_id = -1; 
		PlantProcess plantprocess = (PlantProcess)obj;
		boolean nestedSessionStarted = false;
		try {
			
			// Timer runs execute under a dummy session built from the current session and nested
			// on top of it.
			if(rescheduleProcess) {
				Session dummySession = (Main.getBean(ServerSessionMgr.class)).createNewDummySessionFromSession(ServerSessionMgr.getCurrentSession());
				ServerSessionMgr.startNestedSession(dummySession);
				nestedSessionStarted = true;
			}
			
			// Stays -1 when runProcessWithinTrans throws, and that -1 is what onProcessExecFinally
			// then receives.
			absLogProcessJob_id = transactionProcessHolder.runProcessWithinTrans(plantprocess, rescheduleProcess, reference, comment);
		  } catch (Exception e) {
			Main.getBean(LoadBalancerMgr.class).onProcessException(plantprocess, rescheduleProcess);
			// Returning here makes a failed run look like a normal return to doRun.
			return; 
		  } finally {
			Main.getBean(LoadBalancerMgr.class).onProcessExecFinally(absLogProcessJob_id); 
			if (nestedSessionStarted) 
				ServerSessionMgr.endNestedSession();  
		  }

	}
	
	public void killExecution() {
		if (transactionProcessHolder != null) {
			transactionProcessHolder.abortTransaction();
		}	
	}

	/**
	 * Adds days by writing the DATE field past its range and relying on the calendar to normalise
	 * it. For example, the 31st plus 1 becomes the 1st of the next month when the calendar is
	 * lenient.
	 */
	private static Date getDatePlusDays(Date dt, int noOfDays) {
		Calendar cal = ABSCalendar.getInstance();
		cal.setTime(dt);
		cal.set(Calendar.DATE, cal.get(Calendar.DATE) + noOfDays);
		return cal.getTime();
	}
	
	/**
	 * True only when the scheduled time lies in the hour repeated by the system zone's next
	 * backward daylight-saving shift.
	 */
	public boolean isDayLightTransition(Date scheduledDate) {
		Calendar scheduled = ABSCalendar.getInstance();
		scheduled.setTime(scheduledDate);			
		final int BACKWARD = -1;
		ZoneRules z = ZoneId.systemDefault().getRules();
		Instant timestamp = Instant.now();
		z.nextTransition(timestamp);
		// Only the first transition after the current instant is looked at. In a zone with no
		// future transition the result is false.
		ZoneOffsetTransition off = z.nextTransition(timestamp);
		if (off == null) {
			return false;
		}	
		LocalDateTime dateBefore = off.getDateTimeBefore();
		// The +1 is needed because Calendar months are zero-based. For a 03:00 to 02:00 fall-back,
		// a run scheduled at 02:xx on that date, while still in daylight time, matches.
		if (dateBefore.getYear() == scheduled.get(Calendar.YEAR) && dateBefore.getMonthValue() == scheduled.get(Calendar.MONTH) + 1 && dateBefore.getDayOfMonth() == scheduled.get(Calendar.DAY_OF_MONTH) &&
			z.isDaylightSavings(scheduled.toInstant()) && off.getDuration().toHours() == BACKWARD &&
			scheduled.get(Calendar.HOUR_OF_DAY) == off.getDateTimeAfter().getHour()) {
			return true;
		}
		return false;
		
	}
	
}
