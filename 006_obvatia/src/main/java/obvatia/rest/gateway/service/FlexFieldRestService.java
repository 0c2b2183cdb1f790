/*
 * Validates and carries out REST requests on the flex field groups (templates) of a dialog, the
 * flex fields in them and the predefined values of those fields, with every read and write going
 * through pdFlexFieldRest. The read methods pass codes straight to storage. Most write methods
 * first check that required codes are given and that lengths and values are in range. They then
 * resolve the dialog through restServicesCommonMethods, look up the group and field IDs, and check
 * uniqueness and defaults before writing. Malformed input raises RestBadRequestException and
 * conflicts with stored data raise RestPreconditionFailedException, each with an error code;
 * success returns a GatewayResponseDTO holding "OK".
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.dal.rest.PDFlexFieldRest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.dtos.ABSRestReponseEntity;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddFlexFieldDTO;
import obvatia.rest.gateway.dtos.AddFlexFieldPredefinedValueDTO;
import obvatia.rest.gateway.dtos.FlexFieldDTO;
import obvatia.rest.gateway.dtos.FlexFieldPredefinedValueDTO;
import obvatia.rest.gateway.dtos.FlexFieldTemplateDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.ModifyFlexFieldDTO;
import obvatia.rest.gateway.dtos.ModifyFlexFieldPredefinedValueDTO;
import obvatia.rest.gateway.dtos.ModifyFlexFieldTemplateDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.util.ABSStringUtils;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Service class for the flex field templates (flex field groups), their flex fields and the
 * predefined values of those fields.
 */
@Service
public class FlexFieldRestService extends GenericService {

	/**
	 * Length limits on request text. A string default value is also capped by the field's own
	 * length.
	 */
	private static final int MAX_CODE_LENGTH = 12;
	private static final int MAX_DESCRIPTION_LENGTH = 40;
	private static final int MAX_TOOLTIP_LENGTH = 300;
	private static final int MAX_DEFAULT_STRING_LENGTH = 99;

	/**
	 * Type codes that validateValues accepts; any other int is refused with FLX002, and only types
	 * 1 and 2 get further checks.
	 */
	private static final int DATATYPE_NUMBER = 1;
	private static final int DATATYPE_STRING = 2;
	private static final int DATATYPE_DATE = 3;
	private static final int DATATYPE_PREDEFINED = 5;

	private RestServicesCommonMethods restServicesCommonMethods;

	/**
	 * Storage access for every lookup and write. This class treats an ID of 0 or below returned by
	 * its lookups as not found.
	 */
	private PDFlexFieldRest pdFlexFieldRest;

	public PaginableList<FlexFieldTemplateDTO> getFlexFieldTemplates(PaginationRequestParamDTO paginationRequestParamDTO, String dialogCode, Boolean activeOnly)
			throws ServerArchipelException {
		// Boolean.TRUE.equals turns a null activeOnly into false, so the flag can be left out of
		// the request.
		return pdFlexFieldRest.getFlexFieldTemplateList(paginationRequestParamDTO, dialogCode, Boolean.TRUE.equals(activeOnly));
	}

	public FlexFieldTemplateDTO getFlexFieldTemplate(String dialogCode, String flexFieldGroupCode) throws ServerArchipelException {
		return pdFlexFieldRest.getFlexFieldTemplate(dialogCode, flexFieldGroupCode);
	}

	public FlexFieldDTO getFlexField(String dialogCode, String flexFieldGroupCode, String flexFieldCode) throws ServerArchipelException {
		return pdFlexFieldRest.getFlexField(dialogCode, flexFieldGroupCode, flexFieldCode);
	}

