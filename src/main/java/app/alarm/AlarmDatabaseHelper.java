/*
 * Stores alarms and a list of songs in an SQLite database named "AlarmManager" at schema version
 * 2, with two tables whose create statements are built once in the static block. onCreate builds
 * both tables, and onUpgrade adds the message column to older files. Alarms are inserted with an
 * id chosen by SQLite and then updated, deleted or read back by that id. Songs are written with
 * ids that saveSongs assigns from 1, so deleteAllSongs should clear the table before a new save or
 * clashing ids fail to insert.
 */
package app.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.Alarm;
import model.Song;

public final class AlarmDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Alarms table: id is the integer primary key, so SQLite assigns it when insertAlarm leaves it
     * out, and enable holds 1 or 0.
     */
    private static final String createAlarmsTableSql;
    private static final String createSongsTableSql;

    static {
        new Companion();
        // copyOf with the same length only passes the array as the varargs; the seven values fill
        // the seven %s slots in order, table name first.
        createAlarmsTableSql = String.format("Create table %s ( %s integer primary key, %s integer, %s integer,%s integer,%s text,%s integer)",
                Arrays.copyOf(new Object[]{"alarms",
                        "id",
                        "hour",
                        "minute",
                        "repeatDates",
                        "enable",
                        "mess"
                }, 7));
        createSongsTableSql = String.format("Create table %s ( %s integer primary key, %s text,%s text,%s integer)",
                Arrays.copyOf(new Object[]{"alarms_songs",
                        "id",
                        "name",
                        "song_path",
                        "duration"
                }, 5));
    }

    public AlarmDatabaseHelper(Context context) {
        // Version 2: a fresh install runs onCreate, whose table already has the message column,
        // while an older file goes through onUpgrade.
        super(context, "AlarmManager", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createAlarmsTableSql);
        db.execSQL(createSongsTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Handles only the move to version 2; rows that already exist get null in the new column.
        if (newVersion > oldVersion && newVersion == 2) {
            String format = String.format("ALTER TABLE %s ADD COLUMN %s %s DEFAULT %s",
                    Arrays.copyOf(new Object[]{"alarms", "mess", "integer", "null"}, 4));
            db.execSQL(format);
        }
    }

    /**
     * Writes the song's own id, so the caller must set it first, as saveSongs does; insert returns
     * the new row id, or -1 if the row could not be written, such as on a duplicate id.
     */
    public final long insertSong(Song song) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", song.getId());
        values.put("name", song.getTitle());
        values.put("song_path", song.getPath());
        values.put("duration", song.getDuration());
        return db.insert("alarms_songs", null, values);
    }

    /**
     * Leaves id out so SQLite picks a new one; the returned row id is that new alarm id, and the
     * caller needs it for later update or delete.
     */
    public final long insertAlarm(Alarm alarm) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("hour", alarm.getHour());
        values.put("minute", alarm.getMinute());
        values.put("repeatDates", alarm.getRepeatDates());
        values.put("enable", alarm.isEnabled() ? 1 : 0);
        values.put("mess", alarm.getMessage());
        return db.insert("alarms", null, values);
    }

    /**
     * Returns how many rows changed, which is 0 when no row has the alarm's id.
     */
    public final int updateAlarm(Alarm alarm) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("hour", alarm.getHour());
        values.put("minute", alarm.getMinute());
        values.put("repeatDates", alarm.getRepeatDates());
        values.put("enable", alarm.isEnabled() ? 1 : 0);
        values.put("mess", alarm.getMessage());
        return db.update("alarms", values, "id=?", new String[]{String.valueOf(alarm.getId())});
    }

    /**
     * Returns the alarm's id, not the number of rows removed, so the result is the same whether or
     * not a row existed.
     */
    public final long deleteAlarm(Alarm alarm) {
        getWritableDatabase().delete("alarms", "id=?", new String[]{String.valueOf(alarm.getId())});
        return alarm.getId();
    }

    /**
     * Opening the writable database here runs onCreate or onUpgrade now instead of on the first
     * query.
     */
    public final void open() {
        getWritableDatabase();
    }

    public final void deleteAllSongs() {
        getWritableDatabase().delete("alarms_songs", null, null);
    }

    /**
     * The long id is written into the SQL text; with no matching row the method returns null.
     * Columns are read by name, and enable equal to 1 becomes true.
     */
    public final Alarm getAlarm(long _id) {
        SQLiteDatabase db = getReadableDatabase();
        String format = String.format("Select * from %s where %s = %s",
                Arrays.copyOf(new Object[]{"alarms", "id", Long.valueOf(_id)}, 3));
        Cursor cursor = db.rawQuery(format, null);
        Alarm alarm = null;
        if (cursor != null && cursor.moveToFirst()) {
            alarm = new Alarm();
            alarm.setId(cursor.getInt(cursor.getColumnIndex("id")));
            alarm.setHour(cursor.getInt(cursor.getColumnIndex("hour")));
            alarm.setMinute(cursor.getInt(cursor.getColumnIndex("minute")));
            alarm.setRepeatDates(cursor.getInt(cursor.getColumnIndex("repeatDates")));
            alarm.setEnabled(cursor.getInt(cursor.getColumnIndex("enable")) == 1);
            alarm.setMessage(cursor.getString(cursor.getColumnIndex("mess")));
        }
        // The cursor is closed before returning on both the found and not-found paths.
        if (cursor != null) cursor.close();
        return alarm;
    }

    /**
     * Rows come back sorted by id, which is the order saveSongs numbered them; an empty table
     * gives an empty list.
     */
    public final List<Song> getAllSongs() {
        List<Song> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String format = String.format("Select * from %s order by %s ASC",
                Arrays.copyOf(new Object[]{"alarms_songs", "id"}, 2));

        Cursor cursor = db.rawQuery(format, null);
        Song song;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                song = new Song();
                song.setId(cursor.getInt(cursor.getColumnIndex("id")));
                song.setTitle(cursor.getString(cursor.getColumnIndex("name")));
                song.setPath(cursor.getString(cursor.getColumnIndex("song_path")));
                song.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                list.add(song);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return list;
    }

    /**
     * Skips null and unselected songs and overwrites each selected song's id with a running count,
     * e.g. [A selected, B not, C selected] gives A=1 and C=2.
     */
    public final void saveSongs(List<Song> songs) {
        int songId = 1;
        for (Song song : songs) {
            if (song != null) if (song.isSelected()) {
                song.setId(songId);
                Log.d("TestSongSave", "songId:" + song.getId() + " - songName:" + song.getTitle());
                insertSong(song);
                songId++;
            }
        }
    }

    /**
     * Maps each row exactly as getAlarm does and returns an empty list when there are no alarms.
     */
    public final List<Alarm> getAllAlarms() {
        List<Alarm> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String format = String.format("Select * from %s order by %s ASC",
                Arrays.copyOf(new Object[]{"alarms", "id"}, 2));
        Cursor cursor = db.rawQuery(format, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Alarm alarm = new Alarm();
                alarm.setId(cursor.getInt(cursor.getColumnIndex("id")));
                alarm.setHour(cursor.getInt(cursor.getColumnIndex("hour")));
                alarm.setMinute(cursor.getInt(cursor.getColumnIndex("minute")));
                alarm.setRepeatDates(cursor.getInt(cursor.getColumnIndex("repeatDates")));
                alarm.setEnabled(cursor.getInt(cursor.getColumnIndex("enable")) == 1);
                alarm.setMessage(cursor.getString(cursor.getColumnIndex("mess")));
                list.add(alarm);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return list;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
