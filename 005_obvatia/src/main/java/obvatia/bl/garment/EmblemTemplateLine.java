/*
 * Holds one line of an emblem template. It covers how the emblem looks (colours, font, lettering
 * lines, images, placement, size), its production data (stitch count, embroidery file paths,
 * quantity per garment) and its prices. Nearly every member is a plain getter and setter pair with
 * no checks. The only logic is in the per-type price map: setAllPrices(int, List) creates the
 * Hashtable on first use and removes a type when given null, and getAllPrices(int) returns null
 * both when there is no map and when the type is missing. As an IPOChild it also carries a dbFlag,
 * which starts as 'X'.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.util.Hashtable;
import java.util.List;

public class EmblemTemplateLine extends PersistentObject implements IPOChild {

    /**
     * Every instance starts with 'X'. Only setDbFlag changes it, and it stores any char as given.
     */
    private char dbFlag = 'X';
    private boolean active;
    private int attachmentBy;
    private Color bkgColor;
    private Color borderColor;
    private String colorPalette;
    private String contractCode;
    private String contractDescription;
    /**
     * The contract's id, code and description are three independent fields; setting one neither
     * fills nor checks the other two.
     */
    private long contractID;
    private boolean customColor;
    private boolean customSize;
    private long customerID;
    private boolean customerSupplied;
    private String description;
    private String description2;
    /**
     * emblemImage and placementImage are separate Image references, so one Image object may back
     * both without either setter noticing.
     */
    private Image emblemImage;
    /**
     * Stored as given; setting it here does not update anything on the EmblemTemplate side.
     */
    private EmblemTemplate emblemTemplate;
    private int emblemType;
    /**
     * Stored and returned by reference with no copy, so edits to the returned list change this
     * line's colours. It is null until set.
     */
    private List<EmbroideryColor> embroideryColors;
    private String embroideryFilePathOriginal;
    private String embroideryFilePathProduction;
    /**
     * The lettering switch and the three lettering lines are independent: turning the switch off
     * leaves the lines' text in place.
     */
    private boolean embroideryLettering;
    private String embroideryLetteringLine1;
    private String embroideryLetteringLine2;
    private String embroideryLetteringLine3;
    private Fabric fabric;
    private EmblemFont font;
    /**
     * fontSize, stitchCount, qtyPerGarment and styleCode are plain ints stored without any range
     * check, so zero or negative values pass through.
     */
    private int fontSize;
    private Placement placement;
    private Image placementImage;
    /**
     * price and salesPrice are single GenericPrice references kept apart from allPrices; no method
     * here derives one from another.
     */
    private GenericPrice price;
    private Product product;
    private int qtyPerGarment;
    private GenericPrice salesPrice;
    /**
     * Kept as a double, so sums of fees carry binary floating-point rounding.
     */
    private double setupFee;
    private SizeDefinition sizeDefinition;
    private int stitchCount;
    private int styleCode;
    private Color textColor;
    private WearerFunctionSubtype wearerFunctionSubtype;
    /**
     * Price lists keyed by price type. The map is null until a setAllPrices call, so read it
     * through getAllPrices(int) or check for null first. Hashtable accepts neither null keys nor
     * null values.
     */
    private Hashtable<Integer,List<GenericPrice>> allPrices;

    public EmblemTemplateLine() {
        // Passes -1 to the id constructor, so both constructors share PersistentObject's id
        // handling.
        this(-1);
    }

    public EmblemTemplateLine(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getAttachmentBy() {
        return attachmentBy;
    }

    public void setAttachmentBy(int attachmentBy) {
        this.attachmentBy = attachmentBy;
    }

    public Color getBkgColor() {
        return bkgColor;
    }

    public void setBkgColor(Color bkgColor) {
        this.bkgColor = bkgColor;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public String getColorPalette() {
        return colorPalette;
    }

    public void setColorPalette(String colorPalette) {
        this.colorPalette = colorPalette;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public String getContractDescription() {
        return contractDescription;
    }

    public void setContractDescription(String contractDescription) {
        this.contractDescription = contractDescription;
    }

    public long getContractID() {
        return contractID;
    }

    public void setContractID(long contractID) {
        this.contractID = contractID;
    }

    public boolean isCustomColor() {
        return customColor;
    }

    public void setCustomColor(boolean customColor) {
        this.customColor = customColor;
    }

    public boolean isCustomSize() {
        return customSize;
    }

    public void setCustomSize(boolean customSize) {
        this.customSize = customSize;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public boolean isCustomerSupplied() {
        return customerSupplied;
    }

    public void setCustomerSupplied(boolean customerSupplied) {
        this.customerSupplied = customerSupplied;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription2() {
        return description2;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public Image getEmblemImage() {
        return emblemImage;
    }

    public void setEmblemImage(Image emblemImage) {
        this.emblemImage = emblemImage;
    }

    public EmblemTemplate getEmblemTemplate() {
        return emblemTemplate;
    }

    public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
        this.emblemTemplate = emblemTemplate;
    }

    public int getEmblemType() {
        return emblemType;
    }

    public void setEmblemType(int emblemType) {
        this.emblemType = emblemType;
    }

    public List<EmbroideryColor> getEmbroideryColors() {
        return embroideryColors;
    }

    public void setEmbroideryColors(List<EmbroideryColor> embroideryColors) {
        this.embroideryColors = embroideryColors;
    }

    public String getEmbroideryFilePathOriginal() {
        return embroideryFilePathOriginal;
    }

    public void setEmbroideryFilePathOriginal(String embroideryFilePathOriginal) {
        this.embroideryFilePathOriginal = embroideryFilePathOriginal;
    }

    public String getEmbroideryFilePathProduction() {
        return embroideryFilePathProduction;
    }

    public void setEmbroideryFilePathProduction(String embroideryFilePathProduction) {
        this.embroideryFilePathProduction = embroideryFilePathProduction;
    }

    public boolean isEmbroideryLettering() {
        return embroideryLettering;
    }

    public void setEmbroideryLettering(boolean embroideryLettering) {
        this.embroideryLettering = embroideryLettering;
    }

    public String getEmbroideryLetteringLine1() {
        return embroideryLetteringLine1;
    }

    public void setEmbroideryLetteringLine1(String embroideryLetteringLine1) {
        this.embroideryLetteringLine1 = embroideryLetteringLine1;
    }

    public String getEmbroideryLetteringLine2() {
        return embroideryLetteringLine2;
    }

    public void setEmbroideryLetteringLine2(String embroideryLetteringLine2) {
        this.embroideryLetteringLine2 = embroideryLetteringLine2;
    }

    public String getEmbroideryLetteringLine3() {
        return embroideryLetteringLine3;
    }

    public void setEmbroideryLetteringLine3(String embroideryLetteringLine3) {
        this.embroideryLetteringLine3 = embroideryLetteringLine3;
    }

    public Fabric getFabric() {
        return fabric;
    }

    public void setFabric(Fabric fabric) {
        this.fabric = fabric;
    }

    public EmblemFont getFont() {
        return font;
    }

    public void setFont(EmblemFont font) {
        this.font = font;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public Placement getPlacement() {
        return placement;
    }

    public void setPlacement(Placement placement) {
        this.placement = placement;
    }

    public Image getPlacementImage() {
        return placementImage;
    }

    public void setPlacementImage(Image placementImage) {
        this.placementImage = placementImage;
    }

    public GenericPrice getPrice() {
        return price;
    }

    public void setPrice(GenericPrice price) {
        this.price = price;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQtyPerGarment() {
        return qtyPerGarment;
    }

    public void setQtyPerGarment(int qtyPerGarment) {
        this.qtyPerGarment = qtyPerGarment;
    }

    public GenericPrice getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(GenericPrice salesPrice) {
        this.salesPrice = salesPrice;
    }

    public double getSetupFee() {
        return setupFee;
    }

    public void setSetupFee(double setupFee) {
        this.setupFee = setupFee;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public int getStitchCount() {
        return stitchCount;
    }

    public void setStitchCount(int stitchCount) {
        this.stitchCount = stitchCount;
    }

    public int getStyleCode() {
        return styleCode;
    }

    public void setStyleCode(int styleCode) {
        this.styleCode = styleCode;
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public WearerFunctionSubtype getWearerFunctionSubtype() {
        return wearerFunctionSubtype;
    }

    public void setWearerFunctionSubtype(WearerFunctionSubtype wearerFunctionSubtype) {
        this.wearerFunctionSubtype = wearerFunctionSubtype;
    }

    public Hashtable<Integer,List<GenericPrice>> getAllPrices() {
        return allPrices;
    }

    /**
     * Replaces the whole map, null included. After a null, getAllPrices(int) returns null again
     * and setAllPrices(int, List) builds a fresh table.
     */
    public void setAllPrices(Hashtable<Integer,List<GenericPrice>> allPrices) {
        this.allPrices = allPrices;
    }

    public List<GenericPrice> getAllPrices(int priceType) {
        // With no map it returns null without creating one. With a map lacking key 3, get(3) also
        // returns null, so a caller cannot tell the two cases apart. The int is boxed to Integer
        // for the lookup.
        return allPrices == null ? null : allPrices.get(priceType);
    }

    public void setAllPrices(int priceType, List<GenericPrice> prices) {
        // The table is created lazily on the first per-type write, so a new line holds no map
        // until then.
        if (allPrices == null) {
            allPrices = new Hashtable<>();
        }
        // A null list removes that type; for example, setAllPrices(2, null) drops key 2. Hashtable
        // would throw NullPointerException if asked to store a null value.
        if (prices == null) {
            allPrices.remove(priceType);
        } else {
            // Overwrites any earlier list for the same type. The list is kept by reference, not
            // copied.
            allPrices.put(priceType, prices);
        }
    }

    /**
     * Emblem prices apply whatever the customer's settings, as for the emblem template.
     */
    public boolean isPriceApplicable(int priceType, boolean hasUnderUse, boolean ssCOG) {
        // None of the three arguments is read, so every price type answers true.
        return true;
    }
}
