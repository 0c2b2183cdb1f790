package com.inet.facturx.profiles;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The data of a node: its path, a min max range of occurrences and the BT ids.
 *
 *
 */
@JsonData
public class NodeData
{

    /**
     * The path where the node is located
     */
    private String path;

    /**
     * The minimum of how often this node can occur
     */
    private int min;

    /**
     * The maximum of how often this node can occur
     */
    private int max;

    /**
     * The list of business terms ids, that are used by this node
     */
    private List<String> btCodes;

    /**
     * This leaves every field unset, so btCodes is null until it is filled in.
     */
    private NodeData()
    {
    }

    /**
     * Creates a new instance.
     * @param path the path from the BV code
     * @param min the min from the BV code
     * @param max the max from the BV code
     * @param btCode the BT code
     */
    public NodeData( String path, int min, int max, String btCode )
    {
        // A null or empty code gives an empty list. Otherwise the result is a modifiable
        // one-element list, so "BT-1" gives [BT-1].
        this( path, min, max, btCode == null || btCode.isEmpty() ? new ArrayList<>() : new ArrayList<>( Arrays.asList( btCode ) ) );
    }

    /**
     * Creates a new instance.
     * @param path the path from the BV code
     * @param min the min from the BV code
     * @param max the max from the BV code
     * @param btCodes the BT codes
     */
    public NodeData( String path, int min, int max, List<String> btCodes )
    {
        this.path = path;
        this.min = min;
        this.max = max;
        // A null list is replaced by an empty one. A given list is kept without copying, so later
        // changes to it show here.
        this.btCodes = btCodes != null ? btCodes : new ArrayList<>();
    }

    /**
     * @return the path from the BV code
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @return the min from the BV code
     */
    public int getMin()
    {
        return min;
    }

    /**
     * @return the max from the BV code
     */
    public int getMax()
    {
        return max;
    }

    /**
     * @return the BT codes that belong to this node
     */
    public List<String> getBtCodes()
    {
        return btCodes;
    }
}
