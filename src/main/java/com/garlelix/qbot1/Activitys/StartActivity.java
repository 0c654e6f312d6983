package com.garlelix.qbot1.Activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.garlelix.qbot1.R;

/**
 * The start menu shown after the splash: remote control or draw-a-path.
 */
public class StartActivity extends AppCompatActivity {

    /**
     * Whether BluetoothActivity may restore the saved auto-connect mode. A disconnect from a
     * control screen clears it.
     */
    public static boolean connectBluetoothAuto = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
    }

    public void onClickBtn(View view) {
        switch (view.getId()) {
            case R.id.normal_btn:
                startActivity(new Intent(this, NormalActivity.class));
                break;
            case R.id.draw_btn:
                startActivity(new Intent(this, DrawLineActivity.class));
                break;
        }
    }
}
