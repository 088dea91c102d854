/*
 * Stand-in for the Play Services API client: the Builder collects the APIs and the two listeners,
 * and build() makes a client that keeps them. The app never connects it.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	final Context context;
	final List<Api> apis;
	final ConnectionCallbacks connectionCallbacks;
	final OnConnectionFailedListener connectionFailedListener;

	GoogleApiClient(Builder builder) {
		context = builder.context;
		apis = new ArrayList<Api>(builder.apis);
		connectionCallbacks = builder.connectionCallbacks;
		connectionFailedListener = builder.connectionFailedListener;
	}

	public static final class Builder {
		final Context context;
		final List<Api> apis = new ArrayList<Api>();
		ConnectionCallbacks connectionCallbacks;
		OnConnectionFailedListener connectionFailedListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		/**
		 * Keeps only the last callbacks; Play Services adds each to a list.
		 */
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			connectionFailedListener = listener;
			return this;
		}

		/**
		 * Builds even with no API, where Play Services throws.
		 */
		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
