/*
 * Shows a list of captured images as cards in a RecyclerView, followed by one final card that asks
 * the listener to take a new snapshot. The constructor appends a null entry to the list for that
 * final card. Each image's card type is chosen by reading only its file's width and height.
 * Binding decodes a reduced bitmap, shows the creation time and upload state, and opens the
 * full-screen viewer on tap. The add card's tap calls OnTakeSnapshotListener.onTakeSnapshot
 * instead.
 */
package br.com.fenrora.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.activities.FullscreenImageActivity;
import br.com.fenrora.events.OnTakeSnapshotListener;
import br.com.fenrora.models.Image;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.FontManager;
import br.com.fenrora.utils.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ViewHolder> {
    private static final String TAG = ImagesAdapter.class.getName();
    private static final int PORTRAIT_VIEW = 1;
    private static final int LANDSCAPE_VIEW = 2;
    /**
     * How many trailing entries belong to the add card; a position is the add card when position
     * plus this equals the list size.
     */
    private static final int ADD_VIEW_COUNT = 1;
    private static final int ADD_VIEW = 3;

    /**
     * The caller's own list, which gains the trailing null in the constructor, so getItemCount
     * already includes the add card.
     */
    private List<Image> images;
    private Context context;
    private final OnTakeSnapshotListener onTakeSnapshotListener;

    public ImagesAdapter(final Context context, List<Image> images, OnTakeSnapshotListener onTakeSnapshotListener) {
        this.context = context;
        this.images = images;
        this.onTakeSnapshotListener = onTakeSnapshotListener;
        // Placeholder entry for the "take snapshot" card at the end of the list
        this.images.add(null);
    }

    @Override
    public int getItemViewType(int position) {
        Log.d(TAG, "getItemViewType called");
        Log.d(TAG, "position: " + position);
        Log.d(TAG, "list size: " + this.images.size());
        // With three images the list holds four entries, so position 3 gives 3 + 1 == 4 and
        // returns ADD_VIEW.
        if (position + ADD_VIEW_COUNT == this.images.size()) {
            return ADD_VIEW;
        } else {
            Image image = this.images.get(position);

            // Define image orientation
            if (image.getPath() != null) {
                File imageFile = new File(image.getPath());
                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                // Only the header is read here, so no pixel memory is allocated just to pick a
                // layout.
                bmpFactoryOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bmpFactoryOptions);
                Log.d(TAG, "Image height: " + bmpFactoryOptions.outHeight);
                Log.d(TAG, "Image width: " + bmpFactoryOptions.outWidth);
                // Only a strictly wider image counts as landscape; a square image gets the
                // portrait card.
                if (bmpFactoryOptions.outWidth > bmpFactoryOptions.outHeight) {
                    return LANDSCAPE_VIEW;
                } else {
                    return PORTRAIT_VIEW;
                }
            } else {
                return LANDSCAPE_VIEW;
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "View Type: " + viewType);

        View v = null;

        // Only the three type codes returned by getItemViewType are handled here.
        switch (viewType) {
            case PORTRAIT_VIEW:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.image_card_portrait, parent, false);
                break;
            case LANDSCAPE_VIEW:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.image_card_landscape, parent, false);
                break;
            case ADD_VIEW:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_card_new, parent, false);
                break;
        }

        ViewHolder viewHolder = new ViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        Log.d(TAG, "i = " + i);
        Log.d(TAG, "images = " + this.images.size());
        // The add card is bound only with its click action; the image, date and upload fields are
        // left untouched.
        if (i + ADD_VIEW_COUNT == this.images.size()) {
            holder.topLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTakeSnapshotListener.onTakeSnapshot();
                }
            });
        } else {
            Image image = this.images.get(i);

            Log.d(TAG, "Image path " + image.getPath());

            if (image.getPath() != null) {
                File imageFile = new File(image.getPath());
                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                bmpFactoryOptions.inSampleSize = 4;
                try (FileInputStream imageStream = new FileInputStream(imageFile)) {
                    BitmapFactory.decodeStream(imageStream, null, bmpFactoryOptions);
                    int desiredWidth;
                    if (bmpFactoryOptions.outHeight > bmpFactoryOptions.outWidth) {
                        // The target size is the decoded size divided by 1.75, so 700 by 1050
                        // gives a target of 400 by 600.
                        desiredWidth = (int) (1.0 * bmpFactoryOptions.outWidth / 1.75);

                    } else {
                        desiredWidth = (int) (1.0 * bmpFactoryOptions.outWidth / 1.75);
                    }
                    int desiredHeight = (int) (1.0 * bmpFactoryOptions.outHeight / 1.75);
                    // The value computed by ImageUtils.calculateInSampleSize from the measured
                    // size and this target replaces the fixed 4 for the second decode.
                    bmpFactoryOptions.inSampleSize = ImageUtils.calculateInSampleSize(bmpFactoryOptions, desiredWidth,
                            desiredHeight);
                    bmpFactoryOptions.inJustDecodeBounds = false;
                    Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bmpFactoryOptions);
                    holder.image.setImageBitmap(bm);
                } catch (IOException e) {
                    Log.e(TAG, "File not read: " + image.getPath(), e);
                }

                // createdAt is taken as seconds and multiplied by 1000 to get the milliseconds
                // Date expects; the pattern gives 24-hour hours and minutes in the device's
                // default time zone.
                Date d = new Date(image.getCreatedAt() * 1000L);
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");

                String time = df.format(d);

                holder.date.setText(time);

                holder.uploaded.setTypeface(FontManager.getTypeface(context, "fonts/awesome.otf"));

                // Change uploaded icon color
                if (image.isUploaded()) {
                    // Context.getColor(int) exists only from API 23 (M); older devices use the
                    // Resources method instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.uploaded.setTextColor(context.getColor(R.color.primary));
                    } else {
                        holder.uploaded.setTextColor(context.getResources().getColor(R.color.primary));
                    }
                } else {
                    // The layout's own colour, which a recycled card may have lost.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.uploaded.setTextColor(context.getColor(R.color.text_gray));
                    } else {
                        holder.uploaded.setTextColor(context.getResources().getColor(R.color.text_gray));
                    }
                }

                // A new listener is set on every bind, replacing the one left by the previous
                // entry on a recycled card.
                holder.topLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, FullscreenImageActivity.class);
                        intent.putExtra("imageUri", imageFile.getAbsolutePath());
                        // The service id is cast to long, so the receiving activity must read the
                        // extra as a long.
                        intent.putExtra("taskId", (long) image.getServiceId());

                        context.startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.images.size();
    }

    /**
     * Holds the views looked up by id in whichever of the three card layouts was inflated; ids
     * missing from a layout leave the matching field null.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView uploaded;
        public TextView date;
        public int orientation;
        public RelativeLayout topLayout;

        public ViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.card_image);
            uploaded = v.findViewById(R.id.card_uploaded);
            date = v.findViewById(R.id.card_date);
            topLayout = v.findViewById(R.id.top_layout);
        }
    }
}
