package xin.manong.weapon.base.record;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the maker's weapon library KVRecord, written from its callers:
 * a key-value record with a unique id. Keeps Object's equals and hashCode,
 * since records sit in hash sets while their fields change.
 */
public class KVRecord {

    private final String id = UUID.randomUUID().toString();
    private final Map<String, Object> fieldMap = new HashMap<>();

    public void put(String key, Object value) {
        fieldMap.put(key, value);
    }

    public Object get(String key) {
        return fieldMap.get(key);
    }

    public boolean has(String key) {
        return fieldMap.containsKey(key);
    }

    public boolean isEmpty() {
        return fieldMap.isEmpty();
    }

    /**
     * @return the live field map
     */
    public Map<String, Object> getFieldMap() {
        return fieldMap;
    }

    public String getId() {
        return id;
    }

    public RecordType getRecordType() {
        return RecordType.DATA;
    }
}
