/*
 * Shows recommended articles as a swipeable pager with a dot indicator. It reads the header ids
 * from its arguments and requests the matching headers through SearchRequest, with the adapter as
 * callback. When results arrive, the adapter calls update, so the pager and the indicator reflect
 * the new page count.
 */
package com.dratavik.android.article;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratavik.android.R;
import com.dratavik.android.sync.SearchRequest;
import com.dratavik.android.ui.ShowDialog;
import com.dratavik.android.util.NetUtil;

import java.util.ArrayList;
import java.util.Arrays;

import me.relex.circleindicator.CircleIndicator;

public class RecommendFragment extends Fragment {
    private static final String TAG = "RecommendFragment";

    CircleIndicator indicator;
    ViewPager viewpager;
    RecommendAdapter mAdapter;
    String headerIdsRecommended[];

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recommend_layout, container, false );
    }


    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        headerIdsRecommended = bundle.getStringArray("headerIdsRecommended");

        viewpager = (ViewPager)v.findViewById(R.id.sample_viewpager);
        indicator = (CircleIndicator)v.findViewById(R.id.indicator);

        // The child fragment manager keeps the card fragments nested under this fragment; the
        // adapter receives this fragment so it can call update.
        mAdapter = new RecommendAdapter<>(getContext(), getChildFragmentManager(), RecommendArticleFragment.class, this);

        viewpager.setAdapter(mAdapter);
        viewpager.setCurrentItem(0);

        indicator.setViewPager(viewpager);

        // The headerIdsRecommended argument must be present, since Arrays.asList throws on a null
        // array.
        ArrayList<String> headerIdList = new ArrayList<>(Arrays.asList(headerIdsRecommended));
        Bundle bundleReq = new Bundle();
        bundleReq.putInt("page", 1);
        bundleReq.putString("objects", "header");
        bundleReq.putString("format", "full");
        bundleReq.putStringArrayList("object_ids", headerIdList);

        // When offline, no request is made and the pager stays empty behind the dialog.
        if(NetUtil.isOnline(getContext())) {
            new SearchRequest(getContext(), mAdapter).sync(bundleReq);
        } else {
            ShowDialog.showOfflineDialog(getActivity());
        }


    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void update() {
        this.mAdapter.notifyDataSetChanged();
        // Rebinding the indicator after notifyDataSetChanged lets it redraw its dots for the new
        // page count.
        indicator.setViewPager(viewpager);
    }
}
