// Stand-in for LazyLib's JSON helpers: JSON objects saved as files in the common data folder.
package org.lazywizard.lazylib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

public class JSONUtils {
    /** Where common data files go; the launcher and the tests choose it. */
    private static Path commonFolder = Path.of("saves", "common");

    public static void setCommonFolder(Path folder) {
        commonFolder = folder;
    }

    /** A JSON object read from, and saved to, one file of the common data folder. */
    public static class CommonDataJSONObject extends JSONObject {
        private final Path file;

        /** Reads the file if it exists, else starts empty. */
        public CommonDataJSONObject(String filename) throws IOException {
            file = commonFolder.resolve(filename);
            if (Files.isRegularFile(file)) {
                JSONObject saved = new JSONObject(Files.readString(file, StandardCharsets.UTF_8));
                for (String key : saved.keySet()) {
                    put(key, saved.get(key));
                }
            }
        }

        public void save() throws IOException {
            Files.createDirectories(file.getParent());
            Files.writeString(file, toString(2), StandardCharsets.UTF_8);
        }
    }
}
