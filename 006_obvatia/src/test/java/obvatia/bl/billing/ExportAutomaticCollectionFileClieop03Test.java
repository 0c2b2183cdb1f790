/*
 * Exercises ExportAutomaticCollectionFileClieop03 with a mocked invoice-header data layer. The
 * mock's answer calls the export's own header, invoice and closing methods in the order the data
 * layer would. The file the export returns is then read back and its records checked. ABSFolders
 * is pointed at a JUnit temporary directory for each test and set back to the working directory
 * afterwards.
 */
package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.util.ABSFolders;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The automatic collection file: fixed records of 50 characters, one collection per settled invoice whose bank account
 * passes the eleven proof, and a batch closing with the totals of the collections written.
 */
class ExportAutomaticCollectionFileClieop03Test {

	/**
	 * JUnit makes a new temporary directory for each test and uses it as the install folder.
	 */
	@TempDir
	Path installDir;

	private final PDInvoiceHeader pdInvoiceHeader = mock(PDInvoiceHeader.class);
	private final ProxyCallbackProgressListener progress = mock(ProxyCallbackProgressListener.class);
	private final ExportAutomaticCollectionFileClieop03 export = new ExportAutomaticCollectionFileClieop03();

	@BeforeEach
	void setUp() throws Exception {
		ABSFolders.getInstance().initFolderSettings(installDir.toString());
		ReflectionTestUtils.setField(export, "pdInvoiceHeader", pdInvoiceHeader);
	}

	@AfterEach
	void tearDown() throws Exception {
		ABSFolders.getInstance().initFolderSettings(System.getProperty("user.dir"));
	}

	/**
	 * Every row shares the laundry account, originator and customer; only the id, invoice number,
	 * amount and customer account differ.
	 */
	private static DTOExportClieop03 invoice(long id, long number, double amount, String account) {
		DTOExportClieop03 dto = new DTOExportClieop03();
		// By the eleven proof, the digits 123456789 weighted 9 down to 1 sum to 165 = 15 × 11, so
		// this account passes; the dots are not part of the check.
		dto.setLaundryBankAccount("12.34.56.789");
		dto.setElevenProofBankInstitution(true);
		dto.setOriginator("Laundry North");
		dto.setInvoiceAmountDecimals(2);
		dto.setInvoiceHeaderID(id);
		dto.setInvoiceNumber(number);
		dto.setBillToCustomerNumber(4711);
		dto.setBillToCustomerName("Hotel Zuid");
		dto.setPayThisAmount(amount);
		dto.setBankAccount(account);
		dto.setElevenProofCustomerBillInfo(true);
		return dto;
	}

	/** The data layer calls back the header, each selected invoice and the closing, as it does for its rows. */
	private File exportRows(DTOExportClieop03... rows) throws Exception {
		// The callback writes invoice rows only when createAndWriteHeaderFile, given the first
		// row, answers true; otherwise nothing after the header is written.
		doAnswer(call -> {
			if (export.createAndWriteHeaderFile(rows[0])) {
				for (DTOExportClieop03 row : rows) {
					export.exportInvoice(row);
				}
				export.writeClosingLines(2);
			}
			return null;
		}).when(pdInvoiceHeader).collectDataAndCallExportClieop03(any(), any(), any(), any(), anyLong(), anyLong(), anyBoolean());
		// The export answers the written file, or null when it stops, as the second test expects.
		return export.exportAutomaticCollectionFile(progress, null, null, null, 0, 0, false);
	}

	@Test
	void collectsValidAccountsAndSkipsAnInvalidOne() throws Exception {
		// 0417164300 weighted 10 down to 1 sums to 154 = 14 × 11 and passes; 123456788 weighted 9
		// down to 1 sums to 164 and fails.
		File file = exportRows(invoice(1, 1001, 125.5, "0417164300"), invoice(2, 1002, 80, "123456788"));

		List<String> records = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		assertThat(records).allSatisfy(record -> assertThat(record).hasSize(50));
		// The record holds 0100A, 1002, then 125.50 as 12550 cents in twelve digits, the customer
		// account, the laundry account padded to ten digits, and nine spaces: 5+4+12+10+10+9 = 50.
		assertThat(records).filteredOn(record -> record.startsWith("0100A")).containsExactly(
				"0100A1002" + "000000012550" + "0417164300" + "0123456789" + " ".repeat(9));
		// The batch closing holds the total of 12550 cents in eighteen digits, then 0417164300 +
		// 0123456789 = 0540621089, the sum of the account numbers in the batch.
		assertThat(records).filteredOn(record -> record.startsWith("9990A"))
				.singleElement().asString().startsWith("9990A" + "000000000000012550" + "0540621089");
		assertThat(records.get(records.size() - 1)).startsWith("9999A");
		// Only invoice header 1 is marked exported; the skipped invoice is reported by its number
		// 1002 in a warning.
		verify(pdInvoiceHeader).updateExportClieop03(1);
		verify(pdInvoiceHeader, never()).updateExportClieop03(2);
		verify(progress).setWarningMessage(contains("1002"));
	}

	@Test
	void laundryAccountFailingTheElevenProofStopsTheExport() throws Exception {
		DTOExportClieop03 row = invoice(1, 1001, 125.5, "0417164300");
		// 123456788 fails the eleven proof (weighted sum 164), so the export ends with an error
		// naming the account and marks no invoice.
		row.setLaundryBankAccount("123456788");

		assertThat(exportRows(row)).isNull();
		verify(progress).setErrorMessage(contains("123456788"));
		verify(pdInvoiceHeader, never()).updateExportClieop03(anyLong());
	}
}
