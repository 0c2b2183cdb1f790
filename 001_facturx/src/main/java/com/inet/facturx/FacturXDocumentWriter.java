package com.inet.facturx;

import com.inet.facturx.error.FacturErrorCode;
import com.inet.facturx.problemfinder.FacturValidateRule;
import com.inet.facturx.profiles.FacturProfileModelImpl;
import com.inet.facturx.profiles.FacturProfileProvider;
import com.inet.facturx.profiles.ModelPathImpl;
import com.inet.report.FacturXSettings;
import com.inet.report.Field;
import com.inet.report.GroupField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.renderer.factur.FacturWriter;
import com.inet.report.renderer.factur.FieldManager;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Collects the report field values row by row and writes the Factur-X XML
 */
public class FacturXDocumentWriter implements FacturWriter
{

    /**
     * Report fields keyed by their Factur model path, as given by the settings. A key that matches
     * no model node is logged and then ignored.
     */
    private final Map<String, Field> fieldsById;

    /**
     * The mapping Node to the report '{@code Field}'
     */
    private final Map<FacturModelNode, Field> fieldsByNode;

    /**
     * The nodes below the <code>IncludedSupplyChainTradeLineItem</code> node of the Factur model
     */
    private final LinkedHashSet<FacturModelNode> lineItemNodes;

    /**
     * The mapping Node to Value of the line item nodes, one map per row
     */
    private final ArrayList<Map<FacturModelNode, Object>> rowValues;

    /**
     * The mapping Node to Value, which are not a lineItemNode
     */
    private final Map<FacturModelNode, Object> fixedValues;

    private FieldManager fieldManager;

    /**
     * Model of the selected profile. It resolves field names to nodes and validates the finished
     * XML.
     */
    private FacturProfileModelImpl profileModel;

    /**
     * if true, found errors do not throw an exception
     */
    private boolean errorDeactivate;

    private final int dataGroupIndex;

    /**
     * create a FacturDocument
     *
     * @param settings the FacturX Setting
     * @param renderer field reader from the report
     * @param errorDeactivate true to return the XML even if errors were found
     * @throws ReportException on prepare error
     */
    public FacturXDocumentWriter( @Nonnull FacturXSettings settings, FieldManager renderer, boolean errorDeactivate ) throws ReportException
    {
        rowValues = new ArrayList<>();
        fixedValues = new HashMap<>();
        fieldsById = settings.getFields();
        fieldsByNode = new HashMap<>();
        lineItemNodes = new LinkedHashSet<>();
        this.errorDeactivate = errorDeactivate;
        fieldManager = renderer;
        profileModel = new FacturProfileProvider().getProfileModel( settings.getProfile() );

        for( String fieldName : fieldsById.keySet() )
        {
            // The field name is turned into a search path. A name without a matching node is only
            // logged, so its field is never read in nextRow.
            FacturModelNode nodeByName = profileModel.getNode( ModelPathImpl.createSearchPath( fieldName ) );
            if( nodeByName == null )
            {
                FacturXPlugin.LOGGER.error( "Node with the id, could't be found " + fieldName );
            }
            else
            {
                Field field = fieldsById.get( fieldName );
                fieldsByNode.put( nodeByName, field );
                // Nodes under the line item take a value per row. All other nodes must carry one
                // value for the whole document.
                if( isUnderLineItem( nodeByName ) )
                {
                    lineItemNodes.add( nodeByName );
                }
            }
        }

        // The guideline ID comes from the profile level, not from a report field. If a field is
        // also mapped to this node, every non-null row value must equal this identifier, or
        // nextRow throws DifferentValues.
        FacturModelNode specNode = profileModel.getNode( new ModelPathImpl( "CrossIndustryInvoice.ExchangedDocumentContext.GuidelineSpecifiedDocumentContextParameter.ID" ) );
        fixedValues.put( specNode, profileModel.getLevel().specIdentifier );

        GroupField group = settings.getDataGroup();
        // For example, a data group at field index 2 gives 3. The value 0 is kept for "no data
        // group", which is why one is added.
        dataGroupIndex = group == null ? 0 : renderer.getFieldIndex( group ) + 1;
    }

