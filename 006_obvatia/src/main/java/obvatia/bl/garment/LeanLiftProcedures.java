package obvatia.bl.garment;

import org.springframework.stereotype.Service;

@Service
public class LeanLiftProcedures {
}