	/**
	 * Adds a flex field group to a dialog; a group without active flag is active.
	 */
	public GatewayResponseDTO addFlexFieldTemplate(FlexFieldTemplateDTO request) throws RestWebServicesException, ServerArchipelException {
		// Checks that need no storage run first, so a malformed request is refused before
		// validateDialog or any lookup takes place.
		validateDialogAndGroupGiven(request.getDialog(), request.getFlexFieldGroupCode());
		if (request.getFlexFieldGroupCode().length() > MAX_CODE_LENGTH) {
			throw new RestBadRequestException("FLX013");
		}
		if (ABSStringUtils.isEmpty(request.getFlexFieldGroupDesc())) {
			throw new RestBadRequestException("FLX008");
		}
		if (request.getFlexFieldGroupDesc().length() > MAX_DESCRIPTION_LENGTH) {
			throw new RestBadRequestException("FLX018");
		}
		Dialogs dialog = restServicesCommonMethods.validateDialog(request.getDialog());
		// Group codes are unique per dialog: a positive ID for the same dialog and code means the
		// group already exists.
		if (pdFlexFieldRest.getFlexFieldTemplateID(dialog.getID(), request.getFlexFieldGroupCode()) > 0) {
			throw new RestPreconditionFailedException("ABS001");
		}
		// The null test short-circuits before the Boolean is unboxed, which would throw on null.
		// An explicit false is the only way to create an inactive group.
		pdFlexFieldRest.createFlexFieldTemplate(dialog.getID(), request.getFlexFieldGroupCode(), request.getActive() == null || request.getActive(),
				request.getFlexFieldGroupDesc());
		return new GatewayResponseDTO("OK");
	}

	/**
	 * Changes code, description or active flag of a flex field group.
	 */
	public GatewayResponseDTO modifyFlexFieldTemplate(ModifyFlexFieldTemplateDTO request) throws RestWebServicesException, ServerArchipelException {
		validateDialogAndGroupGiven(request.getDialog(), request.getFlexFieldGroupCode());
		Dialogs dialog = restServicesCommonMethods.validateDialog(request.getDialog());
		long templateID = getTemplateID(dialog, request.getFlexFieldGroupCode());
		String newCode = request.getNewFlexFieldGroupCode();
		// A null new code keeps the current one. A new code equal to the group's own code finds
		// this same template ID and is accepted, while a code used by another group of the dialog
		// gives ABS001.
		if (newCode != null) {
			if (newCode.length() > MAX_CODE_LENGTH) {
				throw new RestBadRequestException("FLX033");
			}
			long otherTemplateID = pdFlexFieldRest.getFlexFieldTemplateID(dialog.getID(), newCode);
			if (otherTemplateID > 0 && otherTemplateID != templateID) {
				throw new RestPreconditionFailedException("ABS001");
			}
		}
		// Only the length is tested here, so an empty description is not refused as it is when a
		// group is added.
		if (request.getFlexFieldGroupDesc() != null && request.getFlexFieldGroupDesc().length() > MAX_DESCRIPTION_LENGTH) {
			throw new RestBadRequestException("FLX018");
		}
		pdFlexFieldRest.updateFlexFieldTemplate(templateID, newCode, request.getActive(), request.getFlexFieldGroupDesc());
		return new GatewayResponseDTO("OK");
	}

	/**
	 * Removes a flex field group; its flex fields stay in the dialog.
	 */
	public GatewayResponseDTO removeFlexFieldTemplate(String dialogCode, String flexFieldGroupCode) throws RestPreconditionFailedException, ServerArchipelException {
		// No empty-code check comes first here; validateDialog handles the dialog code, and an
		// unknown group ends in FLX032.
		Dialogs dialog = restServicesCommonMethods.validateDialog(dialogCode);
		pdFlexFieldRest.removeFlexFieldTemplate(getTemplateID(dialog, flexFieldGroupCode));
		return new GatewayResponseDTO("OK");
	}