    /**
     * @return 0 if no data group is set, else the field index of the data group plus one
     */
    @Override
    public int dataGroup()
    {
        return dataGroupIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void nextRow() throws ReportException
    {
        // A map is added for every row, even when all of its line item values are null.
        Map<FacturModelNode, Object> targetMap = new HashMap<>();
        rowValues.add( targetMap );

        for( FacturModelNode node : fieldsByNode.keySet() )
        {
            Object value = fieldManager.getFieldValueByField( true, fieldsByNode.get( node ) );

            if( lineItemNodes.contains( node ) )
            {
                // Null line item values are left out, so a row map holds only values that were
                // actually read.
                if( value != null )
                {
                    targetMap.put( node, value );
                }
            }
            else if( value != null )
            {
                // The first non-null value of a header node is kept. Later rows may repeat it or
                // be null, but a different value, e.g. A1 in one row and A2 in the next, aborts
                // with DifferentValues.
                Object existingValue = fixedValues.get( node );

                if( existingValue == null )
                {
                    fixedValues.put( node, value );
                }
                else if( !existingValue.equals( value ) )
                {
                    throw ReportExceptionFactory.createReportException( FacturErrorCode.DifferentValues, node.getDisplayName(), existingValue, value );
                }
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public byte[] build() throws ReportException
    {
        try
        {
            // Found by a depth-first search over the model. It is null if the profile has no such
            // node, and then no line item is opened per row.
            FacturModelNode lineItemNode = findNodeByName( profileModel.getRoot(), "IncludedSupplyChainTradeLineItem" );
            FacturXmlBuilder xmlDocument = new FacturXmlBuilder( profileModel );
            List<ReportException> errorList = new ArrayList<>();
            for( FacturModelNode fixNode : fixedValues.keySet() )
            {
                Object value = fixedValues.get( fixNode );
                // Only the guideline identifier can be null here, since nextRow never stores null.
                // It is reported as CanReadField instead of aborting at once.
                if( value == null )
                {
                    errorList.add( ReportExceptionFactory.createReportException( FacturErrorCode.CanReadField, fixNode.getName() ) );
                }
                else
                {
                    xmlDocument.addValue( fixNode, value );
                }
            }
            for( Map<FacturModelNode, Object> rowMap : rowValues )
            {
                // the repeating ancestors already started for this row
                HashSet<FacturModelNode> ancestors = new HashSet<FacturModelNode>();
                // Adding the line item node with a null value opens its next occurrence in the
                // builder, so this row's values go to the next row of the XML.
                if( lineItemNode != null )
                {
                    ancestors.add( lineItemNode );
                    xmlDocument.addValue( lineItemNode, null );
                }
                for( FacturModelNode rowNode : rowMap.keySet() )
                {
                    // Each repeating ancestor is opened at most once per row. Adding it again
                    // would start yet another occurrence for the remaining values of the same row.
                    FacturModelNode ancestor = findRepeatingAncestor( rowNode );
                    if( !ancestors.contains( ancestor ) )
                    {
                        ancestors.add( ancestor );
                        xmlDocument.addValue( ancestor, null );
                    }
                    xmlDocument.addValue( rowNode, rowMap.get( rowNode ) );
                }

            }

            // The builder's errors are read only after toXml, because writing the XML adds
            // missing-field and value errors.
            byte[] xml = xmlDocument.toXml();
            errorList.addAll( xmlDocument.getErrors() );

            List<Validator.ValidationError> findXmlErrors = profileModel.getValidator().validateXML( xml );
            // && binds tighter than ||, so the XML is returned when errors are deactivated or when
            // both error lists are empty.
            if( errorDeactivate || errorList.isEmpty() && findXmlErrors.isEmpty() )
            {
                return xml;
            }
            // combine the errors
            StringBuilder str = new StringBuilder();
            // The complete XML is logged only at debug level.
            if( FacturXPlugin.LOGGER.isDebug() )
            {
                FacturXPlugin.LOGGER.debug( "Error FacturX XML = " + new String( xml ) );
            }
            for( ReportException e : errorList )
            {
                str.append( "- " ).append( e.getMessage() ).append( '\n' );
                FacturXPlugin.LOGGER.error( e.getErrorCode() + "\t" + e.getMessage() );
            }

            for( Validator.ValidationError err : findXmlErrors )
            {
                String message = FacturValidateRule.getMessageAndCode( profileModel, err );
                str.append( "- " ).append( message ).append( '\n' );
                FacturXPlugin.LOGGER.error( "More FacturX checks " + message );
            }

            throw ReportExceptionFactory.createReportException( FacturErrorCode.InvalidFacturXML, str.toString() );
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, FacturErrorCode.FacturError );
        }
    }

    /**
     * Check if the node descend from the {@code IncludedSupplyChainTradeLineItem} node
     *
     * @param node check for the lineItem
     * @return {@code true} if this node descend from the {@code IncludedSupplyChainTradeLineItem}
     */
    private boolean isUnderLineItem( FacturModelNode node )
    {
        if( node == null )
        {
            return false;
        }
        // The node itself counts, so the line item node is treated as lying under the line item.
        if( node.getName().equals( "IncludedSupplyChainTradeLineItem" ) )
        {
            return true;
        }
        return isUnderLineItem( node.getParent() );
    }

    /**
     * Searching a node by name, use recursive the Children node to search
     *
     * @param parent is a ancestor for the searched node by name
     * @param name of the Node in the Model
     * @return a descendant from the parent with the name {@code name} or null
     */
    private FacturModelNode findNodeByName( FacturModelNode parent, String name )
    {
        // Pre-order depth-first search in which the first match wins. parent must not be null.
        if( parent.getName().equals( name ) )
        {
            return parent;
        }
        for( FacturModelNode child : parent.getChildren() )
        {
            FacturModelNode ret = findNodeByName( child, name );
            if( ret != null )
            {
                return ret;
            }
        }
        return null;
    }

    /**
     * find a ancestor node for the {@code node}, who has a maxOccurance tag >1
     *
     * @param node child for a repeating maxOccurance >1 node
     * @return a ancestor node with a maxOccurance >1
     */
    private FacturModelNode findRepeatingAncestor( FacturModelNode node )
    {
        if( node == null )
        {
            return null;
        }
        // The node itself is returned if it repeats. The result is null when no node up to the
        // root has a maximum occurrence above 1.
        if( node.getMaxOccurrence() > 1 )
        {
            return node;
        }
        return findRepeatingAncestor( node.getParent() );
    }
}
