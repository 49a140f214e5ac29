package lksd.BART;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * The glossary of a version: <V>Glossary in the version folder (Version creates one for every
 * version; it is empty when the file is not there). The file holds the entries one after another,
 * each:
 *   writeUTF(name)   the entry's name (as DataOutputStream writes it: u16 byte count, then UTF-8)
 *   u16 count
 *   count x u16      word-form indexes into the version's word table (<V>WordOfst, <V>Word), read
 *                    as HeadingWord reads heading words; in order they are the entry's text.
 * Two values are marks, not words (GestureListener, action 11): 0xFFFC tells that a "see"
 * reference follows, and 0xFFFB, the word for "see", then the words up to the entry's end name
 * the entry that is shown instead.
 */
public class Glossary {
    private final Map<String, ArrayList<Integer>> entries = new LinkedHashMap<>();

    public Glossary(File file) {
        if (!file.exists()) return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            while (in.available() > 0) {
                String name = in.readUTF();
                int count = in.readUnsignedShort();
                ArrayList<Integer> words = new ArrayList<>(count);
                for (int i = 0; i < count; i++)
                    words.add(in.readUnsignedShort());
                entries.put(name, words);
            }
        } catch (IOException e) {
            BART.debug(Glossary.class.getName(), "Cannot read " + file + ": " + e, Level.WARNING);
        }
    }

    // The word-form indexes of the entry, null when there is none
    public ArrayList<Integer> entry(String name) {
        return entries.get(name);
    }

    public boolean exists(String name) {
        return entries.containsKey(name);
    }

    // The entries, in the file's order, whose names begin with the text or that the text begins
    // with, ignoring case; the empty text gives them all
    public ArrayList<String> getFuzzyEntries(String text) {
        String t = text.toLowerCase();
        ArrayList<String> near = new ArrayList<>();
        for (String name : entries.keySet()) {
            String n = name.toLowerCase();
            if (n.startsWith(t) || t.startsWith(n))
                near.add(name);
        }
        return near;
    }

    public boolean hasGlossary() {
        return !entries.isEmpty();
    }
}
