package obvatia.rest.gateway.service;

import org.springframework.stereotype.Service;

@Service
public class FlexFieldRestService {
}
