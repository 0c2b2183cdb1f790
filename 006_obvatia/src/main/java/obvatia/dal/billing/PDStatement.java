package obvatia.dal.billing;

import org.springframework.stereotype.Repository;

/**
 * Statements sent to the route assistant. The statement lines of the mobile data are added with the route assistant's
 * statement DTO.
 */
@Repository
public class PDStatement {
}
