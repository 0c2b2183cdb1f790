package obvatia.exceptions;

import java.sql.Date;

/**
 * Thrown when a mounting order cannot be confirmed. The type tells why; the work order number
 * and the product, size and finishing method codes name the line concerned.
 */
public class ConfirmMountingOrderException extends ServerArchipelException {

	private final int type;
	/**
	 * No constructor sets this, so it is null until setDate is called.
	 */
	private Date date;

	public ConfirmMountingOrderException(String message, String originalMessage, int type) {
		super(describe(message, type, null, null, null, null), originalMessage);
		this.type = type;
	}

	public ConfirmMountingOrderException(String message, String originalMessage, int type, long workOrderNumber) {
		// The long is boxed, so the work order number is always included here, even when it is 0.
		super(describe(message, type, workOrderNumber, null, null, null), originalMessage);
		this.type = type;
	}

	public ConfirmMountingOrderException(String message, String originalMessage, int type, long workOrderNumber,
			String productCode, String sizeCode, String finishingMethodCode) {
		super(describe(message, type, workOrderNumber, productCode, sizeCode, finishingMethodCode), originalMessage);
		this.type = type;
	}

	private static String describe(String message, int type, Long workOrderNumber, String productCode, String sizeCode,
			String finishingMethodCode) {
		// A non-empty message is used as is. The text is built only when the message is null or
		// empty.
		if (message != null && !message.isEmpty()) {
			return message;
		}
		// For example, type 3 with work order 42 and no product gives "Mounting order cannot be
		// confirmed (type 3, work order 42)".
		StringBuilder text = new StringBuilder("Mounting order cannot be confirmed (type ").append(type);
		if (workOrderNumber != null) {
			text.append(", work order ").append(workOrderNumber);
		}
		// Only the product code is tested. A null size or finishing method code is appended as
		// "null".
		if (productCode != null) {
			text.append(", product ").append(productCode).append(", size ").append(sizeCode)
					.append(", finishing method ").append(finishingMethodCode);
		}
		return text.append(')').toString();
	}

	public int getType() {
		return type;
	}

	/** The date of the adjustment the order cannot be confirmed for. */
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
