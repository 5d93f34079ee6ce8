/*
 * Turns a persistable object and an enum key into a storage key and passes reads, writes and bulk
 * clears to DataPersistenceHelper using the application context.
 */
package ro.ixsalia.buzzey.components.interfaces;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.helpers.DataPersistenceHelper;

public abstract class PersistableDefaults {
    public static Object getPersistedValue(Persistable self, Enum key, Object defaultValue) {
        // The key is prefix + '_' + constant name, so "player" and SCORE give "player_SCORE".
        // Instances with the same prefix share values, and underscores in names can make different
        // pairs produce the same key.
        return DataPersistenceHelper.getValue(BuzzeyApplication.getAppContext(),
                self.instancePersistenceKey() + '_' + key.name(),
                defaultValue);
    }

    public static Object getPersistedValue(Persistable self, Enum key) {
        // The single-argument form uses null as the default.
        return self.getPersistedValue(key, null);
    }

    public static void setPersistedValue(Persistable self, Enum key, Object value) {
        DataPersistenceHelper.setValue(BuzzeyApplication.getAppContext(),
                self.instancePersistenceKey() + '_' + key.name(),
                value);
    }

    public static void clearAllValues(Persistable self, Class<? extends Enum> enumType) {
        // getEnumConstants returns null for a class that is not an enum, in which case nothing is
        // cleared. Otherwise only keys built from that enum's constants are removed.
        Enum[] constants = enumType.getEnumConstants();
        if (constants != null) {
            String[] keys = new String[constants.length];
            String prefix = self.instancePersistenceKey();
            for (int i = 0; i < constants.length; i++) {
                keys[i] = prefix + '_' + constants[i].name();
            }

            DataPersistenceHelper.clearValues(BuzzeyApplication.getAppContext(), keys);
        }
    }
}
