package obvatia.bl.applicationaccess;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.CustomerCode;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring service whose public calls run in a transaction through the class-level annotation. The
 * class is proxied by subclass rather than by interface, so callers reach it through the proxy and
 * the transaction rules are applied on each call.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {

  /**
   * The fields have no setter or constructor here; they are expected to be filled in before the
   * store method runs, since it calls both without a null check.
   */
  private PDApplicationServer pdApplicationServer;
  /**
   * Supplies the company short name that decides which company-specific rows are added on top of
   * the base table.
   */
  private DatabaseSettingsCache databaseSettingsCache;

   /**
    * Writes the base report table and then any company-specific rows. The method's own annotation
    * asks for a commit, so all store calls in one run become visible together rather than being
    * left open.
    */
   @Override
  @AbsTransactional(doCommit = true)
  public void storeFixedInfoPredefinedReport() throws ServerArchipelException {
    // The -1 is only a placeholder; it is always overwritten further down before any store call
    // uses it, so the method never passes -1 on.
    long systemUserID = -1l;
    // groups of five: application, report, Dutch title, English title, German title
    String[] fixedInfo = {
            "Batch", "BatchSortList", "Sorteerlijst", "Batch sort list" , "Lot sortier liste",
            "Batch", "ClientDeliveryNote", "Wasbon", "Client delivery note","Bewohner Lieferschein",
            "Batch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "Batch", "Invoice", "Faktuur", "Invoice", "Rechnung",
            "BulkDeliveryNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "BulkDeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "BoxLabel", "DeliveryNote", "Doos Label", "Box Label", "Packung Label",
            "BundleSortScan", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "B\ufffdndel Etikett",
            "ComplenenessCheckScansAndCounts", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "ComplenenessCheckScansAndCounts", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "ComplenenessCheckScansAndCounts", "ContainerSticker", "Container stickers", "Container stickers","Container Kleber",
            "ConfirmSterilization", "Sterilization", "Sterilisatie", "Sterilization","Sterivorgang",
            "ConsolidatedInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
            "ConsolidatedInvoices", "AppendixAcceptGiro_CH", "Acceptgiro","Acceptgiro", "Zahlschein",
            "ConsolidatedInvoices", "ConsolidatedInvoice","Verzamelfaktuur", "Consolidated invoice", "Sammel Rechnung",
            "ConsolidatedInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
            "ConsolidatedInvoices", "InvoiceCoverPage", "Factuur Voorblad", "Invoice Cover Page", "Rechnung Deckblatt",
            "ConsolidatedInvoices", "Separator", "Scheidingsblad", "Separator Sheet", "Trennungsseite",
            "CorrectionTicket", "CorrectionTicket", "Correctie bon", "Correction Ticket", "Korrektur Zettel",
            "CorrectionTicket", "WeightCorrectionTicket", "Weegcorrectie bon", "Weight Correction Ticket", "Korrektur Wiegezettel",
            "DeliveryNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "DeliveryNote", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "DeliveryNote", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
            "DeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "DeliveryNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "DeliveryNote", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
            "DeliveryNote", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
            "DeliveryNote", "BoxLabel","Doos Label", "Box Label", "Packung Label",
            "DeliveryNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "DeliveryNote", "ParkedNote", "Parkeer inpakbon", "Park packingnote", "Parken Packzettel",
            "DeliveryNote", "ContainerContents", "Container inhoud", "Container Contents", "Beh\ufffdlterinhalt",
            "DeliveryNote", "CustomerAddressSticker", "Adresstickers per klant", "Customer Address Sticker", "Adreskleber pro Kunde",
            "DeliveryVariations", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "DeliveryVariations", "Packingnote", "Inpakadvies", "Packing note", "Packzettel",
            "DeliveryVariations", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
            "DeliveryVariations", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "GarmentBatch", "BatchCards", "Partij kaart", "Batch Card", "Charge Karte",
            "GarmentBatch", "BoxDeliveryNote", "Doos Aflever bon", "Box Delivery Note", "Packung Lieferscheine",
            "GarmentDeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "GarmentDeliveryNote", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "GarmentDeliveryNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "GarmentDeliveryNote", "CustomerAddressSticker", "Adresstickers per klant", "Customer Address Sticker", "Adreskleber pro Kunde",
            "GeneratePackingNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "GeneratePackingNote", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "GenerateStatements", "Statement", "Openstaande posten overzicht", "Statement", "\ufffdbersicht Offene Posten",
            "GenerateStatements", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
            "InScan", "ReportBatchCards", "Partij kaart", "Batch Card", "Charge Karte",
            "IssueGarmentsWODirect", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "IssueGarmentsWODirect", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
            "IssueGarmentsWOFromStock", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "IssueGarmentsWOFromStock", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
            "MaintainClientInvoices", "Invoice", "Cli\ufffdnt faktuur", "Client invoice", "Bewohner Rechnung",
            "MaintainClientInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
            "MaintainDeliveryNotes", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "MaintainDeliveryNotes", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "MaintainDeliveryNotes", "CorrectionTicket", "Correctiebon", "Correction Tickets", "Korrekturzettel",
            "MaintainDeliveryNotes", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "MaintainDeliveryNotes", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "MaintainDeliveryNotes", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "MaintainDeliveryNotes", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
            "MaintainDeliveryNotes", "Invoice", "Faktuur (Direct)", "Direct Invoice", "Rechnung (Direkt)",
            "MaintainDeliveryNotes", "ParkedNote", "Parkeer inpakbon", "Park packingnote", "Parken Packzettel",
            "MaintainInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
            "MaintainInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
            "MaintainInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
            "OutScan", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "OutScan", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "OutScan", "BoxDeliveryNote", "Doos Aflever bon", "Box Delivery Note", "Packung Lieferscheine",
            "OutScan", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "OutscanSort", "BatchSortList", "Sorteerlijst", "Batch sort list", "Lot sortier liste",
            "OutscanSort", "BoxLoad", "Vak inhoud", "Box Load", "Fach Inhalt",
            "OutscanSort", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
            "OutscanSort", "CustomerSticker", "Klant sticker", "Customer sticker", "Kunde Etikett",
            "OutscanSort", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "OutscanSort", "FinMethodSticker", "Afleverwijze sticker", "Finishing method sticker", "Auslieferungsart Etikett",
            "OutScanSortBatch", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "OutScanSortBatch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "PackingAssistantAndroid", "ParkedNote", "Geparkeerde bon", "Parked Note", "Geparkte Zettel",
            "PackingAssistantAndroid", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "PickListStatusControl", "OptimizedPickList", "Geoptimaliseerde Paklijst", "Optimized Pick List", "Optimitierte Packliste",
            "PrintAppendixes", "AppendixAcceptGiro_CH", "Accept Giro Appendix", "Accept Giro Appendix", "Zahlschein",
            "PrintAppendixes", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
            "PrintEUInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
            "PrintEUInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
            "PrintEUInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
            "PrintEUInvoices", "InvoiceCoverPage", "Factuur Voorblad", "Invoice Cover Page", "Rechnung Deckblatt",
            "PrintEUInvoices", "Separator", "Scheidingsblad", "Separator Sheet", "Trennungsseite",
            "ReportConsignmentNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "ReprintDeliveryNotes", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "ReprintDeliveryVariations", "DeliveryVariations", "Openstaande Mutaties", "Delivery Variations", "Offene Lieferungsvariationen",
            "ReprintPackingNote", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "ReprintPackingNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "ReprintWeighingTicket", "WeighingTicket", "Weegbrief", "Weighing ticket", "Wiegezettel",

            "RouteStatusControl", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
            "RouteStatusControl", "Bagtags", "Bagtags", "Bagtags", "Bagtags",
            "RouteStatusControl", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "RouteStatusControl", "Invoice", "Faktuur", "Invoice", "Rechnung",
            "RouteStatusControl", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
            "RouteStatusControl", "PackerLooseLinen", "PackerLooseLinen", "PackerLooseLinen", "PackerLooseLinen",
            "RouteStatusControl", "RouteList", "Routelijst", "Route List", "Tourenliste",
            "RouteStatusControl", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",
            "RouteStatusControl", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "RouteStatusControl", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
            "RouteStatusControl", "OnsiteSoilScan", "Op locatie vuil scan lijst", "Onsite Soil Scan List", "Am Standort Schmutzig Scan Liste",
            "RouteStatusControl", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "RouteStatusControl", "SoilTicket", "Vuilontvangst bon", "Soil Ticket", "Abholzettel",
            "RouteStatusControl", "BulkPutUp", "Bulkaantallen", "Bulk Put Up", "Bulk aufstellen",
            "RouteStatusControl", "RouteStopPutUp", "Inpakdocument per route", "Route Stop Put Up", "Touren-Stopp Packliste",
            "SpecialOrders", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
            "SpecialOrders", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
            "SpecialOrders", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
            "SpecialOrders", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "StockCountOrderStatus", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "StockCountOrderStatus", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "StockCountOrderStatus", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "StockCountOrderStatus", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "SortDeviceScan", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
            "UniqueBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "B\ufffdndel Etikett",
            "ReportPayByList", "PayByList", "Pay-By lijsten", "Pay-By Lists", "Pay-By Liste",
            "ReportPayByList", "AppendixAcceptGiroPayBy", "Pay-By Accept Giro", "Pay-By Accept Giro", "Pay-By Accept Giro",
            "ReportPayByList", "Invoice", "Faktuur", "Invoice", "Rechnung",
            "ReportPayByList", "ConsolidatedInvoice", "Verzamelfaktuur", "Consolidated invoice", "Sammel Rechnung",
            "ReportPayByList", "AppendixAcceptGiro_CH", "Accept Giro Appendix", "Accept Giro Appendix", "Zahlschein",
            "ReportPayByList", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
            "GeneratePackingNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "SoilReceiving", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
            "SoilReceiving", "ReportBatchCards", "Partij kaart", "Batch Card", "Charge Karte",
            "PrintContainerStickers", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "PrintContainerStickers", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "ReceiveItemsInStockNoPO", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
            "ReceiveItemsFromPO", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
            "ReturnToStock", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
            "UniqueItem", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
            "MoveStockWithinStockroom", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
            "ReceiveItemsFromSDOPush", "StockReceptionSticker", "Voorraad ontvangst stickers", "Stock Reception Stickers", "Lager Eingang Kleber",
            "WorkOrderStatusControl", "OptimizedPickList", "Geoptimaliseerde Paklijst", "Optimized Pick List", "Optimitierte Packliste",
            "WorkOrderStatusControl", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
            "WorkOrderStatusControl", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",

            "SalesOrder", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "SalesOrder", "DirectInvoice", "Faktuur (Direct)", "Direct Invoice", "Rechnung (Direkt)",
            "SalesOrder", "Invoice", "Faktuur", "Invoice", "Rechnung",
            "ShipmentListStatusControl", "ShipmentList", "Verzendingslijst", "Shipment List", "Versand Liste",
            "ShipmentListStatusControl", "ReportTransportUnitSticker", "Transporteenheid Sticker", "Transport Unit Sticker", "Transporteinheit Aufkleber",
            "ShipmentListStatusControl", "ReportWOTransportSticker", "Inzetopdacht Transport Sticker", "Work Order Transport Sticker", "Kundenauftrag Transport Aufkleber",
            "StockRoomLocation", "StockroomLocationLabel", "Magazijnlocatie label", "Stockroom Location Label", "Lagerort Etikett",
            "StraightEvenReturn", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "StraightEvenReturn", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "ProductsPerPlant", "StockroomLocationLabel", "Magazijnlocatie label", "Stockroom Location Label", "Lagerort Etikett",
            "TSPacking", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "TSPacking", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "TSCleanRoom", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "TSAssembleORPacks", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "LinenSmoothener", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",
            "LinenSmoothener", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "MultireadShipment", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "Batch", "CustomerSticker", "Klant sticker", "Customer sticker", "Kunde Etikett",
            "CleanroomBatchPacking", "CleanRoomBoxLabel", "Cleanroom boxlabel", "Cleanroom Box Label", "Reinraum boxlabel",
            "TSExchangeCartPacking", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "TSExchangeCartManualCount", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "ORPackStatusControl", "MerchandizeRequirementsOR", "Vereiste OK Pakketten", "Merchandize Requirements OR", "Anforderungsliste OP Pakkete",
            "ShipmentListStatusControl", "ShipmentListORPacks", "Verzendlijst OK Pakketten", "Shipment List OR Packs", "Versandliste OP Artikelen",
            "WorkOrderApproval", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
            "IntercompanyOrderingMonitor", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
            "Locker", "LockerLabels", "Overzicht Vak Labels", "Bank and Lockers", "\ufffdbersicht Fach Etiketten",
            "Wearer", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
            "Wearer", "LockerLabels", "Overzicht Vak Labels", "Bank and Lockers", "\ufffdbersicht Fach Etiketten",
            "DeliveryLotMonitor", "GarmentCollectionList", "Kleding Verzamel Lijst", "Garment Collection List", "Liste der Kleidungsst\ufffdcke",
            "OutscanDeliveryLot", "StrapLabel", "Bind label", "Strap Label", "Gurtetikett",
            "OutscanDeliveryLot", "DeliveryNote", "Afleverbon", "Delivery Note", "Lieferschein",
            "InwatecPrintSetup", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "InwatecPrintSetup", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "InwatecPrintSetup", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "InwatecPrintSetup", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "InwatecPrintSetup", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "InwatecPrintSetup", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "UniqueItem", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "MatShipmentList", "MatShipmentList", "Matten verzend lijst", "Mat Shipment List", "Mattenversandliste",
            "OutscanWorkOrdersInBatch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "PrintCustomerAddressSticker", "CustomerAddressSticker", "Adresstickers per klant", "Customer Address Sticker", "Adreskleber pro Kunde",
            "ReportContractPriceUpdate", "ContractPriceUpdate", "Contract Price Update", "Contract Price Update", "Contract Price Update",
            "Container", "ContainerLabel", "Container Label", "Container Label", "Container Label",
            "CreateCleanroomBatch", "CleanroomSoilStickers", "Cleanroom Soil Stickers", "Cleanroom Soil Stickers", "Cleanroom Soil Stickers",
            "CreateCleanroomBatch", "EnhancedCleanroomBatchCard", "Cleanroom Batch Card", "Cleanroom Batch Card", "Cleanroom Batch Card",
            "ExternalSterilizationLotStatusControl", "ExpirationSticker", "Expiration Sticker", "Expiration Sticker", "Expiration Sticker",
            "CleanroomBatchEnhancedMonitor", "EnhancedCleanroomBatchCard", "Cleanroom Batch Card", "Cleanroom Batch Card", "Cleanroom Batch Card",
            "CleanroomBatchEnhancedProcessing", "EnhancedCleanroomBatchCard", "Cleanroom Batch Card", "Cleanroom Batch Card", "Cleanroom Batch Card",
            "CleanroomBatchEnhancedPacking", "CleanroomPackingNote", "Cleanroom Packing Note", "Cleanroom Packing Note", "Cleanroom Packing Note",
            "ContainerShippingScan", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "ContainerShippingScan", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",
            "ContainerShippingScan", "ConsignmentNote", "Vrachtbrief", "Consignment Note", "Frachtbrief",
            "ConfirmPacking", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "ConfirmPacking", "ParkedNote", "Geparkeerde bon", "Parked Note", "Geparkte Zettel",
            "ConfirmPacking", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "ConfirmPacking", "ContainerSticker", "Container sticker", "Container sticker", "Container Etikett",
            "ConfirmPacking", "CorrectionTicket", "Correctie bon", "Correction Ticket", "Korrektur Zettel",
            "PackingStatus", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "PackingStatus", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "PackingStatus", "ContainerSticker", "Container sticker", "Container sticker", "Container Etikett",
            "CreateBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "B\ufffdndel Etikett",
            "ContainerCheckScan", "BufferContainerContent", "Buffer Container Inhoud", "Buffer Container Content", "Buffercontainerinhalt",
            "PackBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "B\ufffdndel Etikett",
            "ContainerCheckScan", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "DirectLoadBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "B\ufffdndel Etikett",
            "TruckLoadManager", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "TruckLoadManager", "BillOfLading", "Vrachtbrief", "Bill Of Lading", "Frachtbrief",
            "TruckLoadAssistant", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "TruckLoadAssistant", "BillOfLading", "Vrachtbrief", "Bill Of Lading", "Frachtbrief",
            "SoilCreditWeighing", "SoilReceptionTicket", "Vuilontvangstbon", "Soil Reception Ticket", "Schmutzwasche Empfangzettel",
            "ExchangeCartAssistant", "ECAPackingNote", "Exchange Cart Assistant List", "Exchange Cart Assistant List", "Exchange Cart Assistant List",
            "ConfirmContainerPacking", "ParkedNote", "Geparkeerde bon", "Parked Note", "Geparkte Zettel",
            "ConfirmContainerPacking", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "ConfirmContainerPacking", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "ConfirmContainerPacking", "ContainerSticker", "Container sticker", "Container sticker", "Container Etikett",
    };
    // The first system user's ID is used as the author of every stored row, base and
    // company-specific alike. It is looked up after the table is built and before the first store
    // call, so all three calls share one user and one timestamp.
    systemUserID = pdApplicationServer.getFirstSysUserID().getID();
    // A single timestamp is taken once and reused for every store call in this method, so all rows
    // written in one run carry the same time, whether they come from the base table or a company
    // block.
    Timestamp nowDate = Timestamp.valueOf(LocalDateTime.now());
    // The whole array is passed as one flat list. Its length must stay a multiple of five, or
    // every row after a short one would be shifted and titles would land under the wrong
    // application or report. For example, 40 rows make 200 strings, and row 3 starts at index 10.
    // The same application and report pair can appear more than once with different titles (for
    // example the CleanroomBatchEnhanced screens share one report name); how repeats are handled
    // is up to the store call, not this method.
    applicationAccessService.storePredefinedReportFixedInfo(fixedInfo, systemUserID, nowDate);

    // company-specific additions
    String companyCode = databaseSettingsCache.getCompanyShortName();
    // The company short name is matched without regard to case, so a stored name in any mix of
    // upper and lower case still selects the block. If the settings cache returns null,
    // equalsIgnoreCase is false and only the base table is stored.
    if(CustomerCode.BDE.getCode().equalsIgnoreCase(companyCode)) {
      // The extra rows go through the same store call as the base table, so they must keep the
      // same five-string row layout; a row added here only for one company does not change what
      // other companies receive.
      String[] fixedInfoBDE = {
              "WorkOrderStatusControl", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
              "IssueGarmentsWODirect", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
              "IssueGarmentsWOFromStock", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
      };
      // This runs only after the base table has been stored, inside the same committing
      // transaction, so the company rows are written on top of the shared set and not instead of
      // it.
      applicationAccessService.storePredefinedReportFixedInfo(fixedInfoBDE, systemUserID, nowDate);
    }
    // This check is separate from the one above rather than an else branch, so a company short
    // name matching both codes would get both extra blocks.
    if(CustomerCode.LLG.getCode().equalsIgnoreCase(companyCode)){
      String[] fixedInfoLLG = {
              "ReceiveBags", "Packingnote", "Inpakadvies", "Packing note", "Packzettel",
      };
      // Same as above: the base rows are stored first and this single extra row is added on top,
      // using the same user and timestamp.
      applicationAccessService.storePredefinedReportFixedInfo(fixedInfoLLG, systemUserID, nowDate);
    }


  }
}
