/*
 * Shows sixteen fixed light icons and sends the chosen one to the device. The list is rebuilt in
 * onViewCreated, with drawable k paired with LightUtils.getIconDataString(k). A tap highlights
 * that row, clears the music flag and posts an IconDataEvent carrying the row's data.
 */
package com.dorvevo.KangaROOS.light;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.base.BaseFragment;
import com.dorvevo.KangaROOS.main.MainActivity;
import com.dorvevo.KangaROOS.service.BleService;
import com.dorvevo.KangaROOS.service.LightUtils;
import com.xiong.infrastructure.infrastructure.eventbus.EventAgent;

public class IconFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    Unbinder unbinder;
    @BindView(R.id.lv)
    ListView mLv;
    IconAdapter mAdapter;
    MainActivity mMainActivity;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to MainActivity: attaching it to any other host throws
        // ClassCastException.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released on detach so the fragment holds no reference to an activity it has left.
        mMainActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the returned binder is released in onDestroyView.
        View inflate = inflater.inflate(R.layout.icon_fragment, null);
        unbinder = ButterKnife.bind(this, inflate);
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new adapter is built each time the view is created, so coming back to the page does
        // not add the sixteen icons twice.
        mAdapter = new IconAdapter(getContext());
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(this);
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_1, LightUtils.getIconDataString(1)));
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_2, LightUtils.getIconDataString(2)));
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_3, LightUtils.getIconDataString(3)));
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_4, LightUtils.getIconDataString(4)));
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_5, LightUtils.getIconDataString(5)));
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_6, LightUtils.getIconDataString(6)));
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_7, LightUtils.getIconDataString(7)));
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_8, LightUtils.getIconDataString(8)));
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_9, LightUtils.getIconDataString(9)));
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_10, LightUtils.getIconDataString(10)));
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_11, LightUtils.getIconDataString(11)));
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_12, LightUtils.getIconDataString(12)));
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_13, LightUtils.getIconDataString(13)));
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_14, LightUtils.getIconDataString(14)));
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_15, LightUtils.getIconDataString(15)));
        mAdapter.addData(new IconAdapter.IconItem(R.drawable.ic_drawable_16, LightUtils.getIconDataString(16)));
        // A single notify after all sixteen adds. Row order follows k, so position 0 holds icon 1
        // and tapping it sends getIconDataString(1)'s list.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setSelectedIndex redraws the list with the new highlight before the event is posted.
        mAdapter.setSelectedIndex(position);
        BleService.isMusic = false;
        EventAgent.post(new BleService.IconDataEvent(mAdapter.getItem(position).data));
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears mLv, so nothing may touch the list once the view is gone.
        unbinder.unbind();
    }
}
