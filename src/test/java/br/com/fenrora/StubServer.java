package br.com.fenrora;

import android.content.Context;


import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import br.com.fenrora.activities.LoginActivity;
import br.com.fenrora.services.R;

/**
 * Test helper for the stub server (stubs/server.py), reached at the address the app itself uses
 * (R.string.protocol / R.string.host): resets its state to the seed, reads it, and logs in through
 * LoginActivity's own login code.
 */
public final class StubServer {

    private StubServer() { }

    private static String base() {
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getString(R.string.protocol) + "://" + ctx.getString(R.string.host);
    }

    /** Puts the server back to the seed in stubs/data/state.json. */
    public static void reset() throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/data/state.json")), StandardCharsets.UTF_8);
        request("PUT", "/_state", seed);
    }

    public static JSONObject state() throws Exception {
        return new JSONObject(request("GET", "/_state", null));
    }

    public static void setState(JSONObject state) throws Exception {
        request("PUT", "/_state", state.toString());
    }

    /** The server's record of a user ("users"[i] whose user.User equals login). */
    public static JSONObject user(JSONObject state, String login) throws Exception {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getJSONObject("user").getString("User").equals(login)) {
                return users.getJSONObject(i);
            }
        }
        throw new AssertionError("no user " + login);
    }

    /** The server's task with that ID, among the user's tasks. */
    public static JSONObject task(JSONObject state, String login, long id) throws Exception {
        JSONArray tasks = user(state, login).getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.getJSONObject(i).getLong("ID") == id) {
                return tasks.getJSONObject(i);
            }
        }
        return null;
    }

    /** Logs in as LoginActivity does (its own request and parsing); returns whether it succeeded. */
    public static boolean login(String user, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().get();
        Method login = LoginActivity.class.getDeclaredMethod("login", String.class, String.class);
        login.setAccessible(true);
        return (Boolean) login.invoke(activity, user, password);
    }

    private static String request(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo(buffer);
            return buffer.toString("UTF-8");
        }
    }
}
