/*
 * Persists audio messages in the audio_messages table and maps rows back to AudioMessage objects.
 * The four flags (viewed, transmitted, sending, synchronized) are stored as 1 or 0 integers. Each
 * public method opens a writable connection, runs its query or change, and closes it again. The
 * per-task count and the unread check do not touch the database themselves; they build on
 * getAllByTask. get reports a missing id by throwing, while getByUuid returns null.
 */
package br.com.fenrora.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.fenrora.exceptions.AudioMessageNotFoundException;
import br.com.fenrora.models.AudioMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * AudioMessagesHelper provides access methods to the audio messages table.
 */
public class AudioMessagesHelper {

    private static final String TAG = AudioMessagesHelper.class.getName();
    private AutemDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public AudioMessagesHelper(Context context) {
        dbHelper = new AutemDatabaseHelper(context);
    }

    /**
     * Asks for a writable connection even for reads; the handle stays in the shared database field
     * until close.
     */
    private void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    private void close() {
        dbHelper.close();
    }

    /**
     * An empty table yields an empty list, never null.
     */
    public List<AudioMessage> getAll() {
        List<AudioMessage> audios = new ArrayList<>();
        open();

        Cursor cursor = database.query("audio_messages", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            audios.clear();
            while (!cursor.isAfterLast()) {
                AudioMessage audio = cursorToAudioMessage(cursor);
                audios.add(audio);
                cursor.moveToNext();
            }
        }
        cursor.close();
        close();
        return audios;
    }

