package obvatia.bl.scan;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.ors.PLPCTreatmentCheckScheme;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.ors.TreatmentCheckSchemeDetail;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.ors.PDPLPCTreatmentCheckScheme;
import obvatia.dal.ors.PDTreatmentCheckScheme;
import obvatia.dal.ors.PDTreatmentCheckSchemeDetail;
import obvatia.dal.product.PDPlantProductSettings;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemReturnRent;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;

public class GenericScanProcedures implements MethodObject
{
  
  protected ABSResourceBundle res;

  protected PDUniqueItem pdUniqueItem;
  protected PDUniqueItemFlag pdUniqueItemFlag;
  protected PDProduct pdProduct;
  protected PDProductListPerCustomer pdProductListPerCustomer;
  protected PDRoute pdRoute;
  protected PDDistributionPoint pdDistributionPoint;
  protected PDFlag pdFlag;
  protected PDCustomer pdCustomer;
  protected PDIssueHistory pdIssueHistory;
  protected PDStop pdStop;
  protected PDTreatmentCheckScheme pdTreatmentCheckScheme;
  protected PDTreatmentCheckSchemeDetail pdTreatmentCheckSchemeDetail;
  protected PDPlantProductSettings pdPlantProductSettings;
  protected PDPLPCTreatmentCheckScheme pdPLPCTreatmentCheckScheme;
  protected PDBagTag pdBagTag;
  protected PDDay pdDay;
  protected PDUniqueItemReturnRent pdUniqueItemReturnRent;
  
  protected String batchNumber;
  
  private int isPrepAndEmbChargeOn1stInv;

  protected java.sql.Date lotDeliveryDate;
 
