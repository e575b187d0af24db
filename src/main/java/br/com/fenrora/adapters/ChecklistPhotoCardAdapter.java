/*
 * Shows a list of checklist photo cards and drives the photo-attach flow for each one. A card
 * whose photo is already stored shows the image and its upload status, and tapping the image opens
 * it full screen. A card without a photo opens an attach overlay, found in an ancestor view, with
 * camera and gallery icons. Picking one saves the scroll position and starts a
 * CheckStorageStatusTask, which queries the client's storage endpoint in the background. Only if
 * that check passes is the overlay hidden and the choice forwarded to the
 * OnTakeChecklistPhotoListener; otherwise a toast shows the stored error message. The user loaded
 * at bind time and mErrorMessage are shared between the UI thread and the background check.
 */
package br.com.fenrora.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.activities.FullscreenImageActivity;
import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.events.OnTakeChecklistPhotoListener;
import br.com.fenrora.exceptions.ImageNotFoundException;
import br.com.fenrora.models.ChecklistPhoto;
import br.com.fenrora.models.Image;
import br.com.fenrora.models.User;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.FontManager;
import br.com.fenrora.utils.NavigationUtils;
import br.com.fenrora.utils.NetworkUtils;
import br.com.fenrora.utils.SessionUtils;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChecklistPhotoCardAdapter extends RecyclerView.Adapter<ChecklistPhotoCardAdapter.ViewHolder> {
public static final String IMAGE_EXTENSION = ".jpg";
private static final String TAG = ChecklistPhotoCardAdapter.class.getName();
/**
 * Request codes are carried through CheckStorageStatusTask to executePhotoOption, where they
 * choose which listener callback runs. Any other value is only logged.
 */
public static final int REQUEST_TAKE_PHOTO = 1;
public static final int REQUEST_GALLERY = 2;
/**
 * Shown when a successful storage response reports usage above size. Non-2xx responses show the
 * server's "error" field instead.
 */
private static final String DEFAULT_STORAGE_ERROR_MESSAGE = "Limite para armazenamento de arquivos excedido!\nEntre em contato para mais informações.";
private final List<ChecklistPhoto> checklistPhotos;
private final OnTakeChecklistPhotoListener onTakeChecklistPhotoListener;
/**
 * Saved together with checklistExternalId before every camera or gallery action, so the screen can
 * restore its scroll position afterwards.
 */
private final int position;
/**
 * Holds the latest task and is cleared when it finishes or is cancelled. A second tap replaces the
 * reference without cancelling a task already running.
 */
private CheckStorageStatusTask mCheckStorageStatusTask = null;
private final String checklistExternalId;
/**
 * Written by checkStorageInfo on the background thread and read by onPostExecute on the main
 * thread.
 */
private String mErrorMessage;
/**
 * Reloaded on every bind. checkStorageInfo reads its client id, which works because a card is
 * always bound before the click that starts a check.
 */
private User user;
private final Context context;


public ChecklistPhotoCardAdapter(Context context, List<ChecklistPhoto> checklistPhotos, OnTakeChecklistPhotoListener onTakeChecklistPhotoListener, String checklistExternalId, int position) {
	this.context = context;
	this.checklistPhotos = checklistPhotos;
	this.onTakeChecklistPhotoListener = onTakeChecklistPhotoListener;
	this.position = position;
	this.checklistExternalId = checklistExternalId;
}

@NonNull
@Override
public ChecklistPhotoCardAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
	Log.d(TAG, "View Type: " + viewType);

	View photoCardView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.checklist_photo_card, viewGroup, false);
	return new ViewHolder(photoCardView);
}

@Override
public void onBindViewHolder(@NonNull final ChecklistPhotoCardAdapter.ViewHolder viewHolder, int i) {
	Log.d(TAG, "i = " + i);
	Log.d(TAG, "images = " + checklistPhotos.size());
	user = SessionUtils.loadUser(context);

	final ChecklistPhoto checklistPhoto = checklistPhotos.get(i);

	initializeViewHolder(viewHolder, checklistPhoto);

	populateChecklistPhotoCardViewHolder(viewHolder, checklistPhoto);
}

/**
 * Recycled holders keep whatever the previous card set, so every view that populate may change is
 * reset to the "take photo" state first.
 */
