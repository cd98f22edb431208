/*
 * Refreshes the four ad identifiers from a remote JSON document on a background thread, at most
 * once every three days. updateIfNeeded compares the current time with the time stored under
 * "ads_ids_last_update" and starts the task when that interval has passed. doInBackground
 * downloads and parses the document, sets the static fields of IDs, and saves them under the keys
 * IDs reads at startup. The check time is recorded only after a full success, so a failed attempt
 * is tried again on the next call.
 */
package org.evbelix.adhans.ads;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.evbelix.adhans.AdhanDownloaderApplication;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAdsIDsAsyncTask extends AsyncTask<Void, Void, Void> {

    public static String URL = "https://api.myjson.com/bins/k5soa";

    public void updateIfNeeded() {
        // 3 days is 259,200,000 ms. The stored time defaults to 0, so the first call on a fresh
        // install always starts the task.
        if (System.currentTimeMillis() - getLastCheckTime() > 3 * 24 * 60 * 60 * 1000L) { //3 days
            this.execute();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {

            URL url = new URL(URL);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Any other status skips the update and records no check time.
            if (con.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder jsonStr = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    jsonStr.append(line + "\n");
                }

                reader.close();

                // Each of "App-ID", "Banner", "Interstitial" and "NativeAdvanced" must be an
                // object with a string "id". A missing one throws JSONException partway through:
                // fields set before it keep their new values in memory, but nothing is saved and
                // no time is recorded.
                JSONObject jsonObject = new JSONObject(jsonStr.toString());
                SharedPreferences.Editor editor = AdhanDownloaderApplication.prefs.edit();
                IDs.APP_ID = jsonObject.getJSONObject("App-ID").getString("id");
                IDs.BANNER_AD_UNIT_ID = jsonObject.getJSONObject("Banner").getString("id");
                IDs.INTERSTITIAL_AD_UNIT_ID = jsonObject.getJSONObject("Interstitial").getString("id");
                IDs.NATIVE_AD_UNIT_ID = jsonObject.getJSONObject("NativeAdvanced").getString("id");
                // These keys must match the ones IDs reads, so the next launch starts from these
                // values.
                editor.putString("app_id", IDs.APP_ID);
                editor.putString("interstitial_id", IDs.INTERSTITIAL_AD_UNIT_ID);
                editor.putString("banner_id", IDs.BANNER_AD_UNIT_ID);
                editor.putString("native_id_", IDs.NATIVE_AD_UNIT_ID);

                editor.apply();
                // This uses a separate editor after the IDs have been applied, so the time is
                // written only once parsing and saving have both been reached.
                setLastCheckTime();
            }

        } catch (MalformedURLException e) {
            // Each failure is only logged. The task returns null either way, and there is no
            // onPostExecute.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private long getLastCheckTime() {
        return AdhanDownloaderApplication.prefs.getLong("ads_ids_last_update", 0);
    }

    private void setLastCheckTime() {
        AdhanDownloaderApplication.prefs.edit().putLong("ads_ids_last_update", System.currentTimeMillis()).apply();
    }

}
