/*
 * Builds the main control screen once and connects each button, seek bar, arc bar and range view
 * so that user input becomes byte commands from OrderSet, handed to mMainListener.writeData.
 * Incoming data arrives in notice, which decodes it and moves the same controls. Before each
 * write, the outgoing value is placed into a shared static OrderSet array (byte 2, and for EQ also
 * byte 3). Most of these writes run as mHandler runnables delayed by 100 to 300 ms. Each control
 * has a FromUser and a BarMove flag, and these stop a report from snapping the control back while
 * the user is dragging it or has just changed it. The mute, channel mode and fader/balance step
 * buttons leave their own views untouched; those views change only when notice handles the
 * matching report.
 */
package com.valnera.app.ty.cardspremote.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnera.app.ty.cardspremote.OrderSet;
import com.valnera.app.ty.cardspremote.R;
import com.valnera.app.ty.cardspremote.ScanActivity;
import com.valnera.bt.Convert;
import com.valnera.widget.ArcSeekBar;
import com.valnera.widget.RangeView;
import com.valnera.widget.UIImageView;

import java.util.UUID;

/**
 * The commands leave only through the inherited mMainListener. The notice override is the
 * inherited hook that delivers incoming byte arrays for this screen to apply.
 */
public class MainFragment extends BaseFragment {

    /**
     * Cached root view. onCreateView builds and wires the whole tree only while this is null, so
     * every later call reuses the same widgets, listeners and their current state.
     */
    private View mRootView;
    private UIImageView uiv_bluetooth;
    private CheckedTextView ctv_mute;
    private TextView tv_volume_max;
    private ArcSeekBar bar_volume;
    private CheckedTextView ctv_mode_ch1;
    private CheckedTextView ctv_mode_ch2;
    /**
     * Created in onCreateView with the no-argument constructor, so it posts to the looper of the
     * thread that builds the view. Every delayed write in this class runs through it in order of
     * due time.
     */
    private Handler mHandler;

    /**
     * Panels shown one at a time; the ctv_eq and ctv_zone tabs switch between them.
     */
    private LinearLayout ll_eq;
    private RelativeLayout rl_zone;

    /**
     * Tab toggles. Besides choosing the visible panel, the checked state of ctv_eq decides what
     * the refresh button resets.
     */
    private CheckedTextView ctv_eq;
    private CheckedTextView ctv_zone;

    /**
     * Checked only from notice when a style is reported. Checking a different button also fires
     * the group listener set in onCreateView, which writes that style command.
     */
    private RadioButton rbt_normal;
    private RadioButton rbt_pop;
    private RadioButton rbt_rock;
    private RadioButton rbt_jazz;
    private RadioButton rbt_classic;
    private RadioButton rbt_user;

    /**
     * Ten band sliders. Band n is sent as index n-1 in byte 2 of write_eq_value with its progress
     * in byte 3. Each paired label shows the progress minus 7 followed by "db".
     */
    private SeekBar sb_eq1;
    private TextView tv_eq_value1;
    private SeekBar sb_eq2;
    private TextView tv_eq_value2;
    private SeekBar sb_eq3;
    private TextView tv_eq_value3;
    private SeekBar sb_eq4;
    private TextView tv_eq_value4;
    private SeekBar sb_eq5;
    private TextView tv_eq_value5;
    private SeekBar sb_eq6;
    private TextView tv_eq_value6;
    private SeekBar sb_eq7;
    private TextView tv_eq_value7;
    private SeekBar sb_eq8;
    private TextView tv_eq_value8;
    private SeekBar sb_eq9;
    private TextView tv_eq_value9;
    private SeekBar sb_eq10;
    private TextView tv_eq_value10;

    /**
     * Two-axis control. Width progress is sent as byte 2 of write_bal and height progress as byte
     * 2 of write_fad.
     */
    private RangeView sound_wall;

