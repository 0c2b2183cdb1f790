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

/**
 * PF rule for syntax validation
 *
 *
 */
@InternalApi
public class FacturValidateRule extends AbstractRuleReport
{
    /**
     * Re-entry guard. While a validation runs, further calls skip validation and return the
     * current warnings.
     */
    private boolean running = false;

    private List<ProblemFinderWarning> warnings = new ArrayList<>();

    /**
     * The last* fields hold the inputs of the previous run. Validation repeats only when the
     * report file, profile, field values or user properties differ.
     */
    private URL lastReportFile;

    private Map<String, String> lastFieldValues;

    private Properties lastUserProperties;

    private ProfileLevel lastProfile;

    private FacturModelProvider modelProvider;

    public FacturValidateRule()
    {
        // Uses the model provider of the first registered FacturProvider, so at least one must be
        // registered when the rule is constructed.
        modelProvider = ServerPluginManager.getInstance().get( FacturProvider.class ).get( 0 ).getModelProvider();
    }

    /**
     * Runs a copy of the report, validates the produced XML against the profile schema and returns
     * the collected warnings. If the inputs are unchanged, the previous warnings are returned.
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine origEngine, Properties userProps )
    {
        try
        {
            FacturXSettings facturXSettings = origEngine.getFacturXSettings();
            ProfileLevel profile = facturXSettings.getProfile();
            HashMap<String, com.inet.report.Field> fields = facturXSettings.getFields();
            // An empty mapping returns a new empty list and leaves the cached state untouched.
            if( fields.size() == 0 )
            {
                // if no fields are set, no fx xml will be created
                return new ArrayList<>();
            }
            // the data group is compared together with the fields
            fields.put( "data_group", facturXSettings.getDataGroup());

            // Fields are compared by their string form, so re-created but equal fields do not
            // trigger a new run.
            Map<String, String> fieldVals = toFieldValues( fields );

            if( !running
                && (!origEngine.getReportFile().equals( lastReportFile ) || profile != lastProfile
                    || !fieldVals.equals( lastFieldValues ) || !Objects.equals( userProps, lastUserProperties )) )
            {
                // Inputs are recorded before the run, so a failed run is not repeated until an
                // input changes.
                running = true;
                lastFieldValues = fieldVals;
                lastReportFile = origEngine.getReportFile();
                lastUserProperties = userProps;
                lastProfile = profile;
                // The same list instance is refilled and returned on every call.
                warnings.clear();
                try
                {

                    // Executing a reloaded copy keeps the meta property, parameters and output
                    // setting off the original engine.
                    ByteArrayOutputStream contentOut = new ByteArrayOutputStream();
                    RDC.saveEngine( contentOut, origEngine );
                    contentOut.flush();
                    ByteArrayInputStream contentIn = new ByteArrayInputStream( contentOut.toByteArray() );

                    // copy the report through an in-memory stream
                    Engine engine = RDC.loadEngine( origEngine.getReportFile(), contentIn, "factur", origEngine.getUserProperties() );
                    engine.getMetaProperties().put( "facturerror", "true" );
                    if( userProps != null )
                    {
                        // Without the user properties, prompts may stay unanswered and NeedPrompts
                        // is thrown, which is handled below.
                        RDC.setEngineParams( engine, userProps, null, null );
                    }
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    engine.setDocumentOutput( new DocumentOutputStream( outputStream, true ));
                    engine.execute();
                    engine.getPageCount();
                    String errorMsg = engine.getErrorMsg();
                    if( errorMsg != null )
                    {
                        // An engine error message is reported only as INFO, and the XML validation
                        // still runs afterwards.
                        warnings.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.FACTURX, ProblemFinderWarning.Type.INFO, this, errorMsg, getRuleLabel() ));
                    }
                    warnings.addAll( validateXml( outputStream.toByteArray(), profile ) );
                }
                catch( Exception e )
                {
                    // Interrupted adds no warning. NeedPrompts adds one INFO. Any other exception
                    // is logged and added as an ERROR with its message.
                    if( e instanceof HasErrorCode )
                    {
                        int errorCode = ((HasErrorCode)e).getErrorCode();
                        if( errorCode == ReportErrorCode.Interrupted.getErrorCodeNumber() )
                        {
                            // an interrupted run adds no warning
                            return warnings;
                        }
                        if( errorCode == ReportErrorCode.NeedPrompts.getErrorCodeNumber() )
                        {
                            String msg = FacturXPlugin.MSG.getMsg( "error.needprompts" );
                            warnings.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.FACTURX, ProblemFinderWarning.Type.INFO, this, msg, getRuleLabel() ));
                            return warnings;
                        }
                    }
                    BaseUtils.error( e );
                    warnings.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.FACTURX, ProblemFinderWarning.Type.ERROR, this, e.getMessage(), getRuleLabel() ));
                }
                finally
                {
                    // This also resets the flag on the early returns from the catch block.
                    running = false;
                }
            }
        }
        catch( ReportException e )
        {
            // no factur settings, do nothing
            return warnings;
        }
        return warnings;
    }

    private Map<String, String> toFieldValues( HashMap<String, com.inet.report.Field> fields )
    {
        Map<String, String> vals = new HashMap<>();
        for ( String name : fields.keySet() )
        {
            Field field = fields.get( name );
            vals.put( name, fieldValue( field ) );
        }
        return vals;
    }

    /**
     * A null field maps to null and a formula field maps to its formula text. Any other field maps
     * to its name and value type, joined by an underscore.
     */
    private String fieldValue( Field field )
    {
        if( field == null )
        {
            return null;
        }
        if( field instanceof FormulaField )
        {
            return ((FormulaField) field).getFormula();
        }
        else
        {
            return field.getName() + "_" + field.getValueType();
        }
    }

