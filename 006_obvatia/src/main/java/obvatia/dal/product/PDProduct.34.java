package obvatia.dal.product;
import obvatia.bl.HelperService;
import obvatia.bl.garment.ImagePurpose;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.BundleProductDTO;
import obvatia.rest.client.entities.CompressedImageResource;
import obvatia.rest.client.entities.FinishingMethodResource;
import obvatia.rest.client.entities.ProductGroupResource;
import obvatia.rest.client.entities.ProductResource;
import obvatia.rest.client.entities.SizeDefinitionResource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {

	private PDStockDefinitionPerItem pdStockDefinitionPerItem;
	private PDWeighingCategory pdWeighingCategory;

	private void deleteStockDefinitionPerItem(List<Long> stockDefinitionPerItemIds) {
		// A null or empty list means nothing is deleted.
		if (stockDefinitionPerItemIds != null && !stockDefinitionPerItemIds.isEmpty()) {
			stockDefinitionPerItemIds.forEach(e -> pdStockDefinitionPerItem.deleteStockDefinitionPerItem(e));
		}
	}

	private void deleteRecordsFromAUJCHECKERORDERQTY(Long stockReservationPerGradeId) {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		String sqlString = "delete from AUJ_CHECKERORDERQTY A where A.STOCKRESERVATIONPERGRADE_ID = ?\n";

		try {

			stmt = con.prepareStatement(sqlString);

			stmt.setLong(1, stockReservationPerGradeId);

			stmt.executeUpdate();

		} catch (SQLException e) {
			// The delete error is only logged, so a failed delete does not stop the caller.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(stmt); // no result set for a delete statement

		}
	}

	private void deleteRecordsFromAUJADJWORESERVATIONS(Long stockReservationPerGradeId) {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		String sqlString = "delete from AUJ_ADJWORESERVATIONS A where A.STOCKRESERVATIONPERGRADE_ID = ?\n";

		try {

			stmt = con.prepareStatement(sqlString);

			stmt.setLong(1, stockReservationPerGradeId);

			stmt.executeUpdate();

		} catch (SQLException e) {
			// As with the checker order quantities, a failed delete is only logged and not
			// rethrown.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(stmt); // no result set for a delete statement

		}
	}

	public List<BundleProductDTO> getProductsForConsumptionPoint(long distributionPointID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 1;
		List<BundleProductDTO> productsForConsumptionPoint = new ArrayList<>();
		boolean delNoteAllPlantDepartments = HelperService.getIDByCode("WORKSTATION", "WORKSTATION_ID", "DELNOTEALLPLANTDEPARTMENTS",
				Long.valueOf(getSession().getWorkstationID())) == 1L;

		// The query text and the bind sequence both depend on this flag. When it is true the plant
		// department placeholder is left out of the SQL, so the department id must not be bound
		// either, or every later parameter shifts by one.
		String sqlStatement = getSqlQueryForConsumptionPointProducts(delNoteAllPlantDepartments);

		try {

			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());

			stmt.setLong(idx++, getSession().getCurrentPlantID());
			// This must mirror the conditional "PDD.PLANTDEPARTMENT_ID = ?" in the SQL text.
			if (!delNoteAllPlantDepartments) {
				stmt.setLong(idx++, getSession().getCurrentPlantDepartmentID());
			}
			stmt.setLong(idx++, ImagePurpose.ConversionSettings.PRODUCT_SELECTION.getId());
			stmt.setLong(idx++, distributionPointID);
			// Each timestamp is truncated to a day in SQL. A line is active when DATEACTIVE <=
			// today < DATEINACTIVE, so a line that becomes inactive today is already excluded.
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			// The last timestamp is bound without idx++, because idx is reset per row below.
			stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));

			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				BundleProductDTO bundleProduct = new BundleProductDTO();
				// PRODUCTGROUP
				ProductGroupResource productGroup = new ProductGroupResource();
				productGroup.setId(rs.getLong(idx++));
				productGroup.setCode(rs.getString(idx++));
				productGroup.setDescription(rs.getString(idx++));
				bundleProduct.setProductGroup(productGroup);

				// PRODUCT
				ProductResource product = new ProductResource();
				product.setId(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				product.setDescription(rs.getString(idx++));
				product.setTheoreticalWeight(rs.getDouble(idx++));
				bundleProduct.setProduct(product);

				// SIZEDEFINITION
				SizeDefinitionResource sizeDefinition = new SizeDefinitionResource();
				sizeDefinition.setId(rs.getLong(idx++));
				sizeDefinition.setCode(rs.getString(idx++));
				sizeDefinition.setDescription(rs.getString(idx++));
				bundleProduct.setSizeDefinition(sizeDefinition);

				// FINISHINGMETHOD
				FinishingMethodResource finishingMethod = new FinishingMethodResource();
				finishingMethod.setId(rs.getLong(idx++));
				finishingMethod.setCode(rs.getString(idx++));
				finishingMethod.setDescription(rs.getString(idx++));
				bundleProduct.setFinishingMethod(finishingMethod);

				bundleProduct.setBundleSize(rs.getInt(idx++));
				// COG_PRODUCT is 'Y' only for billing method 4 combined with
				// CHARGEWASHESONLYFORCOG 3; every other combination maps to false.
				bundleProduct.setCustomerOwnedGood("Y".equals(rs.getString(idx++)));

				long imageID = rs.getLong(idx++);
				// An image id of 0 also covers a NULL IMAGE_ID, because getLong returns 0 for
				// NULL. In that case no compressed image is attached.
				if (imageID > 0) {
					CompressedImageResource compressedImage = new CompressedImageResource();
					compressedImage.setImageID(imageID);
					compressedImage.setImagePurposeID(ImagePurpose.ConversionSettings.PRODUCT_SELECTION.getId());

					// A 0 here means no COMPRESSEDIMAGE row exists for this purpose, so the
					// resource keeps its image and purpose but gets no id.
					long compressedImageID = rs.getLong(idx);
					if (compressedImageID > 0) {
						compressedImage.setId(compressedImageID);
					}
					bundleProduct.setCompressedImage(compressedImage);
				}

				productsForConsumptionPoint.add(bundleProduct);
			}

		} catch (Exception e) {
			// Any failure, including an error halfway through reading rows, is only logged, and
			// the rows read so far are returned.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return productsForConsumptionPoint;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return productsForConsumptionPoint;
	}

	private String getSqlQueryForConsumptionPointProducts(boolean delNoteAllPlantDepartments) {
		// The SELECT column order must match the reading order in getProductsForConsumptionPoint:
		// group (3), product (4 including weight), size (3), finishing method (3), bundle size,
		// COG flag, image id, compressed image id. The placeholders appear in this order: four
		// language ids, plant, optional plant department, image purpose, distribution point, then
		// four timestamps.
		return "select distinct PG.PRODUCTGROUP_ID,\n" + "                PG.CODE,\n" + "                PGD.DESCRIPTION,\n"
				+ "                P.PRODUCT_ID,\n" + "                P.CODE,\n" + "                PD.DESCRIPTION PRODUCT_DESCRIPTION,\n"
				+ "                (select DECODE(PS.THEORETICALWEIGHT,\n" + "                       0,\n" + "                       P.THEORETICALWEIGHT,\n"
				+ "                       PS.THEORETICALWEIGHT)\n" + "                  from PRODUCTSIZE PS\n"
				+ "                 where PS.PRODUCT_ID = P.PRODUCT_ID\n"
				+ "                   and PS.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID) as THEORETICAL_WEIGHT,\n" + "                SDEF.SIZEDEFINITION_ID,\n"
				+ "                SDEF.CODE,\n" + "                case\n" + "                  when SDEF.CODE <> '-' and SDEFD.DESCRIPTION is not null then\n"
				+ "                   ' ' || SDEFD.DESCRIPTION\n" + "                  else\n" + "                   ''\n" + "                end as SIZEDESCRIPTION,\r\n"
				+ "                FM.FINISHINGMETHOD_ID,\n" + "                FM.CODE,\n" + "                FMD.DESCRIPTION,\n"
				+ "                case\n" + "                  when PLPC.CUSTOMBUNDLESIZE > 0 then\n" + "                   PLPC.CUSTOMBUNDLESIZE\n"
				+ "                  when PPSS.PACKINGAMOUNT is not null then\n" + "                   PPSS.PACKINGAMOUNT\n"
				+ "                  when PS.PACKINGAMOUNT > 0 then\n" + "                   PS.PACKINGAMOUNT\n" + "                  else\n"
				+ "                   P.PACKINGAMOUNT\n" + "                end as BUNDLEQTY,\n" + "                 case\r\n"
				+ "                  when PLPC.BILLINGMETHOD = 4 and\r\n" + "                       PLPC.CHARGEWASHESONLYFORCOG = 3 then\r\n"
				+ "                   'Y'\r\n" + "                  else\r\n" + "                   'N'\r\n" + "                end as COG_PRODUCT,\n"
				+ "                P.IMAGE_ID,\n" + "                CI.COMPRESSEDIMAGE_ID\n" + "  from STANDARDDELIVERYLINE SDL\n" + "  join STANDARDDELIVERY SD\n"
				+ "    on SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID\n" + "  join PRODUCTLISTPERCUSTOMER PLPC\n"
				+ "    on SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + "  join PRODUCTLISTPERDISTRIBPOINT PLPD\r\n"
				+ "    on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" + "       SDL.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" + "  join PRODUCT P\n"
				+ "    on PLPC.PRODUCT_ID = P.PRODUCT_ID\n" + "  left outer join PRODUCT_DESC PD\n" + "    on PD.PRODUCT_ID = P.PRODUCT_ID\n"
				+ "   and PD.LANGUAGE_ID = ?\n" + "  join SIZEDEFINITION SDEF\n" + "    on PLPD.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID\n"
				+ "  left outer join SIZEDEFINITION_DESC SDEFD\n" + "    on SDEFD.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID\n"
				+ "   and SDEFD.LANGUAGE_ID = ?\n" + "  join FINISHINGMETHOD FM\n" + "    on PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
				+ "  left outer join FINISHINGMETHOD_DESC FMD\n" + "    on FMD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
				+ "   and FMD.LANGUAGE_ID = ?\n" + "  join PRODUCTGROUP PG\n" + "    on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\n"
				+ "  left outer join PRODUCTGROUP_DESC PGD\n" + "    on PGD.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" + "   and PGD.LANGUAGE_ID = ?\r\n"
				+ "  join PRODUCTSIZE PS\n" + "    on PS.PRODUCT_ID = P.PRODUCT_ID\n" + "   and PS.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID\n"
				+ "  left outer join PLANTPRODUCTSIZESETTINGS PPSS\n" + "    on PPSS.PLANT_ID = ?\n"
				+ "   and PPSS.PRODUCT_ID = P.PRODUCT_ID\n" + "   and PPSS.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID\n" + " join PACKINGDEPARTMENTDEFINITION PDD\n"
				+ "    on PDD.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n"
				+ (delNoteAllPlantDepartments ? "" : "   and PDD.PLANTDEPARTMENT_ID = ?\n") + "  left outer join COMPRESSEDIMAGE CI\n"
				+ "    on CI.IMAGE_ID = P.IMAGE_ID\n" + "   and CI.IMAGEPURPOSE_ID = ?\n" + " where SD.DISTRIBUTIONPOINT_ID = ?\n"
				+ "   and PLPC.DATEACTIVE <= TRUNC(?)\n" + "   and PLPC.DATEINACTIVE > TRUNC(?)\n" + "   and SDL.DATEACTIVE <= TRUNC(?)\n"
				+ "   and SDL.DATEINACTIVE > TRUNC(?)\n" + " order by PG.CODE,\n" + "          PGD.DESCRIPTION,\n" + "          P.PRODUCT_ID,\n" + "          P.CODE,\n"
				+ "          PRODUCT_DESCRIPTION,\n" + "          SDEF.SIZEDEFINITION_ID,\n" + "          SDEF.CODE,\n" + "          SIZEDESCRIPTION,\n"
				+ "          FM.FINISHINGMETHOD_ID,\n" + "          FM.CODE,\n" + "          FMD.DESCRIPTION";
	}

	/**
	 * Get the products and their quantities for a provided container. The
	 * rejected quantity is also loaded; it is external to the unique bundles.
	 * 
	 * @param containerID
	 * @return the bundle products of the container
	 * @throws ServerArchipelException
	 */
	public List<BundleProductDTO> getBundleProductsQuantitiesForContainer(long containerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 1;
		String sql = null;
		List<BundleProductDTO> bundleProducts = new ArrayList<>();

		try {

			sql = getSQLForBundleProductsQuantitiesForContainer();

			stmt = con.prepareStatement(sql);
			idx = 1;
			// The binds follow the placeholder order in the SQL: business unit and container for
			// the rejection branch, the cut-off date, the container for the bundle branch, then
			// the three description languages.
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(idx++, containerID);
			// Rejections are counted only up to and including today, compared by calendar day.
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, containerID);
			long currentLanguageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(idx++, currentLanguageID);
			stmt.setLong(idx++, currentLanguageID);
			stmt.setLong(idx, currentLanguageID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				BundleProductDTO bundleProduct = new BundleProductDTO();
				// Rejection rows always carry 'N', so rejected quantities only ever merge into
				// non-customer-owned entries.
				bundleProduct.setCustomerOwnedGood("Y".equals(rs.getString(idx++)));

				ProductResource product = new ProductResource();
				product.setId(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				product.setDescription(rs.getString(idx++));
				bundleProduct.setProduct(product);

				SizeDefinitionResource sizeDefinition = new SizeDefinitionResource();
				sizeDefinition.setId(rs.getLong(idx++));
				sizeDefinition.setCode(rs.getString(idx++));
				sizeDefinition.setDescription(rs.getString(idx++));
				bundleProduct.setSizeDefinition(sizeDefinition);

				long finishingMethodID = rs.getLong(idx++);
				// The finishing method is a left join, so it can be NULL. In that case no
				// finishing method is set, and its code and description columns are skipped to
				// keep the column index aligned.
				if (!rs.wasNull()) {
					FinishingMethodResource finishingMethod = new FinishingMethodResource();
					finishingMethod.setId(finishingMethodID);
					finishingMethod.setCode(rs.getString(idx++));
					finishingMethod.setDescription(rs.getString(idx++));
					bundleProduct.setFinishingMethod(finishingMethod);
				} else {
					idx += 2;
				}

				bundleProduct.setNumberOfBundles(rs.getInt(idx++));
				bundleProduct.setPackedQty(rs.getInt(idx++));
				// The LASTSCANTIMESTAMP column is used only for sorting, with the most recently
				// scanned first and rejection-only groups last; it is not read here.
				bundleProduct.setRejectedQty(rs.getInt(idx));

				bundleProducts.add(bundleProduct);
			}

		} catch (SQLException ex) {
			// Unlike the other readers, this one passes the SQL error to handle rather than only
			// logging it. An empty or partial list is returned only if handle itself returns.
			ExceptionHandlerServer.handle(ex);
			return bundleProducts;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bundleProducts;
	}

	private static String getSQLForBundleProductsQuantitiesForContainer() {
		// Rejections are summed separately from packed bundles and the two branches are merged by
		// UNION ALL, so each product, size and finishing method pair carries both quantities on
		// one row after the outer sum. The HAVING keeps a row only when something was packed or
		// the rejected total is negative; a group with zero packed and zero or positive rejections
		// is dropped.
		return "with TEMP_PROD as\n" + "\t (select 'N' as CUSTOMEROWNED,\n" + "\t         PRA.PRODUCT_LINK_ID,\n" + "\t         PRA.SIZEDEFINITION_LINK_ID,\n"
				+ "\t         PRA.FINISHINGMETHOD_ID,\n" + "\t         0 as NR_OF_BUNDLES,\n" + "\t         0 as PACKED_QTY,\n"
				+ "\t         sum(PRA.QUANTITY) AS REJECTED_QTY,\n" + "\t         NULL as LASTSCANTIMESTAMP\n" + "\t    from PRODREPLENISHADJUSTMENT PRA\n"
				+ "\t    join CONTAINER CONT\n" + "\t      on PRA.DISTRIBUTIONPOINT_LINK_ID = CONT.DISTRIBUTIONPOINT_ID\n" + "\t   where PRA.BUSINESSUNIT_ID = ?\n"
				+ "\t     and PRA.RELATEDCUSTOMER_ID =\n" + "\t         (select D.CUSTOMER_ID\n" + "\t            from DEPARTMENT D\n"
				+ "\t            join DISTRIBUTIONPOINT DP\n" + "\t              on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n"
				+ "\t           where DP.DISTRIBUTIONPOINT_ID = CONT.DISTRIBUTIONPOINT_ID)\n" + "\t     and CONT.CONTAINER_ID = ?\n"
				+ "\t     and PRA.CUSTOMEROWNED = 'N'\n" + "\t     and trunc(PRA.CREATIONTIMESTAMP) <= trunc(?)\n"
				+ "\t   group by PRA.PRODUCT_LINK_ID,\n" + "\t            PRA.SIZEDEFINITION_LINK_ID,\n"
				+ "\t            PRA.FINISHINGMETHOD_ID\n" + "\t  union all\n" + "\t  select UB.CUSTOMEROWNED as CUSTOMEROWNED,\n"
				+ "\t         UB.PRODUCT_LINK_ID,\n" + "\t         UB.SIZEDEFINITION_LINK_ID,\n" + "\t         UB.FINISHINGMETHOD_ID,\n"
				+ "\t         count(UB.UNIQUEBUNDLE_ID) as NR_OF_BUNDLES,\n" + "\t         sum(UB.QUANTITY) as PACKED_QTY,\n"
				+ "\t         0 as REJECTED_QTY,\n" + "\t         max(CCB.CREATIONTIMESTAMP) as LASTSCANTIMESTAMP\n" + "\t    from UNIQUEBUNDLE UB\n"
				+ "\t    join CONTAINERCONTENTBUNDLE CCB\n" + "\t      on UB.UNIQUEBUNDLE_ID = CCB.UNIQUEBUNDLE_ID\n" + "\t   where CCB.CONTAINER_ID = ?\n"
				+ "\t   group by UB.CUSTOMEROWNED,\n" + "\t            UB.PRODUCT_LINK_ID,\n" + "\t            UB.SIZEDEFINITION_LINK_ID,\n"
				+ "\t            UB.FINISHINGMETHOD_ID)\n" + "\n" + "\tselect TEMP_PROD.CUSTOMEROWNED,\n" + "\t       P.PRODUCT_ID,\n"
				+ "\t       P.CODE,\n" + "\t       PD.DESCRIPTION,\n" + "\t       SDEF.SIZEDEFINITION_ID,\n" + "\t       SDEF.CODE,\n" + "\t       SDEFD.DESCRIPTION,\n"
				+ "\t       FM.FINISHINGMETHOD_ID,\n" + "\t       FM.CODE,\n" + "\t       FMD.DESCRIPTION,\n" + "\t       sum(TEMP_PROD.NR_OF_BUNDLES) as NR_OF_BUNDLES,\n"
				+ "\t       sum(TEMP_PROD.PACKED_QTY) as PACKED_QTY,\n" + "\t       sum(TEMP_PROD.REJECTED_QTY) as REJECTED_QTY,\n"
				+ "\t       max(TEMP_PROD.LASTSCANTIMESTAMP) as LASTSCANTIMESTAMP\n" + "\t  from TEMP_PROD\n" + "\t  join PRODUCT P\n"
				+ "\t    on TEMP_PROD.PRODUCT_LINK_ID = P.PRODUCT_ID\n" + "\t  left outer join PRODUCT_DESC PD\n" + "\t    on P.PRODUCT_ID = PD.PRODUCT_ID\n"
				+ "\t   and PD.LANGUAGE_ID = ?\n" + "\t  join SIZEDEFINITION SDEF\n"
				+ "\t    on TEMP_PROD.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID\n" + "\t  left outer join SIZEDEFINITION_DESC SDEFD\n"
				+ "\t    on SDEF.SIZEDEFINITION_ID = SDEFD.SIZEDEFINITION_ID\n" + "\t   and SDEFD.LANGUAGE_ID = ?\n"
				+ "\t  left outer join FINISHINGMETHOD FM\n" + "\t    on TEMP_PROD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
				+ "\t  left outer join FINISHINGMETHOD_DESC FMD\n" + "\t    on FM.FINISHINGMETHOD_ID = FMD.FINISHINGMETHOD_ID\n" + "\t   and FMD.LANGUAGE_ID = ?\n"
				+ "\t  having sum(TEMP_PROD.PACKED_QTY) <> 0 or sum(TEMP_PROD.REJECTED_QTY) < 0\n" + "\t group by TEMP_PROD.CUSTOMEROWNED,\n"
				+ "\t          P.PRODUCT_ID,\n" + "\t          P.CODE,\n" + "\t          PD.DESCRIPTION,\n" + "\t          SDEF.SIZEDEFINITION_ID,\n"
				+ "\t          SDEF.CODE,\n" + "\t          SDEFD.DESCRIPTION,\n" + "\t          FM.FINISHINGMETHOD_ID,\n" + "\t          FM.CODE,\n"
				+ "\t          FMD.DESCRIPTION\n" + "\t order by LASTSCANTIMESTAMP DESC NULLS LAST\n";
	}

	/**
	 * @param productId
	 * @return product with Weighing Category set
	 */
	public Product loadWeighingCategoryTheoreticalWeightByProductId(long productId) {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 1;
		WeighingCategory weighingCategory = null;
		Product product = new Product(productId);

		String sqlStatement = "select P.WEIGHINGCATEGORY_ID, P.THEORETICALWEIGHT from PRODUCT P where P.PRODUCT_ID =?\n";

		try {

			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx, productId);
			rs = stmt.executeQuery();
			// When no product row matches, the returned Product has only its id and no weighing
			// category or weight.
			if (rs.next()) {
				// The bind above used idx without incrementing it, so idx is still 1 here and
				// reads WEIGHINGCATEGORY_ID before advancing to THEORETICALWEIGHT.
				weighingCategory = new WeighingCategory(rs.getLong(idx++));
				// The weighing category is filled in through its own delegate before being
				// attached. A failure there is logged, and the product is returned without
				// category or weight.
				pdWeighingCategory.load(weighingCategory);
				product.setWeighingCategory(weighingCategory);
				product.setTheoreticalWeight(rs.getDouble(idx));
			}
		} catch (SQLException | ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return product;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return product;
	}

	/**
	 * Checks whether any product of the given work orders has put-up type 2.
	 * 
	 * @param workOrderLines
	 * @return true if such a product exists
	 * @throws ServerArchipelException
	 */
	public boolean isProductPutUpTypeBulk(List<Long> workOrderLines) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The work order numbers are inlined into the SQL through an IN-style condition rather
			// than bound as parameters, so nothing is bound before executing. A null list fails at
			// size() and ends in the handler.
			String sqlStatement = "select distinct P.PUTUPTYPE\r\n" + "  from WORKORDER WO\r\n" + "  join WORKORDERLINE WOL\r\n"
					+ "    on WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n" + "  join PRODUCT P\r\n" + "    on P.PRODUCT_ID = WOL.PRODUCT_LINK_ID\r\n" + " where "
					+ prepareConditionsForSqlInSplitted("WO.WORKORDERNUMBER", workOrderLines, workOrderLines.size());
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Put-up type 2 is treated as bulk; the first match ends the scan.
				if (rs.getInt(1) == 2)
					return true;
			}
			return false;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// After the error is handled, false is returned, which callers cannot tell apart from
			// "no bulk product".
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
