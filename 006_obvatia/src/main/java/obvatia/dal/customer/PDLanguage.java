package obvatia.dal.customer;

import obvatia.bl.customer.Language;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDLanguage extends PersistenceDelegate<Language> {
}
