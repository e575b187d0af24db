/*
 * Shows one task's conversation, mixing text, audio and image messages, and lets the user add to
 * it. onActivityCreated reads the task id from the arguments, stores this fragment on the
 * application object and wires the paperclip, mic and send controls; refreshUI then rebuilds the
 * list from the database helpers. Text is inserted through the content provider, followed by a
 * sync request and a refresh. Holding the mic records to one scratch file, and a long enough
 * recording is copied to a task-named file, stored and queued for upload. Images pass a background
 * storage check before the camera or gallery opens, and the results are stored, compressed and
 * shown after a delay.
 */
package br.com.fenrora.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.adapters.MessagesAdapter;
import br.com.fenrora.application.AutemApplication;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.AttributionHelper;
import br.com.fenrora.database.helpers.AudioMessagesHelper;
import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.database.helpers.MessagesHelper;
import br.com.fenrora.events.OnBackPressedListener;
import br.com.fenrora.events.OnFocusListener;
import br.com.fenrora.models.Attribution;
import br.com.fenrora.models.AudioMessage;
import br.com.fenrora.models.Image;
import br.com.fenrora.models.Message;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.receivers.DownloadMessageCompleted;
import br.com.fenrora.services.Beeper;
import br.com.fenrora.services.R;
import br.com.fenrora.services.audio.AudioUploader;
import br.com.fenrora.services.audio.AudioUploader_v26;
import br.com.fenrora.services.images.ImageCompressor;
import br.com.fenrora.services.messages.UpdateMessages;
import br.com.fenrora.services.messages.UpdateMessages_v26;
import br.com.fenrora.utils.NetworkUtils;
import br.com.fenrora.utils.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two listener interfaces supply onWindowFocusChanged, which marks messages viewed, and
 * onBackPressed, which swaps in the task details screen.
 */
public class ListMessages extends Fragment implements OnFocusListener, OnBackPressedListener {

    /**
     * Argument key for the task id; getArguments() is dereferenced without a null check, so the
     * fragment must be created with a Bundle, and a missing key reads as 0.
     */
    public static final String TASK_ID = "task_id";
    /**
     * Scopes every query, becomes service_id on sent messages and prefixes audio and image file
     * names; image queries and rows cast it to int.
     */
    private long taskId;

    /**
     * Reassigned on every refreshUI call, together with the adapter and layout manager below.
     */
    RecyclerView mRecyclerView;
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    /**
     * Serves both as the activity request code and as the action code passed to
     * CheckStorageStatusTask, so onActivityResult and onPostExecute compare against the same
     * value.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final String IMAGE_EXTENSION = ".jpg";

    /** CONSTANTS FOR TAKING PICTURE FROM GALLERY **/
    private static final int REQUEST_GALLERY = 2;

    /**
     * Loaded once in onActivityCreated and dereferenced by refreshUI, setupMic,
     * stopRecordingWithRetry and onActivityResult, so those assume a stored session exists.
     */
    private User user;
    /**
     * Formats the recording timer; updateRecordingLabel feeds it a Date built from nSecsRecording
     * * 1000, so 75 seconds becomes a Date of 75000 ms.
     */
    private SimpleDateFormat timeFormatter;
    /**
     * Seconds shown in the recording label; advanced once per timer tick and reset to 0 on
     * ACTION_UP.
     */
    private int nSecsRecording;

    /** CONSTANTS FOR RECORDING VOICE **/
    private static final int PERMISSION_REQUEST_RECORD_AUDIO = 1;
    /**
     * The single live recorder: created in startRecording, stopped, released and nulled in
     * stopRecording, so a null value means nothing is recording.
     */
    private MediaRecorder mRecorder;
    /**
     * Scratch path reused by every recording; recordings that are kept are copied to a unique file
     * before the next press overwrites this one.
     */
    private String mFileName = null;
    private static final String AUDIO_EXTENSION = ".mp4";
    /**
     * Minimum length in ms; both the hold time and the recorded file's duration must exceed it for
     * the audio to be kept.
     */
    private static final int RECORDING_TRIGGER = 900;//900 milliseconds
    /**
     * stopRecordingWithRetry loops from 0 up to and including this value, so 1 allows two
     * attempts.
     */
    private static final int RETRY_LIMIT = 1;
    private static final String TAG = ListMessages.class.getName();

    /**
     * Last image file created by takeSnapshot or the gallery branch of onActivityResult.
     */
    private File currentFile;

    /**
     * These views come from the host activity's layout, looked up in onActivityCreated; the attach
     * panel and showProgress use them.
     */
    private View mBlurredBackground;
    private View mContainerAttach;
    private View mListMessages;
    private View mProgressView;
    private View mButtonBox;
    /**
     * Duration in ms of each fade in showProgress.
     */
    private static final long SHORT_ANIMATION_TIME = 200;

    /** CONSTANTS FOR STORAGE CHECKING **/
    private CheckStorageStatusTask mCheckStorageStatusTask = null;
    /**
     * Shown when the storage check reports blocking enabled and usage above size.
     */
    private static final String DEFAULT_STORAGE_ERROR_MESSAGE = "Limite para armazenamento de arquivos excedido!\nEntre em contato para mais informações.";
    /**
     * Written by checkStorageInfo on the background thread and read in onPostExecute on the main
     * thread after the task ends.
     */
    private String mErrorMessage;
    /**
     * Time in ms of the last mic press; stopRecordingWithRetry subtracts it from the current time
     * to get the hold length.
     */
    private long actionDownPressed = 0;