	/**
	 * Adds a new flex field of the dialog to a flex field group, with its predefined values.
	 */
	public ABSRestReponseEntity addFlexField(AddFlexFieldDTO request) throws RestWebServicesException, ServerArchipelException {
		validateDialogAndGroupGiven(request.getDialog(), request.getFlexFieldGroupCode());
		validateFlexFieldCodeGiven(request.getCode());
		if (request.getCode().length() > MAX_CODE_LENGTH) {
			throw new RestBadRequestException("FLX021");
		}
		if (ABSStringUtils.isEmpty(request.getDescription())) {
			throw new RestBadRequestException("FLX014");
		}
		// Needed before validateValues, which takes an int: unboxing a null data type there would
		// throw NullPointerException instead of giving FLX012.
		if (request.getDataType() == null) {
			throw new RestBadRequestException("FLX012");
		}
		validateTexts(request.getDescription(), request.getToolTip());
		validateValues(request.getDataType(), request.getLength(), request.getDecimals(), request.getMinValue(), request.getMaxValue(),
				request.getDefaultNumberValue(), request.getDefaultStringValue());
		validatePredefinedValues(request.getDataType(), request.getFlexFieldPredefinedValueDTOList());

		Dialogs dialog = restServicesCommonMethods.validateDialog(request.getDialog());
		long templateID = getTemplateID(dialog, request.getFlexFieldGroupCode());
		// Field codes are unique per dialog, not per group. The lookup uses only the dialog ID and
		// the code, so a code already used in another group of the dialog also gives FLX009.
		if (pdFlexFieldRest.getFlexFieldID(dialog.getID(), request.getCode()) > 0) {
			throw new RestPreconditionFailedException("FLX009");
		}
		// The returned ID is what links each predefined value to the new field, so the values are
		// created after the field, one by one in list order.
		long flexFieldID = pdFlexFieldRest.createFlexField(dialog.getID(), templateID, request);
		if (request.getFlexFieldPredefinedValueDTOList() != null) {
			for (FlexFieldPredefinedValueDTO predefinedValue : request.getFlexFieldPredefinedValueDTOList()) {
				pdFlexFieldRest.createPredefinedValue(flexFieldID, predefinedValue.getValue(), predefinedValue.isUseAsDefault());
			}
		}
		return new GatewayResponseDTO("OK");
	}

	/**
	 * Changes a flex field. The values it keeps are checked together with the new ones, and its data
	 * type cannot change.
	 */
	public GatewayResponseDTO modifyFlexField(ModifyFlexFieldDTO request) throws RestWebServicesException, ServerArchipelException {
		validateDialogAndGroupGiven(request.getDialog(), request.getFlexFieldGroupCode());
		validateFlexFieldCodeGiven(request.getCode());
		Dialogs dialog = restServicesCommonMethods.validateDialog(request.getDialog());
		// The returned ID is discarded; the call decides which error wins. getFlexFieldID skips
		// the group lookup when the field is missing, so without this line an unknown group
		// together with an unknown field would give FLX010 rather than FLX032.
		getTemplateID(dialog, request.getFlexFieldGroupCode());
		long flexFieldID = getFlexFieldID(dialog, request.getFlexFieldGroupCode(), request.getCode());
		FlexFieldDTO flexField = pdFlexFieldRest.getFlexField(request.getDialog(), request.getFlexFieldGroupCode(), request.getCode());

		// A data type equal to the stored one passes, so a client may resend it; only a different
		// type is refused.
		if (request.getDataType() != null && request.getDataType() != flexField.getDataType()) {
			throw new RestPreconditionFailedException("FLX031");
		}
		if (request.getNewCode() != null) {
			if (request.getNewCode().length() > MAX_CODE_LENGTH) {
				throw new RestBadRequestException("FLX033");
			}
			long otherFlexFieldID = pdFlexFieldRest.getFlexFieldID(dialog.getID(), request.getNewCode());
			if (otherFlexFieldID > 0 && otherFlexFieldID != flexFieldID) {
				throw new RestPreconditionFailedException("FLX036");
			}
		}
		validateTexts(request.getDescription(), request.getToolTip());
		// Each value missing from the request is taken from the stored field, so the checks see
		// the resulting combination. Example: with stored length 5 and 2 decimals, a request with
		// only decimals 6 makes validateValues receive length 5 and decimals 6, which throws
		// FLX034 because 6 exceeds 5 - 1.
		validateValues(flexField.getDataType(),
				request.getLength() != null ? request.getLength() : Integer.valueOf(flexField.getLength()),
				request.getDecimals() != null ? request.getDecimals() : Integer.valueOf(flexField.getDecimals()),
				request.getMinValue() != null ? request.getMinValue() : flexField.getMinValue(),
				request.getMaxValue() != null ? request.getMaxValue() : flexField.getMaxValue(),
				request.getDefaultNumberValue() != null ? request.getDefaultNumberValue() : flexField.getDefaultNumberValue(),
				request.getDefaultStringValue() != null ? request.getDefaultStringValue() : flexField.getDefaultStringValue());
		pdFlexFieldRest.updateFlexField(flexFieldID, request);
		return new GatewayResponseDTO("OK");
	}

