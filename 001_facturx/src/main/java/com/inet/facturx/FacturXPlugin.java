/*
 * Hooks the Factur-X export into the server's plugin system. It registers a FacturProvider whose
 * factory method builds a FacturXDocumentWriter and whose model provider hands out profile models,
 * and at init it adds two validation rules to the ProblemFinder. The static LOGGER is shared by
 * the writer and the XML builder for their debug and error output, and MSG reads the plugin's
 * language bundle. reset and restart have no state to clear.
 */
package com.inet.facturx;

import com.inet.classloader.I18nMessages;
import com.inet.facturx.problemfinder.FacturFieldValidateRule;
import com.inet.facturx.problemfinder.FacturValidateRule;
import com.inet.facturx.profiles.FacturProfileProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.problemfinder.ProblemFinder;
import com.inet.report.FacturXSettings;
import com.inet.report.ReportException;
import com.inet.report.renderer.factur.FacturModelProvider;
import com.inet.report.renderer.factur.FacturProvider;
import com.inet.report.renderer.factur.FacturWriter;
import com.inet.report.renderer.factur.FieldManager;

import javax.annotation.Nonnull;

/**
 * The internal attribute lists the bundled library jars, separated by semicolons; dependencies
 * names the reporting plugin this one needs.
 */
@PluginInfo(id = "facturx", internal = "ph-schematron-api.jar;"
    + "ph-schematron-validator.jar;"
    + "ph-schematron-xslt.jar;"
    + "ph-schematron-schxslt.jar;"
    + "ph-commons.jar;"
    + "ph-xml.jar;"
    + "ph-collection.jar;"
    + "ph-jaxb.jar;"
    + "ph-schematron-pure.jar;"
    + "ph-xsds-xml.jar;"
    + "Saxon-HE.jar;"
    + "jaxb-runtime.jar;" + "jaxb-core.jar;"
    + "txw2.jar;"
    + "istack-commons-runtime.jar;"
    + "jakarta.activation-api.jar;"
    + "jakarta.xml.bind-api.jar;"
    + "slf4j-api.jar;"
    + "xmlresolver.jar", dependencies = "reporting", packages = "com.inet.facturx", version = "24.10.238", icon = "com/inet/facturx/facturx_48.png", flags = "designer", group = "reporting")
public class FacturXPlugin implements ServerPlugin
{

    /**
     * Logger
     */
    public static final Logger LOGGER = LogManager.getLogger("FacturX");

    /**
     * I18n messages
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.facturx.i18n.LanguageFactur", FacturXDocumentWriter.class);

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The anonymous subclass has an empty body, so it adds no behaviour to HelpProviderImpl.
        container.add( new HelpProviderImpl( "facturx", 4170, Permission.CONFIGURATION )
        {
        }, new String[0] );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Registered under the FacturProvider interface so it can be looked up by that type.
        spm.register( FacturProvider.class, new FacturProvider()
        {
            @Override
            public FacturWriter createInstance( @Nonnull FacturXSettings settings, FieldManager renderer, boolean errorDeactivate )
                    throws ReportException
            {
                // Each call creates a fresh writer, because a writer keeps the rows and fixed
                // values of a single document and reads field values through the FieldManager it
                // is given.
                return new FacturXDocumentWriter( settings, renderer, errorDeactivate );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public FacturModelProvider getModelProvider()
            {
                // Returns a new FacturProfileProvider on every call, the same type the writer uses
                // to load its profile model.
                return new FacturProfileProvider();
            }
        } );

    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // Both rules are added to the shared ProblemFinder once, at init. FacturValidateRule also
        // supplies the message text that the writer's build uses for XML validation errors.
        ProblemFinder.getInstance().addRules( new FacturValidateRule() );
        ProblemFinder.getInstance().addRules( new FacturFieldValidateRule() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing to do
    }

}
