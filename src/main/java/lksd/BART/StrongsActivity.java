package lksd.BART;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * This Activity appears as a dialog showing the Strong's definition of the
 * selected word. Clicking the text closes it with RESULT_OK.
 */
public class StrongsActivity extends Activity {
	// Member fields
	private ArrayAdapter<String> mVersionListArrayAdapter;
	// Debugging
	private static final boolean D					= true;

	// Context margins + separator bars 
	private static final int margin = 25;

	// viewWidth and viewHeight
	static private int viewWidth;
	private int viewHeight = 0;
	/**
	 * Selects inflating each record; when false the record is read as raw UTF-8.
	 */
	private boolean bCompressed = true;

	@Override
	protected void
	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (D) BART.debug("StrongsActivity onCreate");
		MainView curMainView;
		if (BART.bLastTouchedMain)
			curMainView = BART.mainView;
		else
			curMainView = BART.mainViewLower;
		
		if (curMainView != null)
		{
			curMainView.textStyle.getTitlePaint(16).getFontMetricsInt();
	
			// Setup the window
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Runs after requestWindowFeature, which must come before setContentView inside
			// setupView. With no main view nothing is shown and the result stays CANCELED.
			setupView(false);
		}
		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);
	}

	private void
	setupView(boolean bOrientChange)
	{
		Display display = getWindowManager().getDefaultDisplay();
		// The width leaves margin on each side: 1080 gives 1030. The height is half the display.
		viewWidth = display.getWidth() - (margin * 2);
		viewHeight = display.getHeight() / 2;

		String base = GestureListener.versionName;
		File loc = GestureListener.versionRoot; 
		int strongs = GestureListener.strongs;
		String dataName = base + "Strongs"; 
		String ofstName = dataName + "Ofst"; 
		
		File data = new File(loc, dataName);
		File ofst = new File(loc, ofstName);

		// Stays empty when either file is missing or reading fails, and the view then shows no
		// text.
		String strongsData = "";

		// Read the strongs definition into strongsData
		if (data.exists() && ofst.exists()) { 
			int start = 0;
			int end = 0;
			try (RandomAccessFile strongsOfst = BART.openRandom(loc, ofstName, "r");
				RandomAccessFile strongsDefn = BART.openRandom(loc, dataName, "r")) {
				// The offset table holds 4-byte ints from Strong's number 1; entry n is the start
				// and entry n+1 the end. Example: number 5 seeks 16 and reads the ints at 16 and
				// 20. Number 0 seeks -4, which throws and leaves the text empty.
				strongsOfst.seek(((strongs - 1) * (Integer.SIZE / 8))); 
				start = strongsOfst.readInt();
				end = strongsOfst.readInt();
				strongsDefn.seek(start);
				if (bCompressed) 
				{

					int n = end - start;
					int totalLength = 0;
					byte[] ba = new byte[n];

					// Decompress the bytes
					strongsDefn.read(ba);
					Inflater decompresser = new Inflater();
					decompresser.setInput(ba, 0, n);
					byte[] result = new byte[1000];
					// The text is decoded from all the bytes so far, as a character may span two
					// chunks.
					ByteArrayOutputStream inflated = new ByteArrayOutputStream();
					try {
						while (!decompresser.finished()) {
							int resultLength = decompresser.inflate(result);
							totalLength += resultLength;
							inflated.write(result, 0, resultLength);
							strongsData = inflated.toString("utf-8");
						}
						System.err.println("totalLength " + totalLength);
						decompresser.end();
					} catch (UnsupportedEncodingException e) {
						System.err.println("UnsupportedEncodingException " + e.toString());
					} catch (DataFormatException e) {
						System.err.println("DataFormatException " + e.toString());
						decompresser.end();
					}


				}
				else
				{
					byte[] strongsRecord = new byte[end - start];
					strongsDefn.read(strongsRecord);
					strongsData = new String(strongsRecord, StandardCharsets.UTF_8);
				}


				strongsOfst.close();
				strongsDefn.close();
			} catch (IOException e) {

			}
		}

		// Set up a view to hold the text of the definition
		StrongsView sView = new StrongsView(BART.BARTActivity, strongsData, viewWidth, viewHeight);
		// The view is never taller than half the display.
		if (sView.viewHeight > viewHeight) sView.viewHeight = viewHeight;

		// Make the view scroll vertically
		sView.setVerticalScrollBarEnabled(true);
		sView.setHorizontalScrollBarEnabled(false);
		sView.setScrollContainer(true);

		// Set the on click listener for the text

		sView.getChildAt(0).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void
					onClick(View v) 
					{
						BART.debug(BART.class.getName()+" setupView","OnClickListener getChildAt", Level.INFO);
						// Create the result Intent
						Intent intent = new Intent();
						// Set result and finish this Activity
						setResult(Activity.RESULT_OK, intent);
						// A click returns RESULT_OK with an empty intent.
						finish();
					}
				});

		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		wmlp.y = display.getHeight();
		getWindow().setAttributes(wmlp);

		setContentView(sView);
	}

	@Override
	protected void
	onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void
	onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (D) BART.debug(BART.class.getName()+" onConfigurationChanged", newConfig.keyboardHidden+" "+newConfig.orientation, Level.INFO);
		// Rebuilt so sizes follow the new display; the record is read and inflated again.
		setupView(true);
	}

}
