package http;

import java.util.List;

/**
 * Keeps the cookies a client receives, by host, and gives them back for later requests.
 */
public interface ListCallback {
    void save(Key key, List<Value> list);

    /**
     * Must not return null: the cookie jar iterates the result directly.
     */
    List<Value> load(Key key);
}
