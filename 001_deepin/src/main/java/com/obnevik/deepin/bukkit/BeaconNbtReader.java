/*
 * Reads a beacon block state into a BeaconData holding its power and whether its primary and
 * secondary effects are haste. read first uses the Bukkit Beacon API. If that throws a
 * RuntimeException, it falls back to reflection: it finds a no-argument getSnapshotNBT on the
 * state's class chain, then String-keyed int and string getters on the NBT object that call
 * returns. Methods it finds are cached per class. The reflective path reports a primary amplifier
 * of 0 and returns null on a failed lookup or read, which BeaconGeometryCache treats as an
 * unpowered beacon.
 */
package com.obnevik.deepin.bukkit;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Beacon;
import org.bukkit.block.BlockState;
import org.bukkit.potion.PotionEffect;

public final class BeaconNbtReader {

    /**
     * Compared against the full namespaced key string of an effect type.
     */
    public static final String HASTE_ID = "minecraft:haste";

    public static final String TAG_LEVELS = "Levels";

    private static final String TAG_PRIMARY_EFFECT = "primary_effect";
    private static final String TAG_SECONDARY_EFFECT = "secondary_effect";

    public record BeaconData(int power, boolean primaryIsHaste, boolean secondaryIsHaste,
                             int primaryAmplifier) {
        public boolean isActive() {
            return power > 0;
        }

        /**
         * Same rule as BeaconGeometryCache.Snapshot.qualifies, applied to freshly read data.
         */
        public boolean qualifies(int requiredLevel) {
            return requiredLevel >= 2
                    ? (power >= 4
                            && (secondaryIsHaste
                                || (primaryIsHaste && primaryAmplifier >= requiredLevel - 1)))
                    : primaryIsHaste;
        }
    }

    /**
     * These maps are keyed by concrete class. computeIfAbsent stores nothing when the finder
     * returns null, so a class without the method is searched again on every call.
     */
    private static final Map<Class<?>, Method> SNAPSHOT_NBT = new ConcurrentHashMap<>();

    private static final Map<Class<?>, Method> GET_INT = new ConcurrentHashMap<>();

    private static final Map<Class<?>, Method> GET_STRING = new ConcurrentHashMap<>();

    private BeaconNbtReader() {
    }

    public static BeaconData read(BlockState state) {
        // Any state that is not a Beacon yields null without trying the reflective path.
        if (state instanceof Beacon beacon) {
            try {
                // Negative tiers are clamped to 0, which isActive treats as unpowered.
                int tier = Math.max(0, beacon.getTier());
                PotionEffect primary = beacon.getPrimaryEffect();
                return new BeaconData(tier,
                        effectIsHaste(primary),
                        effectIsHaste(beacon.getSecondaryEffect()),
                        primary == null ? 0 : primary.getAmplifier());
            } catch (RuntimeException apiFail) {
                DeepInBukkit.LOGGER.warn("Beacon snapshot API failed ({}); falling back to reflective NBT read",
                        apiFail.toString());
                return readFromNbt(state);
            }
        }
        return null;
    }

    /**
     * A null effect or a null type key counts as not haste.
     */
    private static boolean effectIsHaste(PotionEffect effect) {
        if (effect == null) {
            return false;
        }
        NamespacedKey key = effect.getType().getKey();
        return key != null && HASTE_ID.equals(key.toString());
    }

    private static BeaconData readFromNbt(BlockState state) {
        try {
            Object nbt = snapshotNbt(state);
            if (nbt == null) {
                return null;
            }
            // Negative levels become 0. The amplifier is unknown on this path and set to 0, so a
            // beacon read this way qualifies for level 2 or above only through a haste secondary.
            int power = Math.max(0, intTag(nbt, TAG_LEVELS));
            return new BeaconData(power,
                    HASTE_ID.equals(stringTag(nbt, TAG_PRIMARY_EFFECT)),
                    HASTE_ID.equals(stringTag(nbt, TAG_SECONDARY_EFFECT)),
                    0);
        } catch (IllegalStateException e) {
            // snapshotNbt throws this when no getSnapshotNBT exists, and the case returns null
            // without logging.
            return null;
        } catch (ReflectiveOperationException | ClassCastException e) {
            // A getter picked by its signature alone can return something other than a String.
            DeepInBukkit.LOGGER.warn("Could not read beacon NBT reflectively ({}); beacon treated as unpowered",
                    e.toString());
            return null;
        }
    }

    private static Object snapshotNbt(BlockState state) throws ReflectiveOperationException {
        Method method = SNAPSHOT_NBT.computeIfAbsent(state.getClass(),
                BeaconNbtReader::findSnapshotNbt);
        if (method == null) {
            throw new IllegalStateException("No getSnapshotNBT on " + state.getClass());
        }
        // Any exception from the getter arrives wrapped in InvocationTargetException, a
        // ReflectiveOperationException that readFromNbt catches.
        return method.invoke(state);
    }

    private static Method findSnapshotNbt(Class<?> owner) {
        // Walks from the concrete class up through its superclasses, stopping before Object, and
        // takes the first no-argument method with that name, public or not.
        for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if ("getSnapshotNBT".equals(method.getName())
                        && method.getParameterCount() == 0) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    private static int intTag(Object nbt, String key) throws ReflectiveOperationException {
        Method getInt = GET_INT.computeIfAbsent(nbt.getClass(),
                BeaconNbtReader::findGetInt);
        if (getInt == null) {
            throw new NoSuchMethodException("no (String)->int NBT read on " + nbt.getClass());
        }
        // invoke returns a boxed Integer, which the cast unboxes.
        return (int) getInt.invoke(nbt, key);
    }

    private static String stringTag(Object nbt, String key) throws ReflectiveOperationException {
        Method getString = GET_STRING.computeIfAbsent(nbt.getClass(),
                BeaconNbtReader::findGetString);
        if (getString == null) {
            throw new NoSuchMethodException(
                    "no (String)->Optional/String NBT read on " + nbt.getClass());
        }
        Object result = getString.invoke(nbt, key);
        // An Optional result is unwrapped to its value or null. Any other result is cast to
        // String, which throws ClassCastException for a non-String.
        if (result instanceof Optional<?> optional) {
            return (String) optional.orElse(null);
        }
        return (String) result;
    }

    private static Method findGetInt(Class<?> owner) {
        return findNbtRead(owner, null, int.class);
    }

    /**
     * Prefers a method returning Optional or a subtype of it, then falls back to one returning
     * exactly String.
     */
    private static Method findGetString(Class<?> owner) {
        Method optional = findNbtRead(owner, Optional.class, null);
        if (optional != null) {
            return optional;
        }
        return findNbtRead(owner, null, String.class);
    }

    /**
     * Takes the first declared method with exactly one String parameter whose return type is
     * assignable to returnType or identical to exactReturnType; a null argument turns that test
     * off.
     */
    private static Method findNbtRead(Class<?> owner, Class<?> returnType, Class<?> exactReturnType) {
        for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getParameterCount() != 1
                        || method.getParameterTypes()[0] != String.class) {
                    continue;
                }
                Class<?> actual = method.getReturnType();
                if (returnType != null && returnType.isAssignableFrom(actual)) {
                    return method;
                }
                if (exactReturnType != null && actual == exactReturnType) {
                    return method;
                }
            }
        }
        return null;
    }
}
