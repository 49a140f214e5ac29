package lksd.BART;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//
// A version (a translation or a book) as one pane of the app shows it: its flags, book,
// chapter and verse tables, its open files, and the word and verse caches. The version is
// named by the field version; setVersion opens it from the storage folder that holds
// <V>Version.txt. Every file of a version sits in that one folder.
//
public class Version {
	public String version = "";			// 3-character version code, e.g. KJV
	public MainView mainView;				// The pane showing this version
	public File versionRoot;				// Folder holding the version's files

	// Flags from the key=value lines after line 1 of <V>Version.txt
	public boolean bNewVerseFormat;			// NewVerseFormat: 12-byte verse records (else 8)
	public boolean bNewHeadingFormat;		// NewHeadingFormat
	public boolean bLongWordIndexes;		// LongWordIndexes: 3-byte word and gloss indexes (else 2)
	public boolean bHasGloss;				// HasGloss: WordInx carries a gloss index
	public boolean bDisplayGlyphs;			// DisplayGlyphs: words are glyph runs of fontFileName
	public boolean bRTL;					// RTL: right-to-left text
	public boolean bBook;					// Book: a single book rather than a Bible
	public boolean bNoRefs;					// NoRefs: no references in the title bar
	public boolean bHasOtherLangGloss;		// HasOtherLangGloss: <V>Glos<Lang> files exist
	public String fontFileName = "";		// FontFileName: font in root, "" for the default font
	public String interfaceFontFileName = "";	// InterfaceFontFileName: font in root for menus
	public File interfaceFont;				// root/interfaceFontFileName, or null
	// Flags from the files present
	public boolean bHasStrongs;				// <V>Strongs and <V>StrongsOfst exist
	public boolean bHasBDB;					// <V>BDB and <V>BDBOfst exist
	public boolean bFullParsing;			// GNT and HEB glosses carry translit, Strong's, parse and root
	public boolean bVersionHasAudio;
	public boolean bHasSplashScreen;		// <V>Splash.html, the version's about page (an HTML page), exists
	public boolean altUrduAudioDontDownload;
	public Glossary glossary;
	public String glosLang = "English";	// Gloss language; other than English uses <V>Glos<Lang>
	String bookNames = "";					// BookNames flag, read into refBook

	// Book, chapter and verse tables, from the verse file
	public String[] book;					// Book codes; Verse.bk is 1-based into it. One entry (the version code) in a book
	public int nbrBooks;
	public int nbrVerses;					// Number of records in the verse file
	public int[] chapToVerse;				// First verse of each chapter, then the number of verses
	public int[] bookToChap;				// First chapter of each book (an empty book has its successor's), then the number of chapters
	public Map<String,Integer> bookNameMap = new HashMap<String,Integer>();	// Book name or code, lower case, to book number
	public Map<String,Integer> bookToInx = new HashMap<String,Integer>();	// Book code to book number
	public Map<String,Reference> refBook = new HashMap<String,Reference>();	// Upper-case book code to the book's name in this version

	// Open files (null when missing)
	public RandomAccessFile verseFile;		// <V>Verse; null means no text is loaded
	public RandomAccessFile wordPtrFile;	// <V>WordInx
	public RandomAccessFile wordOfstFile;	// <V>WordOfst
	public RandomAccessFile wordFile;		// <V>Word
	public RandomAccessFile glosFile;		// <V>Glos
	public RandomAccessFile glosOfstFile;	// <V>GlosOfst
	public RandomAccessFile glosOtherLangFile;		// <V>Glos<Lang>
	public RandomAccessFile glosOtherLangOfstFile;	// <V>Glos<Lang>Ofst
	public RandomAccessFile hdrFile;		// <V>Hdr
	public RandomAccessFile highlightFile;	// <V>Highlighter, in root or else the version folder
	public RandomAccessFile wordSpacingFile;	// <V>WordSpacing
	public RandomAccessFile wordToBaseFile;	// <V>WordToBase, opened by Word on first use
	public RandomAccessFile wordListFile;	// <V>WordList, opened by Word on first use
	public RandomAccessFile wordListOfstFile;	// <V>WordListOfst, opened by Word on first use

