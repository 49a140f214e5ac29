package lksd.BART;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * The main activity. Both panes, bookmarks, zoom and the split flag live in static fields shared
 * across activity instances.
 */
public class BART extends Activity {
    public static BART BARTActivity;
    public static MainView mainView;
    public static MainView mainViewLower;

    public DrawerLayout mDrawerLayout;
    public ListView mDrawerListLeft;

    public static boolean bAskingPermissionForAllFiles = false;
    public static boolean bAskingPermissionToReadFile, bAskingPermissionToWriteFile;

    // zoom
    public static float minScaleFactor = 0.5f;
    public static float maxScaleFactor = 15f;

    public static boolean bKeepPlayingInBackground = false;

    public static boolean bDisplayNavigation = false;

    public static Map<String, Float> mScaleFactorArray = new HashMap<String, Float>();

    /**
     * There are ten bookmark slots, indexed by bookmark number minus one.
     */
    public static String[] bookmarkBook = new String[10];
    public static int[] bookmarkChap = new int[10];
    public static int[] bookmarkVerse = new int[10];

    public static String[] versionName = new String[0];
    public static NavigationBar navigationBar;

    public static boolean bSplitLayout = true;
    public static boolean bLastTouchedMain = true;
    public static int viewHeight;

    public static Map<String, Boolean> versionOpenedMap = new HashMap<String, Boolean>();

    public static Map<String, String> beforeSearchArray = new HashMap<String, String>();
    public int currentView = 0;