    /**
     * Receiver and filter are built once; onResume registers them and onPause unregisters them.
     */
    IntentFilter intentFilter;
    DownloadMessageCompleted receiver;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the task
     * id arrives through arguments instead.
     */
    public ListMessages() {
    }

    /**
     * Wires the UI once the host activity exists, since the controls live in the activity's view
     * hierarchy rather than only in this fragment's inflated layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        user = SessionUtils.loadUser(getActivity());

        // The scratch file sits in the app's external files directory, which needs no storage
        // permission.
        mFileName = getActivity().getApplicationContext().getExternalFilesDir(null) + "/audiorecordtest" + AUDIO_EXTENSION;

        Bundle extras = getArguments();
        taskId = extras.getLong(TASK_ID);

        timeFormatter = new SimpleDateFormat("mm:ss");
        nSecsRecording = 0;

        // Stores this fragment on the application object; onPause clears the reference and
        // onResume sets it again.
        AutemApplication autemApp = (AutemApplication) getActivity().getApplicationContext();
        autemApp.listMessages = this;

        receiver = new DownloadMessageCompleted();
        intentFilter = new IntentFilter("br.com.fenrora.receivers.DOWNLOAD_MESSAGE_COMPLETED");

        // refreshUI does its own view lookups, so it can run before the attach and progress views
        // are fetched below.
        refreshUI();

        mContainerAttach = getActivity().findViewById(R.id.container_attach);
        mBlurredBackground = getActivity().findViewById(R.id.blurr_bg);
        mListMessages = getActivity().findViewById(R.id.list_messages_fragment);
        mButtonBox = getActivity().findViewById(R.id.box_for_button);
        mProgressView = getActivity().findViewById(R.id.progress);

        //setup mic icon according to audio enabled flag
        ImageView micIcon = (ImageView) getActivity().findViewById(R.id.icon_mic);

        //attach events
        ImageView fileIcon = (ImageView) getActivity().findViewById(R.id.icon_paperclip);
        setupFile(fileIcon);
        // The mic is shown and wired only when the user's audio flag is set, so the record
        // permission is requested only in that case.
        if(user.isAudioEnabled()){
            micIcon.setVisibility(View.VISIBLE);
            setupMic(micIcon);
        } else {
            micIcon.setVisibility(View.GONE);
        }

        // The send button and the keyboard's send action, set in refreshUI, both go through
        // sendMessage.
        ImageView btnSend = (ImageView) getActivity().findViewById(R.id.send_button);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(v);
            }
        });

        // These metrics are only logged.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width  = metrics.widthPixels;
        int height = metrics.heightPixels;
        Log.d(TAG, "Width: " + width);
        Log.d(TAG, "Height: " + height);
    }

    /**
     * Inflates the fragment layout; attachToRoot is false because the fragment manager adds the
     * view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView called");
        return inflater.inflate(R.layout.fragment_message_list, container, false);
    }

    /**
     * Clicking the paperclip turns it red, shows the blurred background and attach panel, and
     * binds the background, camera and gallery listeners again on every open.
     */
    public void setupFile(ImageView paperClipIcon) {
        final ImageView fileIcon = paperClipIcon;
        fileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fileIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.theme_red), PorterDuff.Mode.SRC_IN);
                mBlurredBackground.setVisibility(View.VISIBLE);
                mContainerAttach.setVisibility(View.VISIBLE);

                // Tapping outside the panel closes it and restores the blue icon without starting
                // any capture.
                mBlurredBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // set icon color blue
                        fileIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.theme_blue), PorterDuff.Mode.SRC_IN);
                        mBlurredBackground.setVisibility(View.GONE);
                        mContainerAttach.setVisibility(View.GONE);
                    }
                });

                // Both choices go through onTakeSnapshot, which hides the panel and runs the
                // storage check before the camera or gallery is opened.
                View iconCamera = getActivity().findViewById(R.id.icon_camera);
                iconCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onTakeSnapshot(REQUEST_TAKE_PHOTO);
                    }
                });

                View iconGallery = getActivity().findViewById(R.id.icon_gallery);
                iconGallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onTakeSnapshot(REQUEST_GALLERY);
                    }
                });
            }
        });
    }

    /**
     * The picked image comes back in onActivityResult under REQUEST_GALLERY, where it is decoded
     * and saved as a new JPEG.
     */
    public void choosePhotoFromGallery() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(pickPhoto, REQUEST_GALLERY);
    }

    /**
     * Press-and-hold recording: ACTION_DOWN starts the tone-then-record chain and a one-second
     * label timer, and ACTION_UP either cancels or hands off to stopRecordingWithRetry.
     */
    private void setupMic(ImageView micIcon) {

        // The boolean result is ignored; the mic is wired even when permission is still pending.
        checkRecordAudioPermission();

        final ImageView micIconx = micIcon;
        final EditText editTextMessage = (EditText) getActivity().findViewById(R.id.edit_text_message);
        final TextView textViewRecord = (TextView) getActivity().findViewById(R.id.recording_label);

        micIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stored before anything else so the hold length also covers the time
                        // spent on the tone.
                        actionDownPressed = System.currentTimeMillis();

                        // Recording is not started here but from the tone player's completion
                        // callback after a 500 ms sleep; a release before that point finds
                        // mRecorder null in stopRecording.
                        startRecordingAfterRingtone();
                        micIconx.setColorFilter(ContextCompat.getColor(getActivity(), R.color.theme_red), PorterDuff.Mode.SRC_IN);
                        editTextMessage.setVisibility(View.GONE);

                        textViewRecord.setText("00:00  < Deslize para cancelar");
                        textViewRecord.setVisibility(View.VISIBLE);

                        // Each tick updates the label and reschedules itself only while the label
                        // is visible, so hiding the label on ACTION_UP ends the chain at the next
                        // tick.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(textViewRecord.getVisibility() == View.VISIBLE) {
                                    updateRecordingLabel(textViewRecord);
                                    handler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                        break;

                    case MotionEvent.ACTION_UP:
                        // stop recording
                        micIconx.setColorFilter(ContextCompat.getColor(getActivity(), R.color.theme_blue), PorterDuff.Mode.SRC_IN);
                        editTextMessage.setVisibility(View.VISIBLE);
                        textViewRecord.setVisibility(View.GONE);
                        // Reset here as well as in updateRecordingLabel, so the next press starts
                        // counting from zero.
                        nSecsRecording = 0;

                        // X is relative to the mic view, so a release more than 50 px to the left
                        // of its left edge counts as a slide-to-cancel.
                        if(event.getX() < -50) {
                            Log.d(TAG, "cancel record action");
                            try {
                                // stop() can throw when the recorder has received no data yet; the
                                // exception is logged and nothing is stored.
                                stopRecording();
                            } catch (RuntimeException e){
                                Log.d(TAG, e.getMessage(), e);
                            }

                            Toast.makeText(getActivity(), R.string.audio_not_recorded_msg, Toast.LENGTH_SHORT).show();
                        } else {
                            Log.d(TAG, "finish record");
                            // This runs on the UI thread and includes a 500 ms sleep before the
                            // recorder is stopped.
                            stopRecordingWithRetry(RETRY_LIMIT, RECORDING_TRIGGER);
                        }

                        break;
                }
                // Every event is consumed, which keeps the view receiving the rest of the gesture,
                // including ACTION_UP; actions other than down and up change nothing.
                return true;
            }
        });
    }

    /**
     * Formats the current count and then increments it; at the first tick, one second after the
     * press, a count of 0 shows 00:00 and becomes 1, and the next tick shows 00:01.
     */
    private void updateRecordingLabel(TextView textViewRecord) {
        if(textViewRecord != null) {
            Date elapsedTime = new Date(nSecsRecording*1000);
            if(textViewRecord.getVisibility() == View.VISIBLE) {
                textViewRecord.setText(timeFormatter.format(elapsedTime) + "  < Deslize para cancelar");
                nSecsRecording++;
            } else {
                // A hidden label means recording ended, so the counter goes back to 0.
                nSecsRecording = 0; //reset
            }
        }
    }

    /**
     * Loads the start tone with MediaPlayer.create and starts the recorder from its completion
     * callback, then releases that player.
     */
    private void startRecordingAfterRingtone() {
        Log.d(TAG, "startRecordingAfterRingtone() called");
        MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.before);

        //Prepare the media player
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "setOnPreparedListener() called");
                //Starting your media player.
                mp.start();
            }
        });

        //Once the ringtone completes, start recording
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "onCompletion() called");
                try{
                    // Sleeps on the thread delivering the completion callback, putting 500 ms
                    // between the tone and the start of capture.
                    Thread.sleep(500);
                } catch(InterruptedException e){
                    Log.d(TAG, e.getMessage(), e);
                }

                // The player is released only after startRecording returns, and it is never
                // reused.
                startRecording();
                mp.release();
            }
        });
    }

    /**
     * Fire-and-forget tone playback; the completion listener releases the player.
     */
    private void playRingtone(int ringtoneId) {
        MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), ringtoneId);

        //Prepare the media player
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                //Starting your media player.
                mp.start();
            }
        });

        //Finally, releasing the media player once it's completed
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "onCompletion() called");
                mp.release();
            }
        });
    }

    /**
     * Waits 500 ms, then tries up to nTimesRetry + 1 times to stop the recorder and check the
     * file; a RuntimeException from stop() shows the hold warning and tries again, an IOException
     * is only logged before the next try, and any pass that reaches the duration check breaks out
     * whether or not the audio was kept.
     */
    private void stopRecordingWithRetry(int nTimesRetry, int minimumDuration) {
        // wait a moment before stopping the recorder
        try{
            Thread.sleep(500);
        } catch(InterruptedException e){
            Log.d(TAG, e.getMessage(), e);
        }

        // Simple retry mechanism
        for(int i = 0 ; i <= nTimesRetry ; i++) {
            Log.i(TAG, "Trying number: #" + i);

            try {
                // When stop() throws, release and nulling are skipped, so the next attempt calls
                // stop() on the same recorder.
                stopRecording();

                File file = new File(mFileName);
                Log.i(TAG, "File [" + mFileName + "] saved with size (Bytes): " + file.length());

                // A separate player is opened on the scratch file only to read its length in ms;
                // setDataSource and prepare throw IOException for an unreadable file.
                MediaPlayer mediaPlayerDuration = new MediaPlayer();
                mediaPlayerDuration.setDataSource(mFileName);
                mediaPlayerDuration.prepare();

                Log.d(TAG, "File [" + mFileName + "] duration (ms): " + mediaPlayerDuration.getDuration());

                // Hold length measured from ACTION_DOWN, including the tone and the 500 ms sleep;
                // for example, a release at 1200 ms gives about 1700 ms here.
                long totalDuration = System.currentTimeMillis() - actionDownPressed;
                Log.d(TAG, "Total duration: " + totalDuration);

                // only keep recordings longer than the minimum duration
                if(totalDuration > minimumDuration && mediaPlayerDuration.getDuration() > minimumDuration){
                    // Seconds since the epoch, the unit used for every message timestamp in this
                    // class.
                    long timestamp = new Date().getTime() / 1000;
                    String uuid = UUID.randomUUID().toString();

                    // Unique per recording: task 42 gives 42_<uuid>.mp4, and the same uuid is
                    // stored on the row.
                    String targetFileName = taskId + "_" + uuid + AUDIO_EXTENSION;
                    String targetPath = getActivity().getApplicationContext().getExternalFilesDir(null) + "/" + targetFileName;

                    // The copy finishes before the row is inserted, so a failed copy throws
                    // IOException and no row points at a partial file.
                    copyFile(new File(mFileName), new File(targetPath));

                    String clientId = user.getClientId();

                    // The sender and nickname literals mark this as the local user's message, and
                    // refreshUI renames only such messages when they belong to other users; viewed
                    // is true and the three transfer flags start false.
                    AudioMessage audioMessage = new AudioMessage();
                    audioMessage.setClientId(clientId);
                    audioMessage.setServiceId(taskId);
                    audioMessage.setNickname("Motorista");
                    audioMessage.setSender("MOTORISTA");
                    audioMessage.setTimestamp(timestamp);
                    audioMessage.setPath(targetPath);
                    audioMessage.setUuid(uuid);
                    audioMessage.setUserId(user.getId());
                    audioMessage.setViewed(true);
                    audioMessage.setTransmitted(false);
                    audioMessage.setSynchronized(false);
                    audioMessage.setSending(false);

                    // The row is inserted before the uploader is started, so it exists when the
                    // upload work runs.
                    AudioMessagesHelper audioMessagesHelper = new AudioMessagesHelper(getActivity());
                    audioMessagesHelper.insert(audioMessage);

                    //Check SDK Version
                    int currentapiVersion = Build.VERSION.SDK_INT;
                    Log.d(TAG, "Android SDK Version: " + currentapiVersion);
                    // API 26 and above enqueue work on the job-based uploader; older versions call
                    // uploadAll directly.
                    if(currentapiVersion >= Build.VERSION_CODES.O) {//"OREO" or above
                        AudioUploader_v26.enqueueWork(getActivity(), new Intent());
                    } else{
                        AudioUploader.uploadAll(getActivity());
                    }

                    refreshUI();

                    Toast.makeText(getActivity(), R.string.audio_recorded_msg, Toast.LENGTH_SHORT).show();
                    // A second tone confirms the save; playRingtone releases its own player.
                    playRingtone(R.raw.after_filtered);
                } else {
                    // Too short on either measure: vibrate and toast, with nothing copied or
                    // stored.
                    displayRecordWarning();
                }

                break;

            } catch (RuntimeException e) {
                // Shows the same warning as a too-short recording, since a failed stop usually
                // means the press ended before capture produced data.
                Log.e(TAG, "Stop Failed: " + e.getMessage(), e);
                displayRecordWarning();
            } catch(IOException e){
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Vibrates for 50 ms and shows the hold-to-record toast.
     */
    private void displayRecordWarning() {
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(getActivity().getBaseContext().VIBRATOR_SERVICE);
        vibrator.vibrate(50);//50 millis
        Toast.makeText(getActivity(), R.string.warn_hold_mic_to_record, Toast.LENGTH_SHORT).show();
    }

    /**
     * Registers the download receiver, restores the application reference that onPause cleared,
     * and reloads so messages stored while paused appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(receiver, intentFilter);
        ((AutemApplication) getActivity().getApplicationContext()).listMessages = this;
        refreshUI();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause() invoked");
        super.onPause();
        // Must pair with registerReceiver in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);

        AutemApplication autemApp = (AutemApplication) getActivity().getApplicationContext();
        // Clears the reference that onActivityCreated and onResume stored.
        autemApp.listMessages = null;
    }

    /**
     * Marks this task's messages viewed, stops the beeper, loads text, audio and non-checklist
     * image messages, renames senders, and installs a new layout manager and adapter every time.
     */
    public void refreshUI(){
        Log.d(TAG, "refreshUI() called.");
        // Delayed handlers and the application reference can call this after the fragment has
        // detached, so it returns early without an activity.
        if(getActivity() == null) {
            Log.d(TAG, "refreshUI() called but there is no context activity attached.");
            return;
        }

        // Seconds, passed as the viewed-at time for the task's other messages.
        long timestamp = new Date().getTime() / 1000;

        MessagesHelper messagesHelper = new MessagesHelper(getActivity());
        messagesHelper.markTaskMessagesAsViewed(taskId);
        messagesHelper.markOthersTaskMessagesAsViewedAt(taskId, timestamp);

        //stop the beeper
        stopBeeper();

        /** get textual messages **/
        List<Message> messageList = messagesHelper.getMessages(taskId);

        /** get audio messages **/
        AudioMessagesHelper audioMessagesHelper = new AudioMessagesHelper(getActivity());
        List<AudioMessage> audioMessagesList = audioMessagesHelper.getAllByTask(taskId);

        /** get image messages **/
        ImagesHelper imagesHelper = new ImagesHelper(getActivity());
        // The image helper takes an int task id, so taskId is narrowed here.
        List<Image> imageList = imagesHelper.getAllByTaskWhichIsNotChecklistPhoto((int) taskId);

        mRecyclerView = (RecyclerView) getActivity().findViewById(R.id.list_messages_fragment);
        mRecyclerView.setHasFixedSize(true);

        // setStackFromEnd on the next line makes the list open at its bottom.
        mLayoutManager = new LinearLayoutManager(getActivity());

        ((LinearLayoutManager) mLayoutManager).setStackFromEnd(true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        boolean showAudioRecorder = user.isAudioEnabled();

        AttributionHelper attributionHelper = new AttributionHelper(getActivity());
        // Shared by both loops, so a user resolved while renaming text messages is not looked up
        // again for audio; an id with no attribution is never cached and is queried again for each
        // of its messages.
        HashMap<Long, String> cacheNicknameUserId = new HashMap<Long, String>();
        //changing the names of messages according to user participated
        for(Message message : messageList) {
            // Only messages sent by another user under the generic sender value are renamed, to
            // that user's nickname from the task attribution; the local user's messages keep their
            // values.
            if(message.getUserId() != user.getId() && message.getSender().equalsIgnoreCase("MOTORISTA")) {

                if(cacheNicknameUserId.containsKey(message.getUserId())) {
                    message.setSender(cacheNicknameUserId.get(message.getUserId()));
                    message.setNickname(cacheNicknameUserId.get(message.getUserId()));
                } else {
                    Attribution att = attributionHelper.findByTaskIdAndUserId(message.getTaskId(), message.getUserId());
                    if(att!=null){
                        Log.d(TAG, "Attribution: " + att);
                        Log.d(TAG, "Attribution: " + att.getName());
                        Log.d(TAG, "Attribution: " + att.getNickname());

                        message.setSender(att.getNickname());
                        message.setNickname(att.getNickname());
                        cacheNicknameUserId.put(message.getUserId(), att.getNickname());
                    }
                }
            }
        }

        //changing the names of audio messages according to user participated
        for(AudioMessage audioMessage : audioMessagesList) {

            // Audio messages store the task under service id, so that value is passed as the task
            // id.
            if(audioMessage.getUserId() != user.getId() && audioMessage.getSender().equalsIgnoreCase("MOTORISTA")) {

                if(cacheNicknameUserId.containsKey(audioMessage.getUserId())) {
                    audioMessage.setSender(cacheNicknameUserId.get(audioMessage.getUserId()));
                    audioMessage.setNickname(cacheNicknameUserId.get(audioMessage.getUserId()));
                } else {
                    Attribution att = attributionHelper.findByTaskIdAndUserId(audioMessage.getServiceId(), audioMessage.getUserId());
                    if(att!=null){
                        Log.d(TAG, "Attribution: " + att);
                        Log.d(TAG, "Attribution: " + att.getName());
                        Log.d(TAG, "Attribution: " + att.getNickname());

                        audioMessage.setSender(att.getNickname());
                        audioMessage.setNickname(att.getNickname());
                        cacheNicknameUserId.put(audioMessage.getUserId(), att.getNickname());
                    }
                }
            }
        }

        // The adapter gets the three lists separately, along with the audio flag.
        mAdapter = new MessagesAdapter(getActivity(), messageList, audioMessagesList, imageList, showAudioRecorder);
        mRecyclerView.setAdapter(mAdapter);

        final EditText editText = (EditText) getActivity().findViewById(R.id.edit_text_message);
        // Pressing the keyboard's send action goes through the same sendMessage path as the
        // button; this listener is set again on every refresh.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage(editText);
                    handled = true;
                }
                return handled;
            }
        });

        ImageView micIcon = (ImageView) getActivity().findViewById(R.id.icon_mic);
    }

    /**
     * Below API 26 a stop action is sent to the Beeper service; on 26 and above this method sends
     * nothing.
     */
    private void stopBeeper() {
        int currentapiVersion = Build.VERSION.SDK_INT;
        Log.d(TAG, "Android SDK Version: " + currentapiVersion);
        if(currentapiVersion < Build.VERSION_CODES.O) { //if below "OREO" using IntentService
            Log.d(TAG, "Android version is less than 'O'");
            Intent intent = new Intent(getActivity(), Beeper.class);
            intent.setAction("br.com.fenrora.services.beeper.ACTION_STOP");
            getActivity().startService(intent);
        }
    }

    /**
     * Empty text returns without inserting; text that is only spaces is still sent.
     */
    public void sendMessage(View view) {
        EditText editText = (EditText) getActivity().findViewById(R.id.edit_text_message);
        String messageText = editText.getText().toString();

        if(messageText.isEmpty()){
            return;
        }

        long timestamp = new Date().getTime() / 1000;

        // The random uuid is stored with the row alongside the local id the provider assigns.
        String uuid = UUID.randomUUID().toString();

        // Keys are database column names; status 0 and isSyncronized 0 leave the row unsent and
        // unsynchronized, and viewed is 1 because the local user wrote it.
        ContentValues values = new ContentValues();
        values.put("message", messageText);
        values.put("uuid", uuid);
        values.put("service_id", this.taskId);
        values.put("sender", "MOTORISTA");
        values.put("nickname", "Motorista");
        values.put("timestamp", timestamp);
        values.put("mobile_user_id", user.getId());
        values.put("status", 0);
        values.put("viewed", 1);
        values.put("isSyncronized", 0);

        // The returned uri is only logged; the text box is cleared after the insert call returns.
        Uri uri = getActivity().getContentResolver().insert(BaseContentProvider.CONTENT_MESSAGES_URI, values);
        editText.setText("");

        // The update request below runs before the refresh, so the new row is already stored when
        // the sync starts and when the list reloads.
        Log.i(TAG, "New message inserted: " + uri);

        /** request a messages update after insert **/
        updateMessages();

        refreshUI();
    }

    /**
     * Starts the message sync: enqueued job work on API 26 and above, a plain started service
     * below.
     */
    private void updateMessages() {
        //Check SDK Version, if below "Oreo" start the service directly
        int currentapiVersion = Build.VERSION.SDK_INT;
        Log.d(TAG, "Android SDK Version: " + currentapiVersion);

        if (currentapiVersion >= Build.VERSION_CODES.O) {//"OREO" or above
            Log.i(TAG, "Starting UpdateMessages_v26");
            Intent updateMessagesIntent = new Intent(getActivity(), UpdateMessages_v26.class);
            UpdateMessages_v26.enqueueWork(getActivity(), updateMessagesIntent);
        }else{
            Log.i(TAG, "Starting UpdateMessages");
            Intent updateMessagesIntent = new Intent(getActivity(), UpdateMessages.class);
            getActivity().startService(updateMessagesIntent);
        }
    }

    /**
     * Any leftover recorder is released first so only one instance holds the microphone; the calls
     * follow MediaRecorder's required order of source, output format, output file and encoder,
     * then prepare and start.
     */
    private void startRecording() {

        if(mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setAudioEncodingBitRate(3);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        Log.i(TAG, "Saving audio output to file: " + mFileName);

        // A failed prepare releases and nulls the recorder, so a later stopRecording only logs the
        // null reference.
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed: " + e.getMessage(), e);
            mRecorder.release();
            mRecorder = null;
            return;
        }

        mRecorder.start();
    }

    /**
     * MediaRecorder.stop() throws RuntimeException when no valid audio has been received, and
     * callers catch it; in that case release and nulling below are skipped.
     */
    private void stopRecording(){
        if(mRecorder != null) {

            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;

        } else {
            Log.e(TAG, "mRecorder null object reference");
        }
    }

    /**
     * Returns true only if the permission was already granted; otherwise it requests the
     * permission in either branch, and the user's answer arrives later, outside this method.
     */
    private boolean checkRecordAudioPermission() {
        Log.d(TAG, "checkRecordAudioPermission called");
        boolean ok = true;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Permission to record audio not granted");
            ok = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.RECORD_AUDIO)) {

                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        PERMISSION_REQUEST_RECORD_AUDIO);

            } else {

                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        PERMISSION_REQUEST_RECORD_AUDIO);
            }
        }
        return ok;
    }

    /**
     * Copies src into dst through file channels, creating dst if it is absent and closing both
     * channels and both streams in finally.
     */
    public void copyFile(File src, File dst) throws IOException {
        FileChannel inFileChannel = null;
        FileChannel outFileChannel = null;

        FileInputStream inFile = null;
        FileOutputStream outFile = null;

        if(!dst.exists()) {
            dst.createNewFile();
        }

        try{
            inFile = new FileInputStream(src);
            outFile = new FileOutputStream(dst);

            inFileChannel = inFile.getChannel();
            outFileChannel = outFile.getChannel();

            // transferFrom may move fewer bytes than requested, so the loop continues from the
            // running offset; for 10000 bytes, a first call moving 8192 is followed by a request
            // for 1808 at position 8192, and an empty source makes one zero-length call.
            long size = inFileChannel.size();
            long transferedBytes = 0L;
            do {
                transferedBytes += outFileChannel.transferFrom(inFileChannel, transferedBytes, size - transferedBytes);
            } while (transferedBytes < size);

        } catch (Exception e) {
            // copy errors go to the caller, so no message points at an incomplete file
            throw new IOException(e);
        } finally {
            if (inFileChannel != null){
                inFileChannel.close();
            }

            if(inFile != null) {
                inFile.close();
            }

            if(outFileChannel != null) {
                outFileChannel.close();
            }

            if(outFile != null) {
                outFile.close();
            }
        }
    }

    /**
     * When the window regains focus, the same viewed-marking and beeper stop as refreshUI run
     * without reloading the list.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if(focused) {
            Log.d(TAG, "Window is focused");
            long timestamp = new Date().getTime() / 1000;
            MessagesHelper messagesHelper = new MessagesHelper(getActivity());
            messagesHelper.markTaskMessagesAsViewed(taskId);
            messagesHelper.markOthersTaskMessagesAsViewedAt(taskId, timestamp);
            stopBeeper();
        }
    }

    /**
     * Replaces this fragment with TaskDetails, passing the task's content uri under the task item
     * type key; the transaction adds nothing to the back stack.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = new TaskDetails();
        Bundle bundle = new Bundle();
        bundle.putParcelable("vnd.android.cursor.item/task", Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId));
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * A non-null task means a storage check is already running, so repeated taps are ignored until
     * onPostExecute or onCancelled clears the field.
     */
    public void onTakeSnapshot(int action) {
        Log.d(TAG, "onTakeSnapshot() called.");

        if(mCheckStorageStatusTask != null) {
            return;
        }

        mContainerAttach.setVisibility(View.GONE);
        mBlurredBackground.setVisibility(View.GONE);

        ImageView fileIcon = (ImageView) getActivity().findViewById(R.id.icon_paperclip);
        fileIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.theme_blue), PorterDuff.Mode.SRC_IN);

        // The spinner stays until the task finishes, and the action code tells onPostExecute which
        // picker to open.
        showProgress(true);
        /******************* CHECK STORAGE TASK *****************************************/
        mCheckStorageStatusTask = new CheckStorageStatusTask(action);
        mCheckStorageStatusTask.execute((Void) null);
        /*****************************************************************/
    }

    /**
     * Runs on the AsyncTask thread and blocks on the HTTP call; it starts at true, so no network,
     * an IOException or a JSONException all let the picture proceed.
     */
    private Boolean checkStorageInfo() {

        Boolean ok = true;
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            // Built from the protocol and host string resources; client 7 yields
            // <protocol>://<host>/autem/api/v4.2/clients/7/storage_info.
            String apiBaseUrl = getString(R.string.protocol) + "://" + getString(R.string.host) + "/autem/api/v4.2/clients/";
            String clientId = user.getClientId();

            String apiKey = SessionUtils.loadApiKey(getActivity());

            final String ENDPOINT = "/storage_info";

            String URL = apiBaseUrl + clientId + ENDPOINT;

            // The stored API key is sent as the whole Authorization header value.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(URL)
                    .addHeader("Authorization", apiKey)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                String responseBody = response.body().string();
                int responseCode = response.code();
                Log.i(TAG, URL + " [HTTP " + responseCode + "]");

                // Integer division maps 200 through 299 to 2.
                if (responseCode / 100 == 2) {
                    //parse values to check if storage is allowed to upload files
                    ok = parseResponse(responseBody);
                    if(!ok) {
                        mErrorMessage = DEFAULT_STORAGE_ERROR_MESSAGE;
                    }
                } else {
                    // If the error body cannot be parsed, the JSONException skips the next line,
                    // so the result stays true.
                    mErrorMessage = parseResponseError(responseBody);
                    ok = false; //not ok if HTTP response code is not 2xx_
                }
            } catch (final IOException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (final JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            Log.d(TAG, "Network is not available, proceeding to picture");
        }

        return ok;
    }

    /**
     * Expects a JSON object holding an error string; a missing key or a non-JSON body throws
     * JSONException, which checkStorageInfo catches.
     */
    private String parseResponseError(String jsonString) throws JSONException {

        Log.d(TAG, jsonString);

        JSONObject json = new JSONObject(jsonString);
        return json.getString("error");
    }

    /**
     * With blocking enabled the upload is allowed only while usage is at most size: size 1000 with
     * usage 1000 passes, usage 1001 fails; with blocking off, size and usage are not read.
     */
    private boolean parseResponse(String jsonString) throws JSONException {

        JSONObject json = new JSONObject(jsonString);
        Log.i(TAG, "BODY: " + jsonString);

        boolean storageBlockingEnabled = json.getBoolean("storage_blocking_enabled");
        if(storageBlockingEnabled) {
            int size = json.getInt("size");
            int usage = json.getInt("usage");

            if(usage > size) {
                return false; //not ok
            } else {
                return true; //ok
            }
        } else {
            return true; //the storage blocking feature is not enabled, so is allowed to store more files
        }
    }

    /**
     * Runs checkStorageInfo off the main thread, then on the main thread opens the camera or
     * gallery for the stored action, or shows mErrorMessage.
     */
    public class CheckStorageStatusTask extends AsyncTask<Void, Void, Boolean> {
        int action;
        CheckStorageStatusTask(int action) {
            this.action = action;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return checkStorageInfo();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            Log.d(TAG, "mCheckStorageStatusTask.onPostExecute: " + success);
            // Cleared first so onTakeSnapshot accepts a new request whatever happens next.
            mCheckStorageStatusTask = null;

            showProgress(false);

            if(success) {
                if(action == REQUEST_TAKE_PHOTO) {
                    // The fragment may have detached while the request ran, and both pickers need
                    // the activity.
                    if(getActivity() != null) {
                        takeSnapshot();
                    } else {
                        Log.d(TAG, "avoid null pointer exception");
                    }
                } else if(action == REQUEST_GALLERY) {
                    if(getActivity() != null) {
                        choosePhotoFromGallery();
                    } else {
                        Log.d(TAG, "avoid null pointer exception");
                    }
                } else {
                    Log.d(TAG, "Action not recognized: " + action);
                }
            } else {
                // mErrorMessage holds either the server's error text or the default storage
                // message.
                Toast.makeText(getActivity(), mErrorMessage, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Cancellation clears the guard and hides the spinner without opening anything.
         */
        @Override
        protected void onCancelled() {
            mCheckStorageStatusTask = null;
            showProgress(false);
        }
    }

    /**
     * show true hides the list and button box and shows the spinner, false does the reverse; each
     * view gets its visibility at once, then an alpha animation whose end listener sets the same
     * visibility again.
     */
    private void showProgress(final boolean show) {
        // fade the list and buttons out and the progress spinner in, or the reverse
        mListMessages.setVisibility(show ? View.GONE : View.VISIBLE);
        mListMessages.animate().setDuration(SHORT_ANIMATION_TIME).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mListMessages.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mButtonBox.setVisibility(show ? View.GONE : View.VISIBLE);
        mButtonBox.animate().setDuration(SHORT_ANIMATION_TIME).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mButtonBox.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(SHORT_ANIMATION_TIME).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Does nothing when no app can handle the capture intent; otherwise the output file is
     * created, its path saved to preferences, and the camera started.
     */
    private void takeSnapshot() {
        Log.d(TAG, "takeSnapshot() called.");

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile;
            try {

                photoFile = createImageFile();
                currentFile = photoFile;

                // onActivityResult reads the photo path back from this preference rather than from
                // currentFile.
                String AUTEM_CURRENT_PHOTO_PATH = "pref_current_photo_path";
                PreferencesManager.putString(getActivity(), AUTEM_CURRENT_PHOTO_PATH, photoFile.getPath());

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    Uri photoUri = FileProvider.getUriForFile(getActivity(), "br.com.fenrora.services.provider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                }

                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Builds only a File object in the app's external files directory, named
     * taskId_userId_yyyyMMdd_HHmmss.jpg, or without the user id when user is null; two captures in
     * the same second for the same task and user get the same name.
     */
    private File createImageFile() throws IOException {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageName = "";
        if (user != null) {
            imageName = taskId + "_" + user.getId() + "_" + timestamp;
        } else {
            imageName = taskId + "_" + timestamp;
        }

        String imageFileName = imageName + IMAGE_EXTENSION;
        return new File(getActivity().getApplicationContext().getExternalFilesDir(null), imageFileName);
    }

    /**
     * Handles camera and gallery results that come back RESULT_OK and ignores everything else;
     * user.getClientId() runs before the request code is checked, so user must be loaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        String clientId = user.getClientId();

        //Method gets the result of an image capture from a camera
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "Snapshot taken successfully");

            // The camera wrote straight to the file set by takeSnapshot, so only the path has to
            // be recovered here.
            String imageFilePath = PreferencesManager.getString(getActivity(), "pref_current_photo_path");
            Log.d(TAG, "Saving image to " + imageFilePath);

            long timestamp = 0L;
            if (imageFilePath != null) {
                Log.i(TAG, "Image successfully saved to: " + imageFilePath);

                timestamp = new Date().getTime() / 1000;
                // Stored with id 0 and the task id narrowed to int; the id returned by insert is
                // what the compressor receives.
                Image image = new Image(0, (int) taskId, false, imageFilePath, false, false, clientId, timestamp);
                ImagesHelper imagesHelper = new ImagesHelper(getActivity());
                int imageId = imagesHelper.insert(image);

                ImageCompressor.compress(getActivity().getApplicationContext(), imageId);

            } else {
                Log.d(TAG, "Image could not be saved.");
            }

            //delay refreshUI()
            Handler handler = new Handler();
            // The list reloads after 1500 ms rather than at once; refreshUI returns early if the
            // fragment has detached by then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshUI();
                }
            }, 1500);

        } else if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "Image loaded successfully");

            // The picked image comes as a content uri and is decoded to a full Bitmap, then
            // written as a new JPEG so the stored path points at a file this app owns.
            Uri targetUri = data.getData();
            try {
                File photoFile = createImageFile();
                currentFile = photoFile;
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), targetUri);
                saveImage(bitmap, photoFile);

                Log.i(TAG, "Image successfully saved to: " + currentFile.getPath());

                long timestamp = new Date().getTime() / 1000;
                Image image = new Image(0, (int) taskId, false, photoFile.getPath(), false, false, clientId, timestamp);
                ImagesHelper imagesHelper = new ImagesHelper(getActivity());
                int imageId = imagesHelper.insert(image);
                ImageCompressor.compress(getActivity().getApplicationContext(), imageId);

                //delay refreshUI()
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshUI();
                    }
                }, 1500);

            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 90 into memory, then writes the whole byte array to
     * resultFile, replacing any existing content.
     */
    public void saveImage(Bitmap bitmap, File resultFile) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] byteArray = stream.toByteArray();
        FileOutputStream fos = new FileOutputStream(resultFile);
        fos.write(byteArray);
        fos.close();
    }
}
