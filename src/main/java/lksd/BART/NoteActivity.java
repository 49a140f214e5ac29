package lksd.BART;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;

/**
 * This Activity appears as a dialog showing the user's note on the verse ref, which
 * GestureListener sets before starting it when the note marker at a verse's end is tapped.
 * Clicking the text closes it with RESULT_OK.
 */
public class NoteActivity extends Activity {
	public static String ref;

	// Debugging
	private static final boolean D = true;

	// Context margins
	private static final int margin = 25;

	@Override
	protected void
	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (D) BART.debug("NoteActivity onCreate " + ref);
		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);
		if (ref == null)
		{
			finish();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Display display = getWindowManager().getDefaultDisplay();
		DefnView v = new DefnView(this, ref + "\n\n" + Notes.getNote(ref),
				display.getWidth() - (margin * 2), display.getHeight() / 2);
		v.showIn(this);
	}
}
