package com.norvinor;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the game that the box injects this SDK into (the shipped config's launch activity).
 * A plain screen that shows where it was touched and how often, so the auto-clicker's taps and
 * swipes can be seen; every touch that reaches it is kept as "down x,y" / "move x,y" / "up x,y".
 */
public class MainActivity extends Activity {
    private final List<String> touches = new ArrayList<>();
    private int taps;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(Color.rgb(20, 60, 40));
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        textView.setText("游戏画面（替身）\n触摸 0 次");
        setContentView(textView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        String point = (int) event.getX() + "," + (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                taps++;
                touches.add("down " + point);
                break;
            case MotionEvent.ACTION_MOVE:
                touches.add("move " + point);
                break;
            case MotionEvent.ACTION_UP:
                touches.add("up " + point);
                textView.setText("游戏画面（替身）\n触摸 " + taps + " 次\n最后: " + point);
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /** The touches seen so far, oldest first. */
    public List<String> getTouches() {
        return touches;
    }
}
