package obvatia.bl.enhancedcleanroom;

import org.springframework.stereotype.Service;

@Service
public class EnhancedCleanroomService {
}
