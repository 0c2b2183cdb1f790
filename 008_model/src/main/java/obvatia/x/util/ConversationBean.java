package obvatia.x.util;

import jakarta.enterprise.context.Conversation;
import jakarta.enterprise.context.SessionScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Objects handed from one page to the next (the selected row, the list it came from, flags),
 * each kept under the class of the form it belongs to and a key.
 */
@Named
@SessionScoped
public class ConversationBean implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private Conversation conversation;

    /**
     * The bean is session scoped, so values stay for the whole HTTP session until endConversation.
     */
    private final Map<String, Object> values = new HashMap<>();

    private static String key(Class<?> owner, String key) {
        // E.g. "obvatia.x.model.SomeForm#currentObject". The class name keeps the same key apart
        // for different forms.
        return owner.getName() + "#" + key;
    }

    public Object get(Class<?> owner, String key) {
        return values.get(key(owner, key));
    }

    public void set(Class<?> owner, String key, Object value) {
        values.put(key(owner, key), value);
    }

    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Drops every object kept and ends a long-running conversation.
     */
    public void endConversation() {
        values.clear();
        // Calling end() on a transient conversation throws IllegalStateException.
        if (conversation != null && !conversation.isTransient()) {
            conversation.end();
        }
    }
}
