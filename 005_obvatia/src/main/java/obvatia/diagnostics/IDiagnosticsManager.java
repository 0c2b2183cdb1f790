package obvatia.diagnostics;

/**
 * The diagnostics of the application server, as clients reach them without a session.
 */
public interface IDiagnosticsManager {
}
