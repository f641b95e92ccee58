/*
 * Lets the user set or delete one weekly alarm for the active tracked device and shows it in a
 * swipe-to-delete list. Seven weekday toggles and a time picker are encoded by createCommand into
 * a string such as "03 08:30": a two-digit hex day mask, then the picker time. submitAlarm sends
 * that string, or "00 00:00" with flag 1 to delete, on a background sender that reports back
 * through mHandler. The success path in SetAlarmSuccCallback writes the value to the active Buddy
 * and rebuilds the list, and createAlarmList parses a stored value back into the toggles and
 * picker.
 */
package com.tornenex.tracker;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.SendAlarmAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.AlarmAdapter;
import com.tornenex.tracker.model.AlarmData;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.swipemenulistview.SwipeMenu;
import com.tornenex.tracker.swipemenulistview.SwipeMenuCreator;
import com.tornenex.tracker.swipemenulistview.SwipeMenuItem;
import com.tornenex.tracker.swipemenulistview.SwipeMenuListView;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.CustomDialog;
import com.tornenex.tracker.view.NoticeDialog;
import com.tornenex.tracker.widget.pickerview.TimePicker;

import java.util.ArrayList;
import java.util.List;

/**
 * The list holds at most one AlarmData: the add path clears it before adding, and the add button
 * refuses to open the picker when it already has one entry.
 */