	/**
	 * Takes a flex field out of a flex field group; a field left in no group is removed, which is
	 * not allowed while data is stored for it.
	 */
	public GatewayResponseDTO removeFlexField(String dialogCode, String flexFieldGroupCode, String flexFieldCode) throws RestPreconditionFailedException, ServerArchipelException {
		Dialogs dialog = restServicesCommonMethods.validateDialog(dialogCode);
		long templateID = getTemplateID(dialog, flexFieldGroupCode);
		removeFlexFieldFromTemplate(dialog, templateID, flexFieldCode);
		return new GatewayResponseDTO("OK");
	}

	public GatewayResponseDTO addFlexFieldPredefinedValue(AddFlexFieldPredefinedValueDTO request) throws RestPreconditionFailedException, ServerArchipelException {
		long flexFieldID = getPredefinedValuesFlexFieldID(request.getDialog(), request.getFlexFieldGroupCode(), request.getFlexFieldCode());
		if (ABSStringUtils.isEmpty(request.getValue())) {
			throw new RestPreconditionFailedException("FLX020");
		}
		List<FlexFieldPredefinedValueDTO> predefinedValues = pdFlexFieldRest.getFlexFieldPredefinedValuesList(flexFieldID);
		// Matching uses String.equals, so it is exact and case-sensitive; "abc" and "ABC" can both
		// exist.
		if (findPredefinedValue(predefinedValues, request.getValue()) != null) {
			throw new RestPreconditionFailedException("ABS001");
		}
		boolean useAsDefault = Boolean.TRUE.equals(request.getUseAsDefault());
		// Passing null as the excepted value makes every stored default count. Example: with A
		// stored as default and B stored plainly, adding C with useAsDefault true gives FLX027,
		// while adding C without it succeeds.
		if (useAsDefault && hasOtherDefault(predefinedValues, null)) {
			throw new RestPreconditionFailedException("FLX027");
		}
		pdFlexFieldRest.createPredefinedValue(flexFieldID, request.getValue(), useAsDefault);
		return new GatewayResponseDTO("OK");
	}

	public GatewayResponseDTO modifyFlexFieldPredefinedValue(ModifyFlexFieldPredefinedValueDTO request) throws RestPreconditionFailedException, ServerArchipelException {
		long flexFieldID = getPredefinedValuesFlexFieldID(request.getDialog(), request.getFlexFieldGroupCode(), request.getFlexFieldCode());
		if (ABSStringUtils.isEmpty(request.getValue())) {
			throw new RestPreconditionFailedException("FLX035");
		}
		List<FlexFieldPredefinedValueDTO> predefinedValues = pdFlexFieldRest.getFlexFieldPredefinedValuesList(flexFieldID);
		if (findPredefinedValue(predefinedValues, request.getValue()) == null) {
			throw new RestPreconditionFailedException("FLX029");
		}
		// Renaming is optional. A null new value, or one equal to the old value, skips the
		// duplicate test; a new value already held by another entry gives ABS001.
		if (request.getNewValue() != null && !request.getNewValue().equals(request.getValue())
				&& findPredefinedValue(predefinedValues, request.getNewValue()) != null) {
			throw new RestPreconditionFailedException("ABS001");
		}
		// The value being changed is left out of the default search, so marking the current
		// default again passes. Example: with A the default and B not, modifying A with
		// useAsDefault true is accepted, and modifying B with it gives FLX027.
		if (Boolean.TRUE.equals(request.getUseAsDefault()) && hasOtherDefault(predefinedValues, request.getValue())) {
			throw new RestPreconditionFailedException("FLX027");
		}
		pdFlexFieldRest.updatePredefinedValue(flexFieldID, request.getValue(), request.getNewValue(), request.getUseAsDefault());
		return new GatewayResponseDTO("OK");
	}

