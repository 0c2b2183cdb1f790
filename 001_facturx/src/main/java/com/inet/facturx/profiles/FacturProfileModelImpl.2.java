package com.inet.facturx.profiles;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.facturx.FacturXPlugin;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.FacturProfileModel;
import com.inet.report.renderer.factur.model.ModelPath;
import com.inet.report.renderer.factur.model.Namespace;
import com.inet.report.renderer.factur.model.ProfileLevel;
import com.inet.report.renderer.factur.model.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * An Implementation of {@link FacturProfileModel}
 *
 *
 */
@InternalApi
public class FacturProfileModelImpl implements FacturProfileModel
{

    private FacturModelNodeImpl model;

    private ProfileLevel level;

    private List<Namespace> namespaces;

    private Validator validator;

    private List<RequiredChangesListener> requiredChangesListeners = new ArrayList<>();

    /**
     * Shared by all profiles and consulted before the profile's own names.
     */
    private static final I18nMessages defaultNames = new I18nMessages( "com.inet.facturx.i18n.names", FacturXPlugin.class );

    private final I18nMessages names;

    private final I18nMessages descriptions;

    /**
     * Create a new instance
     *
     * @param level The level of this profile
     * @param model The root node
     * @param namespaces The list of namespaces used within this Models context
     * @param validator The schema validator
     * @param names The i18n names for the model
     * @param descriptions The i18n descriptions for the model
     */
    public FacturProfileModelImpl( ProfileLevel level, FacturModelNodeImpl model, List<Namespace> namespaces, Validator validator,
                                   I18nMessages names, I18nMessages descriptions )
    {
        this.level = level;
        this.model = model;
        this.namespaces = namespaces;
        this.validator = validator;
        this.names = names;
        this.descriptions = descriptions;
    }

    @Override
    public Validator getValidator()
    {
        return this.validator;
    }

    @Override
    public FacturModelNode getRoot()
    {
        return model;
    }

    public ProfileLevel getLevel()
    {
        return level;
    }

    public List<Namespace> getNamespaces()
    {
        return namespaces;
    }

    /**
     * Looks up the full path string, including the hash, as the key. The default names take
     * precedence, and null is returned if neither bundle has the key.
     */
    public String getName( FacturModelNode node )
    {
        String path = node.getPath().toString();
        if( defaultNames.getBundle().containsKey( path ) )
        {
            return defaultNames.getMsg( path );
        }
        if( this.names.getBundle().containsKey( path ) )
        {
            return this.names.getMsg( path );
        }
        return null;
    }

    /**
     * Returns an empty string rather than null when no description exists.
     */
    public String getDescription( FacturModelNode node )
    {
        String path = node.getPath().toString();
        if( this.descriptions.getBundle().containsKey( path ) )
        {
            return this.descriptions.getMsg( path );
        }

        return "";
    }

    /**
     * Create a copy of this model and all nodes used by it
     *
     * @return the new copy
     */
    FacturProfileModelImpl copy()
    {
        FacturModelNodeImpl copyModel = this.model.copy();
        FacturProfileModelImpl copy = new FacturProfileModelImpl( this.level, copyModel, namespaces, this.validator, this.names, this.descriptions );
        copyModel.setModel( copy );
        return copy;
    }

    /**
     * Changes the used state of the given node, recomputes the whole tree and notifies every
     * listener with the nodes whose required state flipped. The list may be empty.
     */
    void switchModel( FacturModelNodeImpl model, boolean isLocalizedData )
    {
        // collect all nodes of this model
        List<FacturModelNode> nodes = new ArrayList<>();
        // Collectors.toMap throws on duplicate keys, so node equality must tell apart every node
        // in the tree.
        collectNodes( this.model, nodes );
        // store the required state of each node before the change of the model
        Map<FacturModelNode, Boolean> previousRequiredState =
            nodes.stream().collect( Collectors.toMap( Function.identity(), FacturModelNode::isRequired ) );

        // apply the new used state and recompute the tree
        model.setUsedLocal( isLocalizedData );
        this.model.computeSubtreeUsed();

        // check which nodes have now a changed required state and inform the consumers
        Map<FacturModelNode, Boolean> currentRequiredState =
            nodes.stream().collect( Collectors.toMap( Function.identity(), FacturModelNode::isRequired ) );

        List<FacturModelNode> changedNodes = nodes.stream() //
                                                .filter( ( FacturModelNode n ) -> !Objects.equals( previousRequiredState.get( n ), currentRequiredState.get( n ) ) ) //
                                                .collect( Collectors.toList() );
        // inform the consumers of this model about the change, send them a list of changed required states of the nodes here.
        for( RequiredChangesListener listener : this.requiredChangesListeners )
        {
            listener.requiredStateChanged( changedNodes );
        }
    }

    /**
     * Adds nodes in pre-order, parents before their children.
     */
    private void collectNodes( FacturModelNode node, List<FacturModelNode> list )
    {
        list.add( node );
        for( FacturModelNode child : node.getChildren() )
        {
            collectNodes( child, list );
        }
    }

    @Override
    public FacturModelNode getNode( ModelPath path )
    {
        return findNode( getRoot(), path );
    }

    /**
     * Depth-first search that returns the first match in pre-order, or null. Matching uses path
     * equality, so the hash suffix must agree.
     */
    private FacturModelNode findNode( FacturModelNode current, ModelPath path )
    {
        if( current.getPath().equals( path ) )
        {
            return current;
        }
        for( FacturModelNode child : current.getChildren() )
        {
            FacturModelNode node = findNode( child, path );
            if( node != null )
            {
                return node;
            }
        }
        return null;
    }

    /**
     * A listener equal to one already registered is not added again.
     */
    public void addRequiredChangesListener( RequiredChangesListener l )
    {
        if( !this.requiredChangesListeners.contains( l ) )
        {
            this.requiredChangesListeners.add( l );
        }
    }

    public void removeRequiredChangesListener( RequiredChangesListener l )
    {
        this.requiredChangesListeners.remove( l );
    }
}
