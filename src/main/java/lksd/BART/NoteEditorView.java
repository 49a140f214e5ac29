package lksd.BART;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.logging.Level;

/**
 * Full-screen editor of the note on one verse, opened from the long-press menu ("Create note
 * for ..." / "Edit note for ..."). Like HelpView, the constructor builds its own view tree and
 * installs it as the activity's content; the caller sets BART.currView to it and currentView to
 * 13. Save writes the note (a blank note is deleted), Delete removes it, and Cancel or the Back
 * key (BART.onKeyUp calls doCancel) leave it as it was. Each returns to the main view.
 */
public class NoteEditorView extends View {
	// The editor on screen, for doCancel
	private static NoteEditorView editor = null;
	private final String ref;
	private final EditText editText;

	public NoteEditorView(BART bart, String inRef) {
		super(bart);
		ref = inRef;
		editor = this;
		BART.debug("NoteEditorView", "Editing note for " + ref, Level.INFO);

		LinearLayout layout = new LinearLayout(bart);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Theme.colorBackground);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		TextView title = new TextView(bart);
		title.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		title.setTextColor(Theme.colorTitleBarText);
		title.setTextSize(16);
		title.setText(" Note for " + ref);
		layout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// The text box takes the room the title and buttons leave
		editText = new EditText(bart);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
				InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		editText.setSingleLine(false);
		editText.setGravity(Gravity.TOP | Gravity.START);
		editText.setTextColor(Theme.colorText);
		editText.setText(Notes.getNote(ref));
		editText.setSelection(editText.getText().length());
		layout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

		LinearLayout buttons = new LinearLayout(bart);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		addButton(buttons, "Save", v -> save(editText.getText().toString()));
		// Only an existing note can be deleted
		if (Notes.hasNote(ref))
			addButton(buttons, "Delete", v -> save(""));
		addButton(buttons, "Cancel", v -> doCancel("Cancel button pressed"));
		layout.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		bart.setContentView(layout);

		// The keyboard only shows once the text box has the focus on screen
		editText.postDelayed(() -> {
			editText.requestFocus();
			InputMethodManager imm = (InputMethodManager) bart.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) imm.showSoftInput(editText, 0);
		}, 200);
	}

	private void addButton(LinearLayout row, String label, View.OnClickListener listener) {
		Button b = new Button(getContext());
		b.setText(label);
		b.setOnClickListener(listener);
		row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
	}

	// Saves the note (blank deletes it) and returns to the main view; if it cannot be written the
	// editor stays, so the text is not lost
	private void save(String note) {
		if (!Notes.setNote(ref, note)) {
			BART.msg("Unable to save the note for " + ref);
			return;
		}
		// The note marker at the verse's end changes the layout of both panes
		for (MainView mv : new MainView[] {BART.mainView, BART.mainViewLower}) {
			if (mv == null) continue;
			mv.changedFontSize = true;
			mv.setVerse = true;
		}
		close();
	}

	private void close() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		editor = null;
		BART.returnToMainView();
	}

	/**
	 * Leaves the editor without changing the note. reason says what closed it, for the log.
	 */
	public static void doCancel(String reason) {
		BART.debug("NoteEditorView doCancel", reason, Level.INFO);
		if (editor != null)
			editor.close();
		else
			BART.returnToMainView();
	}
}
