/*
 * Fetches building data and the building's map archive over HTTP, sharing one set of connection
 * settings and an optional Authorization header. BuildingInfoLoader reads building metadata into
 * the buildingInfo field using httpParams, authHeader and the static URL parts. It must succeed
 * before downloadMapZip can work, because downloadMapZip needs buildingInfo.mapZipUrl. Both
 * requests attach authHeader, so setAuthorization belongs before either, and downloadMapZip
 * reports through its callback from its own worker thread.
 */
package com.fenrovia.location;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

final class BuildingClient {
	// The system property fenrovia.cloud.url points the client at another service, such as the
	// stand-in on this machine; it is read once, when the class loads.
	static String baseUrl = System.getProperty("fenrovia.cloud.url", "http://cloud.maps.example");
	static String buildingPath = "/building/read/";
	/**
	 * Built once from baseUrl when the class initialises, so assigning baseUrl later leaves this
	 * prefix unchanged.
	 */
	static String mapZipUrlPrefix = baseUrl + "/building/getMapzip?mapzip=";
	
	/**
	 * Replaced with a fresh object by BuildingInfoLoader on each 200 response; downloadMapZip
	 * reads its mapZipUrl and fills its mapZipFile.
	 */
	BuildingInfo buildingInfo = new BuildingInfo();
	final BasicHttpParams httpParams;
	Header authHeader;
	File mapZipFile = null;
	private File cacheDir = null;
	private File downloadDir = null;
	private Context context;
	
	public BuildingClient(Activity act) {
		context = act;
	    // Shared by every HTTP client made for this object: a 10-second connect timeout, a
	    // 20-second read timeout, and redirects off so a 302 reaches the status checks instead of
	    // being followed.
	    httpParams = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(this.httpParams, 10000); 
	    HttpConnectionParams.setSoTimeout(this.httpParams, 20000); 
	    HttpClientParams.setRedirecting(this.httpParams, false);
	}
	
	final void setAuthorization(String auth) {
		// The value is the given string sent unchanged on each request; getElements returns an
		// empty array rather than parsing it.
		authHeader = new Header() {
			public final String getName() {
				return "Authorization";
			}
			public final String getValue() {
				return auth;
			}
			@Override
			public final HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[0];
			}
		};
	}
	
	final void downloadMapZip(final SAILS.OnFinishCallback callback) {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager
				.getActiveNetworkInfo();
		// The two checks run in order, and each reports onFailed synchronously on the caller's
		// thread before any worker thread starts.
		if ((networkInfo == null)
				|| (!networkInfo.isConnectedOrConnecting())) {
			callback.onFailed("no internet");
			return;
		}
		if (this.cacheDir == null) {
			this.cacheDir = this.context.getCacheDir();
		}
		if (this.buildingInfo.mapZipUrl == null) {
			callback.onFailed("no map zip in this building");
			return;
		}
		Thread workThread = new Thread(new Runnable() {

			@Override
			public final void run() {
				HttpClient client = new DefaultHttpClient(httpParams);
				String fileName = "map.zip";
				HttpGet request = new HttpGet(buildingInfo.mapZipUrl);
				
				request.setHeader(authHeader);
				try {
					HttpResponse response = client
							.execute(request);
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity entity = response
								.getEntity();

						// Writes to a fixed name in the app cache directory, replacing any archive
						// downloaded before.
						BufferedOutputStream out = new BufferedOutputStream(
								new FileOutputStream(cacheDir + "/" + fileName));

						entity.writeTo(out);
						out.flush();
						out.close();
						buildingInfo.mapZipFile = new File(cacheDir + "/" + fileName);
						mapZipFile = buildingInfo.mapZipFile;
						callback.onSuccess("");
						return;
					}
					if (response.getStatusLine().getStatusCode() == 302) {
						String loginResult = EntityUtils.toString(response
								.getEntity());
						callback.onFailed(loginResult);
						return;
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onFailed(e.toString());
					return;
				} catch (IOException e) {
					e.printStackTrace();
					callback.onFailed(e.toString());
					return;
				}
				// Reached for any status other than 200 or 302, and reports failure with an empty
				// message.
				callback.onFailed("");
			}
		});
		workThread.start();
	}
	
}
