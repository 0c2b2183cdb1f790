// Stand-in for the report engine API: the path of a node in a Factur-X model.
package com.inet.report.renderer.factur.model;

/**
 * The unique path of a node in a Factur-X model; its string form identifies the node.
 */
public interface ModelPath {
}
