/*
 * Keeps a registry of platform classes under lower-cased names and creates a fresh instance by
 * reflection on each lookup; a name must be registered before it can be created.
 */
package org.apache.ddlutils;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform classes by name; each call creates a new instance.
 */
public class PlatformFactory {

    private static final Map<String, Class<? extends Platform>> PLATFORMS = new HashMap<>();

    private PlatformFactory() {
    }

    public static synchronized void registerPlatform(String name, Class<? extends Platform> platformClass) {
        // Lower-casing here and in the lookup makes names case-insensitive; registering a name
        // again replaces the earlier class.
        PLATFORMS.put(name.toLowerCase(), platformClass);
    }

    public static synchronized Platform createNewPlatformInstance(String name) {
        Class<? extends Platform> platformClass = PLATFORMS.get(name.toLowerCase());
        if (platformClass == null) {
            throw new IllegalStateException(String.format(Messages.getString("PlatformNotRegistered"), name));
        }
        try {
            // The class needs a no-argument constructor; any reflection failure becomes an
            // IllegalStateException with the cause attached.
            return platformClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(String.format(Messages.getString("PlatformNotCreated"), name), e);
        }
    }
}
