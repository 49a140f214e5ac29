package lksd.BART;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.util.logging.Level;

//
// The text measures of one pane: a paint per kind of text and per heading (title) type, sized
// by the pane's scale factor, and the typefaces of its version.
//
public class TextStyle {
	public Typeface mainTypeface;			// The version's font (fontFileName in root), or the default
	public Typeface chapVerseTypeface;		// Chapter and verse numbers and references
	Version version;						// The version shown, set by Version.setVersion

	// Paint indexes: 0 word, 1 verse number, 2 gloss, 3 chapter number, 4 footnote marker,
	// 5 bold word, 6 italic word, 7 bold italic word, 8 small caps word, 9 transliteration,
	// 10 Strong's number, 11 parse, 12 word root. Sizes in points, before scaling.
	static final float[] fontSizes = {18, 10, 13, 28, 11, 18, 18, 18, 14, 12, 11, 11, 13};
	final Paint[] paints = new Paint[fontSizes.length];
	final Paint[] titlePaints = new Paint[41];

	public TextStyle()
		{
		for (int i = 0; i < paints.length; i++)
			{
			paints[i] = new Paint();
			paints[i].setAntiAlias(true);
			}
		paints[5].setFakeBoldText(true);
		paints[6].setTextSkewX(-0.25f);
		paints[7].setFakeBoldText(true);
		paints[7].setTextSkewX(-0.25f);
		paints[3].setFakeBoldText(true);
		for (int t = 0; t < titlePaints.length; t++)
			{
			titlePaints[t] = new Paint();
			titlePaints[t].setAntiAlias(true);
			// Headings proper (1 to 14) are bold, introductions italic
			if (t >= 1 && t <= 14)
				titlePaints[t].setFakeBoldText(true);
			if (isIntroHeader(t))
				titlePaints[t].setTextSkewX(-0.25f);
			}
		}


	/**
	 * Title types: 1 book title, 2 section heading, 3 to 14 minor headings, 15 and 34 to 38
	 * reference headings, 16 and 17 footnotes, 18 to 33 introduction, 39 hidden, 40 other.
	 */
	public static boolean isIntroHeader(int titleType)
		{
		return titleType >= 18 && titleType <= 33;
		}


	// Point size of a title type, before scaling
	static float titleFontSize(int titleType)
		{
		if (titleType == 1) return 24;
		if (titleType == 2) return 20;
		if (titleType >= 3 && titleType <= 14) return 18;
		if (isIntroHeader(titleType)) return 16;
		return 13;			// references, footnotes and the rest
		}


	// The version's fonts and the pane's scale factor for it (BART.mScaleFactorArray)
	void setVersion(Version inVersion)
		{
		version = inVersion;
		mainTypeface = Typeface.DEFAULT;
		chapVerseTypeface = Typeface.DEFAULT;
		if (inVersion.fontFileName != null && inVersion.fontFileName.length() > 0)
			{
			File font = new File(BART.root, inVersion.fontFileName);
			if (font.exists())
				{
				try
					{
					mainTypeface = Typeface.createFromFile(font);
					}
				catch (RuntimeException e)
					{	// An unreadable font leaves the default
					BART.debug(TextStyle.class.getName() + " setVersion", "Cannot load font " + font + ": " + e, Level.WARNING);
					}
				}
			else
				BART.debug(TextStyle.class.getName() + " setVersion", "Font " + font + " not found", Level.WARNING);
			}
		for (int i : new int[] {0, 5, 6, 7, 8})
			paints[i].setTypeface(mainTypeface);
		for (int i : new int[] {1, 3})
			paints[i].setTypeface(chapVerseTypeface);
		for (Paint p : titlePaints)
			p.setTypeface(mainTypeface);

		MainView mv = inVersion.mainView;
		Float scale = BART.mScaleFactorArray.get(inVersion.version);
		if (mv != null && scale != null)
			mv.mScaleFactor = Math.max(BART.minScaleFactor, Math.min(scale, BART.maxScaleFactor));
		setGlossStyle(inVersion);
		}


	// Glosses in English use the default typeface, glosses in another language the version's interface font
	public void setGlossStyle(Version inVersion)
		{
		Typeface tf = Typeface.DEFAULT;
		if (!"English".equals(inVersion.glosLang) && inVersion.interfaceFont != null && inVersion.interfaceFont.exists())
			{
			try
				{
				tf = Typeface.createFromFile(inVersion.interfaceFont);
				}
			catch (RuntimeException e)
				{
				BART.debug(TextStyle.class.getName() + " setGlossStyle", "Cannot load font " + inVersion.interfaceFont + ": " + e, Level.WARNING);
				}
			}
		paints[2].setTypeface(tf);
		}


	float scale()
		{
		float s = version != null && version.mainView != null ? version.mainView.mScaleFactor : 0;
		return s > 0 ? s : 1;
		}


	// Point size of paint i before scaling
	public float getFontSize(int i)
		{
		return fontSizes[i];
		}


	public Paint getPaint(int i)
		{
		Paint p = paints[i];
		p.setTextSize(fontSizes[i] * scale());
		p.setColor(Theme.colorText);
		return p;
		}


	public Paint getTitlePaint(int titleType)
		{
		Paint p = titlePaints[titleType >= 0 && titleType < titlePaints.length ? titleType : 16];
		p.setTextSize(titleFontSize(titleType) * scale());
		p.setColor(Theme.colorText);
		return p;
		}


	// Height of one line of a title type, in pixels
	public int getTitleLineHeight(int titleType)
		{
		return (int) Math.ceil(getTitlePaint(titleType).getFontSpacing());
		}
}