    /**
     * One click handler shared by every clickable view registered in onCreateView, dispatched by
     * view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.uiv_bluetooth:
                    Intent intent = new Intent(getContext(), ScanActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                // The two tabs are exclusive: a click checks one, shows its panel and hides the
                // other. Clicking the tab that is already active just reapplies the same state.
                case R.id.ctv_eq:
                    ctv_eq.setChecked(true);
                    ll_eq.setVisibility(View.VISIBLE);

                    ctv_zone.setChecked(false);
                    rl_zone.setVisibility(View.GONE);
                    break;
                case R.id.ctv_zone:
                    ctv_eq.setChecked(false);
                    ll_eq.setVisibility(View.GONE);

                    ctv_zone.setChecked(true);
                    rl_zone.setVisibility(View.VISIBLE);
                    break;
                case R.id.uiv_refresh:
                    // Refresh resets whichever panel is active. On the EQ tab it sends
                    // write_reset, and the reset report later sets all ten bands to 7 in notice.
                    // Otherwise the sound wall is centred at 7,7 on screen and both axes are sent
                    // as 7.
                    if (ctv_eq.isChecked()) {
                        mMainListener.writeData(OrderSet.write_reset);
                    } else {
                        sound_wall.setProgress(7, 7);
                        // Balance is written first and the fader 100 ms later through mHandler, so
                        // the two commands are spaced apart instead of written back to back.
                        OrderSet.write_bal[2] = (byte) 7;
                        mMainListener.writeData(OrderSet.write_bal);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OrderSet.write_fad[2] = (byte) 7;
                                mMainListener.writeData(OrderSet.write_fad);
                            }
                        }, 100);
                    }
                    break;
                case R.id.uiv_fad_add:
                    // Steps the fader up by one from the view's current height, only while below
                    // getHeightMax; for example, height 5 sends 6. sound_wall itself is not moved
                    // here; it follows when notice applies the fad report.
                    if (sound_wall.getHeightProgress() < sound_wall.getHeightMax()) {
                        OrderSet.write_fad[2] = (byte) (sound_wall.getHeightProgress() + 1);
                        mMainListener.writeData(OrderSet.write_fad);
                    }
                    break;
                case R.id.uiv_fad_sub:
                    // Steps down by one and stops at 0, so byte 2 never goes below zero. At height
                    // 0 nothing is sent.
                    if (sound_wall.getHeightProgress() > 0) {
                        OrderSet.write_fad[2] = (byte) (sound_wall.getHeightProgress() - 1);
                        mMainListener.writeData(OrderSet.write_fad);
                    }
                    break;
                case R.id.uiv_bal_add:
                    // Balance step up, bounded by getWidthMax. As with the fader, the view moves
                    // only when a balance report reaches notice.
                    if (sound_wall.getWidthProgress() < sound_wall.getWidthMax()) {
                        OrderSet.write_bal[2] = (byte) (sound_wall.getWidthProgress() + 1);
                        mMainListener.writeData(OrderSet.write_bal);
                    }
                    break;
                case R.id.uiv_bal_sub:
                    // Balance step down, sending nothing once the width is already 0.
                    if (sound_wall.getWidthProgress() > 0) {
                        OrderSet.write_bal[2] = (byte) (sound_wall.getWidthProgress() - 1);
                        mMainListener.writeData(OrderSet.write_bal);
                    }
                    break;
                // Channel mode and mute send fixed commands. Their checked marks are set only by
                // notice from the reported state, never by the click itself.
                case R.id.ctv_mode_ch1:
                    mMainListener.writeData(OrderSet.write_mode_ch1);
                    break;
                case R.id.ctv_mode_ch2:
                    mMainListener.writeData(OrderSet.write_mode_ch2);
                    break;
                case R.id.ctv_mute:
                    mMainListener.writeData(OrderSet.write_mute);
                    break;
            }
        }
    };

    /**
     * Echo guards, one pair per control. XFromUser records whether the last change came from the
     * user; a programmatic setProgress sets it back to false. XBarMove is true from touch start
     * until 300 ms after release. notice applies a reported value only when both are false. When
     * only FromUser is set, notice clears it and drops that one report, so the first report after
     * a user change cannot pull the control back.
     */
    private boolean mVolumeFromUser = false;
    private boolean mVolumeBarMove = false;
    private boolean mEQ1FromUser = false;
    private boolean mEQ1BarMove = false;
    private boolean mEQ2FromUser = false;
    private boolean mEQ2BarMove = false;
    private boolean mEQ3FromUser = false;
    private boolean mEQ3BarMove = false;
    private boolean mEQ4FromUser = false;
    private boolean mEQ4BarMove = false;
    private boolean mEQ5FromUser = false;
    private boolean mEQ5BarMove = false;
    private boolean mEQ6FromUser = false;
    private boolean mEQ6BarMove = false;
    private boolean mEQ7FromUser = false;
    private boolean mEQ7BarMove = false;
    private boolean mEQ8FromUser = false;
    private boolean mEQ8BarMove = false;
    private boolean mEQ9FromUser = false;
    private boolean mEQ9BarMove = false;
    private boolean mEQ10FromUser = false;
    private boolean mEQ10BarMove = false;
    private boolean mSoundFromUser = false;
    private boolean mSoundBarMove = false;

