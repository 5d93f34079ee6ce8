/*
 * Reads and writes fields, calls methods, builds objects and appends enum constants through
 * reflection, ignoring access modifiers. Each public method routes to createInstance,
 * accessFieldValue or invokeMethod. These make the member accessible, use it, restore the earlier
 * flag, and log any failure through DebugLog instead of throwing, returning null or a given
 * default. Argument types for method and constructor lookup come from getParameterTypes, which
 * maps boxed values to primitive classes.
 */
package ro.ixsalia.buzzey.helpers;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.operations.When;

public abstract class ReflectionHelper {

    /**
     * Uses only the constructor declared on clazz whose parameter types exactly match types. Any
     * failure is logged and gives null, which the unchecked cast passes on to the caller.
     */
    public static <T> T createInstance(Class clazz, Class[] types, Object...args) {
        Object instance = null;
        try {
            Constructor constructor = clazz.getDeclaredConstructor(types);
            boolean initialFlag = constructor.isAccessible();
            constructor.setAccessible(true);
            instance = constructor.newInstance(args);
            constructor.setAccessible(initialFlag);
        } catch (NoSuchMethodException e) {
            DebugLog.error("Create instance - No such constructor: " + Log.getStackTraceString(e));
        } catch (IllegalAccessException e) {
            DebugLog.error("Create instance - Illegal access: " + Log.getStackTraceString(e));
        } catch (InstantiationException e) {
            DebugLog.error("Create instance - Instantiation failed: " + Log.getStackTraceString(e));
        } catch (InvocationTargetException e) {
            DebugLog.error("Create instance - Illegal invocation target: " + Log.getStackTraceString(e));
        } catch (Exception e) {
            DebugLog.error("Create instance - Access failed: " + Log.getStackTraceString(e));
        }
        return (T) instance;
    }

    /**
     * With no default, a null result can mean either a failed lookup or a field that really holds
     * null.
     */
    public static <T> T getFieldValue(Class clazz, Object instance, String name) {
        return (T) ReflectionHelper.accessFieldValue(true, clazz, instance, name, null);
    }

    /**
     * The default also replaces a field that really holds null, since the two cases cannot be told
     * apart.
     */
    public static <T> T getFieldValue(Class clazz, Object instance, String name, Object defaultValue) {
        return (T) ReflectionHelper.obtainFieldValue(clazz, instance, name, defaultValue);
    }

    /**
     * The owner is the runtime class of instance, so the method must be declared on that exact
     * class.
     */
    public static Object callMethod(Object instance, String methodName, Object defaultReturnValue, Object...args) {
        return ReflectionHelper.invokeMethod(null, instance, methodName, defaultReturnValue, args);
    }

    public static Object callMethod(Class clazz, Object instance, String methodName, Object defaultReturnValue, Object...args) {
        return ReflectionHelper.invokeMethod(clazz, instance, methodName, defaultReturnValue, args);
    }

    public static <T> T getStaticFieldValue(Class clazz, String name) {
        return (T) ReflectionHelper.accessFieldValue(true, clazz, null, name, null);
    }

    public static <T> T getStaticFieldValue(Class clazz, String name, Object defaultValue) {
        return (T) ReflectionHelper.obtainFieldValue(clazz, null, name, defaultValue);
    }

    /**
     * Returns newValue on success and null on any failure.
     */
    public static Object setStaticFieldValue(Class clazz, String name, Object newValue) {
        return ReflectionHelper.accessFieldValue(false, clazz, null, name, newValue);
    }

    /**
     * Builds a new constant with the enum's declared constructor, then replaces the static
     * "$VALUES" array with a copy one slot longer holding the new constant last. Example: 3
     * constants give a new array of length 4 with the new constant at index 3. If either the
     * instance or the array cannot be obtained, nothing changes.
     */
    public static void addEnumValue(Class clazz, Class[] types, Object...args) {
        Enum enumInstance = (Enum) ReflectionHelper.createInstance(clazz, types, args);
        Enum[] currentEnumValues = (Enum[]) ReflectionHelper.getStaticFieldValue(clazz, "$VALUES");

        if (enumInstance != null && currentEnumValues != null) {
            Enum[] newEnumValues = (Enum[]) Array.newInstance(clazz, currentEnumValues.length + 1);
            System.arraycopy(currentEnumValues, 0, newEnumValues, 0, currentEnumValues.length);
            newEnumValues[currentEnumValues.length] = enumInstance;
            ReflectionHelper.setStaticFieldValue(clazz, "$VALUES", newEnumValues);
        }
    }

    public static void addEnumValue(Class clazz, Object... args) {
        // Every argument must be non-null, because getType calls getClass on it outside any catch
        // here.
        ReflectionHelper.addEnumValue(clazz, ReflectionHelper.getParameterTypes(args), args);
    }

    // Private utility / convenience methods

