package lksd.BART;

//
// A book's name in a version (Version.refBook), shown in the title bar and in copied text in
// place of the book code. It is a word form of the version's word table, so glyph versions get
// its glyphs; the BookNames line of <V>Version.txt gives the form of each book.
//
public class Reference extends Word
	{
	public Reference(Version inVersion, int inWordInx)
		{
		HeadingWord.loadWordForm(this, inVersion, inWordInx,
				inVersion.mainView != null && inVersion.mainView.textStyle != null ? inVersion.mainView.textStyle.getPaint(0) : null);
		}
	}
