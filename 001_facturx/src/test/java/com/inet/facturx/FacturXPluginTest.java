/*
 * Runs the Factur-X plugin end to end. The plugin is loaded once, then each test builds a
 * one-record report whose fields map to model paths of a MINIMUM invoice. Each test checks either
 * the XML that execution writes or the errors the problem finder reports. minimumInvoice supplies
 * the complete data, and the failing tests remove entries from it before report turns it into
 * fields, so one missing value can be tied to one reported error.
 */
package com.inet.facturx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.facturx.profiles.ModelPathImpl;
import com.inet.plugin.ServerPluginManager;
import com.inet.problemfinder.ProblemFinder;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.Engine;
import com.inet.report.FacturXSettings;
import com.inet.report.Field;
import com.inet.report.output.DocumentOutputStream;
import com.inet.report.renderer.factur.FacturProvider;
import com.inet.report.renderer.factur.model.ProfileLevel;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FacturXPluginTest {

    /**
     * Each path prefix ends in a dot so that a child name can be appended directly, and SUM builds
     * on SETTLEMENT.
     */
    private static final String DOC = "CrossIndustryInvoice.ExchangedDocument.";

    private static final String SELLER = "CrossIndustryInvoice.SupplyChainTradeTransaction.ApplicableHeaderTradeAgreement.SellerTradeParty.";

    private static final String SETTLEMENT = "CrossIndustryInvoice.SupplyChainTradeTransaction.ApplicableHeaderTradeSettlement.";

    private static final String SUM = SETTLEMENT + "SpecifiedTradeSettlementHeaderMonetarySummation.";

    @BeforeAll
    static void loadPlugin() throws ReflectiveOperationException {
        // Must run before any test so that the plugin's FacturProvider is registered with the
        // plugin manager, which pluginManagerRegistersTheFacturProvider looks up.
        ServerPluginManager.getInstance().load( FacturXPlugin.class.getName() );
    }

    /** A MINIMUM invoice: model path and value of each mapped field. */
    private static Map<String, Object> minimumInvoice() {
        // Insertion order is kept so that report adds fields and record values in the same order,
        // which ties each value to its field. The entries ending in format, schemeID and
        // currencyID are paths to attributes of the element named just before them, as the XML
        // test shows.
        Map<String, Object> invoice = new LinkedHashMap<>();
        invoice.put( DOC + "ID", "INV-1" );
        invoice.put( DOC + "TypeCode", "380" );
        invoice.put( DOC + "IssueDateTime.DateTimeString", "20240115" );
        invoice.put( DOC + "IssueDateTime.DateTimeString.format", "102" );
        invoice.put( SELLER + "Name", "Seller Ltd" );
        invoice.put( SELLER + "PostalTradeAddress.CountryID", "FR" );
        invoice.put( SELLER + "SpecifiedTaxRegistration.ID", "FR12345678901" );
        invoice.put( SELLER + "SpecifiedTaxRegistration.ID.schemeID", "VA" );
        invoice.put( "CrossIndustryInvoice.SupplyChainTradeTransaction.ApplicableHeaderTradeAgreement.BuyerTradeParty.Name", "Buyer SA" );
        invoice.put( SETTLEMENT + "InvoiceCurrencyCode", "EUR" );
        invoice.put( SUM + "TaxBasisTotalAmount", 100.0 );
        invoice.put( SUM + "TaxTotalAmount", 20.0 );
        invoice.put( SUM + "TaxTotalAmount.currencyID", "EUR" );
        invoice.put( SUM + "GrandTotalAmount", 120.0 );
        invoice.put( SUM + "DuePayableAmount", 120.0 );
        return invoice;
    }

    /** A report with one field and one record value per entry, each field mapped to the model path of its entry. */
    private static Engine report( String name, Map<String, Object> invoice ) throws Exception {
        Engine engine = new Engine( new URL( "file:/reports/" + name + ".rpt" ), Engine.EXPORT_FACTURX );
        Map<String, Field> mapping = new HashMap<>();
        List<Object> record = new ArrayList<>();
        for( Map.Entry<String, Object> entry : invoice.entrySet() ) {
            // Field names come from mapping.size(), which grows by one on each pass, giving
            // field0, field1 and so on. String values give STRING fields and the doubles give
            // NUMBER fields.
            Field field = new Field( "field" + mapping.size(), entry.getValue() instanceof String ? Field.STRING : Field.NUMBER );
            engine.addField( field );
            // The key is the model path in the form ModelPathImpl renders it, not the raw string.
            mapping.put( new ModelPathImpl( entry.getKey() ).toString(), field );
            record.add( entry.getValue() );
        }
        // There is one record, and its value at index i belongs to the field added on pass i.
        engine.addRecord( record.toArray() );
        engine.setFacturXSettings( new FacturXSettings( ProfileLevel.MINIMUM, mapping, null ) );
        return engine;
    }

    /**
     * Only ERROR warnings are collected and other types are dropped, so an empty list means the
     * report has no errors.
     */
    private static List<String> errors( Engine engine ) {
        List<String> errors = new ArrayList<>();
        for( ProblemFinderWarning warning : ProblemFinder.getInstance().findProblems( engine, null ) ) {
            if( warning.getType() == ProblemFinderWarning.Type.ERROR ) {
                errors.add( warning.getMessage() );
            }
        }
        return errors;
    }

    @Test
    void pluginManagerRegistersTheFacturProvider() {
        FacturProvider provider = ServerPluginManager.getInstance().getOptionalInstance( FacturProvider.class );
        // The MINIMUM profile model has CrossIndustryInvoice as its root, the same first segment
        // as every path mapped in these tests.
        assertEquals( "CrossIndustryInvoice", provider.getModelProvider().getProfileMode( ProfileLevel.MINIMUM ).getRoot().getName() );
    }

    @Test
    void writesTheXmlOfTheProfile() throws Exception {
        Engine engine = report( "valid", minimumInvoice() );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        engine.setDocumentOutput( new DocumentOutputStream( out, true ) );

        engine.execute();

        // A null error message means execution finished without a recorded error.
        assertNull( engine.getErrorMsg() );
        String xml = out.toString( StandardCharsets.UTF_8 );
        // This ID is not among the mapped entries, so it comes from the profile itself.
        assertTrue( xml.contains( "<ram:ID>urn:factur-x.eu:1p0:minimum</ram:ID>" ), xml );
        assertTrue( xml.contains( "<ram:ID>INV-1</ram:ID>" ), xml );
        // The format entry is written as an attribute of the DateTimeString element, not as an
        // element of its own.
        assertTrue( xml.contains( "<udt:DateTimeString format=\"102\">20240115</udt:DateTimeString>" ), xml );
        // The double 20.0 is written as 20, and 120.0 as 120 on the next line.
        assertTrue( xml.contains( "<ram:TaxTotalAmount currencyID=\"EUR\">20</ram:TaxTotalAmount>" ), xml );
        assertTrue( xml.contains( "<ram:GrandTotalAmount>120</ram:GrandTotalAmount>" ), xml );
        assertEquals( List.of(), errors( engine ) );
    }

    @Test
    void rulesReportAFieldMissingForTheProfile() throws Exception {
        Map<String, Object> invoice = minimumInvoice();
        // Only the seller name is removed, and the error must both name the field and carry BT-27.
        invoice.remove( SELLER + "Name" );

        List<String> errors = errors( report( "noSellerName", invoice ) );

        assertTrue( errors.stream().anyMatch( e -> e.contains( "Seller name" ) && e.contains( "BT-27" ) ), errors.toString() );
    }

    @Test
    void schematronFailureIsReportedForInvalidXml() throws Exception {
        Map<String, Object> invoice = minimumInvoice();
        // Both the ID and its schemeID are removed, so no part of the tax registration is written.
        // The test expects an error carrying the rule tag [BR-CO-26].
        invoice.remove( SELLER + "SpecifiedTaxRegistration.ID" );
        invoice.remove( SELLER + "SpecifiedTaxRegistration.ID.schemeID" );

        List<String> errors = errors( report( "noSellerId", invoice ) );

        assertTrue( errors.stream().anyMatch( e -> e.contains( "[BR-CO-26]" ) ), errors.toString() );
    }
}
