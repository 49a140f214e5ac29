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

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Dialog-style activity that shows the Brown Driver Briggs entry for GestureListener.strongs. The
 * result stays RESULT_CANCELED unless the user taps the entry.
 */
public class BDBActivity extends Activity {
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    if (D) BART.debug("BDBActivity onCreate");

    // Uses whichever main view was touched last. If it is null, no content is built, but the
    // result is still set to canceled.
    MainView activeMainView = (BART.bLastTouchedMain ? BART.mainView : BART.mainViewLower);
    if (activeMainView != null) {
      Paint mBoxPaint = activeMainView.textStyle.getTitlePaint(16);     // title font size
      Paint.FontMetricsInt mFontMetricsInt = mBoxPaint.getFontMetricsInt();
      lineHeight = mFontMetricsInt.bottom - mFontMetricsInt.top;
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setupView(false);
    }
    setResult(RESULT_CANCELED);
  }
  
  /**
   * Rebuilds the whole view on every call, and also rereads and re-inflates the entry from the
   * files.
   */
  private void setupView(boolean isConfigChange) {
    Display display = getWindowManager().getDefaultDisplay();
    viewWidth = display.getWidth() - 2 * margin;    // display width less the margins
    // For example, a 1080x1920 display gives a view 1030 wide (25 px margin on each side) and 960
    // high.
    viewHeight = display.getHeight() / 2;           // height is 1/2 of display height

// read BDB entry from dictionary file
    String versionName = GestureListener.versionName;
    File root = GestureListener.versionRoot;
    int strongs = GestureListener.strongs;

// entries are indexed by Strong's number
    String sBuffer = "<style>@font-face {font-family: Hebrew; src: url(file:///android_asset/fonts/SILEOT.ttf);}\n.c3 {font-family: Hebrew;}</style>\n"
      + "<h2 style=\"text-align: center;" + (Theme.colorTheme.equals("Black") ? " color: white;" : "") + "\">" + "Brown Driver Briggs" + "</h2>" + "\n";

// read offsets and decompress and append to string
    boolean bErrors = false;             // file errors

    String dataFileNoPath = versionName + "BDB";
    String indexFileNoPath = versionName + "BDB" + "Ofst";              
    File dataFile = new File(root, dataFileNoPath);
    File indexFile = new File(root, indexFileNoPath);
    if (dataFile.exists() && indexFile.exists()) {
// read offsets and definitions from BDB file      
      try (RandomAccessFile indexRandom = BART.openRandom(root, indexFileNoPath, "r");
        RandomAccessFile dataRandom = BART.openRandom(root, dataFileNoPath, "r")) {
// each index record is a 4-byte offset; an entry runs from its own offset to the next one
        int indexOffset = strongs * 4 - 4;                         // subtract 4 for 0-based and 1-based, multiply by 4 for 4-byte index
        indexRandom.seek(indexOffset);
        byte[] bytes;
        // readInt reads big-endian. The second int is the next entry's start, so the index must
        // hold one offset past the highest Strong's number. Reading past the end throws
        // EOFException, which is caught below as an IOException.
        int start = indexRandom.readInt();
        int end = indexRandom.readInt();
// start equals end when no entry exists for that Strong's number
        dataRandom.seek(start);
        // A size of zero gives empty input. Inflate then returns 0 with needsInput true, and the
        // "doesn't exist" text is shown.
        int strSize = end - start;                       // bytes to be read from dictionary data file into bytes
        if (bCompressed) {           
          bytes = new byte[strSize];
          dataRandom.read(bytes);

// entry is deflate-compressed UTF-8 text
          Inflater inflater = new Inflater();
          inflater.setInput(bytes, 0, strSize);
          try {
            // Decompressed output arrives in chunks of up to 200000 bytes. Each chunk is decoded
            // and appended on its own.
            byte[] buffer = new byte[200000];
            int totalLength = 0;
            do {
              int currLength = inflater.inflate(buffer);
              // Without this break, a stream that produces no output but never finishes would loop
              // forever.
              if (currLength == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                break;                                  // empty or truncated entry
              totalLength += currLength;
              sBuffer += new String(buffer, 0, currLength, "utf-8");
            } while (!inflater.finished());
            System.err.println("totalLength " + totalLength);
            inflater.end();
            if (totalLength == 0)
              sBuffer += "<div><p>" + "BDB entry H" + strongs + " doesn't exist.</p></div>";
          } catch (UnsupportedEncodingException e) {
            System.err.println("UnsupportedEncodingException " + e.toString());
            bErrors = true;
          } catch (DataFormatException e) {
            System.err.println("DataFormatException " + e.toString());
            inflater.end();
            bErrors = true;
          }

// read uncompressed BDB entry into bytes      
        } else {             
          bytes = new byte[strSize];
          dataRandom.read(bytes);     
          String entry = new String(bytes, StandardCharsets.UTF_8);
          if (!entry.equals(""))
            sBuffer += entry;
          else
            sBuffer += "<div><p>" + "BDB entry H" + strongs + " doesn't exist.</p></div>";
        }

// close files      
        indexRandom.close();
        dataRandom.close();
      } catch (IOException e) {
        bErrors = true;
      }
    } else {    // BDB files don't exist
      sBuffer += "<div><p>" + "Cannot find BDB Dictionary.</p></div>";
    }
    // The error text is added after the heading and any text already appended.
    if (bErrors)
      sBuffer += "<div><p>" + "Cannot read BDB entry H" + strongs + ".</p></div>";
    
// display entry
    BDBView v = new BDBView(BART.BARTActivity,sBuffer, viewWidth, viewHeight);
    v.activity = this;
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
    // Rebuilds for the new display size.
    setupView(true);
  }
  
  // variables    
  // Debugging
  private static final boolean D = true;

  private ArrayAdapter<String> mVersionListArrayAdapter;
  private int viewHeight = 0;

  private static final int margin = 25;       // 25 pixel margin
  /**
   * Static, so the value is shared by every instance.
   */
  private static int viewWidth;              // display width less the margins
  private static int lineHeight;
  
  /**
   * Selects the inflate path. When false, entry bytes are read as plain UTF-8.
   */
  private boolean bCompressed = true;            // true for compressed dictionary

}
