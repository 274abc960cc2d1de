/*
 * Grid drawing screen where the user switches cells of a DrawView on and off, then saves the
 * pattern into a cached list of drawings. Cells live in a DrawAdapter as DrawItem objects whose
 * data is the string form of a boolean. Touch callbacks from the grid flip those strings, and
 * checkClick then decides whether Save is shown. Two check boxes pick draw or drag mode, and the
 * zoom buttons force draw mode. On save, the whole cell list replaces the drawing at the index
 * passed in, or is appended, and the cached list is written back.
 */
package com.dorvevo.KangaROOS.light;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.base.BaseActivity;
import com.dorvevo.KangaROOS.widget.DrawView;
import com.dorvevo.KangaROOS.widget.international.AppTextView;
import com.xiong.infrastructure.commom.cache.CacheManager;
import com.xiong.infrastructure.commom.logger.CLog;

import java.util.ArrayList;
import java.util.List;

public class DrawActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = DrawActivity.class.getSimpleName();

    @BindView(R.id.draw_view)
    DrawView mGridView;
    @BindView(R.id.draw_cb)
    CheckBox mDrawCb;
    @BindView(R.id.delete_cb)
    ImageView mDeleteCb;
    @BindView(R.id.eraser_cb)
    CheckBox mEraserCb;
    @BindView(R.id.drag_cb)
    CheckBox mDragCb;
    @BindView(R.id.zoom_tv)
    TextView mZoomTv;
    @BindView(R.id.save_tv)
    AppTextView saveTv;
    @BindView(R.id.bottom_layout)
    LinearLayout bottomLayout;
    @BindView(R.id.cancel_tv)
    AppTextView cancelTv;
    @BindView(R.id.top_layout)
    RelativeLayout topLayout;
    @BindView(R.id.zoom_decrease_img)
    ImageView zoomDecreaseImg;
    @BindView(R.id.zoom_increase_img)
    ImageView zoomIncreaseImg;

    DrawAdapter mAdapter;
    List<DrawView.DrawItem> drawItems;
    DrawView.DrawListDatas drawListDatas;
    /**
     * Position of the drawing being edited in the cached list, or -1 when the screen starts a new
     * drawing.
     */
    int index = -1;

    public static void start(Activity context) {
        context.startActivity(new Intent(context, DrawActivity.class));
    }

    /**
     * The list is cast to ArrayList for the Intent extra, so callers must pass an ArrayList or
     * this throws ClassCastException.
     */
    public static void start(Activity context, List<DrawView.DrawItem> drawItems, int index) {
        Intent intent = new Intent(context, DrawActivity.class);
        intent.putParcelableArrayListExtra("DRAW_VIEW_DATA", (ArrayList<? extends Parcelable>) drawItems);
        intent.putExtra("DRAW_VIEW_DATA_index", index);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draw_activity);
        ButterKnife.bind(this);
        // Extras are read before initView so it can fill the grid from the passed cells; without
        // them drawItems stays null and index stays -1.
        if (getIntent() != null && getIntent().hasExtra("DRAW_VIEW_DATA")) {
            drawItems = getIntent().getParcelableArrayListExtra("DRAW_VIEW_DATA");
            index = getIntent().getIntExtra("DRAW_VIEW_DATA_index", -1);
        }
        initView();
        // A null cache result, as on first use, becomes an empty list so saveData can always add
        // or set entries.
        drawListDatas = (DrawView.DrawListDatas) CacheManager.readObject(DrawIconFragment.DRAW_DATA_KEY);
        if (drawListDatas == null) {
            drawListDatas = new DrawView.DrawListDatas();
        }
    }

    private void initView() {
        mAdapter = new DrawAdapter(this);
        // Either the cells being edited are loaded, or 180 blank cells holding "false" are
        // created.
        if (drawItems != null && drawItems.size() > 0) {
            mAdapter.addData(drawItems);
            mGridView.setData(drawItems);
        } else {
            // start with an empty grid of 180 cells
            for (int i = 0; i < 180; i++) {
                mAdapter.addData(new DrawView.DrawItem(String.valueOf(false)));
            }
        }
        mGridView.setOnItemClickListener(new DrawView.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                CLog.i(TAG, "onItemClick>>>" + position);
                DrawView.DrawItem item = mAdapter.getItem(position);
                // Toggles the cell: Boolean.valueOf turns "true" into true (ignoring case) and any
                // other string into false, so "false" becomes "true" and back.
                item.data = String.valueOf(!Boolean.valueOf(item.data));
                // Save is shown only while at least one cell is on.
                if (checkClick()) {
                    saveTv.setVisibility(View.VISIBLE);
                } else {
                    saveTv.setVisibility(View.GONE);
                }
            }

            @Override
            public void onItemMove(int position) {
                CLog.i(TAG, "onItemMove>>>" + position);
                DrawView.DrawItem item = mAdapter.getItem(position);
                // Dragging only switches cells on, never off, so a stroke never erases cells it
                // passes over.
                item.data = String.valueOf(true);
                if (checkClick()) {
                    saveTv.setVisibility(View.VISIBLE);
                } else {
                    saveTv.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScale(float scale) {
                // The scale factor becomes a whole percentage by truncation, for example 1.25
                // gives "125%" and 0.999 gives "99%".
                mZoomTv.setText(String.valueOf((int) (scale * 100)) + "%");
            }
        });

        // Draw mode is set before the listener is attached, so this first check fires no callback.
        mDrawCb.setChecked(true);
        mDrawCb.setOnCheckedChangeListener(this);
        mDragCb.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @OnClick({R.id.save_tv, R.id.cancel_tv, R.id.delete_cb, R.id.zoom_decrease_img, R.id.zoom_increase_img})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.save_tv:
                saveData();
                break;
            case R.id.cancel_tv:
                finish();
                break;
            case R.id.delete_cb:
                // The confirm dialog appears only when some cell is on; an all-off grid ignores
                // the delete tap.
                if (checkClick()) {
                    showTipsDialog(getResources().getString(R.string.delete_draw), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mGridView.setMoveFlag(false);
                            saveTv.setVisibility(View.GONE);
                            clearData();
                        }
                    });
                }
                break;
            case R.id.zoom_decrease_img:
                // Each zoom step leaves drag mode and checks draw mode, detaching each listener
                // while its box is set so onCheckedChanged is not called back; the scale then
                // moves by 0.1.
                mGridView.setMoveFlag(false);
                mDragCb.setOnCheckedChangeListener(null);
                mDragCb.setChecked(false);
                mDragCb.setOnCheckedChangeListener(this);
                mDrawCb.setOnCheckedChangeListener(null);
                mDrawCb.setChecked(true);
                mDrawCb.setOnCheckedChangeListener(this);
                mGridView.setScale(-0.1f);
                break;
            case R.id.zoom_increase_img:
                mGridView.setMoveFlag(false);
                mDragCb.setOnCheckedChangeListener(null);
                mDragCb.setChecked(false);
                mDragCb.setOnCheckedChangeListener(this);
                mDrawCb.setOnCheckedChangeListener(null);
                mDrawCb.setChecked(true);
                mDrawCb.setOnCheckedChangeListener(this);
                mGridView.setScale(0.1f);
                break;
        }
    }

    /**
     * Returns true if any cell holds "true", by OR-ing every cell from position 0; for 180 cells
     * all "false" the result is false.
     */
    private boolean checkClick() {
        boolean isClick = Boolean.valueOf(mAdapter.getItem(0).data);
        for (int i = 1; i < mAdapter.getCount(); i++) {
            isClick |= Boolean.valueOf(mAdapter.getItem(i).data);
        }
        return isClick;
    }

    private void saveData() {
        // An index from the caller replaces that entry in place; -1 appends the drawing as a new
        // entry.
        if (index >= 0) {
            drawListDatas.data.set(index, new DrawView.DrawListData(mAdapter.getDataSet()));
        } else {
            drawListDatas.data.add(new DrawView.DrawListData(mAdapter.getDataSet()));
        }

        // Written before finishing: the drawing list reads the cache again when it resumes.
        CacheManager.writeObject(drawListDatas, DrawIconFragment.DRAW_DATA_KEY);
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Draw and drag are exclusive: checking one unchecks the other with its listener detached
        // to avoid a recursive callback. Unchecking a box changes nothing, so both may end up
        // unchecked.
        switch (buttonView.getId()) {
            case R.id.drag_cb:
                if (isChecked) {
                    mGridView.setMoveFlag(true);
                    mDrawCb.setOnCheckedChangeListener(null);
                    mDrawCb.setChecked(false);
                    mDrawCb.setOnCheckedChangeListener(this);
                }
                break;
            case R.id.draw_cb:
                if (isChecked) {
                    mGridView.setMoveFlag(false);
                    mDragCb.setOnCheckedChangeListener(null);
                    mDragCb.setChecked(false);
                    mDragCb.setOnCheckedChangeListener(this);
                }
                break;
        }
    }

    /**
     * Every cell is set back to "false" before the grid view is reset.
     */
    private void clearData() {
        for (DrawView.DrawItem item : mAdapter.getDataSet()) {
            item.data = String.valueOf(false);
        }
        mGridView.reset();
    }
}
