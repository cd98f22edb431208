/*
 * Keeps a copy of the packaged adhan catalogue JSON in internal storage and turns it into a list
 * of Adhan objects. parse() first refreshes that copy from the app assets when it is missing,
 * empty or has a lower file_version than the asset. It then reads the whole copy into a JSONObject
 * and builds one Adhan per entry of the adhans array. Both parse() and getCurrentVersion() fill
 * the cached currentVersion, which stays -1 until one of them has read the file.
 */
package org.evbelix.adhans.adhans;

import android.content.Context;
import android.os.Build;
import android.util.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse the online json file online_adhan_list_v2.json
 * The packaged file is copied to internal storage and read from there.
 * Whenever the local version number is inferior to the new packaged version number, the local file is overwritten.
 */
public class AdhanListParserV2 {
    private Context context;
    private int currentVersion = -1;
    private ArrayList<Adhan> adhanList;

    public AdhanListParserV2(Context context) {
        this.context = context;
    }

    public ArrayList<Adhan> parse() throws IOException, JSONException {
        File file = new File(context.getFilesDir(), "online_adhan_list_v2.json");
        // isNewVersionAvailable() opens the local copy, so the order of the || tests matters: it
        // only runs once the file is known to exist and to be non-empty.
        if (!file.exists() || file.length() == 0 || isNewVersionAvailable()) {
            copyFile();
        }

        InputStream is = context.openFileInput("online_adhan_list_v2.json");
        try {
            parse(is);
        } finally {
            is.close();
        }

        return adhanList;
    }

    /**
     * Unlike parse(), this copies the asset only when the local file is missing or empty, so it
     * can report an older local version than the packaged one.
     */
    public int getCurrentVersion() throws IOException, JSONException {
        if (currentVersion != -1)
            return currentVersion;

        File file = new File(context.getFilesDir(), "online_adhan_list_v2.json");
        if (!file.exists() || file.length() == 0) {
            copyFile();
        }

        InputStream is = context.openFileInput("online_adhan_list_v2.json");
        try {
            currentVersion = readVersion(is);
        } finally {
            is.close();
        }

        return currentVersion;
    }

    private boolean isNewVersionAvailable() throws IOException, JSONException {
        int localVersion, bundledVersion;
        InputStream isLocal = context.openFileInput("online_adhan_list_v2.json");
        InputStream isBundled = context.getAssets().open("online_adhan_list_v2.json");
        try {
            localVersion = readVersion(isLocal);
            bundledVersion = readVersion(isBundled);
        } finally {
            isBundled.close();
            isLocal.close();
        }

        // For example, local 3 and bundled 4 triggers a copy; equal versions or a newer local file
        // keep the local copy.
        if (localVersion < bundledVersion)
            return true;
        else
            return false;
    }

    /**
     * Above Honeycomb it streams the top-level object and returns as soon as file_version appears,
     * skipping other values unread; older levels parse the whole text. The streaming path returns
     * -1 when the key is absent, while the other path throws JSONException. The caller closes the
     * stream.
     */
    private int readVersion(InputStream is) throws IOException, JSONException {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("file_version"))
                    return reader.nextInt();
                else
                    reader.skipValue();
            }
        } else {
            JSONObject jsonRoot = new JSONObject(readStream(is));

            return jsonRoot.getInt("file_version");
        }

        return -1;
    }

    private void copyFile() throws IOException {
        // MODE_PRIVATE replaces any existing content, so copying from the asset overwrites the
        // older local catalogue.
        FileOutputStream fileOutputStream = context.openFileOutput("online_adhan_list_v2.json", Context.MODE_PRIVATE);
        InputStream inputStream = context.getAssets().open("online_adhan_list_v2.json");

        byte[] buffer = new byte[1024];
        int len;

        // read() returns -1 at the end of the stream, which ends the loop.
        while ((len = inputStream.read(buffer)) > 0) {
            fileOutputStream.write(buffer, 0, len);
        }
        fileOutputStream.flush();
        fileOutputStream.close();
        inputStream.close();
    }

    private void parse(InputStream is) throws IOException, JSONException {
        JSONObject jsonRoot = new JSONObject(readStream(is));

        currentVersion = jsonRoot.getInt("file_version");
        JSONArray adhans = jsonRoot.getJSONArray("adhans");
        adhanList = new ArrayList<>(adhans.length());
        for (int i = 0; i < adhans.length(); ++i) {
            adhanList.add(readAdhan(adhans.getJSONObject(i)));
        }
    }

    /**
     * Lines are joined without their line breaks, which does no harm to JSON because breaks are
     * only whitespace between tokens. The reader uses the platform default charset.
     */
    private String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            sb.append(line);
        }

        return sb.toString();
    }

    /**
     * Every key is required: a missing or mistyped one throws JSONException and aborts the whole
     * parse, not just this entry. The url value becomes the path.
     */
    private Adhan readAdhan(JSONObject jsonAdhan) throws JSONException {
        int id = jsonAdhan.getInt("id");
        String arTitle = jsonAdhan.getString("ar_title");
        String frTitle = jsonAdhan.getString("fr_title");
        String enTitle = jsonAdhan.getString("en_title");
        String muadhin = jsonAdhan.getString("muadhin");
        String path = jsonAdhan.getString("url");
        String country = jsonAdhan.getString("country");
        boolean isFajr = jsonAdhan.getBoolean("is_fajr");

        return new Adhan(id, arTitle, frTitle, enTitle, muadhin, country, path, isFajr);
    }
}
