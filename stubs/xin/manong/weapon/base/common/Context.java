package xin.manong.weapon.base.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's weapon library Context, written from its callers:
 * a map of features carried along a stream.
 */
public class Context {

    private final Map<String, Object> featureMap = new HashMap<>();

    public void put(String key, Object value) {
        featureMap.put(key, value);
    }

    public Object get(String key) {
        return featureMap.get(key);
    }

    public boolean contains(String key) {
        return featureMap.containsKey(key);
    }

    public Map<String, Object> getFeatureMap() {
        return featureMap;
    }
}
