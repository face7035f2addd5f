/*
 * Resolves the game's resource id class and registry lookup by reflection, so the same calls work
 * under readable or intermediary names. tryParse turns a string into an id object or null;
 * getOptional passes that id to a registry and returns the entry, or throws IllegalStateException
 * when no usable method exists.
 */
package com.obnevik.deepin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

final class ResourceIds {
    private static final String IDENTIFIER = "net.minecraft.resources.Identifier";
    private static final String RESOURCE_LOCATION = "net.minecraft.resources.ResourceLocation";
    private static final String INTERMEDIARY = "net.minecraft.class_2960";

    private ResourceIds() {
    }

    // Tries each known name of the resource id class until one can parse the id.
    static Object tryParse(String id) {
        // The first class that loads and yields a non-null id wins, so a missing class and a
        // failed parse both just move on to the next name.
        Object parsed = tryParseIn(IDENTIFIER, id);
        if (parsed == null) parsed = tryParseIn(RESOURCE_LOCATION, id);
        if (parsed == null) parsed = tryParseIn(INTERMEDIARY, id);
        return parsed;
    }

    @SuppressWarnings("unchecked")
    static <T> Optional<T> getOptional(Object registry, Object id, Class<T> valueType) {
        Method method = null;
        try {
            // getMethod matches the parameter type exactly against id's runtime class, so a method
            // declared for a supertype of id is not found here and the scan below runs instead.
            method = registry.getClass().getMethod("getOptional", id.getClass());
        } catch (NoSuchMethodException ignored) {
        }
        if (method == null) {
            // Remapped names: accept any single-argument method taking the id and returning an Optional
            // whose value matches the expected type.
            for (Method candidate : registry.getClass().getMethods()) {
                if (candidate.getParameterCount() != 1 || candidate.getParameterTypes()[0] != id.getClass()
                        || candidate.getReturnType() != Optional.class) {
                    continue;
                }
                try {
                    Optional<?> candidateResult = (Optional<?>) candidate.invoke(registry, id);
                    // An empty result is accepted because it has no value to check; a non-empty
                    // one holding something other than valueType moves on to the next candidate.
                    if (candidateResult.isEmpty() || valueType.isInstance(candidateResult.get())) {
                        return (Optional<T>) candidateResult;
                    }
                } catch (ReflectiveOperationException ignored) {
                }
            }
            throw new IllegalStateException("Could not find getOptional on " + registry.getClass().getName());
        }
        try {
            return (Optional<T>) method.invoke(registry, id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not look up registry entry for " + id, e);
        }
    }

    private static Object tryParseIn(String className, String id) {
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
        try {
            // An access failure or an exception thrown inside tryParse returns null for this
            // class; only a missing method reaches the scan below.
            return clazz.getMethod("tryParse", String.class).invoke(null, id);
        } catch (NoSuchMethodException ignored) {
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
        // No method named tryParse: fall back to any static String -> id factory.
        for (Method method : clazz.getDeclaredMethods()) {
            // Declared methods include non-public ones, which invoke may refuse; that failure just
            // moves on to the next method.
            if (!Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != 1
                    || method.getParameterTypes()[0] != String.class
                    || method.getReturnType() != clazz) {
                continue;
            }
            try {
                return method.invoke(null, id);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        // Reached when no factory qualifies or every qualifying one failed.
        return null;
    }
}
