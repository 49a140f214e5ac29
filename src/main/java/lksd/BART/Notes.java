package lksd.BART;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The user's notes, one per verse, keyed by reference as Version.getRefFromVerse gives it
 * ("Gen 1:1"). They are held in memory and kept in the file <appName>.notes in the root folder:
 * UTF-8 text, one note a line, the reference, a tab, then the note with each backslash written
 * as "\\" and each line break as "\n", so that a note of several lines stays on one line.
 */
public class Notes {
	private static final Map<String, String> notes = new LinkedHashMap<>();
	private static final Pattern refPattern = Pattern.compile("^(.+) ([0-9]+):([0-9]+)$");

	private static File notesFile(String suffix)
	{
		return new File(BART.root, BART.appName + ".notes" + suffix);
	}

	/**
	 * Reads the notes file, replacing the notes in memory. A missing file means no notes; a line
	 * without a tab is skipped.
	 */
	public static void ReadNotes()
	{
		notes.clear();
		File f = notesFile("");
		if (!f.exists())
			return;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				int tab = line.indexOf('\t');
				if (tab > 0)
					notes.put(line.substring(0, tab), unescape(line.substring(tab + 1)));
				else if (!line.isEmpty())
					BART.debug("Notes ReadNotes", "Skipped line without a reference: " + line, Level.WARNING);
			}
		}
		catch (IOException e)
		{
			BART.debug("Notes ReadNotes", "Cannot read " + f + ": " + e, Level.SEVERE);
		}
		BART.debug("Notes ReadNotes", notes.size() + " notes read", Level.INFO);
	}

	public static boolean hasNote(String ref)
	{
		return notes.containsKey(ref);
	}

	// The note of ref, or "" when it has none
	static String getNote(String ref)
	{
		String note = notes.get(ref);
		return note == null ? "" : note;
	}

	/**
	 * Sets the note of ref and writes the file; a blank note deletes it. Returns false, with the
	 * notes in memory unchanged, when the file cannot be written.
	 */
	static boolean setNote(String ref, String note)
	{
		String old = notes.get(ref);
		if (note.trim().isEmpty())
			notes.remove(ref);
		else
			notes.put(ref, note);
		if (WriteNotes())
			return true;
		if (old == null)
			notes.remove(ref);
		else
			notes.put(ref, old);
		return false;
	}

	/**
	 * Writes all notes to a new file that then replaces the old one, so a failed write leaves
	 * the old notes in place.
	 */
	private static boolean WriteNotes()
	{
		File fNew = notesFile(".new");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(fNew), StandardCharsets.UTF_8))
		{
			for (Map.Entry<String, String> e : notes.entrySet())
				w.write(e.getKey() + "\t" + escape(e.getValue()) + "\n");
		}
		catch (IOException e)
		{
			BART.debug("Notes WriteNotes", "Cannot write " + fNew + ": " + e, Level.SEVERE);
			fNew.delete();
			return false;
		}
		if (!fNew.renameTo(notesFile("")))
		{
			BART.debug("Notes WriteNotes", "Cannot rename " + fNew, Level.SEVERE);
			return false;
		}
		return true;
	}

	/**
	 * Adds the references of all notes to the verse list, in the order of the Bible's books,
	 * then chapter and verse. References of books BARTData does not know come last.
	 */
	public static void CreateList(ArrayList<String> verses)
	{
		ArrayList<String> refs = new ArrayList<>(notes.keySet());
		Collections.sort(refs, (ref1, ref2) -> Long.compare(sortKey(ref1), sortKey(ref2)));
		for (String ref : refs)
			if (!verses.contains(ref))
				verses.add(ref);
	}

	// Book, chapter and verse as one number; Long.MAX_VALUE for a reference that cannot be read
	private static long sortKey(String ref)
	{
		Matcher m = refPattern.matcher(ref);
		if (!m.find())
			return Long.MAX_VALUE;
		int book = BARTData.getAbsBookNameInx(m.group(1));
		if (book < 0)
			book = 999;
		return (book * 1000000L + Long.parseLong(m.group(2))) * 1000000L + Long.parseLong(m.group(3));
	}

	private static String escape(String s)
	{
		return s.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n");
	}

	private static String unescape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				c = s.charAt(++i);
				sb.append(c == 'n' ? '\n' : c);
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
