package obvatia.x.controller;

import obvatia.x.util.ConversationBean;
import obvatia.x.util.WebClientLogger;

import jakarta.inject.Inject;

import java.io.Serializable;

/**
 * Base of the web controllers: the conversation that carries objects between pages and the
 * controller's logger.
 */
public abstract class AbstractBasicController implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * getClass() is the concrete subclass, so log lines name the actual controller.
     */
    protected final WebClientLogger logger = new WebClientLogger(getClass());

    @Inject
    protected ConversationBean conversationBean;

    /**
     * Called by the controllers when their view starts.
     */
    public void init() {
        logger.debug("init " + getClass().getName());
    }

    public ConversationBean getConversationBean() {
        return conversationBean;
    }
}
