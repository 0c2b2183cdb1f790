package com.inet.facturx.profiles;

import com.inet.report.renderer.factur.model.ContentType;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.ModelPath;
import com.inet.report.renderer.factur.model.Namespace;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Node in the model tree.
 */
class FacturModelNodeImpl implements FacturModelNode {

    private List<FacturModelNodeImpl> children = new ArrayList<>();
    private FacturModelNodeImpl parent;
    private String name;
    private ContentTypeImpl contentType;
    private int minOccurrence;
    private int maxOccurrence;
    private boolean required;
    private boolean attribute;
    private Namespace namespace;
    private ModelPath path;
    private FacturProfileModelImpl model;
    private List<String> businessTerms;

    private transient boolean used;
    private transient boolean subtreeUsed;

    /**
     * Creates a new instance.
     * 
     * @param name not <code>null</code>
     * @param contentType may be <code>null</code>
     * @param minOccurrence
     * @param maxOccurrence
     * @param required
     * @param attribute
     * @param namespace may be <code>null</code>
     */
    FacturModelNodeImpl(@Nonnull String name,
                        @Nullable ContentTypeImpl contentType,
                        @Nonnull int minOccurrence,
                        @Nonnull int maxOccurrence,
                        @Nonnull boolean required,
                        @Nonnull boolean attribute,
                        @Nullable Namespace namespace) {
        this.name = name;
        // The content type is copied, so later setValidValues or setValueTranslator calls on this
        // node never reach the shared type map or other nodes.
        this.contentType = contentType != null ? contentType.copy() : null;
        this.minOccurrence = minOccurrence;
        this.maxOccurrence = maxOccurrence;
        this.required = required;
        this.attribute = attribute;
        this.namespace = namespace;
    }

    /**
     * Adds a child to this node.
     * 
     * @param child not <code>null</code>
     */
    void addChild(@Nonnull FacturModelNodeImpl child) {
        children.add(child);
        child.parent = this;
        // The path is built from the child after parent is set, so it reflects the full chain up
        // to the root; a node re-added elsewhere gets a new path.
        child.path = new ModelPathImpl(child);
    }

    /**
     * Sets the model reference. Traverses the tree and set the reference.
     * 
     * @param model Not <code>null</code>
     */
    void setModel(FacturProfileModelImpl model) {
        this.model = model;
        // Recursion already covers the whole subtree, so a caller only needs to call this on the
        // root.
        children.forEach(e -> e.setModel(model));
    }

    /**
     * @return list of child nodes
     */
    @Override
    @Nonnull
    public List<FacturModelNodeImpl> getChildren() {
        return children;
    }

    /**
     * @return parent node
     */
    @Nullable
    public FacturModelNodeImpl getParentNode() {
        return parent;
    }

    /**
     * @return name of this node
     */
    @Override
    @Nonnull
    public String getName() {
        return name;
    }

    /**
     * @return the content of this node, or <code>null</code> if this node cannot have content
     */
    @Nonnull
    public ContentTypeImpl getContentTypeImpl() {
        return contentType;
    }

    /**
     * @return minimum occurrences of the node
     */
    @Override
    public int getMinOccurrence() {
        return minOccurrence;
    }

    /**
     * @return maximum occurrences of the node
     */
    @Override
    public int getMaxOccurrence() {
        return maxOccurrence;
    }

    /**
     * @return <code>true</code> if the node has to be present.<br>
     *         <b>There might be additional requirements on the parent node to be included in a Factur-X file.
     *         Refer to the respective schema / business rules to determine the correct requirement.</b>
     */
    @Override
    public boolean isRequired() {
        // A node that is used, or has a used descendant, counts as required no matter what the
        // schema says.
        if (used || subtreeUsed) {
            return true;
        }
        // Walks up to the root: if any ancestor is optional and unused, this node need not appear,
        // even when it is required within its parent.
        for (FacturModelNodeImpl node = this; node != null; node = node.parent) {
            if (!node.required && node.minOccurrence <= 0 //
                && !node.used && !node.subtreeUsed) {
                return false;
            }
        }
        return true;
    }

    /**
     * 
     * @return <code>true</code> if this node is an attribute node
     */
    @Override
    public boolean isAttribute() {
        return attribute;
    }

    /**
     * @return namespace information or <code>null</code> if the namespace could no be determined
     */
    @Override
    public Namespace getNamespace() {
        return namespace;
    }

