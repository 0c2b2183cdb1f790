/*
 * Builds wash invoice lines on an invoice header, either directly for one product-list entry
 * (plpc) at a time or periodically over all of a customer's entries. The direct path looks up wash
 * prices and decides whether a LOG line, a COG line or both are wanted. It then hands line
 * creation to a lease, per-wearer or product-level bean, and afterwards removes the handled wearer
 * inventories from the shared working copy. The periodical path first loads delivery notes and
 * price lists through initializePeriodicalMainData. It then runs every plpc, every dummy entry
 * built from delivery-note lines and the client delivery-note entries through
 * InvoiceLineWashPeriodical. Both paths pass state through instance fields (price, the two create
 * flags, deliveryNotes, the price lists and invoiceEntitiesWash), so the steps of one run must
 * stay in their present order.
 */
package obvatia.bl.invgen.line.wash;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorPeriodical;
import obvatia.bl.invgen.cust.CustomerInvoiceUtillityBean;
import obvatia.bl.invgen.cust.ProcessedCustomerCollections;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator_PLPCbased;
import obvatia.bl.invgen.line.InvoiceLineUnderuse;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.dal.customer.PDOveruseHistory;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the container create a new instance on each lookup, so the mutable per-run
 * fields below are not shared between lookups.
 */
@Service
@Scope("prototype")
public class InvoiceLineWashGenerator extends AbstractInvoiceLineGenerator_PLPCbased {

   /**
    * Mode code returned by checkCog whenever a LOG line is wanted, whether or not a COG line is
    * wanted too; the per-wearer branch also starts with it when createWashLOGLine is set.
    */
   public final static int LOG = 1;

   /**
    * Mode code returned by checkCog only when a COG line is wanted and no LOG line; the per-wearer
    * branch switches to it before it generates the COG part.
    */
   public final static int COG = 2;

   /**
    * Mode code returned by checkCog when neither flag is set; the per-wearer branch starts with it
    * when no LOG line is wanted.
    */
   public final static int COGLOG = 0;

   /**
    * Set fresh by each doGenerateDirectLines call and read by getBilledQty and
    * generateInvoiceLineWashOnProductLevel.
    */
   private boolean createWashCOGLine;

   /**
    * Set by each doGenerateDirectLines call; the per-wearer branch can clear it again before
    * generating, and the cleared value is what later reads see.
    */
   private boolean createWashLOGLine;

   /**
    * Loaded in initializePeriodicalMainData; used for the price lookup of dummy entries and by the
    * loop in doProcessDISPONSIBLE.
    */
   private List<PriceListPerCustomer> wPriceLists;

   /**
    * Loaded in initializePeriodicalMainData; used for non-wash dummy entries and for the first
    * lookup in doProcessDISPONSIBLE.
    */
   private List<PriceListPerCustomer> sPriceLists;

   /**
    * Loaded in initializePeriodicalMainData; only dummy entries built for wash use it, sales
    * dummies get null instead.
    */
   private List<DiscountListPerCustomer> wDiscountLists;

   /**
    * Together with the customer's isDirectInvDeliveries, this decides whether
    * initializePeriodicalMainData loads delivery notes, and whether it can fail for the
    * direct-all-services case.
    */
   private boolean directEUInvoiceRSC;

   /**
    * The same instance is handed to every InvoiceLineWashPeriodical and InvoiceLineUnderuse bean
    * created here, so their price maps, delivery notes and flags are shared and get reset per
    * plpc.
    */
   private InvoiceEntitiesWash invoiceEntitiesWash = new InvoiceEntitiesWash();

   /**
    * Read only when plpc line IDs exist and the FREEOFCHARGECPL setting is 2, to load overuse
    * history for those IDs.
    */
   private PDOveruseHistory pdOveruseHistory;

   private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

   InvoiceLineWashGenerator() {
      super(2, 0);
   }

   public boolean isDirectEUInvoiceRSC() {
      return directEUInvoiceRSC;
   }

   public void setDirectEUInvoiceRSC(boolean directEUInvoiceRSC) {
      this.directEUInvoiceRSC = directEUInvoiceRSC;
   }

   /**
    * Returns the live shared instance, not a copy, so changes made through it reach every bean
    * that holds it.
    */
   public InvoiceEntitiesWash getInvoiceEntities_Wash() {
      return invoiceEntitiesWash;
   }

   @Override
   public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {

      // Returns before any flag, tax group or special charge is touched, so nothing is generated
      // when invoice line type 2 is not defined.
      if (!custInvGen.isInvoiceLineTypeDefined(2))
         return;

      Customer customer = invoiceHeader.getCustomer();
      // The COG line is wanted when plpc reports COG enabled under the system COG setting, or when
      // ChargeWashesOnlyForCOG is 0; both flags can be true, and then a LOG line and a COG line
      // are both built.
      createWashCOGLine = plpc.isCOGEnabled(settingsAndModules.isSsCogEnabled()) || plpc.getChargeWashesOnlyForCOG() == 0;
      createWashLOGLine = plpc.isLOGEnabled();

      // Stored in the inherited taxGroup field, which every generating bean called below receives.
      taxGroup = invoiceLineUtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer, 2, plpc.getProduct().getID());

      // Customer special charges are keyed by line type; only the entry under 2 is merged into
      // specialCharges, and a null map or a missing entry leaves specialCharges as it is.
      Map<Integer, ArrayList<SpecialCharge>> custSpecialChargeWash = invoiceEntities.getInvLineTypeCustSpecCharges(customer);
      if (custSpecialChargeWash != null && custSpecialChargeWash.get(2) != null) {
         specialCharges = PersistentObject.union(specialCharges, custSpecialChargeWash.get(2));
      }

      // True only when the delivered-qty-per-inventory module is on, merchandise type is 2,
      // billing method is 4, ChargeWashesOnlyForCOG is not 4 and the entry is not coded uniquely;
      // such entries go to the lease bean and skip the first wearer-inventory removal below.
      boolean isDeliveredQtyPerInventoryUnitex =
            (settingsAndModules.isModuleDeliveredQtyPerInventory() && plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 4
                  && plpc.getChargeWashesOnlyForCOG() != 4 && !plpc.isCodeUniquely());

