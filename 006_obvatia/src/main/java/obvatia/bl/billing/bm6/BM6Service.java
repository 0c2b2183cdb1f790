/*
 * A Spring-managed service that declares no members of its own beyond what GenericService gives.
 */
package obvatia.bl.billing.bm6;

import obvatia.bl.GenericService;

import org.springframework.stereotype.Service;

@Service
public class BM6Service extends GenericService {
}
