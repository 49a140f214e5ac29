/*
 * Draws a title-bar button that shows either a chapter reference or a line of heading words for
 * the current Version, drawing glyph fonts when the version displays glyphs. setButtonText splits
 * a reference into a three-letter book code and the rest, choosing either a Reference to draw as
 * glyphs or a plain text label, then picks the typeface; setButtonWords supplies word indices and
 * per-word advance adjustments. onDraw then either centers the reference, optionally beside the
 * book's glyphs, or lays out the words. getWordWidth, displayWord and reverseHdrWords each seek
 * version.wordOfstFile and version.wordFile for every word and scale stored sizes by fontSize/72.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import java.io.IOException;
import java.util.logging.Level;

public class RefButton extends Button
{
	private Version		 version;
	/**
	 * Non-null only when setButtonText found the book code in version.refBook with glyphs on and
	 * English names off; onDraw then draws its glyphs beside ref.
	 */
	Reference		book				= null;
	String		ref					= "";
	/**
	 * Indices into the version's word files; values from 65533 up are direction marks, not words,
	 * and are skipped when measuring.
	 */
	int[]			 words = null;
	/**
	 * Per-word adjustments matched to words by index and multiplied by 4*scale during layout, so
	 * when set it must be at least as long as words.
	 */
	char[]	advances = null;
	float fontSize;
	Paint				paint				= null;
	Paint				refPaint			= null;
	/**
	 * One-character buffer reused for every single-glyph drawText call.
	 */
	final private char[]	glyphCh	= new char[1];
	Context ctx;
	
	// Initial constructor creating a Button from code
	public
	RefButton(Context context)
	{
		super(context);
		ctx = context;
		init();
	}

	// Alternate constructor for a Button from markup specifying attributes
	public
	RefButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		ctx = context;
		init();
	}
	
	// Alternate constructor for a Button from markup specifying attributes and style
	public
	RefButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		ctx = context;
		init();
	}

	// Set the font size to match title text
	private void
	init()
	{
		// Glyph offsets are later scaled by fontSize/72, so a 20 sp title at density 1.5 gives
		// fontSize 30 and scale about 0.42.
		fontSize = BART.titleBarTextSize*BART.mDisplayDensity;
		paint = new Paint();
		paint.setStrokeWidth(fontSize * 2 );
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setTextSize(fontSize);
		paint.setColor(Theme.colorTitleBarText);
		refPaint = new Paint();
		refPaint.setStrokeWidth(fontSize * 2 );
	refPaint.setAntiAlias(true);
	refPaint.setStrokeCap(Paint.Cap.ROUND);
	refPaint.setTextSize(fontSize);
	refPaint.setColor(Theme.colorTitleBarText);
	}

	// Called whenever the text is changed
	void
	setButtonText(String text, Version curVers)
	{
		version = curVers;
		if (text == null || version == null)
			return;

		int textLen = text.length();

		// In book mode, or for text shorter than three characters, the text is shown unchanged
		// with no book glyphs.
		if (!version.bBook && textLen >= 3)
		{
			String book3;
			// The book code is read from the end for right-to-left text, so LTR "Gen3:16" gives
			// code "GEN" and ref "3:16".
			if (version.bRTL)
				book3 = text.substring(textLen-3, textLen).toUpperCase();
			else
				book3 = text.substring(0, 3).toUpperCase();

			if (!BART.bDisplayEnglishBookNames && version.bDisplayGlyphs
					&& version.refBook != null 
					&& version.refBook.containsKey(book3))
			{
				book = version.refBook.get(book3);

				if (version.bRTL)
				{
					ref = text.substring(0, textLen-3);
				}
				else
				{
					ref = text.substring(3);
				}
			}
			else
			{
				book = null;
				if (BART.bDisplayEnglishBookNames || version.refBook == null || !version.refBook.containsKey(book3))
					ref = text;
				else if (version.bRTL)
				{
					// Without glyphs, the code is replaced by the book's word from refBook,
					// keeping the chapter part on the same side.
					ref = text.substring(0, textLen-3) + " " + version.refBook.get(book3).word;	 
				}
				else
				{
					ref = version.refBook.get(book3).word + " " + text.substring(3);
				}
			}
		} 
		else
		{
			book = null;
			ref = text;
		}

		setFontFace();
	}

	// Called whenever the title string has changed
	void
	setButtonWords(int[] ws, char[] adv)
	{
		// ws must not be null, since its length is read for the log message.
		this.words = ws;
		BART.debug(BART.class.getName(), "setButtonWords "+ws.length, Level.INFO);
		this.advances = adv;
	}

	void
	setButtonTextColor(int color)
	{
		paint.setColor(color);
		refPaint.setColor(color);
	}

	public void
	setTextSize(int size)
	{
		// The size is treated as 1.3 times that many dp and truncated; refPaint keeps its size.
		fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.3f*size, getResources().getDisplayMetrics());
		paint.setTextSize(fontSize);
		paint.setStrokeWidth(fontSize * 2 );
	}

	@Override
	public void
	setTextSize(int unit, float size)
	{
		// fontSize is always derived as dp whatever unit says; only the superclass sees the given
		// unit.
		fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.3f*size, getResources().getDisplayMetrics());
		paint.setTextSize(fontSize);
		paint.setStrokeWidth(fontSize * 2 );
		super.setTextSize(unit, size);
	}

	// Set the typeface style
	private void
	setFontFace()
	{
		if (paint == null || version == null || version.mainView == null)
			return;

		// Use the chapter/verse typeface when displaying English book names, or glyphs are not requested or available
		if (((version.bBook || !BART.bDisplayEnglishBookNames) && version.bDisplayGlyphs)
				&& ((version.bBook || version.bNoRefs) 
				|| (version.refBook != null && version.refBook.size() > 0)))
		{
			if (version.mainView.textStyle.mainTypeface != null)
				paint.setTypeface(version.mainView.textStyle.mainTypeface);
		}
		else
		{
			if (version.mainView.textStyle.chapVerseTypeface != null)
				paint.setTypeface(version.mainView.textStyle.chapVerseTypeface);
		}
	}

	@Override
	protected void
	onDraw(Canvas canvas)
	{
		// For a 48-pixel-high button the baseline sits at 36.
		int baseline = getHeight()*3/4;
		int refWd;
		float scale = this.fontSize/72f;		

		if (version == null)
			return;

		if (version.bBook || version.bNoRefs) 
		{
			int spaceWidth = (int) paint.measureText(" ");
			int x = version.bRTL ? getWidth() - version.mainView.interWordSpace : version.mainView.interWordSpace;
			if (this.words == null) 
				return;
			BART.debug(BART.class.getName()+" RefButton onDraw", "getting total width", Level.INFO);
			int width = 0;
			for(int i = 0; i < words.length; i++) {
				// Total line width sums each word's width less its advance adjustment, plus a
				// space before every word after the first.
				if (words[i] < 65533) 
					width += getWordWidth(words[i],scale) 
							- (this.advances != null ? this.advances[i]*4 * scale : 0) 
							+ (i > 0 ? spaceWidth : 0);
			}
			// Centering applies only when the line fits; for a 400-pixel button and 200-pixel
			// line, x becomes 100 for LTR or 300 for RTL, where x is the right edge.
			if (width < getWidth() - version.mainView.interWordSpace
						&& !BART.bReducedMenu)
				if (version.bRTL)
					x = (getWidth() + width ) / 2;
				else
					x = (getWidth() - width ) / 2;
			int changeIndex= -1;
			int xAtChangeInDirection = 0;
			BART.debug(BART.class.getName()+" RefButton onDraw", "working through words", Level.INFO);
			for(int i = 0; i < words.length; i++) {
				if (version.bRTL)
				{
					// Values from 65533 up are direction marks
					if (words[i] >= 65533)
					{
						// Casting the negated value to char gives the mark; an LTRM starts a run
						// whose words are only measured here and later drawn in reverse by
						// reverseHdrWords from the x saved at the mark.
						char dir = (char) -words[i];
						if (dir == Word.LTRM)
						{
							changeIndex = i+1;
							xAtChangeInDirection = x;
						}
						else if (changeIndex >= 0)
						{
							if (BART.bDebugInfo)
								BART.debug(BART.class.getName()+" RefButton onDraw", "Calling reverse words 1. "
									+ "x="+(version.bRTL ? x + (this.advances != null ? this.advances[i] : 0) : x)
									+" xAtChangeInDirection="+xAtChangeInDirection, Level.INFO);
							reverseHdrWords(canvas,xAtChangeInDirection,baseline,changeIndex,words,i,scale);
							changeIndex = -1;
						}
						else
						{
							BART.debug(BART.class.getName()+" RefButton onDraw", "***** found "
									+ (dir == Word.RTLM ? "RTLM" : "LTRM")+" direction mark but LTRM must have been in previous line", Level.INFO);
						}
					}
					else
					{
						x += (this.advances != null ? this.advances[i]*4 * scale : 0);
						if (changeIndex >= 0)
						{
							// Inside a left-to-right run, x only tracks the space the run will
							// need; if it passes the left edge the run is drawn at once and the
							// rest of the line is dropped.
							x -= getWordWidth(words[i],scale) + spaceWidth;
							if (x < 0)
							{
								reverseHdrWords(canvas,xAtChangeInDirection,baseline,changeIndex,words,i,scale);
								return;
							}
						}
						else
							x -= displayWord(canvas,x,baseline,words[i],scale) + spaceWidth;
					}
				} 
				else
				{
					x -= (this.advances != null ? this.advances[i]*4 * scale : 0);
					x += displayWord(canvas,x,baseline,this.words[i],scale) + spaceWidth;
				}
			}
		}
		else
		{
			// Without glyphs the text is centered: for width 400 and refWd 100, the end offset is
			// 250 and drawing starts at 150.
			refWd = (int) refPaint.measureText(ref);
			int glyphStartOfst = 0;
			int glyphEndOfst = 0;
			int glyWid = 0;
			if (BART.bDisplayEnglishBookNames || !version.bDisplayGlyphs || book == null)
			{
				glyphEndOfst = (getWidth() + refWd) / 2;
			}
			else 
			{
				glyWid = (int)(book.wordWidth*scale);
				int width = glyWid + refWd;
				// With glyWid 60, refWd 100 and width 400, LTR puts the glyph at 120 and ref at
				// 180; RTL puts the glyph at 220 and ref from 120 to 220.
				if (version.bRTL)
					glyphStartOfst = ((getWidth() + width)/2) - glyWid;
				else
					glyphStartOfst = (getWidth() - width)/2;
				glyphEndOfst = glyphStartOfst + ((version.bRTL) ? 0 : glyWid + refWd);

				if (book == null)
					return;
				if (book.wordGlyph == null) 
					return;

				for (int i = 0; i < book.wordGlyph.length; i++)
				{
					// ORing in 0xF000 maps glyph number 0x41 to character U+F041, drawn with
					// paint's typeface.
					glyphCh[0] = (char)(book.wordGlyph[i] | 0xf000);
					canvas.drawText(glyphCh, 0, 1, glyphStartOfst + book.wordGlyphX[i]*scale, baseline + book.wordGlyphY[i]*scale, paint);
				}
			}
			canvas.drawText(ref, glyphEndOfst - refWd, baseline, refPaint);
		}
	}

	/**
	 * Draws the words from changeIndex up to len in reverse order, right to left
	 * @param canvas
	 * @param x
	 * @param baseline
	 * @param changeIndex
	 * @param words
	 * @param len
	 * @param scale
	 */
	public void
	reverseHdrWords(Canvas canvas, int x, int baseline, int changeIndex, int words[], int len, float scale) {
		// Uses the Button's own text paint, not paint, and two thirds of its space width, so a
		// 12-pixel space becomes 8.
		int spaceWidth = ((int)getPaint().measureText(" ")*2)/3;
		if (version.bRTL)
		{
			for(int i = len-1; i >= changeIndex; i--) {
				BART.debug(BART.class.getName()+" reverseHdrWords", "***** reversing word "+i, Level.INFO);
				x += (this.advances != null ? this.advances[i]*4 * scale : 0);
				x -= displayWord(canvas,x,baseline,words[i],scale) + spaceWidth;
			}
		} else 
		{
			// Left-to-right versions never reach this, as onDraw calls it only in the RTL branch.
			BART.debug(BART.class.getName()+" reverseHdrWords", "RTL stream not handled in LTR", Level.SEVERE);
		}
	}

	// Gets the width of a word's glyphs, or 0 when glyphs are not displayed
	public int
	getWordWidth(int wordIdx, float scale)
	{
		int wordWidth = 0;
		try {
			// Each word has a 4-byte offset entry, so word 10 is found at byte 40; its record
			// begins with a short width.
			version.wordOfstFile.seek(wordIdx * 4); //Find position of word index in words file
			int ofst = version.wordOfstFile.readInt();	 //Find offset of word data in words file
			version.wordFile.seek(ofst);
			if (version.bDisplayGlyphs)
				wordWidth = (int) (version.wordFile.readShort() * scale);
		} 
		catch (IOException e) {
			BART.debug("RefButton getWordWidth", "IOException: in TitleWord("+wordIdx+") "+e.getMessage(), Level.WARNING);
		}
		catch (Exception e) {
			// Any failure, such as a bad index or closed file, leaves the width at 0.
			BART.debug("RefButton getWordWidth", "Exception: in TitleWord("+wordIdx+") "+e.getMessage(), Level.WARNING);
		}
		BART.debug("RefButton getWordWidth",wordIdx+" wordWidth="+wordWidth, Level.INFO);

		return wordWidth;
	}

	/**
	 * Displays a word on the screen either defined using glyphs or as text in the current typeface
	 * @param canvas
	 * @param start
	 * @param baseline
	 * @param wordIdx
	 * @param scale
	 * @return width of the word
	 */
	public int
	displayWord(Canvas canvas,int start,int baseline,int wordIdx, float scale)
	{
		int glen;
		int wordWidth = 0;
		String word = null;
		try {
			version.wordOfstFile.seek(wordIdx * 4); //Find position of word index in words file
			int ofst = version.wordOfstFile.readInt();	 //Find offset of word data in words file
			version.wordFile.seek(ofst);
			if (version.bDisplayGlyphs)
			{
				wordWidth = (int) (version.wordFile.readShort() * scale);
				// Glyph offsets are measured from the word's left edge, so a glyph word is drawn
				// ending at the given start.
				start -= wordWidth;
				glen = version.wordFile.readShort();
				short[] glyphArray = new short[glen];
				short[] xOfst = new short[glen];
				short[] yOfst = new short[glen];
				for (int i = 0; i < glen; i++)
				{
					glyphArray[i] = version.wordFile.readShort();
					xOfst[i] = version.wordFile.readShort();
					yOfst[i] = version.wordFile.readShort();
				}

				for (int i = 0; i < glyphArray.length;i++)
				{
					// Value 3 is not drawn, but its triple was already read, so later glyphs keep
					// their offsets.
					if (glyphArray[i] == 3) continue;
					glyphCh[0] = (char)(glyphArray[i] | 0xf000);
					canvas.drawText(glyphCh, 0, 1, start + xOfst[i]*scale, baseline + yOfst[i]*scale, paint);
				}

			}
			else
			{
				word = version.wordFile.readUTF();
				// Without glyphs the record holds the word as UTF text, measured with paint and
				// drawn rightwards from start.
				wordWidth = (int) paint.measureText(word);
				if (word == null)
					canvas.drawText("null word in heading", 0, baseline, paint);
				else
					canvas.drawText(word, start, baseline, paint);				
			}
		} 
		catch (IOException e) {
			BART.debug("RefButton displayWord", "IOException: in displayWord("+wordIdx+") "+e.getMessage(), Level.WARNING);
		}

		return wordWidth;
	}
}