	public GatewayResponseDTO removeFlexFieldPredefinedValue(String dialogCode, String flexFieldGroupCode, String flexFieldCode, String predefinedValue)
			throws RestPreconditionFailedException, ServerArchipelException {
		long flexFieldID = getPredefinedValuesFlexFieldID(dialogCode, flexFieldGroupCode, flexFieldCode);
		if (ABSStringUtils.isEmpty(predefinedValue)) {
			throw new RestPreconditionFailedException("FLX035");
		}
		// A false result is reported as FLX029, the same code that modify uses for a value not in
		// the list.
		if (!pdFlexFieldRest.removePredefinedValue(flexFieldID, predefinedValue)) {
			throw new RestPreconditionFailedException("FLX029");
		}
		return new GatewayResponseDTO("OK");
	}

	// Private methods

	private static void validateDialogAndGroupGiven(String dialogCode, String flexFieldGroupCode) throws RestBadRequestException {
		if (ABSStringUtils.isEmpty(dialogCode)) {
			throw new RestBadRequestException("FLX016");
		}
		if (ABSStringUtils.isEmpty(flexFieldGroupCode)) {
			throw new RestBadRequestException("FLX017");
		}
	}

	private static void validateFlexFieldCodeGiven(String flexFieldCode) throws RestBadRequestException {
		if (ABSStringUtils.isEmpty(flexFieldCode)) {
			throw new RestBadRequestException("FLX019");
		}
	}

	private long getTemplateID(Dialogs dialog, String flexFieldGroupCode) throws RestPreconditionFailedException, ServerArchipelException {
		long templateID = pdFlexFieldRest.getFlexFieldTemplateID(dialog.getID(), flexFieldGroupCode);
		if (templateID <= 0) {
			throw new RestPreconditionFailedException("FLX032");
		}
		return templateID;
	}

	/**
	 * The flex field must exist in the dialog and belong to the group.
	 */
	private long getFlexFieldID(Dialogs dialog, String flexFieldGroupCode, String flexFieldCode) throws RestPreconditionFailedException, ServerArchipelException {
		long flexFieldID = pdFlexFieldRest.getFlexFieldID(dialog.getID(), flexFieldCode);
		// The || short-circuits, so the group is looked up only for a field that exists. A field
		// that exists in the dialog but not in this group also gives FLX010, and a missing group
		// gives FLX032 from getTemplateID.
		if (flexFieldID <= 0 || !pdFlexFieldRest.isFlexFieldInTemplate(getTemplateID(dialog, flexFieldGroupCode), flexFieldID)) {
			throw new RestPreconditionFailedException("FLX010");
		}
		return flexFieldID;
	}

	private void removeFlexFieldFromTemplate(Dialogs dialog, long templateID, String flexFieldCode) throws RestPreconditionFailedException, ServerArchipelException {
		long flexFieldID = pdFlexFieldRest.getFlexFieldID(dialog.getID(), flexFieldCode);
		if (flexFieldID <= 0 || !pdFlexFieldRest.isFlexFieldInTemplate(templateID, flexFieldID)) {
			throw new RestPreconditionFailedException("FLX010");
		}
		// Stored data blocks removal only when this is the field's last group. Example: a field in
		// G1 and G2 with data leaves G1 without error, but leaving G2 afterwards gives ABS003.
		if (!pdFlexFieldRest.isFlexFieldInOtherTemplate(templateID, flexFieldID) && pdFlexFieldRest.hasFlexFieldData(flexFieldID)) {
			throw new RestPreconditionFailedException("ABS003");
		}
		pdFlexFieldRest.removeFlexFieldFromTemplate(templateID, flexFieldID);
	}