  private AppServerCache appServerCache;

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  public int treatmentCheckNeeded(int dialogType, UniqueItemScanInfo uisi) throws ServerArchipelException
  {
    TreatmentCheckScheme tcs = null;
    PlantProductSettings pps = null;
    ProductListPerCustomer plpc = null;
    boolean isValidForNumberOfWashes = false;

    if (!uisi.isPoolItem())
    {
      plpc = (ProductListPerCustomer) pdProductListPerCustomer.getPLPCForNonPoolItem(uisi.getId(), uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID());
    }
    else
    {
      if (uisi.getRelatedCustomerID() > 0)
      {
        plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()), uisi.getRelatedCustomerID(), uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID(), -1,
            false, true, false, false);
      }
    }
    if (plpc != null)
    {
      tcs = plpc.getTreatmentCheckScheme();
    }
    if (tcs == null)
    {
      pps = pdPlantProductSettings.getUnique(uisi.getPlantID(), uisi.getProductID());
      if (pps != null)
      {
        tcs = pps.getTreatmentCheckScheme();
      }
    }
    if (tcs == null)
    {
      tcs = pdProduct.getTreatmentCheckScheme(uisi.getProductID());
    }

    if (tcs != null && tcs.getID() != 0)
    {
      try
      {
        pdTreatmentCheckScheme.load(tcs);
      }
      catch (Exception ex)
      {
        if (ex instanceof NoDataFoundException)
        {
          // No treatment check scheme defined
          return 0;
        }
        ExceptionHandlerServer.handle(ex);
      }
      char countWashesAt = this.getCountWashesAt();
      int actualNumberOfWashes = pdUniqueItem.getActualNumberOfWashes(uisi.getId());
      int numberOfWashes = actualNumberOfWashes + 1;
      // Dialog type 11 with washes counted at inscan, and dialog type 1 with washes counted
      // at outscan, use the actual number of washes
      if (dialogType == 11 && countWashesAt == 'I')
      {
        numberOfWashes = actualNumberOfWashes;
      }
      if (dialogType == 1 && countWashesAt == 'O')
      {
        numberOfWashes = actualNumberOfWashes;
      }
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("tcsd.treatmentcheckscheme_id", 1, Long.valueOf(tcs.getID()), 9);
      ArrayList tcsdList = pdTreatmentCheckSchemeDetail.getCollection(sc);
      if (tcsdList.isEmpty())
      {
        //There are no detail records in the treatment check scheme connected to the treatment check scheme
        return 0;
      }
      //Determine when to add flag
      boolean addFlag = true;
      // If the dialogType is -1, then no check on countWashesAt to determine when to add the flag
      if (dialogType != -1)
      {
        addFlag = false;
        long treatmentStayID = appServerCache.getStayID(1, 38, getSession().getLocale());
        if (countWashesAt == 'O')
        {
          if (dialogType == 2 && uisi.getStayID() != treatmentStayID
              || dialogType == 22 
              || dialogType == 57
              || dialogType == 11 && uisi.getStayID() != treatmentStayID)
          {
            addFlag = true;
          }
        }
        //If countWashesAt is I the flag is added for dialog type 1, or for dialog type 2 when the previous stay is the outscan stay
        if (countWashesAt == 'I')
        {
          if (dialogType == 1)
          {
            addFlag = true;
          }
          if (dialogType == 2)
          {
            long outscanStayID = appServerCache.getStayID(1, 20, getSession().getLocale());
            if (uisi.getPrevStayID() == outscanStayID)
            {
              addFlag = true;
            }
          }
        }
      }
      boolean haveOneWithProhibitDelivery = false;
      Date sysDate = Date.valueOf(LocalDate.now());
      for(Iterator it = tcsdList.iterator(); it.hasNext();)
      {
        TreatmentCheckSchemeDetail current = (TreatmentCheckSchemeDetail) it.next();
        if(current.isValidForNumberOfWashes(numberOfWashes))
        {
          isValidForNumberOfWashes = true;
          boolean processDetail = true;
          if(current.getCheckPercentage() < 100)
          {
            PLPCTreatmentCheckScheme plpctcs = new PLPCTreatmentCheckScheme(current.getID());
            plpctcs.setProductListPerCustomer(plpc);
            long ID = pdPLPCTreatmentCheckScheme.getUnique(plpctcs);
            //Match found for plCustomer and detail
            if (ID > 0)
            {
              // add previous factor to total factor
              plpctcs.setFactor(plpctcs.getFactor() + (current.getCheckPercentage() / (double) 100));
              if ((plpctcs.getFactor() < 1))
              {
                processDetail = false; // Unique item is skipped, because factor is under 1
              }
              else
              {
                // reset factor
                plpctcs.setFactor(plpctcs.getFactor() - 1);
              }
              // Update with added factor
              pdPLPCTreatmentCheckScheme.store(plpctcs);
            }
            else
            {
              PLPCTreatmentCheckScheme p = new PLPCTreatmentCheckScheme(current.getID());
              p.setProductListPerCustomer(new ProductListPerCustomer(plpc.getID()));          
              p.setFactor(current.getCheckPercentage() / (double) 100);
              if (p.getFactor() < 1)
              {
                processDetail = false; // Unique item is skipped, because factor is under 1
              }
              else
              {
                // reset factor
                p.setFactor(p.getFactor() - 1);
              }                      
              pdPLPCTreatmentCheckScheme.create(p);
            }  
          }
          if (processDetail && addFlag)
          {
            UniqueItemFlag uif = pdUniqueItemFlag.getUniqueItemFlag(uisi.getId(), current.getFlag().getID());
            if (uif != null && ABSDateUtils.compareSQLDates(uif.getStartDate(), sysDate) <= 0)
            {
              // Unique item flag already exists
              continue;
            }
            uif = new UniqueItemFlag(current.getFlag().getID());
            uif.setUniqueItemID(uisi.getId());
            uif.setStartDate(Date.valueOf(LocalDate.now()));
            uif.setFreeText(null);
            uif.setTreatmentType(current.getTreatmentType());
            pdUniqueItemFlag.create(uif);
            if(!haveOneWithProhibitDelivery)
            {
              Flag flag = new Flag(current.getFlag().getID());
              pdFlag.load(flag);
              if(flag.isProhibitDelivery())
              {
                haveOneWithProhibitDelivery = true;
              }
            }
          }
        }
      }
      if(!isValidForNumberOfWashes)
      {
        return 0;
      }
      if(haveOneWithProhibitDelivery)
      {
        return 2;
      }
      return 1;
    }
    // No treatment check scheme defined
    return 0;
  }

  public long createIssueHistory(IssueHistory issueHistory) throws ServerArchipelException
  {
    return pdIssueHistory.create(issueHistory);
  }

  public int getInscanBundle() throws ServerArchipelException
  {
    try
    {
      return systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "INSCANBUNDLE");
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " INSCANBUNDLE " + res.getString("systemsetting_"), false, true);
    }
    return 1;
  }

  public BagTagScanInfo getBagTagInfoForScan(String IDCode, Date pickUpDate, Route pickUpRoute) throws ServerArchipelException, ScanException
  {
    try
    {
      BagTagScanInfo uisi = pdBagTag.getBagTagScanInfo(IDCode);
      if (uisi == null)
      {
        throw new ScanException(res.getString("msgBagTagNotExist"));
      }
      if (uisi.getStayNr() == 50 || uisi.getStayNr() == 70)
      {
        return null;
      }
      DistributionPoint dip = new DistributionPoint(uisi.getDipID());
      pdDistributionPoint.load(dip);
      uisi.setPriority(pdCustomer.getCustomerSortingPriority(uisi.getCustomerID()));
      ArrayList stops = pdRoute.getRoutesInfoForBagTag(uisi.getCustomerID(), pickUpDate, pickUpRoute, dip.getDeliveryPoint().getID());
      if (stops != null && !stops.isEmpty())
      {
        Stop picukUpStop = (Stop) stops.get(0);
        Stop returnStop = (Stop) stops.get(1);
        uisi.setPickUpDate(pickUpDate);
        if (picukUpStop != null)
        {
          uisi.setPickUpStopID(picukUpStop.getID());
          uisi.setPikUpRouteID(picukUpStop.getRouteControl().getRoute().getID());
        }
        if (returnStop != null)
        {
          uisi.setBagTagStopID(returnStop.getID());
          uisi.setBagTagRouteControlID(returnStop.getRouteControl().getID());
          uisi.setRouteId(returnStop.getRouteControl().getRoute().getID());
          pdRoute.load(returnStop.getRouteControl().getRoute());
          uisi.setRouteNumber(returnStop.getRouteControl().getRoute().getRouteNumber());
          uisi.setRouteDesc(returnStop.getRouteControl().getRoute().getDescription());
          uisi.setRouteColor(returnStop.getRouteControl().getRoute().getColor());
          uisi.setRouteTextColor(returnStop.getRouteControl().getRoute().getTextColor());
          uisi.setRoutePackingDeadLine(returnStop.getRouteControl().getRoute().getPackingDeadLine());
          Day dayRouteControl = new Day(ABSDateUtils.getABSDayOfWeek(returnStop.getRouteControl().getDrivingDate()));
          pdDay.loadInfo(dayRouteControl);
          uisi.setDay(dayRouteControl.getDescription(getSession().getCurrentLanguage()).getDescription());
          uisi.setBagTagPlannedDeliveryDate(returnStop.getRouteControl().getDrivingDate());
        }
      }
      return uisi;
    }
    catch (ScanException se)
    {
      throw se;
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    return null;
  }

  public void processReceiveScanBagTag(BagTagScanInfo bagTagScanInfo) throws ServerArchipelException
  {
    DistributionPoint dip = null;
    if (bagTagScanInfo.getBagTagRouteControlID() <= 0 && bagTagScanInfo.getRouteId() > 0)
    {
      Route bagTagRoute = new Route(bagTagScanInfo.getRouteId());
      // Create the route control when the bag tag has none yet
      RouteControl rc = this.createRouteControl(bagTagRoute, bagTagScanInfo.getBagTagPlannedDeliveryDate());
      if (rc != null)
      {
        bagTagScanInfo.setBagTagRouteControlID(rc.getID());
        dip = new DistributionPoint(bagTagScanInfo.getDipID());
        pdDistributionPoint.load(dip);
        Stop stop = pdStop.getStopForCustomerForRoute(bagTagScanInfo.getCustomerID(), bagTagScanInfo.getRouteId(), bagTagScanInfo.getBagTagPlannedDeliveryDate(), dip.getDeliveryPoint().getID());
        if (stop != null)
        {
          bagTagScanInfo.setBagTagStopID(stop.getID());
        }
      }
    }
    if (bagTagScanInfo.getBagTagRouteControlID() > 0 && bagTagScanInfo.getBagTagStopID() <= 0)
    {
      Stop returnStop = new Stop();
      returnStop.setRouteControl(new RouteControl(bagTagScanInfo.getBagTagRouteControlID()));
      returnStop.setCustomer(new Customer(bagTagScanInfo.getCustomerID()));
      returnStop.setStatus(0);
      returnStop.setStopNumber(0);
      if (dip != null)
      {
        returnStop.setDeliveryPoint(dip.getDeliveryPoint());
      }
      bagTagScanInfo.setBagTagStopID(pdStop.create(returnStop));
    }
    // Process the receive scan for the bagtag
    pdBagTag.processReceiveScanBagTag(bagTagScanInfo);
  }

  protected void createUniqueItemReturnRent(UniqueItem uniqueitem, Date currentDate,
      boolean minRent, Customer cust) throws ServerArchipelException
  {
    int noOfWeeks = 0, noOfWeeksInCirc = 0, noOfWeeksLeft = 0, noOfWeeksMinRent = 0, noOfWeeksLeftMinRent = 0;
    Date startDateReturnRent = currentDate, endDateReturnRent = null;
    int minReturnRentPriority = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "MINRENTRETURNRENTPRIORITY");

    if (cust != null)
    {
      if (!minRent)
      {
        noOfWeeks = cust.getReturnRentWeeks();
        // if customer allows to charge min rent and minrent is greater than zero and 
        // last issue date is not null
        // then calculate noOfWeeks left after taking minrent into consideration
        if (cust.getAllowChargeMinRent() == 1 && cust.getMinRentWeeks() > 0 
            && uniqueitem.getUniqueItemFixedInfo() != null 
            && uniqueitem.getUniqueItemFixedInfo().getLastIssueDate() != null)
        {
          noOfWeeksMinRent = cust.getMinRentWeeks();
          noOfWeeksInCirc = ABSDateUtils.getNoDaysInBetween(currentDate, uniqueitem.getUniqueItemFixedInfo().getLastIssueDate()) / 7;
          noOfWeeksLeftMinRent = noOfWeeksMinRent - noOfWeeksInCirc;
          // check whether the return rent start date falls within the remaining minrent period
          Date endDateMinRent = ABSDateUtils.getDatePlusDays(currentDate, (noOfWeeksLeftMinRent - 1) * 7);
          if (ABSDateUtils.compareSQLDates(startDateReturnRent, endDateMinRent) <= 0)
          {
            // Setting value 1: return rent after minrent, minus the remaining minrent weeks
            // Setting value 3: return rent starts after the end of minrent
            // Any other value: no change
            switch (minReturnRentPriority)
            {
              case 3:
                // all return rent weeks start after minrent, without substracting weeks
                startDateReturnRent = ABSDateUtils.getDatePlusDays(endDateMinRent, 7);
                endDateReturnRent = ABSDateUtils.getDatePlusDays(startDateReturnRent, (noOfWeeks - 1) * 7);
                break;
              case 1:
                // returnrent created after minrent and substract minrent weeks
                noOfWeeksLeft = noOfWeeks - noOfWeeksLeftMinRent;
                if (noOfWeeksLeft > 0)
                {
                  noOfWeeks = noOfWeeksLeft;
                  // return rent week start date is the minrent end date
                  startDateReturnRent = endDateMinRent;
                  endDateReturnRent = ABSDateUtils.getDatePlusDays(startDateReturnRent, (noOfWeeksLeft * 7));
                }
                noOfWeeks = noOfWeeksLeft;
                break;
              default:
                break;
            }
          }
        }
      }
      else
      {
        // create min rent weeks
        noOfWeeks = cust.getMinRentWeeks();
        // based on minrentweeks and last Issue date database = calculate how many weeks left
        if (uniqueitem.getUniqueItemFixedInfo() != null && uniqueitem.getUniqueItemFixedInfo().getLastIssueDate() != null)
        {
          noOfWeeksInCirc = ABSDateUtils.getNoDaysInBetween(currentDate, uniqueitem.getUniqueItemFixedInfo().getLastIssueDate()) / 7;
          noOfWeeksLeft = noOfWeeks - noOfWeeksInCirc;
          noOfWeeks = noOfWeeksLeft;
        }
      }
    }

    if (endDateReturnRent == null)
    {
      // return rent week start date should be the current date and end date should be cal as follow
      // -1 is because endDateReturnRent is consider also the full day of noOfWeeks*7 days
      endDateReturnRent = ABSDateUtils.getDatePlusDays(currentDate, (noOfWeeks - 1) * 7);
    }
    for (int w = 0; w < noOfWeeks; w++)
    {
      // create unique item return rent
      UniqueItemReturnRent uniqueItemReturnRent = new UniqueItemReturnRent();
      uniqueItemReturnRent.setUniqueItemLink(new UniqueItemLink(uniqueitem.getID()));
      uniqueItemReturnRent.setReturnRentType(minRent ? 2 : 1);
      uniqueItemReturnRent.setCustomerLink(new CustomerLink(uniqueitem.getCustomer().getID()));
      uniqueItemReturnRent.setWearerEmploymentLink(new WearerEmploymentLink(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getID()));
      uniqueItemReturnRent.setProduct(uniqueitem.getSubstituteProduct() == null ? uniqueitem.getProduct() : uniqueitem.getSubstituteProduct());
      uniqueItemReturnRent.setSizeDefinition(uniqueitem.getSubstituteSizeDefinition() == null ? uniqueitem.getSizeDefinition() : uniqueitem.getSubstituteSizeDefinition());
      uniqueItemReturnRent.setFinishingMethod(uniqueitem.getFinishingMethod());
      uniqueItemReturnRent.setOutofcircDate(currentDate);
      uniqueItemReturnRent.setEndDateReturnRent(endDateReturnRent);
      uniqueItemReturnRent.setRentYear(ABSDateUtils.getYearNumber(ABSDateUtils.getDatePlusDays(startDateReturnRent, w * 7)));
      uniqueItemReturnRent.setRentWeek(ABSDateUtils.getWeekNumber(ABSDateUtils.getDatePlusDays(startDateReturnRent, w * 7)));
      try
      {
        pdUniqueItemReturnRent.create(uniqueItemReturnRent);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.addToLog("The uniqueItemReturnRent already exists because the item is returned in the same week to the same customer!");
      }
    }
  }

  protected Session getSession()
  {
    return ServerSessionMgr.getCurrentSession();
  }

  /**
   * @param lotDeliveryDate The lotDeliveryDate to set.
   */
  public void setLotDeliveryDate(java.sql.Date lotDeliveryDate)
  {
    this.lotDeliveryDate = lotDeliveryDate;
  }
  
  public String getCurrentBatchNumber()
  {
    return batchNumber;
  }
  
  public void setIsPrepAndEmbChargeOn1stInv(int isPrepAndEmbChargeOn1stInv)
  {
    this.isPrepAndEmbChargeOn1stInv = isPrepAndEmbChargeOn1stInv;
  }
}
