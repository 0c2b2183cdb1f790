/*
 * Swing table model listing plant process executions, each a PlantProcessUI with execution ID,
 * plant, description, start and end timestamps and a status code. The add, update and remove
 * methods are synchronized and also take the list's write lock, while getRowCount and getValueAt
 * take only the read lock. Change events are fired after the lock is released. Column titles and
 * status texts come from the PlantProcess_Res bundle.
 */
package obvatia.forms;

import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.table.AbstractTableModel;

public class ABSPlantProcessHistoryTableModel extends AbstractTableModel{
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("PlantProcess_Res");
	
	protected final ReentrantReadWriteLock dataArrayLock = new ReentrantReadWriteLock();
	
	private ArrayList<PlantProcessUI> arrayValues = new ArrayList<PlantProcessUI>(10);
	private HashMap<Integer,String> statuses;
	private String[] columns = {"#","Plant","Process", "Start Time"};
	
	public ABSPlantProcessHistoryTableModel(){
		// Starting at 1 keeps the "#" title; for example, columns[2] is read from key
		// titleColumnPP2.
		for (int i=1;i<columns.length;i++){
			columns[i] = res.getString("titleColumnPP"+i);
		}
		// Maps status codes to display text. Codes 7, 8 and any other unlisted code have no entry,
		// so their status text is null.
		statuses = new HashMap<Integer,String>();
		statuses.put(0, res.getString("txtWaiting_for_next_run"));
		statuses.put(1, res.getString("txtIn_progress"));
		statuses.put(2, res.getString("txtRun_successfully"));
		statuses.put(3, res.getString("txtMainProcessFailed"));
		statuses.put(4, res.getString("txtPreScript"));
		statuses.put(5, res.getString("txtPostScript"));
		statuses.put(6, res.getString("txtProcessedWithErrors"));
		statuses.put(9, res.getString("txtProcessKilled"));
	}
	
	/**
	 * add to history the execution of a new plant process
	 * 
	 * @param executionId plant process execution identifier
	 * @param plant plant for the plant process execution
	 * @param plantProcessDescription description for the plant process
	 * @param startTimestamp start execution time for the plant process
	 * @param endTimestamp end execution time for the plant process
	 * @param status Status of the plant process or its scripts
	 */
	public synchronized void addPlantProcess(long executionId, String plant, String plantProcessDescription,
			Timestamp startTimestamp,Timestamp endTimestamp, int status){
		PlantProcessUI pp = new PlantProcessUI(executionId,plant,plantProcessDescription,startTimestamp, endTimestamp, status);
		try{
			dataArrayLock.writeLock().lock();
			// New entries are appended, so a row's index is its position in the list.
			arrayValues.add(pp);
		}finally{
			dataArrayLock.writeLock().unlock();
		}
		fireTableDataChanged();
	}
	
	public synchronized void updatePlantProcess(long executionId, Timestamp endTimestamp, int status){
		try{
			dataArrayLock.writeLock().lock();
			// Linear search by executionId; only the first match is changed, and an unknown ID
			// leaves the list unchanged.
			for (int i=0;i<arrayValues.size();i++){
				PlantProcessUI pp = arrayValues.get(i);
				if(pp.getExecutionId()==executionId){
					pp.setEndTimestamp(endTimestamp);
					pp.setStatus(status);
					return;
				}
			}
		}finally{
			dataArrayLock.writeLock().unlock();
		}
		fireTableDataChanged();
	}
	

	public synchronized void removePlantProcess(long executionId){
		try{
			dataArrayLock.writeLock().lock();
			for (int i=0;i<arrayValues.size();i++){
				// Only the first entry with that ID is removed, and the rows after it shift up by
				// one index.
				if(arrayValues.get(i).getExecutionId()==executionId){
					arrayValues.remove(i);
					break;
				}
			}
		}finally{
			dataArrayLock.writeLock().unlock();
		}
		fireTableDataChanged();
	}
		

	@Override
	public int getRowCount() {
		try{
			dataArrayLock.readLock().lock();
			return arrayValues.size();
		}finally{
			dataArrayLock.readLock().unlock();
		}
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}
	
	@Override
	public String getColumnName(int columnIndex){
		return columns[columnIndex];
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		PlantProcessUI pp = null;
		try{
			dataArrayLock.readLock().lock();
			// A row index past the end, possible if the list shrank after the table read the row
			// count, yields null instead of an exception.
			if (arrayValues.size()>rowIndex) {
				pp = arrayValues.get(rowIndex);
			}
		}finally{
			dataArrayLock.readLock().unlock();
		}
		if(pp == null)
			return null;
		switch (columnIndex) {
			case 0:
				return pp.getExecutionId();
			case 1:
				return pp.getPlant();
			case 2:
				return pp.getPlantProcessDescription();
			case 3:
				return getTimestampAsString(pp.getStartTimestamp());
			case 4:
				return statuses.get(pp.getStatus());
			case 5:
				return getTimestampAsString(pp.getEndTimestamp());	
			}
		return null;
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex){
		return false;
	}
	
	private String getTimestampAsString(Timestamp t){
		// A null timestamp shows as an empty string; any other is formatted through ABSCalendar
		// and ABSDateUtils.getDateTime.
		if(t==null){
			return "";
		}
		Calendar c = ABSCalendar.getInstance();
		c.setTime(t);
		return ABSDateUtils.getDateTime(c);
	}
	
	/**
	 * Not synchronized and guarded only by the write lock. It replaces the list with a new empty
	 * one instead of clearing it, and fires the change event even when the list was already empty.
	 */
	public void removeAllProcesses(){
		try{
			dataArrayLock.writeLock().lock();
			if(arrayValues!=null&&!arrayValues.isEmpty()){
				arrayValues = new ArrayList<PlantProcessUI>(10);
			}
		}finally{
			dataArrayLock.writeLock().unlock();
		}
		fireTableDataChanged();
	}

}
