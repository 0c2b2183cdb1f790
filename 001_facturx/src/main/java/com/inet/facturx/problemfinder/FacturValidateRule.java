/*
 * Runs a copy of a report to produce its Factur-X XML and checks that XML with the selected
 * profile's validator, turning each problem into a problem finder warning. findErrors fingerprints
 * its inputs (report file, profile, assigned fields, user properties) and executes again only when
 * one of them differs from the last run and no run is in progress; otherwise it returns the
 * warnings kept from before. The engine is cloned through an in-memory save and load, executed
 * into a byte buffer, and the bytes go to validateXml. validateXml prefixes each validation
 * message with the business terms of the model node that findModelNode resolves from the error's
 * XPath.
 */
package com.inet.facturx.problemfinder;

import com.inet.annotations.InternalApi;
import com.inet.error.HasErrorCode;
import com.inet.facturx.FacturXPlugin;
import com.inet.facturx.profiles.ModelPathImpl;
import com.inet.plugin.ServerPluginManager;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.rules.AbstractRuleReport;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.FacturXSettings;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.output.DocumentOutputStream;
import com.inet.report.renderer.factur.FacturModelProvider;
import com.inet.report.renderer.factur.FacturProvider;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.FacturProfileModel;
import com.inet.report.renderer.factur.model.ProfileLevel;
import com.inet.report.renderer.factur.model.Validator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;

/**
 * Problem finder rule that validates the Factur-X output of a report.
 */
@InternalApi
public class FacturValidateRule extends AbstractRuleReport
{

    /**
     * Re-entry guard: while it is true, findErrors skips execution and returns the warnings
     * currently held.
     */
    private boolean running = false;

    /**
     * Holds the result of the last run. Every call returns this same list, and it is cleared at
     * the start of each new run.
     */
    private List<ProblemFinderWarning> warnings = new ArrayList<>();

    /**
     * This and the next three fields record the inputs of the last run and are compared to decide
     * whether a new run is needed.
     */
    private URL lastReportFile;

    private Map<String, String> lastFieldValues;

    private Properties lastUserProperties;

    private ProfileLevel lastProfile;

    private FacturModelProvider modelProvider;

    public FacturValidateRule()
    {
        modelProvider = ServerPluginManager.getInstance().get( FacturProvider.class ).get( 0 ).getModelProvider();
    }

