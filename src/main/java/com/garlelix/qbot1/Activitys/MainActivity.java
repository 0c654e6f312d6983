/*
 * Shows a splash layout for two seconds, then opens StartActivity and closes itself.
 */
package com.garlelix.qbot1.Activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garlelix.qbot1.R;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    Timer timer2s = new Timer();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SetTimerTask();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Stops the pending launch if the screen is destroyed before the two seconds pass.
        timer2s.cancel();
    }

    private void SetTimerTask(){
        timer2s.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling on the first run means the 1000 ms period never fires a second
                // launch.
                timer2s.cancel();
                startActivity(new Intent(getBaseContext(), StartActivity.class));
                MainActivity.this.finish();
            }
        }, 2000, 1000);
    }
}
