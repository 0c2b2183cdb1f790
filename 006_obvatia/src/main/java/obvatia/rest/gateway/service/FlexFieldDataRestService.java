/*
 * Exposes flex field data (typed values attached to one entity of a dialog through a
 * characteristic) for the REST gateway: it lists, adds, modifies and removes them. Each write
 * follows the same chain: check that the dialog, entity and flex field codes are present, resolve
 * the dialog, resolve the characteristic in that dialog and require it to be active, and turn the
 * entity code into a database ID. The record is then looked up by entity ID, dialog ID and
 * characteristic ID. Incoming text values are checked against the characteristic's datatype and
 * limits and wrapped in a FlexObject before being stored. Failures surface as REST exceptions
 * carrying an error code such as FFD004, and success returns a response whose error code is "OK".
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.FlexObject;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicPredefValue;
import obvatia.dal.applicationaccess.PDDialogFlexFields;
import obvatia.dal.rest.PDFlexFieldDataRest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.DeleteFlexFieldDataDTO;
import obvatia.rest.gateway.dtos.FlexFieldDataDTO;
import obvatia.rest.gateway.dtos.FlexFieldDataFieldsDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Service class for flex field data REST service
 */
@Service
public class FlexFieldDataRestService extends GenericService {

	/**
	 * Loads, creates, stores and removes the dialog flex field records that the add, modify and
	 * remove paths work on.
	 */
	private PDDialogFlexFields pdDialogFlexFields;

	/**
	 * Shared lookups that resolve a dialog code and a characteristic code within a dialog.
	 */
	private RestServicesCommonMethods restServicesCommonMethods;
	
	/**
	 * Reads the flex field data list for one entity of a dialog.
	 */
	private PDFlexFieldDataRest pdFlexFieldDataRest;

	/**
	 * Returns flex field data list for given entity code
	 * 
	 * @param dialogCode
	 * @param entityCode
	 * @return flex field data list
	 * @throws RestPreconditionFailedException
	 * @throws ServerArchipelException
	 */
	public List<FlexFieldDataDTO> getFlexFieldDataList(String dialogCode, String entityCode) throws RestPreconditionFailedException, ServerArchipelException {
		// The resolved dialog supplies both the code-to-table mapping in validateEntity and the
		// dialog ID passed to the list query.
		Dialogs dialog = restServicesCommonMethods.validateDialog(dialogCode);
		long entityID = validateEntity(dialog, entityCode);
		return pdFlexFieldDataRest.getFlexFieldDataList(dialog.getID(), dialogCode, entityID, entityCode);
	}
	