private void initializeViewHolder(ViewHolder viewHolder, ChecklistPhoto checklistPhoto) {
	viewHolder.label.setText(checklistPhoto.getLabel());
	viewHolder.statusName.setText(R.string.take_photo);
	viewHolder.statusIcon.setText("");
	// A recycled card may still show another photo, its footer colour and its click listeners.
	viewHolder.image.setImageDrawable(null);
	viewHolder.image.setOnClickListener(null);
	viewHolder.image.setClickable(false);
	viewHolder.footer.setBackgroundColor(context.getResources().getColor(R.color.text_gray));
	viewHolder.itemView.setOnClickListener(null);

	changesLayoutHeightDinamicallyAccordingToScreenSize(viewHolder);
}

/**
 * Sets the card height to 1.333 times its laid-out width, e.g. 300 px wide gives 399 px tall. Each
 * bind adds a fresh one-shot listener. If the first layout pass reports zero width, the listener
 * is still removed and the height is left as the layout defines it.
 */
private void changesLayoutHeightDinamicallyAccordingToScreenSize(ViewHolder viewHolder) {
	viewHolder.layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			Log.d(TAG, "onLayoutChange width: " + (right - left));
			Log.d(TAG, "onLayoutChange height: " + (bottom - top));

			// removes the listener so the height is set only once
			viewHolder.layout.removeOnLayoutChangeListener(this);

			if (right - left > 0) {
				viewHolder.layout.requestLayout();
				ViewGroup.LayoutParams params = viewHolder.layout.getLayoutParams();
				params.height = (int) ((right - left) * 1.333);
			}
		}
	});
}

/**
 * An image id above zero means a stored image exists. If the lookup throws ImageNotFoundException,
 * the card stays in its reset state with no click listener at all.
 */
private void populateChecklistPhotoCardViewHolder(ViewHolder viewHolder, ChecklistPhoto checklistPhoto) {
	ImagesHelper imageHelper = new ImagesHelper(viewHolder.itemView.getContext());
	if (checklistPhoto.getImageId() > 0) {
		try {
			Image image = imageHelper.get(checklistPhoto.getImageId());
			Log.d(TAG, "Image path " + image.getPath());
			fillViewHolder(viewHolder, image);
		} catch (ImageNotFoundException infe) {
			infe.printStackTrace();
		}
	} else {
		configureImageListener(viewHolder, checklistPhoto);
	}
}

/**
 * Each tap on an empty card shows the overlay and rebinds the camera and gallery icons, so they
 * always act on the card tapped last. Tapping the blurred background only hides the overlay.
 */
private void configureImageListener(ViewHolder viewHolder, ChecklistPhoto checklistPhoto) {
	final View itemView = viewHolder.itemView;

	itemView.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ViewGroup itemViewParent = getParentView(itemView);
			final View mContainerAttach = itemViewParent.findViewById(R.id.container_attach);
			final View mBlurredBackground = itemViewParent.findViewById(R.id.blurr_bg);

			mBlurredBackground.setVisibility(View.VISIBLE);
			mContainerAttach.setVisibility(View.VISIBLE);

			mBlurredBackground.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mBlurredBackground.setVisibility(View.GONE);
					mContainerAttach.setVisibility(View.GONE);
				}
			});

			itemViewParent.findViewById(R.id.icon_camera).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Saved before the storage check starts, because the camera or gallery screen
					// may replace this one.
					NavigationUtils.saveScrollPosition(context, checklistExternalId, position);

					mCheckStorageStatusTask = new CheckStorageStatusTask(REQUEST_TAKE_PHOTO, mContainerAttach, mBlurredBackground, itemView, checklistPhoto);
					mCheckStorageStatusTask.execute((Void) null);
				}
			});

			itemViewParent.findViewById(R.id.icon_gallery).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NavigationUtils.saveScrollPosition(context, checklistExternalId, position);

					mCheckStorageStatusTask = new CheckStorageStatusTask(REQUEST_GALLERY, mContainerAttach, mBlurredBackground, itemView, checklistPhoto);
					mCheckStorageStatusTask.execute((Void) null);
				}
			});
		}
	});
}

/**
 * Climbs exactly seven parents from the card view to reach the layout holding the overlay views.
 * This works only while the card stays at that depth, because the cast and the later findViewById
 * calls depend on it.
 */
private ViewGroup getParentView(View view) {
	return (ViewGroup) (view.getParent().getParent().getParent().getParent().getParent().getParent().getParent());
}

/**
 * The overlay is hidden before the listener is called, so it is not left visible behind the camera
 * or gallery screen.
 */
