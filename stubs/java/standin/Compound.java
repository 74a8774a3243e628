package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the game's NBT compound, shared by both of its namings (Fabric's class_2487 and
 * Forge's CompoundTag): string entries, written out as SNBT such as {@code {keyName:"QUICKCHANGE03"}}.
 */
public class Compound {
    private final Map<String, String> entries = new LinkedHashMap<>();

    protected void putString(String key, String value) {
        entries.put(key, value);
    }

    @Override
    public String toString() {
        return entries.entrySet().stream()
                .map(entry -> entry.getKey() + ":\"" + entry.getValue().replace("\"", "\\\"") + "\"")
                .collect(Collectors.joining(",", "{", "}"));
    }
}
