/*
 * A screen that finds stores near a place and shows them on a map fragment and an optional list
 * fragment. Typing in the search box starts an address lookup, and the matches fill a suggestion
 * list. Picking a suggestion, a speech result, a GPS fix or the locale-country fallback leads to
 * setNewLocation, which resets both fragments and asks for nearby stores. Background callbacks
 * only store their results and post a code to the handler, which updates the views. The location
 * client connects in onStart and disconnects in onStop, and the GPS prompt runs once per launching
 * intent.
 */
package com.hp.esupplies.storelocator;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.util.L;
import com.dalmelia.util.ViewUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.storelocator.fragments.LocationMapFragment;
import com.hp.esupplies.storelocator.fragments.StoreClickedListener;
import com.hp.esupplies.storelocator.fragments.StoreDetailFragment;
import com.hp.esupplies.storelocator.fragments.StoreListFragment;
import com.hp.esupplies.util.UIUtils;
import com.hp.esupplies.wheretobuy.CI.CIResellerStoreInfo;
import com.hp.esupplies.wheretobuy.CI.CIStoresDataCollection;

import java.util.ArrayList;
import java.util.List;

public class NearByStoreActivity extends SureActivity implements GooglePlayServicesClient.OnConnectionFailedListener, StoreClickedListener {

	/**
	 * Intent extra key. After the first onStart it is set to true on this activity's own intent,
	 * so later starts skip the GPS prompt and only reconnect the location client.
	 */
	private static final String START_UP_CHECK_DONE = "askedforgps";

	/**
	 * Set just before code writes into the search box. afterTextChanged then takes its else
	 * branch: it hides the list, skips the lookup and clears the flag, so only user typing
	 * triggers an address lookup.
	 */
	private boolean mSkipNextTextChangeEvent = false;

	private EditText mSearchEditBox;

	private TextView mMapsErrorTextView;

	private SuggestionListAdapter mSuggestionListAdapter;

	private LocationMapFragment mMapFragment;

	private ListView mSuggestionListView;

	/**
	 * The latest address matches. mFindAddressCallback writes it, and the adapter, the click
	 * listener and searchItemAt read it. It is null until the first lookup returns, and
	 * setNewLocation empties it.
	 */
	private List<? extends Address> mFoundLocation;

	private StoreListFragment mStoreListFragment;

	private CIStoresDataCollection mStoresCollection;

	private StoreDetailFragment mStoreDetailFragment;

	private int detailFragmentHeight;

	private LocationClient mLocationClient;

	/**
	 * It holds whether the next successful connection should also centre the map on the fix and
	 * search for stores there.
	 */
	private ModifiedConnectionCallbacks mConnectionCallback = new ModifiedConnectionCallbacks();

