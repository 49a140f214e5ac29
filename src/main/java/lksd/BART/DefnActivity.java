package lksd.BART;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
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
import java.util.logging.Level;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Dialog-style activity that shows the Strong's definition for GestureListener.strongs. The result
 * stays RESULT_CANCELED unless the user taps the text.
 */
public class DefnActivity extends Activity {
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    if (D) BART.debug("DefnActivity onCreate");

    MainView activeMainView = (BART.bLastTouchedMain ? BART.mainView : BART.mainViewLower);
    if (activeMainView != null) {
      Paint mBoxPaint = activeMainView.textStyle.getTitlePaint(16);     // title font size
      Paint.FontMetricsInt mFontMetricsInt = mBoxPaint.getFontMetricsInt();
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setupView(false);
    }
    setResult(RESULT_CANCELED);
  }
  
  private void setupView(boolean isConfigChange) {
    Display display = getWindowManager().getDefaultDisplay();
    viewWidth = display.getWidth() - 2 * margin;  // display width less the margins
    viewHeight = display.getHeight() / 2;       // height is 1/2 of display height

// read Strong's definition from binary file

// read compressed text      
    String sBuffer = "";

    String versionName = GestureListener.versionName;
    File root = GestureListener.versionRoot;
    int strongs = GestureListener.strongs;
// read offsets and decompress and append to string
    String dataFileNoPath = versionName + "Defn";
    String indexFileNoPath = versionName + "Defn" + "Ofst";              
    File dataFile = new File(root, dataFileNoPath);
    File indexFile = new File(root, indexFileNoPath);
    if (dataFile.exists() && indexFile.exists()) {
// read offsets and definitions from defn file      
      try (RandomAccessFile indexRandom = BART.openRandom(root, indexFileNoPath, "r");
        RandomAccessFile dataRandom = BART.openRandom(root, dataFileNoPath, "r")) {
// each index record is a 4-byte offset; an entry runs from its own offset to the next one
        int indexOffset = strongs * 4 - 4;                         // subtract 4 for 0-based and 1-based, multiply by 4 for 4-byte index
        indexRandom.seek(indexOffset);
        // Big-endian offsets. end is the next entry's start, so the entry length is end-start, and
        // reading past the index end throws EOFException.
        int start = indexRandom.readInt();
        int end = indexRandom.readInt();
        
        dataRandom.seek(start);
        byte[] bytes = new byte[end-start];
        dataRandom.read(bytes);

// entry is deflate-compressed UTF-8 text
        Inflater inflater = new Inflater();
        inflater.setInput(bytes, 0, end-start);
        try {
          // Inflated 1000 bytes at a time; the text is decoded once it is whole, as a character
          // may span two chunks.
          byte[] buffer = new byte[1000];
          ByteArrayOutputStream inflated = new ByteArrayOutputStream();
          int length;
          while ((length = inflater.inflate(buffer)) > 0)
            inflated.write(buffer, 0, length);
          inflater.end();
// close files      
          indexRandom.close();
          dataRandom.close();
          // The entry is prefixed with its Strong's number and a newline.
          sBuffer += strongs + "\n" + inflated.toString("utf-8");
        } catch (UnsupportedEncodingException e) {
          System.err.println("UnsupportedEncodingException " + e.toString());
        } catch (DataFormatException e) {
          System.err.println("DataFormatException " + e.toString());
          inflater.end();
        }
      } catch (IOException e) {
        BART.msg("Cannot read the definition of " + strongs);
      }
    } else {                                  // defn files don't exist
      // Missing files are reported through BART.msg, and the dialog still opens empty.
      BART.msg("Update " + versionName + " to display Strong's definitions");
    }
        
    DefnView v = new DefnView(BART.BARTActivity, sBuffer, viewWidth, viewHeight);
    if (v.viewHeight > viewHeight)
      v.viewHeight = viewHeight;    
    v.setVerticalScrollBarEnabled(true);
    v.setHorizontalScrollBarEnabled(false);
    v.setScrollContainer(true);
// a click on the child view closes the dialog
    v.getChildAt(0).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (D) BART.debug(BART.class.getName() + " setupView", "OnClickListener getChildAt", Level.INFO);
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
      }
    });
    
// set location of dialog in window
    WindowManager.LayoutParams params = getWindow().getAttributes(); 
    // The vertical offset is one full display height, as in BDBActivity.
    params.y = display.getHeight();
    getWindow().setAttributes(params);

    setContentView(v);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (D) BART.debug( BART.class.getName() + " onConfigurationChanged", 
      newConfig.keyboardHidden + " " + newConfig.orientation, Level.INFO);
    setupView(true);
  }
  
  // variables    
  // Debugging
  private static final boolean D = true;

  private ArrayAdapter<String> mVersionListArrayAdapter;
  private int viewHeight = 0;

  private static final int margin = 25;       // 25 pixel margin
  private static int viewWidth;              // display width less the margins

}
