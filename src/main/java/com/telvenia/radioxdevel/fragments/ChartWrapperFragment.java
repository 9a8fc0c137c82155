package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView =
                inflater.inflate(R.layout.fragment_chart_wrapper, container, false);
        // Only the first view places a PodcastCategoryFragment at chart_wrapper_anchor. A view
        // rebuilt by the pager keeps the child stack, including a list opened earlier.
        if (getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor) != null) {
            return rootView;
        }
        FragmentTransaction categoryTransaction = getChildFragmentManager().beginTransaction();
        PodcastCategoryFragment categoryFragment =
                PodcastCategoryFragment.newInstance();
        categoryTransaction.replace(R.id.chart_wrapper_anchor,
                categoryFragment, DashboardFragment.TAG);
        // The back-stack entry uses DashboardFragment.TAG as its name, not this class's tag.
        categoryTransaction.addToBackStack(DashboardFragment.TAG);
        categoryTransaction.commit();
        return rootView;
    }
}
