/*
 * Downloads a JSON playlist feed over HTTP, turns each item into a PlaylistVideo, and delivers
 * them as one Library to a Handler. run reads the whole response into a string and parses
 * data.items. For each item it takes title, player.mobile (falling back to player.default) and
 * thumbnail.sqDefault. The result is sent in a Message whose Bundle holds the Library under the
 * key Library, so the receiving handler must read that key. On IOException or JSONException no
 * message is sent and the error goes to ErrorLogger.log.
 */
package com.obradex.hexamobrecoverylite.b;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obradex.hexamobrecoverylite.a.Library;
import com.obradex.hexamobrecoverylite.a.PlaylistVideo;
import com.obradex.hexamobrecoverylite.c.ErrorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistFetcher implements Runnable {

	private final Handler handler;
	private final String libraryName;

	public PlaylistFetcher(Handler handler, String libraryName) {
		this.handler = handler;
		this.libraryName = libraryName;
	}

	@Override
	public void run() {
		
		try {
			URL url = new URL("http://gdata.youtube.com/feeds/api/playlists/PLoTMWHkkEachYA71whncaeMVJtfLoN9xH?v=2");
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			// Connecting and reading each give up after 10 seconds, and the resulting IOException
			// is logged by the outer catch.
			urlConnection.setConnectTimeout(10000 /* milliseconds */);
			urlConnection.setReadTimeout(10000 /* milliseconds */);

			InputStream is = null;
			try {
				is = urlConnection.getInputStream();
			} catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			}
			StringBuilder sb = new StringBuilder();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = rd.readLine()) != null) {
				sb.append(line + "\n");
			}
			rd.close();
			urlConnection.disconnect();

			JSONObject jsonObj = new JSONObject(sb.toString());
			JSONArray jsonList = jsonObj.getJSONObject("data").getJSONArray("items");
			List<PlaylistVideo> videos = new ArrayList<PlaylistVideo>();
			for (int i = 0; i < jsonList.length(); i++) {

				JSONObject jsonObject = jsonList.getJSONObject(i);

				String name = jsonObject.getString("title");

				String videoUrl = "";

				// If player lacks mobile, default is used instead; if it lacks both, the
				// JSONException ends the whole fetch and no Library is sent.
				try {
					videoUrl = jsonObject.getJSONObject("player").getString(
							"mobile");
				} catch (org.json.JSONException ex) {
					videoUrl = jsonObject.getJSONObject("player").getString(
							"default");
				}
				String thumbnailUrl = jsonObject.getJSONObject("thumbnail")
						.getString("sqDefault");
				videos.add(new PlaylistVideo(name, videoUrl, thumbnailUrl));

			}

			Library library = new Library(this.libraryName, videos);
			Bundle b = new Bundle();
			b.putSerializable("Library", library);
			try {

				// Message.obtain reuses a pooled message, and the handler processes it on its own
				// looper thread.
				Message m = Message.obtain();
				m.setData(b);
				handler.sendMessage(m);
			} catch (Exception ex) {
			}
		} catch (IOException e) {
			ErrorLogger.log("Feck", e);
		} catch (JSONException e) {
			ErrorLogger.log("Feck", e);
		}
	}

}
