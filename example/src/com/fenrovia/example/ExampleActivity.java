package com.fenrovia.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.fenrovia.location.SAILS;
import com.fenrovia.map.SAILSMapView;

/**
 * The SDK as an app uses it: a map view on the whole screen, the example building loaded from
 * the cloud, its first floor shown, the locating engine started and a route drawn.
 */
public class ExampleActivity extends Activity {
	public SAILS sails;
	public SAILSMapView mapView;
	public SAILS.RoutingInfo route;
	public String failure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		sails = new SAILS(this);
		mapView = new SAILSMapView(this);
		mapView.setSAILSEngine(sails);
		setContentView(mapView);
		sails.loadCloudBuilding("example-token", "demo-hall", new SAILS.OnFinishCallback() {
			@Override
			public void onSuccess(String response) {
				runOnUiThread(ExampleActivity.this::showBuilding);
			}

			@Override
			public void onFailed(String error) {
				failure = error;
			}
		});
	}

	private void showBuilding() {
		mapView.loadFloorMap(sails.getFloorNameList().get(0));
		sails.startLocatingEngine();
		mapView.setLocationMarker(android.R.drawable.presence_online, android.R.drawable.arrow_up_float, null, 24);
		route = sails.route(sails.findRegionByLabel("Lobby").get(0), sails.findRegionByLabel("Restroom").get(0));
		mapView.setPath(route.getPath());
		mapView.setPathVisible(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}
}
