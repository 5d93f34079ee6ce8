package ro.ixsalia.buzzey.components.interfaces;

public interface Persistable {
    /**
     * Key prefix for this instance. Values are stored as prefix_KEYNAME.
     */
    String instancePersistenceKey();
    Object getPersistedValue(Enum key, Object defaultValue);
}
