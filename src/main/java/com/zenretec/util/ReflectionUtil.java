/*
 * Calls methods by name on objects whose types are only known at run time, and turns loosely typed
 * results into strings, numbers, booleans and sets. Each call tries its candidate names in order
 * and uses the first method whose name, parameter count and boxed parameter types fit the
 * arguments. When lookup or invocation fails it moves on to the next name. Every failure is
 * swallowed, so callers see null, false, zero or a fallback rather than an exception.
 */
package com.zenretec.util;

import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ReflectionUtil {
    private ReflectionUtil() {
    }

    public static Object call(Object target, String... methodNames) {
        return callArgs(target, new Object[0], methodNames);
    }

    public static Object call(Object target, Object argument, String... methodNames) {
        return callArgs(target, new Object[]{argument}, methodNames);
    }

    /**
     * Null here means either that nothing was invoked or that the method returned null; invokeArgs
     * keeps the two apart.
     */
    public static Object callArgs(Object target, Object[] arguments, String... methodNames) {
        InvocationResult result = invokeArgs(target, arguments, methodNames);
        return result.invoked() ? result.value() : null;
    }

    public static InvocationResult invokeArgs(Object target, Object[] arguments, String... methodNames) {
        if (target == null) return InvocationResult.notInvoked();
        for (String methodName : methodNames) {
            try {
                Method method = findMethod(target.getClass(), methodName, arguments);
                if (method == null) continue;
                // Needed for non-public methods; a module that refuses access throws
                // InaccessibleObjectException, which also moves on to the next name.
                method.setAccessible(true);
                // An exception thrown by the invoked method arrives wrapped in a
                // ReflectiveOperationException and is caught, so the next name is tried.
                return new InvocationResult(true, method.invoke(target, arguments));
            } catch (ReflectiveOperationException | InaccessibleObjectException | IllegalArgumentException ignored) {
            }
        }
        return InvocationResult.notInvoked();
    }

    public static Object callStatic(Class<?> owner, Object[] arguments, String... methodNames) {
        if (owner == null) return null;
        for (String methodName : methodNames) {
            try {
                Method method = findMethod(owner, methodName, arguments);
                // Instance methods are skipped because they cannot be invoked with a null target.
                if (method == null || !Modifier.isStatic(method.getModifiers())) continue;
                method.setAccessible(true);
                return method.invoke(null, arguments);
            } catch (ReflectiveOperationException | InaccessibleObjectException | IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    public static boolean callBoolean(Object target, Object argument, String... methodNames) {
        Object value = call(target, argument, methodNames);
        // Only an actual Boolean true counts; null or any other type is false.
        return value instanceof Boolean bool && bool;
    }

    public static boolean callBooleanArgs(Object target, Object[] arguments, String... methodNames) {
        Object value = callArgs(target, arguments, methodNames);
        return value instanceof Boolean bool && bool;
    }

    private static Method findMethod(Class<?> type, String name, Object[] arguments) {
        int argumentCount = arguments == null ? 0 : arguments.length;
        // Walking up from the runtime class finds an override before the method it overrides;
        // among fitting overloads in one class, the first from getDeclaredMethods wins.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != argumentCount) continue;
                if (matches(method.getParameterTypes(), arguments)) return method;
            }
        }

        // Public methods inherited from interfaces are not declared anywhere in the superclass chain.
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != argumentCount) continue;
            if (matches(method.getParameterTypes(), arguments)) return method;
        }
        return null;
    }

    private static boolean matches(Class<?>[] types, Object[] arguments) {
        if (types.length == 0) return true;
        for (int i = 0; i < types.length; i++) {
            Object argument = arguments[i];
            // A null argument fits any parameter, even a primitive one; invoke then throws
            // IllegalArgumentException and the caller tries the next name.
            if (argument == null) continue;
            // Parameters are boxed because arguments are always objects, so an Integer fits an int
            // parameter but not a long one.
            if (!wrap(types[i]).isAssignableFrom(argument.getClass())) return false;
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        return switch (type.getName()) {
            case "boolean" -> Boolean.class;
            case "int" -> Integer.class;
            case "long" -> Long.class;
            case "double" -> Double.class;
            case "float" -> Float.class;
            case "short" -> Short.class;
            case "byte" -> Byte.class;
            case "char" -> Character.class;
            default -> type;
        };
    }

    public record InvocationResult(boolean invoked, Object value) {
        public static InvocationResult notInvoked() {
            return new InvocationResult(false, null);
        }
    }

    public static String string(Object value, String fallback) {
        if (value == null) return fallback;
        // A non-blank result from a getString method is preferred over toString.
        Object nestedString = call(value, "getString");
        if (nestedString instanceof String text && !text.isBlank()) return text;
        return value.toString();
    }

    public static int integer(Object value, int fallback) {
        // intValue truncates, so 3.9 gives 3; anything that is not a Number gives the fallback.
        return value instanceof Number number ? number.intValue() : fallback;
    }

    public static double decimal(Object value, double fallback) {
        return value instanceof Number number ? number.doubleValue() : fallback;
    }

    public static boolean bool(Object value, boolean fallback) {
        return value instanceof Boolean bool ? bool : fallback;
    }

    public static Set<String> stringSet(Object value) {
        Set<String> result = new HashSet<>();
        if (value instanceof Iterable<?> iterable) {
            // Entries are lowercased and a null element becomes the text "null"; a value that is
            // neither iterable nor a map gives an empty set.
            for (Object element : iterable) result.add(String.valueOf(element).toLowerCase(Locale.ROOT));
        } else if (value instanceof Map<?, ?> map) {
            for (Object key : map.keySet()) result.add(String.valueOf(key).toLowerCase(Locale.ROOT));
        }
        return result;
    }

    public static int sumNumericValues(Object value) {
        if (value == null) return 0;
        if (value instanceof Number number) return number.intValue();
        // A container accessor is tried first and its result summed recursively; the identity
        // check stops an accessor that returns its own receiver from recursing forever.
        Object values = call(value, "getValues", "values", "asMap", "getStats");
        if (values != null && values != value) return sumNumericValues(values);
        int total = 0;
        if (value instanceof Map<?, ?> map) {
            // Entries that are neither numbers nor expose a numeric value add 0, and the int total
            // wraps on overflow.
            for (Object entry : map.values()) total += numericLeaf(entry);
        } else if (value instanceof Iterable<?> iterable) {
            for (Object entry : iterable) total += numericLeaf(entry);
        }
        return total;
    }

    private static int numericLeaf(Object value) {
        if (value instanceof Number number) return number.intValue();
        // A wrapper is unwrapped one level through the first accessor that succeeds.
        Object nested = call(value, "getValue", "value", "getAmount");
        return nested instanceof Number number ? number.intValue() : 0;
    }
}
