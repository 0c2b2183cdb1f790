package obvatia.bl.billing;

/**
 * Key of the per-size maps of invoice line activities built for standard delivery line rent; the
 * maps are merged over all keys, so a key carries no value of its own.
 */
public class ObjectKeyValueForSDL {
}
