-- Rows with the fixed IDs by which the code names them, as the product ships them, added when missing (the sequences
-- of these tables start after them).

-- The invoice line types 1 to 37 (line type n is of type n), named by number in the invoice generators.
INSERT INTO INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE, INCLUDEINMINIMUMCALC, INCLUDEPOCHECK, REBILLADJUSTMENT, DEFINESPECIALCHARGE)
SELECT X, X, 'Invoice line type ' || X, 0, 'N', 'N', 'N', 'N' FROM SYSTEM_RANGE(1, 37)
WHERE X NOT IN (SELECT INVOICELINETYPE_ID FROM INVOICELINETYPE);

-- The process definitions the process runner runs by ID.
INSERT INTO PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID)
SELECT 75, 'Invoice job', 'InvoiceJob', 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM PROCESS WHERE PROCESS_ID = 75);
