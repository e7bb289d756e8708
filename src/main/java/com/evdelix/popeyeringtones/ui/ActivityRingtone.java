/*
 * Lists CONST.ringtones with a play button on each row and opens an option dialog when a row is
 * tapped. One MediaPlayer and the playing index track the single clip being previewed, and both
 * are released when the screen stops. A dialog choice is saved in CONST's selection fields and
 * then gated: CONTACT asks for the contacts permission through MyPermission, default tones need
 * the system write-settings screen, and SHARE needs nothing. SetTone runs once the gate passes,
 * either at once or from onRequest or onActivityResult.
 */
package com.evdelix.popeyeringtones.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdelix.popeyeringtones.CONST;
import com.evdelix.popeyeringtones.GSRingtone;
import com.evdelix.popeyeringtones.R;
import com.evdelix.popeyeringtones.SetTone;
import com.evdelix.popeyeringtones.permission.MyPermission;
import com.evdelix.popeyeringtones.permission.PermissionListener;

/**
 * The bundled clips: preview one, or set or share it from the option dialog.
 */
public class ActivityRingtone extends MyPermission implements PermissionListener {

    /**
     * Both serve as request codes and as SELECTED_TYPE values, so they must not equal
     * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM (1, 2, 4).
     */
    private static final int CONTACT = 104;
    private static final int SHARE = 105;

    private ArrayAdapter<GSRingtone> adapter;
    private MediaPlayer mediaPlayer;
    /**
     * -1 when no player exists; otherwise the position of the clip that mediaPlayer holds.
     */
    private int playing = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone);

        findViewById(R.id.back_bt).setOnClickListener(view -> onBackPressed());

        // Backed by CONST.ringtones itself, so AudioStream.listRingtones must have filled it
        // before this screen opens.
        adapter = new ArrayAdapter<GSRingtone>(this, R.layout.item_ringtone, CONST.ringtones) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_ringtone, parent, false);
                ((TextView) row.findViewById(R.id.name)).setText(getItem(position).SHOW_FILENAME);
                ImageView play = row.findViewById(R.id.play);
                // mediaPlayer is non-null whenever playing equals a real position, because
                // releasePlayer resets both together; the && check keeps a null player from being
                // touched.
                play.setImageResource(position == playing && mediaPlayer.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
                // Listeners are set on every bind because recycled rows serve other positions.
                play.setOnClickListener(view -> preview(position));
                row.setOnClickListener(view -> optionMenu(position));
                return row;
            }
        };
        ((ListView) findViewById(R.id.ringtoneList)).setAdapter(adapter);
    }

    /**
     * Plays the clip, or pauses it when it is the one playing; one clip at a time.
     */
    private void preview(int position) {
        // A tap on a new clip swaps players and starts it, and a tap on the same clip toggles it.
        // E.g. tapping 2 creates a player and plays, tapping 2 again pauses, and tapping 0
        // releases 2's player and plays 0.
        if (position != playing) {
            releasePlayer();
            mediaPlayer = MediaPlayer.create(this, CONST.rawArray[position]);
            // Redraws when the clip ends so its icon returns to play; playing keeps its value, so
            // the next tap restarts the same player.
            mediaPlayer.setOnCompletionListener(mp -> adapter.notifyDataSetChanged());
            playing = position;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
        adapter.notifyDataSetChanged();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playing = -1;
    }

    @Override
    protected void onStop() {
        // Stops any preview when the screen leaves view, and redraws so the icons show play on
        // return.
        releasePlayer();
        adapter.notifyDataSetChanged();
        super.onStop();
    }

    private void optionMenu(int position) {
        Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_lay);
        // rows and types are parallel arrays: row i triggers types[i], and type 0 only closes the
        // dialog.
        int[] rows = {R.id.lay1, R.id.lay2, R.id.lay3, R.id.lay4, R.id.lay5, R.id.lay6};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION, CONTACT, SHARE, 0};
        for (int i = 0; i < rows.length; i++) {
            int type = types[i];
            dialog.findViewById(rows[i]).setOnClickListener(view -> {
                dialog.dismiss();
                if (type != 0) {
                    setTone(position, type);
                }
            });
        }
        dialog.show();
    }

    private void setTone(int position, int type) {
        // The selection goes into static fields first because the later callbacks that run SetTone
        // receive no position.
        CONST.POS = position;
        CONST.SELECTED_SHOW_FILE_NAME = CONST.ringtones.get(position).SHOW_FILENAME;
        CONST.SELECTED_TYPE = type;
        if (type == CONTACT) {
            startPermission(Manifest.permission.WRITE_CONTACTS, CONTACT);
        } else if (type == SHARE || Settings.System.canWrite(this)) {
            new SetTone(this).execute();
        } else {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())), 404);
        }
    }

    @Override
    public void onRequest(int requestCode) {
        if (requestCode == CONTACT) {
            new SetTone(this).execute();
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, String permission) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 505 && resultCode == RESULT_OK) {
            AudioActivity.assignPickedContact(this, data);
        } else if (requestCode == 404 && Settings.System.canWrite(this)) {
            new SetTone(this).execute();
        }
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_link) + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }
}