    private List<ProblemFinderWarning> validateXml( byte[] bytes, ProfileLevel profile ) {
        List<ProblemFinderWarning> warnings = new ArrayList<>();

        // The guard avoids building a string of the whole document when debug logging is off.
        if( FacturXPlugin.LOGGER.isDebug() )
        {
            FacturXPlugin.LOGGER.debug( "Validation XML = '" + new String(bytes) + "'" );
        }

        FacturProfileModel model = modelProvider.getProfileMode( profile );
        List<Validator.ValidationError> validationErrors = model.getValidator().validateXML( bytes );
        for (Validator.ValidationError error : validationErrors) {
            String message = getMessageAndCode(model, error);
            ProblemFinderWarningImpl warning = new ProblemFinderWarningImpl(
                    ProblemFinderWarning.Sources.FACTURX,
                    ProblemFinderWarning.Type.ERROR,
                    this,
                    message,
                    message
            );

            // A warning equal to one already collected is dropped, so repeated schema errors are
            // listed once.
            if(!warnings.contains(warning)) {
                warnings.add( warning );
            }

            if( FacturXPlugin.LOGGER.isDebug() )
            {
                FacturXPlugin.LOGGER.debug( message );
            }
        }
        return warnings;
    }

    /**
     * Prefixes the message with the business terms of the node found for the error path. For
     * example, terms BT-1 and BT-2 with message "x" give "BT-1,BT-2: x". Without a node or terms,
     * the message is unchanged.
     */
    static public String getMessageAndCode(FacturProfileModel model, Validator.ValidationError error) {
        String message = error.getMessage();

        FacturModelNode node = findModelNode(error.getPath(), model);

        if ( node != null ) {
            List<String> businessTerm = node.getBusinessTerms();
            if ( businessTerm != null && businessTerm.size() > 0 ) {
                message = businessTerm.stream().collect( Collectors.joining(",") ) + ": " + message;
            }
        }

        return message;
    }

    private static FacturModelNode findModelNode( String path, FacturProfileModel model) {
        List<String> pathElements = new ArrayList<>();

        String[] parts = path.split( "/\\*" );
        for( String part : parts )
        {
            if( part.startsWith( "[local-name()=\'" ) && part.endsWith( "\']" ) )
            {
                String itemName = part.substring( "[local-name()=\'".length(), part.length() - 2 );
                if( itemName.length() != 0 )
                {
                    pathElements.add( itemName );
                }
            }
        }

        // No named segment was found, so there is nothing to look up.
        if( pathElements.size() == 0 )
        {
            FacturXPlugin.LOGGER.debug( "Unable to find FacturX business-term by XPath: " + path );
            return null;
        }

        String modelPathStr = pathElements.stream().collect( Collectors.joining( "." ) );

        FacturModelNode result = model.getNode( new ModelPathImpl( modelPathStr ) );
        if( result == null )
        {
            FacturXPlugin.LOGGER.debug( "Unable to find FacturX business-term by XPath: " + path );
            return null;
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return "FacturX_Validation";
    }
}
