/*
 * Gathers the residential-service settings of one customer into a single persistent record: which
 * clients and products are accepted, how clients, rooms and labels are handled, which layouts,
 * printer and price lists are used, what gets printed and what the web portal shows. Every member
 * is a field with a getter and setter that store and return it unchanged. No setting depends on
 * another inside this class and no value is validated, so any rule linking them lives in the code
 * that reads the record. Fields that are never set keep the Java defaults of false, 0 or null.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.product.Product;

import java.util.List;

public class CustomerResidentialSettings extends PersistentObject {

    /**
     * A true/false switch, while many neighbouring allow and accept settings are ints. Those int
     * settings can hold any value, and this class does not restrict them to 0 and 1.
     */
    private boolean acceptAllProducts;
    private int acceptOtherClients;
    /**
     * Both price collections are raw Lists stored by reference. Their elements are unchecked
     * Objects that callers must cast, and editing the list passed to the setter also edits this
     * record.
     */
    private List allPatchPrices;
    private List allPrices;
    private boolean allowClientInvoiceEmailing;
    /**
     * allowInactiveClients, allowPoolClients, allowRepair and allowUnknownClients are ints, not
     * booleans; each accepts any int value and is stored as given.
     */
    private int allowInactiveClients;
    private int allowPoolClients;
    private int allowRepair;
    private int allowUnknownClients;
    /**
     * A byte, so only -128 to 127 fit. An int passed in needs an explicit cast, which silently
     * keeps only the low eight bits: for example, (byte) 300 becomes 44.
     */
    private byte cappedClientInvoice;
    /**
     * Four form layouts are kept apart: client delivery note, client invoice, delivery note and
     * excess amount invoice. Each is set independently and stays null until set.
     */
    private FormLayout clientDelNoteFormLayout;
    private int clientFilterAssignProduct;
    private FormLayout clientInvoiceFormLayout;
    private boolean clientsConnected;
    /**
     * clientsPerRoom and linenPerClientRoom are plain counts with no lower or upper bound here, so
     * zero and negative values are stored as given.
     */
    private int clientsPerRoom;
    private int customerClients;
    private FormLayout deliveryNoteLayout;
    /**
     * The end-user price list is a separate object from the allPrices list, and setting one does
     * not touch the other.
     */
    private GeneralPriceList endUserPriceList;
    private FormLayout excessAmountInvoiceLayout;
    private int firstTimeFreeOfChargeLabels;
    /**
     * Held as a raw int with no unit conversion or range check, so callers decide how 0 or a
     * negative value is treated.
     */
    private int inactiveClientsServiceDays;
    private int inscanBulkAllowed;
    private int invoiceSpecialScans;
    /**
     * The label layout and label printer are independent references, so a layout can be set
     * without a printer and the reverse.
     */
    private LabelLayout labelLayout;
    private LabelPrinter labelPrinter;
    private int linenPerClientRoom;
    /**
     * Holds an LTXSortingMethod object, so this sorting choice is a reference that is null until
     * set, not a number like outScanSort.
     */
    private LTXSortingMethod ltxSortingMethod;
    /**
     * oneTimeCharge and oneTimeChargeProduct are stored separately. Setting the int neither sets
     * nor clears the product, so the two can disagree.
     */
    private int oneTimeCharge;
    private Product oneTimeChargeProduct;
    private int outRegistration;
    private int outScanSort;
    /**
     * outscanBulk is a boolean while inscanBulkAllowed above is an int, so the in and out bulk
     * settings are not read the same way.
     */
    private boolean outscanBulk;
    private boolean presortCustomer;
    /**
     * printClientDeliveryNote and printPriceOnDelNote are ints among otherwise boolean print
     * flags, and any int value is accepted.
     */
    private int printClientDeliveryNote;
    private boolean printIDCode;
    private boolean printLatePieces;
    private int printPriceOnDelNote;
    /**
     * printQtyReceived, printStickerAtPackingStation and printWashList are separate booleans, each
     * false until set.
     */
    private boolean printQtyReceived;
    private boolean printStickerAtPackingStation;
    private boolean printWashList;
    private boolean rejectOnDeviceFull;
    /**
     * Free text with no length limit enforced here; it stays null until set.
     */
    private String remark;
    /**
     * rentForClients and returnItems are ints as well, and nothing here ties them to the price
     * lists or to oneTimeCharge.
     */
    private int rentForClients;
    private int returnItems;
    /**
     * sortGroup is text and sortOrder is an int; the class does not combine them into any ordering
     * itself.
     */
    private String sortGroup;
    private int sortOrder;
    /**
     * The three web portal settings are independent ints with no relation enforced between them.
     */
    private int webPortalBilling;
    private int webPortalDelayedPieces;
    private int webPortalLabels;

    public CustomerResidentialSettings() {
        // The no-argument constructor hands -1 to the id constructor, so both end in
        // PersistentObject's constructor and set no field of this class.
        this(-1);
    }

    public CustomerResidentialSettings(long id) {
        super(id);
    }

    public boolean isAcceptAllProducts() {
        return acceptAllProducts;
    }

    public void setAcceptAllProducts(boolean acceptAllProducts) {
        this.acceptAllProducts = acceptAllProducts;
    }

    public int getAcceptOtherClients() {
        return acceptOtherClients;
    }

    public void setAcceptOtherClients(int acceptOtherClients) {
        this.acceptOtherClients = acceptOtherClients;
    }

    public List getAllPatchPrices() {
        // Returns the stored list itself, not a copy, so changes made through the returned list
        // change this record.
        return allPatchPrices;
    }

    public void setAllPatchPrices(List allPatchPrices) {
        this.allPatchPrices = allPatchPrices;
    }

    public List getAllPrices() {
        return allPrices;
    }

    public void setAllPrices(List allPrices) {
        this.allPrices = allPrices;
    }

    public boolean isAllowClientInvoiceEmailing() {
        return allowClientInvoiceEmailing;
    }

    public void setAllowClientInvoiceEmailing(boolean allowClientInvoiceEmailing) {
        this.allowClientInvoiceEmailing = allowClientInvoiceEmailing;
    }

    public int getAllowInactiveClients() {
        return allowInactiveClients;
    }

    public void setAllowInactiveClients(int allowInactiveClients) {
        this.allowInactiveClients = allowInactiveClients;
    }

    public int getAllowPoolClients() {
        return allowPoolClients;
    }

    public void setAllowPoolClients(int allowPoolClients) {
        this.allowPoolClients = allowPoolClients;
    }

    public int getAllowRepair() {
        return allowRepair;
    }

    public void setAllowRepair(int allowRepair) {
        this.allowRepair = allowRepair;
    }

    public int getAllowUnknownClients() {
        return allowUnknownClients;
    }

    public void setAllowUnknownClients(int allowUnknownClients) {
        this.allowUnknownClients = allowUnknownClients;
    }

    public byte getCappedClientInvoice() {
        return cappedClientInvoice;
    }

    public void setCappedClientInvoice(byte cappedClientInvoice) {
        this.cappedClientInvoice = cappedClientInvoice;
    }

    public FormLayout getClientDelNoteFormLayout() {
        return clientDelNoteFormLayout;
    }

    public void setClientDelNoteFormLayout(FormLayout clientDelNoteFormLayout) {
        this.clientDelNoteFormLayout = clientDelNoteFormLayout;
    }

    public int getClientFilterAssignProduct() {
        return clientFilterAssignProduct;
    }

    public void setClientFilterAssignProduct(int clientFilterAssignProduct) {
        this.clientFilterAssignProduct = clientFilterAssignProduct;
    }

    public FormLayout getClientInvoiceFormLayout() {
        return clientInvoiceFormLayout;
    }

    public void setClientInvoiceFormLayout(FormLayout clientInvoiceFormLayout) {
        this.clientInvoiceFormLayout = clientInvoiceFormLayout;
    }

    public boolean isClientsConnected() {
        return clientsConnected;
    }

    public void setClientsConnected(boolean clientsConnected) {
        this.clientsConnected = clientsConnected;
    }

    public int getClientsPerRoom() {
        return clientsPerRoom;
    }

    public void setClientsPerRoom(int clientsPerRoom) {
        this.clientsPerRoom = clientsPerRoom;
    }

    public int getCustomerClients() {
        return customerClients;
    }

    public void setCustomerClients(int customerClients) {
        this.customerClients = customerClients;
    }

    public FormLayout getDeliveryNoteLayout() {
        return deliveryNoteLayout;
    }

    public void setDeliveryNoteLayout(FormLayout deliveryNoteLayout) {
        this.deliveryNoteLayout = deliveryNoteLayout;
    }

    public GeneralPriceList getEndUserPriceList() {
        return endUserPriceList;
    }

    public void setEndUserPriceList(GeneralPriceList endUserPriceList) {
        this.endUserPriceList = endUserPriceList;
    }

    public FormLayout getExcessAmountInvoiceLayout() {
        return excessAmountInvoiceLayout;
    }

    public void setExcessAmountInvoiceLayout(FormLayout excessAmountInvoiceLayout) {
        this.excessAmountInvoiceLayout = excessAmountInvoiceLayout;
    }

    public int getFirstTimeFreeOfChargeLabels() {
        return firstTimeFreeOfChargeLabels;
    }

    public void setFirstTimeFreeOfChargeLabels(int firstTimeFreeOfChargeLabels) {
        this.firstTimeFreeOfChargeLabels = firstTimeFreeOfChargeLabels;
    }

    public int getInactiveClientsServiceDays() {
        return inactiveClientsServiceDays;
    }

    public void setInactiveClientsServiceDays(int inactiveClientsServiceDays) {
        this.inactiveClientsServiceDays = inactiveClientsServiceDays;
    }

    public int getInscanBulkAllowed() {
        return inscanBulkAllowed;
    }

    public void setInscanBulkAllowed(int inscanBulkAllowed) {
        this.inscanBulkAllowed = inscanBulkAllowed;
    }

    public int getInvoiceSpecialScans() {
        return invoiceSpecialScans;
    }

    public void setInvoiceSpecialScans(int invoiceSpecialScans) {
        this.invoiceSpecialScans = invoiceSpecialScans;
    }

    public LabelLayout getLabelLayout() {
        return labelLayout;
    }

    public void setLabelLayout(LabelLayout labelLayout) {
        this.labelLayout = labelLayout;
    }

    public LabelPrinter getLabelPrinter() {
        return labelPrinter;
    }

    public void setLabelPrinter(LabelPrinter labelPrinter) {
        this.labelPrinter = labelPrinter;
    }

    public int getLinenPerClientRoom() {
        return linenPerClientRoom;
    }

    public void setLinenPerClientRoom(int linenPerClientRoom) {
        this.linenPerClientRoom = linenPerClientRoom;
    }

    public LTXSortingMethod getLtxSortingMethod() {
        return ltxSortingMethod;
    }

    public void setLtxSortingMethod(LTXSortingMethod ltxSortingMethod) {
        this.ltxSortingMethod = ltxSortingMethod;
    }

    public int getOneTimeCharge() {
        return oneTimeCharge;
    }

    public void setOneTimeCharge(int oneTimeCharge) {
        this.oneTimeCharge = oneTimeCharge;
    }

    public Product getOneTimeChargeProduct() {
        return oneTimeChargeProduct;
    }

    public void setOneTimeChargeProduct(Product oneTimeChargeProduct) {
        this.oneTimeChargeProduct = oneTimeChargeProduct;
    }

    public int getOutRegistration() {
        return outRegistration;
    }

    public void setOutRegistration(int outRegistration) {
        this.outRegistration = outRegistration;
    }

    public int getOutScanSort() {
        return outScanSort;
    }

    public void setOutScanSort(int outScanSort) {
        this.outScanSort = outScanSort;
    }

    public boolean isOutscanBulk() {
        return outscanBulk;
    }

    public void setOutscanBulk(boolean outscanBulk) {
        this.outscanBulk = outscanBulk;
    }

    public boolean isPresortCustomer() {
        return presortCustomer;
    }

    public void setPresortCustomer(boolean presortCustomer) {
        this.presortCustomer = presortCustomer;
    }

    public int getPrintClientDeliveryNote() {
        return printClientDeliveryNote;
    }

    public void setPrintClientDeliveryNote(int printClientDeliveryNote) {
        this.printClientDeliveryNote = printClientDeliveryNote;
    }

    public boolean isPrintIDCode() {
        return printIDCode;
    }

    public void setPrintIDCode(boolean printIDCode) {
        this.printIDCode = printIDCode;
    }

    public boolean isPrintLatePieces() {
        return printLatePieces;
    }

    public void setPrintLatePieces(boolean printLatePieces) {
        this.printLatePieces = printLatePieces;
    }

    public int getPrintPriceOnDelNote() {
        return printPriceOnDelNote;
    }

    public void setPrintPriceOnDelNote(int printPriceOnDelNote) {
        this.printPriceOnDelNote = printPriceOnDelNote;
    }

    public boolean isPrintQtyReceived() {
        return printQtyReceived;
    }

    public void setPrintQtyReceived(boolean printQtyReceived) {
        this.printQtyReceived = printQtyReceived;
    }

    public boolean isPrintStickerAtPackingStation() {
        return printStickerAtPackingStation;
    }

    public void setPrintStickerAtPackingStation(boolean printStickerAtPackingStation) {
        this.printStickerAtPackingStation = printStickerAtPackingStation;
    }

    public boolean isPrintWashList() {
        return printWashList;
    }

    public void setPrintWashList(boolean printWashList) {
        this.printWashList = printWashList;
    }

    public boolean isRejectOnDeviceFull() {
        return rejectOnDeviceFull;
    }

    public void setRejectOnDeviceFull(boolean rejectOnDeviceFull) {
        this.rejectOnDeviceFull = rejectOnDeviceFull;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getRentForClients() {
        return rentForClients;
    }

    public void setRentForClients(int rentForClients) {
        this.rentForClients = rentForClients;
    }

    public int getReturnItems() {
        return returnItems;
    }

    public void setReturnItems(int returnItems) {
        this.returnItems = returnItems;
    }

    public String getSortGroup() {
        return sortGroup;
    }

    public void setSortGroup(String sortGroup) {
        this.sortGroup = sortGroup;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getWebPortalBilling() {
        return webPortalBilling;
    }

    public void setWebPortalBilling(int webPortalBilling) {
        this.webPortalBilling = webPortalBilling;
    }

    public int getWebPortalDelayedPieces() {
        return webPortalDelayedPieces;
    }

    public void setWebPortalDelayedPieces(int webPortalDelayedPieces) {
        this.webPortalDelayedPieces = webPortalDelayedPieces;
    }

    public int getWebPortalLabels() {
        return webPortalLabels;
    }

    public void setWebPortalLabels(int webPortalLabels) {
        this.webPortalLabels = webPortalLabels;
    }
}
