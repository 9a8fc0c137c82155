package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.radioin102.R;

/**
 * The menu-tab page. Its anchor first holds the dashboard; screens opened from there replace it
 * on this fragment's child back stack.
 */
public class MenuListFragment extends Fragment {

    public static MenuListFragment newInstance() {
        return new MenuListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu_list, container, false);
        // Only the first time: a page rebuilt by the pager keeps its child stack.
        if (getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor) == null) {
            // The child manager is used, so screens the dashboard opens replace it in
            // menu_wrapper_anchor on this page's back stack.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.menu_wrapper_anchor,
                    DashboardFragment.newInstance(), DashboardFragment.TAG);
            // As in ChartWrapperFragment, the root is the first back-stack entry.
            transaction.addToBackStack(DashboardFragment.TAG);
            transaction.commit();
        }
        return rootView;
    }
}
