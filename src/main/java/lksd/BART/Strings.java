package lksd.BART;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Texts of the app, read from a "key=value" file in the assets. Arguments are put in place of
 * %1$s, %2$s, ... A key that is missing gives "".
 */
public class Strings {
    static Map<String, String> strings = new HashMap<>();

    public static void readStrings(BART activity, String fileName) {
        strings.clear();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(activity.getAssets().open(fileName), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0) continue;
                strings.put(line.substring(0, eq).trim(), line.substring(eq + 1).replace("\\n", "\n"));
            }
        } catch (IOException e) {
            BART.debug("Strings readStrings", "Can't read " + fileName + ": " + e, Level.WARNING);
        }
    }

    public static String getString(String key, String... args) {
        String value = strings.get(key);
        if (value == null) return "";
        for (int i = 0; i < args.length; i++)
            value = value.replace("%" + (i + 1) + "$s", String.valueOf(args[i]));
        return value;
    }
}
