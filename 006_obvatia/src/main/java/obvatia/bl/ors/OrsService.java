package obvatia.bl.ors;

import org.springframework.stereotype.Service;

@Service
public class OrsService {
}