	// Caches (2048 words as Word.getWordFromCache expects, Verse.VERSE_CACHE_SIZE verses)
	public Word[] wordCache = new Word[2048];
	public int[] wordNbr = new int[2048];
	public int wordCacheHits;
	public int wordCacheMisses;
	Verse[] verseCache = new Verse[Verse.VERSE_CACHE_SIZE];
	int[] verseCacheNbr = new int[Verse.VERSE_CACHE_SIZE];

	// Reference "Bbb c:v" (the book may be a version code in book-type versions)
	static final Pattern refPattern = Pattern.compile("^(...) ([0-9]+):([0-9]+)(-[0-9]+)*$");

	public Version()
		{
		Arrays.fill(wordNbr, -1);
		Arrays.fill(verseCacheNbr, -1);
		}

//**f* Version/setVersion *****************************************************
//
//    NAME
//		setVersion
//
//	  FUNCTION
//		Opens the version named by the field version: reads its flags from <V>Version.txt,
//		builds the book, chapter and verse tables from <V>Verse, opens its files and sets the
//		fonts and text sizes of the pane. Returns false, with verseFile null, when the version
//		or its verse file cannot be found.
//
//****
//
	public boolean setVersion()
		{	// setVersion
		closeVersion();
		if (version == null || version.length() == 0 || BART.BARTActivity == null)
			return false;

		versionRoot = BART.BARTActivity.getVersionFolder(version + "Version.txt");
		if (versionRoot == null)
			{
			BART.debug(Version.class.getName() + " setVersion", "Cannot find " + version + "Version.txt", Level.WARNING);
			return false;
			}

		readFlags(new File(versionRoot, version + "Version.txt"));

		verseFile = BART.openRandom(versionRoot, version + "Verse", "r");
		if (verseFile == null || !readVerseTables())
			{
			closeVersion();
			return false;
			}

		wordPtrFile = BART.openRandom(versionRoot, version + "WordInx", "r");
		wordOfstFile = BART.openRandom(versionRoot, version + "WordOfst", "r");
		wordFile = BART.openRandom(versionRoot, version + "Word", "r");
		hdrFile = BART.openRandom(versionRoot, version + "Hdr", "r");
		if (bHasGloss)
			{
			glosFile = BART.openRandom(versionRoot, version + "Glos", "r");
			glosOfstFile = BART.openRandom(versionRoot, version + "GlosOfst", "r");
			}
		if (bHasOtherLangGloss && !"English".equals(glosLang))
			{	// Word falls back to English when these are missing
			glosOtherLangFile = BART.openRandom(versionRoot, version + "Glos" + glosLang, "r");
			glosOtherLangOfstFile = BART.openRandom(versionRoot, version + "Glos" + glosLang + "Ofst", "r");
			}
		if (new File(versionRoot, version + "WordSpacing").exists())
			wordSpacingFile = BART.openRandom(versionRoot, version + "WordSpacing", "r");
		// Highlights are written by the user, so the file is opened for writing; root comes first
		File hl = new File(BART.root, version + "Highlighter");
		if (!hl.exists())
			hl = new File(versionRoot, version + "Highlighter");
		if (hl.exists())
			highlightFile = BART.openRandom(hl.getParentFile(), hl.getName(), "rw");

		bHasStrongs = new File(versionRoot, version + "Strongs").exists() && new File(versionRoot, version + "StrongsOfst").exists();
		bHasBDB = new File(versionRoot, version + "BDB").exists() && new File(versionRoot, version + "BDBOfst").exists();
		File glossaryFile = new File(versionRoot, version + "Glossary");
		glossary = new Glossary(glossaryFile);
		// The verse positions of its audio (Player says where the audio is)
		bVersionHasAudio = new File(BART.audioFileRoot, BART.getAudioPositionFileName(BART.getAudioVersion(version))).exists();
		// The version's about page, <V>Splash.html in its folder, which showSplashScreen shows
		bHasSplashScreen = new File(versionRoot, version + "Splash.html").exists();
		// Word reads the four interlinear fields for these two codes only
		bFullParsing = "GNT".equals(version) || "HEB".equals(version);

		if (mainView != null && mainView.textStyle != null)
			mainView.textStyle.setVersion(this);
		readBookNames();

		BART.debug(Version.class.getName() + " setVersion", "Opened " + version + " from " + versionRoot + ": " + nbrVerses + " verses, " + (chapToVerse.length-1) + " chapters", Level.INFO);
		return true;
		}	// setVersion


