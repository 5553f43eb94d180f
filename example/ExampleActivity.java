package com.dalrono.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dalrono.DalroNo;
import com.dalrono.interfaces.IotSDKCallback;
import com.dalrono.utils.IotSDKDialogUtils;
import com.dalrono.webservices.responsebean.HubToSdkDataBean;

/**
 * The shortest device app on the SDK: it connects, sends its readings every few seconds while it
 * runs, and shows and prints each command from the hub.
 */
public class ExampleActivity extends Activity implements IotSDKCallback {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private DalroNo sdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk = new DalroNo(this, getIntent().getStringExtra("cpId"), getIntent().getStringExtra("uniqueId"), this);
        handler.post(new Runnable() {
            public void run() {
                // The SDK drops what is sent before its first sync.
                sdk.sendData(getIntent().getStringExtra("readings"));
                handler.postDelayed(this, 5000);
            }
        });
    }

    @Override
    public void onReceiveMsg(HubToSdkDataBean data) {
        String text = "Received command '" + data.getCommand() + "' for " + data.getUniqueId() + " (" + data.getGuid() + ")";
        System.out.println(text);
        IotSDKDialogUtils.showToast(text, this);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        sdk.disconnectSDK();
        super.onDestroy();
    }
}
