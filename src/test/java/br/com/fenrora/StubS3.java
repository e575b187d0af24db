package br.com.fenrora;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import br.com.fenrora.services.R;

/**
 * Test helper for the S3 store of the stub server (path-style /<bucket>/<key>, plain HTTP on the
 * app's server address): puts an object there as another party would, and reads back what the
 * app stored.
 */
public final class StubS3 {

    private StubS3() { }

    private static URL url(String bucketAndKey) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        return new URL(ctx.getString(R.string.protocol) + "://" + ctx.getString(R.string.host) + "/" + bucketAndKey);
    }

    public static void put(String bucketAndKey, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url(bucketAndKey).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        if (c.getResponseCode() != 200) {
            throw new AssertionError("S3 PUT " + bucketAndKey + ": HTTP " + c.getResponseCode());
        }
    }

    /** The object's bytes, or null when the store has no such key. */
    public static byte[] get(String bucketAndKey) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url(bucketAndKey).openConnection();
        if (c.getResponseCode() == 404) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo(buffer);
            return buffer.toByteArray();
        }
    }
}
