package obvatia.dal.contract;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.IContractImageCareGroupFields;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractProduct extends PersistenceDelegate<ContractProduct> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Cette méthode retourne les infos permettant de vérifier pour un contract et un client, s'il existe des produits actifs pour les listes de produits du client
     * qui ont des prix prévus, par le contract, pour produire des informations de synthèses de détection des non compliances sur la table PRODUCTLISTPERCUSTOMER
     *
     * @param contractID : l'id du contract
     * @param customerID : l'id du customer
     * @return :la liste des infos permettant de vérifier la complience des listes depuis la table PLPC.
     * @throws ServerArchipelException
     */
    public java.util.List<DTOProductCompliancyStatus> getProductBgProtectionComponentCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
        // The connection belongs to the current Transaction. Only the result set and statement are
        // closed in finally, and the connection is left open for the caller's transaction.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOProductCompliancyStatus> list = new ArrayList<>();

        // The GARMENTLOSSPERCENTAGE column exists only when this setting is above 0. The number of
        // columns in each row therefore depends on it, and any column read after that point moves
        // by one.
        int ssBUDGETPROTECTIONGLPPERC = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");

        try {
            // The shared select fields end with a comma, so the text appended here must begin with
            // a column expression. The subquery ranks each price list of the price type by
            // PRIORITY and keeps only row 1, the lowest priority value, so the sum adds at most
            // one ID per joined row.
            String sqlStatement = getProductCompliancyStatusSelectFields() +
                                "\t\t\t\tsum((select X.GENERALPRICELIST_ID\r\n" +
                                "          from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR,\r\n" +
                                "                       PLC.GENERALPRICELIST_ID\r\n" +
                                "                  from PRICELISTPERCUSTOMER PLC\r\n" +
                                "                 where PLC.PRICETYPE = ? \r\n" +
                                "                   and PLC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) X\r\n" +
                                "         where X.ROWNR = 1)),"                                                                                                                              +

                                "        sum(CBPP.PRICE),\r\n" +
                                "        max(nvl(PLPCBP.MMPSPECIFICPERCENTAGE, 0) || '/' || nvl(CPBP.MMPSPECIFICPERCENTAGE, 0)) MMP,\n" +
                                "        max(PLPCBP.GARMENTSETUP || '/' || nvl(CPBP.GARMENTSETUP,'N')) GSP,\n" +
                                "        max(PLPCBP.GARMENTMAINTENANCE || '/' || nvl(CPBP.GARMENTMAINTENANCE, 'N')) GMP,\n" +
                                "        max(PLPCBP.GARMENTLOSS || '/' || nvl(CPBP.GARMENTLOSS, 'N')) GLP,\n"+
                                (ssBUDGETPROTECTIONGLPPERC > 0 ? "max(PLPCBP.GARMENTLOSSPERCENTAGE || '/' || CPBP.GARMENTLOSSPERCENTAGE) GLP, " : "") +
                                "        max(PLPCBP.GARMENTREPAIR || '/' || nvl(CPBP.GARMENTREPAIR, 'N')) GRP,\n" +
                                "        max(PLPCBP.GARMENTEMBLEM || '/' || nvl(CPBP.GARMENTEMBLEM, 'N')) GEP,\n" +
                                "        max(nvl(PLPCBP.MLPSPECIFICPERCENTAGE, 0) || '/' || nvl(CPBP.MLPSPECIFICPERCENTAGE, 0)) MLP\n" +
                                "   from CONTRACTCUSTOMER            CC,\n" +
                                "        CONTRACTPRODUCT             CP,\n" +
                                "        CONTRACTPRODUCTPLPC         CPLPC,\n" +
                                "        CONTRACTPRODUCTBGPROTECTION CPBP,\n" +
                                "        PRODUCTLISTPERCUSTOMER      PLPC\n" +
                                "   left outer join CUSTOMERBGPROTECTIONPRICE CBPP\n" +
                                "     on CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                                "    and CBPP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                                "    and CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                                "   left outer join PLPCBUDGETPROTECTION PLPCBP\n" +
                                "     on PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                                "  where CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID\n" +
                                "    and CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID\n" +
                                "    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                                "    and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
                                "    and PLPC.DATEINACTIVE >= ?\n" +
                                "    and CC.CONTRACT_ID = ?\n" +
                                "    and CC.CUSTOMER_LINK_ID = ?\n" +
                                "  group by CP.CONTRACTPRODUCT_ID,\n" +
                                "           CP.PRODUCT_ID,\n" +
                                "           CP.SIZEDEFINITION_ID,\n" +
                                "           CP.FINISHINGMETHOD_ID,\n" +
                                "           PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
                                "           PLPC.DATEACTIVE,\n" +
                                "           PLPC.DATEINACTIVE,\n" +
                                "           PLPC.SYSTEMUSER_ID,\n" +
                                "           PLPC.TIMESTAMP,\n" +
                                "           CP.STARTDATE,\n" +
                                "           CP.ENDDATE,\n" +
                                "           CP.SYSTEMUSER_ID,\n" +
                                "           CP.TIMESTAMP ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            // The bind order must follow the "?" marks in the SQL text. The three language IDs
            // come first, for the select fields. Next comes the price type used by the
            // PRICELISTPERCUSTOMER subquery, then the date, the contract and the customer.
            // Inserting a placeholder anywhere shifts every later index.
            stmt.setInt(index++, 9);

            // PLPC rows with DATEINACTIVE on or after today are kept. A list whose inactive date
            // is today is still included.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
                dto.setContractProductID(rs.getLong(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setFmID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setFmCode(rs.getString(index++));
                dto.setFmDescription(rs.getString(index++));
                dto.setID(rs.getLong(index++));
                dto.setPlpcStartDate(rs.getDate(index++));
                dto.setPlpcEndDate(rs.getDate(index++));
                dto.setPlpcSystemUser(rs.getLong(index++));
                dto.setPlpcTimestamp(rs.getTimestamp(index++));
                dto.setContractProductStartDate(rs.getDate(index++));
                dto.setContractProductEndDate(rs.getDate(index++));
                dto.setSystemUserID(rs.getLong(index++));
                dto.setTimestamp(rs.getTimestamp(index++));

                // getLong returns 0 for SQL NULL. A customer with no matching price list of that
                // type therefore reads as 0 here, and the "<= 0" test below treats it as having no
                // general price list.
                long generalPriceListID = rs.getLong(index++);
                // The sum of CUSTOMERBGPROTECTIONPRICE prices comes from a left outer join. With
                // no price rows it is NULL and reads as 0. Only a positive total counts as having
                // BG Protection prices.
                long customerBGPrices = rs.getLong(index++);

                StringBuilder nonCompliantAttributes = new StringBuilder("");
                processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 14);
                // Each flagged attribute is appended with a leading comma, and substring(1) strips
                // the first one. For example, ",MMP,GSP" becomes "MMP,GSP". An empty builder is
                // kept as "", as is a lone ",".
                dto.setNonCompliantAttributes(nonCompliantAttributes.length()> 1 ?  nonCompliantAttributes.substring(1): nonCompliantAttributes.toString());

                //sans liste de prix générale mais avec des prix de BG Protection pour le customer -> ajouter PRICE
                if (generalPriceListID <= 0 && customerBGPrices > 0) {
                    // A comma is added only when other attributes are already listed, so the
                    // result stays "A,B,PRICE" and never starts with a comma.
                    if (dto.getNonCompliantAttributes().length() > 0)
                        dto.setNonCompliantAttributes(dto.getNonCompliantAttributes() + ",");
                    dto.setNonCompliantAttributes(dto.getNonCompliantAttributes() + "PRICE");
                    // Compliance is only ever lowered here, never raised. A status set to false by
                    // the attribute checks stays false.
                    if (dto.isCompliant())
                        dto.setCompliant(false);
                }

                list.add(dto);
            }
        } catch (Exception e) {
            // Rows already added before a failure stay in the list. The method returns whatever
            // was collected.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * retourne les champs de la partie select d'une requete qui calcule la conformité d'un report de produits à partir de la table productlistpercustomer
     * @return la partie select de la requete qui calcule la conformité d'une liste de produits par un report de page d'un contract
     */
    private String getProductCompliancyStatusSelectFields()
    {
        // The trailing comma after CP.TIMESTAMP requires every caller to append at least one more
        // select column. The three LANGUAGE_ID placeholders appear in this order (product, size,
        // finishing method), so callers bind the language ID three times before any of their own
        // parameters. These columns fix the first 19 result positions that both callers read in
        // sequence.
        return "  select CP.CONTRACTPRODUCT_ID,\n" +
                "        CP.PRODUCT_ID,\n" +
                "        CP.SIZEDEFINITION_ID,\n" +
                "        CP.FINISHINGMETHOD_ID,\n" +
                "        (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\n" +
                "        (select PD.DESCRIPTION\n" +
                "           from PRODUCT_DESC PD\n" +
                "          where PD.PRODUCT_ID = CP.PRODUCT_ID\n" +
                "            and PD.LANGUAGE_ID = ?),\n" +
                "        (select SD.CODE\n" +
                "           from SIZEDEFINITION SD\n" +
                "          where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\n" +
                "        (select SDD.DESCRIPTION\n" +
                "           from SIZEDEFINITION_DESC SDD\n" +
                "          where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
                "            and SDD.LANGUAGE_ID = ?),\n" +
                "        (select FM.CODE\n" +
                "           from FINISHINGMETHOD FM\n" +
                "          where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\n" +
                "        (select FMD.DESCRIPTION\n" +
                "           from FINISHINGMETHOD_DESC FMD\n" +
                "          where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n" +
                "            and FMD.LANGUAGE_ID = ?),\n" +
                "        PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
                "        PLPC.DATEACTIVE,\n" +
                "        PLPC.DATEINACTIVE,\n" +
                "        PLPC.SYSTEMUSER_ID,\n" +
                "        PLPC.TIMESTAMP,\n" +
                "        CP.STARTDATE,\n" +
                "        CP.ENDDATE,\n" +
                "        CP.SYSTEMUSER_ID,\n" +
                "        CP.TIMESTAMP,\n";
    }

    /**
     * Cette méthode retourne les infos permettant de vérifier pour un contract et un client, s'il existe des produits actifs pour les listes de produits du client
     * qui ont un ImageCare au contract, pour produire des informations de détections des non compliances sur la table PRODUCTLISTPERCUSTOMER
     *
     * @param contractID
     * @param customerID
     * @return :les infos permettant d'effectuer les vérifications de la compliance depuis la table PLPC.
     * @throws ServerArchipelException
     */
    public java.util.List<DTOProductCompliancyStatus> getProductImageCareCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOProductCompliancyStatus> result = new ArrayList<DTOProductCompliancyStatus>();
        try {
            // COMPLIANT is 0 as soon as any grouped row has differing IMAGECARE values, and 1
            // otherwise. When either value is NULL the "<>" test is not true, so such rows count
            // as compliant.
            String sqlStatement = getProductCompliancyStatusSelectFields() +
                                "        PLPC.IMAGECARE PLPC_IC,\n" +
                                "        CPIC.IMAGECARE CONTRACT_IC,\n" +
                                "        min(case\n" +
                                "         when CPIC.IMAGECARE <> PLPC.IMAGECARE then\n" +
                                "          0\n" +
                                "         else\n" +
                                "          1\n" +
                                "       end) COMPLIANT\n" +
                                "  from CONTRACTPRODUCT          CP,\n" +
                                "       CONTRACTPRODUCTPLPC      CPPLPC,\n" +
                                "       PRODUCTLISTPERCUSTOMER   PLPC,\n" +
                                "       CONTRACTPRODUCTIMAGECARE CPIC\n" +
                                " where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n" +
                                "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                                "   and CPPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID\n" +
                                "   and PLPC.DATEINACTIVE >= ?\n" +
                                "   and CP.CONTRACT_ID = ?\n" +
                                "   and PLPC.CUSTOMER_ID = ?\n" +

                                "  group by CP.CONTRACTPRODUCT_ID,\n" +
                                "           CP.PRODUCT_ID,\n" +
                                "           CP.SIZEDEFINITION_ID,\n" +
                                "           CP.FINISHINGMETHOD_ID,\n" +
                                "           PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
                                "           PLPC.DATEACTIVE,\n" +
                                "           PLPC.DATEINACTIVE,\n" +
                                "           PLPC.SYSTEMUSER_ID,\n" +
                                "           PLPC.TIMESTAMP,\n" +
                                "           CP.STARTDATE,\n" +
                                "           CP.ENDDATE,\n" +
                                "           CP.SYSTEMUSER_ID,\n" +
                                "           CP.TIMESTAMP,\n" +
                                "           CPIC.IMAGECARE,\n" +
                                "           PLPC.IMAGECARE\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);

            // The placeholder order is three language IDs, then the date, contract and customer.
            // Unlike the BG Protection query, this query has no price type parameter.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
                dto.setContractProductID(rs.getLong(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setFmID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setFmCode(rs.getString(index++));
                dto.setFmDescription(rs.getString(index++));
                dto.setID(rs.getLong(index++));
                dto.setPlpcStartDate(rs.getDate(index++));
                dto.setPlpcEndDate(rs.getDate(index++));
                dto.setPlpcSystemUser(rs.getLong(index++));
                dto.setPlpcTimestamp(rs.getTimestamp(index++));
                dto.setContractProductStartDate(rs.getDate(index++));
                dto.setContractProductEndDate(rs.getDate(index++));
                dto.setSystemUserID(rs.getLong(index++));
                dto.setTimestamp(rs.getTimestamp(index++));


                // getInt returns 0 for NULL IMAGECARE values, so a missing value is decoded as
                // component value 0.
                int plpcValue = rs.getInt(index++);
                int contractValue = rs.getInt(index++);
                // Only the exact value 1 counts as compliant.
                boolean isCompliant = rs.getInt(index++) == 1;

                StringBuilder nonCompliantAttributes = processProductImageCareCompliancyStatus(dto, plpcValue, contractValue, isCompliant);
                // This strips the leading comma that processProductImageCareCompliancyStatus puts
                // before each label.
                dto.setNonCompliantAttributes(nonCompliantAttributes.length()> 1 ?  nonCompliantAttributes.substring(1): nonCompliantAttributes.toString());

                result.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * retourne dans le nonCompliantAttributes les champs de ImageCare non compliants, en faisant entre la comparaison de ceux de la productlistpercustomer et du contrat
     * @param dto : l'instance object qui sera mis à jour de ses informations sur les imagecares, et qui sera extrait de la requete sql
     * @param plpcValue : la valeur numérique des imagecares sur la productlistpercustomer du produit
     * @param contractValue : la valeur numérique des imagecares sur le contract du produit
     * @param isCompliant : la valeur boolean indiqué si l'imagecare est compliant ou non
     * @return les libellés des champs ImageCare non compliants, chacun précédé d'une virgule.
     */
    private StringBuilder processProductImageCareCompliancyStatus(DTOProductCompliancyStatus dto, int plpcValue, int contractValue, boolean isCompliant) {

        Map<IContractImageCareGroupFields.FIELDS,String> plpcComponentValues = IContractImageCareGroupFields.getComponentValues(plpcValue);
        Map<IContractImageCareGroupFields.FIELDS,String> contractComponentValues = IContractImageCareGroupFields.getComponentValues(contractValue);
        StringBuilder nonCompliantAttributes = new StringBuilder("");

        // Every component gets an attribute entry on the DTO, whether or not it differs, so the
        // attribute list always covers all FIELDS values.
        for (IContractImageCareGroupFields.FIELDS component : IContractImageCareGroupFields.FIELDS.values())
        {
            String attributeName = component.getName();
            String attributeDescription = IContractImageCareGroupFields.getFieldLabel(component.getName());

            DTOProductAttributeCompliancyStatus componentCompliancyStatus = new DTOProductAttributeCompliancyStatus();
            componentCompliancyStatus.setAttribute(attributeName);
            componentCompliancyStatus.setAttributeDescription(attributeDescription);
            componentCompliancyStatus.setPlpcValue(plpcComponentValues.get(component));
            componentCompliancyStatus.setContractValue(contractComponentValues.get(component));
            dto.getAttributes().add(componentCompliancyStatus);
            // Only a strict Y/N or N/Y mismatch flags a component. A null or any other value on
            // either side is recorded in the attribute but never listed as non-compliant.
            if ("Y".equals(componentCompliancyStatus.getPlpcValue()) && "N".equals(componentCompliancyStatus.getContractValue())
                || "N".equals(componentCompliancyStatus.getPlpcValue()) && "Y".equals(componentCompliancyStatus.getContractValue()))
                nonCompliantAttributes.append("," + attributeDescription);
        }
        // The SQL COMPLIANT flag can only lower the DTO's status. The flagged attribute list does
        // not change it here.
        if (!isCompliant && dto.isCompliant())
            dto.setCompliant(false);
        return nonCompliantAttributes;
    }


    /**
     * Cette méthode reourne le contractproductID s'il existe, associé à un productID-size-FM valides, et, disponible (prévus) au contract du customerID donné
     * @param customerID
     * @param productID
     * @param sizeDefinitionID
     * @param finishingMethodID
     * @return le contractproductID trouvé.
     * @throws ServerArchipelException
     */
    public long getContractProductForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // -1 is returned when no released contract product matches, or when an error occurs before
        // a row is read.
        long contractProductID = -1;
        try {
            //en priorité les produits avec une même size que la size donnée sinon, un produit avec un SizeDefinition = '*' peut etre recup
            // 1 c'est pour une taille identique sur l'ancien et nouveau produit
            // 2, c'est pour une taille sur un SizeDefinition = '*' sur le contract.
            String sqlStatement = " select CP.CONTRACTPRODUCT_ID, 1\n" +
                                "  from CONTRACT C, CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC\n" +
                                " where CC.CONTRACT_ID = C.CONTRACT_ID\n" +
                                "   and C.CONTRACT_ID = CP.CONTRACT_ID\n" +
                                "   and CC.CUSTOMER_LINK_ID = ?\n" +
                                "   and CP.PRODUCT_ID = ?\n" +
                                "   and CP.SIZEDEFINITION_ID = ?\n" +
                                "   and CP.FINISHINGMETHOD_ID = ?\n" +
                                "   and CP.RELEASED = ?\n" +
                                 "union all\n" +
                                 "select CP.CONTRACTPRODUCT_ID, 2\n"+
                                 "  from CONTRACT C, CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC,  SIZEDEFINITION SD\n"+
                                 " where CC.CONTRACT_ID = C.CONTRACT_ID\n"+
                                 "   and C.CONTRACT_ID = CP.CONTRACT_ID\n"+
                                 "   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n"+
                                 "   and CC.CUSTOMER_LINK_ID = ?\n"+
                                 "   and CP.PRODUCT_ID = ?\n"+
                                 "   and SD.CODE = '*'\n"+
                                 "   and CP.FINISHINGMETHOD_ID = ?\n"+
                                 "   and CP.RELEASED = ?\n" +
                                " order by 2 asc\n" ;

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            // RELEASED is bound as "Y" for each branch of the union. Each branch has its own
            // placeholders, so customer, product and finishing method are bound twice, while the
            // size is bound only for the first branch.
            stmt.setString(index++, "Y");

            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, finishingMethodID);
            // This is the last placeholder, so the index is not advanced.
            stmt.setString(index, "Y");
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Only the ID is read. The rank column is used only for ordering.
                contractProductID = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractProductID;
    }

    /**
     * Cette méthode reourne le contractproduct s'il existe, associé à un productID-size-FM valides, et, disponible (prévus) au contract du customerID donné
     * et actif à la date de référence
     * @param customerID
     * @param productID
     * @param sizeDefinitionID
     * @param finishingMethodID
     * @param referenceDate
     * @return le contractproduct trouvé, ou null.
     * @throws ServerArchipelException
     */
    public ContractProduct getContractProductActiveForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date referenceDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // This stays null when no active released contract product is found.
        ContractProduct contractProduct = null;

        try {
            //en priorité les produits avec une même size que la size donnée sinon, un produit avec un SizeDefinition = '*' peut etre recup
            // 1 c'est pour une taille identique sur l'ancien et nouveau produit
            // 2, c'est pour une taille sur un SizeDefinition = '*' sur le contract.
            String sqlStatement = " select CP.CONTRACTPRODUCT_ID, CP.CONTRACT_ID, 1"+
                                  " from CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC"+
                                  " where CC.CONTRACT_ID = CP.CONTRACT_ID"+
                                  " and CC.CUSTOMER_LINK_ID = ?"+
                                  " and CP.PRODUCT_ID = ?"+
                                  " and CP.SIZEDEFINITION_ID = ?"+
                                  " and CP.FINISHINGMETHOD_ID = ?"+
                                  " and CP.RELEASED = 'Y'"+
                                  " and CP.STARTDATE <= ?"+
                                  " and CP.ENDDATE > ?"+
                                  " union all"+
                                  " select CP.CONTRACTPRODUCT_ID, CP.CONTRACT_ID, 2"+
                                  " from CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC, SIZEDEFINITION SD"+
                                  " where CC.CONTRACT_ID = CP.CONTRACT_ID"+
                                  " and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID"+
                                  " and CC.CUSTOMER_LINK_ID = ?"+
                                  " and CP.PRODUCT_ID = ?"+
                                  " and SD.CODE = '*'"+
                                  " and CP.FINISHINGMETHOD_ID = ?"+
                                  " and CP.RELEASED = 'Y'"+
                                  " and CP.STARTDATE <= ?"+
                                  " and CP.ENDDATE > ?"+
                                  " order by 3 asc" ;

            // The reference date is bound twice per branch, for STARTDATE and ENDDATE. Each branch
            // takes its own customer, product and finishing method parameters, and the size is
            // bound only in the first branch.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setDate(index++, referenceDate);
            stmt.setDate(index++, referenceDate);

            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setDate(index++, referenceDate);
            stmt.setDate(index, referenceDate);
            rs = stmt.executeQuery();
            if (rs.next()) {
                index=1;
                // Only the IDs are filled in. The ContractProduct and its Contract carry no other
                // loaded fields.
                contractProduct = new ContractProduct(rs.getLong(index++));
                contractProduct.setContract(new Contract(rs.getLong(index)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractProduct;
    }

}