    /**
     * Execute the report and validate the resulting XML via FacturX validator.
     *
     * @param originalEngine the original engine the is executed by the ProblemFinder
     * @param userProperties the user properties, can be null
     * @return the found warnings
     */
    public List<ProblemFinderWarning> findErrors( Engine originalEngine, Properties userProperties )
    {
        try
        {
            FacturXSettings facturSettings = originalEngine.getFacturXSettings();
            ProfileLevel profile = facturSettings.getProfile();
            HashMap<String, Field> fieldMap = facturSettings.getFields();

            // With no fields assigned nothing is executed, and a new empty list is returned
            // instead of the cached warnings.
            if( fieldMap.size() == 0 )
            { // no fields assigned yet
                return new ArrayList<ProblemFinderWarning>();
            }
            // The data group goes into the fingerprint under the key "data_group", so changing it
            // also triggers a new run.
            fieldMap.put( "data_group", facturSettings.getDataGroup() );
            Map<String, String> fieldValues = toFieldValues( fieldMap );

            // Reruns only if idle and some input changed; for example, with the same file, profile
            // and fields, user properties going from null to a Properties object make
            // Objects.equals false and force a run.
            if( !running //
                && ( !originalEngine.getReportFile().equals( lastReportFile ) || profile != lastProfile || !fieldValues.equals( lastFieldValues )
                    || !Objects.equals( userProperties, lastUserProperties ) ) )
            {
                // The inputs are recorded before execution, so a run that fails is not retried
                // until one of them changes.
                running = true;
                lastFieldValues = fieldValues;
                lastReportFile = originalEngine.getReportFile();
                lastUserProperties = userProperties;
                lastProfile = profile;
                warnings.clear();
                try
                {
                    // make a clone of the engine first
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Saving and reloading through a byte buffer yields an independent engine, so
                    // prompt values and execution never touch the engine the problem finder holds.
                    RDC.saveEngine( baos, originalEngine );
                    baos.flush();
                    ByteArrayInputStream bin = new ByteArrayInputStream( baos.toByteArray() );
                    Engine engine = RDC.loadEngine( originalEngine.getReportFile(), bin, "factur", originalEngine.getUserProperties() );
                    // flag the engine for the Factur-X error check
                    engine.getMetaProperties().put( "facturerror", "true" );
                    if( userProperties != null )
                    {
                        // Applies the supplied prompt values to the clone only.
                        RDC.setEngineParams( engine, userProperties, null, null );
                    }

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The Factur-X output is collected in memory so it can be handed to the
                    // validator.
                    engine.setDocumentOutput( new DocumentOutputStream( out, true ) );

                    // Execute the report
                    engine.execute();

                    // read page count and force it
                    engine.getPageCount();

                    // get error message and generate warning
                    String errorMsg = engine.getErrorMsg();
                    if( errorMsg != null )
                    {
                        // An error message from the engine is reported as INFO, and validation of
                        // the output still follows.
                        warnings.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.FACTURX, ProblemFinderWarning.Type.INFO, this, errorMsg, getRuleLabel() ) );
                    }

                    // Adds the validator's findings for the bytes the clone produced.
                    warnings.addAll( validateXml( out.toByteArray(), profile ) );
                }
                catch( Exception e )
                {
                    if( e instanceof HasErrorCode )
                    {
                        int errorCode = ( (HasErrorCode)e ).getErrorCode();
                        // An interrupted run returns only what was gathered so far, without an
                        // error warning.
                        if( errorCode == ReportErrorCode.Interrupted.getErrorCodeNumber() )
                        {
                            return warnings;
                        }
                        else if( errorCode == ReportErrorCode.NeedPrompts.getErrorCodeNumber() )
                        {
                            String msg = FacturXPlugin.MSG.getMsg( "error.needprompts" );
                            warnings.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.FACTURX, ProblemFinderWarning.Type.INFO, this, msg, getRuleLabel() ) );
                            return warnings;
                        }
                    }
                    // Any other failure is logged and reported as an ERROR carrying the exception
                    // message.
                    BaseUtils.error( e );
                    warnings.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.FACTURX, ProblemFinderWarning.Type.ERROR, this, e.getMessage(), getRuleLabel() ) );
                }
                finally
                {
                    // Reset in every case, so a later call with changed inputs can run again.
                    running = false;
                }
            }
        }
        catch( ReportException e )
        { // return the warnings collected so far
        }
        return warnings;
    }

    /**
     * One entry per field key; the value is null for a key with no field assigned.
     */
    private Map<String, String> toFieldValues( HashMap<String, Field> fieldMap )
    {
        Map<String, String> fieldValues = new HashMap<>();
        for( String key : fieldMap.keySet() )
        {
            fieldValues.put( key, fieldValue( fieldMap.get( key ) ) );
        }
        return fieldValues;
    }

    /**
     * Builds a comparable fingerprint: the formula text for a formula field, otherwise the name,
     * an underscore and the value type, so a field named "Total" gives "Total_" followed by its
     * type.
     */
    private String fieldValue( Field field )
    {
        if( field == null )
        {
            return null;
        }
        if( field instanceof FormulaField )
        {
            return ( (FormulaField)field ).getFormula();
        }
        return field.getName() + "_" + field.getValueType();
    }

    private List<ProblemFinderWarning> validateXml( byte[] xmlData, ProfileLevel profile )
    {
        List<ProblemFinderWarning> validationWarnings = new ArrayList<>();
        if( FacturXPlugin.LOGGER.isDebug() )
        {
            // The bytes are decoded with the platform default charset, only for the debug log.
            String str = new String( xmlData );
            FacturXPlugin.LOGGER.debug( "Validation XML = '" + str + "'" );
        }

        FacturProfileModel model = modelProvider.getProfileMode( profile );
        for( Validator.ValidationError error : model.getValidator().validateXML( xmlData ) )
        {
            String msg = getMessageAndCode( model, error );
            // The same text serves as both the message and the label of the warning.
            ProblemFinderWarningImpl warning = new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.FACTURX, ProblemFinderWarning.Type.ERROR, this, msg, msg );
            // A warning equal to one already added, as decided by ProblemFinderWarningImpl.equals,
            // is skipped.
            if( !validationWarnings.contains( warning ) )
            {
                validationWarnings.add( warning );
            }

            if( FacturXPlugin.LOGGER.isDebug() )
            {
                FacturXPlugin.LOGGER.debug( msg );
            }
        }

        return validationWarnings;
    }

    /**
     * Prefixes the message with the node's business terms joined by commas; terms "BT-1" and
     * "BT-2" with message "m" give "BT-1,BT-2: m". If no node or no terms are found, the message
     * is returned unchanged.
     */
    public static String getMessageAndCode( FacturProfileModel model, Validator.ValidationError error )
    {
        String msg = error.getMessage();
        FacturModelNode node = findModelNode( error.getPath(), model );
        if( node != null )
        {
            List<String> businessTerms = node.getBusinessTerms();
            if( businessTerms != null && businessTerms.size() > 0 )
            {
                msg = businessTerms.stream().collect( Collectors.joining( "," ) ) + ": " + msg;
            }
        }
        return msg;
    }

    /**
     * Resolve the model node from the local names contained in the given XPath.
     *
     * @param xPath xPath
     * @param model model
     * @return node, or null if not found
     */
    private static FacturModelNode findModelNode( String xPath, FacturProfileModel model )
    {
        List<String> pathSegments = new ArrayList<>();
        for( String segment : xPath.split( "/\\*" ) )
        {
            if( segment.startsWith( "[local-name()='" ) && segment.endsWith( "']" ) )
            {
                String tag = segment.substring( "[local-name()='".length(), segment.length() - 2 );
                if( tag.length() != 0 )
                {
                    pathSegments.add( tag );
                }
            }
        }
        if( pathSegments.size() == 0 )
        {
            // We could not resolve this.
            FacturXPlugin.LOGGER.debug( "Unable to find FacturX business-term by XPath: " + xPath );
            return null;
        }
        // The dotted string goes through the ModelPathImpl string constructor, which strips
        // lowercase letters from all but the last name and appends a hash of "A.B"; this matches
        // the form a node computes for its own path when the tag names equal the node names.
        String path = pathSegments.stream().collect( Collectors.joining( "." ) );
        FacturModelNode node = model.getNode( new ModelPathImpl( path ) );
        if( node == null )
        {
            // We could not resolve this.
            FacturXPlugin.LOGGER.debug( "Unable to find FacturX business-term by XPath: " + xPath );
            return null;
        }
        return node;
    }

    /**
     * Get the label of this rule
     *
     * @return the label of this rule
     */
    public String getRuleLabel()
    {
        // Constant label used for warnings made from engine messages and exceptions.
        return "FacturX_Validation";
    }

}
