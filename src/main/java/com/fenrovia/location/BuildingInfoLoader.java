/*
 * Fetches one building record as JSON, copies its fields into the owning BuildingClient's
 * buildingInfo, and then reports through the callback. It reuses the owner's connection settings
 * and Authorization header, so setAuthorization should come first. The callback fires on whatever
 * thread runs it.
 */
package com.fenrovia.location;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class BuildingInfoLoader implements Runnable {

	private BuildingClient owner;
	private final String path;
	private final SAILS.OnFinishCallback callback;
	
	BuildingInfoLoader(BuildingClient client, String path, SAILS.OnFinishCallback callback) {
		this.owner=client;
		this.path=path;
		this.callback=callback;
	}
	@Override
	public final void run() {
		HttpClient client = new DefaultHttpClient(this.owner.httpParams);
		HttpGet request = new HttpGet(BuildingClient.baseUrl
				+ BuildingClient.buildingPath + this.path);
		request.setHeader(this.owner.authHeader);
		try {
			HttpResponse response = client
					.execute(request);

			if (response.getStatusLine().getStatusCode() == 200) {
				String jsonStr = EntityUtils.toString(response
						.getEntity());
				// A new object is installed before parsing, so a missing required key (name, _id,
				// desc, upfloor, downfloor, pub) throws JSONException and leaves the owner holding
				// a partly filled object whose mapZipUrl is null.
				this.owner.buildingInfo = new BuildingInfo();
				JSONObject jsonBuilding = new JSONObject(jsonStr);
				this.owner.buildingInfo.name = jsonBuilding.getString("name");
				this.owner.buildingInfo.buildingId = jsonBuilding.getString("_id");
				this.owner.buildingInfo.description = jsonBuilding.getString("desc");
				this.owner.buildingInfo.upFloor = jsonBuilding.getInt("upfloor");
				this.owner.buildingInfo.downFloor = jsonBuilding.getInt("downfloor");
				this.owner.buildingInfo.isPublic = jsonBuilding.getBoolean("pub");

				// Optional keys: absent or JSON null keeps the default, and a mapzip value of abc
				// becomes mapZipUrlPrefix followed by abc.
				if (!jsonBuilding.isNull("mapzip")) {
					this.owner.buildingInfo.mapZipUrl = (BuildingClient.mapZipUrlPrefix + jsonBuilding.getString("mapzip"));
				}
				if (!jsonBuilding.isNull("mapzipUpdateTime")) {
					this.owner.buildingInfo.mapZipUpdateTime = jsonBuilding.getString("mapzipUpdateTime");
				}
				this.callback.onSuccess("");
				return;
			}
			// With redirects disabled, the body of a 302 is passed straight to onFailed as the
			// message.
			if (response.getStatusLine().getStatusCode() == 302) {
				String loginResult = EntityUtils.toString(response
						.getEntity());
				this.callback.onFailed(loginResult);
				return;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			this.callback.onFailed(e.toString());
			return;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			this.callback.onFailed(e.toString());
			return;
		} catch (IOException e) {
			e.printStackTrace();
			this.callback.onFailed(e.toString());
			return;
		}
		// Any other status ends here with an empty failure message.
		this.callback.onFailed("");
	}
}
