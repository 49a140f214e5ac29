package stubs;

import lksd.BART.BARTData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;

/**
 * Stand-in for the publisher's side: builds the sample versions, as a user of the app would
 * download them, from the plain-text sources in stubs/versions. It writes the binary layouts that
 * the app reads (Verse, WordInx, Word/WordOfst, Glos/GlosOfst, Hdr,
 * WordToBase/WordList/WordListOfst, Conc/ConcOfst, Strongs/BDB/Defn) into one flat version folder.
 *
 * Source <V>.txt: the lines before the first "\" line are <V>Version.txt (line 1, then key=value
 * flags; "BookNames=Gen:name,..." gives the version's book names, written as word-form indexes).
 * Then, one marker per line:
 *   \id Gen        book (Bible versions; a Book=true version has one book)
 *   \c 1           chapter
 *   \v 1 text      verse; "\v 2-3 text" is a combined verse range
 *   \s2 words      heading of title type 2 on the next word (15 = cross reference, 18.. intro)
 *   \p  or \p34    format of the next word (1 = paragraph start, 34 = chapter title in a book)
 *   word \f Or, heavens\f*   footnote (title type 16) on the word before it
 *   word|gloss|translit|strongs|parse|root   one interlinear word on its own line
 * Lines starting with # are comments. Dictionary sources <V>Strongs.txt, <V>BDB.txt and
 * <V>Defn.txt hold entries "\n <number>" followed by the entry's lines; a glossary source
 * <V>Glossary.txt holds entries "\g <name>" followed by the entry's text (the file: lksd.BART.Glossary).
 */
public class SampleVersions {
    public static final String[] CODES = {"KJV", "WEB", "GNT", "HEB", "IMI", "VUL"};
    static final String[] DICTIONARIES = {"Strongs", "BDB", "Defn"};
    // the line of text of the about page (<V>Splash.html) of the versions that have one
    static final Map<String, String> ABOUT = Map.of(
            "KJV", "The Authorized Version of 1611, in the public domain.",
            "IMI", "Thomas a Kempis, Book 1, chapters 1-2, in a public-domain English translation.");

