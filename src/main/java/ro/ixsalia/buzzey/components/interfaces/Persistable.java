/*
 * Objects store and read values under keys built from their instancePersistenceKey and an enum
 * constant's name. The default methods forward to PersistableDefaults, while loading and saving
 * whole state is left to each implementer.
 */
package ro.ixsalia.buzzey.components.interfaces;

public interface Persistable {
    String instancePersistenceKey();
    default Object getPersistedValue(Enum key, Object defaultValue) {
        return PersistableDefaults.getPersistedValue(this, key, defaultValue);
    }

    default Object getPersistedValue(Enum key) {
        return PersistableDefaults.getPersistedValue(this, key);
    }

    default void setPersistedValue(Enum key, Object value) {
        PersistableDefaults.setPersistedValue(this, key, value);
    }

    default void clearAllValues(Class<? extends Enum> enumType) {
        PersistableDefaults.clearAllValues(this, enumType);
    }

    void loadPersistedData();

    void persistData();
}
