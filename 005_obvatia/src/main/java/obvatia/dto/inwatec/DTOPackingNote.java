/*
 * Carries one packing note's header values and its list of articles as a plain mutable bean. Each
 * scalar field has a public getter and setter. The article list is created with the object and
 * filled through its getter. The class has no @JsonAutoDetect field-visibility annotation, so
 * Jackson, if it maps this class, works only through the public accessors.
 */
package obvatia.dto.inwatec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DTOPackingNote implements Serializable {

    /**
     * The production date, packing deadline and creation timestamp are held as raw strings;
     * nothing here parses or checks their format, so every writer and reader must agree on it.
     */
    private String productionDate;
    /**
     * Numeric identifiers are primitives, so an unset one reads as 0 rather than null, and a
     * caller cannot tell a missing number from a real 0.
     */
    private long customerNumber;
    private String carttype;
    private String combinedTransportNr;
    private String consumptionPointDesc;
    private long consumptionPointNumber;
    private String customerName;
    private int customerSmoothPrio;
    private String departmentDesc;
    private long departmentNumber;
    /**
     * The field and its accessors keep the spelling orderReferece; Jackson derives the property
     * name from the accessor, so renaming them also changes the mapped name.
     */
    private String orderReferece;
    private String packingDeadline;
    private long packingNoteNumber;
    private String pnCreationTimestamp;
    private String routeDesc;
    private int routeDrivingDay;
    private long routeNumber;
    private long routeStopNumber;

    /**
     * Final and created empty with the object, so it is never null; there is no setter, and
     * articles are added to the list that getArticles returns.
     */
    private final List<DTOArticle> articles = new ArrayList<>();

    /**
     * Returns the live list, not a copy, so whatever the caller adds or removes changes this note.
     * Java serialization of the note also serializes every element, so each element must be
     * serializable for that to succeed.
     */
    public List<DTOArticle> getArticles() {
        return articles;
    }

    public String getProductionDate() {
        return productionDate;
    }

    public void setProductionDate(String productionDate) {
        this.productionDate = productionDate;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public void setCarttype(String carttype) {
        this.carttype = carttype;
    }

    public void setCombinedTransportNr(String combinedTransportNr) {
        this.combinedTransportNr = combinedTransportNr;
    }

    public void setConsumptionPointDesc(String consumptionPointDesc) {
        this.consumptionPointDesc = consumptionPointDesc;
    }

    public void setConsumptionPointNumber(long consumptionPointNumber) {
        this.consumptionPointNumber = consumptionPointNumber;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerSmoothPrio(int customerSmoothPrio) {
        this.customerSmoothPrio = customerSmoothPrio;
    }

    public void setDepartmentDesc(String departmentDesc) {
        this.departmentDesc = departmentDesc;
    }

    public void setDepartmentNumber(long departmentNumber) {
        this.departmentNumber = departmentNumber;
    }

    public void setOrderReferece(String orderReferece) {
        this.orderReferece = orderReferece;
    }

    public void setPackingDeadline(String packingDeadline) {
        this.packingDeadline = packingDeadline;
    }

    public void setPackingNoteNumber(long packingNoteNumber) {
        this.packingNoteNumber = packingNoteNumber;
    }

    public void setPnCreationTimestamp(String pnCreationTimestamp) {
        this.pnCreationTimestamp = pnCreationTimestamp;
    }

    public void setRouteDesc(String routeDesc) {
        this.routeDesc = routeDesc;
    }

    public void setRouteDrivingDay(int routeDrivingDay) {
        this.routeDrivingDay = routeDrivingDay;
    }

    public void setRouteNumber(long routeNumber) {
        this.routeNumber = routeNumber;
    }

    public void setRouteStopNumber(long routeStopNumber) {
        this.routeStopNumber = routeStopNumber;
    }

    public String getCarttype() {
        return carttype;
    }

    public String getCombinedTransportNr() {
        return combinedTransportNr;
    }

    public String getConsumptionPointDesc() {
        return consumptionPointDesc;
    }

    public long getConsumptionPointNumber() {
        return consumptionPointNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    /**
     * customerSmoothPrio and routeDrivingDay are ints while the other numbers are longs, so values
     * beyond the int range cannot be stored in those two.
     */
    public int getCustomerSmoothPrio() {
        return customerSmoothPrio;
    }

    public String getDepartmentDesc() {
        return departmentDesc;
    }

    public long getDepartmentNumber() {
        return departmentNumber;
    }

    public String getOrderReferece() {
        return orderReferece;
    }

    public String getPackingDeadline() {
        return packingDeadline;
    }

    public long getPackingNoteNumber() {
        return packingNoteNumber;
    }

    public String getPnCreationTimestamp() {
        return pnCreationTimestamp;
    }

    public String getRouteDesc() {
        return routeDesc;
    }

    public int getRouteDrivingDay() {
        return routeDrivingDay;
    }

    public long getRouteNumber() {
        return routeNumber;
    }

    public long getRouteStopNumber() {
        return routeStopNumber;
    }
}
