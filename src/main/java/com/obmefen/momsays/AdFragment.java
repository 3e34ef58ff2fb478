/*
 * Shows one banner ad below the fragment's content. The layout is inflated first, then
 * onActivityCreated finds the AdView, builds a request that lists the test devices and loads it.
 * The later lifecycle callbacks pass resume, pause and destroy on to that same AdView.
 */
package com.obmefen.momsays;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdFragment extends Fragment {
    /**
     * Stays null until onActivityCreated finds it, which is why every lifecycle method checks it
     * before use.
     */
    AdView adView;
    public AdFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ad, container, false);
    }

    /**
     * Runs after onCreateView, so getView() normally returns the inflated layout; if it is null,
     * no ad is requested and adView stays null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	View view = getView();
		if(view != null){
			adView = (AdView)getView().findViewById(R.id.adView);
			// Devices added as test devices receive test ads in place of live ones.
			AdRequest.Builder builder = new AdRequest.Builder();
			// my devices testing ad form ids
			builder.addTestDevice(getString(R.string.my_nexus4_test_ad_id));
			builder.addTestDevice(getString(R.string.my_nexus7_test_ad_id));
			// some other test devices
			builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
			builder.addTestDevice("2CD020F42EEB35EDF923370C74973E02");
			builder.addTestDevice("04E6952C6831C1393BDEF6B92CD3F898");
			
			AdRequest adRequest = builder.build();
			adView.loadAd(adRequest);
		}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against the case where onActivityCreated found no view and never set adView.
        if(adView != null){
			adView.resume();
		}
    }

    @Override
    public void onPause() {
        super.onPause();
        if(adView != null){
			adView.pause();
		}
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(adView != null){
			adView.destroy();
		}
    }
}