      // Proceeds only if line type 2 is present in invoiceLineTypes and the plpc should be
      // invoiced for (2, 0), or is a dummy entry.
      if (invoiceEntities.getInvoiceLineTypes().get(2) != null
            && (plpc.shouldInvoice(2, 0) || plpc.isDummy())) {
         custInvGen.writeDebugMessage(4, "Wash");
         GenericWashPrice gwpCOG = null;
         // findWashPrice below repeats this same lookup; gwp is kept as an object for the
         // per-wearer and product-level beans, while price keeps only its number, or -999 when
         // nothing is found.
         GenericWashPrice gwp = findGenericWashPrice(plpc, invoiceHeader);
         price = findWashPrice(plpc, invoiceHeader);
         // Starts from a null COG price; see findCOGWashPrice for how ChargeWashesOnlyForCOG picks
         // the lookup.
         gwpCOG = findCOGWashPrice(plpc, invoiceHeader, price, gwpCOG);
         // Besides computing the quantity, this records in getBm4PlpcBillingDay whether this plpc
         // is billed on the invoice date.
         int billQuantity = getBilledQty(plpc, invoiceHeader);
         // Checks the LOG price if a LOG line is wanted, otherwise the COG price or -999; the
         // quantity is deliveredAmount + deliveredAmountCOG (e.g. 10 + 4 = 14) unless the
         // billing-day-only setting applies to this billing method, in which case billQuantity is
         // used. If this check fails, no wash line is made for the plpc.
         if (invoiceLineUtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
               createWashLOGLine ? price : (gwpCOG != null ? gwpCOG.getPrice() : -999), !settingsAndModules.isBM4AndSSBm4BillOnBDayOnly(plpc.getBillingMethod()) ? deliveredAmount + deliveredAmountCOG : billQuantity, "Wash", invoiceHeader.getCustomer().getNumber())) {
            custInvGen.writeDebugMessage(4, "checkInvoiceLineDataOK");

            // Changes-per-week entries go to the lease bean; this branch leaves
            // wearerInventoriesCopyForWash unreduced, because both removal passes sit in the else
            // part.
            if (settingsAndModules.isModuleWashChangesPerWeek() && plpc.getBillingMethod() == 5
                  && plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.isChangesPerWeek()) {
               Main.getBean(InvoiceLineWashLease.class).doGenerate(plpc, invoiceHeader, wearerInventoriesCopyForWash, taxGroup, custSpecChargeAmounts);
               // Wearer inventories handled by the lease bean are added to the processed
               // collection for delivered quantities.
               if (wearerInventoriesCopyForWash != null) {
                  invoiceEntities.getProcessedInvoiceEntities().getProcessedWearerInventoriesForDeliveredQty().addAll(wearerInventoriesCopyForWash);
               }
            } else {
               if (isDeliveredQtyPerInventoryUnitex) {
                  Main.getBean(InvoiceLineWashLease.class).doGenerate(plpc, invoiceHeader, wearerInventoriesCopyForWash, taxGroup, custSpecChargeAmounts);
                  if (wearerInventoriesCopyForWash != null) {
                     invoiceEntities.getProcessedInvoiceEntities().getProcessedWearerInventoriesForDeliveredQty().addAll(wearerInventoriesCopyForWash);
                  }
               } else if (customer.getGarmentRentSpecification() == 1 && settingsAndModules.isWashOnWearerLevel()) {
                  // Worked out before the company rule below may clear createWashLOGLine; if it
                  // does, the LOG call is skipped, so the early value is never used.
                  int checkCOG = createWashLOGLine ? LOG : COGLOG;
                  InvoiceLineWashPerWearer invoiceLineWashPerWearerBean = Main.getBean(InvoiceLineWashPerWearer.class);
                  // For the company whose short name matches CustomerCode.AUS, the LOG line is
                  // dropped only when billing method is 3 and price is exactly 0.0; e.g. method 3
                  // with price 0.0 gives false, and method 3 with price 2.5 keeps it.
                  createWashLOGLine =
                        createWashLOGLine && (!CustomerCode.AUS.getCode().equalsIgnoreCase(getCompanyShortName()) || plpc.getBillingMethod() != 3 || price != 0.0);
                  if (createWashLOGLine) {
                     invoiceLineWashPerWearerBean.doGenerate(plpc, invoiceHeader, deliveryNotes, checkCOG, price, discount, taxGroup, custSpecChargeAmounts, specialCharges, gwp);
                  }
                  if (createWashCOGLine) {
                     checkCOG = COG;
                     // COG starts from the LOG price; ChargeWashesOnlyForCOG values 1 and 3 switch
                     // it to the separately looked-up COG price, or -999 when none was found.
                     double priceCOG = price;
                     if (plpc.getChargeWashesOnlyForCOG() == 1 || plpc.getChargeWashesOnlyForCOG() == 3) {
                        priceCOG = (gwpCOG != null ? gwpCOG.getPrice() : -999);
                     }
                     // Unlike the first check, this one uses only deliveredAmountCOG as the
                     // quantity.
                     if (invoiceLineUtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), priceCOG, deliveredAmountCOG,
                           "Wash COG", invoiceHeader.getCustomer().getNumber())) {
                        // gwp is passed as null here, so a product-level fallback started from
                        // this call gets no generic price for its LOG part.
                        generate0LineOnProductLevel(plpc, invoiceHeader, gwpCOG, checkCOG, invoiceLineWashPerWearerBean, priceCOG, null);
                     }
                  }
               } else {
                  // Default path: product-level generation with the invoicing-quantity-zero flag
                  // off.
                  generateInvoiceLineWashOnProductLevel(plpc, invoiceHeader, gwpCOG, false, gwp);
               }
               // Wearer inventories that belong to this plpc are removed from the working copy,
               // and the remainder is passed to reduceDataToProcess; the loop must finish before
               // that call so the reduced collection no longer holds them. Product code "*" and
               // the delivered-qty case skip this pass.
               if (!"*".equals(plpc.getProduct().getCode()) && !isDeliveredQtyPerInventoryUnitex && wearerInventoriesCopyForWash != null) {
                  Iterator itWI = wearerInventoriesCopyForWash.iterator();
                  while (itWI.hasNext()) {
                     WearerInventory wi = (WearerInventory) itWI.next();
                     if (invoiceLineUtilityBean.lineBelongToPLPC(plpc, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod())) {
                        itWI.remove();
                     }
                  }
                  custInvGen.reduceDataToProcess(CustomerCollection.WEARERINVENTORIES_FOR_WASH, wearerInventoriesCopyForWash);
               }

