/*
 * Groups log lines under one named process of an AbsLogProcessJob: it points up to the job and
 * holds the list of AbsLogProcessJobLine entries, which can point back here through their own part
 * field.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import java.util.ArrayList;

public class AbsLogProcessJobPart extends PersistentObject {

	private AbsLogProcessJob absLogProcessJob;
	private String processName;

	/**
	 * Null until setAllAbsLogProcessJobLines is called; the getter hands out the stored list
	 * itself, so a caller that adds to it changes this part's lines.
	 */
	private ArrayList<AbsLogProcessJobLine> allAbsLogProcessJobLines;
	public AbsLogProcessJobPart() {
		this(-1);
	}

	public AbsLogProcessJobPart(long id) {
		super(id);
	}

	public AbsLogProcessJob getAbsLogProcessJob() {
		return absLogProcessJob;
	}

	public void setAbsLogProcessJob(AbsLogProcessJob absLogProcessJob) {
		this.absLogProcessJob = absLogProcessJob;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public ArrayList<AbsLogProcessJobLine> getAllAbsLogProcessJobLines() {
		return allAbsLogProcessJobLines;
	}

	public void setAllAbsLogProcessJobLines(ArrayList<AbsLogProcessJobLine> allAbsLogProcessJobLines) {
		this.allAbsLogProcessJobLines = allAbsLogProcessJobLines;
	}

	/**
	 * Which kind of sub-process a log name is looked up for.
	 */
	public enum SubProcessLogName {
	}

	public String getProcessName() {
		return processName;
	}
}