public void takeSnapshot(int requestCode, View mContainerAttach, View mBlurredBackground, View itemView, ChecklistPhoto checklistPhoto) {
	Log.d(TAG, "onTakeSnapshot() called.");
	mContainerAttach.setVisibility(View.GONE);
	mBlurredBackground.setVisibility(View.GONE);
	executePhotoOption(requestCode, itemView, checklistPhoto);
}

/**
 * A null path leaves the card in its reset state.
 */
private void fillViewHolder(ViewHolder viewHolder, Image image) {
	if (image.getPath() != null) {
		final File imageFile = new File(image.getPath());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;

		putImageToViewHolder(viewHolder, imageFile);
		putInformationsToViewHolder(viewHolder, image);
		expandImageOnClick(viewHolder, image, imageFile);
	}
}

/**
 * The full-screen screen receives the file's absolute path and the image's service id widened to
 * long.
 */
private void expandImageOnClick(ViewHolder viewHolder, final Image image, final File finalImageFile) {
	viewHolder.image.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent fullscreenImage = new Intent(context, FullscreenImageActivity.class);
			fullscreenImage.putExtra("imageUri", finalImageFile.getAbsolutePath());
			fullscreenImage.putExtra("taskId", (long) image.getServiceId());
			context.startActivity(fullscreenImage);
		}
	});
}

/**
 * Uploaded images get a green footer, the "sent" label and a check icon drawn with the icon font.
 * Pending ones get the primary colour and the "sending" label, and their icon keeps the empty text
 * set during reset.
 */
private void putInformationsToViewHolder(ViewHolder viewHolder, Image image) {
	if (image.isUploaded()) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			viewHolder.footer.setBackgroundColor(context.getColor(R.color.green_badge));
		} else {
			viewHolder.footer.setBackgroundColor(context.getResources().getColor(R.color.green_badge));
		}

		viewHolder.statusName.setText(R.string.sent);
		viewHolder.statusIcon.setTypeface(FontManager.getTypeface(context, "fonts/awesome.otf"));
		viewHolder.statusIcon.setText(R.string.fa_check);
	} else {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			viewHolder.footer.setBackgroundColor(context.getColor(R.color.primary));
		} else {
			viewHolder.footer.setBackgroundColor(context.getResources().getColor(R.color.primary));
		}
		viewHolder.statusName.setText(R.string.sending);
	}
}

private void putImageToViewHolder(ViewHolder viewHolder, File imageFile) {
	try {
		// Picasso loads asynchronously and only shrinks, never enlarges, images larger than
		// 2048x1600, keeping their aspect ratio. The catch only covers errors thrown while
		// starting the load.
		Picasso.get()
				.load(imageFile)
				.resize(2048, 1600)
				.onlyScaleDown()
				.centerInside()
				.into(viewHolder.image);
	} catch (RuntimeException e) {
		e.printStackTrace();
		Toast.makeText(context, "Não foi possível carregar a imagem.", Toast.LENGTH_SHORT).show();
	}
}

@Override
public int getItemCount() {
	return checklistPhotos.size();
}

/**
 * A null itemView is only logged, and no callback is made.
 */
protected void executePhotoOption(int requestCode, View itemView, ChecklistPhoto checklistPhoto) {
	Log.d(TAG, "executePhotoOption");

	if (requestCode == REQUEST_TAKE_PHOTO) {
		if (itemView != null) {
			onTakeChecklistPhotoListener.onTakeChecklistPhoto(checklistPhoto);
		} else {
			Log.d(TAG, "avoid null pointer exception");
		}

	} else if (requestCode == REQUEST_GALLERY) {
		if (itemView != null) {
			onTakeChecklistPhotoListener.onChoicePhotoFromGallery(checklistPhoto);
		} else {
			Log.d(TAG, "avoid null pointer exception");
		}
	} else {
		Log.d(TAG, "Action not recognized: " + requestCode);
	}
}

/**
 * Looks up the card's views once, so binds do not repeat findViewById.
 */
static class ViewHolder extends RecyclerView.ViewHolder {
	public ImageView image;
	public TextView label;
	public View footer;
	public TextView statusName;
	public TextView statusIcon;
	public LinearLayout layout;

	public ViewHolder(View v) {
		super(v);
		image = v.findViewById(R.id.checklist_photo_card_image);
		label = v.findViewById(R.id.checklist_photo_card_label);
		footer = v.findViewById(R.id.checklist_photo_card_footer);
		statusName = v.findViewById(R.id.checklist_photo_card_status_name);
		statusIcon = v.findViewById(R.id.checklist_photo_card_status_icon);
		layout = v.findViewById(R.id.checklist_photo_card_layout);
	}
}