	// Reads the key=value lines after line 1 of <V>Version.txt; a missing key is false or ""
	void readFlags(File f)
		{
		Map<String,String> flags = new HashMap<String,String>();
		try
			{
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
			try
				{
				br.readLine();
				String line;
				while ((line = br.readLine()) != null)
					{
					int eq = line.indexOf('=');
					if (eq > 0)
						flags.put(line.substring(0, eq).trim(), line.substring(eq+1).trim());
					}
				}
			finally
				{
				br.close();
				}
			}
		catch (IOException e)
			{
			BART.debug(Version.class.getName() + " readFlags", "IOException: " + e.getMessage(), Level.WARNING);
			}

		bNewVerseFormat = "true".equals(flags.get("NewVerseFormat"));
		bNewHeadingFormat = "true".equals(flags.get("NewHeadingFormat"));
		bLongWordIndexes = "true".equals(flags.get("LongWordIndexes"));
		bHasGloss = "true".equals(flags.get("HasGloss"));
		bDisplayGlyphs = "true".equals(flags.get("DisplayGlyphs"));
		bRTL = "true".equals(flags.get("RTL"));
		bBook = "true".equals(flags.get("Book"));
		bNoRefs = "true".equals(flags.get("NoRefs"));
		bHasOtherLangGloss = "true".equals(flags.get("HasOtherLangGloss"));
		fontFileName = flags.containsKey("FontFileName") ? flags.get("FontFileName") : "";
		interfaceFontFileName = flags.containsKey("InterfaceFontFileName") ? flags.get("InterfaceFontFileName") : "";
		interfaceFont = interfaceFontFileName.length() > 0 ? new File(BART.root, interfaceFontFileName) : null;
		glosLang = bHasOtherLangGloss ? BART.currentHebrewGlossLanguage : "English";

		book = bBook ? new String[] {version} : BARTData.bookAbbreviations.clone();
		nbrBooks = book.length;

		bookNames = flags.containsKey("BookNames") ? flags.get("BookNames") : "";
		}


	// BookNames=Gen:57,Mat:58 gives each book's name in this version as a word-form index
	void readBookNames()
		{
		for (String item : bookNames.split(","))
			{
			String[] kv = item.split(":");
			if (kv.length == 2 && kv[1].trim().matches("[0-9]+"))
				refBook.put(kv[0].trim().toUpperCase(), new Reference(this, Integer.parseInt(kv[1].trim())));
			}
		}