    void requestGoToChapter() {
        final Dialog dialog = doDialog("Go to chapter", "Go to chapter...", "Go", "", "Cancel", true);
        final Button buttonOK = (Button) dialog.findViewById(R.id.bt_pc_OK_button);

        final EditText input = (EditText) dialog.findViewById(R.id.et_pc_forDialog);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        input.setText("0");
        // The default "0" is preselected so that typing replaces it.
        input.setSelection(0, 1);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickOfGoButton(input);
                dialog.dismiss();
            }
        });

        input.setOnKeyListener((view, i, keyEvent) -> {
            if (i == KeyEvent.KEYCODE_ENTER) {
                handleClickOfGoButton(input);
                dialog.dismiss();
                return true;
            }
            return false;
        });
    }

    void handleClickOfGoButton(EditText input) {
        try {
            int curChap = Integer.parseInt(input.getText().toString().trim());
            handleGoToBookChap(curChap);
        } catch (Throwable e) {
            alert("Go to chapter", "Invalid chapter number " + input.getText().toString().trim());
            debug(BART.class.getName() + " handleClickOfGoButton", "Error: " + e, Level.INFO);
        }
    }

    void handleGoToBookChap(int curChap) {
        MainView tvMainView;
        if (bLastTouchedMain) {
            tvMainView = BART.mainView;
        } else {
            tvMainView = BART.mainViewLower;
        }
        // The version swap runs before the range check, so the bound below uses the chapter table
        // of the version just switched to. KSU with 419 to 1006 becomes KSS; KSS below 419 becomes
        // KSU; KSE and KSF pair the same way. Above 1006 no swap happens.
        if ("KSU".equals(tvMainView.version.version) && curChap >= 419 && curChap <= 1006) {
            tvMainView.version.version = "KSS";
            tvMainView.version.setVersion();
        } else if ("KSS".equals(tvMainView.version.version) && curChap < 419) {
            tvMainView.version.version = "KSU";
            tvMainView.version.setVersion();
        } else if ("KSE".equals(tvMainView.version.version) && curChap >= 419 && curChap <= 1006) {
            tvMainView.version.version = "KSF";
            tvMainView.version.setVersion();
        } else if ("KSF".equals(tvMainView.version.version) && curChap < 419) {
            tvMainView.version.version = "KSE";
            tvMainView.version.setVersion();
        }

        // The accepted range is 0 up to length - 2, so with a table of length 1008 the chapters 0
        // through 1006 are accepted.
        if (curChap >= 0 && curChap < tvMainView.version.chapToVerse.length - 1) {
            tvMainView.curChap = curChap;
            tvMainView.curVerse = 1;
            tvMainView.setVerse = true;
            // History is appended only for a valid chapter, before the redraw.
            this.appendHistory();
            tvMainView.reDraw();
            if (bSplitLayout) {
                MainView tvOtherMainView;
                if (bLastTouchedMain) {
                    tvOtherMainView = BART.mainViewLower;
                } else {
                    tvOtherMainView = BART.mainView;
                }
                // The other pane follows only when it shows the same version or the other member
                // of the KSU/KSS or KSE/KSF pair. It is then forced to this pane's version so that
                // both read the same chapter numbering.
                if (tvMainView.version.version.equals(tvOtherMainView.version.version)
                        || (("KSU".equals(tvMainView.version.version) || "KSS".equals(tvMainView.version.version))
                            && ("KSU".equals(tvOtherMainView.version.version) || "KSS".equals(tvOtherMainView.version.version)))
                        || (("KSE".equals(tvMainView.version.version) || "KSF".equals(tvMainView.version.version))
                            && ("KSE".equals(tvOtherMainView.version.version) || "KSF".equals(tvOtherMainView.version.version)))) {
                    tvOtherMainView.version.version = tvMainView.version.version;
                    tvOtherMainView.version.setVersion();
                    tvOtherMainView.curChap = curChap;
                    tvOtherMainView.curVerse = 1;
                    tvOtherMainView.setVerse = true;
                    tvOtherMainView.reDraw();
                }
            }
            WriteOptions();
        } else {
            msg("Invalid chapter " + curChap);
            alert("Go to chapter", "Chapter number must be between 0 and " + tvMainView.version.chapToVerse.length);
        }
    }

    @Override
    public void onDestroy() {
        debug(BART.class.getName() + " onDestroy", "destroying", Level.INFO);
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AppStatus", "Shutdown successfully");
        // commit writes synchronously, so the status is stored before the activity is torn down.
        editor.commit();

        Player.stop();
        // Static fields outlive the activity. This is the only map reset here.
        versionOpenedMap = new HashMap<String, Boolean>();

        debug(BART.class.getName() + " onDestroy", "calling super.onDestroy", Level.INFO);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        debug(BART.class.getName() + " onPause", "pausing", Level.INFO);
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AppStatus", "Paused");
        editor.commit();

        if (Player.myMediaPlayer != null && !bKeepPlayingInBackground) {
            Player.stopVerse();
        }

        // Options are not written while a permission request is pending, because the permission
        // dialog also pauses the activity.
        if (!bAskingPermissionToReadFile && !bAskingPermissionToWriteFile && !bAskingPermissionForAllFiles) {
            WriteOptions();
        }
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        debug(BART.class.getName() + " onRestart", "restarting", Level.INFO);
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AppStatus", "Running");
        editor.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        debug(BART.class.getName() + " onSaveInstanceState", "saveInstanceState", Level.INFO);
        super.onSaveInstanceState(savedInstanceState);
        ArrayList<String> arrayListKeys;
        try {
            Set<String> keys = versionOpenedMap.keySet();
            arrayListKeys = new ArrayList<>(keys);
        } catch (Throwable e) {
            debug(BART.class.getName() + " onSaveInstanceState", "Error: " + e, Level.WARNING);
            arrayListKeys = new ArrayList<>();
        }
        // On failure an empty list is stored, so the key is always present in the bundle.
        savedInstanceState.putStringArrayList("openedVersionsTag", arrayListKeys);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        debug(BART.class.getName() + " onRestoreInstanceState", "restoreInstanceState", Level.INFO);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu key toggles the drawer in view 0. Returning false keeps the options menu from
        // being shown.
        if (currentView == 0) {
            if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
                mDrawerLayout.closeDrawer(mDrawerListLeft);
            } else {
                mDrawerLayout.openDrawer(mDrawerListLeft);
            }
        }
        return false;
    }

    public void chooseBookmark() {
        AlertDialog.Builder ab = new AlertDialog.Builder(mainView.getContext());

        MainView tvMainView;
        if (bLastTouchedMain) {
            tvMainView = mainView;
        } else {
            tvMainView = mainViewLower;
        }
        boolean bBeforeSearch = beforeSearchArray.containsKey(tvMainView.version.version);

        // Only nine bookmark slots (0 to 8) are listed, although the arrays hold ten. When a
        // "before search" entry exists it takes row 0 and shifts the bookmarks down by one.
        String[] items = new String[9 + (bBeforeSearch ? 1 : 0)];
        if (bBeforeSearch) {
            items[0] = "Before search - " + beforeSearchArray.get(tvMainView.version.version);
        }
        for (int i = 0; i < 9; i++) {
            items[i + (bBeforeSearch ? 1 : 0)] = "Go to bookmark " + (i + 1) + " - "
                    + (bookmarkBook[i].equals("null") ? "" : bookmarkBook[i] + " " + bookmarkChap[i] + ":" + bookmarkVerse[i]);
        }

        final boolean bBeforeSearch2 = bBeforeSearch;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(BART.mainView.getContext(), R.layout.context_menu_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setTextSize(18);
                textView.setPadding(5, 15, 5, 15);
                textView.setTextColor(Theme.colorText);
                textView.setBackgroundColor(Theme.colorBackground);

                return view;
            }
        };
        ab.setAdapter(adapter, (DialogInterface.OnClickListener) (dialogInterface, i) -> {
            if (bBeforeSearch2 && i == 0) {
                goToBeforeSearch();
            } else {
                // Undo the row shift so that the row index maps back to the bookmark slot.
                BARTActivity.gotoBookmark(i - (bBeforeSearch2 ? 1 : 0));
            }
        });
        setDialogTitleAndShow("Go to bookmark", ab);
    }

    void gotoBookmark(int bookmarkNumber) {
        // The current position is saved before jumping.
        saveCurrentPosn();

        MainView tvMainView;
        if (bLastTouchedMain) {
            tvMainView = mainView;
        } else {
            tvMainView = mainViewLower;
        }
        // A name that is not a Bible book abbreviation is treated as a version name. If it matches
        // no entry in versionName, nothing moves, but options are still written.
        if (!BARTData.isBibleBookAbbreviation(bookmarkBook[bookmarkNumber])) {
            for (String aVersionName : versionName) {
                if (bookmarkBook[bookmarkNumber].equals(aVersionName)) {
                    tvMainView.version.version = bookmarkBook[bookmarkNumber];
                    tvMainView.version.setVersion();

                    navigationBar.setIcons(tvMainView.version.bBook);
                    tvMainView.tryGoToRef(bookmarkBook[bookmarkNumber], bookmarkChap[bookmarkNumber], bookmarkVerse[bookmarkNumber]);
                    break;
                }
            }
        } else {
            // Bible book bookmarks move the main pane, and the lower pane only in split layout,
            // whichever pane was last touched.
            BART.mainView.tryGoToRef(bookmarkBook[bookmarkNumber], bookmarkChap[bookmarkNumber], bookmarkVerse[bookmarkNumber]);
            BART.mainView.reDraw();
            if (bSplitLayout) {
                mainViewLower.tryGoToRef(bookmarkBook[bookmarkNumber], bookmarkChap[bookmarkNumber], bookmarkVerse[bookmarkNumber]);
                mainViewLower.reDraw();
            }
        }
        WriteOptions();
    }

    void setBookmark(int bookmarkNumber, String s) {
        MainView tvMainView;
        if (bLastTouchedMain) {
            tvMainView = mainView;
        } else {
            tvMainView = mainViewLower;
        }
        // s must look like "Gen 3:16", which stores chap 3 and verse 16. Any other shape throws
        // here. For bBook versions the version name is stored instead of the first word.
        String[] elements = s.split(" ");
        if (tvMainView.version.bBook) {
            bookmarkBook[bookmarkNumber] = tvMainView.version.version;
        } else {
            bookmarkBook[bookmarkNumber] = elements[0];
        }

        elements = elements[1].split(":");
        bookmarkChap[bookmarkNumber] = Integer.parseInt(elements[0]);
        bookmarkVerse[bookmarkNumber] = Integer.parseInt(elements[1]);

        WriteOptions();
        msg(Strings.getString("bmsaved", "" + (bookmarkNumber + 1)));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent events) {
        // The first press of Back or Escape is consumed and tracked, so the framework reports the
        // matching key-up as tracked. Repeats fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && events.getRepeatCount() == 0) {
            events.startTracking();
            return true;
        }

        boolean bShiftDown = events.isShiftPressed();

        MainView tvMainView;
        // Unlike the other handlers, the lower pane is chosen only in split layout.
        if (bSplitLayout && !bLastTouchedMain) {
            tvMainView = BART.mainViewLower;
        } else {
            tvMainView = BART.mainView;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (bShiftDown) {
                    doNavigation("Prev Chap");
                } else {
                    tvMainView.onAnimateMove(0f, 50f, 250);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (bShiftDown) {
                    doNavigation("Next Chap");
                } else {
                    tvMainView.onAnimateMove(0f, -50f, 250);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (bShiftDown) {
                    doNavigation("Prev Verse");
                }
                // Left and right without Shift are consumed and do nothing.
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (bShiftDown) {
                    doNavigation("Next Verse");
                }
                return true;

            case KeyEvent.KEYCODE_PAGE_UP:
                if (bShiftDown) {
                    doNavigation("Prev Book");
                } else {
                    // Scrolls one screen minus a 100 px overlap, and 50 px more when navigation is
                    // shown. A viewHeight of 1200 scrolls 1100, or 1050 with navigation.
                    tvMainView.onAnimateMove(0f, viewHeight - 100 - (bDisplayNavigation ? 50 : 0), 500);
                }
                return true;

            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (bShiftDown) {
                    doNavigation("Next Book");
                } else {
                    tvMainView.onAnimateMove(0f, -viewHeight + 100 + (bDisplayNavigation ? 50 : 0), 500);
                }
                return true;

            case KeyEvent.KEYCODE_MINUS:
                // Views 4 and 7 ignore the zoom keys, but the key is still consumed.
                if (currentView != 4 && currentView != 7) {
                    // Each press divides or multiplies by 1.1 and clamps to minScaleFactor and
                    // maxScaleFactor. For example, 1.0 becomes 1.1, and 15 stays 15. The result is
                    // kept per version.
                    tvMainView.mScaleFactor /= 1.1;
                    tvMainView.mScaleFactor = Math.max(BART.minScaleFactor, Math.min(tvMainView.mScaleFactor, BART.maxScaleFactor));
                    BART.mScaleFactorArray.put(tvMainView.version.version, tvMainView.mScaleFactor);

                    tvMainView.setGaps();
                    tvMainView.setVerse = true;
                    float saveExtraHeight = tvMainView.lastPercentExtraHeight;
                    WriteOptions();
                    tvMainView.changedFontSize = true;
                    tvMainView.reDraw();
                    // The extra height is read before WriteOptions and the first redraw, then put
                    // back so the second redraw keeps the reading position after the font change.
                    tvMainView.percentExtraHeight = saveExtraHeight;
                    tvMainView.reDraw();
                }
                return true;

            case KeyEvent.KEYCODE_EQUALS:
                if (currentView != 4 && currentView != 7) {
                    tvMainView.mScaleFactor *= 1.1;
                    tvMainView.mScaleFactor = Math.max(BART.minScaleFactor, Math.min(tvMainView.mScaleFactor, BART.maxScaleFactor));
                    BART.mScaleFactorArray.put(tvMainView.version.version, tvMainView.mScaleFactor);

                    tvMainView.setGaps();
                    tvMainView.setVerse = true;
                    float saveExtraHeight = tvMainView.lastPercentExtraHeight;
                    WriteOptions();
                    tvMainView.changedFontSize = true;
                    tvMainView.reDraw();
                    tvMainView.percentExtraHeight = saveExtraHeight;
                    tvMainView.reDraw();
                }
                return true;
        }

        // fall thru
        return super.onKeyDown(keyCode, events);
    }
}
