package obvatia.bl.garment;

import java.io.Serializable;

public class DTOFinancialInputFields implements Serializable {

    private double salesOrderLinesEmblemTotalAmount;
    private double salesOrderLinesEmblemTotalDiscount;
    private double salesOrderLinesTotalAmount;
    private double salesOrderLinesTotalDiscount;
    private double salesOrderLinesWeight;
    private double salesOrderTotalVAT;
    private double salesOrderTransportCost;

    public void setSalesOrderLinesEmblemTotalAmount(double salesOrderLinesEmblemTotalAmount) {
        this.salesOrderLinesEmblemTotalAmount = salesOrderLinesEmblemTotalAmount;
    }

    public void setSalesOrderLinesEmblemTotalDiscount(double salesOrderLinesEmblemTotalDiscount) {
        this.salesOrderLinesEmblemTotalDiscount = salesOrderLinesEmblemTotalDiscount;
    }

    public void setSalesOrderLinesTotalAmount(double salesOrderLinesTotalAmount) {
        this.salesOrderLinesTotalAmount = salesOrderLinesTotalAmount;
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

    public void setSalesOrderTotalVAT(double salesOrderTotalVAT) {
        this.salesOrderTotalVAT = salesOrderTotalVAT;
    }

    public void setSalesOrderTransportCost(double salesOrderTransportCost) {
        this.salesOrderTransportCost = salesOrderTransportCost;
    }
}