	/**
	 * The row position indexes mFoundLocation directly, because the adapter was last given that
	 * same list.
	 */
	private final AdapterView.OnItemClickListener mSuggestionListItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
			L.D("mSuggestionListItemClickListener " + mFoundLocation.get(position));
			searchItemAt(position);
		}

	};

	/**
	 * Request code for speech recognition, matched in onActivityResult.
	 */
	private static final int RESULT_SPEECH = 22;

	/**
	 * The same radius is passed both to the address lookup and to every store search.
	 */
	private static final int RESULT_AREA_RADIUS = 50;

	/**
	 * The most stores a single nearbyStore request asks for.
	 */
	private static final int MAX_NO_OF_STORE_RESULT = 50;

	/**
	 * Callbacks post codes here: 0 means suggestions are ready, 1 means stores are ready, and any
	 * other code (getDataCallback sends 2) shows the no-store popup. Nothing happens unless
	 * isAlive() returns true.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			if ( isAlive() ) {
				if ( msg.what == 0 ) {
					showList();
					// The list becomes visible first, and then the adapter is pointed at the new
					// matches and invalidated.
					mSuggestionListAdapter.updateList(mFoundLocation);
				} else if ( msg.what == 1 ) {
					mMapFragment.setStoresDataCollection(mStoresCollection);
					mStoreListFragment.setStoresCollection(mStoresCollection);
					// The suggestions are hidden once a store result has reached both fragments.
					hideList();
				} else {
					showDialogFragment(ViewUtils.getPopup(null, getString(R.string.no_store_found_for_location), getString(R.string.ok)));
				}
			}
		}
	};

	private final TextWatcher mSearchTextWatcher = new TextWatcher() {

		public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

		}

		public void onTextChanged( CharSequence s, int start, int before, int count ) {

		}

		// Worked example: the user types text while the flag is false, so a lookup starts. Code
		// later writes the near label with the flag set to true, so the else branch hides the list
		// and resets the flag. Clearing the box also takes the else branch.
		public void afterTextChanged( Editable s ) {
			String text = s.toString();
			if ( !TextUtils.isEmpty(text) && !mSkipNextTextChangeEvent ) {
				// Offline: no lookup is made, and the maps error message is shown in place of the
				// suggestions.
				if ( !ViewUtils.isConnectionAvailable(getApplicationContext()) ) {
					hideList();
					mMapsErrorTextView.setVisibility(View.VISIBLE);
				} else {
					mMapsErrorTextView.setVisibility(View.GONE);
					StoreLocatorService.i(NearByStoreActivity.this).findAddress(s.toString(), RESULT_AREA_RADIUS, mFindAddressCallback);
				}
			} else {

				hideList();
				mSkipNextTextChangeEvent = false;
			}
		}
	};

	private final com.dalmelia.util.Callback<List<? extends Address>> mFindAddressCallback = new com.dalmelia.util.Callback<List<? extends Address>>() {

		@Override
		public void done( List<? extends Address> result, Exception error ) {
			mFoundLocation = result;
			handler.sendEmptyMessage(0);
		}

	};

	private final com.dalmelia.util.Callback<CIStoresDataCollection> getDataCallback = new com.dalmelia.util.Callback<CIStoresDataCollection>() {

		// On success the collection is kept and code 1 is posted. On failure code 2 is posted with
		// the exception in the message bundle.
		public void done( CIStoresDataCollection result, Exception error ) {

			if ( error == null ) {
				mStoresCollection = result;
				handler.sendEmptyMessage(1);
			} else {
				Message message = Message.obtain();
				message.what = 2;
				Bundle bundle = new Bundle();
				bundle.putSerializable("error", error);
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}

	};

	/**
	 * Adapter over the address matches. Each row shows the first address line, reusing convertView
	 * when one is given.
	 */
	private class SuggestionListAdapter extends BaseAdapter {

		private List<? extends Address> addresses;

		private final Context mContext;

		private final LayoutInflater mInflater;

		public SuggestionListAdapter( Context context, List<? extends Address> foundLocation ) {
			mContext = context;
			addresses = foundLocation;
			mInflater = LayoutInflater.from(mContext);
		}

		/**
		 * This swaps the list reference and invalidates the view. A null list yields zero rows
		 * through getCount.
		 */
		public void updateList( List<? extends Address> foundLocation ) {
			addresses = foundLocation;
			notifyDataSetInvalidated();
		}

		public int getCount() {
			return (addresses != null) ? addresses.size() : 0;
		}

		public Object getItem( int position ) {
			return addresses.get(position);
		}

		public long getItemId( int position ) {
			return 0;
		}

		public View getView( int position, View convertView, ViewGroup parent ) {

			View v = convertView;

			if ( v == null ) {
				v = mInflater.inflate(R.layout.suggestion_list_view, null, false);
			}

			((TextView)v.findViewById(R.id.suggestion_text_view)).setText(addresses.get(position).getAddressLine(0));

			return v;
		}

	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		mSearchEditBox = (EditText) findViewById(R.id.search_edit_box);
		mSearchEditBox.addTextChangedListener(mSearchTextWatcher);
		mMapsErrorTextView = (TextView) findViewById(R.id.maps_error_msg);

		mSuggestionListView = (ListView) findViewById(R.id.suggestion_list_view);
		mSuggestionListView.setOnItemClickListener(mSuggestionListItemClickListener);
		// mFoundLocation is still null here, so the adapter starts with no rows.
		mSuggestionListAdapter = new SuggestionListAdapter(this, mFoundLocation);
		mSuggestionListView.setAdapter(mSuggestionListAdapter);
		// The list cannot take focus, so focus stays on the search box while suggestions are
		// shown.
		mSuggestionListView.setFocusable(false);
		mSuggestionListView.setFocusableInTouchMode(false);

		// This activity acts as the connection-failure listener, and mConnectionCallback handles
		// connect and disconnect.
		mLocationClient = new LocationClient(this, mConnectionCallback, this);

		mMapFragment = new LocationMapFragment();

		getSupportFragmentManager().beginTransaction().add(R.id.mapholder, mMapFragment, "mapfragment").commit();

		// The list fragment is created here but is attached only while the switch is checked.
		mStoreListFragment = new StoreListFragment();

		final ImageView leftIcon = (ImageView) findViewById(R.id.switch_icon_left);
		final ImageView rightIcon = (ImageView) findViewById(R.id.switch_icon_right);
		leftIcon.setSelected(true);
		Switch cSwitch = (Switch) findViewById(R.id.bottom_switch);
		cSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				// Unchecked removes the list fragment and selects the left icon. Checked adds the
				// list fragment to store_list_holder and selects the right icon.
				if ( !isChecked ) {
					getSupportFragmentManager().beginTransaction().remove(mStoreListFragment).commit();
					leftIcon.setSelected(true);
					rightIcon.setSelected(false);
				} else {
					getSupportFragmentManager().beginTransaction().add(R.id.store_list_holder, mStoreListFragment, "storefragment").commit();
					leftIcon.setSelected(false);
					rightIcon.setSelected(true);
				}
			}
		});

		findViewById(R.id.button_center).setOnClickListener(new View.OnClickListener() {

			public void onClick( View v ) {
				// Only when Play services and GPS are both usable does the box show the
				// current-location text. The flag stops that text from being looked up.
				// moveToGPSLocation runs either way and prompts for GPS if it is off.
				if ( UIUtils.isPlayServiceAvailable(NearByStoreActivity.this) && UIUtils.isGPSOn(NearByStoreActivity.this) ) {
					mSkipNextTextChangeEvent = true;
					mSearchEditBox.setText(R.string.current_location);
					mSearchEditBox.selectAll();
				}
				moveToGPSLocation();
			}
		});

		findViewById(R.id.speak).setOnClickListener(new View.OnClickListener() {

			public void onClick( View v ) {
				// Asks for free-form recognition. The result comes back in onActivityResult under
				// RESULT_SPEECH.
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				try {
					startActivityForResult(intent, RESULT_SPEECH);
				} catch (ActivityNotFoundException a) {
					Toast t = Toast.makeText(NearByStoreActivity.this, "Opps! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT);
					t.show();
				}
			}
		});

		mSearchEditBox.setOnClickListener(new View.OnClickListener() {

			public void onClick( View v ) {
				mSearchEditBox.clearFocus();
				mSearchEditBox.requestFocus();
			}
		});

		mSearchEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
				boolean result = false;
				if ( (actionId == EditorInfo.IME_ACTION_SEARCH) ) {

					// The search key acts on the first suggestion, except when the box is empty or
					// holds the current-location text. Returning true only then consumes the
					// action.
					if ( mSearchEditBox.getText().length() != 0 && !mSearchEditBox.getText().toString().equals(getString(R.string.current_location)) ) {
						result = true;
						searchItemAt(0);
					}
				}
				return result;
			}
		});

		mStoreDetailFragment = new StoreDetailFragment();
		// Pixel distance that onBackPressed uses to slide the detail holder down.
		detailFragmentHeight = getResources().getDimensionPixelSize(R.dimen.location_store_detail_height);
	}

	/**
	 * The list and keyboard are hidden even when the index is out of range. Otherwise a store
	 * search starts for that address, and the box shows the near label plus the first address
	 * line.
	 */
	private void searchItemAt( int index ) {
		hideList();
		hideKeyboard();

		// Covers the case with no lookup yet, and the search key pressed when the lookup returned
		// zero matches (index 0 >= size 0).
		if ( mFoundLocation == null || index >= mFoundLocation.size() ) {
			return;
		}
		Address address = this.mFoundLocation.get(index);
		L.D(this, "selected store " + address);
		setNewLocation(address);
		String text = address.getAddressLine(0);
		String near = getResources().getString(R.string.near);
		// The flag must be set before setText, or the watcher would start a lookup for the
		// near-label text.
		mSkipNextTextChangeEvent = true;
		mSearchEditBox.setText(near + ": " + text);
	}

	private void hideKeyboard() {
		// Hiding the keyboard is best-effort: any exception is printed and ignored.
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mSearchEditBox.getWindowToken(), 0);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	private void showList() {
		mSuggestionListView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			hideKeyboard();
			finish();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_SPEECH: {
			// Only a successful result with data is used. The first recognised phrase becomes both
			// the box text and the place name for the store search.
			if ( resultCode == RESULT_OK && null != data ) {

				ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if ( text != null ) {
					mSkipNextTextChangeEvent = true;
					mSearchEditBox.setText(getResources().getString(R.string.near) + ": " + text.get(0));
					setNewLocation(text.get(0));
				}
			}
			break;
		}

		}
	}

	/**
	 * Needs Play services. With GPS off it shows the enable prompt. With GPS on, a connected
	 * client and a last fix, it searches stores there and centres the map. Otherwise it does
	 * nothing.
	 */
	private void moveToGPSLocation() {
		if ( UIUtils.isPlayServiceAvailable(this) ) {

			if ( !UIUtils.isGPSOn(this) ) {
				buildAlertDialogNoGps();
			} else {
				if ( mLocationClient != null && mLocationClient.isConnected() ) {
					Location gpsLocation = mLocationClient.getLastLocation();
					if ( gpsLocation != null ) {
						setNewLocation(gpsLocation.getLatitude(), gpsLocation.getLongitude());
						mMapFragment.setGpsLocation(mLocationClient.getLastLocation(), true);
					}
				}
			}
		}
	}

	/**
	 * Without Play services or a GPS provider, it falls back to the locale country. With GPS off
	 * it asks the user. Otherwise it connects the client, and onConnected uses the fix.
	 */
	private void runStartupCheck() {
		if ( UIUtils.isPlayServiceAvailable(this) && UIUtils.hasGPSProvider(this) ) {
			if ( !UIUtils.isGPSOn(this) ) {
				buildAlertDialogNoGps();
			} else {
				startUpGPSLocationFlow();
			}
		} else {
			Toast.makeText(this, "You need google play service to access device location services. Setting location to " + SettingsManager.defaultManager.getLocaleCountry(), Toast.LENGTH_LONG).show();
			setNewLocation(SettingsManager.defaultManager.getLocaleCountry());
		}
	}

	private void startUpGPSLocationFlow() {
		// Conditions are checked again here. If they no longer hold, the locale country is used.
		if ( UIUtils.isPlayServiceAvailable(this) && UIUtils.isGPSOn(this) ) {
			if ( !mLocationClient.isConnected() ) {
				mLocationClient.connect();
			}
		} else {
			setNewLocation(SettingsManager.defaultManager.getLocaleCountry());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// First start for this intent: the callback is armed so the first fix also searches
		// stores, the startup check runs, and the extra is recorded. Later starts only reconnect
		// when GPS is usable.
		if ( !getIntent().getBooleanExtra(START_UP_CHECK_DONE, false) ) {
			mConnectionCallback.setMoveToGPSLocation(true);
			runStartupCheck();
			getIntent().putExtra(START_UP_CHECK_DONE, true);
		} else {
			if ( UIUtils.isPlayServiceAvailable(this) && UIUtils.isGPSOn(this) ) {
				if ( mLocationClient != null ) mLocationClient.connect();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Disconnects on every stop, which pairs with the connect calls made from onStart.
		if ( mLocationClient != null ) {
			mLocationClient.disconnect();
		}
		hideKeyboard();
	}

	private void buildAlertDialogNoGps() {
		// Yes opens the GPS settings from the popup's activity. No shows a toast and searches
		// stores around the locale country.
		PopupFragment fragment = new PopupFragment(false, true);
		fragment.setTitle(getString(R.string.enable_gps_message));
		fragment.setYes(getString(R.string.enable_gps), new com.dalmelia.util.Callback<PopupFragment>() {

			@Override
			public void done( PopupFragment result, Exception error ) {
				UIUtils.launchGPSSettings(result.getActivity());
			}
		});
		fragment.setNo(getString(R.string.no), new com.dalmelia.util.Callback<PopupFragment>() {

			@Override
			public void done( PopupFragment result, Exception error ) {
				Toast.makeText(result.getActivity(), "Setting location to " + SettingsManager.defaultManager.getLocaleCountry(), Toast
						.LENGTH_LONG).show();
				setNewLocation(SettingsManager.defaultManager.getLocaleCountry());
			}
		});
		showDialogFragment(fragment);
	}

	private void hideList() {
		mSuggestionListView.setVisibility(View.GONE);

	}

	private boolean isSuggestionListVisible() {
		return mSuggestionListView.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onConnectionFailed( ConnectionResult connectionResult ) {

	}

	/**
	 * Keeps only the stores whose dealer id equals dealerId, changing the collection's own list.
	 * The stores to drop are gathered first, so the list is not modified while it is being
	 * iterated.
	 */
	private void filterList( String dealerId, CIStoresDataCollection collection ) {
		List<CIResellerStoreInfo> listToRemove = new ArrayList<CIResellerStoreInfo>();
		for ( CIResellerStoreInfo info : collection.getStores() ) {
			if ( !info.getDealerId().equals(dealerId) ) {
				listToRemove.add(info);
			}
		}
		collection.getStores().removeAll(listToRemove);
	}

	/**
	 * All three overloads follow the same steps: empty the suggestions, reset the map and list
	 * fragments, then request up to MAX_NO_OF_STORE_RESULT stores within RESULT_AREA_RADIUS. The
	 * reply arrives through getDataCallback.
	 */
	private void setNewLocation( Address address ) {
		if ( mFoundLocation != null ) mFoundLocation.clear();
		mMapFragment.reset();
		mStoreListFragment.resetList();
		StoreLocatorService.i(NearByStoreActivity.this).nearbyStore(address.getLatitude(), address.getLongitude(), RESULT_AREA_RADIUS,
				MAX_NO_OF_STORE_RESULT, getDataCallback);
	}

	/**
	 * Place-name form, used for speech results and the locale-country fallback.
	 */
	private void setNewLocation( String address ) {
		if ( mFoundLocation != null ) mFoundLocation.clear();
		mMapFragment.reset();
		mStoreListFragment.resetList();
		StoreLocatorService.i(NearByStoreActivity.this).nearbyStore(address, RESULT_AREA_RADIUS, MAX_NO_OF_STORE_RESULT, getDataCallback);
	}

	private void setNewLocation( double lat, double lon ) {
		if ( mFoundLocation != null ) mFoundLocation.clear();
		mMapFragment.reset();
		mStoreListFragment.resetList();
		StoreLocatorService.i(NearByStoreActivity.this).nearbyStore(lat, lon, RESULT_AREA_RADIUS, MAX_NO_OF_STORE_RESULT, getDataCallback);
	}

	/**
	 * On connect it starts continuous updates that only move the map marker (false means no
	 * recentring) and reads the last fix once. If armed, it centres the map and searches stores at
	 * that fix, then disarms. If there is no last fix, the flag stays armed for a later
	 * connection.
	 */
	private class ModifiedConnectionCallbacks implements GooglePlayServicesClient.ConnectionCallbacks {

		private boolean mMoveToGPSLocation = false;

		private LocationListener mLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged( Location location ) {
				mMapFragment.setGpsLocation(location, false);
			}
		};

		public void setMoveToGPSLocation( boolean moveToGPSLocation ) {
			mMoveToGPSLocation = moveToGPSLocation;
		}

		@Override
		public void onConnected( Bundle connectionHint ) {
			Location gpsLocation = mLocationClient.getLastLocation();
			mLocationClient.requestLocationUpdates(LocationRequest.create(), mLocationListener);

			if ( gpsLocation != null ) {
				mMapFragment.setGpsLocation(gpsLocation, mMoveToGPSLocation);
				if ( mMoveToGPSLocation ) setNewLocation(gpsLocation.getLatitude(), gpsLocation.getLongitude());
				mMoveToGPSLocation = false;
			}
		}

		@Override
		public void onDisconnected() {
			// Updates are removed only while the client still reports itself connected.
			if ( mLocationClient.isConnected() ) mLocationClient.removeLocationUpdates(mLocationListener);
		}
	}

	@Override
	public void storeClicked( CIResellerStoreInfo ciResellerStoreInfo ) {
		showStoreDetail(ciResellerStoreInfo);
	}

	/**
	 * The store info is refreshed on every click. The fragment is added and its holder slid to
	 * translationY 0 only when it is not already added, so a second click just changes the
	 * content.
	 */
	private void showStoreDetail( CIResellerStoreInfo info ) {
		mStoreDetailFragment.setStoreInfo(info);
		if ( !mStoreDetailFragment.isAdded() ) {
			final View detailHolder = findViewById(R.id.store_detail_holder);
			getSupportFragmentManager().beginTransaction().add(detailHolder.getId(), mStoreDetailFragment, "storedetailfragment")
					.commit();
			detailHolder.animate().translationY(0).setDuration(500).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {

				public void onAnimationStart( Animator animation ) {

				}

				public void onAnimationRepeat( Animator animation ) {

				}

				public void onAnimationEnd( Animator animation ) {

				}

				public void onAnimationCancel( Animator animation ) {

				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the open layer first: the suggestion list, then the detail panel, and only
		// otherwise the activity.
		if ( isSuggestionListVisible() ) {
			hideList();
		} else if ( mStoreDetailFragment.isAdded() ) {
			final View detailHolder = findViewById(R.id.store_detail_holder);
			// Slides the holder down by detailFragmentHeight over 500 ms. A later showStoreDetail
			// slides it back to 0.
			detailHolder.animate().translationY(detailFragmentHeight).setDuration(500).setInterpolator(new AccelerateInterpolator())
					.setListener(new Animator.AnimatorListener() {

						public void onAnimationStart( Animator animation ) {

						}

						public void onAnimationRepeat( Animator animation ) {

						}

						public void onAnimationEnd( Animator animation ) {
							// The fragment is removed only when the slide ends, so its content
							// stays visible while it moves out.
							getSupportFragmentManager().beginTransaction().remove(mStoreDetailFragment).commit();
						}

						public void onAnimationCancel( Animator animation ) {

						}
					});
		} else {
			super.onBackPressed();
		}
	}

}
