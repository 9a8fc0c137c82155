package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.MainScreenHost;

/**
 * A container whose anchor first holds the category screen; PodcastCategoryFragment later replaces
 * it with a list screen.
 */
public class ChartWrapperFragment extends Fragment {
    View rootView;
    private MainScreenHost listener;

    public ChartWrapperFragment() {
        // Required empty public constructor
    }
    public static ChartWrapperFragment newInstance() {
        return new ChartWrapperFragment();
    }
    @Override
    public void A0() {
        super.A0();
    }
    @Override
    public void p0(Context context) {
        super.p0(context);
        // The host must implement MainScreenHost; anything else fails at once.
        if (context instanceof MainScreenHost) {
            listener = (MainScreenHost) context;
        }
        else {
            throw new RuntimeException(context.toString() +
                " must implement RadioTelveniaInterface");
        }
    }
    @Override
    public void s0(Bundle savedInstanceState) {
        super.s0(savedInstanceState);
        if (o() != null) {
            o().getString("param1");
            o().getString("param2");
        }
    }
    @Override
    public View w0(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView =
                inflater.inflate(R.layout.fragment_chart_wrapper, container, false);
        // Every call places a new PodcastCategoryFragment at chart_wrapper_anchor, replacing
        // whatever was there, including a list opened earlier.
        androidx.fragment.app.x categoryTransaction = p().m();
        PodcastCategoryFragment categoryFragment =
                PodcastCategoryFragment.newInstance();
        categoryTransaction.o(R.id.chart_wrapper_anchor,
                categoryFragment, MenuFragment2.TAG);
        // The back-stack entry uses MenuFragment2.TAG as its name, not this class's tag.
        categoryTransaction.f(MenuFragment2.TAG);
        categoryTransaction.h();
        return rootView;
    }
}
