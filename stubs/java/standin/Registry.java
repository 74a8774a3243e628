package standin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the game's registry, shared by both of its namings (Fabric's class_2370 and
 * Forge's ForgeRegistry): it stores its entries by id, and an id can be registered only once.
 */
public class Registry<T> {
    private final Map<String, T> entries = new LinkedHashMap<>();

    protected void store(Object id, T entry) {
        if (entries.putIfAbsent(id.toString(), entry) != null) {
            throw new IllegalStateException("Already registered: " + id);
        }
    }
}