    /**
     * Shared by all ten EQ bars, dispatched by bar id. Each branch differs only in its label, its
     * flags and the band index written to byte 2.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // p equals progress here. The label is the progress shifted by 7: progress 3 shows
            // "-4db", 7 shows "0db" and 10 shows "3db".
            int p = seekBar.getProgress();
            switch (seekBar.getId()) {
                case R.id.sb_eq1:
                    // This also runs when notice calls setProgress with fromUser false. In that
                    // case it updates the label, clears the flag and sends nothing.
                    mEQ1FromUser = fromUser;
                    tv_eq_value1.setText((p - 7) + "db");
                    if (fromUser) {
                        // Each user step schedules its own write 200 ms later. The runnable reads
                        // the bar when it runs, so a quick drag sends the latest value several
                        // times rather than each value passed through.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // write_eq_value is a shared static array. Each runnable sets byte
                                // 2 (zero-based band index) and byte 3 (level) and then writes,
                                // all in one run on mHandler's thread.
                                OrderSet.write_eq_value[2] = (byte) 0;
                                OrderSet.write_eq_value[3] = (byte) sb_eq1.getProgress();
                                mMainListener.writeData(OrderSet.write_eq_value);
                            }
                        }, 200);
                    }
                    break;
                case R.id.sb_eq2:
                    mEQ2FromUser = fromUser;
                    tv_eq_value2.setText((p - 7) + "db");
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Band 2 uses index 1, and the pattern continues down to sb_eq10
                                // at index 9.
                                OrderSet.write_eq_value[2] = (byte) 1;
                                OrderSet.write_eq_value[3] = (byte) sb_eq2.getProgress();
                                mMainListener.writeData(OrderSet.write_eq_value);
                            }
                        }, 200);
                    }
                    break;
                case R.id.sb_eq3:
                    mEQ3FromUser = fromUser;
                    tv_eq_value3.setText((p - 7) + "db");
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OrderSet.write_eq_value[2] = (byte) 2;
                                OrderSet.write_eq_value[3] = (byte) sb_eq3.getProgress();
                                mMainListener.writeData(OrderSet.write_eq_value);
                            }
                        }, 200);
                    }
                    break;
                case R.id.sb_eq4:
                    mEQ4FromUser = fromUser;
                    tv_eq_value4.setText((p - 7) + "db");
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OrderSet.write_eq_value[2] = (byte) 3;
                                OrderSet.write_eq_value[3] = (byte) sb_eq4.getProgress();
                                mMainListener.writeData(OrderSet.write_eq_value);
                            }
                        }, 200);
                    }
                    break;
                case R.id.sb_eq5:
                    mEQ5FromUser = fromUser;
                    tv_eq_value5.setText((p - 7) + "db");
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OrderSet.write_eq_value[2] = (byte) 4;
                                OrderSet.write_eq_value[3] = (byte) sb_eq5.getProgress();
                                mMainListener.writeData(OrderSet.write_eq_value);
                            }
                        }, 200);
                    }
                    break;
                case R.id.sb_eq6:
                    mEQ6FromUser = fromUser;
                    tv_eq_value6.setText((p - 7) + "db");
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OrderSet.write_eq_value[2] = (byte) 5;
                                OrderSet.write_eq_value[3] = (byte) sb_eq6.getProgress();
                                mMainListener.writeData(OrderSet.write_eq_value);
                            }
                        }, 200);
                    }
                    break;
                case R.id.sb_eq7:
                    mEQ7FromUser = fromUser;
                    tv_eq_value7.setText((p - 7) + "db");
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OrderSet.write_eq_value[2] = (byte) 6;
                                OrderSet.write_eq_value[3] = (byte) sb_eq7.getProgress();
                                mMainListener.writeData(OrderSet.write_eq_value);
                            }
                        }, 200);
                    }
                    break;
                case R.id.sb_eq8:
                    mEQ8FromUser = fromUser;
                    tv_eq_value8.setText((p - 7) + "db");
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OrderSet.write_eq_value[2] = (byte) 7;
                                OrderSet.write_eq_value[3] = (byte) sb_eq8.getProgress();
                                mMainListener.writeData(OrderSet.write_eq_value);
                            }
                        }, 200);
                    }
                    break;
                case R.id.sb_eq9:
                    mEQ9FromUser = fromUser;
                    tv_eq_value9.setText((p - 7) + "db");
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OrderSet.write_eq_value[2] = (byte) 8;
                                OrderSet.write_eq_value[3] = (byte) sb_eq9.getProgress();
                                mMainListener.writeData(OrderSet.write_eq_value);
                            }
                        }, 200);
                    }
                    break;
                case R.id.sb_eq10:
                    mEQ10FromUser = fromUser;
                    tv_eq_value10.setText((p - 7) + "db");
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OrderSet.write_eq_value[2] = (byte) 9;
                                OrderSet.write_eq_value[3] = (byte) sb_eq10.getProgress();
                                mMainListener.writeData(OrderSet.write_eq_value);
                            }
                        }, 200);
                    }
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Marks the touched band as being dragged, so notice ignores reports for it until the
            // release runnable clears the flag.
            switch (seekBar.getId()) {
                case R.id.sb_eq1:
                    mEQ1BarMove = true;
                    break;
                case R.id.sb_eq2:
                    mEQ2BarMove = true;
                    break;
                case R.id.sb_eq3:
                    mEQ3BarMove = true;
                    break;
                case R.id.sb_eq4:
                    mEQ4BarMove = true;
                    break;
                case R.id.sb_eq5:
                    mEQ5BarMove = true;
                    break;
                case R.id.sb_eq6:
                    mEQ6BarMove = true;
                    break;
                case R.id.sb_eq7:
                    mEQ7BarMove = true;
                    break;
                case R.id.sb_eq8:
                    mEQ8BarMove = true;
                    break;
                case R.id.sb_eq9:
                    mEQ9BarMove = true;
                    break;
                case R.id.sb_eq10:
                    mEQ10BarMove = true;
                    break;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Release waits 300 ms, longer than the 200 ms change writes. On the same Handler,
            // this final write and the clearing of the drag flag therefore come after any write
            // queued during the drag.
            switch (seekBar.getId()) {
                case R.id.sb_eq1:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the flag here rather than at release keeps reports for this
                            // band blocked until the final value has been sent.
                            mEQ1BarMove = false;
                            OrderSet.write_eq_value[2] = (byte) 0;
                            OrderSet.write_eq_value[3] = (byte) sb_eq1.getProgress();
                            mMainListener.writeData(OrderSet.write_eq_value);
                        }
                    }, 300);
                    break;
                case R.id.sb_eq2:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEQ2BarMove = false;
                            OrderSet.write_eq_value[2] = (byte) 1;
                            OrderSet.write_eq_value[3] = (byte) sb_eq2.getProgress();
                            mMainListener.writeData(OrderSet.write_eq_value);
                        }
                    }, 300);
                    break;
                case R.id.sb_eq3:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEQ3BarMove = false;
                            OrderSet.write_eq_value[2] = (byte) 2;
                            OrderSet.write_eq_value[3] = (byte) sb_eq3.getProgress();
                            mMainListener.writeData(OrderSet.write_eq_value);
                        }
                    }, 300);
                    break;
                case R.id.sb_eq4:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEQ4BarMove = false;
                            OrderSet.write_eq_value[2] = (byte) 3;
                            OrderSet.write_eq_value[3] = (byte) sb_eq4.getProgress();
                            mMainListener.writeData(OrderSet.write_eq_value);
                        }
                    }, 300);
                    break;
                case R.id.sb_eq5:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEQ5BarMove = false;
                            OrderSet.write_eq_value[2] = (byte) 4;
                            OrderSet.write_eq_value[3] = (byte) sb_eq5.getProgress();
                            mMainListener.writeData(OrderSet.write_eq_value);
                        }
                    }, 300);
                    break;
                case R.id.sb_eq6:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEQ6BarMove = false;
                            OrderSet.write_eq_value[2] = (byte) 5;
                            OrderSet.write_eq_value[3] = (byte) sb_eq6.getProgress();
                            mMainListener.writeData(OrderSet.write_eq_value);
                        }
                    }, 300);
                    break;
                case R.id.sb_eq7:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEQ7BarMove = false;
                            OrderSet.write_eq_value[2] = (byte) 6;
                            OrderSet.write_eq_value[3] = (byte) sb_eq7.getProgress();
                            mMainListener.writeData(OrderSet.write_eq_value);
                        }
                    }, 300);
                    break;
                case R.id.sb_eq8:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEQ8BarMove = false;
                            OrderSet.write_eq_value[2] = (byte) 7;
                            OrderSet.write_eq_value[3] = (byte) sb_eq8.getProgress();
                            mMainListener.writeData(OrderSet.write_eq_value);
                        }
                    }, 300);
                    break;
                case R.id.sb_eq9:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEQ9BarMove = false;
                            OrderSet.write_eq_value[2] = (byte) 8;
                            OrderSet.write_eq_value[3] = (byte) sb_eq9.getProgress();
                            mMainListener.writeData(OrderSet.write_eq_value);
                        }
                    }, 300);
                    break;
                case R.id.sb_eq10:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEQ10BarMove = false;
                            OrderSet.write_eq_value[2] = (byte) 9;
                            OrderSet.write_eq_value[3] = (byte) sb_eq10.getProgress();
                            mMainListener.writeData(OrderSet.write_eq_value);
                        }
                    }, 300);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and wires the views. Later calls skip straight to detaching
        // and returning the cached tree.
        if (mRootView == null) {
            // Created before any listener is set, since every delayed write below posts to it.
            mHandler = new Handler();
            mRootView = inflater.inflate(R.layout.fragment_main, null);
            uiv_bluetooth = mRootView.findViewById(R.id.uiv_bluetooth);
            uiv_bluetooth.setOnClickListener(mOnClickListener);
            ctv_mute = mRootView.findViewById(R.id.ctv_mute);
            ctv_mute.setOnClickListener(mOnClickListener);
            tv_volume_max = mRootView.findViewById(R.id.tv_volume_max);
            bar_volume = mRootView.findViewById(R.id.bar_volume);
            // The volume arc uses the same echo-guard pattern as the EQ bars, with mVolumeFromUser
            // and mVolumeBarMove, and sends its progress as byte 2 of write_volume.
            bar_volume.setOnChangeListener(new ArcSeekBar.OnChangeListener() {
                @Override
                public void onChanged(ArcSeekBar bar, boolean fromUser) {
                    mVolumeFromUser = fromUser;
                    if (fromUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The byte cast keeps the low 8 bits, so a progress of 200 goes
                                // out as the byte 0xC8.
                                OrderSet.write_volume[2] = (byte) bar_volume.getProgress();
                                mMainListener.writeData(OrderSet.write_volume);
                            }
                        }, 200);
                    }
                }

                @Override
                public void onStartTrackingTouch(ArcSeekBar bar) {
                    mVolumeBarMove = true;
                }

                @Override
                public void onStopTrackingTouch(ArcSeekBar bar) {
                    // As with the EQ bars, the final write and the clearing of mVolumeBarMove wait
                    // 300 ms, after any 200 ms change write still pending.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mVolumeBarMove = false;
                            OrderSet.write_volume[2] = (byte) bar_volume.getProgress();
                            mMainListener.writeData(OrderSet.write_volume);
                        }
                    }, 300);
                }

            });
            ctv_mode_ch1 = mRootView.findViewById(R.id.ctv_mode_ch1);
            ctv_mode_ch1.setOnClickListener(mOnClickListener);
            ctv_mode_ch2 = mRootView.findViewById(R.id.ctv_mode_ch2);
            ctv_mode_ch2.setOnClickListener(mOnClickListener);

            ll_eq = mRootView.findViewById(R.id.ll_eq);
            rl_zone = mRootView.findViewById(R.id.rl_zone);

            ctv_eq = mRootView.findViewById(R.id.ctv_eq);
            ctv_eq.setOnClickListener(mOnClickListener);
            ctv_zone = mRootView.findViewById(R.id.ctv_zone);
            ctv_zone.setOnClickListener(mOnClickListener);

            RadioGroup rgEqStyle = mRootView.findViewById(R.id.rg_eq_style);
            rbt_normal = mRootView.findViewById(R.id.rbt_normal);
            rbt_pop = mRootView.findViewById(R.id.rbt_pop);
            rbt_rock = mRootView.findViewById(R.id.rbt_rock);
            rbt_jazz = mRootView.findViewById(R.id.rbt_jazz);
            rbt_classic = mRootView.findViewById(R.id.rbt_classic);
            rbt_user = mRootView.findViewById(R.id.rbt_user);
            // Fires for user taps and also when notice checks a different button, so a style
            // report is followed by writing that same style command. Re-checking the already
            // checked button does not fire it.
            rgEqStyle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.rbt_normal:
                            mMainListener.writeData(OrderSet.write_eq_style_normal);
                            break;
                        case R.id.rbt_pop:
                            mMainListener.writeData(OrderSet.write_eq_style_pop);
                            break;
                        case R.id.rbt_rock:
                            mMainListener.writeData(OrderSet.write_eq_style_rock);
                            break;
                        case R.id.rbt_jazz:
                            mMainListener.writeData(OrderSet.write_eq_style_jazz);
                            break;
                        case R.id.rbt_classic:
                            mMainListener.writeData(OrderSet.write_eq_style_classic);
                            break;
                        case R.id.rbt_user:
                            mMainListener.writeData(OrderSet.write_eq_style_user);
                            break;
                    }
                }
            });
            // Labels are looked up after each listener is attached. Attaching a listener does not
            // call it, so no label is touched before it exists.
            sb_eq1 = mRootView.findViewById(R.id.sb_eq1);
            sb_eq1.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            tv_eq_value1 = mRootView.findViewById(R.id.tv_eq_value1);
            sb_eq2 = mRootView.findViewById(R.id.sb_eq2);
            sb_eq2.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            tv_eq_value2 = mRootView.findViewById(R.id.tv_eq_value2);
            sb_eq3 = mRootView.findViewById(R.id.sb_eq3);
            sb_eq3.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            tv_eq_value3 = mRootView.findViewById(R.id.tv_eq_value3);
            sb_eq4 = mRootView.findViewById(R.id.sb_eq4);
            sb_eq4.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            tv_eq_value4 = mRootView.findViewById(R.id.tv_eq_value4);
            sb_eq5 = mRootView.findViewById(R.id.sb_eq5);
            sb_eq5.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            tv_eq_value5 = mRootView.findViewById(R.id.tv_eq_value5);
            sb_eq6 = mRootView.findViewById(R.id.sb_eq6);
            sb_eq6.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            tv_eq_value6 = mRootView.findViewById(R.id.tv_eq_value6);
            sb_eq7 = mRootView.findViewById(R.id.sb_eq7);
            sb_eq7.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            tv_eq_value7 = mRootView.findViewById(R.id.tv_eq_value7);
            sb_eq8 = mRootView.findViewById(R.id.sb_eq8);
            sb_eq8.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            tv_eq_value8 = mRootView.findViewById(R.id.tv_eq_value8);
            sb_eq9 = mRootView.findViewById(R.id.sb_eq9);
            sb_eq9.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            tv_eq_value9 = mRootView.findViewById(R.id.tv_eq_value9);
            sb_eq10 = mRootView.findViewById(R.id.sb_eq10);
            sb_eq10.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            tv_eq_value10 = mRootView.findViewById(R.id.tv_eq_value10);
            // Fader and balance step buttons and refresh all go to mOnClickListener.
            mRootView.findViewById(R.id.uiv_fad_sub).setOnClickListener(mOnClickListener);
            mRootView.findViewById(R.id.uiv_fad_add).setOnClickListener(mOnClickListener);
            mRootView.findViewById(R.id.uiv_bal_sub).setOnClickListener(mOnClickListener);
            mRootView.findViewById(R.id.uiv_bal_add).setOnClickListener(mOnClickListener);
            mRootView.findViewById(R.id.uiv_refresh).setOnClickListener(mOnClickListener);
            sound_wall = mRootView.findViewById(R.id.sound_wall);
            // Both axes share one flag pair, mSoundFromUser and mSoundBarMove. A report for either
            // axis therefore counts against the same guard.
            sound_wall.setOnChangeListener(new RangeView.OnChangeListener() {
                @Override
                public void onChanged(RangeView view, boolean fromUser) {
                    mSoundFromUser = fromUser;
                    if (fromUser) {
                        // 200 ms after a user change, it sends the fader (height) and then, 100 ms
                        // later, the balance (width). Each value is read from the view when its
                        // runnable runs.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OrderSet.write_fad[2] = (byte) sound_wall.getHeightProgress();
                                mMainListener.writeData(OrderSet.write_fad);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        OrderSet.write_bal[2] = (byte) sound_wall.getWidthProgress();
                                        mMainListener.writeData(OrderSet.write_bal);
                                    }
                                }, 100);
                            }
                        }, 200);
                    }
                }

                @Override
                public void onStartTrackingTouch(RangeView view) {
                    mSoundBarMove = true;
                }

                @Override
                public void onStopTrackingTouch(RangeView view) {
                    // On release, waits 300 ms, clears the drag flag and sends the fader. The
                    // balance follows 100 ms later, so both final values go out after any writes
                    // queued during the drag.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSoundBarMove = false;
                            OrderSet.write_fad[2] = (byte) sound_wall.getHeightProgress();
                            mMainListener.writeData(OrderSet.write_fad);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    OrderSet.write_bal[2] = (byte) sound_wall.getWidthProgress();
                                    mMainListener.writeData(OrderSet.write_bal);
                                }
                            }, 100);
                        }
                    }, 300);
                }
            });
        }
        // The cached root may still be attached to a container from an earlier view. Android lets
        // a view have only one parent, so it is detached here before being returned to be added
        // again.
        final ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * Uses uiv_bluetooth, which is assigned only in onCreateView, so call this only after the view
     * has been built.
     */
    public void changeBtState(boolean isOn) {
        if (isOn) {
            // Level 1 marks connected and level 0 disconnected. The drawable resource decides what
            // each level looks like.
            uiv_bluetooth.getDrawable().setLevel(1);
        } else {
            uiv_bluetooth.getDrawable().setLevel(0);
        }
    }

