package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {


    public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID, boolean excludeGarments, int filterForSalesOnly)
        throws ServerArchipelException    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        try {
            sqlStatement =
            " select distinct PRODUCT.PRODUCT_ID " +
            " from   PRODUCTLISTPERCUSTOMER, PRODUCT " +
            " where  PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? " +
                 " and   PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
            " and PRODUCT.MODEL = 'Y'  and ("+
                (excludeGarments ? " " : " (PRODUCT.TYPEOFMERCHANDISE = 2) or ") +
                " (PRODUCT.TYPEOFMERCHANDISE = 1)" +
            ")  and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID  and " +
                " ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ";

            // A distribution point of zero or less adds no restriction and binds no value; above
            // zero, a product qualifies when it is a uniquely coded pool item or is listed for
            // that point.
            if (distributionPointID > 0){
                 sqlStatement +=
             " and ((PRODUCT.UNIQUEPOOLITEM = 'Y' AND PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y') or " +
                    " exists (select 1 from productlistperdistribpoint plpdp  " +
                            " where plpdp.distributionpoint_id = ?  " +
                                 " and plpdp.product_id = product.product_id)) " ;

            }

             // filterForSalesOnly 0 adds one placeholder, 1 adds two, and any other value adds no
             // filter and no binds; the bind blocks below test the same values.
             if ( filterForSalesOnly == 0 ){
                 sqlStatement += " and PRODUCT.SALESONLY = ? " ;
            } else if ( filterForSalesOnly == 1 ){
                 sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) " ;
            }

            sqlStatement +=
            " union all " +
            " select distinct PRODUCT.PRODUCT_ID " +
            " from   PRODUCTLISTPERCUSTOMER, PRODUCT  " +
            " where  PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " +
            " PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " +
            " PRODUCT.MODEL != 'Y'  and ("+
                (excludeGarments ? " " : "(PRODUCT.TYPEOFMERCHANDISE = 2) or ") +
                " (PRODUCT.TYPEOFMERCHANDISE = 1)" +
            ") and  PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID  and " +
            " ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE and " +
            " not exists  (SELECT B.PRODUCT_ID " +
            "   FROM   PRODUCTLISTPERCUSTOMER A, PRODUCT B  " +
            "     WHERE " +
            "       A.CUSTOMER_ID = ? AND  " +
            "        A.PRODUCT_ID = B.PRODUCT_ID AND " +
            "        B.MODEL = 'Y'  AND  " +
            "        B.TYPEOFMERCHANDISE = PRODUCT.TYPEOFMERCHANDISE AND " +
            "        B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID  AND  " +
            "        ? BETWEEN A.DATEACTIVE AND A.DATEINACTIVE) ";

            if (distributionPointID > 0){
                 sqlStatement +=
             " and ((PRODUCT.UNIQUEPOOLITEM = 'Y' AND PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y') or " +
                    " exists (select 1 from productlistperdistribpoint plpdp  " +
                            " where plpdp.distributionpoint_id = ?  " +
                                 "and plpdp.product_id = product.product_id)) " ;
            }

             if ( filterForSalesOnly == 0 ){
                 sqlStatement += " and PRODUCT.SALESONLY = ? " ;
            } else if ( filterForSalesOnly == 1 ){
                 sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) " ;
            }

            // Placeholders are bound strictly left to right, so the bind sequence below must
            // mirror the order in which the SQL fragments were appended; adding a condition in one
            // place without the matching bind shifts every later value.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setLong(index++, customerID);
            // Today's date is the value tested by the first branch's BETWEEN against the
            // active/inactive range; each branch binds its own copy.
            stmt.setDate(index++, java.sql.Date.valueOf(java.time.LocalDate.now()));
            if (distributionPointID > 0) {
                stmt.setLong(index++, distributionPointID);
            }
            if ( filterForSalesOnly == 0 ){
                 stmt.setString(index++, "N");
            } else if ( filterForSalesOnly == 1 ){
                 stmt.setString(index++, "N");
                 // The value 4 is matched against BILLINGMETHOD, so customer-list rows with that
                 // method pass even when the product is sales-only.
                 stmt.setInt(index++, 4);
            }

            // Second branch binds customer and today, then customer and today again for the
            // correlated NOT EXISTS subquery, before the optional distribution point and
            // sales-only values.
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, java.sql.Date.valueOf(java.time.LocalDate.now()));
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, java.sql.Date.valueOf(java.time.LocalDate.now()));

            if (distributionPointID > 0) {
                stmt.setLong(index++, distributionPointID);
            }
            if ( filterForSalesOnly == 0 ){
                 stmt.setString(index++, "N");
            } else if ( filterForSalesOnly == 1 ){
                 stmt.setString(index++, "N");
                 stmt.setInt(index++, 4);
            }

            rs = stmt.executeQuery();
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Product product = new Product(rs.getLong(1));
                // Each row triggers further loading of product details and modification groups, so
                // the cost grows with the number of rows returned.
                loadInfo(product);
                product.setAllModificationGroups(this.loadAllModificationGroups(product.getID()));
                resultArrayList.add(product);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Errors are passed to the handler and null is returned rather than an empty list, so
            // callers must check for null.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    public long getMaxLegacyProductCode()throws ServerArchipelException{

       Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select getmaxlegacyproductcode() from dual ";
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            // An empty result yields 0, and so does any failure once it has gone to the handler.
            if (rs.next())
                return rs.getLong(1);
            else
                return 0l;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0l;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList getCollectionToExportForLeanLift(SelectionCriteria sc) throws ServerArchipelException {
       Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = new ArrayList();
        String sqlStatement = null;
        // Description text is picked in the session's current language.
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            sqlStatement =
    "select PRODUCT.PRODUCT_ID , " +
        "       coalesce(PRODUCT.LEGACYPRODUCTCODE, PRODUCT.CODE), "+
        "      " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", " +
        "      PRODUCT.VOLUMEUNITS,  " +
        "      SIZEDEFINITION.SIZEDEFINITION_ID,  " +
        "      coalesce(SIZEDEFINITION.LEGACYSIZECODE, SIZEDEFINITION.CODE) " +
    " from PRODUCT, PRODUCTSIZE, SIZEDEFINITION " +
    " where  PRODUCT.PRODUCT_ID = PRODUCTSIZE.PRODUCT_ID  " +
    " and SIZEDEFINITION.SIZEDEFINITION_ID = PRODUCTSIZE.SIZEDEFINITION_ID  "+
        " and " + getSQLWhere(sc) + " order by " +
        " PRODUCT.CODE, PRODUCTSIZE.SEQUENCENUMBER ";


             stmt = con.prepareStatement(sqlStatement);
            doBindVariables(stmt, sc);
              rs = stmt.executeQuery();

            while (rs.next()) {

                // One row per product size; each size gets its own Product instance, so one
                // product appearing for several sizes is not shared between them.
                Product product = new Product(  rs.getLong(1));
                product.setLegacyProductCode(rs.getString(2));
                product.addDescription(new DescriptionObject('X', null, rs.getString(3)));
                product.setVolumeUnits((float) rs.getDouble(4));
                ProductSize ps = new ProductSize(rs.getLong(5));
                ps.setLegacySizeCode(rs.getString(6));

                ps.setProduct(product);

                resultArrayList.add(ps);
            }

            return resultArrayList;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
