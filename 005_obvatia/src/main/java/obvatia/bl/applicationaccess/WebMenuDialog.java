/*
 * Places one Dialogs entry in a WebMenuGroup. It gives the entry a short sequence number, an
 * active switch, switches that restrict it to residential or garment customers, and a
 * not-in-the-license flag. It also holds BI settings (analysis text, filter, portal content,
 * content type, prompt switch), a print/export option byte and a list of invoice-frequency links.
 * It inherits from PersistentObjectDesc and is built through the id constructor like the other
 * entities here. Each accessor stores or returns the value or reference unchanged.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;
import java.util.List;

public class WebMenuDialog extends PersistentObjectDesc {

	private WebMenuGroup webMenuGroup;
	private Dialogs dialog;
	/**
	 * A short holds only -32768 to 32767, so a caller narrowing an int must cast, and (short)
	 * 40000 wraps to -25536.
	 */
	private short sequenceNumber;
	private boolean active;
	private String biAnalysis;
	private int biFilter;
	private int biWebPortalContent;
	private boolean showForResidentialCustOnly;
	private boolean showForGarmentCustOnly;
	/**
	 * A byte holds only -128 to 127, so (byte) 200 is stored and read back as -56.
	 */
	private byte optionsPrintExport;
	private boolean biShowPrompt;
	private int biContentType;
	private boolean notInTheLicense;

	/**
	 * No setter is declared and nothing in this class assigns this field, so an instance built
	 * through these constructors reports 0 from getActionAutoAddToWebUsers.
	 */
	private int actionAutoAddToWebUsers;
	/**
	 * Null until setWebMenuDialogInvFrequencyList runs. The getter returns this same list object,
	 * so edits made through it change this dialog's links directly.
	 */
	private List<WebMenuDialogInvFrequency> webMenuDialogInvFrequencyList;
	public WebMenuDialog() {
		this(-1);
	}

	public WebMenuDialog(long id) {
		super(id);
	}

	public WebMenuGroup getWebMenuGroup() {
		return webMenuGroup;
	}

	public void setWebMenuGroup(WebMenuGroup webMenuGroup) {
		this.webMenuGroup = webMenuGroup;
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getBiAnalysis() {
		return biAnalysis;
	}

	public void setBiAnalysis(String biAnalysis) {
		this.biAnalysis = biAnalysis;
	}

	public int getBiFilter() {
		return biFilter;
	}

	public void setBiFilter(int biFilter) {
		this.biFilter = biFilter;
	}

	public int getBiWebPortalContent() {
		return biWebPortalContent;
	}

	public void setBiWebPortalContent(int biWebPortalContent) {
		this.biWebPortalContent = biWebPortalContent;
	}

	public boolean isShowForResidentialCustOnly() {
		return showForResidentialCustOnly;
	}

	public void setShowForResidentialCustOnly(boolean showForResidentialCustOnly) {
		this.showForResidentialCustOnly = showForResidentialCustOnly;
	}

	public boolean isShowForGarmentCustOnly() {
		return showForGarmentCustOnly;
	}

	public void setShowForGarmentCustOnly(boolean showForGarmentCustOnly) {
		this.showForGarmentCustOnly = showForGarmentCustOnly;
	}

	public byte getOptionsPrintExport() {
		return optionsPrintExport;
	}

	public void setOptionsPrintExport(byte optionsPrintExport) {
		this.optionsPrintExport = optionsPrintExport;
	}

	public boolean isBiShowPrompt() {
		return biShowPrompt;
	}

	public void setBiShowPrompt(boolean biShowPrompt) {
		this.biShowPrompt = biShowPrompt;
	}

	public int getBiContentType() {
		return biContentType;
	}

	public void setBiContentType(int biContentType) {
		this.biContentType = biContentType;
	}

	public boolean isNotInTheLicense() {
		return notInTheLicense;
	}

	public void setNotInTheLicense(boolean notInTheLicense) {
		this.notInTheLicense = notInTheLicense;
	}

	public int getActionAutoAddToWebUsers() {
		return actionAutoAddToWebUsers;
	}

	public List<WebMenuDialogInvFrequency> getWebMenuDialogInvFrequencyList() {
		return webMenuDialogInvFrequencyList;
	}

	public void setWebMenuDialogInvFrequencyList(List<WebMenuDialogInvFrequency> webMenuDialogInvFrequencyList) {
		this.webMenuDialogInvFrequencyList = webMenuDialogInvFrequencyList;
	}
}
