/*
 * Persistent, described dialog record: a code, a set of boolean switches, a demo end date, an int
 * dialog type and a ReportServerCluster. Apart from getDescription every member is a plain
 * accessor without checks, and the flags and the demo end date are stored independently, so
 * nothing here ties isDemo to the date. getDescription reads the descriptions kept by
 * PersistentObjectDesc and matches their language code against the given one, ignoring case.
 */
package obvatia.bl.applicationaccess;

import java.util.Date;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

public class Dialogs extends PersistentObjectDesc {

	private String code;
	private boolean flexFields;
	private ReportServerCluster reportServerCluster;
	private boolean demo;
	private Date demoEndDate;
	private boolean active;
	private boolean dialogOnly;
	private boolean gridOnly;
	private boolean confPrintPreview;
	private boolean containerScan;
	private boolean orPackScan;
	private boolean garmentScan;
	private boolean residentialItemScan;
	private boolean singleTask;
	/**
	 * Bare int; no values for it are defined in this class.
	 */
	private int dialogType;

	public Dialogs() {
		this(-1);
	}

	public Dialogs(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isFlexFields() {
		return flexFields;
	}

	public ReportServerCluster getReportServerCluster() {
		return reportServerCluster;
	}

	public void setReportServerCluster(ReportServerCluster reportServerCluster) {
		this.reportServerCluster = reportServerCluster;
	}

	public boolean isDemo() {
		return demo;
	}

	public Date getDemoEndDate() {
		return demoEndDate;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setDialogOnly(boolean dialogOnly) {
		this.dialogOnly = dialogOnly;
	}

	public void setGridOnly(boolean gridOnly) {
		this.gridOnly = gridOnly;
	}

	public void setConfPrintPreview(boolean confPrintPreview) {
		this.confPrintPreview = confPrintPreview;
	}

	public void setContainerScan(boolean containerScan) {
		this.containerScan = containerScan;
	}

	public void setOrPackScan(boolean orPackScan) {
		this.orPackScan = orPackScan;
	}

	public void setGarmentScan(boolean garmentScan) {
		this.garmentScan = garmentScan;
	}

	public void setResidentialItemScan(boolean residentialItemScan) {
		this.residentialItemScan = residentialItemScan;
	}

	public boolean isSingleTask() {
		return singleTask;
	}

	public int getDialogType() {
		return dialogType;
	}

	public void setDialogType(int dialogType) {
		this.dialogType = dialogType;
	}

	/**
	 * The text in the language with the given code, null when there is none.
	 */
	public String getDescription(String languageCode) {
		// A null list gives null here instead of a NullPointerException in the loop below.
		if (getAllDescriptions() == null) {
			return null;
		}
		for (DescriptionObject d : getAllDescriptions()) {
			// Null entries, null languages and null codes are skipped rather than throwing.
			// equalsIgnoreCase makes "EN" match "en", and a null languageCode never matches,
			// because equalsIgnoreCase(null) is false, so the loop ends and null is returned.
			if (d != null && d.getLanguage() != null && d.getLanguage().getCode() != null
					&& d.getLanguage().getCode().equalsIgnoreCase(languageCode)) {
				// The first matching entry wins; later descriptions in the same language are
				// ignored, and the text returned may itself be null.
				return d.getDescription();
			}
		}
		return null;
	}

	public void setFlexFields(boolean flexFields) {
		this.flexFields = flexFields;
	}

	public void setDemo(boolean demo) {
		this.demo = demo;
	}

	public void setDemoEndDate(Date demoEndDate) {
		this.demoEndDate = demoEndDate;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isDialogOnly() {
		return dialogOnly;
	}

	public boolean isGridOnly() {
		return gridOnly;
	}

	public boolean isConfPrintPreview() {
		return confPrintPreview;
	}

	public boolean isContainerScan() {
		return containerScan;
	}

	public boolean isOrPackScan() {
		return orPackScan;
	}

	public boolean isGarmentScan() {
		return garmentScan;
	}

	public boolean isResidentialItemScan() {
		return residentialItemScan;
	}

	public void setSingleTask(boolean singleTask) {
		this.singleTask = singleTask;
	}
}