/**
 * Makes a blocking HTTP call, so it must run off the main thread, as it does from doInBackground.
 * It returns false only when a 2xx body shows usage above size, or when a non-2xx body has a
 * readable "error" field. Being offline, an IOException, or a body that cannot be parsed all leave
 * the result true, so the photo flow goes on.
 */
private Boolean checkStorageInfo() {
	String response;
	boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);
	boolean ableToCheckInfo = true;

	if (networkAvailable) {
		final String protocol = context.getString(R.string.protocol);
		final String host = context.getString(R.string.host);

		String apiKey = SessionUtils.loadApiKey(context);
		// The storage endpoint is scoped by the client id of the user loaded at bind time. The
		// stored API key is sent as the Authorization header value.
		String url = protocol + "://" + host + "/autem/api/v4.2/clients/" + user.getClientId() + "/storage_info";
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
				.url(url)
				.addHeader("Authorization", apiKey)
				.build();

		try {
			Response okHttpResponse = client.newCall(request).execute();
			response = okHttpResponse.body().string();
			int statusCode = okHttpResponse.code();
			Log.i(TAG, url + " [HTTP " + statusCode + "]");
			// Integer division groups status codes by hundreds: 200 and 204 give 2 and pass, while
			// 302 gives 3 and 404 gives 4 and take the error branch.
			if (statusCode / 100 == 2) {
				ableToCheckInfo = parseResponse(response);
				if (!ableToCheckInfo) {
					mErrorMessage = DEFAULT_STORAGE_ERROR_MESSAGE;
				}
			} else {
				mErrorMessage = parseResponseError(response);
				ableToCheckInfo = false;
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	} else {
		Log.d(TAG, "Network is not available, proceeding to picture");
	}

	return ableToCheckInfo;
}

/**
 * Throws JSONException if the body is not a JSON object or has no "error" string.
 */
private String parseResponseError(String response) throws JSONException {
	String error;

	Log.d(TAG, response);

	JSONObject object = new JSONObject(response);
	error = object.getString("error");

	return error;
}

/**
 * Sizes are compared only when storage_blocking_enabled is true. Usage equal to size passes, e.g.
 * size 100 with usage 100 is allowed, but usage 101 is blocked. Missing fields throw
 * JSONException.
 */
private boolean parseResponse(String response) throws JSONException {
	JSONObject object = new JSONObject(response);

	Log.i(TAG, "BODY: " + response);
	if (object.getBoolean("storage_blocking_enabled")) {
		int size = object.getInt("size");
		int usage = object.getInt("usage");

		if (usage > size) {
			return false;
		}
	}

	return true;
}

/**
 * doInBackground runs the network check on a worker thread. onPostExecute then acts on the result
 * on the main thread.
 */
public class CheckStorageStatusTask extends AsyncTask<Void, Void, Boolean> {
	int requestCode;
	View mContainerAttach;
	View mBlurredBackground;
	View itemView;
	ChecklistPhoto checklistPhoto;

	CheckStorageStatusTask(int requestCode, View mContainerAttach, View mBlurredBackground, View itemView, ChecklistPhoto checklistPhoto) {
		this.requestCode = requestCode;
		this.mContainerAttach = mContainerAttach;
		this.mBlurredBackground = mBlurredBackground;
		this.itemView = itemView;
		this.checklistPhoto = checklistPhoto;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return checkStorageInfo();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		Log.d(TAG, "mCheckStorageStatusTask.onPostExecute: " + success);
		// The reference is cleared before acting on the result, whatever that result is.
		mCheckStorageStatusTask = null;

		if (success) {
			if (requestCode == REQUEST_TAKE_PHOTO) {
				if (context != null) {
					takeSnapshot(REQUEST_TAKE_PHOTO, mContainerAttach, mBlurredBackground, itemView, checklistPhoto);
				} else {
					Log.d(TAG, "avoid null pointer exception");
				}

			} else if (requestCode == REQUEST_GALLERY) {
				if (context != null) {
					takeSnapshot(REQUEST_GALLERY, mContainerAttach, mBlurredBackground, itemView, checklistPhoto);
				} else {
					Log.d(TAG, "avoid null pointer exception");
				}
			} else {
				Log.d(TAG, "Action not recognized: " + requestCode);
			}
		} else {
			// mErrorMessage was set on the same code path that produced false.
			Toast.makeText(context, mErrorMessage, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCancelled() {
		mCheckStorageStatusTask = null;
	}
}
}
