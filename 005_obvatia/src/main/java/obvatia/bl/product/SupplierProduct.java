/*
 * Describes one supplier's offer of a product: supplier codes and description, order and box
 * quantities, packing, a transport charge percentage, an actual price, and lists of purchase
 * prices, volume discount prices and product sizes. getVolumeDiscountPriceForQuantity walks the
 * volume price list to choose a price for an order quantity, falling back to actualPrice or null.
 * makeCopy gives the copy its own copies of the volume prices and product sizes, flagged for
 * insert. startDate is a transient java.sql.Date that writeObject and readObject carry as a long
 * after the default fields, so those two methods must write and read in the same order.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.SupplierDelDays;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.QualityGrade;
import obvatia.util.ABSDateUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SupplierProduct extends SupplierCommon {
	/**
	 * Set only through setProduct and setSizeDefinition; fillDefaultValues, toString and makeCopy
	 * in this class do not touch them.
	 */
	private Product product;
	private SizeDefinition sizeDefinition;

    /**
     * String keys named after properties. Several, such as PRODUCTCODE, SIZEDESCRIPTION and
     * PURCHASEPRICE, name no field declared in this class.
     */
    public final static String SUPPLIER = "supplier";
    public final static String SUPPLIERPRODUCT_ID = "supplierProductId";
    public final static String SUPPLIERPRODUCTCODE = "supplierProductCode";
    public final static String SUPPLIERPRODUCTDESCRIPTION = "supplierProductDescription";
    public final static String SUPPLIERSIZECODE = "supplierSizeCode";
    public final static String DELIVERYDAYS = "deliveryDays";
    public final static String MINORDERQTY = "minOrderQty";
    public final static String BOXQUANTITY = "boxQuantity";
    public final static String UNIQUE = "unique";
    public final static String ACTIVE = "active";
    public final static String REMARK = "remark";
    public final static String PACKING = "packing";
    public final static String TURNOVERGROUP_ID = "turnOverGroupId";
    public final static String PRODUCTCODE = "productCode";
    public final static String PRODUCTDESCRIPTION = "productDescription";
    public final static String SIZECODE = "sizeCode";
    public final static String SIZEDESCRIPTION = "sizeDescription";
    public final static String PURCHASEPRICE = "purchasePrice";
    public final static String STARTDATE = "startDate";
    public final static String QTY_AVAILABLE_INTERNAL_STOCK = "qtyAvailableInternalStock";

    public final static int OPTION_EACH =0;
    public final static int OPTION_BOX  =1;
    public final static int OPTION_CASE =2;
    public final static int OPTION_DOZEN =3;

    private Supplier supplier;

    private String supplierProductCode;
    private String supplierProductDescription;
    private String supplierSizeCode;
    private long minOrderQty;
    private long boxQuantity;
    private boolean unique;
    private boolean active;
    private String remark;

    /**
     * Raw lists. getVolumeDiscountPriceForQuantity and toString cast each volume price element to
     * SupplierProdVolumeDiscountPrice, so any other element type fails there with a
     * ClassCastException.
     */
    private List allPurchasePrices;
    private IPOPrice actualPrice;

    private boolean isPreferedSupplier;

    private List allVolumeDiscountPrices;
    private List allProductSizes;

    private int packing;
    private TurnoverGroup turnoverGroup;
    private int transportchargepercentage; // Transporttoeslagspercentage

    private QualityGrade qualityGrade;

    private long calculatedQty;

    private boolean alternativeSupplier;

    /** This is the quantity of this product in our internal stock. */
    private long qtyAvailableInternalStock;
    /** Serialized manually in writeObject/readObject. */
    private transient Date startDate;
    
    private int prio;

    /**
     * Constructor for new object
     */
    public SupplierProduct() {
        // Passes -1 as the id and always fills defaults.
        this( -1 );
    }

    /**
     * Constructor for existing object
     */
    public SupplierProduct( long id ) {
        // Always fills defaults; call the two-argument constructor with false to leave them out.
        this( id, true );
    }

    /**
     * Constructor for existing object
     * @param id
     */
    public SupplierProduct( long id, boolean useFillDefault ) {
        super( id );
        // When false, fillDefaultValues is not called, and neither is its call to the superclass
        // defaults. Fields then keep Java's zero values (null, 0, false) unless the superclass
        // constructor sets them.
        if( useFillDefault ) {
            fillDefaultValues();
        }
    }


    /**
     * Set fields
     * @param suppProdCode Supplier product code of the supplier_product
     * @param suppProdDesc Description of the supplier_product
     * @param suppSizeCode Supplier size code of the supplier_product
     * @param delDay deliveryday
     * @param minOrderQty Minimun order quantity
     * @param boxQuantity Boxquantity
     * @param isUnique Unique if true
     * @param isActive active if true
     * @param remark Remark of supplied_product
     * @param supplier The supplier
     * @param packing Packing
     * @param transportChargePercentage Transport charges percentage
     */
    public void setFields( final String suppProdCode, final String suppProdDesc, final String suppSizeCode,
                           final SupplierDelDays delDay, final long minOrderQty,
                           final long boxQuantity, final boolean isUnique, final boolean isActive,
                           final String remark, final Supplier supplier, final int packing,
                           final int transportChargePercentage ) {
        // Sets only the listed fields. Prices, quality grade, turnover group, start date and the
        // lists keep their current values.
        this.supplierProductCode        = suppProdCode;
        this.supplierProductDescription = suppProdDesc;
        this.supplierSizeCode           = suppSizeCode;
        // The delivery day goes through the inherited setter, not a field of this class.
        setDeliveryDay( delDay );
        this.minOrderQty = minOrderQty;
        this.boxQuantity = boxQuantity;
        this.unique      = isUnique;
        this.active      = isActive;
        this.remark      = remark;
        this.supplier    = supplier;
        this.packing     = packing;
        this.transportchargepercentage = transportChargePercentage;

    }

    public Supplier getSupplier() {
        return supplier;
    }

    public void setSupplier( Supplier supplier ) {
        this.supplier = supplier;
    }

    public String getSupplierProductCode() {
        return supplierProductCode;
    }

    public void setSupplierProductCode( String supplierProductCode ) {
        this.supplierProductCode = supplierProductCode;
    }

    public String getSupplierProductDescription() {
        return supplierProductDescription;
    }

    public void setSupplierProductDescription( String supplierProductDescription ) {
        this.supplierProductDescription = supplierProductDescription;
    }

    public String getSupplierSizeCode() {
        return supplierSizeCode;
    }

    public void setSupplierSizeCode( String supplierSizeCode ) {
        this.supplierSizeCode = supplierSizeCode;
    }

    public long getMinOrderQty() {
        return minOrderQty;
    }

    public void setMinOrderQty( long minOrderQty ) {
        this.minOrderQty = minOrderQty;
    }

    public long getBoxQuantity() {
        return boxQuantity;
    }

    public void setBoxQuantity( long boxQuantity ) {
        this.boxQuantity = boxQuantity;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique( boolean unique ) {
        this.unique = unique;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive( boolean active ) {
        this.active = active;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark( String remark ) {
        this.remark = remark;
    }

    public List getAllPurchasePrices() {
        return allPurchasePrices;
    }

    public void setAllPurchasePrices( List allPurchasePrices ) {
        this.allPurchasePrices = allPurchasePrices;
    }

    public List getAllVolumeDiscountPrices() {
        return allVolumeDiscountPrices;
    }

    public void setAllVolumeDiscountPrices( List allVolumeDiscountPrices ) {
        this.allVolumeDiscountPrices = allVolumeDiscountPrices;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup( TurnoverGroup turnoverGroup ) {
        this.turnoverGroup = turnoverGroup;
    }

    public int getPacking() {
        return packing;
    }

    public void setPacking( int packing ) {
        this.packing = packing;
    }

    public int getTransportchargepercentage() {
        return transportchargepercentage;
    }

    public void setTransportchargepercentage( int transportchargepercentage ) {
        this.transportchargepercentage = transportchargepercentage;
    }

    public void setQualityGrade( QualityGrade qualityGrade ) {
         this.qualityGrade = qualityGrade;
    }
    public QualityGrade getQualityGrade() {
        return this.qualityGrade;
    }
    public void setCalculatedQty( long calculatedQty ) {
        this.calculatedQty = calculatedQty;
    }
    public long getCalculatedQty() {
        return this.calculatedQty;
    }
     public  void setAlternativeSupplier( boolean alternativeSupplier ) {
        this.alternativeSupplier = alternativeSupplier;
    }
    public boolean isAlternativeSupplier() {
        return this.alternativeSupplier;
    }

    /**
     * Returns the first active entry in list order whose quantity is at or below the requested
     * quantity, so the list order decides which tier wins. Example: with active tiers stored as
     * 100, 50, 10 and quantity 60, 100 fails and 50 matches, so the 50 tier is returned. Stored as
     * 10, 50, 100, the same call returns the 10 tier.
     */
    public IPOPrice getVolumeDiscountPriceForQuantity( double quantity, boolean returnNullIfNotFound ) {
        if( allVolumeDiscountPrices == null ) {
            // With no volume price list, the flag alone decides between null and actualPrice.
            return returnNullIfNotFound ? null : getActualPrice();
        }
        for( int i = 0; i < allVolumeDiscountPrices.size(); i++ ) {
            SupplierProdVolumeDiscountPrice price = ( SupplierProdVolumeDiscountPrice ) allVolumeDiscountPrices.get( i );
            // Inactive tiers are skipped even when their threshold would match.
            if( price.isActive() && price.getQuantity() <= quantity ) {
                return price;
            }
        }
        // Reached when no tier matches, for example quantity 5 against tiers 100, 50, 10.
        return returnNullIfNotFound ? null : getActualPrice();
    }


    public IPOPrice getVolumeDiscountPriceForQuantity( double quantity ) {
        // Falls back to actualPrice, so it returns null only when no tier matches and actualPrice
        // itself is null.
        return getVolumeDiscountPriceForQuantity( quantity , false );
    }

    public IPOPrice getActualPrice() {
        return actualPrice;
    }

    public void setActualPrice( IPOPrice price ) {
        this.actualPrice = price;
    }

    public void fillDefaultValues() {
        // The superclass defaults are applied first. actualPrice, qualityGrade, calculatedQty,
        // isPreferedSupplier, alternativeSupplier, prio, product and sizeDefinition are not
        // assigned here.
        super.fillDefaultValues();
        this.supplier                     = null;
        this.supplierProductCode          = "";
        this.supplierProductDescription   = "";
        this.supplierSizeCode             = "";
        this.minOrderQty                  = 0;
        this.boxQuantity                  = 0;
        this.unique                       = false;
        this.active                       = false;
        this.remark                       = "";
        this.allPurchasePrices            = null;
        this.allVolumeDiscountPrices      = null;
        this.allProductSizes              = null;
        this.turnoverGroup                = null;
        this.packing                      = 0;
        this.transportchargepercentage    = 0;
        this.startDate                    = null;
        this.qtyAvailableInternalStock    = 0;
    }


    public PersistentObject makeCopy() {
        // The superclass copy supplies the new object. The volume price and product size lists are
        // then rebuilt from this object's own lists.
        SupplierProduct supplierproduct = ( SupplierProduct ) super.makeCopy();
        // Assigned whatever the source holds, so the copy always has a non-null list, empty when
        // the source list is null.
        supplierproduct.allVolumeDiscountPrices = new ArrayList();
        if( allVolumeDiscountPrices != null ) {
            for( Iterator it = allVolumeDiscountPrices.iterator(); it.hasNext(); ) {
                // Each element must be a PersistentObject whose makeCopy result is an IPOChild, or
                // the casts throw.
                IPOChild pfm = ( IPOChild ) ( ( PersistentObject ) it.next() ).makeCopy();
                // The copy gets its own copies of the child objects, flagged for insert; the
                // source's children are left untouched.
                pfm.setDbFlag( 'I' );
                supplierproduct.allVolumeDiscountPrices.add( pfm );
            }
        }
        // Same rule as the volume prices: always non-null on the copy.
        supplierproduct.allProductSizes = new ArrayList();
        if( allProductSizes != null ) {
            for( Iterator it = allProductSizes.iterator(); it.hasNext(); ) {
                IPOChild child = ( IPOChild ) ( ( PersistentObject ) it.next() ).makeCopy();
                child.setDbFlag( 'I' );
                // Product sizes are copied and flagged the same way as the volume prices above.
                supplierproduct.allProductSizes.add( child );
            }
        }
        return supplierproduct;
    }

    public String toString() {
        // The volume prices are built up first so they can be appended after the scalar fields.
        // Each price prints on its own line through its own toString.
        StringBuilder volumePrices = new StringBuilder();
        if( allVolumeDiscountPrices == null) {
            volumePrices.append( ",allVolumeDiscountPrices=null" );
        } else {
            volumePrices.append( ",allVolumeDiscountPrices.size=" + allVolumeDiscountPrices.size() + " ");
            for( int i = 0; i < allVolumeDiscountPrices.size(); i++ ) {
                // The cast assumes every element is a SupplierProdVolumeDiscountPrice.
                SupplierProdVolumeDiscountPrice price = (SupplierProdVolumeDiscountPrice) allVolumeDiscountPrices.get( i );
                volumePrices.append( "\n volumePrice(" + i + ")=" + price );
            }
        }

        return "SupplierProduct: " +
               "ID=" + getID() +
               ",supplier=" + (supplier == null ? "null" : String.valueOf( supplier.getID() )) +
               ",supplierProductCode=" + supplierProductCode +
               ",supplierProductDescription=" + supplierProductDescription +
               ",supplierSizeCode=" + supplierSizeCode +
               ",minOrderQty=" + minOrderQty +
               ",boxQuantity=" + boxQuantity +
               ",unique=" + unique +
               ",active=" + active +
               ",remark=" + remark +
               volumePrices.toString() ;
    }

	public boolean isPreferedSupplier() {
		return isPreferedSupplier;
	}

	public void setPreferedSupplier(boolean isPreferedType) {
		this.isPreferedSupplier = isPreferedType;
	}

	/**
	@return Returns the allProductSizes.
	*/
	public List getAllProductSizes() {
		return allProductSizes;
	}
	/**
	@param allProductSizes The allProductSizes to set.
	*/
	public void setAllProductSizes(List allProductSizes) {
		this.allProductSizes = allProductSizes;
	}
	
	public void addProductSize( ProductSizePerSupProduct productSizePerSupplierProduct ) {
		// The list is created on first use, so this works after fillDefaultValues has set it to
		// null. Duplicates are not checked.
		if( allProductSizes == null ) {
			allProductSizes = new ArrayList();
		}
		allProductSizes.add(productSizePerSupplierProduct);
	}
	
	/**
	@return Returns the startDate.
	*/
	public Date getStartDate() {
		return startDate;
	}
	/**
	@param startDate The startDate to set.
	*/
	public void setStartDate( Date startDate ) {
		this.startDate = startDate;
	}
	
	/**
	 * Writes the non-transient fields first, then startDate converted to a long by ABSDateUtils;
	 * readObject must read back in this same order.
	 */
	private synchronized void writeObject( ObjectOutputStream s ) throws IOException {
		s.defaultWriteObject();
		s.writeLong( ABSDateUtils.fromDateToLong( startDate ) );
	}

	private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// Mirrors writeObject: default fields first, then the long turned back into a date.
		// Reading in any other order would misread the stream.
		startDate = ABSDateUtils.fromLongToDate( s.readLong() );
	}
	
	public void setPrio( final int prio ) {
		this.prio = prio;
	}
	
	public int getPrio() {
		return this.prio;
	}
	
    /**
     * fillDefaultValues resets this quantity to 0.
     */
    public void setQtyAvailableInternalStock( long qtyAvailableInternalStock ) {
        this.qtyAvailableInternalStock = qtyAvailableInternalStock;
    }
    public long getQtyAvailableInternalStock() {
        return this.qtyAvailableInternalStock;
    }
    

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}
}
