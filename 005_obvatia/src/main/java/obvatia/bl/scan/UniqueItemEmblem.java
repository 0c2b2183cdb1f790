/*
 * Models one emblem on a unique item: what it is (product, size, description, type), how many were
 * requested, attached before and counted now, stock room data, embroidery lettering, placement,
 * and the UniqueItemLink of the item it sits on. Almost every member only stores or returns a
 * value with no checks, so the object holds whatever a caller last set. The only logic is
 * belongsTo, which decides whether this emblem matches a described one.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Placement;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;
import java.util.Objects;

public class UniqueItemEmblem extends PersistentObject {

	private long attachedBeforeQty;
	private String description;
	/**
	 * The template line object and emblemTemplateLineID are stored apart, and setting one never
	 * changes the other. Code that changes the line has to set both to keep them in step.
	 */
	private EmblemTemplateLine emblemTemplateLine;
	private long emblemTemplateLineID;
	/**
	 * An int code that belongsTo compares exactly, so two emblems that differ only here never
	 * match.
	 */
	private int emblemType;
	private Product product;
	private long quantity;
	/**
	 * This is an int, while the other two quantities are longs. Copying a long quantity in here
	 * needs a cast, which drops the high bits of values outside the int range.
	 */
	private int requestedQty;
	private StockRoom returnStockRoom;
	private SizeDefinition sizeDefinition;
	private StockRoomLocation stockRoomLocation;
	private int WOEmblemLineID;
	private boolean fromStock;
	private Date attachDate;
	private boolean detach;
	/**
	 * The lettering flag and the three text lines below are independent. Clearing the flag leaves
	 * the lines set, and setting a line does not raise the flag.
	 */
	private boolean embroideryLettering;
	private String embroideryLetteringLine1;
	private String embroideryLetteringLine2;
	private String embroideryLetteringLine3;
	private Placement placement;
	private ReasonCode returnReason;
	/**
	 * This flag is set on its own; it neither requires nor clears returnReason or returnStockRoom.
	 */
	private boolean returnToStock;
	private UniqueItemLink uniqueItemLink;

	/**
	 * Passes -1 as the id, as the no-argument constructors of all these classes do.
	 */
	public UniqueItemEmblem() {
		this(-1);
	}

	public UniqueItemEmblem(long id) {
		super(id);
	}

	public long getAttachedBeforeQty() {
		return attachedBeforeQty;
	}

	public void setAttachedBeforeQty(long attachedBeforeQty) {
		this.attachedBeforeQty = attachedBeforeQty;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public EmblemTemplateLine getEmblemTemplateLine() {
		return emblemTemplateLine;
	}

	public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine) {
		this.emblemTemplateLine = emblemTemplateLine;
	}

	public long getEmblemTemplateLineID() {
		return emblemTemplateLineID;
	}

	public void setEmblemTemplateLineID(long emblemTemplateLineID) {
		this.emblemTemplateLineID = emblemTemplateLineID;
	}

	public int getEmblemType() {
		return emblemType;
	}

	public void setEmblemType(int emblemType) {
		this.emblemType = emblemType;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public int getRequestedQty() {
		return requestedQty;
	}

	public void setRequestedQty(int requestedQty) {
		this.requestedQty = requestedQty;
	}

	public StockRoom getReturnStockRoom() {
		return returnStockRoom;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public int getWOEmblemLineID() {
		return WOEmblemLineID;
	}

	public void setWOEmblemLineID(int WOEmblemLineID) {
		this.WOEmblemLineID = WOEmblemLineID;
	}

	public boolean isFromStock() {
		return fromStock;
	}

	public void setFromStock(boolean fromStock) {
		this.fromStock = fromStock;
	}

	public void setAttachDate(Date attachDate) {
		this.attachDate = attachDate;
	}

	public void setDetach(boolean detach) {
		this.detach = detach;
	}

	public void setEmbroideryLettering(boolean embroideryLettering) {
		this.embroideryLettering = embroideryLettering;
	}

	public void setEmbroideryLetteringLine1(String embroideryLetteringLine1) {
		this.embroideryLetteringLine1 = embroideryLetteringLine1;
	}

	public void setEmbroideryLetteringLine2(String embroideryLetteringLine2) {
		this.embroideryLetteringLine2 = embroideryLetteringLine2;
	}

	public void setEmbroideryLetteringLine3(String embroideryLetteringLine3) {
		this.embroideryLetteringLine3 = embroideryLetteringLine3;
	}

	public void setPlacement(Placement placement) {
		this.placement = placement;
	}

	public void setReturnReason(ReasonCode returnReason) {
		this.returnReason = returnReason;
	}

	public void setReturnToStock(boolean returnToStock) {
		this.returnToStock = returnToStock;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	/**
	 * Tells whether this emblem is the one described: same product and size (an emblem without
	 * product or size matches any), same description and same emblem type.
	 */
	public boolean belongsTo(Product product, SizeDefinition sizeDefinition, String description, int emblemType) {
		// A product set on this emblem must match the argument by ID, and a null argument fails.
		// Example: an emblem with product ID 12 passes for argument ID 12 but returns false for ID
		// 13 or null. An emblem with no product skips this test.
		if (this.product != null && (product == null || this.product.getID() != product.getID())) {
			return false;
		}
		// The same rule applies to size: only a size set on this emblem restricts the match.
		if (this.sizeDefinition != null && (sizeDefinition == null || this.sizeDefinition.getID() != sizeDefinition.getID())) {
			return false;
		}
		// Objects.equals lets two null descriptions match, while null against any text fails.
		// Example: descriptions "A" and "A" with types 2 and 3 still give false.
		return Objects.equals(this.description, description) && this.emblemType == emblemType;
	}

	public void setReturnStockRoom(StockRoom returnStockRoom) {
		this.returnStockRoom = returnStockRoom;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public Date getAttachDate() {
		return attachDate;
	}

	public boolean isDetach() {
		return detach;
	}

	public boolean isEmbroideryLettering() {
		return embroideryLettering;
	}

	public String getEmbroideryLetteringLine1() {
		return embroideryLetteringLine1;
	}

	public String getEmbroideryLetteringLine2() {
		return embroideryLetteringLine2;
	}

	public String getEmbroideryLetteringLine3() {
		return embroideryLetteringLine3;
	}

	public Placement getPlacement() {
		return placement;
	}

	public ReasonCode getReturnReason() {
		return returnReason;
	}

	public boolean isReturnToStock() {
		return returnToStock;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}
}