    /**
     * @return a unique path of the node.
     */
    @Override
    public ModelPath getPath() {
        // Only a node never added to a parent lacks a path; it falls back to a path made from its
        // own name alone.
        if (path == null) {
            path = new ModelPathImpl(name);
        }
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        String c;
        // Equal bounds are reported as mandatory, including 0-0 and fixed counts above one.
        if (minOccurrence == maxOccurrence) {
            c = "mandatory";
        } else if (minOccurrence == 0 && maxOccurrence == 1) {
            c = "optional";
        } else {
            c = minOccurrence + "-" + (maxOccurrence < Integer.MAX_VALUE ? maxOccurrence : "unlimited");
        }

        String t = contentType == null ? "" : " (" + contentType + (attribute ? ", attribute" : "") + ")";

        String bt = businessTerms != null ? ", " + businessTerms.toString() : "";
        return name + t + ", " + c + ", " + children.size() + " children" + bt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        return model != null ? model.getName(this) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return model != null ? model.getDescription(this) : null;
    }

    /**
     * @return the business terms codes assigned by this node, eg BT-1, BT-2, ...
     */
    @Override
    public List<String> getBusinessTerms() {
        return businessTerms;
    }

    /**
     * Sets the business terms. An empty list is ignored.
     * 
     * @param businessTerms the list of business terms, not <code>null</code>
     */
    void setBusinessTerms(List<String> businessTerms) {
        // Keeps the previous value (possibly null) when the list is empty, so getBusinessTerms
        // returns null rather than an empty list for nodes without terms.
        if (businessTerms.size() > 0) {
            this.businessTerms = businessTerms;
        }
    }

    /**
     * Create a deep copy of the node.
     * 
     * @return the copy
     */
    FacturModelNodeImpl copy() {
        FacturModelNodeImpl copy = new FacturModelNodeImpl(name, contentType, minOccurrence, maxOccurrence, required, attribute, namespace);
        // A copy always gets a non-null list, unlike the source node, which may hold null.
        copy.businessTerms = businessTerms != null ? new ArrayList<>(businessTerms) : new ArrayList<>();
        // The copy shares the model with the source; the used flags are not carried over and start
        // false.
        copy.model = this.model;

        for (FacturModelNodeImpl child : children) {
            // addChild gives each copied child a fresh path under the copy, so paths match the
            // source only when the copy sits at the same place in a tree.
            copy.addChild(child.copy());
        }

        return copy;
    }

    /**
     * Sets this node to used.
     * 
     * @param used set to <code>true</code> for marking this node as used in a file and at the same time marking this and all parent nodes as not unused, or
     *            <code>false</code> for marking this node as unused and marking all parent nodes as unused too if there is no sibling using the node
     */
    public void setUsed(boolean used) {
        if (model != null) {
            // With a model attached, marking is delegated so the model can update related nodes;
            // without one only this node's flag changes.
            model.setUsed(this, used);
        } else {
            setUsedLocal(used);
        }
    }

    /**
     * Sets this node to used independent of siblings or parents.
     * 
     * @param used <code>true</code> if the node is used, <code>false</code> if it is not used
     */
    void setUsedLocal(boolean used) {
        this.used = used;
    }

    /**
     * Recursively computes if a subtree is marked as used.
     * 
     * @return <code>true</code> if a node in the subtree (of this node inclusive) is marked as used
     */
    boolean computeSubtreeUsed() {
        // Must be called on the root after used flags change, since isRequired reads the cached
        // subtreeUsed of every ancestor.
        boolean result = this.used;
        for (FacturModelNodeImpl c : children) {
            result |= c.computeSubtreeUsed();
        }
        subtreeUsed = result;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        FacturModelNodeImpl that = (FacturModelNodeImpl)o;
        // Equality rests on the path alone, so two nodes with the same path are equal
        // regardless of their other fields; distinct nodes without a path are never equal.
        return path != null && Objects.equals(path, that.path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hash(path);
    }

    /**
     * Changes the occurrences of this element.<br>
     * Negative values are interpreted as don't change.
     * 
     * @param min new minimum number of occurrences
     * @param max new maximum number of occurrences
     */
    public void setOccurrences(int min, int max) {
        // Negative values leave the bound unchanged, so callers can update only one side, e.g.
        // setOccurrences(-1, 5) changes just the maximum.
        if (min >= 0) {
            minOccurrence = min;
        }
        if (max >= 0) {
            maxOccurrence = max;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public ContentType getType() {
        return getContentTypeImpl();
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public FacturModelNode getParent() {
        return getParentNode();
    }
}
