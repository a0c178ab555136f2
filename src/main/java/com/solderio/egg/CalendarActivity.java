package com.solderio.egg;

import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;

import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.EventManager;
import com.solderio.egg.utils.TimeUtil;

import java.util.Date;

/**
 * Picks a day for the history lists: the confirm button posts a DateChangeEvent with the end of
 * that day, "yyyy-MM-dd 23:59:59", and closes the screen.
 */
public class CalendarActivity extends BaseActivity {
    private CalendarView calendarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        initBackButton();

        calendarView = (CalendarView) findViewById(R.id.calendar_view);
        findViewById(R.id.calendar_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String time = TimeUtil.getTime(new Date(calendarView.getDate())) + " 23:59:59";
                EventManager.getInstance().post(new EventConst.DateChangeEvent().setData(time));
                finish();
            }
        });
    }
}
