package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class SQItemInCirculation extends PersistentObject {

    private int beyondLifeTimeCirc;
    private int changesPerWeek;
    private boolean chargeAfterDepreciation;
    private int cogCircInv;
    private DistributionPoint distributionPoint;
    private EmblemTemplate emblemTemplate;
    private FinishingMethod finishingMethod;
    private int freeIssuedCircInv;
    private int freeSeasonCircInv;
    private int maxFreeInv;
    private int maxInv;
    private Product product;
    private int qtyAssigned;
    private int qtyCustomerRentStop;
    private int qtyRentEmblem;
    private int qtyRentStop;
    private int qtyRentedDepositStock;
    private int qtyRentedMinRent;
    private int qtyRentedOther;
    private int qtyRentedPerPiece;
    private int qtyRentedPerPiecePool;
    private int qtyRentedReturnRent;
    private int qtyReplacement;
    private int qtySubstitute;
    private SizeDefinition sizeDefinition;
    private StatusQuoHeader statusQuoHeader;
    private int totalCircInv;

    public SQItemInCirculation() {
        this(-1);
    }

    public SQItemInCirculation(long id) {
        super(id);
    }

    public int getBeyondLifeTimeCirc() {
        return beyondLifeTimeCirc;
    }

    public void setBeyondLifeTimeCirc(int beyondLifeTimeCirc) {
        this.beyondLifeTimeCirc = beyondLifeTimeCirc;
    }

    public int getChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(int changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public boolean isChargeAfterDepreciation() {
        return chargeAfterDepreciation;
    }

    public int getCogCircInv() {
        return cogCircInv;
    }

    public void setCogCircInv(int cogCircInv) {
        this.cogCircInv = cogCircInv;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public EmblemTemplate getEmblemTemplate() {
        return emblemTemplate;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public int getFreeIssuedCircInv() {
        return freeIssuedCircInv;
    }

    public void setFreeIssuedCircInv(int freeIssuedCircInv) {
        this.freeIssuedCircInv = freeIssuedCircInv;
    }

    public int getFreeSeasonCircInv() {
        return freeSeasonCircInv;
    }

    public void setFreeSeasonCircInv(int freeSeasonCircInv) {
        this.freeSeasonCircInv = freeSeasonCircInv;
    }

    public int getMaxFreeInv() {
        return maxFreeInv;
    }

    public void setMaxFreeInv(int maxFreeInv) {
        this.maxFreeInv = maxFreeInv;
    }

    public int getMaxInv() {
        return maxInv;
    }

    public void setMaxInv(int maxInv) {
        this.maxInv = maxInv;
    }

    public Product getProduct() {
        return product;
    }

    public int getQtyAssigned() {
        return qtyAssigned;
    }

    public void setQtyAssigned(int qtyAssigned) {
        this.qtyAssigned = qtyAssigned;
    }

    public int getQtyCustomerRentStop() {
        return qtyCustomerRentStop;
    }

    public void setQtyCustomerRentStop(int qtyCustomerRentStop) {
        this.qtyCustomerRentStop = qtyCustomerRentStop;
    }

    public int getQtyRentEmblem() {
        return qtyRentEmblem;
    }

    public void setQtyRentEmblem(int qtyRentEmblem) {
        this.qtyRentEmblem = qtyRentEmblem;
    }

    public int getQtyRentStop() {
        return qtyRentStop;
    }

    public void setQtyRentStop(int qtyRentStop) {
        this.qtyRentStop = qtyRentStop;
    }

    public int getQtyRentedDepositStock() {
        return qtyRentedDepositStock;
    }

    public void setQtyRentedDepositStock(int qtyRentedDepositStock) {
        this.qtyRentedDepositStock = qtyRentedDepositStock;
    }

    public int getQtyRentedMinRent() {
        return qtyRentedMinRent;
    }

    public void setQtyRentedMinRent(int qtyRentedMinRent) {
        this.qtyRentedMinRent = qtyRentedMinRent;
    }

    public int getQtyRentedOther() {
        return qtyRentedOther;
    }

    public void setQtyRentedOther(int qtyRentedOther) {
        this.qtyRentedOther = qtyRentedOther;
    }

    public int getQtyRentedPerPiece() {
        return qtyRentedPerPiece;
    }

    public void setQtyRentedPerPiece(int qtyRentedPerPiece) {
        this.qtyRentedPerPiece = qtyRentedPerPiece;
    }

    public int getQtyRentedPerPiecePool() {
        return qtyRentedPerPiecePool;
    }

    public void setQtyRentedPerPiecePool(int qtyRentedPerPiecePool) {
        this.qtyRentedPerPiecePool = qtyRentedPerPiecePool;
    }

    public int getQtyRentedReturnRent() {
        return qtyRentedReturnRent;
    }

    public void setQtyRentedReturnRent(int qtyRentedReturnRent) {
        this.qtyRentedReturnRent = qtyRentedReturnRent;
    }

    public int getQtyReplacement() {
        return qtyReplacement;
    }

    public void setQtyReplacement(int qtyReplacement) {
        this.qtyReplacement = qtyReplacement;
    }

    public int getQtySubstitute() {
        return qtySubstitute;
    }

    public void setQtySubstitute(int qtySubstitute) {
        this.qtySubstitute = qtySubstitute;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
        this.statusQuoHeader = statusQuoHeader;
    }

    public int getTotalCircInv() {
        return totalCircInv;
    }

    public void setTotalCircInv(int totalCircInv) {
        this.totalCircInv = totalCircInv;
    }
}