	// Builds nbrVerses, chapToVerse and bookToChap from the verse file
	boolean readVerseTables()
		{
		try
			{
			int recSize = bNewVerseFormat ? 12 : 8;
			byte[] data = new byte[(int) verseFile.length()];
			verseFile.seek(0);
			verseFile.readFully(data);
			nbrVerses = (data.length - 4) / recSize;

			List<Integer> chapStarts = new ArrayList<Integer>();
			int[] firstChapOfBook = new int[nbrBooks];
			Arrays.fill(firstChapOfBook, -1);
			int lastBk = -1, lastCh = -1;
			for (int i = 0; i < nbrVerses; i++)
				{
				int p = i * recSize + 4;
				int bk, ch;
				if (bNewVerseFormat)
					{
					bk = ((data[p] & 0xff) << 8) | (data[p+1] & 0xff);
					ch = ((data[p+2] & 0xff) << 8) | (data[p+3] & 0xff);
					}
				else
					{
					bk = data[p] & 0xff;
					ch = data[p+1] & 0xff;
					}
				if (bk != lastBk || ch != lastCh)
					{
					if (bk >= 1 && bk <= nbrBooks && firstChapOfBook[bk-1] < 0)
						firstChapOfBook[bk-1] = chapStarts.size();
					chapStarts.add(i);
					lastBk = bk;
					lastCh = ch;
					}
				}

			chapToVerse = new int[chapStarts.size() + 1];
			for (int c = 0; c < chapStarts.size(); c++)
				chapToVerse[c] = chapStarts.get(c);
			chapToVerse[chapStarts.size()] = nbrVerses;

			// An empty book starts where the next book starts, so it has no chapters
			bookToChap = new int[nbrBooks + 1];
			bookToChap[nbrBooks] = chapStarts.size();
			for (int b = nbrBooks - 1; b >= 0; b--)
				bookToChap[b] = firstChapOfBook[b] >= 0 ? firstChapOfBook[b] : bookToChap[b+1];
			return nbrVerses > 0;
			}
		catch (IOException e)
			{
			BART.debug(Version.class.getName() + " readVerseTables", "IOException: " + e.getMessage(), Level.SEVERE);
			return false;
			}
		}


//**f* Version/closeVersion *****************************************************
//
//    NAME
//		closeVersion
//
//	  FUNCTION
//		Closes the version's files and empties its tables and caches. verseFile is null after.
//
//****
//
	public void closeVersion()
		{
		RandomAccessFile[] files = {verseFile, wordPtrFile, wordOfstFile, wordFile, glosFile, glosOfstFile,
				glosOtherLangFile, glosOtherLangOfstFile, hdrFile, highlightFile, wordSpacingFile,
				wordToBaseFile, wordListFile, wordListOfstFile};
		for (RandomAccessFile f : files)
			{
			try
				{
				if (f != null) f.close();
				}
			catch (IOException e)
				{
				BART.debug(Version.class.getName() + " closeVersion", "IOException: " + e.getMessage(), Level.WARNING);
				}
			}
		verseFile = wordPtrFile = wordOfstFile = wordFile = glosFile = glosOfstFile = null;
		glosOtherLangFile = glosOtherLangOfstFile = hdrFile = highlightFile = wordSpacingFile = null;
		wordToBaseFile = wordListFile = wordListOfstFile = null;
		nbrVerses = 0;
		chapToVerse = null;
		bookToChap = null;
		bookNameMap.clear();
		bookToInx.clear();
		refBook.clear();
		glossary = new Glossary(new File(""));	// empty until setVersion reads the version's
		flushWordCache();
		Verse.flushVerseCache(this);
		}


	public void flushWordCache()
		{
		Word.flushWordCache(this);
		}

	public void flushVerseCache()
		{
		Verse.flushVerseCache(this);
		}

	public Word getWordFromCache(int wordNbr, int verseNbr)
		{
		return Word.getWordFromCache(this, wordNbr, verseNbr);
		}

	public String getFullWord(Word word)
		{
		return Word.getFullWord(this, word);
		}

	// The argument is a word-form index (Word.wordInx)
	public String getStrippedWord(int wordInx)
		{
		return Word.getStrippedWord(this, wordInx);
		}

	public int getStrippedWordInx(int wordInx)
		{
		return Word.getStrippedWordInx(this, wordInx);
		}