    private static Object accessFieldValue(boolean isGet, Class clazz, Object instance, String name, Object newValue) {
        Object result = null;
        String methodName = isGet ? "Get field value" : "Set field value";
        try {
            if (clazz == null && instance != null) {
                clazz = instance.getClass();
            }
            if (clazz != null) {
                Field field = clazz.getDeclaredField(name);
                boolean initialFlag = field.isAccessible();
                field.setAccessible(true);
                if (isGet) {
                    newValue = field.get(instance);
                } else {
                    // A final field has its FINAL bit cleared for the write and set again
                    // afterwards.
                    boolean isFinal = Modifier.isFinal(field.getModifiers());
                    if (isFinal) {
                        // Needs to remove the final flag
                        ReflectionHelper.toggleFieldFinal(field, false);
                    }
                    field.set(instance, newValue);
                    if (isFinal) {
                        // Needs to restore the final flag
                        ReflectionHelper.toggleFieldFinal(field, true);
                    }
                }
                field.setAccessible(initialFlag);
                // The read value when getting, the assigned value when setting
                result = newValue;
            }
        } catch (NoSuchFieldException e) {
            DebugLog.error(methodName + " - No such field: " + Log.getStackTraceString(e));
        } catch (IllegalAccessException e) {
            DebugLog.error(methodName + " - Illegal access: " + Log.getStackTraceString(e));
        } catch (Exception e) {
            DebugLog.error(methodName + " - Access failed: " + Log.getStackTraceString(e));
        }
        return result;
    }

    private static Object obtainFieldValue(Class clazz, Object instance, String name, Object defaultValue) {
        Object value = ReflectionHelper.accessFieldValue(true, clazz, instance, name, null);
        return value != null ? value : defaultValue;
    }

    /**
     * Writes the FINAL bit through the Field class's own "accessFlags" field; if that field does
     * not exist at runtime, NoSuchFieldException reaches the caller's catch and the access is
     * logged as failed. Example: modifiers 0x11 (public final) & ~0x10 give 0x01. Nothing is
     * written when the bit already matches value.
     */
    private static void toggleFieldFinal(Field field, boolean value) throws IllegalAccessException, NoSuchFieldException {
        int currentModifiers = field.getModifiers();
        boolean isFinal = Modifier.isFinal(currentModifiers);
        // Get modifiers field from Field and make it accessible to modify it
        Field modifiersField = Field.class.getDeclaredField("accessFlags");
        modifiersField.setAccessible(true);
        // Set the corrected or adjusted value of the modifier from the original one
        if (value && !isFinal) {
            // Ensure it gets a final modifier
            modifiersField.setInt(field, currentModifiers | Modifier.FINAL);
        } else if (!value && isFinal) {
            // Remove it from the modifier
            modifiersField.setInt(field, currentModifiers & ~Modifier.FINAL);
        }
        // Reset the accessibility to not allow mutation
        modifiersField.setAccessible(false);
    }

    /**
     * object must not be null, since getClass is evaluated before any check runs. A boxed Integer
     * maps to int.class, so a method declared with an Integer parameter is not found.
     */
    private static Class getType(Object object) {
        return (Class) new When(object)
                .isInstanceof(Boolean.class, boolean.class)
                .isInstanceof(Byte.class, byte.class)
                .isInstanceof(Character.class, char.class)
                .isInstanceof(Short.class, short.class)
                .isInstanceof(Integer.class, int.class)
                .isInstanceof(Long.class, long.class)
                .isInstanceof(Float.class, float.class)
                .isInstanceof(Double.class, double.class)
                .otherwise(object.getClass())
                .apply();
    }

    private static Class[] getParameterTypes(Object... args) {
        // Null args give an empty array, which looks up a no-argument member.
        int length = (args != null) ? args.length : 0;
        Class[] types = new Class[length];
        for (int i = 0; i < length; i++) {
            types[i] = ReflectionHelper.getType(args[i]);
        }
        return types;
    }

    /**
     * getDeclaredMethod sees only methods declared directly on clazz, not inherited ones. Any
     * failure, including a null instance with no class, is logged and yields defaultReturnValue.
     */
    private static Object invokeMethod(Class clazz, Object instance, String methodName, Object defaultReturnValue, Object... args) {
        Object result = defaultReturnValue;
        try {
            // Necessary because of primitives types
            Class[] types = ReflectionHelper.getParameterTypes(args);
            // If no method owner is specified need to consider the instance owner
            if (clazz == null) {
                clazz = instance.getClass();
            }
            Method method = clazz.getDeclaredMethod(methodName, types);
            boolean initialFlag = method.isAccessible();
            method.setAccessible(true);
            // An exception thrown by the called method arrives wrapped in
            // InvocationTargetException, and result keeps defaultReturnValue.
            result = method.invoke(instance, args);
            method.setAccessible(initialFlag);
        } catch (NoSuchMethodException e) {
            DebugLog.error("Invoke method - No such method: " + Log.getStackTraceString(e));
        } catch (IllegalArgumentException e) {
            DebugLog.error("Invoke method - Illegal argument: " + Log.getStackTraceString(e));
        } catch (IllegalAccessException e) {
            DebugLog.error("Invoke method - Illegal access: " + Log.getStackTraceString(e));
        } catch (InvocationTargetException e) {
            DebugLog.error("Invoke method - Illegal invocation target: " + Log.getStackTraceString(e));
        } catch (Exception e) {
            DebugLog.error("Invoke method - Access failed: " + Log.getStackTraceString(e));
        }
        return result;
    }

}