    // writes the named versions (all when none is named) into folder
    public static void write(File folder, String... codes) {
        if (codes.length == 0) codes = CODES;
        folder.mkdirs();
        try {
            for (String code : codes) {
                new Builder(code, sources()).write(folder);
                if (code.equals("KJV")) writeAudio(new Builder(code, sources()), folder, 2);
                for (String dict : DICTIONARIES) {
                    File src = new File(sources(), code + dict + ".txt");
                    if (src.exists()) writeDictionary(src, folder, code + dict);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot write sample versions: " + e, e);
        }
    }

    // <folder> [codes...]
    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: SampleVersions <folder> [codes...]   (codes: " + String.join(",", CODES) + ")");
            System.exit(2);
        }
        write(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Wrote sample versions to " + new File(args[0]).getAbsolutePath());
    }

    // stubs/versions, found upwards from this class's location (Maven runs from the project folder)
    static File sources() {
        try {
            File f = new File(SampleVersions.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; f != null; f = f.getParentFile())
                if (new File(f, "stubs/versions").isDirectory()) return new File(f, "stubs/versions");
        } catch (Exception e) {
            // fall back to the working folder
        }
        return new File("stubs/versions");
    }

    // Ofst: s32 absolute offsets, entry n-1 = start of number n, entry n = its end; each entry a zlib stream
    static void writeDictionary(File src, File folder, String name) throws IOException {
        TreeMap<Integer, String> entries = new TreeMap<>();
        Integer nbr = null;
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(src.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#")) continue;
            if (line.startsWith("\\n ")) {
                if (nbr != null) entries.put(nbr, text.toString().trim());
                nbr = Integer.parseInt(line.substring(3).trim());
                text.setLength(0);
            } else if (nbr != null)
                text.append(line).append('\n');
        }
        if (nbr != null) entries.put(nbr, text.toString().trim());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream ofstBytes = new ByteArrayOutputStream();
        DataOutputStream ofst = new DataOutputStream(ofstBytes);
        ofst.writeInt(0);
        for (int n = 1; n <= entries.lastKey(); n++) {
            if (entries.containsKey(n)) data.write(zlib(entries.get(n).getBytes(StandardCharsets.UTF_8)));
            ofst.writeInt(data.size());
        }
        save(new File(folder, name), data.toByteArray());
        save(new File(folder, name + "Ofst"), ofstBytes.toByteArray());
    }

    static byte[] zlib(byte[] in) {
        Deflater d = new Deflater();
        d.setInput(in);
        d.finish();
        byte[] buf = new byte[in.length + 64];
        int n = d.deflate(buf);
        d.end();
        return Arrays.copyOf(buf, n);
    }

    static void save(File f, byte[] bytes) throws IOException {
        try (OutputStream os = new FileOutputStream(f)) {
            os.write(bytes);
        }
    }

    // Audio for the first chapters of Gen, laid out as lksd.BART.Player reads it: one file a
    // chapter, <V><book 01><chapter 001>.mp3, of silent MPEG-1 Layer III frames (44.1 kHz mono,
    // 32 kbit/s: 104 bytes, 1152 samples or 26.122 ms each), about one second a verse; and
    // <V>.versePosn.bin, one int a verse: the ms at which it starts in its file (-1: no audio).
    static void writeAudio(Builder version, File folder, int chapters) throws IOException {
        ByteArrayOutputStream posn = new ByteArrayOutputStream();
        Map<Integer, Integer> seconds = new TreeMap<>();
        for (Vs v : version.verses) {
            boolean audio = v.bk == 1 && v.ch <= chapters;
            // the entries of a combined verse start where its first verse does
            new DataOutputStream(posn).writeInt(audio ? (v.vs + Math.min(v.range, 0) - 1) * 1000 : -1);
            if (audio) seconds.merge(v.ch, v.vs, Math::max);
        }
        save(new File(folder, version.code + ".versePosn.bin"), posn.toByteArray());
        byte[] frame = new byte[104];
        frame[0] = (byte) 0xff;     // frame sync, MPEG-1, Layer III, no CRC
        frame[1] = (byte) 0xfb;
        frame[2] = 0x10;            // 32 kbit/s, 44.1 kHz, no padding
        frame[3] = (byte) 0xc4;     // mono, original; the side information and data left 0: silence
        for (Map.Entry<Integer, Integer> c : seconds.entrySet()) {
            ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
            for (int n = (int) Math.ceil(c.getValue() * 1000 / 26.122); n > 0; n--) mp3.write(frame);
            save(new File(folder, String.format("%s01%03d.mp3", version.code, c.getKey())), mp3.toByteArray());
        }
    }

    static class Heading {
        int type;
        List<String> words = new ArrayList<>();
    }

    static class Wd {
        String text;
        String[] fields;        // gloss, translit, strongs, parse, root (interlinear words)
        int format;
        List<Heading> headings = new ArrayList<>();
    }

    static class Vs {
        int bk, ch, vs, range;
        List<Wd> words = new ArrayList<>();
    }

    /** One version: parses its source and writes its files. */
    static class Builder {
        final String code;
        final List<String> versionLines = new ArrayList<>();
        final Map<String, String> flags = new LinkedHashMap<>();
        final List<Vs> verses = new ArrayList<>();

        Builder(String code, File sources) throws IOException {
            this.code = code;
            File src = new File(sources, code + ".txt");
            if (!src.exists()) throw new IOException("No source " + src);
            parse(Files.readAllLines(src.toPath(), StandardCharsets.UTF_8));
        }

        boolean flag(String key) {
            return "true".equals(flags.get(key));
        }

        void parse(List<String> lines) {
            boolean body = false;
            int bk = 1, ch = 1;
            int format = 0;
            List<Heading> pending = new ArrayList<>();
            Vs cur = null;
            for (String line : lines) {
                if (line.startsWith("#")) continue;
                if (!body && !line.startsWith("\\")) {
                    if (line.trim().isEmpty()) continue;
                    versionLines.add(line);
                    int eq = line.indexOf('=');
                    if (versionLines.size() > 1 && eq > 0) flags.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    continue;
                }
                body = true;
                String t = line.trim();
                if (t.isEmpty()) continue;
                if (t.startsWith("\\id ")) {
                    bk = Arrays.asList(BARTData.bookAbbreviations).indexOf(t.substring(4).trim()) + 1;
                    if (bk == 0) throw new IllegalArgumentException(code + ": unknown book " + t);
                } else if (t.startsWith("\\c ")) {
                    ch = Integer.parseInt(t.substring(3).trim());
                } else if (t.startsWith("\\s")) {
                    int sp = t.indexOf(' ');
                    Heading h = new Heading();
                    h.type = Integer.parseInt(t.substring(2, sp));
                    h.words.addAll(Arrays.asList(t.substring(sp + 1).trim().split("\\s+")));
                    pending.add(h);
                } else if (t.startsWith("\\p")) {
                    format = t.length() > 2 ? Integer.parseInt(t.substring(2).trim()) : 1;
                } else if (t.startsWith("\\v ")) {
                    String rest = t.substring(3).trim();
                    int sp = rest.indexOf(' ');
                    String nbrs = sp < 0 ? rest : rest.substring(0, sp);
                    rest = sp < 0 ? "" : rest.substring(sp + 1);
                    int first = Integer.parseInt(nbrs.split("-")[0]);
                    int last = nbrs.contains("-") ? Integer.parseInt(nbrs.split("-")[1]) : first;
                    // A range a-b is one entry per verse: a..b-1 empty, with range = b-v (covers
                    // v..b), and b holding the words, with range a-b (negative: ends a range).
                    for (int v = first; v <= last; v++) {
                        cur = new Vs();
                        cur.bk = bk;
                        cur.ch = ch;
                        cur.vs = v;
                        cur.range = v < last ? last - v : first - last;
                        verses.add(cur);
                    }
                    format = addText(cur, rest, format, pending);
                } else if (t.startsWith("\\")) {
                    throw new IllegalArgumentException(code + ": unknown marker " + t);
                } else {
                    format = addText(cur, t, format, pending);
                }
            }
        }

        // adds the words of a text line; returns the format still pending for the next word
        int addText(Vs v, String text, int format, List<Heading> pending) {
            if (text.isEmpty()) return format;
            if (text.contains("|")) {
                String[] f = text.split("\\|", -1);
                Wd w = newWord(v, f[0].trim(), format, pending);
                w.fields = new String[5];
                for (int i = 0; i < 5; i++) w.fields[i] = i + 1 < f.length ? f[i + 1].trim() : "";
                return 0;
            }
            String[] tokens = text.split("\\s+");
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i].equals("\\f")) {
                    Heading note = new Heading();
                    note.type = 16;
                    for (i++; i < tokens.length; i++) {
                        boolean end = tokens[i].endsWith("\\f*");
                        String word = end ? tokens[i].substring(0, tokens[i].length() - 3) : tokens[i];
                        if (!word.isEmpty()) note.words.add(word);
                        if (end) break;
                    }
                    v.words.get(v.words.size() - 1).headings.add(note);
                } else {
                    newWord(v, tokens[i], format, pending);
                    format = 0;
                }
            }
            return format;
        }

        Wd newWord(Vs v, String text, int format, List<Heading> pending) {
            Wd w = new Wd();
            w.text = text;
            w.format = format;
            w.headings.addAll(pending);
            pending.clear();
            v.words.add(w);
            return w;
        }

        // base form for search and copy: letters and digits only, lower case
        static String base(String word) {
            return word.replaceAll("[^\\p{L}\\p{Nd}]", "").toLowerCase();
        }

        void write(File folder) throws IOException {
            boolean isHEB = code.equals("HEB"), isInter = isHEB || code.equals("GNT");
            boolean longInx = flag("LongWordIndexes"), hasGloss = flag("HasGloss");
            boolean newVerse = flag("NewVerseFormat"), newHdr = flag("NewHeadingFormat");

            // word forms: text words first, then heading words
            Map<String, Integer> forms = new LinkedHashMap<>();
            for (Vs v : verses) for (Wd w : v.words) forms.putIfAbsent(w.text, forms.size());
            for (Vs v : verses) for (Wd w : v.words) for (Heading h : w.headings) for (String s : h.words) forms.putIfAbsent(s, forms.size());
            // BookNames=Gen:name,... : the names become word forms, and the line gives their indexes
            List<String> lines = new ArrayList<>(versionLines);
            if (flags.containsKey("BookNames")) {
                StringBuilder names = new StringBuilder();
                for (String item : flags.get("BookNames").split(",")) {
                    String[] kv = item.split(":", 2);
                    forms.putIfAbsent(kv[1].trim(), forms.size());
                    names.append(names.length() > 0 ? "," : "").append(kv[0].trim()).append(':').append(forms.get(kv[1].trim()));
                }
                for (int i = 1; i < lines.size(); i++)
                    if (lines.get(i).startsWith("BookNames=")) lines.set(i, "BookNames=" + names);
            }
            // the words of the glossary's entries become word forms too
            Map<String, List<String>> glossary = readGlossary(new File(sources(), code + "Glossary.txt"));
            for (List<String> text : glossary.values()) for (String s : text) forms.putIfAbsent(s, forms.size());

            // Word/WordOfst; WordToBase/WordList/WordListOfst
            ByteArrayOutputStream wordBytes = new ByteArrayOutputStream(), wordOfst = new ByteArrayOutputStream();
            ByteArrayOutputStream toBase = new ByteArrayOutputStream(), list = new ByteArrayOutputStream(), listOfst = new ByteArrayOutputStream();
            Map<String, Integer> bases = new LinkedHashMap<>();
            for (String form : forms.keySet()) {
                new DataOutputStream(wordOfst).writeInt(wordBytes.size());
                new DataOutputStream(wordBytes).writeUTF(form);
                String b = base(form);
                if (!bases.containsKey(b)) {
                    bases.put(b, bases.size());
                    new DataOutputStream(listOfst).writeInt(list.size());
                    new DataOutputStream(list).writeUTF(b);
                }
                if (isHEB) new DataOutputStream(toBase).writeInt(bases.get(b));
                else new DataOutputStream(toBase).writeShort(bases.get(b));
            }

            // Glos/GlosOfst: one entry per distinct gloss (with the four interlinear fields for GNT and HEB)
            ByteArrayOutputStream glos = new ByteArrayOutputStream(), glosOfst = new ByteArrayOutputStream();
            Map<String, Integer> glosses = new LinkedHashMap<>();

            // Hdr: one list per word that has headings or footnotes
            ByteArrayOutputStream hdr = new ByteArrayOutputStream();
            int unit = newHdr ? (hasGloss ? 4 : 2) : (hasGloss && !isInter ? 4 : 2);

            ByteArrayOutputStream inx = new ByteArrayOutputStream(), verse = new ByteArrayOutputStream();
            DataOutputStream wi = new DataOutputStream(inx), vf = new DataOutputStream(verse);
            List<List<Integer>> conc = new ArrayList<>();
            for (int i = 0; i < bases.size(); i++) conc.add(new ArrayList<>());
            int wordNbr = 0;
            vf.writeInt(0);
            for (int vi = 0; vi < verses.size(); vi++) {
                Vs v = verses.get(vi);
                for (int k = 0; k < v.words.size(); k++) {
                    Wd w = v.words.get(k);
                    int form = forms.get(w.text);
                    conc.get(bases.get(base(w.text))).add((vi << 8) | k);
                    writeIndex(wi, form, longInx);
                    if (hasGloss) {
                        String[] f = w.fields != null ? w.fields : new String[] {"", "", "", "", ""};
                        String key = isInter ? String.join("|", f) : f[0];
                        Integer g = glosses.get(key);
                        if (g == null) {
                            g = glosses.size();
                            glosses.put(key, g);
                            DataOutputStream go = new DataOutputStream(glosOfst);
                            go.writeInt(glos.size());
                            go.writeShort(g);
                            DataOutputStream gd = new DataOutputStream(glos);
                            gd.writeUTF(f[0]);
                            if (isInter) for (int i = 1; i < 5; i++) gd.writeUTF(f[i]);
                        }
                        writeIndex(wi, g, longInx);
                    }
                    wi.writeByte(w.format);
                    int hdrInx = 0xFFFFFF;
                    if (!w.headings.isEmpty()) {
                        while (hdr.size() % unit != 0) hdr.write(0);
                        hdrInx = hdr.size() / unit;
                        hdr.write(newHdr ? newHeadingList(w.headings, forms, isHEB, hasGloss) : oldHeadingList(w.headings, forms, unit == 4));
                    }
                    wi.writeByte(hdrInx >> 16);
                    wi.writeShort(hdrInx & 0xFFFF);
                    wordNbr++;
                }
                if (newVerse) {
                    vf.writeShort(v.bk);
                    vf.writeShort(v.ch);
                    vf.writeShort(v.vs);
                    vf.writeShort(v.range);
                } else {
                    vf.writeByte(v.bk);
                    vf.writeByte(v.ch);
                    vf.writeByte(v.vs);
                    vf.writeByte(v.range);
                }
                vf.writeInt(wordNbr);
            }

            // Conc/ConcOfst: ConcOfst counts 4-byte entries, n+1 of them
            ByteArrayOutputStream concBytes = new ByteArrayOutputStream(), concOfst = new ByteArrayOutputStream();
            int hits = 0;
            for (List<Integer> c : conc) {
                new DataOutputStream(concOfst).writeInt(hits);
                for (int h : c) new DataOutputStream(concBytes).writeInt(h);
                hits += c.size();
            }
            new DataOutputStream(concOfst).writeInt(hits);

            save(new File(folder, code + "Version.txt"), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
            if (ABOUT.containsKey(code))     // a title, the version's name (line 1 after code, date, time, size) and a line
                save(new File(folder, code + "Splash.html"), ("<html><body><h2>About " + code + "</h2><p><b>" + versionLines.get(0).split(" ", 5)[4]
                        + "</b></p><p>" + ABOUT.get(code) + "</p></body></html>\n").getBytes(StandardCharsets.UTF_8));
            save(new File(folder, code + "Verse"), verse.toByteArray());
            save(new File(folder, code + "WordInx"), inx.toByteArray());
            save(new File(folder, code + "Word"), wordBytes.toByteArray());
            save(new File(folder, code + "WordOfst"), wordOfst.toByteArray());
            save(new File(folder, code + "Hdr"), hdr.toByteArray());
            save(new File(folder, code + "WordToBase"), toBase.toByteArray());
            save(new File(folder, code + "WordList"), list.toByteArray());
            save(new File(folder, code + "WordListOfst"), listOfst.toByteArray());
            save(new File(folder, code + "Conc"), concBytes.toByteArray());
            save(new File(folder, code + "ConcOfst"), concOfst.toByteArray());
            if (hasGloss) {
                save(new File(folder, code + "Glos"), glos.toByteArray());
                save(new File(folder, code + "GlosOfst"), glosOfst.toByteArray());
            }
            if (!glossary.isEmpty()) save(new File(folder, code + "Glossary"), glossaryBytes(glossary, forms));
        }

        // entry name to its text's words, in the source's order; none when there is no source
        static Map<String, List<String>> readGlossary(File src) throws IOException {
            Map<String, List<String>> glossary = new LinkedHashMap<>();
            List<String> text = null;
            for (String line : src.exists() ? Files.readAllLines(src.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
                if (line.startsWith("#")) continue;
                if (line.startsWith("\\g ")) glossary.put(line.substring(3).trim(), text = new ArrayList<>());
                else if (text != null && !line.trim().isEmpty()) text.addAll(Arrays.asList(line.trim().split("\\s+")));
            }
            return glossary;
        }

        // <V>Glossary: per entry writeUTF(name), u16 count, then the u16 word-form index of each word
        static byte[] glossaryBytes(Map<String, List<String>> glossary, Map<String, Integer> forms) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            for (Map.Entry<String, List<String>> e : glossary.entrySet()) {
                d.writeUTF(e.getKey());
                d.writeShort(e.getValue().size());
                for (String s : e.getValue()) d.writeShort(forms.get(s));
            }
            return b.toByteArray();
        }

        static void writeIndex(DataOutputStream out, int value, boolean long3) throws IOException {
            if (long3) out.writeByte(value >> 16);
            out.writeShort(value & 0xFFFF);
        }

        // new format: s16 count of heading words, s16 first title type, s16 flags (0), then the
        // word indexes (u24 for HEB) each with an s16 encoding when the version has a gloss; a
        // 0xFFFF divider and the next title type start the next heading (after a footnote the
        // divider is itself a heading word)
        static byte[] newHeadingList(List<Heading> headings, Map<String, Integer> forms, boolean isHEB, boolean hasGloss) throws IOException {
            List<Heading> ordered = headingsFirst(headings);
            int count = 0;
            for (int i = 0; i < ordered.size(); i++) {
                count += ordered.get(i).words.size();
                if (i > 0 && (ordered.get(i - 1).type == 16 || ordered.get(i - 1).type == 17)) count++;
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeShort(count);
            d.writeShort(ordered.get(0).type);
            d.writeShort(0);
            for (int i = 0; i < ordered.size(); i++) {
                if (i > 0) {
                    writeIndex(d, 0xFFFF, isHEB);
                    d.writeShort(ordered.get(i).type);
                }
                for (String s : ordered.get(i).words) {
                    writeIndex(d, forms.get(s), isHEB);
                    if (hasGloss) d.writeShort(0);
                }
            }
            return b.toByteArray();
        }

        // old format: count of slots (s16, or s32 with encodings), first title type, then u16
        // word indexes; 0xFFFF and the next title type start the next heading
        static byte[] oldHeadingList(List<Heading> headings, Map<String, Integer> forms, boolean encoding) throws IOException {
            List<Integer> slots = new ArrayList<>();
            List<Heading> ordered = headingsFirst(headings);
            for (int i = 0; i < ordered.size(); i++) {
                if (i > 0) slots.add(0xFFFF);
                slots.add(ordered.get(i).type);
                for (String s : ordered.get(i).words) slots.add(forms.get(s));
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            if (encoding) d.writeInt(slots.size());
            else d.writeShort(slots.size());
            for (int slot : slots) {
                d.writeShort(slot);
                if (encoding) d.writeShort(0);
            }
            return b.toByteArray();
        }

        // headings before the word come first, its footnotes last
        static List<Heading> headingsFirst(List<Heading> headings) {
            List<Heading> ordered = new ArrayList<>();
            for (Heading h : headings) if (h.type != 16 && h.type != 17) ordered.add(h);
            for (Heading h : headings) if (h.type == 16 || h.type == 17) ordered.add(h);
            return ordered;
        }
    }
}