	/**
	 * ID of a flex field that may have predefined values (data type 5).
	 */
	private long getPredefinedValuesFlexFieldID(String dialogCode, String flexFieldGroupCode, String flexFieldCode) throws RestPreconditionFailedException, ServerArchipelException {
		// These are the same codes that validateDialogAndGroupGiven and validateFlexFieldCodeGiven
		// use, but here they are thrown as PRECONDITION_FAILED rather than BAD_REQUEST.
		if (ABSStringUtils.isEmpty(dialogCode)) {
			throw new RestPreconditionFailedException("FLX016");
		}
		if (ABSStringUtils.isEmpty(flexFieldGroupCode)) {
			throw new RestPreconditionFailedException("FLX017");
		}
		if (ABSStringUtils.isEmpty(flexFieldCode)) {
			throw new RestPreconditionFailedException("FLX019");
		}
		Dialogs dialog = restServicesCommonMethods.validateDialog(dialogCode);
		long flexFieldID = getFlexFieldID(dialog, flexFieldGroupCode, flexFieldCode);
		// The field is read again only for its data type; a null result is also refused with
		// FLX028.
		FlexFieldDTO flexField = pdFlexFieldRest.getFlexField(dialogCode, flexFieldGroupCode, flexFieldCode);
		if (flexField == null || flexField.getDataType() != DATATYPE_PREDEFINED) {
			throw new RestPreconditionFailedException("FLX028");
		}
		return flexFieldID;
	}

	private static FlexFieldPredefinedValueDTO findPredefinedValue(List<FlexFieldPredefinedValueDTO> predefinedValues, String value) {
		// Returns the first match, or null when there is none. value.equals is called on the
		// argument, and callers test that value before passing it.
		for (FlexFieldPredefinedValueDTO predefinedValue : predefinedValues) {
			if (value.equals(predefinedValue.getValue())) {
				return predefinedValue;
			}
		}
		return null;
	}

	private static boolean hasOtherDefault(List<FlexFieldPredefinedValueDTO> predefinedValues, String exceptValue) {
		for (FlexFieldPredefinedValueDTO predefinedValue : predefinedValues) {
			if (predefinedValue.isUseAsDefault() && !predefinedValue.getValue().equals(exceptValue)) {
				return true;
			}
		}
		return false;
	}

	private static void validateTexts(String description, String toolTip) throws RestBadRequestException {
		if (description != null && description.length() > MAX_DESCRIPTION_LENGTH) {
			throw new RestBadRequestException("FLX022");
		}
		if (toolTip != null && toolTip.length() > MAX_TOOLTIP_LENGTH) {
			throw new RestBadRequestException("FLX026");
		}
	}

