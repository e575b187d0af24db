/*
 * Loads a Typeface from the app's asset folder by a path relative to it, logging the asset manager
 * first; FONTAWESOME, built on ROOT, is one such path.
 */
package br.com.fenrora.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

public class FontManager
{

    private static final String TAG = FontManager.class.getName();

    public static final String ROOT = "fonts/",
                               FONTAWESOME = ROOT + "awesome.otf";


    public static Typeface getTypeface( Context context, String font )
    {
        Log.d( TAG, "Assets: " + context.getAssets() );
        return Typeface.createFromAsset( context.getAssets(), font );
    }

}
