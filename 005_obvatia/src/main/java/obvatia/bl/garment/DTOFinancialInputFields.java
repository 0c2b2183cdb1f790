/*
 * Carries eight sales-order money, weight and cost figures as plain double fields, each read and
 * written through its own getter and setter with no checks and no derived values. Nothing in the
 * class computes a total, so a caller gets back exactly what it stored, and a field that was never
 * set reads as 0.0. Because it implements Serializable, all eight primitive fields go with an
 * instance through Java serialization.
 */
package obvatia.bl.garment;

import java.io.Serializable;

public class DTOFinancialInputFields implements Serializable {

    /**
     * The emblem amount and discount are separate fields from the line total and discount two
     * fields below, and the class never combines them. Any summed or net figure has to be worked
     * out by the caller.
     */
    private double salesOrderLinesEmblemTotalAmount;
    private double salesOrderLinesEmblemTotalDiscount;
    private double salesOrderLinesTotalAmount;
    private double salesOrderLinesTotalDiscount;
    private double salesOrderLinesWeight;
    /**
     * VAT, transport cost and delivery-term unit price are stored as given: the class applies no
     * rate, no sign rule and no rounding, so a negative value passed in comes back unchanged.
     */
    private double salesOrderTotalVAT;
    private double salesOrderTransportCost;
    private double salesOrderDeliveryTermUnitPrice;

    public double getSalesOrderLinesEmblemTotalAmount() {
        return salesOrderLinesEmblemTotalAmount;
    }

    public void setSalesOrderLinesEmblemTotalAmount(double salesOrderLinesEmblemTotalAmount) {
        this.salesOrderLinesEmblemTotalAmount = salesOrderLinesEmblemTotalAmount;
    }

    public double getSalesOrderLinesEmblemTotalDiscount() {
        return salesOrderLinesEmblemTotalDiscount;
    }

    public void setSalesOrderLinesEmblemTotalDiscount(double salesOrderLinesEmblemTotalDiscount) {
        this.salesOrderLinesEmblemTotalDiscount = salesOrderLinesEmblemTotalDiscount;
    }

    public double getSalesOrderLinesTotalAmount() {
        return salesOrderLinesTotalAmount;
    }

    public void setSalesOrderLinesTotalAmount(double salesOrderLinesTotalAmount) {
        this.salesOrderLinesTotalAmount = salesOrderLinesTotalAmount;
    }

    public double getSalesOrderLinesTotalDiscount() {
        return salesOrderLinesTotalDiscount;
    }

    public void setSalesOrderLinesTotalDiscount(double salesOrderLinesTotalDiscount) {
        this.salesOrderLinesTotalDiscount = salesOrderLinesTotalDiscount;
    }

    public double getSalesOrderLinesWeight() {
        return salesOrderLinesWeight;
    }

    public void setSalesOrderLinesWeight(double salesOrderLinesWeight) {
        this.salesOrderLinesWeight = salesOrderLinesWeight;
    }

    public double getSalesOrderTotalVAT() {
        return salesOrderTotalVAT;
    }

    public void setSalesOrderTotalVAT(double salesOrderTotalVAT) {
        this.salesOrderTotalVAT = salesOrderTotalVAT;
    }

    public double getSalesOrderTransportCost() {
        return salesOrderTransportCost;
    }

    public void setSalesOrderTransportCost(double salesOrderTransportCost) {
        this.salesOrderTransportCost = salesOrderTransportCost;
    }

    public double getSalesOrderDeliveryTermUnitPrice() {
        return salesOrderDeliveryTermUnitPrice;
    }

    public void setSalesOrderDeliveryTermUnitPrice(double salesOrderDeliveryTermUnitPrice) {
        this.salesOrderDeliveryTermUnitPrice = salesOrderDeliveryTermUnitPrice;
    }
}
