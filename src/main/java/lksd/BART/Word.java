package lksd.BART;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

//
// Implements word storage and access
//
public class Word
	{
	String word;				// Actual word text
	/**
	 * Null when headings were not loaded or were discarded.
	 */
	HeadingWord[] hdrWords;		// Array of heading and footnote words
	String wordRoot;			// Word root
	String gloss;				// Word gloss / definition
	String strongs;				// Strongs' number
	String parse;				// Word parsing
	String translit;			// Word Transliteration
	int glossInx;				// Index into gloss file
	int wordInx;				// Index into word file
	int verse;						// Verse number in verseList
	int y;							// y-position for gloss / strongs / parse / morphology etc.
	int textColor	= 0xff000000;	// Color to paint the word
	char paintInx	= 0;			// Index to the paint that we determined to use
	int textBGColor	= 0x00000000;	// Color to paint the background rectangle
	short format;					// Format bits
	short x;								// x-position
	short glossWidth;			// Width in pixels of gloss
	short fullWidth;			// Width in pixels of gloss or word, depending upon which is wider
	short[] wordGlyph;			// Array of glyph indexes into font file for each dot or glyph of the word
	short[] wordGlyphX;			// Array of x points for drawing glyphs of word
	short[] wordGlyphY;			// Array of y points for drawing glyphs of word
	short wordWidth;			// Width in pixels of word
	short strongsWidth;			// Width in pixels of strong's number
	short parseWidth;			// Width in pixels of parse
	short translitWidth;		// Width in pixels of transliteration
	short wordRootWidth;		// Width in pixels of word root
	short phraseHead			= 0;		// Position of the word within its phrase
	byte highlight				= 0;		// 1 if highlighted, else 0
	byte nbrFootnotes			= 0;		// number of footnote words for this word
	byte advance				= 0;		// Horizontal advance value for this word
	boolean bold				= false;	// Bold the word
	boolean italics				= false;	// Render the word in italics
	boolean underline			= false;	// Underline the word
	boolean smallcaps			= false;	// Display the word SMALLCAPS
	Bitmap bitMap				= null;		// Image for the word
	/**
	 * LoadNewWord derives 2 and 3 from word indexes 0xFFFE and 0xFFFD, and 4 from 0xFFFC.
	 */
	public static char DUMMY_WORD		= 0x4;		// Dummy word mark
	public static char RTLM			= 0x2;		// Right-to-left mark
	public static char LTRM			= 0x3;		// Left-to-right mark
	/**
	 * Rebuilt by getFullWord on each call for the Noori and Lateef fonts.
	 */
	public static Map<Integer, String> punct;	// Glyph index to punctuation map
	char directionMark			= 0;		// Direction mark
	
//**f* Word/LoadNewWord *****************************************************
//
//    NAME
//		LoadNewWord
//
//	  FUNCTION
//		This method loads in the data for a new word into a pre-existing word object
//
//    INPUTS
//		inVersion		-- Version of the word
//		pWord			-- Word number
//		vn				-- Verse number of the word
//		pLoadHeadings	-- Whether to load the heading/footnote words
//
//    NOTES
//		Used to read words indices from file wordPtrs and words from file words
//
//****
//
	public void LoadNewWord(Version inVersion, int pWord, int vn, boolean pLoadHeadings)
		{	// Word(word)
		boolean isGNT;
		boolean isHEB = "HEB".equals(inVersion.version);
		// Every field is reset here because getWordFromCache reloads an existing object. Anything
		// not set keeps the previous word's value.
		x = 0;
		verse = vn; 						// Set the verse number for the word
		highlight = 0; 						// Set not highlighted
		nbrFootnotes = 0; 					// No heading words yet
		directionMark = 0; 					// Set default of no direction mark
		advance = 0; 						// Default advance value for word
		bold = false;
		italics = false;
		underline = false;					// Set default of no underline
		smallcaps = false; 					// Set default of regular case
		textColor = 0xff000000; 			// Default to black
		textBGColor = 0x0; 					// Default of no background rectangle
		paintInx = 0;
		
		
		try
			{	//
			int hdrWordLen = 0;
			int hdrInxLen = 0;
	
			isGNT = "GNT".equals(inVersion.version);
			// Each wordPtrs record holds the word index (3 bytes with long indexes, else 2), then
			// the gloss index (same size, present only when the version has a gloss), then one
			// format byte and a 3-byte heading index, hence the trailing 4. For example, long
			// indexes with a gloss give 3+3+4 = 10 bytes, so word 7 starts at byte 70.
			inVersion.wordPtrFile.seek(pWord * ((inVersion.bLongWordIndexes==true?3:2) + (inVersion.bHasGloss==true?(inVersion.bLongWordIndexes==true?3:2):0) + 4));
			
			if (inVersion.bLongWordIndexes)
				wordInx = (inVersion.wordPtrFile.readUnsignedByte() << 16) + inVersion.wordPtrFile.readUnsignedShort();
			else
				wordInx = inVersion.wordPtrFile.readUnsignedShort();
		
			// Read the gloss index and if we have a gloss, read it from the gloss database
			gloss = "";
			// These are cleared before the gloss branch because cached Word objects are reloaded
			// in place. Without this, a word with no gloss would show the previous word's data.
			fullWidth = glossWidth = 0;
			translit = strongs = parse = wordRoot = "";
			translitWidth = strongsWidth = parseWidth = wordRootWidth = 0;
			if (inVersion.bHasGloss)
				{	// Read the Gloss Index
				if (inVersion.bLongWordIndexes)
					glossInx = (inVersion.wordPtrFile.readUnsignedByte() << 16) + inVersion.wordPtrFile.readUnsignedShort();
				else
					glossInx = inVersion.wordPtrFile.readShort();
				
				// If there is a gloss, read in the actual gloss (indexes from -34 to -1 mean no gloss)
				if (glossInx >= 0 || glossInx <= -35)
					{	// Seek to appropriate entry in glosOfsts
					// For example, -100 masks to 65436. Long indexes are built from unsigned bytes
					// and are never negative.
					if (glossInx < 0) glossInx &= 0xFFFF; 		// Gloss indexes of 32768 and above are greater than Short.MAX_VALUE, so they appear as negative numbers
					
					// Each glosOfsts entry is 6 bytes: a 4-byte offset into the gloss file,
					// followed by a 2-byte copy of the gloss index.
					inVersion.glosOfstFile.seek(glossInx * 6);
					
					int glosOfst	= inVersion.glosOfstFile.readInt();		// Read offset in gloss file to the gloss (word root)

					int tempGlossInx = inVersion.glosOfstFile.readShort(); 	// Read the gloss index going backwards to verify that this is the same as glossInx
					if (!isHEB)
						{	// Verify gloss indexes
						if ( tempGlossInx < 0) tempGlossInx &= 0xFFFF; 		// Gloss indexes of 32768 and above are greater than Short.MAX_VALUE, so they appear as negative numbers
						// Every version except HEB checks the copy. A mismatch is only reported,
						// and the word still loads from the offset read.
						if (tempGlossInx != glossInx)
							{	// Issue error message for gloss index problem
							BART.msg("Gloss indexes don't match");
							}
						}
					
					inVersion.glosFile.seek(glosOfst);					// Seek to appropriate word gloss entry
				
					// Read the standard gloss
					//
					gloss = inVersion.glosFile.readUTF();				// Read word gloss (definition for Hebrew, English translation for Greek)
					
					// Substitute other language gloss if applicable and available
					//
					if (inVersion.bHasOtherLangGloss && !inVersion.glosLang.equals("English"))
						{	// This version has an alternate language gloss file, so read it in
						if (inVersion.glosOtherLangOfstFile != null && inVersion.glosOtherLangFile != null)
							{	// Seek to beginning of other language gloss file
							int glosOtherLangOfst = 0;
							// Entry n-1 of the 4-byte offset table holds the offset of word n's
							// gloss, so word 0 always starts at offset 0. Word 3, for example,
							// reads the entry at byte 8.
							if (pWord>0)
								{	// The offset to the previous word gloss plus the offset to the next after the present gloss
								inVersion.glosOtherLangOfstFile.seek((pWord-1)*4);	// Seek to appropriate word gloss entry
																							// Four is the size in bytes of the four-byte indexes in the glosOtherLangOffsets file
								glosOtherLangOfst = inVersion.glosOtherLangOfstFile.readInt();
								}
							
							// Seek to appropriate word gloss entry
							inVersion.glosOtherLangFile.seek(glosOtherLangOfst);
							
							// Read in this language gloss
							gloss = inVersion.glosOtherLangFile.readUTF();				// Read a word gloss
							}
						else
							{	// Set gloss language to English since we do not have other language gloss data in this version
							// This changes the version's gloss language for all later words, so
							// the missing files are looked for only once.
							inVersion.glosLang = "English";
							inVersion.mainView.textStyle.setGlossStyle(inVersion);
							}
						}
					
					// Calculate the pixel width of the gloss
					glossWidth = (short) inVersion.mainView.textStyle.getPaint(2).measureText(gloss);
					
					// For GNT and HEB the gloss entry continues with four more UTF strings in this
					// fixed order, read straight after the standard gloss. The other-language
					// gloss comes from a different file, so it does not disturb this position.
					if (isGNT || isHEB)
						{	// Read morphological/etymologic data
						translit = inVersion.glosFile.readUTF();				// Read word transliteration
						translitWidth = (short) inVersion.mainView.textStyle.getPaint(9).measureText(translit);
						
						strongs = inVersion.glosFile.readUTF();					// Read Strong's number
						strongsWidth = (short) inVersion.mainView.textStyle.getPaint(10).measureText(strongs);
				
						parse = inVersion.glosFile.readUTF();					// Read word parse
						parseWidth = (short) inVersion.mainView.textStyle.getPaint(11).measureText(parse);
				
						wordRoot = inVersion.glosFile.readUTF();				// Read word root
						wordRootWidth = (short) inVersion.mainView.textStyle.getPaint(12).measureText(wordRoot);
						}
					}
				}   // End if version has gloss file
				
		
			// Read the format of the word
			//
			format = inVersion.wordPtrFile.readByte();
			
			// If necessary, set the direction mark in this word. Otherwise, read word length and word itself
			//
			if (wordInx>=0xFFFD && wordInx<=0xFFFF)
				{	// Set the direction mark
				directionMark = (char) -wordInx;
				}
			else if (wordInx == 0xFFFC)
				{	// Set the the dummy word mark
				directionMark = DUMMY_WORD;
				}
			if (directionMark != 0)
				{	// Handle the special DIRECTION MARK case by making a special character that will do the trick
				if (directionMark == RTLM)
					word = "RTLM";
				else if (directionMark == LTRM)
					word = "LTRM";
				else if (directionMark == DUMMY_WORD)
					word = "";
				else
					word = "?????";
				wordWidth = 0;
				}
			else
				{	// Read the word index, offset into verse file, length, etc.
				inVersion.wordOfstFile.seek(wordInx * 4);
				int wordOfst = inVersion.wordOfstFile.readInt();
				
				// Read the verse itself
				//
				inVersion.wordFile.seek(wordOfst);
				if (inVersion.bDisplayGlyphs)
					{	// Read the new format
					wordWidth = (short) inVersion.wordFile.readUnsignedShort();
					// The stored width is scaled by the screen scale factor times the font size
					// over 72. For example, a stored 144 with scale 2 and size 18 becomes 144 * 36
					// / 72 = 72. The compound assignment truncates the float back to short.
					wordWidth *= ((inVersion.mainView.mScaleFactor * inVersion.mainView.textStyle.getFontSize(0))/72.0f);
					// Each glyph is stored as three shorts: glyph index, x and y.
					short nbrGlyphs = inVersion.wordFile.readShort();
					wordGlyph = new short[nbrGlyphs];
					wordGlyphX = new short[nbrGlyphs];
					wordGlyphY = new short[nbrGlyphs];
					
					for (int i=0; i<nbrGlyphs; ++i)
						{	// Unpack all of the glyph info for this word
						wordGlyph[i] = inVersion.wordFile.readShort();
						wordGlyphX[i]  = inVersion.wordFile.readShort();
						wordGlyphY[i]  = inVersion.wordFile.readShort();
						}
					
					// In glyph mode the display text comes from the stripped word list, looked up
					// by the word index rather than the word number.
					word = getStrippedWordExceptHEB(inVersion, wordInx);
					}
				else
					{	// Read the older format
					word = inVersion.wordFile.readUTF();          // Read the word itself. For HEB, this is basic (no vowels)
					
					wordWidth = (short) inVersion.mainView.textStyle.getPaint(0).measureText(word);
					}
				}
			
			// Assign the word spacing
			try
				{
				// The spacing and highlight files hold one byte per word number, and words past
				// their end keep the default of 0. A read error here is logged but does not stop
				// the heading load below.
				if (inVersion.wordSpacingFile != null && pWord < inVersion.wordSpacingFile.length())
					{	// Get the spacing of the next word
					inVersion.wordSpacingFile.seek(pWord);
					advance = inVersion.wordSpacingFile.readByte();	// Spacing and capitalization are tightly bound
					}
				}
			catch (IOException e)
				{	// Log the error and carry on
				BART.debug(BART.class.getName() + " getVerseWordPosns", "Error: failed to read from word spacing file", Level.SEVERE);
				}
			
			// Assign the word highlighting
			try
				{
				if (inVersion.highlightFile != null && pWord<inVersion.highlightFile.length())
					{	// Read the highlighting for this word
					inVersion.highlightFile.seek(pWord);
					highlight = inVersion.highlightFile.readByte();	// Highlighting
					}
				}
			catch (IOException e)
				{	// Log the error and carry on
				BART.debug(BART.class.getName() + " getHighlight", "IOException: " + e, Level.WARNING);
				}
			
			// Get the heading/footnote index for this word
			int hdrInx = (inVersion.wordPtrFile.readUnsignedByte() << 16) + inVersion.wordPtrFile.readUnsignedShort();
			
			// Handle case where there is at least one heading/footnote word
			if(hdrInx != 0xFFFFFF && pLoadHeadings==true && hdrInx < inVersion.hdrFile.length())
				{	// Handle old format headings
				if (!inVersion.bNewHeadingFormat)
					{	// Calculate the number of bytes that the index of heading words takes up
					// In the old format, versions with a gloss other than GNT and HEB store a
					// 2-byte encoding after each 2-byte entry, which doubles the stride of the
					// index.
					boolean hasEncoding = inVersion.bHasGloss && !isGNT && !isHEB;		// Isolated heading word encoding
					int bytesPerHdrWordInx = hasEncoding ? 4 : 2;
					
					// Seek to the index of heading words for this verse
					inVersion.hdrFile.seek(hdrInx * bytesPerHdrWordInx);
					
					// Read the length of the list of heading words for this verse
					hdrInxLen = hasEncoding ? inVersion.hdrFile.readInt() : inVersion.hdrFile.readShort();

					// Guard against an erroneous hdrInxLen
					if (hdrInxLen > 1000)
						{	// Send error message
						BART.debug("Word.LoadNewWord", "Word " + pWord + " " + word + " hdrInxLen = " + hdrInxLen + " - setting to zero", Level.SEVERE);
						hdrWords = null;
						return;
						}
					
					// Read the title type of the first heading; the heading word indexes follow it
					int hdrWordInxs[] = new int[hdrInxLen];
					// hdrInxLen counts this title type slot too. The remaining slots hold heading
					// word indexes, with 0xFFFF as a divider followed by the next heading's title
					// type.
					hdrWordInxs[0] = inVersion.hdrFile.readShort();
					
					short hdrEncodings[] = null;
					if (hasEncoding)
						{	// Allocate the encodings and skip the encoding of the title type
						hdrEncodings = new short[hdrInxLen];
						inVersion.hdrFile.readUnsignedShort();
						}
					
					// Each divider removes itself and its title type from the count. For example,
					// [type, a, b, 0xFFFF, type2, c] has hdrInxLen 6 and 5 - 2 = 3 heading words.
					hdrWordLen = hdrInxLen-1;								// Keep track of # actual headwords
					
					// Read heading/footnote word indexes
					for(int i = 1; i < hdrInxLen; ++i)
						{	// Read the offset into the word table for this heading/footnote word
						hdrWordInxs[i] = inVersion.hdrFile.readUnsignedShort();
						
						// Read the encoding of this heading word
						if (hasEncoding)
							hdrEncodings[i] = inVersion.hdrFile.readShort();
						
						// A divider and the title type following it are not heading words
						if (hdrWordInxs[i] == 0xFFFF) hdrWordLen -= 2;
						}
					
					// Allocate array of heading/footnote words
					hdrWords = new HeadingWord[hdrWordLen];
					
					int titleType = hdrWordInxs[0];
					// Title types must be below 41. An invalid first type drops all heading words,
					// while an invalid later type is replaced by 16 below.
					if (titleType>=41)
						{	// Invalid title type
						BART.debug("Word " + pWord + " " + word + " encountered invalid titleType " + titleType);
						hdrWords = null;
						}
					
					// Create the heading and footnote words for this verse
					//
					if (hdrWords != null)
						{	// Count footnotes (title types 16 and 17)
						int elem = 0;
						boolean beginNewHdr = true;

						// Types 16 and 17 are footnotes, counted once per heading rather than once
						// per heading word.
						if (titleType == 16 || titleType == 17)
							nbrFootnotes++;

						for (int i = 1; i < hdrInxLen; ++i)
							{
							// A divider is followed by the title type of the next heading
							if (hdrWordInxs[i] == 0xFFFF)
								{	// Read the title type of the next title divider
								// Skip over the title type slot so it is not turned into a heading
								// word.
								i += 1;
								titleType = hdrWordInxs[i];
								
								if (titleType>=41)
									{	// Invalid title type
									BART.alert("Word.LoadNewWord", "Word " + pWord + " " + word + " encountered invalid titleType " + titleType);
									BART.debug("Word " + pWord + " " + word + " encountered invalid titleType " + titleType);
									titleType = 16;
									}
								if (titleType == 16 || titleType == 17)
									nbrFootnotes++;
								
								beginNewHdr = true;
								}
							else
								{	// Create a heading word for this index
								short encoding = hdrEncodings != null ? hdrEncodings[i] : 0;
								hdrWords[elem] = new HeadingWord(inVersion, hdrWordInxs[i], encoding, (short) titleType, beginNewHdr, 0);
								++elem;
								beginNewHdr = false;
								}
							}
						
						// Check that every heading word was filled in
						for (int i = 0; i < hdrWords.length; ++i)
							{
							if (hdrWords[i] == null)
								{	// Discard the heading words
								BART.alert("Word.LoadNewWord", "Word " + pWord + " " + word + " hdrLen = " + hdrWordLen + " hdrInxLen = " + hdrInxLen + " - null hdrWord encountered at " + i);
								BART.debug("Word " + pWord + " " + word + " hdrLen = " + hdrWordLen + " hdrInxLen = " + hdrInxLen + " - null hdrWord encountered at " + i);
								hdrWords = null;
								break;
								}
							}
						}
					}	// End if old format headings
				else
					{	// Handle new format headings
					//
					// Seek to the index of heading words for this verse
					inVersion.hdrFile.seek(hdrInx * (2 + (inVersion.bHasGloss ? 2 : 0)));
					
					// Read the length of the list (in shorts) of heading words for this verse
					hdrInxLen = inVersion.hdrFile.readShort();
	
					// Guard against an erroneous hdrInxLen
					if (hdrInxLen > 1000)
						{	// Send error message
						BART.debug("Word.LoadNewWord", "Word " + pWord + " " + word + " hdrInxLen = " + hdrInxLen + " - setting to zero", Level.SEVERE);
						hdrWords = null;
						return;
						}
					
					// Instantiate array of heading words
					hdrWords = new HeadingWord[hdrInxLen];
	
					// Read the title type of the first heading
					short titleType = inVersion.hdrFile.readShort();
	
					// Read delete divider flag
					boolean hasDelDivider = (inVersion.hdrFile.readShort()&1)==1 ? true : false;
		
					// Read the heading and footnote words for this verse
					int hdrInxPos = 0;
					
					boolean beginNewHdr = true;
					while (hdrInxPos < hdrInxLen)
						{	// Read the offset into the word table for this heading/footnote word
						int hdrWordInx;
						// HEB stores heading word indexes in 3 bytes and other versions in 2. A
						// divider is 0xFFFF in either case.
						if (inVersion.version.equals("HEB"))
							hdrWordInx = ((inVersion.hdrFile.readUnsignedByte()) << 16)  + inVersion.hdrFile.readUnsignedShort();
						else
							hdrWordInx = inVersion.hdrFile.readUnsignedShort();
          					
						// A divider starts a new heading
						while (hdrWordInx == 0xFFFF)
							{	// Footnote dividers get a heading word of their own
							// A divider inside a footnote is kept as a heading word of its own,
							// with index 0xFFFF.
							if (titleType == 16 || titleType == 17)
								{
								hdrWords[hdrInxPos] = new HeadingWord(inVersion, hdrWordInx, 0, titleType, beginNewHdr, 0);
								if (hdrWords[hdrInxPos] == null)
									BART.alert("Word.LoadNewWord", "Word " + pWord + " " + word + " has null heading word " + hdrInxPos);
								hdrInxPos += 1;
								
								// The break only leaves the divider loop. The code below still
								// stores one more entry at hdrInxPos.
								if (hdrInxPos >= hdrInxLen-1)
									{	// Fatal error indicating bad data
									BART.alert("Word.LoadNewWord", "Word " + pWord + " " + word + " run off end of heading words");
									break;
									}
								}
							
							// Read the title type of the next title divider
							titleType = inVersion.hdrFile.readShort();
						
							// Read the next index, including the high-order byte in the HEB text
							if (inVersion.version.equals("HEB"))
								hdrWordInx = ((inVersion.hdrFile.readUnsignedByte()) << 16) + inVersion.hdrFile.readUnsignedShort();
							else
								hdrWordInx = inVersion.hdrFile.readUnsignedShort();
	
							beginNewHdr = true;
							}
						
						// An index to a head word was just read in, so create a HeadingWord object
						if (titleType>=41)
							{	// Invalid title type
							BART.alert("Word.LoadNewWord", "Word " + pWord + " " + word + " encountered invalid titleType " + titleType);
							BART.debug("Word " + pWord + " " + word + " encountered invalid titleType " + titleType);
							}
						// Each entry is followed by a 2-byte encoding when the version has a
						// gloss, and by a 1-byte value when the delete divider flag is set. Both
						// must be read to stay aligned with the next entry.
						int firstPartOfHeadingEncoding	= inVersion.bHasGloss ? inVersion.hdrFile.readShort() : 0;
						char delDivider = hasDelDivider ? (char) inVersion.hdrFile.readByte() : 0;
						
						// Handle counting footnote words
						if (beginNewHdr)
							{	// This is the first footnote for a word, so add it to count of footnotes for this word
							if (titleType == 16 || titleType == 17)
								nbrFootnotes++;
							}
							
						// Create heading/footnote word for table in the word structure
						hdrWords[hdrInxPos] = new HeadingWord(inVersion, hdrWordInx, firstPartOfHeadingEncoding, titleType, beginNewHdr, delDivider);
						if (hdrWords[hdrInxPos] == null)
							BART.alert("Word.LoadNewWord", "Word " + pWord + " " + word + " has null heading word " + hdrInxPos);
						hdrInxPos += 1;
						
						beginNewHdr = false;
						} // End while reading the hdrwords array
				
					} // End if/else new format headings (else clause)
					
				if (nbrFootnotes > 0 && hdrWords == null)
					BART.msg("Error: word has footnote but no hdrWords");
				} // End if pLoadHeadings
			else
				{	// No heading words for this word
				// Reached when headings are not requested, are absent, or the index lies beyond
				// the heading file's length.
				hdrWords = null;
				}
				
			} // End try reading the word pointers
			
		catch (IOException e)
			{	// Log an error
			BART.debug("Word LoadNewWord", "***** IOException: in Word(" + pWord + ") " + e.getMessage(), Level.WARNING);
			
            e.printStackTrace(BART.debugStream);
			}
		catch (Throwable e)
			{	// Handle any other errors
			BART.debug("Word LoadNewWord", "***** Exception: in Word(" + pWord + ") " + e, Level.WARNING);
			e.printStackTrace(BART.debugStream);
			}
		
	// Word.LoadNewWord
	}

	
	public Word(Version inVersion, int pWord, int vn)
		{	// Word
		LoadNewWord(inVersion, pWord, vn, true);
		}	// Word
	
	
	public Word(Version inVersion, int pWord, int vn, boolean pLoadHeadings)
		{	// Word
		LoadNewWord(inVersion, pWord, vn, pLoadHeadings);
		}	// Word

	Word() {}	// For HeadingWord and Reference, which load a word form rather than a word number
	
	
	/**
	 * Only valid when hdrWords is not null. Footnote types 16 and 17 and type 39 do not count as
	 * headings.
	 */
	public boolean hasHeading()
		{
		for	(HeadingWord hdr : hdrWords)
			{
			if (hdr != null && hdr.titleType!=16 && hdr.titleType!=17 && hdr.titleType!=39)
				return true;
			}
		
		return false;
		}
		
		
//**f* /Word.getStrippedWord ***
//
//    NAME
//		getStrippedWord
//
//	  FUNCTION
//		This method returns the stripped word (or base form of the word, if there is one), depending upon the language
//
//****
//
	public static String getStrippedWord(Version inVersion, long wordInx)
		{	// getStrippedWord
		if ("HEB".equals(inVersion.version))
			{	// Remove trailing Hebrew punctuation and spaces
			return getStrippedWordExceptHEB(inVersion, wordInx).replaceAll("[\u05C3\u05BE\u05C0 ]*$", "");
			}
		else
			return getStrippedWordExceptHEB(inVersion, wordInx);
		}	// getStrippedWord

	
	// Get the Hebrew and Greek base word
	public static String getStrippedWordExceptHEB(Version inVersion, long wordInx)
		{	// getStrippedWordExceptHEB
		String baseWord = "";
		
		try
			{	// Open the stripped (base form of the word) files
			// The files are opened on first use and kept on the version. If opening fails they
			// stay null and are retried on the next call.
			if (inVersion.wordListFile == null)
				{	// This is not initialized yet, so do so now
				inVersion.wordListFile = BART.openRandom(inVersion.versionRoot, inVersion.version + "WordList", "r");
				inVersion.wordListOfstFile = BART.openRandom(inVersion.versionRoot, inVersion.version + "WordListOfst", "r");
				}
			if (inVersion.wordListFile == null)
				{	// Give error message and quit
				BART.msg("Error in getting word for version " + inVersion.version + ". Not able to open file \"" + inVersion.version + "WordList\"");
				BART.debug("Word getStrippedWordExceptHEB", "Error in getStrippedWordExceptHEB for version " + inVersion.version + ". Not able to open file \"" + inVersion.version + "WordList\"", Level.WARNING);
				return "";
				}
			if (inVersion.wordListOfstFile == null)
				{	// Give error message and quit
				BART.msg("Error getting word for version " + inVersion.version + ". Not able to open file \"" + inVersion.version + "WordListOfst\"");
				BART.debug("Word getStrippedWordExceptHEB", "Error in getStrippedWordExceptHEB for version " + inVersion.version + ". Not able to open file \"" + inVersion.version + "WordListOfst\"", Level.WARNING);
				return "";
				}
			
			// Look up offset in stripped word file from the word number
			int strippedWordInx = Word.getStrippedWordInx(inVersion, wordInx);

			// Get actual offset in verse file
			inVersion.wordListOfstFile.seek(strippedWordInx * 4);
			int baseOfst = inVersion.wordListOfstFile.readInt();
			
			// Seek to stripped word file
			inVersion.wordListFile.seek(baseOfst);
			
			// Read stripped word
			baseWord = inVersion.wordListFile.readUTF();
			}
	
		catch (IOException e)
			{	// Inform user
			BART.debug("Word getStrippedWordExceptHEB", "Error: IOException trying to read stripped word " + wordInx + " " + e.getMessage(), Level.WARNING);
			}
		
		// Returns an empty string when any file cannot be opened or read.
		return baseWord;
		}	// getStrippedWordExceptHEB

	
//**f* /Word.getStrippedWordInx
//
//    NAME
//		getStrippedWordInx
//
//	  FUNCTION
//		This method returns the stripped word index
//
//****
//
public static int getStrippedWordInx(Version inVersion, long wordInx)
	{	// getStrippedWordInx
	
	try
		{
		// Open the file if it is not already open
		if (inVersion.wordToBaseFile == null)
			{
			inVersion.wordToBaseFile = BART.openRandom(inVersion.versionRoot, inVersion.version + "WordToBase", "r");
			
			if (inVersion.wordToBaseFile == null)
				return 0;
			}
			
		// HEB entries are 4-byte ints and others are 2-byte unsigned. Word 10 of HEB, for example,
		// is read at byte 40.
		boolean isStrippedWordInx4 = "HEB".equals(inVersion.version);
		
		// Determine offset into wordToBase file. Seek, based on the number of bytes in the index for this word and read the index.
		inVersion.wordToBaseFile.seek((isStrippedWordInx4==true?4:2) * wordInx);
		
		return isStrippedWordInx4==true?inVersion.wordToBaseFile.readInt():inVersion.wordToBaseFile.readUnsignedShort();
		}
		
	catch (IOException e)
		{
		BART.debug("Error: IOException trying to read stripped word " + wordInx + " " + e);
		}
		
	// A failed open or read yields 0, so the caller reads the first stripped word instead of
	// failing.
	return 0;
	}	// getStrippedWordInx

	


//**f* Word/getFullWord *****************************************************
//
//    NAME
//		getFullWord
//
//	  FUNCTION
//		This returns a String version of the given word. It returns the word with punctuation, with glyphs for rendering glyph-based fonts such as Noori and Lateef
//
//    INPUTS
//		inVersion	-- Version of the word
//		inWord		-- The Word
//
//*******
//
public static String getFullWord(Version inVersion, Word inWord)
	{	// getFullWord
	String word = inWord.word;
	String frontPunctuation = "", rearPunctuation = "";
	
		if (inVersion.bDisplayGlyphs)
			{	// First create punct, if it is null
			int i = 0;
			
			// The map is rebuilt on every call and replaces the static punct. Fonts other than
			// these two add no punctuation.
			if ("NooriAndroid.ttf".equals(inVersion.fontFileName))
				{	// Build the punctuation map for the Noori glyph indexes
				punct = new HashMap<Integer,String>();
				
				punct.put(4,	"!");		punct.put(5,	"\"");		punct.put(6,	"#");		punct.put(7,	"$");		
				punct.put(8,	"%");		punct.put(9,	"&");		punct.put(10,	"\'");		punct.put(11,	"(");		
				punct.put(12,	")");		punct.put(13,	"*");		punct.put(14,	"+");		punct.put(15,	",");		
				punct.put(16,	"-");		punct.put(17,	".");		punct.put(18,	"/");		punct.put(29,	":");		
				punct.put(30,	";");		punct.put(31,	"<");		punct.put(32,	"=");		punct.put(33,	">");		
				punct.put(34,	"?");		punct.put(35,	"@");		punct.put(62,	"[");		punct.put(63,	"\\");		
				punct.put(64,	"]");		punct.put(65,	"^");		punct.put(66,	"_");		punct.put(94,	"{");		
				punct.put(95,	"|");		punct.put(96,	"}");		punct.put(167,	"“");		punct.put(168,	"”");		
				punct.put(169,	"‘");		punct.put(170,	"’");		punct.put(309,	".");		punct.put(310,	"،");		
				punct.put(323,	"؛");		punct.put(324,	"؟");		punct.put(425,	"۔");
				
				// Special glyph index
				punct.put(386,	"%");
				
				// Handle punctuation marks
				if (inWord.wordGlyph != null)
					{
					for (i=0; i<inWord.wordGlyph.length; ++i)
						{	// Handle this punctuation mark by adding it to the front portion of the word
						// Leading punctuation glyphs are collected in reverse, so glyphs "(" then
						// "?" give "?(".
						if( ! punct.containsKey((int) inWord.wordGlyph[i]))		// Stop at the first glyph that is not punctuation
							break;
						
						//  4:  Exclamation mark
						//	5:	Double quote
						//	6 	Pound or Number sign
						//	7 	Dollar sign
						//	8 	Percent sign
						//	9 	Ampersand
						// 10 	Single quote (straight)
						// 11 	Left parenthesis
						// 12 	Right parenthesis
						// 13 	Asterisk
						// 14 	Plus sign
						// 15 	Comma
						// 16 	Dash or Subtraction sign
						// 17 	Period or Full Stop sign
						// 18 	Forward slash or Division sign
						// 29 	Colon
						// 30 	Semicolon
						// 31 	Less-than sign
						// 32 	Equal sign
						// 33 	Greater-than sign
						// 34 	Question mark
						// 35 	At sign
						// 62 	Left bracket
						// 63 	Backslash
						// 64 	Right bracket
						// 65 	Carat (Power sign)
						// 66 	Underscore
						// 94 	Left curly brace
						// 95 	Vertical bar
						// 96 	Right curly brace

						// 167	“
						// 168	”
						// 169	‘
						// 170	’
						
						frontPunctuation = punct.get((int) inWord.wordGlyph[i]) + frontPunctuation;
						}
		            
					// The rear scan stops at i so a glyph is never taken twice. A word made only
					// of punctuation puts all of it in the front part.
					for (int j=inWord.wordGlyph.length-1; j>=i; --j)
						{	// Handle this punctuation mark by adding it to the rear portion of the word
						if( ! punct.containsKey((int) inWord.wordGlyph[j]))		// Stop at the first glyph that is not punctuation
							break;

						rearPunctuation += punct.get((int) inWord.wordGlyph[j]);
						}
					}
		            
				}
		// Code for LateefAndroid.ttf
		else if ("LateefAndroid.ttf".equals(inVersion.fontFileName))
			{	// Build the punctuation map for the Lateef glyph indexes
			punct = new HashMap<Integer,String>();
			
			// Punctuation characters
			punct.put(5,	"!");		punct.put(6,	"!");		punct.put(7,	"\"");		punct.put(8,	"#");		
			punct.put(9,	"$");		punct.put(10,	"%");		punct.put(11,	"&");		punct.put(12,	"'");		
			punct.put(13,	"(");		punct.put(14,	")");		punct.put(15,	"(");		punct.put(16,	")");		
			punct.put(17,	"*");		punct.put(18,	"*");		punct.put(19,	"+");		punct.put(20,	",");		
			punct.put(21,	"-");		punct.put(22,	".");		punct.put(23,	"/");		punct.put(34,	":");		
			punct.put(35,	":");		punct.put(36,	";");		punct.put(37,	"<");		punct.put(38,	"=");		
			punct.put(39,	">");		punct.put(40,	"?");		punct.put(41,	"@");		punct.put(68,	"[");		
			punct.put(69,	"\\");		punct.put(70,	"]");		punct.put(71,	"^");		punct.put(72,	"_");		
			punct.put(100,	"{");		punct.put(101,	"|");		punct.put(102,	"}");		punct.put(103,	"~");		
			
			// Quotation characters
			punct.put(118, "\u2018");	punct.put(119, "\u2019");	punct.put(120,"\u201c");	punct.put(121,"\u201d");	// Left, right single quotes, left, right double quotes
			punct.put(122, "\u2018");	punct.put(123, "\u2019");	punct.put(124,"\u201c");	punct.put(125,"\u201d");	// Left, right single quotes, left, right double quotes		
			
			// Arabic symbols
			punct.put(954,	"،");		punct.put(955,	"،");		punct.put(957,	"؛");		punct.put(960,	"؟"); 		// Arabic , (comma), Arabic ; (semicolon), Arabic question mark
			punct.put(965,	"۔");																											// Arabic full stop
			punct.put(961,	"%");		punct.put(964,	"*");																			// Special symbols
			
			// Handle punctuation marks
			if (inWord.wordGlyph != null)
				{
				for (i=0; i<inWord.wordGlyph.length; ++i)
					{	// Handle this punctuation mark by adding it to the front portion of the word
					if(punct.containsKey((int) inWord.wordGlyph[i]) == false)		// Stop at the first glyph that is not punctuation
						break;
					
					frontPunctuation = punct.get((int) inWord.wordGlyph[i]) + frontPunctuation;
					}
	            
				for (int j=inWord.wordGlyph.length-1; j>=i; --j)
					{	// Handle this punctuation mark by adding it to the rear portion of the word
					if (punct.containsKey((int) inWord.wordGlyph[j]) == false)		// Stop at the first glyph that is not punctuation
						break;

					rearPunctuation += punct.get((int) inWord.wordGlyph[j]);
					}
				}
	            
			}	// End else if
			
		}	// End if bDisplayGlyphs
		
		
	// Punctuation from the leading glyphs goes after the word, and punctuation from the trailing
	// glyphs goes before it. For example, Noori glyphs 15, a letter, 17 give "." + word + ",".
	return rearPunctuation + word + frontPunctuation;
	}	// getFullWord

	
	
//**f* Word/flushWordCache *****************************************************
//
//    NAME
//		flushWordCache
//
//	  FUNCTION
//		This method flushes the word cache.
//
//****
//
	public static void flushWordCache(Version version)
		{
		BART.debug("Flushing word cache");
	
		// Setting every number to -1 makes every lookup miss, while keeping the Word objects for
		// reuse.
		for (int i=0; i<2048; ++i)		// 2048 is the word cache size
			version.wordNbr[i]	= -1;
		}

		
//**f* Word/getWordFromCache *****************************************************
//
//    NAME
//		getWordFromCache
//
//	  FUNCTION
//		This returns the given word. If the word is in the word cache, then grab it from the word cache, otherwise read it in from file
//
//    INPUTS
//		wordNbr		-- Word number
//		verseNbr	-- Verse number of the word
//
//****
//
	public static Word getWordFromCache(Version inVersion, int wordNbr, int verseNbr)
		{	// getWordFromCache
		// The cache is direct-mapped: word 5000 and word 904 both use slot 904, each evicting the
		// other.
		int wordCacheInx = wordNbr % 2048;		// 2048 is the word cache size
		
		// Assign word to finder
		if (inVersion.wordNbr[wordCacheInx] == wordNbr && inVersion.wordCache[wordCacheInx] != null)
			{	// Set new word to use from cache
			++inVersion.wordCacheHits;
			}
		else
			{	// Replace the entry that occupies the cache slot with the word specified by wordNbr
				
				++inVersion.wordCacheMisses;
		
				// The slot's number is set before the load, and LoadNewWord catches its own
				// errors, so a failed load still leaves the slot marked as holding this word.
				inVersion.wordNbr[wordCacheInx] = wordNbr;
		
				// The word positions of the verse have to be recalculated
				Verse verse = Verse.getVerseFromCache(inVersion, verseNbr);
		
				// Replacing a cached word invalidates the stored word positions of its verse.
				if (verse.calculatedWordPositions == true)
					{	// Reset the calculated flag
					if (BART.bDebugInfo)
						BART.debug("***** getWordFromCache(" + wordNbr + ", " + verseNbr + ") - resetting calculatedWordPositions");
				
					verse.calculatedWordPositions = false;
					}
		
				// If there is no word allocated in the word cache array, then create one
				if (inVersion.wordCache[wordCacheInx] == null)
					{	// Create new word at that index
					inVersion.wordCache[wordCacheInx] = new Word(inVersion, wordNbr, verseNbr);
					}
				else
					{	// Reuse the existing word
					// The existing object is overwritten in place, so any Word previously returned
					// for this slot now holds the new word.
					inVersion.wordCache[wordCacheInx].LoadNewWord(inVersion, wordNbr, verseNbr, true);
					}
				}	// End if word is not in wordCache
		
		return inVersion.wordCache[wordCacheInx];
		}	// getWordFromCache

	}	// end of class Word