public class AlarmActivity extends AtttacBaseActivity implements
        View.OnClickListener, TimePicker.OnFinishSelectListener, View.OnLongClickListener, SwipeMenuListView.OnMenuItemClickListener, SwipeMenuListView.OnSwipeListener, SwipeMenuListView.OnMenuStateChangeListener, AdapterView.OnItemClickListener {
    /**
     * 闹钟设置界面
     */
    private boolean isOpen = false;        //闹钟是否有开启标志
    private ImageButton btn_back;
    private TimePicker timePicker;
    private ImageView tv_add;
    private SwipeMenuListView alarm_listview;
    private RelativeLayout rl_none_clock;
    private LinearLayout ll_set_time;    //选择闹钟时间布局
    private RelativeLayout rl_cover;    //选择闹钟时间布局的覆盖图层
    private Handler mHandler;
    private TextView tv_hide;
    private LinearLayout ll_gray_bg;
    private AlarmAdapter adapter;
    private List<AlarmData> alarmlist;
    /**
     * Index 0 is Sunday through index 6 Saturday, and index i is bit i of the hex day mask that
     * createCommand builds and createAlarmList reads.
     */
    private TextView[] weekTextViews;
    private TextView tv_sure;

    /**
     * Counts resumes so that only the first onResume after onCreate schedules the picker panel to
     * hide.
     */
    int count = 0;

    /**
     * Builds the views, starts with every weekday selected and the picker panel visible, wires all
     * click and swipe listeners to this activity, and then calls updateView. The isOpen intent
     * extra decides whether the buddy's stored alarm is loaded into the list.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_activity);
        TorneNexApplication.addActivity(this);
        initHandler();
        count = 0;
        isOpen = getIntent().getBooleanExtra("isOpen", false);
        tv_hide = (TextView) findViewById(R.id.tv_hide);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        tv_add = (ImageView) findViewById(R.id.tv_add);

        alarm_listview = (SwipeMenuListView) findViewById(R.id.alarm_listview);
        rl_none_clock = (RelativeLayout) findViewById(R.id.none_clock_notice_rl);

        // The order of these lookups fixes the day each index stands for, so it must match the bit
        // order in createCommand and createAlarmList.
        weekTextViews = new TextView[7];
        weekTextViews[0] = (TextView) findViewById(R.id.tv_sun);
        weekTextViews[1] = (TextView) findViewById(R.id.tv_mon);
        weekTextViews[2] = (TextView) findViewById(R.id.tv_tue);
        weekTextViews[3] = (TextView) findViewById(R.id.tv_wed);
        weekTextViews[4] = (TextView) findViewById(R.id.tv_thu);
        weekTextViews[5] = (TextView) findViewById(R.id.tv_fri);
        weekTextViews[6] = (TextView) findViewById(R.id.tv_sat);

        // Every day starts selected, so a new alarm defaults to mask 7f, all seven bits set.
        for (int i = 0; i < weekTextViews.length; i++) {
            weekTextViews[i].setSelected(true);
            weekTextViews[i].setOnClickListener(this);
        }

        tv_sure = (TextView) findViewById(R.id.sure_tv);
        tv_sure.setOnClickListener(this);
        timePicker.setOnFinishSelectListener(this);
        ll_gray_bg = (LinearLayout) findViewById(R.id.ll_gray_bg);
        ll_set_time = (LinearLayout) findViewById(R.id.ll_set_time);
        rl_cover = (RelativeLayout) findViewById(R.id.rl_cover);
        btn_back = (ImageButton) findViewById(R.id.btn_back);

        // The adapter gets mHandler, so messages it posts reach the same handleMessage as the
        // sender's results.
        alarmlist = new ArrayList<AlarmData>();
        adapter = new AlarmAdapter(this, alarmlist, mHandler);
        alarm_listview.setAdapter(adapter);
        // create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Adds a single delete item, so onMenuItemClick only ever sees index 0.
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        AlarmActivity.this);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        alarm_listview.setMenuCreator(creator);

        // set item click listener
        alarm_listview.setOnMenuItemClickListener(this);

        // other setting
        alarm_listview.setOnSwipeListener(this);
        alarm_listview.setOnMenuStateChangeListener(this);
        //点击显示或隐藏时间选择布局
        alarm_listview.setOnItemClickListener(this);

        ll_gray_bg.setOnClickListener(this);
        tv_hide.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        tv_add.setOnClickListener(this);
        ll_gray_bg.setOnClickListener(this);
        ll_gray_bg.setVisibility(View.VISIBLE);
        ll_set_time.setVisibility(View.VISIBLE);
        rl_cover.setVisibility(View.VISIBLE);
        // The list was just created empty, so the empty notice is always shown here, and
        // updateView hides it again if a stored alarm is loaded.
        if (alarmlist.size() == 0) {
            rl_none_clock.setVisibility(View.VISIBLE);
        }
        updateView();
    }

    @Override
    protected void onDestroy() {
        // Dropping pending callbacks stops the delayed panel-hiding runnable and late sender
        // results from touching views after the activity is destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * 判断是否至少选中了一个闹钟时间
     */
    private boolean checkAtLeastOneSelected() {
        // Returns on the first selected day; false only when all seven toggles are off.
        for (int i = 0; i < weekTextViews.length; i++) {
            if (weekTextViews[i].isSelected()) {
                return true;
            }
        }
        return false;
    }

    // 线程处理
    private void initHandler() {
        // Creates the handler only once, so calling this again keeps the instance the adapter
        // already holds.
        if (mHandler == null) {
            mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    int what = msg.what;
                    // handleMessage treats arg1 as the flag given to submitAlarm: 0 for setting an
                    // alarm and 1 for deleting it.
                    int deleteFlag = msg.arg1;
                    switch (what) {
                        // what 2 is a success: the progress dialog closes and the list is updated
                        // for the add or delete.
                        case 2:
                            ProgressDialogUtils.getInstance().dismissProgressDialog();
                            SetAlarmSuccCallback(deleteFlag);
                            break;
                        // what 3 is a failure: only a toast is shown, so the list and the buddy's
                        // stored alarm stay as they were.
                        case 3:
                            ProgressDialogUtils.getInstance().dismissProgressDialog();
                            //deleteFlag 0=添加闹钟    1=删除闹钟
                            if (msg.arg1 == 0) {
                                Toast.makeText(AlarmActivity.this, R.string.set_alarm_fail, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(AlarmActivity.this, R.string.delete_alarm_fail, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        // what 9 opens the delete-choice dialog.
                        case 9:
                            showDeleteDialog();
                            break;
                        default:
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
        }

    }

    /**
     * Applies a confirmed change to the active Buddy and the screen. Flag 0 stores the current
     * command and replaces the list with one entry built from the toggles and picker. Any other
     * flag stores "00 00:00", empties the list, selects all days again and resets the picker to
     * 00:00. The add button is hidden first and shown again only on the delete path. Nothing
     * changes when there is no active user or buddy.
     */
    private void SetAlarmSuccCallback(int flag) {
        ProgressDialogUtils.getInstance().dismissProgressDialog();
        rl_none_clock.setVisibility(View.GONE);
        tv_add.setVisibility(View.GONE);
        QQConnect qqConnect = QQConnectList.getInstance().activedUser;
        if (qqConnect != null) {
            Buddy buddy = qqConnect.getActiveBuddy();
            if (buddy != null) {
                // The stored value comes from createCommand at this point, so the toggles and
                // picker must still hold what was submitted.
                if (flag == 0) {
                    //设置成功
                    buddy.setAlarmTime(createCommand());
                    AlarmData alarmData = new AlarmData();
                    alarmData.setWeekString(createWeekString());
                    alarmData.setTime(timePicker.getTimeToString());
                    // The panel is hidden only if it is on screen, so a success that arrives after
                    // the user closed it runs no animation.
                    if (ll_gray_bg.isShown()) {
                        Animation alphaoutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
                        Animation topoutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
                        ll_set_time.startAnimation(topoutAnimation);
                        rl_cover.startAnimation(alphaoutAnimation);
                        ll_gray_bg.startAnimation(alphaoutAnimation);
                        ll_gray_bg.setVisibility(View.GONE);
                        ll_set_time.setVisibility(View.GONE);
                        rl_cover.setVisibility(View.GONE);

                    }

                    // Clearing before adding keeps the list at a single alarm.
                    alarmlist.clear();
                    alarmlist.add(alarmData);
                    adapter.DataChanged(alarmlist);
                } else {
                    //删除成功
                    buddy.setAlarmTime("00 00:00");
                    // The deleted alarm is the only entry, so index 0 is removed before the list
                    // is cleared.
                    alarmlist.remove(0);
                    alarmlist.clear();
                    adapter.DataChanged(alarmlist);
                    // Restores the same defaults onCreate sets, all days on and time 00:00, ready
                    // for the next add.
                    for (int i = 0; i < weekTextViews.length; i++) {
                        weekTextViews[i].setSelected(true);
                    }
                    timePicker.setTime("00:00");
                    tv_add.setVisibility(View.VISIBLE);
                    rl_none_clock.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        //开机不显示PICKER
        //延迟执行,隐藏时间选择布局
        if (count == 0) {
            // onCreate leaves the panel visible, and this hides it 30 ms after the first resume.
            // count blocks later resumes from hiding it again, and onCreate resets count so a
            // recreated activity hides it once more.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ll_gray_bg.setVisibility(View.GONE);
                    ll_set_time.setVisibility(View.GONE);
                    rl_cover.setVisibility(View.GONE);
                }
            }, 30);
            count++;
        }

    }

    /**
     * 更新闹钟时间和闹钟界面显示
     */
    private void updateView() {
        // Does nothing without an active user and buddy, and leaves the empty notice as onCreate
        // set it.
        QQConnect qqConnect = QQConnectList.getInstance().activedUser;
        if (qqConnect != null) {
            Buddy buddy = qqConnect.getActiveBuddy();
            if (buddy != null) {
                // When open, createAlarmList also moves the toggles and picker to the stored alarm
                // as a side effect, and a null result becomes an empty list.
                if (isOpen) {
                    tv_add.setVisibility(View.GONE);
                    //闹钟已开启
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "Alarm is open=" + isOpen);
                    //拿闹钟的数据
                    alarmlist = createAlarmList();
                    if (alarmlist == null) {
                        alarmlist = new ArrayList<AlarmData>();
                    }
                    adapter.DataChanged(alarmlist);
                    rl_none_clock.setVisibility(View.GONE);//隐藏无闹钟提示
                } else {
                    // When not open, any single entry is removed so the list shows no alarm and
                    // the empty notice appears.
                    if (alarmlist.size() == 1) {
                        alarmlist.remove(0); //一个闹钟的情况先删除
                    }
                    adapter.DataChanged(alarmlist);
                    rl_none_clock.setVisibility(View.VISIBLE);//显示无闹钟提示
                }
            }
        }
    }

    /**
     * Parses the buddy's stored alarm, such as "05 07:15", into one AlarmData and also sets the
     * day toggles and picker to match. Returns null when there is no buddy, the value is empty, or
     * splitting on a space does not give exactly two parts.
     */
    private List<AlarmData> createAlarmList() {
        List<AlarmData> alarmList = new ArrayList<AlarmData>();
        Buddy buddy = TorneNexTool.getActiveBuddy();
        String alarmTime = "";
        if (buddy != null) {
            alarmTime = buddy.getAlarmTime();
        }
        // With no active buddy alarmTime stays "", so the method returns null.
        if (alarmTime.length() == 0) {
            alarmList = null;
        } else {

            // A value with extra spaces, such as "05 07:15 x", gives three parts and is rejected
            // here.
            String[] commandStrings = alarmTime.split(" ");
            if (commandStrings.length != 2) {
                TrackerLog.e(TrackerLog.getFileLineMethod(), "Alarm clock value is error");
                alarmList = null;
            } else {
                if (alarmTime == null || alarmTime.equals("")) {
                    alarmList = null;
                } else {
                    // Reads the first part as hex. A part that is not hex makes parseInt throw
                    // NumberFormatException, which is not caught here.
                    int weekTime = Integer.parseInt(commandStrings[0], 16);
                    AlarmData alarmData = new AlarmData();
                    // Bit i selects day i. For mask 05 (binary 101) bits 0 and 2 are set, so
                    // Sunday and Tuesday are selected and the rest are cleared.
                    for (int i = 0; i < 7; i++) {
                        boolean daySelected = (1 << i & weekTime) > 0;
                        weekTextViews[i].setSelected(daySelected);
                    }

                    // The time part goes to the picker unchanged, and AlarmData keeps the same
                    // text.
                    String time = commandStrings[1];
                    timePicker.setTime(time);
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "AlarmTime=" + time);
                    alarmData.setTime(time);
                    // createWeekString reads the toggles set just above, so it must run after the
                    // loop.
                    alarmData.setWeekString(createWeekString());
                    alarmList.add(alarmData);
                }
            }
        }
        return alarmList;
    }

    /**
     * Handles back, add, hide, confirm and the seven weekday toggles. Confirm submits the current
     * toggles and picker as an add with flag 0.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.tv_add:

                // Only one alarm is allowed, so with an entry already present the panel stays shut
                // and a notice is shown.
                if (alarmlist.size() == 1) {
                    Toast.makeText(this, getString(R.string.alarm_set_notice), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Toggles the picker panel: it slides out if it is shown and slides in otherwise.
                if (ll_gray_bg.isShown()) {
                    Animation alphaoutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
                    Animation topoutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
                    ll_set_time.startAnimation(topoutAnimation);
                    ll_gray_bg.startAnimation(alphaoutAnimation);
                    ll_gray_bg.setVisibility(View.GONE);
                    ll_set_time.setVisibility(View.GONE);
                    rl_cover.setVisibility(View.GONE);
                } else {
                    rl_cover.setVisibility(View.VISIBLE);
                    Animation alphainAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
                    Animation topinAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
                    ll_set_time.startAnimation(topinAnimation);
                    ll_gray_bg.startAnimation(alphainAnimation);
                    ll_gray_bg.setVisibility(View.VISIBLE);
                    ll_set_time.setVisibility(View.VISIBLE);
                }
                break;
            // A tap on the gray background or the hide text only closes the panel and never opens
            // it.
            case R.id.ll_gray_bg:
            case R.id.tv_hide:
                if (ll_gray_bg.isShown()) {
                    Animation alphaoutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
                    Animation topoutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
                    ll_set_time.startAnimation(topoutAnimation);
                    rl_cover.startAnimation(alphaoutAnimation);
                    ll_gray_bg.startAnimation(alphaoutAnimation);
                    ll_gray_bg.setVisibility(View.GONE);
                    ll_set_time.setVisibility(View.GONE);
                    rl_cover.setVisibility(View.GONE);
                }
                break;

            // The button is visible only when the command differs from the stored one, see
            // updateSaveBtnVisibility.
            case R.id.sure_tv:
                submitAlarm(createCommand(), 0);
                break;
            case R.id.tv_sun:
                setWeekTvSelectFlag(0);
                break;
            case R.id.tv_mon:
                setWeekTvSelectFlag(1);
                break;
            case R.id.tv_tue:
                setWeekTvSelectFlag(2);
                break;

            case R.id.tv_wed:
                setWeekTvSelectFlag(3);
                break;

            case R.id.tv_thu:
                setWeekTvSelectFlag(4);
                break;

            case R.id.tv_fri:
                setWeekTvSelectFlag(5);
                break;

            case R.id.tv_sat:
                setWeekTvSelectFlag(6);
                break;
            default:
                break;
        }
    }

    /**
     * Flips one day, then flips it back if that left no day selected, so at least one day always
     * stays on. For example, clearing Sunday while it is the only day on turns it off, finds none
     * selected, and turns Sunday on again.
     */
    private void setWeekTvSelectFlag(int dayIndex) {
        weekTextViews[dayIndex].setSelected(!weekTextViews[dayIndex].isSelected());
        // In this branch the day keeps its new state, because setting isSelected to itself changes
        // nothing.
        if (checkAtLeastOneSelected()) {
            //至少选中一个不去
            weekTextViews[dayIndex].setSelected(weekTextViews[dayIndex].isSelected());
        } else {
            //一个都没有选要去做
            weekTextViews[dayIndex].setSelected(!weekTextViews[dayIndex].isSelected() ? true : false);
        }
        updateSaveBtnVisibility();
    }

    /**
     * Sends alarmtime for the active buddy with flag 0 to set or 1 to delete, showing a progress
     * dialog with a timeout value of 60 whose toast text depends on flag. The result arrives later
     * on mHandler as what 2 or 3. When no active QQ connection or buddy exists, nothing is shown
     * or sent.
     */
    public void submitAlarm(String alarmtime, int flag) {
        QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
        if (activeQQ != null) {
            Buddy activeBuddy = activeQQ.getActiveBuddy();
            if (activeBuddy != null) {
                ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string), flag == 0 ? getString(R.string.setting_alarm) : getString(R.string.deleting_alarm), 60, new ProgressDialogUtils.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(ProgressDialogUtils dialog) {
                        Toast.makeText(dialog.getmCurContext(), flag == 0 ? getString(R.string.set_alarm_timeout) : getString(R.string.delete_alarm_timeout), Toast.LENGTH_SHORT).show();
                    }
                });
                // The sender gets the login credentials, the device identifiers, the command and
                // this handler; start() runs it, so this method returns before any result.
                SendAlarmAynsc saveAlarmAsync = new SendAlarmAynsc(activeQQ.getUserID(), activeQQ.getPassword(), activeBuddy.getImei(), activeBuddy.getIndex(), activeBuddy.getRole(), alarmtime, flag, mHandler, this);
                saveAlarmAsync.start();
            }
        }
    }

    /**
     * Called when the picker finishes a selection, so the confirm button appears as soon as the
     * time differs from the stored one.
     */
    @Override
    public void finishSelect() {
        updateSaveBtnVisibility();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens or closes the picker panel for a tapped list row, after first updating the confirm
     * button for the current toggles and time.
     */
    private void showTimeSelectView() {
        updateSaveBtnVisibility();
        if (ll_gray_bg.isShown()) {
            Animation alphaoutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
            Animation topoutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
            ll_set_time.startAnimation(topoutAnimation);
            ll_gray_bg.startAnimation(alphaoutAnimation);
            ll_gray_bg.setVisibility(View.GONE);
            ll_set_time.setVisibility(View.GONE);
            rl_cover.setVisibility(View.GONE);
        } else {
            rl_cover.setVisibility(View.VISIBLE);
            Animation alphainAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
            Animation topinAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
            ll_set_time.startAnimation(topinAnimation);
            ll_gray_bg.startAnimation(alphainAnimation);
            ll_gray_bg.setVisibility(View.VISIBLE);
            ll_set_time.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新保存按钮的可见性
     */
    private void updateSaveBtnVisibility() {
        // Shows the confirm button only when the encoded toggles and time differ from the buddy's
        // stored alarm. With no active buddy the button keeps its current visibility.
        Buddy buddy = TorneNexTool.getActiveBuddy();
        if (buddy != null) {
            if (createCommand().equals(buddy.getAlarmTime())) {
                tv_sure.setVisibility(View.GONE);
            } else {
                tv_sure.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns false, so long clicks are not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * 删除闹钟的对话框
     */
    private void showDeleteDialog() {
        // Offers one delete choice; picking it sends "00 00:00" with flag 1 and closes the dialog.
        ArrayList<Integer> mDilogList = new ArrayList<Integer>();
        mDilogList.add(R.string.delete_string);
        final CustomDialog customDialog = new CustomDialog(this);
        customDialog.setList(mDilogList);
        customDialog.show();
        customDialog.setItemOnClickListener(new CustomDialog.MyItemOnClickListener() {

            @Override
            public void itemOnClick(int itemPosition) {
                submitAlarm("00 00:00", 1);
                customDialog.cancel();
            }
        });

    }

    /**
     * Encodes the toggles as a day mask plus the picker time. With Sunday and Monday on, bits 0
     * and 1 give 3, so the result is "03 " followed by the time, such as "03 08:30". With all days
     * on it starts with "7f".
     */
    private String createCommand() {
        int weekTime = 0;
        for (int i = 0; i < weekTextViews.length; i++) {
            TextView textView = weekTextViews[i];
            weekTime |= (textView.isSelected() ? 1 << i : 0);
        }
        // %02x pads to two lowercase hex digits, the form createAlarmList parses back with radix
        // 16.
        return String.format("%02x", weekTime) + " " + timePicker.getTimeToString();
    }

    /**
     * 拼装闹钟的星期显示
     */
    private String createWeekString() {
        String weekString = "";
        // The names are in the same Sunday-first order as weekTextViews, so days[i] labels toggle
        // i.
        final String[] days = new String[]{
                getString(R.string.fence_week_sun_string),
                getString(R.string.fence_week_mon_string),
                getString(R.string.fence_week_tue_string),
                getString(R.string.fence_week_wed_string),
                getString(R.string.fence_week_thu_string),
                getString(R.string.fence_week_fri_string),
                getString(R.string.fence_week_sat_string),
        };
        // Joins the selected day names with commas; with only Sunday and Saturday on it gives the
        // Sunday name, a comma, then the Saturday name.
        for (int i = 0; i < weekTextViews.length; i++) {
            TextView textView = weekTextViews[i];
            if (textView.isSelected()) {
                weekString = weekString + days[i] + ",";
            }
        }
        // Removes the trailing comma. With no day selected the string stays empty.
        if (!weekString.equals("")) {
            weekString = weekString.substring(0, weekString.length() - 1);
        }
        return weekString;
    }

    /**
     * dp转px函数
     */
    private int dp2px(int dp) {
        // Scales by the screen density; for example 90 dp at density 2.0 gives 180 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Index 0 is the only item the creator adds, so it is the delete item. It asks for
     * confirmation, and returning false lets the menu close.
     */
    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        switch (index) {
            case 0:
                // delete
                showDialog();
                break;
        }
        // false : close the menu; true : not close the menu
        return false;
    }

    @Override
    public void onSwipeStart(int position) {
        // swipe start
    }

    @Override
    public void onSwipeEnd(int position) {
        // swipe end
    }

    @Override
    public void onMenuOpen(int position) {
    }

    @Override
    public void onMenuClose(int position) {
    }

    /**
     * Any row tap toggles the picker panel for editing, whatever its position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showTimeSelectView();
    }

    /**
     * Asks for confirmation before deleting; the left button sends "00 00:00" with flag 1, and the
     * right one only closes the dialog.
     */
    private void showDialog() {
        final String text = getString(R.string.ensure_delete_clock);
        final NoticeDialog dialog = NoticeDialog.getInstance(this);
        dialog.setTitleText(
                        TorneNexTool.getStringFromR(this, R.string.notification_string))
                .setText1(text)
                .setButtonLeftText(
                        TorneNexTool.getStringFromR(this, R.string.ok_string))
                .setButtonRightText(
                        TorneNexTool.getStringFromR(this, R.string.cancel_string))
                .setButtonLeftClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        submitAlarm("00 00:00", 1);
                        dialog.dismiss();
                    }
                })
                .setButtonRightClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog takes three quarters of the screen width, such as 810 px on a screen 1080 px
        // wide, with its height set by its content.
        lp.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width + "  height: " + lp.height);
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        dialog.show();
    }
}
