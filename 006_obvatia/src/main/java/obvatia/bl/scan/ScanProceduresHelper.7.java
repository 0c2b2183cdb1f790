package obvatia.bl.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Class containing "helper" utility methods used by the generic scan procedures
 */

//Spring managed bean
@Scope(value = "prototype")
@Service
public class ScanProceduresHelper extends GenericScanProcedures {

    /**
     * Set the useful information for the treatment scan page depending of the
     * selected unique item
     *
     * @param ui The unique item
     * @param uisi The output structure
     */
    protected void fromUnqiueItemToTreatmentScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi) {
        // Fills uisi for the treatment scan page. Customer, department, related customer and
        // finishing method IDs start at -1, so a missing link shows up as -1 rather than a value
        // left over from an earlier item.
        uisi.setId(ui.getID());
        uisi.setPrimaryID(IDCode);
        uisi.setCustomerID(-1);
        uisi.setDepartmentID(-1);
        uisi.setRelatedCustomerID(-1);
        uisi.setFinishingMethodID(-1L);
        // The related customer is copied for pool and non-pool items alike, before the split by
        // item kind.
        if (ui.getRelatedCustomer() != null) {
            uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
        }
        // Anything that is not a UniqueItemNonPool is cast to UniqueItemPool in the else branch,
        // so a third UniqueItem subtype would throw ClassCastException there.
        if (ui instanceof UniqueItemNonPool) {
            if (ui.getCustomer() != null) {
                uisi.setCustomerID(ui.getCustomer().getID());
                uisi.setCustomerNumber(ui.getCustomer().getNumber());
                uisi.setCustomerName(ui.getCustomer().getName());
            }
            if (ui.getDepartment() != null) {
                uisi.setDepartmentID(ui.getDepartment().getID());
                uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                uisi.setDepartmentDescription(ui.getDepartment().getDescription());
            }
            uisi.setPoolItem(false);
            // This chain has no null checks, so a non-pool item without a wearer employment or
            // wearer throws here. The rewash variant guards the same chain.
            uisi.setWearerConsNumber(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getWearerNumber());
            uisi.setWearerConsDescription(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getFullName());
        } else {
            // A pool item placed at a distribution point reports its current customer and
            // department. Otherwise it falls back to the last customer and department it was seen
            // at.
            if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                if (ui.getCustomer() != null) {
                    uisi.setCustomerID(ui.getCustomer().getID());
                    uisi.setCustomerNumber(ui.getCustomer().getNumber());
                    uisi.setCustomerName(ui.getCustomer().getName());
                }
                if (ui.getDepartment() != null) {
                    uisi.setDepartmentID(ui.getDepartment().getID());
                    uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                    uisi.setDepartmentDescription(ui.getDepartment().getDescription());
                }
            } else {
                if (ui.getLastCustomer() != null) {
                    uisi.setCustomerID(ui.getLastCustomer().getID());
                    uisi.setCustomerNumber(ui.getLastCustomer().getNumber());
                    uisi.setCustomerName(ui.getLastCustomer().getName());
                }
                if (ui.getLastDepartment() != null) {
                    uisi.setDepartmentID(ui.getLastDepartment().getID());
                    uisi.setDepartmentNumber(ui.getLastDepartment().getNumber());
                    uisi.setDepartmentDescription(ui.getLastDepartment().getDescription());
                }
            }
            uisi.setPoolItem(true);
        }
        // Route fields are set only when a planned out route exists. A missing planned stop
        // becomes -1.
        if (ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
            uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
            uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1
                    : ui.getUniqueItemRoute().getPlannedOutStop().getID());
            uisi.setOutRouteDate(ui.getUniqueItemRoute().getPlannedOutDate());
            uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
            String str = ui.getUniqueItemRoute().getPlannedOutRoute().getDescription();
            // A null route description is stored as an empty string, so the page never receives
            // null here.
            if (str == null) {
                str = "";
            }
            uisi.setPlannedOutRouteDescription(str);
            // The day name is cleared first, so it stays empty unless the planned date is known
            // and falls in the window below.
            uisi.setPlannedOutDayOfWeek("");
            // The weekday name is shown only when the planned out date is at most 6 days after
            // now, so it names a day within the coming week. Dates further out leave the field
            // empty.
            if (ui.getUniqueItemRoute().getPlannedOutDate() != null
                    && ABSDateUtils.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate()) <= 6) {
                int dayNo = ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
                // The ABS day number is converted to a Java day-of-week before it is used as the
                // index into dayDesc.
                dayNo = ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
                uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
            }
        }

        // Product, size, status and stay are dereferenced without checks, so each is required for
        // every item. Only their translated descriptions may be missing, and those become "".
        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());

        uisi.setSizeID(ui.getSizeDefinition().getID());
        uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
        dObj = ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage());
        uisi.setSizeDescription(dObj == null ? "" : dObj.getDescription());

        dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? "" : dObj.getDescription());

        dObj = ui.getStay().getDescription(getSession().getCurrentLanguage());
        uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setStayNr(ui.getStay().getStayNr());
        uisi.setStayChangeDate(ui.getStayChangeDate());

        // Sorting info is filled only when a washing process is set. Otherwise both sorting fields
        // keep whatever uisi already held.
        if (ui.getWashingProcess() != null) {
            uisi.setSortingInfo1(ui.getWashingProcess().getCode());
            dObj = ui.getWashingProcess().getDescription(getSession().getCurrentLanguage());
            uisi.setSortingInfo2(dObj == null ? "" : dObj.getDescription());
        }

        uisi.setFlags(ui.getAllUniqueItemFlags());
    }

    /**
     * Set the useful information for the rewash scan page depending of the
     * selected unique item
     *
     * @param ui The unique item
     * @param uisi The output structure
     */
    protected void fromUniqueItemToRewashScanInfo(UniqueItem ui, UniqueItemScanInfo uisi)
            throws ServerArchipelException {
        // Fills uisi for the rewash scan page, including route history and the last three rewash
        // timestamps.
        uisi.setId(ui.getID());
        if (ui instanceof UniqueItemPool) {
            //Pool item
            uisi.setPoolItem(true);
            if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                DistributionPoint dip = ((UniqueItemPool) ui).getDistributionPoint();
                // The pool branch takes customer and department from the current distribution
                // point. Then it tries the last distribution point link. Failing both, it uses the
                // related customer with department and wearer set to -1.
                uisi.setCustomerID(dip.getDepartment().getCustomer().getID());
                uisi.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                uisi.setCustomerName(dip.getDepartment().getCustomer().getName());
                uisi.setDepartmentID(dip.getDepartment().getID());
                uisi.setDepartmentNumber(dip.getDepartment().getNumber());
                uisi.setDepartmentDescription(dip.getDepartment().getDescription());
                uisi.setWearerConsNumber(dip.getDistributionPointNumber());
                uisi.setWearerConsDescription(dip.getDescription());
            } else if (((UniqueItemPool) ui).getLastDistributionPointLink() != null) {
                DistributionPointLink dip = ((UniqueItemPool) ui).getLastDistributionPointLink();

                uisi.setCustomerID(dip.getDepartmentLink().getCustomerLink().getID());
                uisi.setCustomerNumber(dip.getDepartmentLink().getCustomerLink().getCustomerNumber());
                uisi.setCustomerName(dip.getDepartmentLink().getCustomerLink().getName());
                uisi.setDepartmentID(dip.getDepartmentLink().getID());
                uisi.setDepartmentNumber(dip.getDepartmentLink().getDepartmentNumber());
                uisi.setDepartmentDescription(dip.getDepartmentLink().getDescription());
                uisi.setWearerConsNumber(dip.getDistributionPointNumber());
                uisi.setWearerConsDescription(dip.getDescription());
            } else {
                if (ui.getRelatedCustomer() != null) {
                    uisi.setCustomerID(ui.getRelatedCustomer().getID());
                    uisi.setCustomerNumber(ui.getRelatedCustomer().getNumber());
                    uisi.setCustomerName(ui.getRelatedCustomer().getName());
                } else {
                    uisi.setCustomerID(-1);
                }
                uisi.setDepartmentID(-1L);
                uisi.setWearerConsNumber(-1L);
            }
        } else if (ui instanceof UniqueItemNonPool) {
            // Non-pool item
            if (ui.getCustomer() != null) {
                uisi.setCustomerID(ui.getCustomer().getID());
                uisi.setCustomerNumber(ui.getCustomer().getNumber());
                uisi.setCustomerName(ui.getCustomer().getName());

                if (ui.getDepartment() != null) {
                    uisi.setDepartmentID(ui.getDepartment().getID());
                    uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                    uisi.setDepartmentDescription(ui.getDepartment().getDescription());

                } else {
                    uisi.setDepartmentID(-1);
                }
            } else {
                uisi.setCustomerID(-1L);
                uisi.setDepartmentID(-1L);
            }
        }
        // This second type switch sets the pool flag and the wearer/consumer fields again. For
        // pool items it repeats the distribution point values set above, and for non-pool items it
        // adds the wearer data.
        if (ui instanceof UniqueItemNonPool) {
            uisi.setPoolItem(false);
            if (((UniqueItemNonPool) ui).getWearerEmployment() != null
                    && ((UniqueItemNonPool) ui).getWearerEmployment().getWearer() != null) {
                uisi.setWearerConsNumber(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getWearerNumber());
                uisi.setWearerConsDescription(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().
                        getFullName());
            }
            // The finishing method is required for non-pool items here, while the bundle variant
            // tolerates null.
            uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
        } else {
            uisi.setPoolItem(true);
            if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                uisi.setWearerConsNumber(((UniqueItemPool) ui).getDistributionPoint().getDistributionPointNumber());
                uisi.setWearerConsDescription(((UniqueItemPool) ui).getDistributionPoint().getDescription());
            } else if (((UniqueItemPool) ui).getLastDistributionPointLink() != null) {
                uisi.setWearerConsNumber(((UniqueItemPool) ui).getLastDistributionPointLink().
                        getDistributionPointNumber());
                uisi.setWearerConsDescription(((UniqueItemPool) ui).getLastDistributionPointLink().
                        getDescription());
            } else {
                uisi.setWearerConsNumber(-1L);
            }
            if (((UniqueItemPool) ui).getRelatedCustomer() != null) {
                uisi.setRelatedCustomerID(((UniqueItemPool) ui).getRelatedCustomer().getID());
            }
        }
        // Here the business unit and its plant are dereferenced without a check. The null check on
        // the business unit further down therefore never sees null.
        uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());

        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setSizeID(ui.getSizeDefinition().getID());
        uisi.setImageID(ui.getProduct().getImage() == null ? -1 : ui.getProduct().getImage().
                getID());

        dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? "" : dObj.getDescription());

        uisi.setStayNr(ui.getStay().getStayNr());
        dObj = ui.getStay().getDescription(getSession().getCurrentLanguage());
        uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setStayChangeDate(ui.getStayChangeDate());

        uisi.setFlags(ui.getAllUniqueItemFlags());

        //Route info
        uisi.setEqualOutRoute(false);
        if (ui.getUniqueItemRoute() != null) {
            if (ui.getUniqueItemRoute().getLastInRoute() != null) {
                uisi.setInRouteID(ui.getUniqueItemRoute().getLastInRoute().getID());
                uisi.setInRouteNumber(ui.getUniqueItemRoute().getLastInRoute().getRouteNumber());
                uisi.setInRouteDescription(ui.getUniqueItemRoute().getLastInRoute().getDescription());
            }
            if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
                uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
                uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1
                        : ui.getUniqueItemRoute().getPlannedOutStop().getID());
                uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
                uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
                // When the planned date fails the 6-day window, setPlannedOutDayOfWeek is not
                // called, so any earlier value is kept. Unlike the treatment method, it is not
                // cleared first.
                if (ui.getUniqueItemRoute().getPlannedOutDate() != null
                        && ABSDateUtils.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate()) <= 6
                        && ui.getUniqueItemRoute().getPlannedOutDate() != null) {
                    int dayNo = ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
                    dayNo = ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
                    uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
                }
            }

            if (ui.getUniqueItemRoute().getLastOutRoute() != null) {
                uisi.setOutRouteID(ui.getUniqueItemRoute().getLastOutRoute().getID());
                uisi.setOutStopID(ui.getUniqueItemRoute().getLastOutStop() == null ? -1
                        : ui.getUniqueItemRoute().getLastOutStop().getID());
                uisi.setOutRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
                uisi.setOutRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
                uisi.setOutRouteDate(ui.getUniqueItemRoute().getLastOutDate());
                if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
                    // Route IDs are compared with ==. This is a value comparison only if getID
                    // returns a primitive.
                    uisi.setEqualOutRoute(ui.getUniqueItemRoute().getPlannedOutRoute().getID() == ui.getUniqueItemRoute()
                            .getLastOutRoute().getID());
                }
            }
        }
        if (ui.getBusinessUnit() != null) {
            uisi.setBusinessUnitID(ui.getBusinessUnit().getID());
        }
        uisi.setWashes(ui.getWashesTotal());
        uisi.setReWashes(ui.getRewashTotal());

        // This is a database lookup through pdScan, so it runs once per rewash scan.
        List<Timestamp> lastThreeRewashesTimestamp = pdScan.getLastThreeRewashesForUniqueItem(ui.getID());
        uisi.setLastThreeRewashesTimestamp(lastThreeRewashesTimestamp);
        uisi.setLastOutscanDate(ui.getLastOutScanDate());
    }

    /**
     * Fills uisi for the unique bundle scan page. A bundle ID of -1 means the item is not in a
     * bundle.
     */
    protected void fromUniqueItemToUniqueBundleScanInfo(UniqueItem ui, UniqueItemScanInfo uisi)
            throws ServerArchipelException {
        uisi.setId(ui.getID());
        if (ui.getRelatedCustomer() != null) {
            // This replaces the item's related customer with a freshly loaded minimal-info copy
            // before its number and name are read. It changes ui itself, not only uisi.
            ui.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(ui.getRelatedCustomer().getID()));
            uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
            uisi.setCustomerNumber(ui.getRelatedCustomer().getNumber());
            uisi.setCustomerName(ui.getRelatedCustomer().getName());
        } else {
            uisi.setRelatedCustomerID(-1);
        }
        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setSizeID(ui.getSizeDefinition().getID());

        // Sorting info is the code right-padded to 6 characters, a space, then the translated
        // description or "". For example, code "M" with description "Medium" gives "M
        // Medium".
        uisi.setSortingInfo1(ABSStringUtils.rightPad(ui.getSizeDefinition().getCode(), 6, ' ') + " "
                + (ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) == null ? "" : ui.
                getSizeDefinition().getDescription(getSession().getCurrentLanguage()).getDescription()));
        if (ui.getFinishingMethod() != null) {
            uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
            uisi.setSortingInfo2(ABSStringUtils.rightPad(ui.getFinishingMethod().getCode(), 6, ' ') + " "
                    + (ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) == null ? "" : ui.
                    getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription()));
        } else {
            // Without a finishing method, sortingInfo2 is left unset and the ID is -1.
            uisi.setFinishingMethodID(-1L);
        }

        uisi.setFlags(ui.getAllUniqueItemFlags());
        uisi.setPoolItemValue(ui.getPoolItem());

        uisi.setStayID(ui.getStay().getID());
        uisi.setCurrentUniqueBundleID(ui.getUniqueBundle() == null ? -1 : ui.getUniqueBundle().getID());
        // ui.getProduct() was already dereferenced above, so only the product group check can
        // actually fail here. When it is missing, allowBundleSort is left unchanged.
        if (ui.getProduct() != null && ui.getProduct().getProductGroup() != null) {
            uisi.setAllowBundleSort(ui.getProduct().getProductGroup().isAllowBundleSort());
        }

        // Unlike the other two methods, the pool flag here comes from an instanceof test and needs
        // no cast, so any non-pool subtype yields false.
        uisi.setPoolItem(ui instanceof UniqueItemPool);
        if (ui.getBusinessUnit() != null && ui.getBusinessUnit().getPlant() != null) {
            uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());
        }
    }
}
