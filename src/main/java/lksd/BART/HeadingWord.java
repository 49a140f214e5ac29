package lksd.BART;

import android.graphics.Paint;

import java.io.IOException;
import java.util.logging.Level;

//
// A word of a heading or footnote attached to a text word (Word.hdrWords). It is a word form
// of the version's word table, like the text words, shown in the paint of its title type.
//
public class HeadingWord extends Word
	{
	public int titleType;			// Title type (TextStyle); 16 and 17 are footnotes, 39 is hidden
	public int maxWidth;			// Width the layout gives the word, for hit testing; its own width until laid out
	boolean beginNewHdr;			// First word of a heading: the layout starts a new heading here

	/**
	 * encoding (its meaning is not known, written as 0) and delDivider (the delete-divider byte)
	 * are read to stay aligned in the heading file and are not used. Index 0xFFFF is a divider
	 * between footnotes and has no text.
	 */
	public HeadingWord(Version inVersion, int inWordInx, int encoding, short inTitleType, boolean inBeginNewHdr, int delDivider)
		{
		titleType = inTitleType;
		beginNewHdr = inBeginNewHdr;
		gloss = "";
		Paint paint = inVersion.mainView != null && inVersion.mainView.textStyle != null ?
				inVersion.mainView.textStyle.getTitlePaint(inTitleType) : null;
		loadWordForm(this, inVersion, inWordInx, paint);
		maxWidth = wordWidth;
		}


	// The heading word with its punctuation, as Word.getFullWord gives it for text words
	public String getFullHeadingWord(Version inVersion)
		{
		return Word.getFullWord(inVersion, this);
		}


//**f* HeadingWord/loadWordForm *****************************************************
//
//    NAME
//		loadWordForm
//
//	  FUNCTION
//		Reads word form inWordInx of the version's word table (<V>WordOfst, <V>Word) into w:
//		its text and width in paint, and its glyphs in glyph versions, as Word.LoadNewWord
//		reads text words. Marks and dividers (0xFFFC and up) are empty.
//
//****
//
	static void loadWordForm(Word w, Version inVersion, int inWordInx, Paint paint)
		{
		w.wordInx = inWordInx;
		w.word = "";
		w.wordWidth = 0;
		if (inWordInx >= 0xFFFC && inWordInx <= 0xFFFF)
			return;
		try
			{
			inVersion.wordOfstFile.seek(inWordInx * 4L);
			inVersion.wordFile.seek(inVersion.wordOfstFile.readInt());
			if (inVersion.bDisplayGlyphs)
				{	// Width in units where 72 is the font size, then the glyphs
				int width = inVersion.wordFile.readUnsignedShort();
				w.wordWidth = (short) (paint != null ? width * paint.getTextSize() / 72.0f : 0);
				short nbrGlyphs = inVersion.wordFile.readShort();
				w.wordGlyph = new short[nbrGlyphs];
				w.wordGlyphX = new short[nbrGlyphs];
				w.wordGlyphY = new short[nbrGlyphs];
				for (int i = 0; i < nbrGlyphs; ++i)
					{
					w.wordGlyph[i] = inVersion.wordFile.readShort();
					w.wordGlyphX[i] = inVersion.wordFile.readShort();
					w.wordGlyphY[i] = inVersion.wordFile.readShort();
					}
				w.word = Word.getStrippedWordExceptHEB(inVersion, inWordInx);
				}
			else
				{
				w.word = inVersion.wordFile.readUTF();
				w.wordWidth = (short) (paint != null ? paint.measureText(w.word) : 0);
				}
			}
		catch (IOException | NullPointerException e)
			{	// A missing word table or a bad index leaves the word empty
			BART.debug("HeadingWord loadWordForm", "Cannot read word form " + inWordInx + " of " + inVersion.version + ": " + e, Level.WARNING);
			}
		}
	}