	/**
	 * Adds new flex field data
	 * 
	 * @param flexFieldDataDTO
	 * @return response DTO
	 * @throws RestWebServicesException
	 * @throws ServerArchipelException
	 */
	public GatewayResponseDTO addFlexFieldData(FlexFieldDataDTO flexFieldDataDTO) throws RestWebServicesException, ServerArchipelException {
		// Runs before any lookup, so a missing code is reported as a bad request rather than as a
		// failed lookup.
		validateFlexFieldDataRequest(flexFieldDataDTO);
		Dialogs dialog = restServicesCommonMethods.validateDialog(flexFieldDataDTO.getDialogCode());
		Characteristic characteristic = restServicesCommonMethods.validateCharacteristicOfDialog(flexFieldDataDTO.getFlexFieldCode(), dialog);
		// The characteristic is checked here for null and for being inactive, so each later step
		// can rely on an active characteristic.
		validateCharacteristic(characteristic);
		long entityID = validateEntity(dialog, flexFieldDataDTO.getEntityCode());
		// The entity ID, dialog ID and characteristic ID together identify at most one record; add
		// is only allowed when none exists yet, otherwise FFD006.
		DialogFlexFields existingDialogFlexField = pdDialogFlexFields.loadDialogFlexField(entityID, dialog.getID(), characteristic.getID());
		if(existingDialogFlexField != null) {
			throw new RestPreconditionFailedException("FFD006");
		}
		createNewDialogFlexField(characteristic, dialog, entityID, flexFieldDataDTO.getFlexFieldDataValue());
		GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Modifies flex field data.
	 * 
	 * @param flexFieldDataDTO
	 * @return response DTO
	 * @throws RestWebServicesException
	 * @throws ServerArchipelException
	 */
	public GatewayResponseDTO modifyFlexFieldData(FlexFieldDataDTO flexFieldDataDTO) throws RestWebServicesException, ServerArchipelException {
		validateFlexFieldDataRequest(flexFieldDataDTO);
		Dialogs dialog = restServicesCommonMethods.validateDialog(flexFieldDataDTO.getDialogCode());
		Characteristic characteristic = restServicesCommonMethods.validateCharacteristicOfDialog(flexFieldDataDTO.getFlexFieldCode(), dialog);
		validateCharacteristic(characteristic);
		long entityID = validateEntity(dialog, flexFieldDataDTO.getEntityCode());
		// Modify is the opposite of add: it needs an existing record (FFD007 if none) and replaces
		// only its flex object, leaving dialog, entity and characteristic unchanged.
		DialogFlexFields existingDialogFlexField = pdDialogFlexFields.loadDialogFlexField(entityID, dialog.getID(), characteristic.getID());
		if(existingDialogFlexField == null) {
			throw new RestPreconditionFailedException("FFD007");
		}
		updateValueOfDialogFlexField(existingDialogFlexField, characteristic, flexFieldDataDTO.getFlexFieldDataValue());
		GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		return response;
	}
	
	/**
	 * Removes flex field data
	 *
	 * @param deleteFlexFieldDataDTO
	 * @return response DTO
	 * @throws RestWebServicesException
	 * @throws ServerArchipelException
	 */
	public GatewayResponseDTO removeFlexFieldData(DeleteFlexFieldDataDTO deleteFlexFieldDataDTO) throws RestWebServicesException, ServerArchipelException {
		validateFlexFieldDataRequest(deleteFlexFieldDataDTO);
		Dialogs dialog = restServicesCommonMethods.validateDialog(deleteFlexFieldDataDTO.getDialogCode());
		Characteristic characteristic = restServicesCommonMethods.validateCharacteristicOfDialog(deleteFlexFieldDataDTO.getFlexFieldCode(), dialog);
		validateCharacteristic(characteristic);
		long entityID = validateEntity(dialog, deleteFlexFieldDataDTO.getEntityCode());
		// Removal uses the same lookup as modify, so deleting data that does not exist fails with
		// FFD007 instead of silently succeeding.
		DialogFlexFields dialogFlexField = pdDialogFlexFields.loadDialogFlexField(entityID, dialog.getID(), characteristic.getID());
		if(dialogFlexField == null) {
			throw new RestPreconditionFailedException("FFD007");
		}
		pdDialogFlexFields.removeFlexFieldForDialogAndEntity(dialogFlexField.getEntityID(), dialog.getID(), characteristic.getID());
		GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		return response;
	}

	// ********************************************************************************************************************************************************************
	// Private methods
	// ********************************************************************************************************************************************************************

	/**
	 * Validates mandatory values of flex field data request
	 * 
	 * @param flexFieldDataDTO
	 * @throws RestBadRequestException
	 */
	private void validateFlexFieldDataRequest(FlexFieldDataFieldsDTO flexFieldDataDTO) throws RestBadRequestException {
		// The checks run in a fixed order and stop at the first failure, so a request missing all
		// three codes reports only FFD008.
		if (ABSStringUtils.isEmpty(flexFieldDataDTO.getDialogCode())) {
			throw new RestBadRequestException("FFD008");
		}
		if (ABSStringUtils.isEmpty(flexFieldDataDTO.getEntityCode())) {
			throw new RestBadRequestException("FFD009");
		}
		if (ABSStringUtils.isEmpty(flexFieldDataDTO.getFlexFieldCode())) {
			throw new RestBadRequestException("FFD010");
		}
	}

	/**
	 * Validates characteristic.
	 * 
	 * @param characteristic
	 * @throws RestPreconditionFailedException
	 */
	private void validateCharacteristic(Characteristic characteristic) throws RestPreconditionFailedException {
		if (characteristic == null) {
			throw new RestPreconditionFailedException("FFD001");
		}
		// An inactive characteristic is rejected for add, modify and remove alike, so its existing
		// data cannot be removed through this service either.
		if (characteristic.isActive() == false) {
			throw new RestPreconditionFailedException("FFD002");
		}
	}

	/**
	 * Validates entity code
	 * 
	 * @param dialog
	 * @param entityCode
	 * @return entity ID
	 * @throws RestPreconditionFailedException
	 */
	protected long validateEntity(Dialogs dialog, String entityCode) throws RestPreconditionFailedException {
		// Each supported dialog code maps to a table and the column that holds the entity's public
		// code.
		String tableName = null, fieldName = null;
		Object entityCodeValue = entityCode;
		switch (dialog.getCode()) {
		case "Customer":
			tableName = "Customer";
			fieldName = "customernumber";
			try {
				// Customers are looked up by a numeric customer number, so " 42 " becomes 42L,
				// while "C42" fails with FFD004 rather than the generic lookup error.
				entityCodeValue = Long.valueOf(entityCode.trim());
			} catch (NumberFormatException nfe) {
				throw new RestPreconditionFailedException("FFD004");
			}
			break;
		case "Product":
			tableName = "Product";
			fieldName = "code";
			break;
		case "ProductGroup":
			tableName = "ProductGroup";
			fieldName = "code";
			break;
		case "BusinessUnit":
			tableName = "BusinessUnit";
			fieldName = "code";
			break;
		// Any other dialog code leaves both names null and the lookup below runs with them.
		default:
			break;
		}
		try {
			// The ID column name is the table name plus "_ID", for example "Product_ID"; every
			// exception from the lookup, including an unknown code, is mapped to FFD003.
			return HelperService.getIDByCode(tableName, fieldName, tableName + "_ID", entityCodeValue);
		} catch (Exception e) {
			throw new RestPreconditionFailedException("FFD003");
		}
	}

	/**
	 * Creates new dialog flex field.
	 * 
	 * @param characteristic
	 * @param dialog
	 * @param entityID
	 * @param value
	 * @throws ServerArchipelException
	 * @throws RestPreconditionFailedException
	 */
	private void createNewDialogFlexField(Characteristic characteristic, Dialogs dialog, long entityID, String value)
			throws ServerArchipelException, RestPreconditionFailedException {
		DialogFlexFields newDialogFlexField = new DialogFlexFields();
		newDialogFlexField.setCharacteristic(characteristic);
		newDialogFlexField.setDialog(dialog);
		newDialogFlexField.setEntityID(entityID);
		// Value validation comes after the record is filled in but before create, so an invalid
		// value stops the call before anything is persisted.
		FlexObject flexObject = validateAndRetrieveDialogFlexFieldValue(value, characteristic);
		newDialogFlexField.setFlexObject(flexObject);
		pdDialogFlexFields.create(newDialogFlexField);
	}

	/**
	 * Updates dialog flex field value
	 * 
	 * @param existingDialogFlexField
	 * @param characteristic
	 * @param value
	 * @throws ServerArchipelException
	 * @throws RestPreconditionFailedException
	 */
	private void updateValueOfDialogFlexField(DialogFlexFields existingDialogFlexField, Characteristic characteristic, String value)
			throws ServerArchipelException, RestPreconditionFailedException {
		FlexObject flexObject = validateAndRetrieveDialogFlexFieldValue(value, characteristic);
		existingDialogFlexField.setFlexObject(flexObject);
		pdDialogFlexFields.store(existingDialogFlexField);
	}

	/**
	 * Validates and retrieves flex field value
	 * 
	 * @param value
	 * @param characteristic
	 * @return flex field object
	 * @throws RestPreconditionFailedException
	 */
	private FlexObject validateAndRetrieveDialogFlexFieldValue(String value, Characteristic characteristic) throws RestPreconditionFailedException {
		// Datatype codes 1, 2, 3 and 5 select number, string, date and predefined-value handling;
		// any other code returns null, which the callers store as the flex object.
		switch (characteristic.getDatatype()) {
		case 1:
			return validateDataTypeNumberAndRestrictions(value, characteristic);
		case 2:
			return validateDataTypeStringAndRestrictions(value, characteristic);
		case 3:
			return validateDataTypeDateAndRestrictions(value, characteristic);
		case 5:
			return validateDataTypePredefinedValueAndRestrictions(value, characteristic);
		default:
			return null;
		}
	}

	/**
	 * Creates flex field object.
	 * 
	 * @param characteristic
	 * @param value
	 * @return flex field object
	 */
	private FlexObject createFlexObject(Characteristic characteristic, Object value) {
		FlexObject flexObject = new FlexObject();
		// The datatype is copied from the characteristic, so the stored flex object always carries
		// the type that was used to validate the value.
		flexObject.setDatatype(characteristic.getDatatype());
		flexObject.setValue(value);
		return flexObject;
	}

	/**
	 * Validates number data type.
	 * 
	 * @param value
	 * @param characteristic
	 * @return flex field object
	 * @throws RestPreconditionFailedException
	 */
	private FlexObject validateDataTypeNumberAndRestrictions(String value, Characteristic characteristic) throws RestPreconditionFailedException {
		// A null value is reported as a format error (FFD004), while a value that parses but
		// breaks a limit gets FFD005.
		if (value == null) {
			throw new RestPreconditionFailedException("FFD004");
		}
		double valueDouble = 0;
		try {
			valueDouble = Double.parseDouble(value.trim());
		} catch (NumberFormatException nfe) {
			throw new RestPreconditionFailedException("FFD004");
		}
		BigDecimal doubleValue = BigDecimal.valueOf(valueDouble);
		String defNumberValue = doubleValue.toPlainString();
		// BigDecimal.valueOf uses the double's shortest string form and toPlainString avoids
		// exponent notation, so for 1234.5 the split gives "1234" and "5", and for 1.0E10 it gives
		// only "10000000000", with no fraction part.
		String[] result = defNumberValue.split("\\.");
		// With length 4 and decimals 2, "12345.6" fails because "12345" has 5 digits, and "12.345"
		// fails because "345" has 3 digits, while "12.34" passes; a leading minus sign counts
		// toward the integer length, and decimals of 0 turns the fraction check off.
		if ((characteristic.getMaxValue() != null && valueDouble > characteristic.getMaxValue())
				|| (characteristic.getMinValue() != null && valueDouble < characteristic.getMinValue())
				|| (result[0].length() > characteristic.getLength())
				|| (characteristic.getDecimals() > 0 && result.length > 1 && result[1].length() > characteristic.getDecimals())) {
			throw new RestPreconditionFailedException("FFD005");
		}
		// The parsed double is stored, not the original text, so "007" and "7.0" are stored as the
		// same value.
		return createFlexObject(characteristic, valueDouble);
	}

	/**
	 * Validates string data type.
	 * 
	 * @param stringValue
	 * @param characteristic
	 * @return flex field object
	 * @throws RestPreconditionFailedException
	 */
	private FlexObject validateDataTypeStringAndRestrictions(String stringValue, Characteristic characteristic) throws RestPreconditionFailedException {
		// Length is counted in Java chars and compared inclusively, so a value exactly as long as
		// the characteristic's length is accepted; null and longer values both give FFD005, and an
		// empty string is accepted.
		if (stringValue != null && stringValue.length() <= characteristic.getLength()) {
			return createFlexObject(characteristic, stringValue);
		}
		throw new RestPreconditionFailedException("FFD005");
	}
	
	/**
	 * Validates date data type
	 * 
	 * @param dateValue
	 * @param characteristic
	 * @return flex field object
	 * @throws RestPreconditionFailedException
	 */
	private FlexObject validateDataTypeDateAndRestrictions(String dateValue, Characteristic characteristic) throws RestPreconditionFailedException {
		if (dateValue == null) {
			throw new RestPreconditionFailedException("FFD004");
		}
		try {
			// The date arrives as a whole number that ABSDateUtils turns into a LocalDate; text
			// that is not an integer fails here with FFD004.
			long valueLong = Long.parseLong(dateValue.trim());
			LocalDate localdate = ABSDateUtils.fromLongToLocalDate(valueLong);
			if (localdate == null) {
				throw new RestPreconditionFailedException("FFD004");
			}
			// The LocalDate is stored as a java.sql.Date, which keeps the date and drops any time
			// of day.
			return createFlexObject(characteristic, Date.valueOf(localdate));
		} catch (NumberFormatException | DateTimeParseException e) {
			throw new RestPreconditionFailedException("FFD004");
		}
	}

	/**
	 * Validates predefined value data type
	 * 
	 * @param value
	 * @param characteristic
	 * @return flex field object
	 * @throws RestPreconditionFailedException
	 */
	private FlexObject validateDataTypePredefinedValueAndRestrictions(String value, Characteristic characteristic) throws RestPreconditionFailedException {
		// A predefined-value characteristic without any defined values can never accept input, so
		// it fails up front with FFD005.
		if (characteristic.getCharacteristicsPredefValues() == null || characteristic.getCharacteristicsPredefValues().isEmpty()) {
			throw new RestPreconditionFailedException("FFD005");
		}
		FlexObject flexObject = null;
		for (CharacteristicPredefValue predefValue : characteristic.getCharacteristicsPredefValues()) {
			// Matching is exact and case-sensitive on the predefined value's string; the loop does
			// not stop at a match, so if several values share that string the last one wins, and a
			// null input never matches.
			if (predefValue.getStringValue().equals(value)) {
				// The flex object holds the matching CharacteristicPredefValue itself rather than
				// the submitted string.
				flexObject = createFlexObject(characteristic, predefValue);
			}
		}
		if (flexObject == null) {
			throw new RestPreconditionFailedException("FFD005");
		}
		return flexObject;
	}
}
