package obvatia.bl.uhf;

import org.springframework.stereotype.Service;

@Service
public class UHFConcetratorService {
}
