package br.com.fenrora.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import br.com.fenrora.database.helpers.SignatureHelper;
import br.com.fenrora.models.Signature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Drawing area for a signature: the finger's path is drawn while it moves over the view.
 * saveSignature stores the drawing as a PNG and marks the signature as signed.
 */
public class SignatureView extends View {

    private static final String TAG = SignatureView.class.getName();
    private static final float STROKE_WIDTH = 5f;

    private final Paint paint = new Paint();
    private final Path path = new Path();

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke starts where the finger touches
                path.moveTo(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The historical points keep fast strokes smooth
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            default:
                return false;
        }

        invalidate();
        return true;
    }

    /**
     * Erases the drawn signature.
     */
    public void clear() {
        path.reset();
        invalidate();
    }

    /**
     * Renders this view into <extFiles>/sign_<checklistExternalId>_<signatureId>.png, then stores
     * the path and the signed flag on the signature row. Returns false when anything fails.
     */
    public boolean saveSignature(String checklistExternalId, long signatureId) {
        try {
            Log.d(TAG, "Calling save with [HEIGHT] " + getHeight() + ", [WIDTH] " + getWidth());

            // Same bitmap config choice as MarkImageCarActivity.save
            Bitmap.Config conf = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444;

            Bitmap myBitmap = Bitmap.createBitmap(getWidth(), getHeight(), conf);
            Canvas canvas = new Canvas(myBitmap);

            // White background so the stroke stays readable wherever the PNG is shown
            canvas.drawColor(Color.WHITE);
            draw(canvas);

            // Save to external storage
            File file = new File(getContext().getExternalFilesDir(null) + "/sign_" + checklistExternalId + "_" + signatureId + ".png");
            String filePath = file.getPath();
            FileOutputStream os = new FileOutputStream(file);
            myBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();

            // Storing the signature in database
            SignatureHelper helper = new SignatureHelper(getContext());
            Signature signature = helper.get(signatureId);
            signature.setPath(filePath);
            signature.setSigned(true);

            helper.update(signature);

            if (!myBitmap.isRecycled()) {
                myBitmap.recycle();
            }

            return true;
        } catch (IOException e) {
            Toast.makeText(getContext(), "Não foi possível salvar a assinatura. \n" +
                            "Verifique o armazenamento e tente novamente!", Toast.LENGTH_LONG)
                    .show();

            Log.e(TAG, "Error during signature file saving: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, "Error during signature saving: " + e.getMessage(), e);
        }

        return false;
    }
}
