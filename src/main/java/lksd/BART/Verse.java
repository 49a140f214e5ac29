package lksd.BART;

import java.io.IOException;
import java.util.logging.Level;

//
// One record of the verse file <V>Verse: its book, chapter and verse, and the word numbers it
// spans. Records are read on demand and kept in the version's verse cache, so the layout state
// that MainView stores on them (startX, calculatedWordPositions) survives until the cache is
// flushed.
//
public class Verse {
	public int bk;							// Book number, 1-based into version.book[]
	public int ch;							// Chapter
	public int vs;							// Verse
	/**
	 * 0 for a single verse. In a combined verse a-b the entries a..b-1 cover vs..vs+range (range
	 * > 0) and hold no words; the entry b holds the words and has range a-b (negative).
	 */
	public int range;
	public int firstWd;						// First word number of the verse
	public int lastWd;						// Word number after the last word of the verse (exclusive)
	public boolean firstInBook;				// First verse of its book
	public boolean firstInChap;				// First verse of its chapter
	public short startX;					// x where the verse's first word starts (set by the layout)
	public boolean calculatedWordPositions;	// The word positions of this verse are laid out

	// The verse cache is direct-mapped like the word cache: verse 1500 and verse 476 share slot 476.
	static final int VERSE_CACHE_SIZE = 1024;

//**f* Verse/getVerseFromCache *****************************************************
//
//    NAME
//		getVerseFromCache
//
//	  FUNCTION
//		Returns verse verseNbr (an index into the verse file) from the verse cache, reading it from
//		the verse file when it is not there. An index before the first or after the last verse
//		gives the first or last verse.
//
//****
//
	public static Verse getVerseFromCache(Version inVersion, int verseNbr)
		{	// getVerseFromCache
		if (verseNbr >= inVersion.nbrVerses) verseNbr = inVersion.nbrVerses-1;
		if (verseNbr < 0) verseNbr = 0;

		int slot = verseNbr % VERSE_CACHE_SIZE;
		if (inVersion.verseCacheNbr[slot] == verseNbr && inVersion.verseCache[slot] != null)
			return inVersion.verseCache[slot];

		Verse v = new Verse();
		// Record i starts at i*S with the s32 first word, then book, chapter, verse and range
		// (bytes in the old format, shorts in the new), then the s32 end word, which is also the
		// first word of the next record.
		int recSize = inVersion.bNewVerseFormat ? 12 : 8;
		try
			{
			if (inVersion.verseFile == null)
				throw new IOException("no verse file");
			inVersion.verseFile.seek((long) verseNbr * recSize);
			v.firstWd = inVersion.verseFile.readInt();
			if (inVersion.bNewVerseFormat)
				{
				v.bk = inVersion.verseFile.readUnsignedShort();
				v.ch = inVersion.verseFile.readUnsignedShort();
				v.vs = inVersion.verseFile.readUnsignedShort();
				v.range = inVersion.verseFile.readShort();
				}
			else
				{
				v.bk = inVersion.verseFile.readUnsignedByte();
				v.ch = inVersion.verseFile.readUnsignedByte();
				v.vs = inVersion.verseFile.readUnsignedByte();
				v.range = inVersion.verseFile.readByte();
				}
			v.lastWd = inVersion.verseFile.readInt();

			int chap = inVersion.absVerseToAbsChap(verseNbr);
			v.firstInChap = inVersion.chapToVerse[chap] == verseNbr;
			v.firstInBook = v.bk >= 1 && v.bk <= inVersion.nbrBooks
					&& inVersion.chapToVerse[inVersion.bookToChap[v.bk-1]] == verseNbr;
			}
		catch (IOException e)
			{	// An unreadable verse is returned empty in the first book so callers can go on
			BART.debug("Verse getVerseFromCache", "IOException: reading verse " + verseNbr + " of " + inVersion.version + " " + e.getMessage(), Level.WARNING);
			v.bk = 1;
			v.ch = 1;
			v.vs = 1;
			}

		inVersion.verseCacheNbr[slot] = verseNbr;
		inVersion.verseCache[slot] = v;
		return v;
		}	// getVerseFromCache


//**f* Verse/flushVerseCache *****************************************************
//
//    NAME
//		flushVerseCache
//
//	  FUNCTION
//		Empties the verse cache, so the next lookups read the verse file again (and the layout
//		of every verse is recalculated).
//
//****
//
	public static void flushVerseCache(Version inVersion)
		{
		BART.debug("Flushing verse cache");
		for (int i = 0; i < VERSE_CACHE_SIZE; ++i)
			{
			inVersion.verseCacheNbr[i] = -1;
			inVersion.verseCache[i] = null;
			}
		}
}