               // This pass runs even when the pass above already removed this plpc's inventories.
               // In the delivered-qty case, which always has billing method 4 and merchandise type
               // 2, it is the pass that removes them, unless garment rent is stopped.
               boolean isGarmentBM4 = (plpc.getProduct().getTypeOfMerchandise() == 2 && !invoiceEntities.isGarmentRentStop() && plpc.getBillingMethod() == 4);
               if (!"*".equals(plpc.getProduct().getCode()) && isGarmentBM4 && wearerInventoriesCopyForWash != null) {
                  Iterator itWI = wearerInventoriesCopyForWash.iterator();
                  while (itWI.hasNext()) {
                     WearerInventory wi = (WearerInventory) itWI.next();
                     if (invoiceLineUtilityBean.lineBelongToPLPC(plpc, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod())) {
                        itWI.remove();
                     }
                  }
                  custInvGen.reduceDataToProcess(CustomerCollection.WEARERINVENTORIES_FOR_WASH, wearerInventoriesCopyForWash);
               }
            }
         }
      }
   }

   /**
    * Makes the COG line through the per-wearer bean. When that bean reports a zero invoicing
    * quantity and the plpc has billing method 4 with ChargeWashesOnlyForCOG 3, it also runs
    * product-level generation with the zero-quantity flag set. For example, method 4, value 3 and
    * a true return give both calls, while value 1 gives only the per-wearer call.
    */
   private void generate0LineOnProductLevel(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, GenericWashPrice gwpCOG, int checkCOG,
         InvoiceLineWashPerWearer invoiceLineWashPerWearerBean, double priceCOG, GenericWashPrice gwp) throws ServerArchipelException {
      boolean isInvoicingQtyZero =
            invoiceLineWashPerWearerBean.doGenerate(plpc, invoiceHeader, deliveryNotes, checkCOG, priceCOG, discount, taxGroup, custSpecChargeAmounts, specialCharges, gwpCOG);
      if (isInvoicingQtyZero && isBm4AndCogOnly(plpc)) {
         generateInvoiceLineWashOnProductLevel(plpc, invoiceHeader, gwpCOG, isInvoicingQtyZero, gwp);
      }
   }

   /**
    * Starts from deliveredAmount minus amountToMinus, cut to an int and floored at 0; e.g. 12.9 -
    * 2 = 10.9 gives 10, and 7.5 - 10 = -2.5 gives (int) -2 and then 0. On a billing day under the
    * billing-day-only setting, the delivered quantities summed from the invoice-line store for
    * this customer, product, size and finishing method are added, filtered by the mode from
    * checkCog.
    */
   private int getBilledQty(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
      int billQuantity = Math.max(0, (int) (deliveredAmount - amountToMinus));
      // The map entry is written before it is read on the next line, so the unboxing there never
      // meets null; generateInvoiceLineWashOnProductLevel later overwrites the same entry.
      invoiceEntities.getBm4PlpcBillingDay().put(plpc.getID(), plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) && settingsAndModules.isBM4AndSSBm4BillOnBDayOnly(plpc.getBillingMethod()));
      if (invoiceEntities.getBm4PlpcBillingDay().get(plpc.getID())) {
         billQuantity += pdInvoiceLine.sumOfDeliveredQtysForGarmentWash(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
               plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), checkCog(createWashCOGLine, createWashLOGLine));
      }
      return billQuantity;
   }

   /**
    * True only for billing method 4 with ChargeWashesOnlyForCOG 3.
    */
   private boolean isBm4AndCogOnly(ProductListPerCustomer plpc) {
      return plpc.getBillingMethod() == 4 && plpc.getChargeWashesOnlyForCOG() == 3;
   }

   /**
    * A new LOG-or-COG bean is fetched on every call and told whether the invoicing quantity is
    * zero before any line is made. The boolean passed to the bean is false for the LOG line and
    * true for the COG line. The AUSCUSTOM per-size variant is used for merchandise type 2 in both
    * cases.
    */
   private void generateInvoiceLineWashOnProductLevel(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, GenericWashPrice gwpCOG, boolean isInvoicingQtyZero, GenericWashPrice gwp)
         throws ServerArchipelException {
      InvoiceLineWashLogorCog invoiceLineWashLogOrCogBean = Main.getBean(InvoiceLineWashLogorCog.class);
      invoiceLineWashLogOrCogBean.setInvoicingQtyZero(isInvoicingQtyZero);
      if (createWashLOGLine) {
         if (settingsAndModules.hasModule(ABSModules.AUSCUSTOM) && plpc.getProduct().getTypeOfMerchandise() == 2) {
            invoiceLineWashLogOrCogBean.doGeneratePerSizeForAUSCUSTOMAndGarment(plpc, invoiceHeader, deliveryNotes, price, discount, taxGroup, specialCharges, custSpecChargeAmounts, false, gwp);
         } else {
            invoiceLineWashLogOrCogBean.doGenerate(plpc, invoiceHeader, deliveryNotes, price, discount, taxGroup, specialCharges, custSpecChargeAmounts, false, gwp);
         }
      }
      // Truncates deliveredAmountCOG; the map entry is reset to false and set back to true only on
      // a billing day under the billing-day-only setting, when the stored delivered quantities are
      // added.
      int billQuantityPerSize = (int) deliveredAmountCOG;
      invoiceEntities.getBm4PlpcBillingDay().put(plpc.getID(), false);

      if (plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) && settingsAndModules.isBM4AndSSBm4BillOnBDayOnly(plpc.getBillingMethod())) {
         billQuantityPerSize += pdInvoiceLine.sumOfDeliveredQtysForGarmentWash(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
               plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), checkCog(createWashCOGLine, createWashLOGLine));
         invoiceEntities.getBm4PlpcBillingDay().put(plpc.getID(), true);
      }
      // A COG line is made when COG is wanted and there is COG quantity, or no LOG line, or a
      // positive billing-day quantity; e.g. both flags set, deliveredAmountCOG 0 and no billing
      // day produce no COG line.
      if (createWashCOGLine
            && (deliveredAmountCOG > 0 || !createWashLOGLine || (settingsAndModules.isBM4AndSSBm4BillOnBDayOnly(plpc.getBillingMethod()) && billQuantityPerSize > 0))) {
         double priceCOG = gwpCOG == null ? -999 : gwpCOG.getPrice();
         // Overwrites the price field with the COG price, so after this call price no longer holds
         // the LOG price; the AUSCUSTOM call below reads it from there.
         price = priceCOG;
         // The check uses deliveredAmountCOG even when billQuantityPerSize was raised by the
         // billing-day sum.
         if (invoiceLineUtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), priceCOG, deliveredAmountCOG, "Wash COG",
               invoiceHeader.getCustomer().getNumber())) {
            if (settingsAndModules.hasModule(ABSModules.AUSCUSTOM) && plpc.getProduct().getTypeOfMerchandise() == 2) {
               invoiceLineWashLogOrCogBean.doGeneratePerSizeForAUSCUSTOMAndGarment(plpc, invoiceHeader, deliveryNotes, price, discount, taxGroup, specialCharges, custSpecChargeAmounts, true,
                     gwpCOG);
            } else {
               invoiceLineWashLogOrCogBean.doGenerate(plpc, invoiceHeader, deliveryNotes, priceCOG, discount, taxGroup, specialCharges, custSpecChargeAmounts, true, gwpCOG);
            }
            // Sets subtype 15 on whatever line is last in the header after the bean ran.
            if (invoiceHeader.getInvoiceLines() != null && !invoiceHeader.getInvoiceLines().isEmpty())
               invoiceHeader.getInvoiceLines().get(invoiceHeader.getInvoiceLines().size() - 1).setInvoiceLineSubType(15L);
         }
      }
   }

   /**
    * LOG wins when both flags are set: both true gives 1, COG only gives 2, neither gives 0.
    */
   private int checkCog(boolean createWashCOGLine, boolean createWashLOGLine) {
      return createWashLOGLine ? LOG : (createWashCOGLine ? COG : COGLOG);
   }

   /**
    * Values 1 and 3 of ChargeWashesOnlyForCOG look up the COG price with type 2, or 4 when price
    * usage is 1. Value 0 reuses the LOG price passed in, which may be -999.
    */
   private GenericWashPrice findCOGWashPrice(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, double price, GenericWashPrice gwpCOG) throws ServerArchipelException {
      if (plpc.getChargeWashesOnlyForCOG() == 1 || plpc.getChargeWashesOnlyForCOG() == 3) {
         gwpCOG = pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 2, invoiceHeader.getCustomer().getID(),
               plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), plpc.getID());
      }

      if (plpc.getChargeWashesOnlyForCOG() == 0) {
         gwpCOG = new GenericWashPrice();
         gwpCOG.setPrice(price);
      }

      // When the first lookup found nothing, value 1 gets a second lookup through the overload
      // with an extra true argument; value 3 has no second lookup and stays null, as do values
      // outside 0, 1 and 3.
      if (gwpCOG == null) {
         if (plpc.getChargeWashesOnlyForCOG() == 0) {
            gwpCOG = pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 1, invoiceHeader.getCustomer().getID(),
                  plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), true, plpc.getID());
         }
         if (plpc.getChargeWashesOnlyForCOG() == 1) {
            gwpCOG = pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 2, invoiceHeader.getCustomer().getID(),
                  plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), true, plpc.getID());
         }
      }
      return gwpCOG;
   }

   /**
    * Looks up with type 4 when price usage is 1 and with type 1 otherwise, for the plpc's product,
    * size and finishing method on the invoice date.
    */
   private GenericWashPrice findGenericWashPrice(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
      return pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 1, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
            plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), plpc.getID());
   }

   /**
    * -999 stands for no price found, and callers pass it on to checkInvoiceLineData.
    */
   private double findWashPrice(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
      GenericWashPrice gwp = findGenericWashPrice(plpc, invoiceHeader);
      return gwp == null ? -999 : gwp.getPrice();
   }

   @Override
   protected String getInvoiceLineGeneratorName() {
      return InvoiceLineGenerator.WASH.getName();
   }

   /* Periodical Wash Invoice Lines */
   public void doGenerateWashPeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {

      // Nothing is generated, not even the later price-list reset, when invoice line type 2 is not
      // defined.
      if (!isInvoiceLineTypeDefined(2))
         return;
      InvoiceLineWashUtilityBean utility_Wash = Main.getBean(InvoiceLineWashUtilityBean.class);
      CustomerInvoiceUtillityBean utility = Main.getBean(CustomerInvoiceUtillityBean.class);
      // Settings are read once and passed into every shouldInvoice call in the loop below.
      boolean hasUnderUse = settingsAndModules.hasModule(ABSModules.UNDERUSE);
      boolean ssCogEnabled = settingsAndModules.isSsCogEnabled();
      boolean ssChargeWashChangesWeek = settingsAndModules.isSsChargeWashChangesWeek();
      boolean hasHeavySoil = settingsAndModules.isModuleHeavySoil();

      custInvGen.writeDebugMessage(1, "Create WASH Invoice Lines");

      // plpcs must be set before initializePeriodicalMainData, which passes it to delivery-note
      // preparation and price-date setup and logs its size.
      plpcs = (ArrayList<ProductListPerCustomer>) custInvGen.getInitialCollection(CustomerCollection.PLPC);
      // A false return means the direct-all-services error was logged; generation stops for this
      // header.
      if (!initializePeriodicalMainData(invoiceHeader))
         return;

      ArrayList cdnLines = (ArrayList) custInvGen.getInitialCollection(CustomerCollection.CLIENTDELIVERYNOTELINES);

      // Only the periodical generator fills the client delivery-note data for special charges, and
      // it receives a fresh empty list as its first argument.
      if (custInvGen instanceof CustomerInvoiceGeneratorPeriodical) {
         ((CustomerInvoiceGeneratorPeriodical) custInvGen).fillCDNForCustomerSpecialCharge(new ArrayList(), cdnLines);
      }

      custInvGen.getInitialCollection(CustomerCollection.CDNFORPRINTQUEUELABEL);
      // Copied into invoiceEntitiesWash because InvoiceLineWashPeriodical reads them from there.
      invoiceEntitiesWash.setCheckFreeOfCharge(custInvGen.getParam().isCheckFreeOfCharge());
      invoiceEntitiesWash.setCdnLines(cdnLines);

      if (plpcs != null && !plpcs.isEmpty()) {
         Iterator it = plpcs.iterator();
         while (it.hasNext()) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
            // Entries invoiced neither for wash with the current settings nor as (5, 0) are
            // skipped. Their matching delivery-note lines go to removeMatchingLines unless all
            // services are invoiced directly. getDummyPLPCList later builds entries from the lines
            // left in deliveryNotes.
            if (!(plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, false, hasHeavySoil, ssChargeWashChangesWeek) || plpc.shouldInvoice(5, 0))) {
               custInvGen
                     .writeDebugMessage(2, "SKIP " + plpc.getProduct().getCode() + "," + plpc.getSizeDefinition().getCode() + "," + plpc.getFinishingMethod().getCode());
               if (deliveryNotes != null && !custInvGen.getInvoiceEntities().isDirectInvoiceAllServices()) {
                  utility.removeMatchingLines(plpc, deliveryNotes, false);
               }
               continue;
            }
            // Per-plpc wash and sales state in the shared entity is reset before this plpc's
            // discount and per-date prices are built, so values from the previous plpc don't carry
            // over.
            invoiceEntitiesWash.resetInvoiceEntitiesWASHFor_PLPC();
            invoiceEntitiesWash.resetInvoiceEntitiesSALESFor_PLPC();
            plpc.setCurrentDiscount(1, pdPrices.findDiscount(1, invoiceEntitiesWash.getWashDiscountPriceList(invoiceHeader), plpc, invoiceHeader.getEndDate()));
            builPriceAndDiscount(plpc, invoiceHeader);
            // Number of header lines before this plpc, e.g. 5 when five lines exist or 0 for a
            // null list; the underuse bean receives it with the same plpc.
            int lastLineIndex = invoiceHeader.getInvoiceLines() == null ? 0 : invoiceHeader.getInvoiceLines().size();

            custInvGen.writeDebugMessage(2,
                  "PROCESS PLPC " + plpc.getProduct().getCode() + "," + plpc.getSizeDefinition().getCode() + "," + plpc.getFinishingMethod().getCode() + ", ChargeWashesOnlyForCOG= "
                        + plpc.getDescriptionChargeWashesOnlyForCOG());
            // A "*" size code is expanded into dummy entries taken from the delivery notes, except
            // for soil-based entries with billing method 3. Wash entries use the wash lists with
            // code 1, the others the sales lists, no discounts and code 4. The "*" plpc itself
            // still gets its own line below.
            if (plpc.getSizeDefinition().getCode().equals("*") && (!plpc.isInvWashBasedOnSoil() || plpc.getBillingMethod() != 3)) {
               boolean wash = plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, false, hasHeavySoil, ssChargeWashChangesWeek);
               ArrayList<ProductListPerCustomer> dummyPLPCs = utility_Wash.getDummyPLPCLinesFromPN(custInvGen, invoiceHeader, plpc, deliveryNotes, wash ? wPriceLists : sPriceLists,
                     wash ? wDiscountLists : null, wash ? 1 : 4);
               if (dummyPLPCs != null) {
                  HashMap allActiveWASHPricesPerDatePerSize = new HashMap();
                  HashMap allActiveSALESPricesPerDatePerSize = new HashMap();
                  Iterator<ProductListPerCustomer> itDummy = dummyPLPCs.iterator();
                  while (itDummy.hasNext()) {
                     ProductListPerCustomer dummyPLPC = itDummy.next();
                     builPriceAndDiscount(dummyPLPC, invoiceHeader);
                     createWashLine(invoiceHeader, dummyPLPC, true);
                  }
                  allActiveWASHPricesPerDatePerSize.clear();
                  allActiveWASHPricesPerDatePerSize = null;

                  allActiveSALESPricesPerDatePerSize.clear();
                  allActiveSALESPricesPerDatePerSize = null;
               }
            }
            // Regular entries pass true so InvoiceLineWashPeriodical checks delivery dates; dummy
            // entries from delivery-note lines pass false.
            createWashLine(invoiceHeader, plpc, true);
            // The underuse bean gets the same shared entity and the pre-plpc line count.
            if (hasUnderUse) {
               InvoiceLineUnderuse invLineUnderuse = Main.getBean(InvoiceLineUnderuse.class);
               invLineUnderuse.setInvoiceEntityWash(invoiceEntitiesWash);
               invLineUnderuse.doGeneratePeriodicalLines(plpc, invoiceHeader, lastLineIndex);
            }
         }
      }

      // Second pass over products present on delivery-note lines, built by getDummyPLPCList after
      // the first pass removed the skipped entries' lines.
      List<ProductListPerCustomer> plpclistdummy = getDummyPLPCList(invoiceHeader);
      if (plpclistdummy != null && !plpclistdummy.isEmpty()) {
         Iterator<ProductListPerCustomer> itp = plpclistdummy.iterator();
         while (itp.hasNext()) {
            ProductListPerCustomer plpc = itp.next();
            custInvGen.writeDebugMessage(2,
                  "PROCESS PRODUCTS NOT IN PLPC " + plpc.getProduct().getCode() + "," + plpc.getSizeDefinition().getCode() + "," + plpc.getFinishingMethod().getCode());
            invoiceEntitiesWash.resetInvoiceEntitiesWASHFor_PLPC();
            invoiceEntitiesWash.resetInvoiceEntitiesSALESFor_PLPC();
            builPriceAndDiscount(plpc, invoiceHeader);
            createWashLine(invoiceHeader, plpc, false);
         }
      }
      // Runs after both passes, with null for the client delivery-note lines argument and the
      // customer activities from invoiceEntities.
      doProcessDISPONSIBLE(invoiceHeader, null, invoiceEntities.getCustomerActivities());
      // Reached only after a successful initialization, so an early return leaves the price lists
      // in place.
      invoiceEntitiesWash.resetAllPriceListFor_PLPC();
   }

   /**
    * Each call gets a new InvoiceLineWashPeriodical bean but the same shared entity, so the four
    * settings below overwrite those of the previous call and must be set before
    * createWASHorSALESInvoiceLines.
    */
   private void createWashLine(InvoiceHeader invoiceHeader, ProductListPerCustomer dummyPLPC, boolean checkDeliveryDate) throws ServerArchipelException {
      InvoiceLineWashPeriodical invWash = Main.getBean(InvoiceLineWashPeriodical.class);
      invWash.setInvEntWash(getInvoiceEntities_Wash());
      invWash.getInvEntWash().setCheckDeliveryDate(checkDeliveryDate);
      invWash.getInvEntWash().setDeliveryNotes(deliveryNotes);
      invWash.getInvEntWash().setInvoiceLineBasedOnSoil(false);
      invWash.getInvEntWash().setInvoiceLineCreated(false);
      invWash.createWASHorSALESInvoiceLines(invoiceHeader, dummyPLPC);
   }

   /**
    * Fills the shared entity's per-date maps twice: with code 1 into the WASH lists and prices,
    * and with code 4 into the SALES lists and prices.
    */
   private void builPriceAndDiscount(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
      invoiceLineUtilityBean.buildPricesPerDate(settingsAndModules, invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 1,
            invoiceEntitiesWash.getAllActiveWASHPriceListsPerDate(), invoiceEntitiesWash.getAllActiveWASHPricesPerDate(), custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());

      invoiceLineUtilityBean.buildPricesPerDate(settingsAndModules, invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 4,
            invoiceEntitiesWash.getAllActiveSALESPriceListsPerDate(), invoiceEntitiesWash.getAllActiveSALESPricesPerDate(), custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());
   }

   @Override
   protected boolean initializePeriodicalMainData(InvoiceHeader invoiceHeader) throws ServerArchipelException {
      // Sales-order and from-delivery-note runs take their notes from getCollectionForSalesOrder
      // rather than from the initial collection.
      if (custInvGen.getGlobalParam().isForSalesOrder() || custInvGen.getParam().isFromDeliveryNote()) {
         deliveryNotes = getCollectionForSalesOrder();
      } else {
         // The condition reduces to isDirectEUInvoiceRSC() being true while the customer is not
         // isDirectInvDeliveries; then deliveryNotes keeps the value it already had.
         if ((!invoiceHeader.getCustomer().isDirectInvDeliveries() || !isDirectEUInvoiceRSC()) && isDirectEUInvoiceRSC()) {
            // do not set deliveryNotes
         } else {
            // Copies the initial collection into a new list; the PackingNote objects are shared,
            // so later changes to a note's lines or IDs are seen through both.
            deliveryNotes = new ArrayList<PackingNote>((ArrayList) custInvGen.getInitialCollection(CustomerCollection.DELIVERYNOTE));
         }
      }
      // Recreated on every call, so notes without lines from an earlier run are not carried over.
      deliveryNotesWihoutLines = new ArrayList<>();
      ArrayList allPnlIds = new ArrayList();
      if (deliveryNotes != null && !deliveryNotes.isEmpty()) {
         Iterator itDN = deliveryNotes.iterator();
         while (itDN.hasNext()) {
            PackingNote packingNote = (PackingNote) itDN.next();
            List pnlines = packingNote.getAllPackingNoteLines();
            if (pnlines != null && !pnlines.isEmpty()) {
               Iterator itLines = pnlines.iterator();
               ArrayList pnlIdToAdd = packingNote.getPackingNoteLinesIds();
               if (pnlIdToAdd == null) {
                  pnlIdToAdd = new ArrayList();
               }
               while (itLines.hasNext()) {
                  PackingNoteLine pnLine = (PackingNoteLine) itLines.next();
                  if (pnLine.getID() != -1L && !pnlIdToAdd.contains(pnLine.getID())) {
                     pnlIdToAdd.add(pnLine.getID());
                  }
               }
               packingNote.setPackingNoteLinesIds(pnlIdToAdd);
            }
            if (packingNote.getPackingNoteLinesIds() != null && !packingNote.getPackingNoteLinesIds().isEmpty()) {
               // IDs are gathered across all notes without checking for duplicates between notes.
               allPnlIds.addAll(packingNote.getPackingNoteLinesIds());
            }
            List pnContainer = packingNote.getAllPNContainers();
            // A note without lines counts as without lines unless one of its containers has a
            // weighing category; the labelled break ends the container scan at the first such
            // container.
            boolean noPNCtoBeInvoiced = true;
            if (pnlines == null || pnlines.isEmpty()) {
               containerCheck: if (pnContainer != null && !pnContainer.isEmpty()) {
                  Iterator itLines = pnContainer.iterator();
                  while (itLines.hasNext()) {
                     PackingNoteContainer pnc = (PackingNoteContainer) itLines.next();
                     if (pnc.getWeighingCategory() != null) {
                        noPNCtoBeInvoiced = false;
                        break containerCheck;
                     }
                  }
               }
               if (pnContainer == null || pnContainer.isEmpty() || noPNCtoBeInvoiced) {
                  deliveryNotesWihoutLines.add(packingNote);
               }
            }
         }
      }
      // Fails when all services are invoiced directly, the EU RSC flag and the SMG company setting
      // are both on, and there are no notes, or exactly one note and it is without lines. For
      // example, one note with no lines and no weighed container makes both sizes 1, so the error
      // is logged and false is returned.
      if (custInvGen.getInvoiceEntities().isDirectInvoiceAllServices() && isDirectEUInvoiceRSC() && custInvGen.getSettingOrModule().isForCompanySMG()
            && (deliveryNotes == null || deliveryNotes.isEmpty() || (deliveryNotes.size() == 1 && deliveryNotesWihoutLines.size() == 1))) {
         custInvGen.writeErrorLOG(res.getString("msgDirectAllServicesNoPNorPNL"));
         return false;
      }
      /* DeliveryNotesWihoutLines are used to keep wrong DNs without lines */
      ProcessedCustomerCollections processEntity = custInvGen.getInvoiceEntities().getProcessedInvoiceEntities();
      // Stored in the processed entities so the notes without lines stay available after this
      // call.
      processEntity.setDeliveryNotesWihoutLines(deliveryNotesWihoutLines);

      // The same list, possibly null, is handed to the invoice entities, the parameters and the
      // shared wash entity.
      custInvGen.getInvoiceEntities().setDeliveryDatesNoCorrTickets(deliveryNotes, settingsAndModules.getSsSpcChargePerDelNot());
      custInvGen.getParam().setDeliveryNotes(deliveryNotes);
      invoiceEntitiesWash.setDeliveryNotes(deliveryNotes);

      // Overuse history is fetched only when line IDs exist and the FREEOFCHARGECPL setting is 2.
      if (!allPnlIds.isEmpty() && settingsAndModules.getIntSystemSetting("FREEOFCHARGECPL") == 2) {
         invoiceEntitiesWash.setAllOveruseHistory(pdOveruseHistory.getAllOveruseHistoryToInvoice(allPnlIds));
      }
      custInvGen.writeDebugMessage(1, "Number of PLPC lines=" + plpcs.size());

      wPriceLists = invoiceEntitiesWash.getWashPriceList(invoiceHeader);
      sPriceLists = invoiceEntitiesWash.getSalesPriceList(invoiceHeader);
      wDiscountLists = invoiceEntitiesWash.getWashDiscountPriceList(invoiceHeader);

      // -1 is logged for a null list, so it can be told apart from an empty one.
      custInvGen.writeDebugMessage(3,
            "Number of Wash Price Lists active at " + String.valueOf(invoiceHeader.getEndDate()) + "=" + (wPriceLists == null ? -1 : wPriceLists.size()));
      custInvGen.writeDebugMessage(3, "Number of Wash Discount Lists active at " + String.valueOf(invoiceHeader.getEndDate()) + "="
            + (wDiscountLists == null ? -1 : wDiscountLists.size()));
      custInvGen.writeDebugMessage(3,
            "Number of Sales Price Lists active at " + String.valueOf(invoiceHeader.getEndDate()) + "=" + (sPriceLists == null ? -1 : sPriceLists.size()));

      // Needs plpcs and deliveryNotes set above.
      invoiceEntitiesWash.initializeSalesWashPriceDates(plpcs, settingsAndModules, invoiceHeader, deliveryNotes, null, custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());
      return true;
   }

   /**
    * Also assigns the parameters' notes to the deliveryNotes field as a side effect; the caller
    * then overwrites it with this method's result. Notes with origin 11 or 12 are left out before
    * the not-invoiced lookup. A null parameter list passes null to that lookup.
    */
   private ArrayList<PackingNote> getCollectionForSalesOrder() throws ServerArchipelException {
      ArrayList<PackingNote> deliveryNotesExcludingTrade = null;
      CustomerInvoiceUtillityBean utility = Main.getBean(CustomerInvoiceUtillityBean.class);
      deliveryNotes = custInvGen.getParam().getDeliveryNotes();

      if (deliveryNotes != null) {
         deliveryNotesExcludingTrade = new ArrayList<PackingNote>();
         if (!deliveryNotes.isEmpty()) {
            Iterator<PackingNote> itDN = deliveryNotes.iterator();
            while (itDN.hasNext()) {
               PackingNote packingNote = itDN.next();
               boolean isPackingNoteForTrade = (packingNote.getOrigin() == 11 || packingNote.getOrigin() == 12);
               if (!isPackingNoteForTrade) {
                  deliveryNotesExcludingTrade.add(packingNote);
               }
            }
         }
      }

      ArrayList<PackingNote> deliveryNotesWash = pdPackingNote.getNotInvoicedNotes(deliveryNotesExcludingTrade);

      // A null result ends here, so lines are neither filled nor prepared and the parameters keep
      // the list they had.
      if (deliveryNotesWash == null)
         return null;
      pdPackingNoteLine.fillLinesToInvoice(deliveryNotesWash);
      utility.prepareDeliveryNoteLines(custInvGen, plpcs, deliveryNotesWash, true);

      // The prepared list replaces the parameters' notes, so later readers of
      // getParam().getDeliveryNotes() see only not-invoiced, non-trade notes.
      custInvGen.getParam().setDeliveryNotes(deliveryNotesWash);
      return deliveryNotesWash;
   }

   /**
    * Loops until getDummyPLPCfromCDN returns null. The first lookup uses the sales lists with no
    * discount list; every later lookup uses the wash lists and wash discounts. An entry whose
    * customer ID is -1 is only logged.
    */
   private void doProcessDISPONSIBLE(InvoiceHeader invoiceHeader, ArrayList cdnLines, ArrayList custActivities) throws ServerArchipelException {
      ProductListPerCustomer plpc = getDummyPLPCfromCDN(cdnLines, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), sPriceLists, null,
            3, custActivities);
      InvoiceLineUtilityBean utility = Main.getBean(InvoiceLineUtilityBean.class);

      while (plpc != null) {
         if (plpc.getCustomerID() == -1) {
            custInvGen.writeDebugMessage(2, "PRODUCT " + plpc.getProduct().getCode() + "," + plpc.getSizeDefinition().getCode() + ","
                  + plpc.getFinishingMethod().getCode() + " will not be invoiced: Activity is separate or with different frequency");

         } else {
            custInvGen.writeDebugMessage(2,
                  "PROCESS PRODUCTS NOT IN PLPC from client delivery notes  " + plpc.getProduct().getCode() + "," + plpc.getSizeDefinition().getCode() + "," + plpc.getFinishingMethod().getCode());
            // Only sales state is reset and only sales prices (code 4) are built, since these
            // entries don't pass through builPriceAndDiscount.
            invoiceEntitiesWash.resetInvoiceEntitiesSALESFor_PLPC();

            utility.buildPricesPerDate(settingsAndModules, invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 4,
                  invoiceEntitiesWash.getAllActiveSALESPriceListsPerDate(), invoiceEntitiesWash.getAllActiveSALESPricesPerDate(), custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());
            createWashLine(invoiceHeader, plpc, false);
         }
         plpc = getDummyPLPCfromCDN(cdnLines, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), wPriceLists, wDiscountLists, 3, custActivities);
      }
   }

   @Override
   protected List<ProductListPerCustomer> getDummyPLPCList(InvoiceHeader invoiceHeader) throws ServerArchipelException {
      boolean directInvoiceAllServices = custInvGen.getInvoiceEntities().isDirectInvoiceAllServices();
      boolean hasUnderUse = settingsAndModules.hasModule(ABSModules.UNDERUSE);
      boolean forCompanyLLG = settingsAndModules.isForCompanyLLG();
      boolean ssCogEnabled = settingsAndModules.isSsCogEnabled();
      boolean ssChargeWashChangesWeek = settingsAndModules.isSsChargeWashChangesWeek();
      boolean hasAUSCustom = settingsAndModules.hasModule(ABSModules.AUSCUSTOM);
      boolean skipAutomaticSalesPLPCs = false;
      List<PriceListPerCustomer> salesPriceLists = invoiceEntitiesWash.getSalesPriceList(invoiceHeader);
      List<PriceListPerCustomer> washPriceLists = invoiceEntitiesWash.getWashPriceList(invoiceHeader);
      List<DiscountListPerCustomer> washDiscountLists = invoiceEntitiesWash.getWashDiscountPriceList(invoiceHeader);
      ArrayList<ProductListPerCustomer> plpclistdummy = new ArrayList<ProductListPerCustomer>();

      if (deliveryNotes != null) {
         Iterator<PackingNote> it = deliveryNotes.iterator();
         while (it.hasNext()) {
            PackingNote packingNote = it.next();
            if (packingNote.getAllPackingNoteLines() == null || packingNote.getFreeOfChargeReason() != null)
               continue;

            Iterator<PackingNoteLine> itLines = packingNote.getAllPackingNoteLines().iterator();
            while (itLines.hasNext()) {
               PackingNoteLine pnLine = itLines.next();
               ProductListPerCustomer plpc1 = new ProductListPerCustomer();
               plpc1.setCustomerID(invoiceHeader.getCustomer().getID());
               // Billing method 4 is in place for the existence check and the shouldInvoice calls
               // below; the entry leaves with 0.
               plpc1.setBillingMethod(4);
               plpc1.setProduct(pnLine.getProduct());
               plpc1.setSizeDefinition(pnLine.getSizeDefinition());
               plpc1.setFinishingMethod(pnLine.getFinishingMethod());
               plpc1.setDummy(true);
               // Direct-all-services runs use the lookup overload with two extra true arguments;
               // isPLPC is 0, 1 or 2 in the checks below.
               int isPLPC = directInvoiceAllServices ? pdProductListPerCustomer.existsProductListPerCustomer(plpc1, true, true) : pdProductListPerCustomer.existsProductListPerCustomer(plpc1);
               invoiceEntities.getProductFromList(plpc1.getProduct());
               invoiceEntities.getSizeDefinitionFromList(plpc1.getSizeDefinition());
               invoiceEntities.getFinishingMethodFromList(plpc1.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage());

               // Computed per line: true only with the AUSCUSTOM module, an existing entry and
               // automatic sales.
               skipAutomaticSalesPLPCs = hasAUSCustom && (isPLPC != 0) && plpc1.isAutomaticSales();
               // Merchandise type 3 gets a sales price (code 4) only if line type 5 is defined and
               // the line isn't skipped. Otherwise the line and its ID are removed from the note
               // itself, so later readers of that note no longer see it.
               if (plpc1.getProduct().getTypeOfMerchandise() == 3) {
                  if (isInvoiceLineTypeDefined(5) && !skipAutomaticSalesPLPCs) {
                     plpc1.setCurrentPrice(4, pdPrices.findPriceForPriceLists(4, salesPriceLists, plpc1, invoiceHeader.getEndDate(), false));
                  } else {
                     // Long.valueOf makes List.remove(Object) run, so the ID value is removed
                     // rather than the element at that index.
                     packingNote.getPackingNoteLinesIds().remove(Long.valueOf(pnLine.getID()));
                     itLines.remove();
                     continue;
                  }
               } else {
                  if (isInvoiceLineTypeDefined(2)) {
                     // Lines whose existing entry is not wash-invoiced, or is sales-invoiced, are
                     // dropped from the note's lines.
                     if ((isPLPC == 2 || isPLPC == 1)
                           && (!plpc1.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek) || plpc1.shouldInvoice(5, 0))) {
                        itLines.remove();
                        continue;
                     }
                     // For the LLG company, products with no entry are given
                     // ChargeWashesOnlyForCOG 0.
                     if (isPLPC == 0 && forCompanyLLG) {
                        plpc1.setChargeWashesOnlyForCOG(0);
                     }
                     plpc1.setCurrentPrice(1, pdPrices.findPriceForPriceLists(1, washPriceLists, plpc1, invoiceHeader.getEndDate(), false));
                     plpc1.setCurrentDiscount(1, pdPrices.findDiscount(1, washDiscountLists, plpc1, invoiceHeader.getEndDate()));
                  } else {
                     packingNote.getPackingNoteLinesIds().remove(Long.valueOf(pnLine.getID()));
                     itLines.remove();
                     continue;
                  }
               }
               plpc1.setBillingMethod(0);
               invoiceEntities.updateStrDescription(plpc1.getProduct(), invoiceHeader.getCustomer().getLanguage());
               invoiceEntities.updateStrDescription(plpc1.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
               invoiceEntities.updateStrDescription(plpc1.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage());
               boolean found = false;
               // A custom code for the product group replaces the group's code and adds a
               // description under 'X'. If loadInfo throws NoDataFoundException, the entry is
               // treated as having no custom code, and the process BU ID is not set either, since
               // that call comes after loadInfo.
               try {
                  ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
                  pgpc.setCustomer(invoiceHeader.getCustomer());
                  pgpc.setProductGroup(plpc1.getProduct().getProductGroup());
                  pdProductGroupPerCustomer.loadInfo(pgpc, false);
                  plpc1.setProcessBU_ID(packingNote.getProcessBU().getID());
                  if (pgpc.getCustomCode() != null) {
                     plpc1.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
                     plpc1.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
                     found = true;
                  }
               } catch (NoDataFoundException e) {
                  // do nothing
               }

               // Without a custom code, the group is loaded from invoiceEntities and given its
               // description in the customer's language.
               if (!found) {
                  invoiceEntities.getProductGroupFromList(plpc1.getProduct().getProductGroup());
                  invoiceEntities.updateStrDescription(plpc1.getProduct().getProductGroup(), invoiceHeader.getCustomer().getLanguage());
               }
               if (plpc1 != null) {
                  plpc1.setCustomCode(pnLine.getProduct().getCode());
                  plpc1.setCustomDescription(pnLine.getProduct().getDescription());
                  plpclistdummy.add(plpc1);
                  // IDs are negative and follow the list position (first entry -1, second -2), so
                  // they stay unique within this list.
                  plpc1.setID(-1L * plpclistdummy.size());
               }
            }
         }
      }
      return plpclistdummy;
   }
}
