/*
 * Holds one Factur-X profile's node tree with its level, namespaces, validator and name and
 * description bundles, and finds nodes by model path through a depth-first search from the root.
 * setUsed changes one node's used flag, recomputes the used state of the whole tree and tells each
 * registered listener which nodes changed their required state. copy duplicates the node tree and
 * attaches it to a new model that shares every other member with this one.
 */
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
 * Model of a Factur-X profile with its nodes, namespaces, validator and translations
 */
@InternalApi
public class FacturProfileModelImpl implements FacturProfileModel
{

    /**
     * Root of the node tree; copy attaches a copied root to the new model.
     */
    private FacturModelNodeImpl root;

    private ProfileLevel level;

    private List<Namespace> namespaces;

    private Validator validator;

    /**
     * Notified by setUsed; addRequiredChangesListener keeps it free of duplicates.
     */
    private List<RequiredChangesListener> requiredChangesListeners = new ArrayList<>();

    /** Bundle with the default names */
    private static final I18nMessages defaultNames = new I18nMessages( "com.inet.facturx.i18n.names", FacturXPlugin.class );

    /** Bundle to be found for the fields */
    private final I18nMessages names;

    /** Bundle to be found for the descriptonss */
    private final I18nMessages descriptions;

    /**
     * Stores every argument as given; nothing is copied or checked.
     */
    public FacturProfileModelImpl( ProfileLevel level, FacturModelNodeImpl root, List<Namespace> namespaces, Validator validator, I18nMessages names,
            I18nMessages descriptions )
    {
        this.level = level;
        this.root = root;
        this.namespaces = namespaces;
        this.validator = validator;
        this.names = names;
        this.descriptions = descriptions;
    }

    /**
     * @return the validator
     */
    @Override
    public Validator getValidator()
    {
        return validator;
    }

    @Override
    public FacturModelNode getRoot()
    {
        return root;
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
     * Looks up the node's path string in the default bundle first and in the profile bundle
     * second, so a default name wins; returns null if neither has the key.
     */
    public String getName( FacturModelNode node )
    {
        String key = node.getPath().toString();
        if( defaultNames.getBundle().containsKey( key ) )
        {
            return defaultNames.getMsg( key );
        }
        else if( names.getBundle().containsKey( key ) )
        {
            return names.getMsg( key );
        }
        return null;
    }

    /**
     * Returns an empty string, not null, when no description exists for the node's path.
     */
    public String getDescription( FacturModelNode node )
    {
        String key = node.getPath().toString();
        if( descriptions.getBundle().containsKey( key ) )
        {
            return descriptions.getMsg( key );
        }
        return "";
    }

    /**
     * Copy the whole model
     * 
     * @return copy of the model
     */
    FacturProfileModelImpl copy()
    {
        FacturModelNodeImpl newRoot = root.copy();
        // Only the node tree is copied; level, namespaces, validator and both bundles are the same
        // objects in both models.
        FacturProfileModelImpl newProfile = new FacturProfileModelImpl( level, newRoot, namespaces, validator, names, descriptions );
        // Attaches the copied tree to the new model rather than to this one.
        newRoot.setModel( newProfile );
        return newProfile;
    }

    /**
     * Set the used state of the given node, recompute the model and notify the listeners about changed required states
     * 
     * @param node the node to change
     * @param used the new used state
     */
    void setUsed( FacturModelNodeImpl node, boolean used )
    {
        // Captures every node's required state before the change, so it can be compared with the
        // state after recomputation.
        List<FacturModelNode> nodes = new ArrayList<>();
        collectNodes( root, nodes );
        Map<FacturModelNode, Boolean> old = nodes.stream().collect( Collectors.toMap( Function.identity(), FacturModelNode::isRequired ) );
        node.setUsedLocal( used );
        // Recomputes from the root, because one node's used flag can change the required state of
        // nodes elsewhere in the tree.
        root.computeSubtreeUsed();
        Map<FacturModelNode, Boolean> now = nodes.stream().collect( Collectors.toMap( Function.identity(), FacturModelNode::isRequired ) );
        // Keeps the nodes whose required state differs, in the pre-order of collectNodes.
        List<FacturModelNode> changedNodes = nodes.stream().filter( ( n ) -> !Objects.equals( old.get( n ), now.get( n ) ) ).collect( Collectors.toList() );

        // Listeners are called even when the list of changed nodes is empty.
        for( RequiredChangesListener l : requiredChangesListeners )
        {
            l.requiredStateChanged( changedNodes );
        }
    }

    /**
     * Pre-order: a node is added before its children.
     */
    private void collectNodes( FacturModelNode node, List<FacturModelNode> nodes )
    {
        nodes.add( node );
        for( FacturModelNode child : node.getChildren() )
        {
            collectNodes( child, nodes );
        }
    }

    @Override
    public FacturModelNode getNode( ModelPath modelPath )
    {
        return findNode( getRoot(), modelPath );
    }

    /**
     * Depth-first pre-order search that returns the first node whose path equals the given one, or
     * null; for ModelPathImpl that means equal string forms.
     */
    private FacturModelNode findNode( FacturModelNode node, ModelPath path )
    {
        if( node.getPath().equals( path ) )
        {
            return node;
        }
        for( FacturModelNode child : node.getChildren() )
        {
            FacturModelNode n = findNode( child, path );
            if( n != null )
            {
                return n;
            }
        }
        return null;
    }

    public void addRequiredChangesListener( RequiredChangesListener listener )
    {
        if( !requiredChangesListeners.contains( listener ) )
        {
            requiredChangesListeners.add( listener );
        }
    }

    public void removeRequiredChangesListener( RequiredChangesListener listener )
    {
        requiredChangesListeners.remove( listener );
    }
}
