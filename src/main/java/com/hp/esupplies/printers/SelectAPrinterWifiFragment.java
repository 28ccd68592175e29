/*
 * Lists printers found by network discovery while the fragment is resumed, and switches between
 * the list, a network prompt and a not-found view. startBrowsing subscribes to the discovery
 * service's Observable and republishes each printer, and the completion, on the Bus. The
 * Invokables subscribed in onResume turn those events into adapter upserts and calls to
 * updateWifiPrompt. isNWScanFinished carries a finished scan over to the next updateWifiPrompt
 * call, which shows the not-found view once if the scan ended with an empty adapter.
 */
package com.hp.esupplies.printers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Invokable;
import com.dalmelia.util.L;
import com.dalmelia.util.WifiDetector;
import com.hp.esupplies.R;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.wifidiscover.DiscoveryAwareFragment;

import rx.Observable;
import rx.Observer;

public class SelectAPrinterWifiFragment extends DiscoveryAwareFragment
{
  private static final L sLog = new L(SelectAPrinterWifiFragment.class, 3);
  private DetectedPrinterAdapter mPrinterAdapter;
  private ListView mPrinterList;
  private View mWifiPrompt;
  private boolean isNWScanFinished;
  private View mPrinterNotFoundView;

  /**
   * Handles event 4, which startBrowsing publishes for each discovered printer. Usage is logged
   * only when the adapter is still empty, that is, for the first printer after a clear.
   */
  private Invokable mPrinterFound = new Invokable()
  {
    @Override
    public void invoke(int id, Object payload)
    {
      INetworkPrinter info = (INetworkPrinter) payload;
      if (mPrinterAdapter.getCount() == 0)
      {
        getServices().getUsageTracker().logAtLeastOnePrinter();
      }
      mPrinterAdapter.upsert(info);
      sLog.d("Add printer " + info + ", now "
          + mPrinterAdapter.getCount());
      mWifiPrompt.setVisibility(View.GONE);
    }
  };

  private Invokable mCheckPrinterNetwork = new Invokable()
  {
    @Override
    public void invoke(int id, Object param)
    {
      updateWifiPrompt();
    }
  };

  private Invokable mWifiEventReceiver = new Invokable()
  {
    @Override
    public void invoke(int id, Object param)
    {
      updateWifiPrompt();
    }
  };

  /**
   * Clears the list and starts a new discovery. startBrowsing also subscribes this to event 1 when
   * there is no connection.
   */
  private Invokable mWifiScanRestarter = new Invokable()
  {
    @Override
    public void invoke(int id, Object param)
    {
      clearWifiDetected();
      startBrowsing();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setDebugLifecycle(false);
    mPrinterAdapter = new DetectedPrinterAdapter(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.select_a_printer_tab_content_wifi, container, false);
    mPrinterNotFoundView = v.findViewById(R.id.printer_not_found_layout);
    mPrinterList = (ListView) v.findViewById(R.id.wifi_printer_list);
    View headerView = inflater.inflate(R.layout.wifi_printer_list_header, mPrinterList, false);
    mPrinterList.addHeaderView(headerView);
    mPrinterList.setEmptyView(v.findViewById(R.id.search_network_layout));
    mPrinterList.setOnItemClickListener(mPrinterAdapter);
    mPrinterList.setAdapter(mPrinterAdapter);
    mWifiPrompt = v.findViewById(R.id.check_network_layout);
    return v;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // These subscriptions exist only between onResume and onPause, so discovery results published
    // while paused are not added.
    Bus.i().subscribe(mPrinterFound, 4);
    Bus.i().subscribe(mWifiEventReceiver, 1);
    Bus.i().subscribe(mCheckPrinterNetwork, 11);
    Bus.i().subscribe(mWifiScanRestarter,
        13,
        21);
    updateWifiPrompt();
    startBrowsing();
  }

  @Override
  public void onPause()
  {
    Bus.i().unsubscribe(mPrinterFound);
    Bus.i().unsubscribe(mWifiEventReceiver);
    Bus.i().unsubscribe(mCheckPrinterNetwork);
    Bus.i().unsubscribe(mWifiScanRestarter);
    super.onPause();
  }

  @Override
  protected void onDiscoveryServiceConnected()
  {
    // Discovery can connect after onResume. Browsing then starts here, but only if the fragment is
    // visible.
    if (isVisible()) startBrowsing();
  }

  /**
   * Having no connection outranks everything else. The not-found view appears only after a
   * finished scan with an empty adapter, and the flag is reset so that the next call shows the
   * list.
   */
  void updateWifiPrompt()
  {
    if (!WifiDetector.getInstance(getActivity()).isConnected())
    {
      mPrinterList.setVisibility(View.GONE);
      mPrinterNotFoundView.setVisibility(View.GONE);
      mWifiPrompt.setVisibility(View.VISIBLE);
      getServices().getUsageTracker().logAddPrinterWifiNoInternet();
    }
    else if (isNWScanFinished && mPrinterAdapter.getCount() == 0)
    {
      mPrinterNotFoundView.setVisibility(View.VISIBLE);
      mPrinterList.setVisibility(View.GONE);
      mWifiPrompt.setVisibility(View.GONE);
      isNWScanFinished = false;
    }
    else
    {
      mWifiPrompt.setVisibility(View.GONE);
      mPrinterNotFoundView.setVisibility(View.GONE);
      mPrinterList.setVisibility(View.VISIBLE);
    }
  }

  public void clearWifiDetected()
  {
    // The null checks cover calls made before onCreate or onCreateView have run.
    if (mPrinterAdapter != null) mPrinterAdapter.clear();
    if (mPrinterList != null) mPrinterList.invalidateViews();
    if (isVisible()) updateWifiPrompt();
  }

  private void startBrowsing()
  {
    // Resetting the flag stops an earlier completion from showing the not-found view during the
    // new scan.
    isNWScanFinished = false;
    mPrinterNotFoundView.setVisibility(View.GONE);
    if (!WifiDetector.getInstance(getActivity()).isConnected())
    {
      // Without a connection no discovery runs; the restarter waits for event 1 instead.
      Bus.i().subscribe(mWifiScanRestarter, 1);
    }
    else if (serv() != null)
    {
      // Any previous browse is stopped before the new discovery starts.
      serv().stopBrowsing();
      Observable<INetworkPrinter> obs = serv().startDiscovery();
      mWifiPrompt.setVisibility(View.GONE);
      Observer<INetworkPrinter> ob = new Observer<INetworkPrinter>()
      {
        @Override
        public void onNext(final INetworkPrinter printer)
        {
          sLog.d("--> Printer Network " + printer);
          Bus.i().publish(4, printer);
        }

        @Override
        public void onCompleted()
        {
          Bus.i().publish(11, null);
          mPrinterAdapter.getContent();
          if (mPrinterAdapter.getCount() <= 0)
          {
            mWifiPrompt.setVisibility(View.VISIBLE);
            getServices().getUsageTracker().logAddPrinterWifiNoInternet();
          }
          else
          {
            mWifiPrompt.setVisibility(View.GONE);
          }
          isNWScanFinished = true;
        }

        // An error leaves isNWScanFinished false, so the not-found view is not shown for this
        // scan.
        @Override
        public void onError(Throwable error) {
            // ignored
        }
      };
      obs.subscribe(ob);
      sLog.d("After subscribe");
    }
  }
}