    /**
     * Turns the incoming bytes into an uppercase hex string and tests OrderSet's notice prefixes
     * in order; the first match wins. Order therefore matters if one prefix begins with another.
     * Substring positions count hex characters, two per byte: (4, 6) is byte 2 and (6, 8) is byte
     * 3.
     */
    @Override
    public void notice(String address, UUID uuid, byte[] value) {
        try {
            // Upper-casing lets the band labels "00" to "09" below be compared exactly as written.
            String valueStr = Convert.bytesToHexString(value).toUpperCase();
            if (valueStr.startsWith(OrderSet.notice_eq_value)) {
                // Byte 2 names the band and byte 3 carries its level. For example, if characters 4
                // to 7 read 030A, case "03" moves sb_eq4 to progress 10.
                int progress = Integer.valueOf(valueStr.substring(6, 8), 16);
                // Band indexes other than 00 to 09 match no case and are ignored.
                switch (valueStr.substring(4, 6)) {
                    case "00":
                        // Applies the report only when neither flag is set. If the last change
                        // came from the user and the drag has ended, the report is used up only to
                        // clear the flag. While dragging, the report is dropped entirely.
                        if (!mEQ1FromUser) {
                            if (!mEQ1BarMove) {
                                sb_eq1.setProgress(progress);
                            }
                        } else {
                            if (!mEQ1BarMove) {
                                mEQ1FromUser = false;
                            }
                        }
                        break;
                    case "01":
                        // The same rule repeats for each later band with its own flag pair.
                        if (!mEQ2FromUser) {
                            if (!mEQ2BarMove) {
                                sb_eq2.setProgress(progress);
                            }
                        } else {
                            if (!mEQ2BarMove) {
                                mEQ2FromUser = false;
                            }
                        }
                        break;
                    case "02":
                        if (!mEQ3FromUser) {
                            if (!mEQ3BarMove) {
                                sb_eq3.setProgress(progress);
                            }
                        } else {
                            if (!mEQ3BarMove) {
                                mEQ3FromUser = false;
                            }
                        }
                        break;
                    case "03":
                        if (!mEQ4FromUser) {
                            if (!mEQ4BarMove) {
                                sb_eq4.setProgress(progress);
                            }
                        } else {
                            if (!mEQ4BarMove) {
                                mEQ4FromUser = false;
                            }
                        }
                        break;
                    case "04":
                        if (!mEQ5FromUser) {
                            if (!mEQ5BarMove) {
                                sb_eq5.setProgress(progress);
                            }
                        } else {
                            if (!mEQ5BarMove) {
                                mEQ5FromUser = false;
                            }
                        }
                        break;
                    case "05":
                        if (!mEQ6FromUser) {
                            if (!mEQ6BarMove) {
                                sb_eq6.setProgress(progress);
                            }
                        } else {
                            if (!mEQ6BarMove) {
                                mEQ6FromUser = false;
                            }
                        }
                        break;
                    case "06":
                        if (!mEQ7FromUser) {
                            if (!mEQ7BarMove) {
                                sb_eq7.setProgress(progress);
                            }
                        } else {
                            if (!mEQ7BarMove) {
                                mEQ7FromUser = false;
                            }
                        }
                        break;
                    case "07":
                        if (!mEQ8FromUser) {
                            if (!mEQ8BarMove) {
                                sb_eq8.setProgress(progress);
                            }
                        } else {
                            if (!mEQ8BarMove) {
                                mEQ8FromUser = false;
                            }
                        }
                        break;
                    case "08":
                        if (!mEQ9FromUser) {
                            if (!mEQ9BarMove) {
                                sb_eq9.setProgress(progress);
                            }
                        } else {
                            if (!mEQ9BarMove) {
                                mEQ9FromUser = false;
                            }
                        }
                        break;
                    case "09":
                        if (!mEQ10FromUser) {
                            if (!mEQ10BarMove) {
                                sb_eq10.setProgress(progress);
                            }
                        } else {
                            if (!mEQ10BarMove) {
                                mEQ10FromUser = false;
                            }
                        }
                        break;

                }
            } else if (valueStr.startsWith(OrderSet.notice_mode_ch1)) {
                // Mode reports always leave exactly one of the two channel marks checked.
                ctv_mode_ch1.setChecked(true);
                ctv_mode_ch2.setChecked(false);
            } else if (valueStr.startsWith(OrderSet.notice_mode_ch2)) {
                ctv_mode_ch1.setChecked(false);
                ctv_mode_ch2.setChecked(true);
            } else if (valueStr.startsWith(OrderSet.notice_mute_off)) {
                ctv_mute.setChecked(false);
            } else if (valueStr.startsWith(OrderSet.notice_mute_on)) {
                ctv_mute.setChecked(true);
            } else if (valueStr.startsWith(OrderSet.notice_bal)) {
                // Balance and fader reports share mSoundFromUser. After a user change, the first
                // report of either axis clears the flag, and the next one, on either axis, is
                // applied.
                int balPro = Integer.valueOf(valueStr.substring(4, 6), 16);
                if (!mSoundFromUser) {
                    if (!mSoundBarMove) {
                        sound_wall.setWidthProgress(balPro);
                    }
                } else {
                    if (!mSoundBarMove) {
                        mSoundFromUser = false;
                    }
                }
            } else if (valueStr.startsWith(OrderSet.notice_fad)) {
                int fadPro = Integer.valueOf(valueStr.substring(4, 6), 16);
                if (!mSoundFromUser) {
                    if (!mSoundBarMove) {
                        sound_wall.setHeightProgress(fadPro);
                    }
                } else {
                    if (!mSoundBarMove) {
                        mSoundFromUser = false;
                    }
                }
            } else if (valueStr.startsWith(OrderSet.notice_eq_style_normal)) {
                // Checking a style button here also triggers the group listener, as noted at the
                // radio button fields.
                rbt_normal.setChecked(true);
            } else if (valueStr.startsWith(OrderSet.notice_eq_style_pop)) {
                rbt_pop.setChecked(true);
            } else if (valueStr.startsWith(OrderSet.notice_eq_style_rock)) {
                rbt_rock.setChecked(true);
            } else if (valueStr.startsWith(OrderSet.notice_eq_style_jazz)) {
                rbt_jazz.setChecked(true);
            } else if (valueStr.startsWith(OrderSet.notice_eq_style_classic)) {
                rbt_classic.setChecked(true);
            } else if (valueStr.startsWith(OrderSet.notice_eq_style_user)) {
                rbt_user.setChecked(true);
            } else if (valueStr.startsWith(OrderSet.notice_reset)) {
                // Sets every band to 7 (0db on the labels) without checking the flags, so it also
                // overrides a band being dragged. Each bar whose progress changes runs
                // onProgressChanged with fromUser false, which clears its FromUser flag and sends
                // nothing.
                sb_eq1.setProgress(7);
                sb_eq2.setProgress(7);
                sb_eq3.setProgress(7);
                sb_eq4.setProgress(7);
                sb_eq5.setProgress(7);
                sb_eq6.setProgress(7);
                sb_eq7.setProgress(7);
                sb_eq8.setProgress(7);
                sb_eq9.setProgress(7);
                sb_eq10.setProgress(7);
            } else if (valueStr.startsWith(OrderSet.notice_eq_total)) {
                // Ten consecutive bytes from byte 2 on, one per band in order: characters 4-5 go
                // to sb_eq1 and 22-23 to sb_eq10. The flags are not checked. If the payload is too
                // short, substring throws part way through; the exception is caught below and the
                // bands already set keep their new values.
                sb_eq1.setProgress(Integer.valueOf(valueStr.substring(4, 6), 16));
                sb_eq2.setProgress(Integer.valueOf(valueStr.substring(6, 8), 16));
                sb_eq3.setProgress(Integer.valueOf(valueStr.substring(8, 10), 16));
                sb_eq4.setProgress(Integer.valueOf(valueStr.substring(10, 12), 16));
                sb_eq5.setProgress(Integer.valueOf(valueStr.substring(12, 14), 16));
                sb_eq6.setProgress(Integer.valueOf(valueStr.substring(14, 16), 16));
                sb_eq7.setProgress(Integer.valueOf(valueStr.substring(16, 18), 16));
                sb_eq8.setProgress(Integer.valueOf(valueStr.substring(18, 20), 16));
                sb_eq9.setProgress(Integer.valueOf(valueStr.substring(20, 22), 16));
                sb_eq10.setProgress(Integer.valueOf(valueStr.substring(22, 24), 16));
            } else if (valueStr.startsWith(OrderSet.notice_volume)) {
                // Byte 2 is the level and byte 3 the maximum; for example, 0A then 1E gives level
                // 10 out of 30. The maximum and its label are applied even during a drag; only the
                // level is guarded by the flags.
                int volumePro = Integer.valueOf(valueStr.substring(4, 6), 16);
                int max = Integer.valueOf(valueStr.substring(6, 8), 16);
                bar_volume.setMax(max);
                tv_volume_max.setText(String.valueOf(max));
                if (!mVolumeFromUser) {
                    if (!mVolumeBarMove) {
                        bar_volume.setProgress(volumePro);
                    }
                } else {
                    if (!mVolumeBarMove) {
                        mVolumeFromUser = false;
                    }
                }
            }
        } catch (Exception e) {
            // A report that fails to parse, for example one too short for a substring, is logged
            // and dropped. Any controls updated before the failure keep their changes.
            e.printStackTrace();
        }
    }
}
