package obvatia.dal.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.BatchColor;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote>
{
    private PDClient pdClient;
    
    private PDWorkstation pdWorkstation;
        
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Fills the client delivery note from the result set, starting at column firstIndex.
     * When justForLoadInfo is false, the joined columns of the related objects are read as well.
     * @return the index of the first column after the ones read
     */
    public static int setFieldsFromRS(int firstIndex, ClientDeliveryNote clientdeliverynote, ResultSet rs, 
            boolean justForLoadInfo)
            throws SQLException
    {
        int i = firstIndex;

        clientdeliverynote.setID(rs.getLong(i++));
        clientdeliverynote.setProcessBU(new BusinessUnit(rs.getLong(i++)));
        // getLong returns 0 for SQL NULL, so wasNull is the only way to tell NULL from a real 0.
        // Nullable references become null rather than an object with ID 0.
        long id = rs.getLong(i++);
        if (rs.wasNull())
            clientdeliverynote.setInvoiceBU(null);
        else
            clientdeliverynote.setInvoiceBU(new BusinessUnit(id));
        clientdeliverynote.setNoteNumber(rs.getLong(i++));
        clientdeliverynote.setBatch(new Batch(rs.getLong(i++)));
        clientdeliverynote.setSequenceNumber(rs.getInt(i++));
        clientdeliverynote.setCustomer(new Customer(rs.getLong(i++)));
        clientdeliverynote.setClient(new Client(rs.getLong(i++)));
        clientdeliverynote.setName(rs.getString(i++));
        clientdeliverynote.setStreet(rs.getString(i++));
        // A NULL zip code is read back as an empty string, while a null zip code is stored as SQL
        // NULL.
        clientdeliverynote.setZipCodeNotNull(rs.getString(i++)); // empty string instead of null
        clientdeliverynote.setCity(rs.getString(i++));
        clientdeliverynote.setState(rs.getString(i++));
        clientdeliverynote.setRoomNumber(rs.getString(i++));
        id = rs.getLong(i++);
        if (rs.wasNull())
            clientdeliverynote.setRoute(null);
        else
            clientdeliverynote.setRoute(new Route(id));
        int stopNumber = rs.getInt(i++);
        if (rs.wasNull())
            clientdeliverynote.setStopNumber(null);
        else
            clientdeliverynote.setStopNumber(stopNumber);
        clientdeliverynote.setOrigin(rs.getInt(i++));
        
        id = rs.getLong(i++);
        if (rs.wasNull())
            clientdeliverynote.setWeighingCategory(null);
        else
            clientdeliverynote.setWeighingCategory(new WeighingCategory(id));
        
        clientdeliverynote.setTareWeight(rs.getDouble(i++));
        clientdeliverynote.setGrossWeight(rs.getDouble(i++));
        clientdeliverynote.setWeightDecimals(rs.getInt(i++));
        clientdeliverynote.setWeightSequenceNumber(rs.getString(i++));
        clientdeliverynote.setWeighingTimestamp(rs.getTimestamp(i++));
        clientdeliverynote.setStartInscan(rs.getTimestamp(i++));
        clientdeliverynote.setStartOutscan(rs.getTimestamp(i++));
        clientdeliverynote.setDeliveryDate(rs.getDate(i++));
        clientdeliverynote.setCreationDate(rs.getTimestamp(i++));
        clientdeliverynote.setCreationUserID(rs.getLong(i++));
        clientdeliverynote.setClosingDate(rs.getTimestamp(i++));
        id = rs.getLong(i++);
        if (rs.wasNull())
            clientdeliverynote.setClosingUserID(null);
        else
            clientdeliverynote.setClosingUserID(id);
        clientdeliverynote.setBoxNumber(rs.getInt(i++));
        clientdeliverynote.setSystemUserID(rs.getLong(i++));
        clientdeliverynote.setTimestamp(rs.getTimestamp(i++));
        clientdeliverynote.setRemark(rs.getString(i++));
        long id2 = rs.getLong(i++); // Invoice line ID
        if(!rs.wasNull())
            clientdeliverynote.setInvoiceLine(new InvoiceLineProduct(id2));
        else
            clientdeliverynote.setInvoiceLine(null);    
        
        clientdeliverynote.setInvoiceWeight(rs.getDouble(i++));
        clientdeliverynote.setWeightPrice(rs.getDouble(i++));
        // Unlike the other nullable references, a NULL here leaves the field as it was instead of
        // clearing it. The same applies to stop and route control below.
        long additionalNoteID = rs.getLong(i++);
        if (!rs.wasNull())
            clientdeliverynote.setAdditionalToNote(new ClientDeliveryNote(additionalNoteID));
        long correctionDelNoteID = rs.getLong(i++);
        if (!rs.wasNull())
            clientdeliverynote.setCorrectionClientDelNote(new ClientDeliveryNote(correctionDelNoteID));
        clientdeliverynote.setStatus(rs.getInt(i++));
        clientdeliverynote.setEmptied(rs.getInt(i++));
        int presortNumber = rs.getInt(i++);
        if (rs.wasNull())
            clientdeliverynote.setPresortNumber(null);
        else
            clientdeliverynote.setPresortNumber(presortNumber);
        long internalProcessingBUID = rs.getLong(i++);
        if (rs.wasNull())
            clientdeliverynote.setInternalProcessingBU(null);
        else
           clientdeliverynote.setInternalProcessingBU(new BusinessUnit(internalProcessingBUID));
        long packingNoteID = rs.getLong(i++);
        if (rs.wasNull())
            clientdeliverynote.setPackingNote(null);
        else
           clientdeliverynote.setPackingNote(new PackingNote(packingNoteID));
        long movedFromClientID = rs.getLong(i++);
        if (rs.wasNull())
            clientdeliverynote.setMovedFromClient(null);
        else
            clientdeliverynote.setMovedFromClient(new ClientLink(movedFromClientID));
        clientdeliverynote.setMovedDate(rs.getDate(i++));
        id = rs.getLong(i++);
        if(!rs.wasNull())
            clientdeliverynote.setStop(new Stop(id));
        id = rs.getLong(i++);
        if(!rs.wasNull())
            clientdeliverynote.setRouteControl(new RouteControl(id));
        clientdeliverynote.setOriginalDeliveryDate(rs.getDate(i++));
                
        
        // Load-info mode stops after the note's own columns, so its query must not rely on the
        // joined columns that follow. The caller gets the index of the first unread column.
        if (justForLoadInfo) {
            return i;
        }
        
        // The joined columns are always present in the row, even when the relation is null. Every
        // null branch must skip exactly as many columns as the non-null branch reads, or all later
        // fields shift.
        if (clientdeliverynote.getMovedFromClient() != null) {
            clientdeliverynote.getMovedFromClient().setClientNumber(rs.getLong(i++));
            clientdeliverynote.getMovedFromClient().setClientName(rs.getString(i++));
        } else {
            i++; i++; 
        }
        clientdeliverynote.getBatch().setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
        clientdeliverynote.getBatch().setYear(rs.getInt(i++));
        clientdeliverynote.getBatch().setWeek(rs.getInt(i++));
        clientdeliverynote.getBatch().setBatchNumber(rs.getLong(i++));
        clientdeliverynote.getBatch().setBatchCode(rs.getString(i++));
        clientdeliverynote.getBatch().setOrigin(rs.getInt(i++));
        clientdeliverynote.getCustomer().setNumber(rs.getLong(i++));
        clientdeliverynote.getCustomer().setName(rs.getString(i++));
        clientdeliverynote.getClient().setClientNumber(rs.getLong(i++));
        clientdeliverynote.getClient().setName(rs.getString(i++));
        clientdeliverynote.getClient().setClientType(rs.getInt(i++));
        // The batch customer is optional. When it is NULL, its number and name columns are skipped
        // so the index stays aligned.
        long customer_id = rs.getLong(i++);
        if (rs.wasNull()) {
            clientdeliverynote.getBatch().setCustomer(null);
            i++; i++;
        } else {
            clientdeliverynote.getBatch().setCustomer(new Customer(customer_id));
            clientdeliverynote.getBatch().getCustomer().setNumber(rs.getLong(i++));
            clientdeliverynote.getBatch().getCustomer().setName(rs.getString(i++));            
        }
        clientdeliverynote.getBatch().setBatchColor(new BatchColor(rs.getLong(i++)));
        clientdeliverynote.getBatch().getBatchColor().setBatchColorNumber(rs.getInt(i++));
        clientdeliverynote.getBatch().getBatchColor().setDescription(rs.getString(i++));
        clientdeliverynote.getBatch().getBatchColor().setScreenColor(rs.getString(i++));  
        clientdeliverynote.getCustomer().setCurrency(new Currency(rs.getLong(i++)));
        clientdeliverynote.getCustomer().getCurrency().setCode(rs.getString(i++));
        clientdeliverynote.getCustomer().getCurrency().setDescription(rs.getString(i++));
        clientdeliverynote.getCustomer().getCurrency().setDecimals(rs.getInt(i++));
        clientdeliverynote.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(i++));
        // The flag is true only for "Y" in any case. NULL or any other value gives false.
        clientdeliverynote.getCustomer().setTaxable("Y".equalsIgnoreCase(rs.getString(i++)));
        
        clientdeliverynote.getClient().setSearchName(rs.getString(i++));
        
        clientdeliverynote.getProcessBU().setCode(rs.getString(i++));
        clientdeliverynote.getProcessBU().setDescription(rs.getString(i++));
        
        if(clientdeliverynote.getInternalProcessingBU() != null) {
            clientdeliverynote.getInternalProcessingBU().setCode(rs.getString(i++));
            clientdeliverynote.getInternalProcessingBU().setDescription(rs.getString(i++));
        } else {
            i++; i++;
        }
        if (clientdeliverynote.getInvoiceBU() != null) {
            clientdeliverynote.getInvoiceBU().setCode(rs.getString(i++));
            clientdeliverynote.getInvoiceBU().setDescription(rs.getString(i++));
        } else {
            i++; i++;
        }
        // The packing note number and status are two separate columns, each guarded by the same
        // null check. Both are skipped when there is no packing note.
        if(clientdeliverynote.getPackingNote() != null) {
            clientdeliverynote.getPackingNote().setNoteNumber(rs.getLong(i++));
        } else {
            i++;
        }
        if(clientdeliverynote.getPackingNote() != null) {
            clientdeliverynote.getPackingNote().setStatus(new Status(rs.getLong(i++)));
        } else {
            i++;
        }
        // This re-reads the correction note from its joined table and replaces the object set from
        // the foreign key above. When the join gives NULL, the correction note becomes null even
        // if the foreign key column had a value.
        long correctionClientDelNoteID = rs.getLong(i++); // Correction table id 
        if (rs.wasNull()) {
            clientdeliverynote.setCorrectionClientDelNote(null);
        } else {
            ClientDeliveryNote correctionClientDelNote = new ClientDeliveryNote(correctionClientDelNoteID); 
            // The note number is read at i without advancing. The shared increment below then
            // skips it, so the index moves by one whether or not the join matched.
            correctionClientDelNote.setNoteNumber(rs.getLong(i));            
            clientdeliverynote.setCorrectionClientDelNote(correctionClientDelNote);
        }        
        i++; // column skipped
        
        // Residential settings are created only when the column is not NULL. A NULL value leaves
        // the customer's settings untouched instead of setting false.
        String printStickerAtPackingStation = rs.getString(i++);
        if(!rs.wasNull()) {
            clientdeliverynote.getCustomer().setCustomerResidentialSettings(
                    new CustomerResidentialSettings());
            clientdeliverynote.getCustomer().getCustomerResidentialSettings()
                    .setPrintStickerAtPackingStation("Y".equalsIgnoreCase(printStickerAtPackingStation));
        }
        double taxAmount = rs.getDouble(i++);
        if (rs.wasNull()) {
            clientdeliverynote.setTaxAmount(null);
        } else {
            clientdeliverynote.setTaxAmount(taxAmount);
        }
        if (clientdeliverynote.getRoute() != null) {
            clientdeliverynote.getRoute().setRouteNumber(rs.getInt(i++));
        } else {
            i++;
        }
        if (clientdeliverynote.getWeighingCategory() != null) {
            clientdeliverynote.getWeighingCategory().setCode(rs.getString(i++));
        } else {
            i++;
        }
        return i;
    }
    
    @Override
    public void loadInfo(PreparedStatement stmt, ClientDeliveryNote po) throws Exception {
        // Only the note's own columns are filled here; related objects keep just their IDs. Use
        // loadDetails for the rest.
        ClientDeliveryNote clientdeliverynote = po;
        ResultSet rs = null;
        try {
            stmt.setLong(1, clientdeliverynote.getID());
            
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing row is reported as an SQLException with vendor code 1403, the same
                // code createOrStore uses when an update matches no row.
                throw new SQLException("", "", 1403);
            }
            setFieldsFromRS(1, clientdeliverynote, rs, true);
        } finally {
            DbUtils.close(rs);
        }
    }
    
    @Override
    public void loadDetails(ClientDeliveryNote po) throws ServerArchipelException
    {
        ClientDeliveryNote clientdeliverynote = po;

        genericLoadInfo(clientdeliverynote.getCustomer());
        // The client object is replaced by a freshly loaded one, so anything set on the old client
        // from the result set is discarded.
        clientdeliverynote.setClient(pdClient.getClientByID(clientdeliverynote.getClient().getID()));

        if (clientdeliverynote.getMovedFromClient() != null) {
            pdClient.loadInfoLink(clientdeliverynote.getMovedFromClient());
        }
        if (clientdeliverynote.getRoute() != null) {
            genericLoadInfo(clientdeliverynote.getRoute());
        }

        // Labels and invoice numbers are fetched by note ID, so the ID must already be set.
        loadAdditionalInfo(clientdeliverynote, true);
        clientdeliverynote.setNumberOfLabels(getNumberOfLabels(clientdeliverynote.getID()));
        
        clientdeliverynote.setInvoiceNumbers(getInvoiceNumber(clientdeliverynote.getID()));
        if (clientdeliverynote.getInternalProcessingBU() != null) {
            genericLoadInfo(clientdeliverynote.getInternalProcessingBU());
        }
        
        if (clientdeliverynote.getPackingNote() != null) {
            genericLoadInfo(clientdeliverynote.getPackingNote());
        }
    }
    
    /**
     * Get next client delivery note number from the sequence of the given business unit
     * @return Next client delivery note number
     * @throws ServerArchipelException
     */
    public long getNoteNumber(String buCode) throws ServerArchipelException
    {
        // Each business unit has its own sequence, named by appending its code. For example, code
        // "A1" uses SEQ_CLIENTDELNOTE_A1. An unknown code fails in the database.
        return super.getSequenceNextVal("SEQ_CLIENTDELNOTE_" + buCode);
    }

    /**
     * All three conditions must hold. A box number of 0 short-circuits before the module check and
     * the workstation query.
     */
    private boolean paterNosterCheckOk(ClientDeliveryNote cdn) throws ServerArchipelException {
        return (
                (cdn.getBoxNumber() != 0)
                &&
                systemSettingsAndModulesMgr.hasModule(ABSModules.PWBSORT)
                &&
                pdWorkstation.getNoOfWorkstationsWithPaterNoster(
                        getSession().getCurrentBusinessUnit().getPlant().getID(), 
                        getSession().getWorkstation().getID()
                ) > 0
        );
    }
    
    /**
     * Parameter order must match the column order of the insert or update statement and mirror the
     * read order in setFieldsFromRS. On create, the new ID is the first parameter; on update, the
     * note's ID is the last one, for the WHERE clause. Returns the new ID on create and 0 on
     * update.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        ClientDeliveryNote clientdeliverynote = (ClientDeliveryNote) po;
        if(createOperation) {
            
            try {
                // Any failure to get the next ID is rethrown as an SQLException with a localized
                // message, keeping the cause. The note's ID is not changed in that case.
                id = getTableNextID(Transaction.getConnection(), "CLIENTDELIVERYNOTE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            // The generated ID is written back to the object before the insert, so the caller sees
            // it even if executeUpdate later fails.
            clientdeliverynote.setID(id);
            stmt.setLong(index, clientdeliverynote.getID());
            index++;
        } 
            stmt.setLong(index++, clientdeliverynote.getProcessBU().getID());
        if (clientdeliverynote.getInvoiceBU() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, clientdeliverynote.getInvoiceBU().getID());
        }
        stmt.setLong(index++, clientdeliverynote.getNoteNumber());
        stmt.setLong(index++, clientdeliverynote.getBatch().getID());
        stmt.setInt(index++, clientdeliverynote.getSequenceNumber());
        stmt.setLong(index++, clientdeliverynote.getCustomer().getID());
        stmt.setLong(index++, clientdeliverynote.getClient().getID());
        stmt.setString(index++, clientdeliverynote.getName());
        stmt.setString(index++, clientdeliverynote.getStreet());
        if (clientdeliverynote.getZipCode() != null) {
            stmt.setString(index++, clientdeliverynote.getZipCode());
        } else {
            stmt.setNull(index++, java.sql.Types.VARCHAR);
        }
        stmt.setString(index++, clientdeliverynote.getCity());
        stmt.setString(index++, clientdeliverynote.getState());
        stmt.setString(index++, clientdeliverynote.getRoomNumber());
        if (clientdeliverynote.getRoute() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, clientdeliverynote.getRoute().getID());
        }
        if (clientdeliverynote.getStopNumber() == null) {
            stmt.setNull(index++, java.sql.Types.INTEGER);
        } else {
            stmt.setInt(index++, clientdeliverynote.getStopNumber());
        }
        stmt.setInt(index++, clientdeliverynote.getOrigin());
        if (clientdeliverynote.getWeighingCategory() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, clientdeliverynote.getWeighingCategory().getID());
        }
        stmt.setDouble(index++, clientdeliverynote.getTareWeight());
        stmt.setDouble(index++, clientdeliverynote.getGrossWeight());
        stmt.setInt(index++, clientdeliverynote.getWeightDecimals());
        stmt.setString(index++, clientdeliverynote.getWeightSequenceNumber());
        if (clientdeliverynote.getWeighingTimestamp() == null) {
            stmt.setNull(index++, java.sql.Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(index++, clientdeliverynote.getWeighingTimestamp());
        }
        if (clientdeliverynote.getStartInscan() == null) {
            stmt.setNull(index++, java.sql.Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(index++, clientdeliverynote.getStartInscan());
        }
        if (clientdeliverynote.getStartOutscan() == null) {
            stmt.setNull(index++, java.sql.Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(index++, clientdeliverynote.getStartOutscan());
        }
        // setDate and setTimestamp get the value as is here, so a null delivery or creation date
        // is passed straight to the driver.
        stmt.setDate(index++, clientdeliverynote.getDeliveryDate());
        stmt.setTimestamp(index++, clientdeliverynote.getCreationDate());
        stmt.setLong(index++, clientdeliverynote.getCreationUserID());
        if (clientdeliverynote.getClosingDate() == null) {
            stmt.setNull(index++, java.sql.Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(index++, clientdeliverynote.getClosingDate());
        }
        if (clientdeliverynote.getClosingUserID() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, clientdeliverynote.getClosingUserID());
        }
        stmt.setInt(index++, clientdeliverynote.getBoxNumber());
        // The system user and modification timestamp come from the caller and the current time.
        // The object's own values for these fields are ignored.
        stmt.setLong(index++, sysUserID);
        // This uses the server's local time, not a database time.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setString(index++, clientdeliverynote.getRemark());
        if(clientdeliverynote.getInvoiceLine()!= null) {
             stmt.setLong(index++, clientdeliverynote.getInvoiceLine().getID());  
        } else {
             stmt.setNull(index++, java.sql.Types.NUMERIC);  
        }
        stmt.setDouble(index++, clientdeliverynote.getInvoiceWeight());
        stmt.setDouble(index++, clientdeliverynote.getWeightPrice());
        if (clientdeliverynote.getAdditionalToNote() != null) {
            stmt.setLong(index++, clientdeliverynote.getAdditionalToNote().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        if (clientdeliverynote.getCorrectionClientDelNote() != null) {
            stmt.setLong(index++, clientdeliverynote.getCorrectionClientDelNote().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        stmt.setInt(index++, clientdeliverynote.getStatus());
        stmt.setInt(index++, clientdeliverynote.getEmptied());
        if (clientdeliverynote.getPresortNumber() != null) {
            stmt.setInt(index++, clientdeliverynote.getPresortNumber());
        } else {
            stmt.setNull(index++, java.sql.Types.INTEGER);
        }
        if (clientdeliverynote.getInternalProcessingBU() != null) {
            stmt.setLong(index++, clientdeliverynote.getInternalProcessingBU().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        
        if (clientdeliverynote.getPackingNote() != null) {
            stmt.setLong(index++, clientdeliverynote.getPackingNote().getID());
        } else {
            stmt.setNull(index++,  java.sql.Types.NUMERIC);
        }
        if (clientdeliverynote.getMovedFromClient() != null) {
            stmt.setLong(index++, clientdeliverynote.getMovedFromClient().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        
        stmt.setDate(index++, clientdeliverynote.getMovedDate());
        // A stop with an ID of 0 or less is stored as NULL, so an unsaved stop never produces a
        // foreign key to row 0.
        if (clientdeliverynote.getStop() != null && clientdeliverynote.getStop().getID() > 0) {
            stmt.setLong(index++, clientdeliverynote.getStop().getID());
        } else {
           stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        if (clientdeliverynote.getRouteControl() != null) {
            stmt.setLong(index++, clientdeliverynote.getRouteControl().getID());
        } else {
           stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        // When no original delivery date is set, the current delivery date is stored. The first
        // store therefore fixes the original date.
        stmt.setDate(index++, clientdeliverynote.getOriginalDeliveryDate()==null ? clientdeliverynote.getDeliveryDate() : clientdeliverynote.getOriginalDeliveryDate());
       
        
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();
        // On update, zero affected rows means the note no longer exists and is reported with the
        // same 1403 code. On create, the row count is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }
 
}