	/**
	 * Checks the data type and the length, decimals, range and default values it needs: a number
	 * (type 1) has 1 to 10 digits with 0 to 9 of them (at most length - 1) decimals, a minimum and
	 * a maximum not below it, all fitting length and decimals; a string (type 2) is 1 to 255 long,
	 * its default fitting that length and 99 characters.
	 */
	static void validateValues(int dataType, Integer length, Integer decimals, Double minValue, Double maxValue, Double defaultNumberValue,
			String defaultStringValue) throws RestBadRequestException {
		// Types 3 and 5 pass here with no further checks, so length, decimals, range and defaults
		// are ignored for them.
		if (dataType != DATATYPE_NUMBER && dataType != DATATYPE_STRING && dataType != DATATYPE_DATE && dataType != DATATYPE_PREDEFINED) {
			throw new RestBadRequestException("FLX002");
		}
		if (dataType == DATATYPE_NUMBER) {
			if (length == null || length < 1 || length > 10) {
				throw new RestBadRequestException("FLX003");
			}
			if (decimals == null || decimals < 0 || decimals > 9) {
				throw new RestBadRequestException("FLX004");
			}
			// Decimals must stay below length. Example: length 3 allows 0 to 2 decimals, and
			// decimals 3 with length 3 gives FLX034.
			if (decimals > length - 1) {
				throw new RestBadRequestException("FLX034");
			}
			if (minValue == null) {
				throw new RestBadRequestException("FLX023");
			}
			if (maxValue == null) {
				throw new RestBadRequestException("FLX024");
			}
			if (maxValue < minValue) {
				throw new RestBadRequestException("FLX025");
			}
			// Example with length 3 and 2 decimals: a maximum of 999.99 fits, 1000 does not (4
			// digits before the point), and 0.125 does not (3 decimals).
			if (!fitsNumber(minValue, length, decimals) || !fitsNumber(maxValue, length, decimals)) {
				throw new RestBadRequestException("FLX015");
			}
			// The default is optional; when given, it must fit the same format and lie within the
			// minimum and maximum, both ends included.
			if (defaultNumberValue != null && (!fitsNumber(defaultNumberValue, length, decimals) || defaultNumberValue < minValue || defaultNumberValue > maxValue)) {
				throw new RestBadRequestException("FLX005");
			}
		} else if (dataType == DATATYPE_STRING) {
			if (length == null || length < 1 || length > 255) {
				throw new RestBadRequestException("FLX003");
			}
			// The effective limit is the smaller of the field length and 99: length 10 allows 10
			// characters, while length 255 still allows only 99.
			if (defaultStringValue != null && (defaultStringValue.length() > length || defaultStringValue.length() > MAX_DEFAULT_STRING_LENGTH)) {
				throw new RestBadRequestException("FLX006");
			}
		}
	}

	/**
	 * True when the digits before the decimal point are at most length and those after it at most
	 * decimals, as flex field data is checked; for example 123.45 fits length 3 with 2 decimals,
	 * 123.456 does not.
	 */
	private static boolean fitsNumber(double value, int length, int decimals) {
		// Math.abs keeps a minus sign out of the digit count. BigDecimal.valueOf goes through
		// Double.toString, so 0.1 stays 0.1, and stripTrailingZeros turns 12.50 into 12.5.
		// toPlainString avoids exponent form, so 1000.0, which strips to 1E+3, prints as 1000 and
		// counts 4 digits.
		String[] parts = BigDecimal.valueOf(Math.abs(value)).stripTrailingZeros().toPlainString().split("\\.");
		// Without a decimal point there is one part and 0 fraction digits. 0.5 splits into "0" and
		// "5", so its zero counts as one digit before the point.
		int fractionDigits = parts.length > 1 ? parts[1].length() : 0;
		return parts[0].length() <= length && fractionDigits <= decimals;
	}

	private static void validatePredefinedValues(int dataType, List<FlexFieldPredefinedValueDTO> predefinedValues) throws RestWebServicesException {
		if (predefinedValues == null || predefinedValues.isEmpty()) {
			return;
		}
		if (dataType != DATATYPE_PREDEFINED) {
			throw new RestPreconditionFailedException("FLX028");
		}
		// Defaults are counted over the whole list and tested after the loop, so an empty value
		// anywhere is reported before too many defaults. Example: values A and B both marked
		// default give FLX027.
		int defaults = 0;
		for (FlexFieldPredefinedValueDTO predefinedValue : predefinedValues) {
			if (ABSStringUtils.isEmpty(predefinedValue.getValue())) {
				throw new RestBadRequestException("FLX020");
			}
			if (predefinedValue.isUseAsDefault()) {
				defaults++;
			}
		}
		if (defaults > 1) {
			throw new RestPreconditionFailedException("FLX027");
		}
	}
}
