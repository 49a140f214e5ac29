package lksd.BART;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BART extends Activity
{
	public static String[] versionName = new String[0];
	public static MainView mainView;
	public static MainView mainViewLower;
	public static boolean bLastTouchedMain = true;
	public static File root;
	public static Map<Integer, Boolean> wordHiliteMap = new HashMap<>();
	public static Map<String, ArrayList> tagList = new HashMap<>();
	public static String currentList = "";

	public static TitleBar titleBar;
	public static Activity currentActivity = null;
	public static BART     BARTActivity;

	public static Pattern refPattern = Pattern.compile("^(...) ([0-9][0-9]*):([0-9][0-9]*)(-[0-9][0-9]*)*$");   // Ref looks like Jhn 3:16. Save which part we need (3 and 16)

	public static Dialog doDialog(String sTitle, String sMessage, String sOkText, String sNeutralText, String sCancelText, boolean brequestFocus)
	{
		final Dialog dialog = new Dialog(currentActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);

		LinearLayout ll = dialog.findViewById(R.id.ll_pc_dialog);
		ll.setBackgroundColor(Theme.colorBackground);

		final EditText et = dialog.findViewById(R.id.et_pc_forDialog);
		if (brequestFocus)
		{
			et.setTextColor(0xff000000);
			// The delay puts focus and the soft keyboard after dialog.show() below, once the
			// window exists.
			et.postDelayed(() -> {
				InputMethodManager imm = (InputMethodManager) BARTActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				et.requestFocus();
				imm.showSoftInput(et, 0);
			}, 200);
		}
		else
		{
			// This relies on the order of children in R.layout.dialog. Index 2 is dropped when no
			// text entry is wanted.
			ll.removeViewAt(2);
		}

		LinearLayout tl = dialog.findViewById(R.id.tv_pc_dialogTitleBg);
		tl.setBackground(Theme.makeTitleButtonDrawable());

		TextView tv = dialog.findViewById(R.id.tv_pc_dialogTitle);
		tv.setText(sTitle);
		tv.setTextColor(Theme.colorTitleBarText);

		tv = dialog.findViewById(R.id.tv_pc_message);
		tv.setText(sMessage);
		tv.setBackgroundColor(Theme.colorBackground);
		tv.setTextColor(Theme.colorText);

		LinearLayout buttonLayout = dialog.findViewById(R.id.bt_container);
		buttonLayout.setBackgroundColor(0xffcccccc);

		Button b = dialog.findViewById(R.id.bt_pc_OK_button);
		b.setText(sOkText);

		b = dialog.findViewById(R.id.bt_pc_cancel_button);
		if (sCancelText.equals(""))
		{
			b = dialog.findViewById(R.id.bt_pc_OK_button);
			b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});

			// Index 2 must be removed before the neutral button at index 1. Removing index 1 first
			// would shift the later child down.
			buttonLayout.removeViewAt(2);
		}
		else
		{
			b.setText(sCancelText);
			b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
		}

		b = dialog.findViewById(R.id.bt_pc_neutral_button);
		if (sNeutralText.equals(""))
			buttonLayout.removeViewAt(1);
		else
			b.setText(sNeutralText);

		dialog.show();
		return dialog;
	}

	public void createNewList(final Spinner spinner)
	{
		final Dialog dialog = doDialog("New List", "Enter name of new list...", "New", "", "Cancel", true);

		Button b = dialog.findViewById(R.id.bt_pc_OK_button);
		final EditText et = dialog.findViewById(R.id.et_pc_forDialog);
		// This replaces the dismiss-only listener doDialog may set. An empty or duplicate name
		// only shows an alert and closes the dialog.
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String newList = et.getText().toString();
				if ("".equals(newList))
				{
					alert("New List", "You must enter a name for the new list.");
					dialog.dismiss();
					return;
				}

				if (tagList.containsKey(newList))
				{
					alert("New List", "List \"" + newList + "\" already exists.");
					dialog.dismiss();
					return;
				}

				debug("Creating list " + newList);
				ArrayList verses = new ArrayList<String>();
				tagList.put(newList, verses);
				currentList = newList;
				titleBar.setListSelection();
				WriteOptions();
				writeVerseList(currentList);

				setVerseListDrawer();

				dialog.dismiss();

				// Now update spinner if present
				if (spinner != null)
				{
					TagListView.listView.invalidate();
					CustomSpinnerAdapter adapter = (CustomSpinnerAdapter) spinner.getAdapter();
					adapter.add(newList);
					spinner.setSelection(spinner.getCount() - 1);
				}
			}
		});
	}

	public void copyList(final Spinner spinner)
	{
		final Dialog dialog = doDialog("Copy List", "Enter name of new list to copy \"" + currentList + "\" to.", "Copy", "", "Cancel", true);

		Button b = dialog.findViewById(R.id.bt_pc_OK_button);
		final EditText et = dialog.findViewById(R.id.et_pc_forDialog);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String newList = et.getText().toString();
				if ("".equals(newList))
				{
					alert("Copy List", "You must enter a name for the new list.");
					dialog.dismiss();
					return;
				}

				if (currentList.equals(newList))
				{
					alert("Copy List", "Copying list \"" + currentList + "\" to itself doesn't do much.");
					dialog.dismiss();
					return;
				}

				// "History" and "Search" are refused as copy targets. An existing name prompts
				// first and then overwrites that list.
				if ("Search".equals(newList) || "History".equals(newList))
				{
					alert("Copy List", "Lists \"History\" and \"Search\" are special lists that are generated automatically. You cannot copy to them.");
					dialog.dismiss();
					return;
				}

				if (tagList.containsKey(newList))
				{
					dialog.dismiss();
					final Dialog dialog2 = doDialog("Copy List", "List \"" + newList + "\" already exists. Do you want to overwrite it?", "Yes", "", "Cancel", false);
					Button b2 = dialog2.findViewById(R.id.bt_pc_OK_button);
					b2.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							copyList(newList, spinner);
							dialog2.dismiss();
						}
					});
					return;
				}

				copyList(newList, spinner);
				dialog.dismiss();
			}
		});
	}

	@SuppressWarnings("unchecked")
	void copyList(String newList, Spinner spinner)
	{
		debug("Copying list " + currentList + " to " + newList);
		// The entries go into a new ArrayList, so later changes to either list do not affect the
		// other.
		ArrayList verses = new ArrayList<String>();
		verses.addAll(tagList.get(currentList));
		tagList.put(newList, verses);
		currentList = newList;
		titleBar.setListSelection();
		WriteOptions();
		writeVerseList(currentList);

		setVerseListDrawer();

		if (spinner != null)
		{
			TagListView.listView.invalidate();
			CustomSpinnerAdapter adapter = (CustomSpinnerAdapter) spinner.getAdapter();
			adapter.add(newList);
			spinner.setSelection(spinner.getCount() - 1);
		}
	}

	public void removeList(final Spinner spinner)
	{
		final Dialog dialog = doDialog(("History".equals(currentList) ? "Clear" : "Remove") + " list " + currentList,
				"Are you sure you want to " + ("History".equals(currentList) ? "clear" : "remove") + " list \"" + currentList + "\"?", "Remove", "", "Cancel", false);

		Button b = dialog.findViewById(R.id.bt_pc_OK_button);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// "History" is cleared and kept under its key. Every other list is removed from
				// tagList.
				if ("History".equals(currentList))
				{
					ArrayList<String> al = tagList.get("History");
					al.clear();
					writeVerseList(currentList);
				}
				else
				{
					debug("Removing list " + currentList);
					tagList.remove(currentList);

					// If we're removing Search, also clear wordHilite map
					if ("Search".equals(currentList) && (wordHiliteMap != null) && (wordHiliteMap.size() > 0))
						wordHiliteMap.clear();

					// This runs while currentList still names the removed list.
					writeVerseList(currentList);
					// At least one list must remain. The HashMap iteration order decides which
					// list becomes current.
					currentList = (String) tagList.keySet().toArray()[0];
					titleBar.setListSelection();
					WriteOptions();
					debug("Setting currentList to " + currentList);

					if (spinner != null)
					{
						// Now update spinner if present
						String toRemove = (String) spinner.getSelectedItem();
						// The spinner entry is removed by its selected item, so the selection must
						// still be on the removed list.
						CustomSpinnerAdapter adapter = (CustomSpinnerAdapter) spinner.getAdapter();
						adapter.remove(toRemove);
						spinner.setSelection(0);
					}
					setVerseListDrawer();
				}

				dialog.dismiss();
			}
		});
	}

	public static void setDialogButtonLayout(AlertDialog dialog)
	{
		// The positive button's parent is stretched to full width with weight 1 and right gravity.
		LinearLayout.LayoutParams positveButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		positveButtonLL.weight = 1;
		positveButtonLL.gravity = Gravity.RIGHT;
		View positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		LinearLayout parent = (LinearLayout) positiveButton.getParent();
		parent.setLayoutParams(positveButtonLL);
	}

	void sortList()
	{
		debug("Sorting list " + currentList);
		ArrayList<String> verseList = tagList.get(currentList);

		Collections.sort(verseList, (ref1, ref2) -> {
			// A reference may end in a verse range such as "-3"; group(4) picks that up
			// and the last verse of the range is used.
			Matcher m = refPattern.matcher(ref1);
			if (m.find())
			{
				String book1 = m.group(1); // Three letter book name
				int chap1 = Integer.parseInt(m.group(2));
				// The repeated group keeps only its last match. "Jhn 3:16-18" gives group(4) "-18"
				// and verse 18, and "Jhn 3:16" gives 16.
				int v1 = (m.group(4) != null) && !"".equals(m.group(4)) ? Integer.parseInt(m.group(4).substring(1)) : Integer.parseInt(m.group(3));

				// and the next one
				m = refPattern.matcher(ref2);
				if (m.find())
				{
					String book2 = m.group(1);
					int chap2 = Integer.parseInt(m.group(2));
					int v2 = (m.group(4) != null) && !"".equals(m.group(4)) ? Integer.parseInt(m.group(4).substring(1)) : Integer.parseInt(m.group(3));

					// Get book numbers. If either is unknown, or both are the same, compare chapter and verse
					int book1Inx = BARTData.getAbsBookNameInx(book1);
					int book2Inx = BARTData.getAbsBookNameInx(book2);
					// References in the same book, or with a book name BARTData does not know, are
					// ordered by chapter and then verse alone.
					if ((book1Inx < 0) || (book2Inx < 0) || (book1Inx == book2Inx))
					{
						if (chap1 != chap2)
							return Integer.compare(chap1, chap2);
						else
							return Integer.compare(v1, v2);
					}
					else
						return Integer.compare(book1Inx, book2Inx);
				}
				else
				{
					debug(BART.class.getName() + " sortList", "Error: invalid reference " + ref2, Level.SEVERE);
					return (0);
				}
			}
			else
			{
				debug(BART.class.getName() + " sortList", "Error: invalid reference " + ref1, Level.SEVERE);
				// A reference that does not match refPattern compares equal to anything and stays
				// where the sort leaves it.
				return (0);
			}
		});

		// Save modified list
		tagList.put(currentList, verseList);

		writeVerseList(currentList);
		msg(currentList + " list sorted. " + verseList.size() + " entries");
	}

	// Reads a big-endian 32 bit int stored one byte per char
	int readInt(BufferedReader br)
	{
		int supportVerse;

		try
		{
			// The first byte is left unmasked so that end of stream (-1) carries through the
			// shifts: four -1 reads give -1, which the verse scan treats as end of file. Bytes 00
			// 00 01 2C give 300.
			supportVerse = br.read();
			supportVerse = (supportVerse << 8) | (br.read() & 0xff);
			supportVerse = (supportVerse << 8) | (br.read() & 0xff);
			supportVerse = (supportVerse << 8) | (br.read() & 0xff);
		}
		catch (IOException e)
		{
			debug("createHighlightVerseList", "Error: IOException - " + e, Level.SEVERE);
			supportVerse = 0;
		}

		return (supportVerse);
	}

	int readShort(BufferedReader br)
	{
		int supportVerse;

		try
		{
			// The first byte is masked, so end of stream gives 0xFFFF (65535) rather than a
			// negative value.
			supportVerse = (br.read() & 0xff);
			supportVerse = (supportVerse << 8) | (br.read() & 0xff);
		}
		catch (IOException e)
		{
			debug("createHighlightVerseList", "Error: IOException - " + e, Level.SEVERE);
			supportVerse = 0;
		}

		return (supportVerse);
	}

	void createHighlightVerseList()
	{
		ArrayList<String> verses = new ArrayList<>();

		// Save empty verse list
		tagList.put("Highlights", verses);
		writeVerseList("Highlights");

		MainView mv = bLastTouchedMain ? mainView : mainViewLower;

		// The highlighter file is looked for in root first, then in the version folder
		File f = new File(root, mv.version.version + "Highlighter");
		if (!f.exists())
			f = new File(mv.version.versionRoot, mv.version.version + "Highlighter");

		if (f.exists())
		{
			try
			{
				// ISO-8859-1 maps each byte to one char from 0 to 255, so read() returns the raw
				// byte values of these binary files.
				BufferedReader brSupport = new BufferedReader(new InputStreamReader(new FileInputStream(f), "ISO-8859-1"));
				BufferedReader brVerse = new BufferedReader(new InputStreamReader(new FileInputStream(new File(mv.version.versionRoot,
						mv.version.version + "Verse")), "ISO-8859-1"));
				try
				{
					// The verse file starts with a 4-byte word number, followed by one record per
					// verse: book, chapter and verse (2-byte shorts plus 2 padding bytes in the
					// new format, single bytes plus 1 padding byte in the old), then the 4-byte
					// word number where the next verse starts.
					int bookNo, chapNo, verseNo;

					// Get the first verse
					int oldLen = readInt(brVerse);
					if (mv.version.bNewVerseFormat)
					{
						bookNo = readShort(brVerse);
						chapNo = readShort(brVerse);
						verseNo = readShort(brVerse);
						readShort(brVerse);            // Discard 2 bytes
					}
					else
					{
						bookNo = brVerse.read() & 0xff;
						chapNo = brVerse.read() & 0xff;
						verseNo = brVerse.read() & 0xff;
						brVerse.read(); // Burn last char for 4 bytes per verse
					}
					// The current verse covers word numbers oldLen up to nLen - 1. With oldLen 10
					// and nLen 25, word 12 is word 3 of the verse.
					int nLen = readInt(brVerse);

					long wordNo = 0;
					int oldCh = 0;

					// One char per word in the highlighter file; look for changes in highlighting
					while (true)
					{
						int ch = brSupport.read();
						if (ch != oldCh)
						{
							debug("createHighlightVerseList: finding verse containing word " + wordNo);
							while (wordNo >= nLen)
							{
								// wordNo is in a later verse
								if (mv.version.bNewVerseFormat)
								{
									bookNo = readShort(brVerse);
									chapNo = readShort(brVerse);
									verseNo = readShort(brVerse);
									readShort(brVerse);            // Discard 2 bytes
								}
								else
								{
									bookNo = brVerse.read() & 0xff;
									chapNo = brVerse.read() & 0xff;
									verseNo = brVerse.read() & 0xff;
									brVerse.read(); // Burn last char for 4 bytes per verse
								}
								int nextLen = readInt(brVerse);
								// A negative length means readInt hit the end of the verse file.
								// This path saves the list and returns without reaching the final
								// save below.
								if (nextLen < 0)
								{
									// End of verse file
									brSupport.close();
									brVerse.close();
									writeVerseList("Highlights");
									msg("Hightlight verse list created. " + verses.size() + " entries");
									currentList = "Highlights";
									titleBar.setListSelection();
									return;
								}
								oldLen = nLen;
								nLen = nextLen;
							}
							// For a version with bBook set, every verse uses book[0]. Otherwise
							// bookNo is 1-based.
							String verseRef = mv.version.book[mv.version.bBook ? 0 : bookNo - 1] + " " + chapNo + ":" + verseNo;

							debug("createHighlightVerseList: change in highlight at word " + (wordNo - oldLen + 1) + " of " + verseRef + " now " + ch);

							if (ch > 0)
							{
								debug("createHighlightVerseList: adding verse " + verseRef);
								if (!verses.contains(verseRef))
									verses.add(verseRef);
							}

							// End of highlighter file
							if (ch < 0)
							{
								brSupport.close();
								brVerse.close();
								break;
							}
							oldCh = ch;
						}
						wordNo++;
					}
				}
				catch (IOException e)
				{
					debug("createHighlightVerseList", "Error: IOException - " + e, Level.SEVERE);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				debug("createHighlightVerseList", "Error: UnsupportedEncodingException - " + e, Level.SEVERE);
			}
			catch (FileNotFoundException e)
			{
				debug("createHighlightVerseList", "Error: FileNotFoundException - " + e, Level.SEVERE);
			}
		}

		// Save verse list
		writeVerseList("Highlights");
		msg("Hightlight verse list created. " + verses.size() + " entries");
		currentList = "Highlights";
		titleBar.setListSelection();
	}

	void createNotesVerseList()
	{
		ArrayList<String> verses = new ArrayList<>();
		// The empty list is written under "Notes" first, then filled and written again.
		tagList.put("Notes", verses);
		writeVerseList("Notes");

		Notes.CreateList(verses);

		writeVerseList("Notes");
		msg("Notes verse list created. " + verses.size() + " entries");
		currentList = "Notes";
		titleBar.setListSelection();
	}

	String[] getFullVersionList()
	{
		// Group 9 is the required space and the text after it. For example "KJV 1/2/2020 10:30 5
		// King James" gives "KJV - King James".
		Pattern pattern = Pattern.compile("^(...) ([0-9]+)/([0-9]+)/([0-9]+) ([0-9]+):([0-9]+) ([0-9]+)( [0-9]+\\.[0-9]+\\.[0-9]+)?(\\ .*)$");
		File f;
		FileInputStream fis;
		BufferedReader br;
		Matcher m;
		String[] result = new String[versionName.length];

		for (int i = 0; i < versionName.length; i++)
		{
			// Get version folder
			f = getVersionFolder(versionName[i] + "Version.txt");
			if (f != null)
			{
				// And version file
				f = new File(f, versionName[i] + "Version.txt");
				if (f.exists())
				{
					try
					{
						fis = new FileInputStream(f);
						br = new BufferedReader(new InputStreamReader(fis));

						String read = br.readLine();
						// An empty file or an IOException leaves result[i] null. The other failure
						// paths fall back to the bare version name.
						if (read != null)
						{
							m = pattern.matcher(read);
							if (m.find() && (m.group(9) != null)) // Group 9 is the full name
								result[i] = versionName[i] + " -" + m.group(9);
							else
								result[i] = versionName[i];
						}
					}
					catch (IOException e)
					{
						debug(BART.class.getName() + " getFullVersionList", "IOException: in getFullVersionList() " + e.getMessage(), Level.SEVERE);
					}
				}
				else
				{
					debug(BART.class.getName() + " getFullVersionList", "Cannot find version file " + versionName[i], Level.SEVERE);
					result[i] = versionName[i];
				}
			}
			else
			{
				debug(BART.class.getName() + " getFullVersionList", "Cannot find root folder for " + versionName[i], Level.SEVERE);
				result[i] = versionName[i];
			}
		}
		return (result);
	}
}