	// Chapter index (into chapToVerse) of the chapter holding verse absVerse
	public int absVerseToAbsChap(int absVerse)
		{
		if (chapToVerse == null || chapToVerse.length < 2)
			return 0;
		int lo = 0, hi = chapToVerse.length - 2;
		while (lo < hi)
			{	// Last chapter whose first verse is at or before absVerse
			int mid = (lo + hi + 1) / 2;
			if (chapToVerse[mid] <= absVerse)
				lo = mid;
			else
				hi = mid - 1;
			}
		return lo;
		}


	// Book number (1-based, as Verse.bk) of a book code, or -1. A book-type version's only book is its code.
	public int getBookNbr(String bookStr)
		{
		if (book == null || bookStr == null)
			return -1;
		for (int i = 0; i < book.length; i++)
			if (book[i].equalsIgnoreCase(bookStr))
				return i + 1;
		return -1;
		}


	// Fills bookToInx (book code to book number) and bookNameMap (lower-case code and this
	// version's book names to book number), which reference headings are looked up in
	public void initBookNameMap()
		{
		if (book == null)
			return;
		for (int i = 0; i < book.length; i++)
			{
			bookToInx.put(book[i], i + 1);
			bookNameMap.put(book[i].toLowerCase(), i + 1);
			Reference name = refBook.get(book[i].toUpperCase());
			if (name != null && name.word != null && name.word.length() > 0)
				bookNameMap.put(name.word.toLowerCase(), i + 1);
			}
		}


	// The pane's current reference, "Bbb c:v"
	public String getCurrentRef()
		{
		return mainView.curBookStr + " " + mainView.curChap + ":" + mainView.curVerse;
		}


	// Verse index of the pane's current reference
	public int getVerseFromRef()
		{
		return getVerseFromRef(getCurrentRef());
		}


//**f* Version/getVerseFromRef *****************************************************
//
//    NAME
//		getVerseFromRef
//
//	  FUNCTION
//		Returns the verse index of a reference "Bbb c:v" (a book-type version's code counts as
//		its book), or -1 when the book or chapter is not in this version. A verse number
//		that is not in the chapter gives the nearest verse before it, or the chapter's first.
//
//****
//
	public int getVerseFromRef(String ref)
		{
		if (ref == null || chapToVerse == null)
			return -1;
		Matcher m = refPattern.matcher(ref.trim());
		if (!m.find())
			return -1;
		int bk = bBook ? (m.group(1).equalsIgnoreCase(version) ? 1 : -1) : getBookNbr(m.group(1));
		if (bk < 1)
			return -1;
		int ch = Integer.parseInt(m.group(2));
		int vs = Integer.parseInt(m.group(3));

		for (int c = bookToChap[bk-1]; c < bookToChap[bk]; c++)
			{
			Verse first = Verse.getVerseFromCache(this, chapToVerse[c]);
			if (first.ch != ch)
				continue;
			int found = chapToVerse[c];
			for (int i = chapToVerse[c]; i < chapToVerse[c+1]; i++)
				{
				Verse v = Verse.getVerseFromCache(this, i);
				if (v.vs == vs)
					return i;
				if (v.vs < vs)
					found = i;
				}
			return found;
			}
		return -1;
		}


	// Reference "Bbb c:v" of a verse index
	public String getRefFromVerse(int verseNbr)
		{
		Verse v = Verse.getVerseFromCache(this, verseNbr);
		String bookStr = bBook ? version : (book != null && v.bk >= 1 && v.bk <= book.length ? book[v.bk-1] : "");
		return bookStr + " " + v.ch + ":" + v.vs;
		}


	// Shows the version's about page, <V>Splash.html, in a dialog (HelpView.showPage)
	public void showSplashScreen() {
		try {
			HelpView.showPage(versionRoot, new String(java.nio.file.Files.readAllBytes(new File(versionRoot, version + "Splash.html").toPath()), "UTF-8"));
		} catch (IOException e) {
			BART.msg("Unable to read " + version + "Splash.html");
		}
	}
}
