/*
 * Merges text messages, images and, optionally, audio messages into one sorted list of
 * MessageContainer entries, and renders each entry as a card in a RecyclerView. getItemViewType
 * looks up the model behind a position by id and picks one of eight card kinds, based on whether
 * the session user sent it and, for images, on the file's pixel size. onCreateViewHolder inflates
 * the card and onBindViewHolder fills it. Audio binds register their play icon and progress bar in
 * two maps keyed by message id, which the playback methods later read. A single MediaPlayer field
 * is shared, so starting one clip releases the previous one.
 */
package br.com.fenrora.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.activities.FullscreenImageActivity;
import br.com.fenrora.animations.ProgressBarAnimation;
import br.com.fenrora.database.helpers.AttributionHelper;
import br.com.fenrora.database.helpers.AudioMessagesHelper;
import br.com.fenrora.exceptions.AudioMessageNotFoundException;
import br.com.fenrora.models.Attribution;
import br.com.fenrora.models.AudioMessage;
import br.com.fenrora.models.Image;
import br.com.fenrora.models.Message;
import br.com.fenrora.models.MessageContainer;
import br.com.fenrora.models.MessageType;
import br.com.fenrora.models.User;
import br.com.fenrora.services.R;
import br.com.fenrora.services.audio.AudioDownloader;
import br.com.fenrora.utils.FontManager;
import br.com.fenrora.utils.SessionUtils;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

    private static final String TAG = MessagesAdapter.class.getName();
    /**
     * View-type codes shared by getItemViewType and the switch in onCreateViewHolder. The DRIVER
     * codes mark items attributed to the session user, and the OTHERS codes mark everything else.
     */
    private static final int DRIVER_TEXT_MESSAGE_CARD = 1;
    private static final int OTHERS_TEXT_MESSAGE_CARD = 2;
    private static final int DRIVER_AUDIO_MESSAGE_CARD = 3;
    private static final int OTHERS_AUDIO_MESSAGE_CARD = 4;
    private static final int DRIVER_IMAGE_CARD_PORTRAIT = 5;
    private static final int DRIVER_IMAGE_CARD_LANDSCAPE = 6;
    private static final int OTHERS_IMAGE_CARD_PORTRAIT = 7;
    private static final int OTHERS_IMAGE_CARD_LANDSCAPE = 8;
    /**
     * Filled in onBindViewHolder under the audio message id and read by the icon helpers. Entries
     * are added on each bind and are not removed anywhere in this class.
     */
    private final Map<Long, TextView> audioMessagesMap = new HashMap<>();
    /**
     * Progress bars keyed by audio message id, read by playDataSource to animate playback progress
     * for the clip being started.
     */
    private final Map<Long, ProgressBar> progressBarAudioMessagesMap = new HashMap<>();
    /**
     * Null whenever no clip is loaded. startPlaying creates it, and stopPlaying releases it and
     * sets it back to null, including from the completion listener.
     */
    private MediaPlayer mPlayer;
    /**
     * Path of the last clip that started successfully. playOrPauseAudioMessage compares it with
     * the tapped clip's path to decide between pausing and switching.
     */
    private String currentPlaying;

    private final Context context;
    private final List<Message> textMessages;
    private final List<AudioMessage> audioMessages;
    private final List<Image> images;
    private final boolean showAudioMessages;
    /**
     * One entry per visible card, holding id, type and timestamp; a RecyclerView position is an
     * index into this list. It is built once in the constructor, so later changes to the input
     * lists are not reflected.
     */
    private final List<MessageContainer> messagesContainers;
    /**
     * Session user captured once at construction. getItemViewType compares message user ids
     * against it.
     */
    private final User user;

    public MessagesAdapter(Context ctx, List<Message> txtMessages, List<AudioMessage> audMessages,
                           List<Image> imageList, boolean showAudioMessages) {
        Log.i(TAG, "MessagesAdapter created");
        this.context = ctx;
        this.textMessages = txtMessages;
        this.audioMessages = audMessages;
        this.images = imageList;
        this.showAudioMessages = showAudioMessages;
        this.messagesContainers = new ArrayList<>();
        this.user = SessionUtils.loadUser(ctx);
        // Must run after the three source lists and showAudioMessages are assigned, because it
        // reads all of them.
        populateMessageContainers();
    }

    /**
     * Adds a container for every text message, then every image, then every audio message when
     * showAudioMessages is true. It then sorts the combined list with MessageContainer's natural
     * ordering, so the final order does not depend on insertion order. With showAudioMessages
     * false, audio messages never get a position.
     */
    private void populateMessageContainers() {
        for (Message txtMessage : textMessages) {
            MessageContainer c = new MessageContainer(txtMessage.getId(), MessageType.TEXT, txtMessage.getTimestamp());
            messagesContainers.add(c);
        }
        for (Image image : images) {
            // Images carry a creation time rather than a message timestamp, and that value is used
            // as their sort key.
            long imageTimestamp = image.getCreatedAt();
            MessageContainer c = new MessageContainer(image.getId(), MessageType.IMAGE, imageTimestamp);
            messagesContainers.add(c);
        }
        if (showAudioMessages) {
            for (AudioMessage audMessage : audioMessages) {
                MessageContainer c = new MessageContainer(audMessage.getId(), MessageType.AUDIO, audMessage.getTimestamp());
                messagesContainers.add(c);
            }
        }
        Collections.sort(messagesContainers);
    }

    /**
     * prepare() runs synchronously, so a slow or unreadable source blocks the caller until it
     * loads or throws.
     */
    private void startPlaying(String dataSource) {
        Log.d(TAG, "startPlaying called with path: " + dataSource);
        // Release any previous player so two sources never play at once
        stopPlaying();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(dataSource);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            // A player that could not be prepared has no duration; it is released and left null.
            stopPlaying();
            return;
        }
        // Registered only after a successful start. On completion the player is released and
        // nulled, so the next tap goes through the null-player branch of playOrPauseAudioMessage.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlaying();
            }
        });
    }

    private void stopPlaying() {
        if (mPlayer != null) {
            // Setting the field to null afterwards is what startPlaying's caller and
            // playOrPauseAudioMessage test to tell whether a player exists.
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Linear scan without an early exit. It returns null when no image has the id, and the last
     * matching element if ids repeat. The two lookups below behave the same way over their own
     * lists.
     */
    private Image getImageById(long id) {
        Image imageFound = null;
        for (Image image : images) {
            if (id == image.getId()) {
                imageFound = image;
            }
        }
        return imageFound;
    }

    private Message getTextMessageById(long id) {
        Message messageFound = null;
        for (Message message : textMessages) {
            if (id == message.getId()) {
                messageFound = message;
            }
        }
        return messageFound;
    }

    private AudioMessage getAudioMessageById(long id) {
        AudioMessage messageFound = null;
        for (AudioMessage message : audioMessages) {
            if (id == message.getId()) {
                messageFound = message;
            }
        }
        return messageFound;
    }

    @Override
    public int getItemViewType(int position) {
        MessageContainer c = messagesContainers.get(position);
        if (c.getMessageType() == MessageType.TEXT) {
            Message txtMessage = getTextMessageById(c.getId());
            if (!txtMessage.getSender().equals("BASE") && txtMessage.getUserId() == user.getId()) {
                return DRIVER_TEXT_MESSAGE_CARD;
            } else {
                return OTHERS_TEXT_MESSAGE_CARD;
            }
        } else if (c.getMessageType() == MessageType.AUDIO) {
            AudioMessage audMessage = getAudioMessageById(c.getId());
            if (!audMessage.getSender().equals("BASE") && audMessage.getUserId() == user.getId()) {
                return DRIVER_AUDIO_MESSAGE_CARD;
            } else {
                return OTHERS_AUDIO_MESSAGE_CARD;
            }
        } else if (c.getMessageType() == MessageType.IMAGE){
            Image image = getImageById(c.getId());
            // Only the image header is decoded (inJustDecodeBounds), which fills outWidth and
            // outHeight without allocating pixels.
            if (image.getPath() != null) {
                File imageFile = new File(image.getPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                Log.d(TAG, "Image height: " + options.outHeight);
                Log.d(TAG, "Image width: " + options.outWidth);
                // Ownership of an image comes from its file name, not from a user-id field: any
                // underscore-separated token equal to the session user's id makes it a driver
                // card.
                if (getMobileUserIdFromFileName(imageFile.getName()) > 0) {
                    // A width smaller than its height selects the *_LANDSCAPE constant. For
                    // example, 1080×1920 returns the LANDSCAPE code, while 1920×1080 or a square
                    // returns the PORTRAIT code.
                    if (options.outWidth < options.outHeight) {
                        return DRIVER_IMAGE_CARD_LANDSCAPE;
                    } else {
                        return DRIVER_IMAGE_CARD_PORTRAIT;
                    }
                } else {
                    if (options.outWidth < options.outHeight) {
                        return OTHERS_IMAGE_CARD_LANDSCAPE;
                    } else {
                        return OTHERS_IMAGE_CARD_PORTRAIT;
                    }
                }
            } else {
                // Images with no local path fall back to the driver landscape code, without
                // inspecting a file.
                return DRIVER_IMAGE_CARD_LANDSCAPE;
            }

        } else {
            // An unrecognised message type returns -1, which matches none of the cases in
            // onCreateViewHolder.
            return -1;
        }
    }

    /**
     * Splits the name on "_" and returns the session user's id if any token equals it exactly,
     * otherwise 0. For example, "img_42_1700.jpg" with user 42 gives ["img","42","1700.jpg"] and
     * returns 42. "img_1700_42.jpg" returns 0, because its last token is "42.jpg". It reloads the
     * session user rather than using the user field.
     */
    private long getMobileUserIdFromFileName(String imageFileName) {
        String [] filenameTokens = imageFileName.split("_");
        User user = SessionUtils.loadUser(context);
        if (user == null) {
            return 0;
        } else {
            for (String token : filenameTokens) {
                if (token != null && !token.equals("") && token.equals(String.valueOf(user.getId()))) {
                    return user.getId();
                }
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MessageContainer c = messagesContainers.get(position);
        if (holder instanceof TextMessageViewHolder) {
            Message txtMessage = getTextMessageById(c.getId());
            String sender = txtMessage.getSender();
            String senderNickname = txtMessage.getNickname();
            final String message = txtMessage.getMessage();
            // A non-empty nickname replaces the raw sender name on the card.
            if (!senderNickname.isEmpty()) {
                sender = senderNickname;
            }
            if (holder.getItemViewType() == OTHERS_TEXT_MESSAGE_CARD) {
                ((TextMessageViewHolder) holder).sender.setText(sender);
            }
            // Timestamps are in seconds and are multiplied by 1000 for Date's milliseconds, so
            // 1700000000 becomes 1700000000000. They are then shown as day/month hour:minute in
            // the device's default time zone.
            Date dt = new Date(txtMessage.getTimestamp() * 1000L);
            SimpleDateFormat targetSdf = new SimpleDateFormat("dd/MM HH:mm");
            String formattedDate = targetSdf.format(dt);
            ((TextMessageViewHolder) holder).message.setText(message);
            ((TextMessageViewHolder) holder).date.setText(formattedDate);
        } else if (holder instanceof ImageViewHolder) {
            final Image image = getImageById(c.getId());
            if (image.getPath() != null) {
                File file = new File(image.getPath());
                String fileName = file.getName();
                final String filePath = file.getAbsolutePath();
                final long taskId = image.getServiceId();
                try {
                    ImageView imageView = ((ImageViewHolder) holder).image;
                    // onlyScaleDown makes the 2048×1600 resize apply only to larger sources, so
                    // small images are never enlarged. The catch shows a toast for any
                    // RuntimeException thrown while setting up the load.
                    Picasso.get().load(file).resize(2048, 1600).onlyScaleDown().into(imageView);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Toast.makeText(context,
                            "Não foi possível carregar a imagem.", Toast.LENGTH_SHORT).show();
                }
                Date dt = new Date(image.getCreatedAt() * 1000L);
                SimpleDateFormat targetSdf = new SimpleDateFormat("dd/MM HH:mm");
                String formattedDate = targetSdf.format(dt);
                ((ImageViewHolder) holder).date.setText(formattedDate);
                ((ImageViewHolder) holder).image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The fullscreen screen receives the absolute file path and the image's
                        // service id under the extras "imageUri" and "taskId".
                        Intent intent = new Intent(context, FullscreenImageActivity.class);
                        intent.putExtra("imageUri", filePath);
                        intent.putExtra("taskId", taskId);
                        context.startActivity(intent);
                    }
                });
                // Only OTHERS image cards look up a sender. The nickname comes from the file name
                // and the task id, and the label is hidden when none is found.
                if (holder.getItemViewType() == OTHERS_IMAGE_CARD_LANDSCAPE
                        || holder.getItemViewType() == OTHERS_IMAGE_CARD_PORTRAIT) {
                    String senderNickname = getSenderNicknameByFileName(taskId, fileName);
                    if (senderNickname != null && !senderNickname.equals("")) {
                        ((ImageViewHolder) holder).sender.setText(senderNickname);
                    } else {
                        ((ImageViewHolder) holder).sender.setVisibility(View.GONE);
                    }
                }
            }
        } else if (holder instanceof AudioMessageViewHolder) {
            final AudioMessage message = getAudioMessageById(c.getId());
            String sender = message.getSender();
            String senderNickname = message.getNickname();
            if (!senderNickname.isEmpty()) {
                sender = senderNickname;
            }
            if (holder.getItemViewType() == OTHERS_AUDIO_MESSAGE_CARD) {
                ((AudioMessageViewHolder) holder).sender.setText(sender);
            }
            final AudioMessageViewHolder audioMsgVw = (AudioMessageViewHolder) holder;
            final TextView iconPlay = audioMsgVw.icon;
            final ProgressBar statusBar = audioMsgVw.statusBar;
            final Typeface font = FontManager.getTypeface(context, "fonts/awesome.otf");
            iconPlay.setTypeface(font);
            iconPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clips from "motorista" are played directly. Others play if already marked
                    // transmitted; otherwise the stored row is reloaded, because the in-memory
                    // object may predate a finished download.
                    if (message.getSender().equalsIgnoreCase("motorista")) {
                        playOrPauseAudioMessage(message);
                    } else if (message.isTransmitted()) {
                        playOrPauseAudioMessage(message);
                    } else {
                        AudioMessagesHelper dao = new AudioMessagesHelper(context);
                        try {
                            AudioMessage a = dao.get(message.getId());
                            if (a.isTransmitted()) {
                                playOrPauseAudioMessage(message);
                            } else {
                                // Still not transmitted: this starts a download of all pending
                                // audio and tells the user. The clip is not played on this tap.
                                AudioDownloader.startDownloadAll(context);
                                Toast.makeText(context, R.string.downloading_audio_msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (AudioMessageNotFoundException e) {
                            Log.d(TAG, e.getMessage(), e);
                        }
                    }
                }
            });
            // Registered here so playDataSource and the icon helpers can find this card's views by
            // message id.
            audioMessagesMap.put(message.getId(), iconPlay);
            progressBarAudioMessagesMap.put(message.getId(), statusBar);
            Date dt = new Date(message.getTimestamp() * 1000L);
            SimpleDateFormat targetSdf = new SimpleDateFormat("dd/MM HH:mm");
            String formattedDate = targetSdf.format(dt);
            ((AudioMessageViewHolder) holder).date.setText(formattedDate);
        }
    }

    /**
     * Treats the second underscore-separated token as a user id. For example, "img_42_x.jpg" gives
     * 42, which is looked up with the task id in the attribution table. A non-numeric second token
     * makes Long.parseLong throw NumberFormatException. The method returns "" when there are fewer
     * than two tokens, no attribution, or a null nickname.
     */
    private String getSenderNicknameByFileName(Long taskId, String imageFileName) {
        String [] filenameTokens = imageFileName.split("_");
        String sender = "";
        if (filenameTokens.length >= 2) {
            long userId = Long.parseLong(filenameTokens[1]);
            AttributionHelper aDao = new AttributionHelper(context);
            Attribution a = aDao.findByTaskIdAndUserId(taskId, userId);
            if (a != null) {
                String nickname = a.getNickname();
                if (nickname != null) {
                    sender = nickname;
                }
            }
        }
        return sender;
    }

    /**
     * Keeps only the last path segment of the stored path and places it in the app's external
     * files directory. For example, "a/b/clip.3gp" becomes "<external files dir>/clip.3gp".
     */
    private String prepareExternalPath(String msgPath) {
        Uri uri = Uri.parse(msgPath);
        return context.getExternalFilesDir(null) + "/" + uri.getLastPathSegment();
    }

    private void playOrPauseAudioMessage(final AudioMessage message) {
        final long id = message.getId();
        String msgPath = message.getPath();
        String sender = message.getSender();
        // Clips from other senders are stored under the external files directory, so their
        // recorded path is rewritten. Driver clips keep their own path.
        if (!sender.equalsIgnoreCase("motorista")) {
            msgPath = prepareExternalPath(msgPath);
        }
        if (!sender.equalsIgnoreCase("motorista") && !message.isViewed()) { // Atualizar apenas se o dado não for do motorista e se ainda não foi lida
            message.setViewed(true);
            AudioMessagesHelper dao = new AudioMessagesHelper(context);
            dao.update(message);
        }
        // The decision runs in this order: a clip that is playing and has the same path is paused;
        // a clip playing a different path is switched. In every other case playDataSource builds a
        // fresh player, so a paused clip restarts from the beginning rather than resuming.
        if (mPlayer != null) {
            Log.d(TAG, "Current playing: " + currentPlaying);
            if (mPlayer.isPlaying()) {
                if (msgPath.equalsIgnoreCase(currentPlaying)) {
                    mPlayer.pause();
                    setIconAsPaused(id);
                } else {
                    Log.d(TAG, "Play a different data source: " + msgPath);
                    playDataSource(msgPath, id);
                }
            } else {
                Log.d(TAG, "Resume playing data source: " + msgPath);
                playDataSource(msgPath, id);
            }
        } else {
            playDataSource(msgPath, id);
        }
    }

    /**
     * Resets every icon to play, marks this one as pause, then starts playback. The progress bar
     * animates from 0 to 100 over the clip's duration in milliseconds.
     */
    private void playDataSource(String msgPath, final long id) {
        // Created on the calling thread, here the click handler's UI thread. The delayed callback
        // therefore runs on that thread.
        Handler handler = new Handler();
        markAllIconAsPaused();
        setIconAsPlaying(id);
        startPlaying(msgPath);
        // startPlaying leaves mPlayer null when the source could not be prepared.
        if (mPlayer == null) {
            setIconAsPaused(id);
            return;
        }
        long duration = mPlayer.getDuration();
        this.currentPlaying = msgPath;
        // Expects the id to have been registered by onBindViewHolder; the bar is read from the map
        // without a null check.
        final ProgressBar statusBar = progressBarAudioMessagesMap.get(id);
        final ProgressBarAnimation animation = new ProgressBarAnimation(statusBar, 0, 100);
        animation.setDuration(duration);
        statusBar.startAnimation(animation);
        // Fires after the full duration, whether or not the clip was paused or replaced earlier.
        // It resets only this message's icon.
        handler.postDelayed(new Runnable() {
            public void run() {
                setIconAsPaused(id);
            }
        }, duration);
    }

    private void setIconAsPlaying(long id) {
        TextView iconPlay = audioMessagesMap.get(id);
        // The icon is a text glyph from a string resource, rendered with the icon font that
        // onBindViewHolder sets on the view.
        iconPlay.setText(context.getString(R.string.fa_pause));
    }

    private void setIconAsPaused(long id) {
        Log.d(TAG, "setIconAsPaused called for id: " + id);
        TextView iconPlay = audioMessagesMap.get(id);
        iconPlay.setText(context.getString(R.string.fa_play));
    }

    /**
     * Resets every registered icon to the play glyph, so at most one card shows pause after
     * playDataSource runs.
     */
    private void markAllIconAsPaused() {
        for (Map.Entry<Long, TextView> entry : audioMessagesMap.entrySet()) {
            TextView iconPlay = entry.getValue();
            iconPlay.setText(context.getString(R.string.fa_play));
        }
    }

    @Override
    public int getItemCount() {
        return messagesContainers.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "View Type: " + viewType);
        ViewHolder viewHolder = null;
        View v;
        switch (viewType) {
            case DRIVER_TEXT_MESSAGE_CARD:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_text_message_driver, parent, false);
                viewHolder = new TextMessageViewHolder(v);
                break;
            case DRIVER_IMAGE_CARD_PORTRAIT:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_image_driver_portrait, parent, false);
                viewHolder = new ImageViewHolder(v);
                break;
            case DRIVER_IMAGE_CARD_LANDSCAPE:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_image_driver_landscape, parent, false);
                viewHolder = new ImageViewHolder(v);
                break;
            case OTHERS_TEXT_MESSAGE_CARD:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_text_message_others, parent, false);
                viewHolder = new TextMessageViewHolder(v);
                break;
            case OTHERS_AUDIO_MESSAGE_CARD:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_audio_message_others, parent, false);
                viewHolder = new AudioMessageViewHolder(v);
                break;
            case OTHERS_IMAGE_CARD_PORTRAIT:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_image_others_portrait, parent, false);
                viewHolder = new ImageViewHolder(v);
                break;
            case OTHERS_IMAGE_CARD_LANDSCAPE:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_image_others_landscape, parent, false);
                viewHolder = new ImageViewHolder(v);
                break;
            case DRIVER_AUDIO_MESSAGE_CARD:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_audio_message_driver, parent, false);
                viewHolder = new AudioMessageViewHolder(v);
                break;
        }
        return viewHolder;
    }

    /**
     * Common base type, so the adapter can hold every card kind. onBindViewHolder tells them apart
     * with instanceof.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Caches the card's child views once per inflation, so binding does not repeat findViewById.
     */
    class TextMessageViewHolder extends ViewHolder {
        public View card;
        public TextView sender;
        public TextView message;
        public TextView date;

        public TextMessageViewHolder(View v) {
            super(v);
            card = v;
            sender = (TextView) card.findViewById(R.id.sender);
            message = (TextView) card.findViewById(R.id.message);
            date = (TextView) card.findViewById(R.id.date);
        }
    }

    class AudioMessageViewHolder extends ViewHolder {
        public View card;
        public ProgressBar statusBar;
        public TextView icon;
        public TextView sender;
        public TextView date;

        public AudioMessageViewHolder(View v) {
            super(v);
            card = v;
            date = (TextView) card.findViewById(R.id.date);
            // The icon view is looked up under the androidx.media R class rather than the app's
            // own R.
            icon = (TextView) card.findViewById(androidx.media.R.id.icon);
            sender = (TextView) card.findViewById(R.id.sender);
            statusBar = (ProgressBar) card.findViewById(R.id.status_bar);
        }
    }

    /**
     * Used by all four image layouts. The sender view is referenced by every image card, but only
     * OTHERS cards write to it.
     */
    class ImageViewHolder extends ViewHolder {
        public View card;
        public ImageView image;
        public TextView date;
        public TextView sender;

        public ImageViewHolder(View v) {
            super(v);
            card = v;
            image = (ImageView) card.findViewById(R.id.img);
            date = (TextView) card.findViewById(R.id.date);
            sender = (TextView) card.findViewById(R.id.sender);
        }
    }

}
