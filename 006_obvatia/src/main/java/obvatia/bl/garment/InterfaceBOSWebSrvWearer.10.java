package obvatia.bl.garment;
import obvatia.bl.HelperService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {
    ArrayList selections;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
		private void productSizeChange(WearerEmployment wearerEmployment, WearerInventory wearerInventoryWS) throws ServerArchipelException {
			String codeError = "";
			WearerInventory wearerInventoryOld = null;
			long wearerInventoryID = 0;
			try {
				ProductListPerCustomer plpcSize = null;

				//check product ID
				long prodID = 0;
				// An empty codeError means no check has failed yet. Every later step runs only
				// while it is still empty, so the first failing check decides the code that is
				// returned.
				if ("".equals(codeError)) {
					try {
						// A lookup that throws is reported as WRR028, the same code as a missing
						// inventory row, so callers cannot tell the two apart.
						prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct().getCode());

						wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 2,
								new String[] {"PRODUCT_ID","WEAREREMPLOYMENT_ID"},
								new Object[] {prodID, wearerEmployment.getID()} );

						if (wearerInventoryID == 0) {
							codeError = "WRR028";
						}
					} catch (Exception ex) {
						codeError = "WRR028";
					}
				}

				//Check if Existing Finished Order for the employee
				long sizeID = 0;
				
				// Check Size-ID
				ArrayList existsNotCompletedWO;
				if ("".equals(codeError)) {
					try {
						sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getSizeDefinition().getCode());

						wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3, 
								new String[] {"PRODUCT_ID","SIZEDEFINITION_ID","WEAREREMPLOYMENT_ID"}, 
								new Object[] {prodID, sizeID, wearerEmployment.getID()} );
						if (wearerInventoryID == 0) {
							codeError = "WRR028";
						} else {
							// Open work orders for the current product and size block the change
							// with WRR027. -1 is passed as the last filter argument.
							existsNotCompletedWO = pdWorkOrder.existsNotCompletedWorkOrders(wearerEmployment.getID(), prodID, sizeID, -1);
							if (!existsNotCompletedWO.isEmpty()) {
								codeError = "WRR027";
							} else {
								// This price-list entry is kept in plpcSize and later supplies the
								// default finishing method.
								plpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID, -1, -1, true, true);
								if (plpcSize == null) {
									codeError = "PLC002";
								}
							}
						}
					} catch (Exception ex) {
						codeError = "WRR028";
					}
				}
				
				//Check if new product exists!
				long newProdID = 0;
				if ("".equals(codeError)) {
					try {
						if (wearerInventoryWS.getNewProduct().getCode() != null) {
							newProdID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getNewProduct().getCode());
							Product newProd = pdProduct.getInfoProduct(newProdID);
							if (newProd.getTypeOfMerchandise() != 2 
									|| !newProd.isActive()) {
								codeError = "PRD001";
								if ("".equals(codeError)) {
									ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), newProdID);
									if (plpc == null) {
										codeError = "PLC001";
									}
								}
							}
						} else {
							// If no new product code is sent, the product stays the same and only
							// the size changes.
							newProdID = prodID;
						}

					} catch (Exception ex) {
						codeError = "PRD001";
					}
				}

				// Check new Size-ID
				long newSizeID = 0;  
				ProductListPerCustomer newPlpcSize = null;
				if ("".equals(codeError)) {
					try {
						newSizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getNewSizeDefinition().getCode());

						// The wildcard size code "*" is refused even when a product-size link
						// exists for it.
						if (!pdProductSize.existsProductSize(newProdID, newSizeID)
								|| "*".equals(wearerInventoryWS.getNewSizeDefinition().getCode())) {
							codeError = "PRD002";
						} else {
							newPlpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), newProdID, newSizeID, -1, -1, true, true);
							if (newPlpcSize == null) {
								codeError = "PLC002";
							}
							// This runs after the PLC002 check, so an existing inventory row for
							// the target product and size reports WRR033 instead of PLC002.
							if (pdWearerInventory.getWearerInventory(wearerEmployment.getID(), newProdID, newSizeID)!=null) {				
								codeError = "WRR033";
							}
						}
					} catch (Exception ex) {
						codeError = "PRD002";
					}
				}

				// Check Finishing-method-ID
				long fmID = 0;
				if ("".equals(codeError)) {
					if (wearerInventoryWS.getFinishingMethod() == null || 
							wearerInventoryWS.getFinishingMethod().getCode() == null || 
							"".equals(wearerInventoryWS.getFinishingMethod().getCode())) {
						// plpcSize is non-null here, because a null lookup earlier set PLC002 and
						// skipped this step.
						fmID = plpcSize.getFinishingMethod().getID();
					} else {
						try {
							fmID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", wearerInventoryWS.getFinishingMethod().getCode());
							// The finishing method is validated against the current product,
							// prodID, not newProdID.
							if (!pdProductFinishingMethod.existsFinMethodSize(prodID, fmID)) {
								codeError = "PRD003";
							} else {
								ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID, fmID, -1, false, true);
								if (plpc == null) {
									codeError = "PLC003";
								}
							}
						} catch (Exception ex) {
							codeError = "PRD003";
						}
					}
				}

				Wearer wearer = wearerEmployment.getWearer();

				if (("".equals(codeError)) && wearerInventoryWS.getDateActive() != null) {
					// The requested active date may not be earlier than the wearer's own active
					// date. A null requested date skips this check.
					if (ABSDateUtils.compareSQLDates(wearer.getDateActive(), wearerInventoryWS.getDateActive()) > 0) {
						codeError = "WRR013";
					}
				}


				// Define emblemTemplate to set in replacement.DestEmblemTemplate
				long emblemTemplateID = 0;
				if ("".equals(codeError)  
						&& wearerInventoryWS.getEmblemTemplate() != null) {
					try {
						if (!"".equals(wearerInventoryWS.getEmblemTemplate().getCode())
								&& !"DEFAULT".equalsIgnoreCase(wearerInventoryWS.getEmblemTemplate().getCode())) {
							// An explicit template code is resolved within the wearer's customer.
							// "DEFAULT", in any case, takes the template from the new size's
							// price-list entry instead.
							emblemTemplateID = HelperService.getIDByCode("EMBLEMTEMPLATE","EMBLEMTEMPLATE_ID", "CODE", wearerInventoryWS.getEmblemTemplate().getCode(), "CUSTOMER_ID", wearerEmployment.getWearer().getCustomer().getID());
						} else if ("DEFAULT".equalsIgnoreCase(wearerInventoryWS.getEmblemTemplate().getCode())
								&& newPlpcSize.getEmblemTemplate() != null) {
							// newPlpcSize is non-null once the new-size check has passed.
							emblemTemplateID = newPlpcSize.getEmblemTemplate().getID();
						}
					} catch (Exception ex) {
						codeError = "WRR014";
					}
				}

				// retrieve qualitygrade id
				long qualityGradeID = 0;
				if ("".equals(codeError)) {
					try {
						if (wearerInventoryWS.getSpecialGrade()!=null && !"".equals(wearerInventoryWS.getSpecialGrade().getCode())) {
							qualityGradeID = HelperService.getIDByCode("QUALITYGRADE","CODE","QUALITYGRADE_ID",wearerInventoryWS.getSpecialGrade().getCode());
							if (qualityGradeID == 0) {
								codeError="WRR015"; //$NON-NLS-1$
							}
						}
					} catch (Exception ex) {
						codeError = "WRR015";
					}
				}



				// Define season to set in replacement.DestSeason
				long seasonID = 0;
				if ("".equals(codeError) 									
						&& wearerInventoryWS.getSeason() != null && !"".equals(wearerInventoryWS.getSeason().getCode())) {
					try {
						seasonID = HelperService.getIDByCode("SEASON","CODE","SEASON_ID",wearerInventoryWS.getSeason().getCode());
					} catch (Exception ex) {
						codeError = "WRR016";
					}
				}

				//Get wearerInventory
				if ("".equals(codeError)) {
					try {
						// The current inventory row is reloaded so its stored values can serve as
						// fallbacks when -999 is sent.
						wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3, 
								new String[] {"PRODUCT_ID","SIZEDEFINITION_ID","WEAREREMPLOYMENT_ID"}, 
								new Object[] {prodID, sizeID, wearerEmployment.getID()} );

						if (0 == wearerInventoryID) {
							codeError = "ABS002";
							ExceptionHandlerServer.addToLog(" no wearerInventory defined for : prodID "+prodID+" sizeID "+sizeID+" emplWearer "+wearerEmployment.getID());
						} else {
							wearerInventoryOld = new WearerInventory(wearerInventoryID);
							pdWearerInventory.load(wearerInventoryOld);
						}
					} catch (Exception ex) {
						codeError = "ABS002";
					}

				}

				// -999 means "keep or derive the value". Otherwise max inventory must be 1..999
				// and changes per week 0..999. Outside these ranges no replacement is built and
				// codeError stays empty.
				if (("".equals(codeError)) 
						&& ((wearerInventoryWS.getMaxInventory()>=1 && wearerInventoryWS.getMaxInventory()<=999) || wearerInventoryWS.getMaxInventory() == -999)
						&& ((wearerInventoryWS.getChangesPerWeek()>=0 && wearerInventoryWS.getChangesPerWeek()<=999) || wearerInventoryWS.getChangesPerWeek() == -999)) {
					int intCHANGESWEEKRELATEDTOMAX = 0;
					try {
						// If the setting cannot be read, the value stays 0, so neither derivation
						// rule below applies.
						intCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHANGESWEEKRELATEDTOMAX");
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
					}

					ReplacementRenewal replace = new ReplacementRenewal();
					replace.setWearerEmployment(wearerEmployment);
					replace.setEmploymentNr(wearerEmployment.getSequenceNumber());	

					replace.setProduct(new Product(prodID));
					replace.setSize(new SizeDefinition(sizeID));

					replace.setDestProduct(new Product(newProdID));
					replace.setDestSize(new SizeDefinition(newSizeID));
					if (fmID != 0) {
						replace.setDestFinishingMethod(new FinishingMethod(fmID));
					}
					if (emblemTemplateID!=0) {
						replace.setDestEmblemTemplate(new EmblemTemplate(emblemTemplateID));
					}
					if (qualityGradeID!=0) {
						replace.setDestSpecialGrade(new QualityGrade(qualityGradeID));
					}

					replace.setDestDispenseCredit(wearerInventoryWS.getDispenseCredit());
					// -999 keeps the maximum inventory already stored on the current row.
					if (wearerInventoryWS.getMaxInventory() == -999) {
						replace.setDestMaxInventory(wearerInventoryOld.getMaxInventory());
					} else {
						replace.setDestMaxInventory(wearerInventoryWS.getMaxInventory());
					}
					// With -999 and setting 0, no destination changes per week is set at all.
					if (wearerInventoryWS.getChangesPerWeek() == -999) {
						//Use the maxInventory/2 or maxinventory if systemsetting set
						if (intCHANGESWEEKRELATEDTOMAX == 1) {
							// Setting 1 halves the maximum with integer division. Example: a
							// maximum of 7 gives 3 changes per week.
							replace.setDestChangesPerWeek(replace.getDestMaxInventory()/2);
						} else if (intCHANGESWEEKRELATEDTOMAX == 2) {
							replace.setDestChangesPerWeek(replace.getDestMaxInventory());
						} 
					} else {
						// Setting 2 forces changes per week to equal the maximum, even when the
						// request gives an explicit value.
						if (intCHANGESWEEKRELATEDTOMAX == 2) {
							replace.setDestChangesPerWeek(replace.getDestMaxInventory());
						} else {
							replace.setDestChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
						}
					}
					if (seasonID!=0) {
						replace.setDestSeason(new Season(seasonID));
					}

					WearerInventoryModification wearerInventoryModification = null;

					if (wearerInventoryWS != null) {
						int i = 0;
						// The loop stops as soon as msgResponse carries a code, so later
						// modifications are not added once one fails.
						for (Iterator it = wearerInventoryWS.getAllModifications().iterator(); "".equals(msgResponse.getCode()) && it.hasNext();) {

							wearerInventoryModification = addWearerInventoryModification(newProdID ,(WearerInventoryModification) it.next());
							// Modification slots are numbered from 1, because i is incremented
							// before it is used.
							i++;
							replace.setDestModification(i, wearerInventoryModification);

						}
					}

					//If no errors found in the renewal ,add to list
					if ("".equals(codeError) && "".equals(msgResponse.getCode())) {
						// The replacement is queued only when neither this method nor a
						// modification step reported an error. selections collects every queued
						// change.
						selections.add(replace);
					}
				}
			} catch (Exception ex) {
				// Any unexpected failure is logged and reported as ABS002 with response code
				// ERROR.
				msgResponse.setResponseCode("ERROR");
				codeError = "ABS002";
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error on Product size change function!" + ex.getMessage());
			} finally {
				// The code is always written, even on success, so an empty code tells the caller
				// that the size change was accepted.
				msgResponse.setCode(codeError);
			}
		}
}
