package com.inet.facturx.problemfinder;

import com.inet.facturx.FacturXPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.rules.AbstractRuleField;
import com.inet.report.Engine;
import com.inet.report.FacturXSettings;
import com.inet.report.Field;
import com.inet.report.ReportException;
import com.inet.report.renderer.factur.FacturProvider;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.FacturProfileModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * PF rule that performs several checks regarding the fields used in mapping.
 * The required fields are checked.
 * All fields that used in the mapping are also used in the report.
 */
public class FacturFieldValidateRule extends AbstractRuleField {

    /**
     * Warns about mapped fields that the report does not use and reports an error for each
     * required model leaf that has no mapped field.
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine engine )
    {
        List<ProblemFinderWarning> warnings = new ArrayList<>();

        try {
            FacturXSettings settings = engine.getFacturXSettings();
            HashMap<String, Field> fields = settings.getFields();
            if( fields.size() == 0 ) {
                // if no fields are set, no fx xml will be created
                return warnings;
            }

            for (Field field : fields.values()) {
                if( !field.isUsed() ) {
                    String msg =  "Field " + field.getName() + " is defined in the factur mapping but not in the report!";
                    warnings.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.FACTURX,
                            ProblemFinderWarning.Type.WARNING, this, msg, msg ) );
                }
            }

            FacturProvider facturProvider = ServerPluginManager.getInstance().getOptionalInstance( FacturProvider.class );
            if( facturProvider == null ) {
                // without a factur provider there is no model to check against
                return warnings;
            }

            FacturProfileModel model = facturProvider.getModelProvider().getProfileMode( settings.getProfile() );

            checkNode(warnings, model.getRoot(), fields);

        } catch ( ReportException e ) {
            FacturXPlugin.LOGGER.error( e );
            return warnings;
        }

        return warnings;
    }

    /**
     * Recurses through the tree and checks only leaves. A missing required inner node is never
     * reported by itself.
     */
    private void checkNode( List<ProblemFinderWarning> warnings, FacturModelNode node, HashMap<String, Field> fields ) {
        List<FacturModelNode> children = node.getChildren();
        if( children.size() == 0 ) {
            // Leaves carrying BT-24 are never reported as missing.
            if( node.isRequired() && node.getType() != null && !node.getBusinessTerms().contains( "BT-24") ) {
                //if the value is static (type==null), then it is not a field
                if ( !fields.containsKey( node.getPath().toString() ) ) {
                    String msg = FacturXPlugin.MSG.getMsg( "error.requiredfieldmissing",
                            node.getDisplayName(), String.join( ", ", node.getBusinessTerms() ) );
                    warnings.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.FACTURX,
                            ProblemFinderWarning.Type.ERROR, this, msg,  msg ) );
                }
            }
        } else {
            for (FacturModelNode child : children) {
                checkNode(warnings, child, fields);
            }
        }
    }

    @Override
    public String getRuleLabel() {
        return "FacturX_Field_Validation";
    }

    @Override
    protected ProblemFinderWarning check( Engine engine, Field field ) {
        // unused method, must be implemented anyway
        return null;
    }
}
