package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Stack check: labels of the stacks checked at the stations (STACKLABEL module).
 */
@Service
@Scope("prototype")
public class StackCheckProcesses implements MethodObject {

	/** Length of the number part of a stack label. */
	private static final int LABEL_NUMBER_LENGTH = 8;

	private PDBusinessUnit pdBusinessUnit;

	/**
	 * A new stack label: the code of the session's business unit followed by the next number of
	 * its stack label sequence (SEQ_STACKLABEL_&lt;business unit code&gt;), zero padded.
	 */
	public String getNewStackLabel() throws ServerArchipelException {
		String businessUnitCode = getCurrentBusinessUnit().getCode();
		// Each business unit has a sequence of its own, so the same number can occur in two units.
		// The code prefix keeps their labels apart.
		long number = pdBusinessUnit.getSequenceNextVal("SEQ_STACKLABEL_" + businessUnitCode);
		// With business unit code AB and sequence value 42 the label is AB00000042: the number is
		// padded with zeros on the left to eight digits.
		return businessUnitCode + ABSStringUtils.LeftPad(String.valueOf(number), LABEL_NUMBER_LENGTH, '0');
	}
}
