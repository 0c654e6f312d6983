package com.garlelix.qbot1.Activitys;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.garlelix.qbot1.R;

/**
 * Puts a title bar above the screen's content: a logo in the middle, a left button that calls
 * onBackward and a right button (help or Bluetooth) that calls onRightBtn.
 */
public abstract class TitleActivity extends AppCompatActivity {

    private TextView logo;
    private Button leftBtn;
    private Button rightBtn;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_title);
        logo = (TextView) findViewById(R.id.title_logo);
        leftBtn = (Button) findViewById(R.id.title_left_btn);
        rightBtn = (Button) findViewById(R.id.title_right_btn);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.title_content));
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackward(v);
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightBtn(v);
            }
        });
    }

    protected abstract void onBackward(View view);

    protected abstract void onRightBtn(View view);

    protected void showLogo(boolean show) {
        logo.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    protected void showLeftBtn(boolean show) {
        leftBtn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    protected void showRightBtn(boolean show) {
        rightBtn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /** true makes the left button the back button. */
    protected void setLeftBtn(boolean back) {
        if (back) {
            leftBtn.setText(R.string.back);
        }
    }

    /** true makes the right button the help button, false the Bluetooth button. */
    protected void setRightBtn(boolean help) {
        rightBtn.setText(help ? R.string.help : R.string.bluetooth);
    }

    /** true makes the Bluetooth button blink, false stops it. */
    protected void setBluetoothAnima(boolean blink) {
        if (blink) {
            Animation anima = new AlphaAnimation(1.0f, 0.2f);
            anima.setDuration(500);
            anima.setRepeatMode(Animation.REVERSE);
            anima.setRepeatCount(Animation.INFINITE);
            rightBtn.startAnimation(anima);
        } else {
            rightBtn.clearAnimation();
        }
    }
}
