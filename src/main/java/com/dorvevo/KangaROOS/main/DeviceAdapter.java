/*
 * Shows scanned BLE devices in a ListView, one row per device, and keeps a connection state per
 * MAC that decides which status icons a row shows. Callers change state through setDeviceState,
 * which redraws the whole list. getView reads the same map, storing UN_CONNECT for MACs it has not
 * seen, and passes taps on a row's disconnect icon to the registered DeviceClickListener. Rows are
 * matched by MAC ignoring case, but the state map keys are the exact MAC strings.
 */
package com.dorvevo.KangaROOS.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorvevo.KangaROOS.KANGAROOS;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.adapter.BaseAdapter;
import com.dorvevo.KangaROOS.fastble.data.BleDevice;
import com.dorvevo.KangaROOS.service.LightUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceAdapter extends BaseAdapter<BleDevice> {


    /**
     * State codes kept in mDeviceMap; CONNECT_FAILURE and UN_CONNECT look the same in getView.
     */
    public static final int CONNECTING_OR_DISCONNECTING = 0;//正在连接或正在断开连接
    public static final int CONNECT_SUCCESS = 1;//设备已经连接成功
    public static final int CONNECT_FAILURE = 2;//连接失败
    public static final int UN_CONNECT = 3;//设备并未连接

    /**
     * Keys are case-sensitive strings, so two spellings of one MAC would get separate entries.
     */
    private Map<String, Integer> mDeviceMap = new HashMap<>();

    private DeviceClickListener mListener;

    public void setDeviceClickListener(DeviceClickListener listener) {
        this.mListener = listener;
    }

    public DeviceAdapter(Context context, List<BleDevice> data) {
        super(context, data);
    }
    public DeviceAdapter(Context context) {
        super(context);
    }

    /**
     * Linear scan comparing MACs ignoring case; DeviceFragment uses it so repeated scan hits do
     * not add a row twice.
     */
    public boolean contains(BleDevice device) {
        for (BleDevice bleDevice : getDataSet()) {
            if (bleDevice.getMac().equalsIgnoreCase(device.getMac())) {
                return true;
            }
        }
        return false;
    }

    public void setDeviceState(String mac, int status) {
        mDeviceMap.put(mac, status);
        notifyDataSetChanged();
    }

    /**
     * Returns UN_CONNECT for a MAC that was never set, without storing it.
     */
    public int getDeviceState(String mac) {
        if (mDeviceMap.containsKey(mac)) {
            return mDeviceMap.get(mac);
        } else {
            return UN_CONNECT;
        }
    }

    /**
     * Removes the first row whose MAC matches ignoring case, and drops its state under that row's
     * own MAC spelling; the list is redrawn even when nothing matched.
     */
    private void removeDevice(String mac) {
        BleDevice bleDevice = null;
        for (BleDevice device : getDataSet()) {
            if (device.getMac().equalsIgnoreCase(mac)) {
                bleDevice = device;
                break;
            }
        }
        if (bleDevice != null) {
            mDeviceMap.remove(bleDevice.getMac());
            remove(bleDevice);
        }
        notifyDataSetChanged();
    }
    /**
     * Each removal redraws the list separately, so removing n devices triggers n notifications.
     */
    public void removeDevices(List<BleDevice> devices){
        for(BleDevice device:devices){
            removeDevice(device.getMac());
        }
    }

    /**
     * getView calls this each time it draws a row in CONNECTING_OR_DISCONNECTING, restarting the
     * animation on that icon.
     */
    public void show(ImageView imageView) {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.connecting);
        imageView.startAnimation(animation);

    }

    private void hide(ImageView imageView) {
        imageView.clearAnimation();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows carry their holder in the view tag, so view lookups run only when a new
        // row is inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ble_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final BleDevice device = getItem(position);
        String mac = device.getMac();
        // Storing UN_CONNECT for unseen MACs keeps the get below from unboxing null.
        if (!mDeviceMap.containsKey(mac)) {
            mDeviceMap.put(mac, UN_CONNECT);
        }
        int state = mDeviceMap.get(mac);
        switch (state) {
            case CONNECTING_OR_DISCONNECTING:
                holder.connectingImg.setVisibility(View.VISIBLE);
                holder.connectSuccessImg.setVisibility(View.INVISIBLE);
                holder.disconnectImg.setVisibility(View.INVISIBLE);
                show(holder.connectingImg);
                break;
            case CONNECT_SUCCESS:
                hide(holder.connectingImg);
                holder.connectingImg.setVisibility(View.INVISIBLE);
                holder.connectSuccessImg.setVisibility(View.VISIBLE);
                holder.disconnectImg.setVisibility(View.VISIBLE);
                break;
            case CONNECT_FAILURE:
            case UN_CONNECT:
                hide(holder.connectingImg);
                holder.connectingImg.setVisibility(View.INVISIBLE);
                holder.connectSuccessImg.setVisibility(View.INVISIBLE);
                holder.disconnectImg.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
        // The label is the app name, a dash, then scan-record byte 10 and byte 9 as hex, in that
        // order; the scan record must hold at least 11 bytes.
        String name = KANGAROOS.getInstance().string(R.string.app_name) + "-" + LightUtils.getHexStringForInt(device.getScanRecord()[10] & 0xFF) + LightUtils.getHexStringForInt(device.getScanRecord()[9] & 0xFF);
        holder.deviceNameTv.setText(name);
        holder.deviceAddressTv.setText(device.getMac());
        // A new listener is set on every draw, so a recycled row reports the device it now shows,
        // not the one it was first built for.
        holder.disconnectImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onDisconnectClick(device);
                }
            }
        });
        return convertView;
    }


    public interface DeviceClickListener {
        void onDisconnectClick(BleDevice device);
    }

    static class ViewHolder {
        @BindView(R.id.connecting_img)
        ImageView connectingImg;
        @BindView(R.id.connect_success_img)
        ImageView connectSuccessImg;
        @BindView(R.id.device_name_tv)
        TextView deviceNameTv;
        @BindView(R.id.device_address_tv)
        TextView deviceAddressTv;
        @BindView(R.id.device_layout)
        LinearLayout deviceLayout;
        @BindView(R.id.disconnect_img)
        ImageView disconnectImg;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

}
