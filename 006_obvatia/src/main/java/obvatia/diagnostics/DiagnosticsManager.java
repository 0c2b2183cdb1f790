package obvatia.diagnostics;

import org.springframework.stereotype.Service;

/**
 * The diagnostics of the application server as clients reach them (see IDiagnosticsManager).
 */
@Service
public class DiagnosticsManager implements IDiagnosticsManager {
}
