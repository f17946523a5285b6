/* Plain stand-in for the Forge MTG engine's FileSection: only the members this mod calls. */
package forge.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FileSection {
    private FileSection() {}

    /** Lines under each "[name]" header, by name in file order; blank lines and lines before the first header are dropped. */
    public static Map<String, List<String>> parseSections(List<String> lines) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        List<String> current = null;
        for (String raw : lines) {
            String line = raw.strip();
            if (line.startsWith("[") && line.endsWith("]")) {
                current = out.computeIfAbsent(line.substring(1, line.length() - 1).strip(), k -> new ArrayList<>());
            } else if (current != null && !line.isEmpty()) {
                current.add(line);
            }
        }
        return out;
    }
}
