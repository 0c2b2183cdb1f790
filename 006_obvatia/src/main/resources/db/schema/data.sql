-- Rows with the fixed IDs by which the code names them, as the product ships them, added when missing (the sequences
-- of these tables start after them).

-- The invoice line types 1 to 37 (line type n is of type n), named by number in the invoice generators.
INSERT INTO INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE, INCLUDEINMINIMUMCALC, INCLUDEPOCHECK, REBILLADJUSTMENT, DEFINESPECIALCHARGE)
SELECT X, X, 'Invoice line type ' || X, 0, 'N', 'N', 'N', 'N' FROM SYSTEM_RANGE(1, 37)
WHERE X NOT IN (SELECT INVOICELINETYPE_ID FROM INVOICELINETYPE);

-- The process definitions the process runner runs by ID.
INSERT INTO PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID)
SELECT 75, 'Invoice job', 'InvoiceJob', 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM PROCESS WHERE PROCESS_ID = 75);
INSERT INTO PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID)
SELECT 161, 'Automatic settlement', 'AutomaticSettlement', 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM PROCESS WHERE PROCESS_ID = 161);
INSERT INTO PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID)
SELECT 177, 'Automatic settlement of the previous week', 'AutoSettlementPreviousWeek', 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM PROCESS WHERE PROCESS_ID = 177);
INSERT INTO PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID)
SELECT 20, 'Garment dispenser export', 'GDExport', 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM PROCESS WHERE PROCESS_ID = 20);

-- The contract adjustment route transaction types (category 4) that the route check-in and the contract processing name by ID:
-- add (500), quit (501) and modify (504) a product's billing, add (505), quit (506) and modify (507) its delivery.
INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, FACTORYDESCRIPTION, ALLOWMANUALAPPROVAL_YN, APPROVEMANUALLY_YN, ROUTETRANSACTIONCATEGORY_ID)
SELECT X, 'Contract adjustment ' || X, 'Y', 'Y', 4 FROM SYSTEM_RANGE(500, 507)
WHERE X NOT IN (502, 503) AND X NOT IN (SELECT ROUTETRANSACTIONTYPE_ID FROM ROUTETRANSACTIONTYPE);
