// Stand-in for the Paper API's io.papermc.paper.registry.RegistryAccess, for the stand-in server in stubs/.
package io.papermc.paper.registry;

import java.util.ServiceLoader;

import org.bukkit.Keyed;
import org.bukkit.Registry;

/**
 * The server's registries. The server provides the implementation as a Java service: a
 * {@code META-INF/services/io.papermc.paper.registry.RegistryAccess} file naming its class.
 */
public interface RegistryAccess {

    static RegistryAccess registryAccess() {
        return ServiceLoader.load(RegistryAccess.class, RegistryAccess.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No RegistryAccess provided by the server"));
    }

    <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> registryKey);
}