    /**
     * Reads every row and keeps, in Java, those whose service id equals taskId. Example: rows with
     * service_id 5, 8 and 5 and a taskId of 5 return the two rows with 5.
     */
    public List<AudioMessage> getAllByTask(long taskId) {
        List<AudioMessage> audios = new ArrayList<>();
        open();

        Cursor cursor = database.query("audio_messages", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            audios.clear();
            while (!cursor.isAfterLast()) {
                AudioMessage audio = cursorToAudioMessage(cursor);

                if (audio.getServiceId() == taskId) {
                    audios.add(audio);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        close();
        return audios;

    }

    /**
     * Returns the number of audio messages for a specific task
     *
     * @param taskId The task id
     * @return Number of audio messages
     */
    public int getAudioMessagesNumber(Long taskId) {
        // Counts by building the whole list for the task; a null taskId throws
        // NullPointerException when it is unboxed to long.
        return getAllByTask(taskId).size();
    }

    /**
     * This method search all messages for a task id and returns if there are some not viewed message
     */
    public boolean checkTaskHasNewMessages(Long taskId) {
        // A task with no messages leaves this false; the loop stops at the first message not yet
        // viewed.
        boolean hasNewMessages = false;

        List<AudioMessage> audios = getAllByTask(taskId);
        for (AudioMessage message : audios) {
            if (!message.isViewed()) {
                hasNewMessages = true;
                break;
            }
        }

        return hasNewMessages;
    }

    /**
     * Throws AudioMessageNotFoundException when no row has this _id, after the cursor and
     * connection have already been closed.
     */
    public AudioMessage get(long id) throws AudioMessageNotFoundException {
        open();
        AudioMessage audio = null;

        Log.d(TAG, "get() called with id: " + id);

        String whereClause = "_id=?";
        String[] whereArgs = {String.valueOf(id)};
        Cursor cursor = database.query("audio_messages", null, whereClause, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            audio = cursorToAudioMessage(cursor);
        }
        cursor.close();
        close();

        if (audio == null) {
            throw new AudioMessageNotFoundException("Audio message not found for id: " + id);
        }

        return audio;
    }



    /**
     * Unlike get, a missing uuid gives null, so callers must check the result.
     */
    public AudioMessage getByUuid(String uuid) {
        open();
        AudioMessage audio = null;

        Log.d(TAG, "getByUuid() called with: " + uuid);

        String whereClause = "uuid=?";
        String[] whereArgs = {uuid};
        Cursor cursor = database.query("audio_messages", null, whereClause, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            audio = cursorToAudioMessage(cursor);
        }
        cursor.close();
        close();

        return audio;
    }

    /**
     * Returns the new row id, or -1 on failure; the model's own id is not written. Column names
     * such as tranmitted and isSyncronized must match the table and the names read in
     * cursorToAudioMessage exactly.
     */
    public long insert(AudioMessage audio) {
        open();
        long id;
        ContentValues values = new ContentValues();
        values.put("path", audio.getPath());
        values.put("service_id", audio.getServiceId());
        values.put("uuid", audio.getUuid());
        values.put("sender", audio.getSender());
        values.put("nickname", audio.getNickname());
        values.put("timestamp", audio.getTimestamp());
        values.put("client_id", audio.getClientId());
        values.put("mobile_user_id", audio.getUserId());

        // Boolean values
        values.put("viewed", audio.isViewed() ? 1 : 0);
        values.put("tranmitted", audio.isTransmitted() ? 1 : 0);
        values.put("sending", audio.isSending() ? 1 : 0);
        values.put("isSyncronized", audio.isSynchronized() ? 1 : 0);

        id = database.insert("audio_messages", null, values);
        close();
        return id;
    }

    /**
     * Rewrites every stored field of the row whose _id matches, including uuid and the flags; an
     * unknown id changes nothing.
     */
    public void update(AudioMessage audioMessage) {
        open();

        ContentValues values = new ContentValues();
        values.put("path", audioMessage.getPath());
        values.put("service_id", audioMessage.getServiceId());
        values.put("uuid", audioMessage.getUuid());
        values.put("sender", audioMessage.getSender());
        values.put("nickname", audioMessage.getNickname());
        values.put("timestamp", audioMessage.getTimestamp());
        values.put("client_id", audioMessage.getClientId());
        values.put("mobile_user_id", audioMessage.getUserId());

        // Boolean values
        values.put("viewed", audioMessage.isViewed() ? 1 : 0);
        values.put("tranmitted", audioMessage.isTransmitted() ? 1 : 0);
        values.put("sending", audioMessage.isSending() ? 1 : 0);
        values.put("isSyncronized", audioMessage.isSynchronized() ? 1 : 0);

        String whereClause = "_id=?";
        String[] whereArgs = {String.valueOf(audioMessage.getId())};
        database.update("audio_messages", values, whereClause, whereArgs);
        close();
    }

    /**
     * Only the message's id is used to pick the row.
     */
    public void delete(AudioMessage audioMessage) {
        open();

        String whereClause = "_id=?";
        String[] whereArgs = {String.valueOf(audioMessage.getId())};
        database.delete("audio_messages", whereClause, whereArgs);
        close();
    }

    /**
     * Any nonzero flag value reads as true, so both 1 and 2 give true. service_id is read with
     * getInt. The debug logs read the flag columns once more before they are decoded.
     */
    private AudioMessage cursorToAudioMessage(Cursor cursor) {
        String path = cursor.getString(cursor.getColumnIndex("path"));
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        int serviceId = cursor.getInt(cursor.getColumnIndex("service_id"));
        String sender = cursor.getString(cursor.getColumnIndex("sender"));
        String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
        String clientId = cursor.getString(cursor.getColumnIndex("client_id"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        long userId = cursor.getLong(cursor.getColumnIndex("mobile_user_id"));

        // Boolean values
        Log.d(TAG, "transmitted :" + cursor.getInt(cursor.getColumnIndex("tranmitted")));
        Log.d(TAG, "viewed: " + cursor.getInt(cursor.getColumnIndex("viewed")));
        Log.d(TAG, "sync: " + cursor.getInt(cursor.getColumnIndex("isSyncronized")));

        boolean isViewed = cursor.getInt(cursor.getColumnIndex("viewed")) != 0;
        boolean isTransmitted = cursor.getInt(cursor.getColumnIndex("tranmitted")) != 0;
        boolean isSending = cursor.getInt(cursor.getColumnIndex("sending")) != 0;
        boolean isSynchronized = cursor.getInt(cursor.getColumnIndex("isSyncronized")) != 0;

        AudioMessage audioMessage = new AudioMessage();
        audioMessage.setId(id);
        audioMessage.setClientId(clientId);
        audioMessage.setServiceId(serviceId);
        audioMessage.setNickname(nickname);
        audioMessage.setSender(sender);
        audioMessage.setTimestamp(timestamp);
        audioMessage.setPath(path);
        audioMessage.setUuid(uuid);
        audioMessage.setTransmitted(isTransmitted);
        audioMessage.setSynchronized(isSynchronized);
        audioMessage.setSending(isSending);
        audioMessage.setViewed(isViewed);
        audioMessage.setUserId(userId);

        return audioMessage;
    }
}
