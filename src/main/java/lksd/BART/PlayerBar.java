package lksd.BART;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The player bar under the text (View menu "Player Bar", key 'p', a four-finger tap), shown while
 * a pane's version has audio: previous verse, play/stop, next verse, the verse playing (or last
 * played), and the playback speed, seekBarPlaySpeed (0..6 into BART.speed, kept as PlayerSpeed).
 * With SetPositions=true (bSettingPositions) a Set button marks where the next verse starts.
 */
public class PlayerBar extends LinearLayout {
    public static SeekBar seekBarPlaySpeed;

    private final Button play, set;
    private final TextView verse, speed;

    public PlayerBar(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, BART.playerBarHeight));
        button(context, "\u2039 Verse", v -> Player.step(-1));
        // as the Space key does
        play = button(context, "Play", v -> {
            if (Player.isPlaying()) Player.stopVerse();
            else Player.startPlayingVerse(TitleBar.activeView().version, Player.playingVerse, 0);
        });
        button(context, "Verse \u203a", v -> Player.step(1));
        verse = text(context);
        speed = text(context);
        seekBarPlaySpeed = new SeekBar(context);
        seekBarPlaySpeed.setFocusable(false);
        seekBarPlaySpeed.setMax(BART.speed.length - 1);
        seekBarPlaySpeed.setProgress(BART.playerSpeed);
        seekBarPlaySpeed.setContentDescription("Speed");
        seekBarPlaySpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // ReadOptions sets the bar too, and then nothing is to be written
                if (!fromUser) return;
                BART.playerSpeed = progress;
                Player.setSpeed();
                BART.WriteOptions();
                update();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        addView(seekBarPlaySpeed, new LayoutParams(0, LayoutParams.MATCH_PARENT, 3));
        if (!BART.bUsePlaybackSpeedBar) {
            speed.setVisibility(View.GONE);
            seekBarPlaySpeed.setVisibility(View.GONE);
        }
        set = button(context, "Set", v -> Player.setNextVerseStart());
    }

    private Button button(Context context, String label, OnClickListener listener) {
        Button b = NavigationBar.barButton(context);
        b.setText(label);
        b.setOnClickListener(listener);
        addView(b, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return b;
    }

    private TextView text(Context context) {
        TextView t = new TextView(context);
        t.setSingleLine(true);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(t, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.5f));
        return t;
    }

    // Shows the player's state and the speed
    public void update() {
        play.setText(Player.isPlaying() ? "Stop" : "Play");
        verse.setText(Player.version == null ? "" : Player.version.version + " " + Player.version.getRefFromVerse(Player.playingVerse));
        speed.setText(String.format(Locale.US, "%.1fx", BART.speed[BART.playerSpeed]));
        seekBarPlaySpeed.setProgress(BART.playerSpeed);
        set.setVisibility(BART.bSettingPositions ? View.VISIBLE : View.GONE);
    }

    // The theme and the options are read after the bar is built, so they are applied on each attach
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setBackgroundDrawable(Theme.makeTitleButtonDrawable());
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof TextView) ((TextView) getChildAt(i)).setTextColor(Theme.colorTitleBarText);
        update();
    }
}
