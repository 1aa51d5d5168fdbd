/*
 * Drives the main screen against a connected unit. Each control must write its command, and each
 * notice from the unit must move the matching control. Setup remembers, launches and connects
 * before every test. Several controls write only after a delay, and when two values change they
 * write on separate ticks, so the tests step looper time between checks of written.
 */
package com.valnera.app.ty.cardspremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnera.widget.ArcSeekBar;
import com.valnera.widget.RangeView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class ControlTest extends AppTest {
    MainActivity main;
    BluetoothGatt unit;

    @Before
    public void connect() throws Exception {
        remember(UNIT);
        main = launch();
        unit = unitAnswers(UNIT);
    }

    <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    void tap(int id) {
        view(id).performClick();
        idle();
    }

    static void after(int millis) {
        // Moves the main looper's clock ahead and runs every task due by then, which releases
        // delayed writes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger put down at (x1, y1), moved to (x2, y2) and, with up, lifted there. */
    static void drag(View v, float x1, float y1, float x2, float y2, boolean up) {
        long t = SystemClock.uptimeMillis();
        // All three events carry the same down time t, so views treat them as one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        // Without up the gesture is left open, which the volume and band drags rely on.
        if (up) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
        }
    }

    @Test
    public void volumeNoticeSetsTheBarAndDraggingTheArcWritesIt() {
        ArcSeekBar bar = view(R.id.bar_volume);
        notice(unit, "04031420");
        assertEquals(20, bar.getProgress());
        // 0x14 is 20 and 0x20 is 32, the values the bar and its max label take.
        assertEquals("32", ((TextView) view(R.id.tv_volume_max)).getText().toString());

        int side = Math.min(bar.getWidth(), bar.getHeight());
        assertTrue(side > 0);
        // A horizontal swipe along the centre line, from 5% to 95% of the smaller side.
        drag(bar, side * 0.05f, side * 0.5f, side * 0.95f, side * 0.5f, false);
        after(200);
        assertTrue(bar.getProgress() > 20);
        // The command carries the new progress as two lowercase hex digits after 0403, and it is
        // checked only after 200 ms of looper time.
        assertEquals(String.format("0403%02x", bar.getProgress()), written(unit));
    }

    /** The pad's thumb keeps its 50 px when only heightMax is set; the arc takes a new centre at once. */
    @Test
    public void thePadAndTheArcKeepTheirGeometry() {
        RangeView pad = new RangeView(main, Robolectric.buildAttributeSet().addAttribute(R.attr.heightMax, "20").build());
        pad.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 300, 200);
        drag(pad, 150, 40, 150, 40, true);
        assertEquals(18, pad.getHeightProgress());

        ArcSeekBar arc = new ArcSeekBar(main);
        arc.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        arc.layout(0, 0, 400, 400);
        arc.setCenterRadius(20);
        // The touch is 130 px right of the centre of the 400 by 400 view, on its horizontal line.
        drag(arc, 330, 200, 330, 200, true);
        assertEquals(83, arc.getProgress());
    }

    @Test
    public void muteAndInputWriteTheirCommandsAndFollowTheUnitsNotices() {
        tap(R.id.ctv_mute);
        // The tap writes 0901, but the checked state is asserted only from the notices 090101 and
        // 090100.
        assertEquals("0901", written(unit));
        notice(unit, "090101");
        assertTrue(((Checkable) view(R.id.ctv_mute)).isChecked());
        notice(unit, "090100");
        assertFalse(((Checkable) view(R.id.ctv_mute)).isChecked());

        tap(R.id.ctv_mode_ch1);
        assertEquals("0806", written(unit));
        tap(R.id.ctv_mode_ch2);
        assertEquals("0807", written(unit));
        // Notices make the two inputs exclusive: 0806 checks ch1 and unchecks ch2, and 0807 does
        // the reverse.
        notice(unit, "0806");
        assertTrue(((Checkable) view(R.id.ctv_mode_ch1)).isChecked());
        assertFalse(((Checkable) view(R.id.ctv_mode_ch2)).isChecked());
        notice(unit, "0807");
        assertFalse(((Checkable) view(R.id.ctv_mode_ch1)).isChecked());
        assertTrue(((Checkable) view(R.id.ctv_mode_ch2)).isChecked());
    }

    @Test
    public void presetsWriteTheirCommandsAndFollowTheUnitsNotices() {
        int[] presets = {R.id.rbt_normal, R.id.rbt_pop, R.id.rbt_rock, R.id.rbt_jazz, R.id.rbt_classic, R.id.rbt_user};
        for (int i = 0; i < presets.length; i++) {
            tap(presets[i]);
            // Button i writes 0b0 followed by its index, from 0 for normal up to 5 for user.
            assertEquals("0b0" + i, written(unit));
        }
        for (int i = 0; i < presets.length; i++) {
            // Notices in uppercase hex select the same buttons, so hexStringToBytes reads either
            // case.
            notice(unit, "0B0" + i);
            assertTrue(((Checkable) view(presets[i])).isChecked());
        }
    }

    SeekBar band(int i) {
        // Bands are looked up by resource name, sb_eq1 to sb_eq10.
        return view(main.getResources().getIdentifier("sb_eq" + i, "id", main.getPackageName()));
    }

    String label(int i) {
        TextView label = view(main.getResources().getIdentifier("tv_eq_value" + i, "id", main.getPackageName()));
        return label.getText().toString();
    }

    void assertBandsCentred() {
        for (int i = 1; i <= 10; i++) {
            // 7 is the centre value, shown as 0db on the labels, and every band holds it at start.
            assertEquals(7, band(i).getProgress());
        }
    }

    @Test
    public void eqBandsFollowTheUnitsNoticesAndADragWritesTheBand() {
        notice(unit, "0A050305");
        assertEquals(5, band(4).getProgress());
        // Labels read the progress minus 7, in db, so 5 shows -2db.
        assertEquals("-2db", label(4));
        // One notice sets all ten bands, band i to i, so band 1 reads -6db and band 10 reads 3db.
        notice(unit, "0A070102030405060708090A");
        for (int i = 1; i <= 10; i++) {
            assertEquals(i, band(i).getProgress());
            assertEquals((i - 7) + "db", label(i));
        }
        notice(unit, "0A06");
        assertBandsCentred();

        SeekBar bar = band(3);
        assertTrue(bar.getWidth() > 0);
        drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() - 1, bar.getHeight() / 2f, false);
        // Dragging to the right edge gives 14 and the label 7db at once, before any write.
        assertEquals(14, bar.getProgress());
        assertEquals("7db", label(3));
        after(100);
        // The first write, 100 ms after the drag, is 0103; the band's own write follows 100 ms
        // later, ending in 0e for the progress 14.
        assertEquals("0103", written(unit));
        after(100);
        assertEquals("0a05020e", written(unit));
    }

    @Test
    public void tabsSwitchPanelsAndResetWritesForTheShownTab() {
        tap(R.id.uiv_refresh);
        // On the EQ tab, reset writes 0a06, the same code that centres the bands when it arrives
        // as a notice.
        assertEquals("0a06", written(unit));

        tap(R.id.ctv_zone);
        assertEquals(View.GONE, view(R.id.ll_eq).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rl_zone).getVisibility());
        RangeView pad = view(R.id.sound_wall);
        notice(unit, "0A0302");
        notice(unit, "0A040C");
        // 0A03 sets the width and 0A04 the height; 0x0C gives 12.
        assertEquals(2, pad.getWidthProgress());
        assertEquals(12, pad.getHeightProgress());

        tap(R.id.uiv_refresh);
        assertEquals(7, pad.getWidthProgress());
        assertEquals(7, pad.getHeightProgress());
        // Reset on the zone tab centres both axes at 7 and writes the width at once and the height
        // 100 ms later.
        assertEquals("0a0307", written(unit));
        after(100);
        assertEquals("0a0407", written(unit));

        tap(R.id.ctv_eq);
        assertEquals(View.VISIBLE, view(R.id.ll_eq).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_zone).getVisibility());
    }

    @Test
    public void zonePadDragAndButtonsWriteBalanceAndFader() {
        tap(R.id.ctv_zone);
        after(100);
        RangeView pad = view(R.id.sound_wall);
        assertTrue(pad.getWidth() > 0 && pad.getHeight() > 0);
        tap(R.id.uiv_bal_add);
        // From the centre 7, balance up writes 8 and fader down writes 6.
        assertEquals("0a0308", written(unit));
        tap(R.id.uiv_fad_sub);
        assertEquals("0a0406", written(unit));

        drag(pad, pad.getWidth() / 2f, pad.getHeight() / 2f, 0, 0, true);
        // Dragging to the top-left corner gives width 0 and height 14, so the pad's top is the
        // height maximum.
        assertEquals(0, pad.getWidthProgress());
        assertEquals(14, pad.getHeightProgress());
        after(200);
        // Here the height is written first, after 200 ms, and the width 100 ms after that.
        assertEquals("0a040e", written(unit));
        after(100);
        assertEquals("0a0300", written(unit));
    }

    @Test
    public void unknownOrShortNoticesChangeNothing() {
        // Two notices too short for their command and one unknown command; none of them may change
        // a control.
        for (String notice : new String[]{"0A05", "0403", "FF01"}) {
            notice(unit, notice);
        }
        assertBandsCentred();
        assertEquals(0, ((ArcSeekBar) view(R.id.bar_volume)).getProgress());
        assertFalse(((Checkable) view(R.id.ctv_mute)).isChecked());
        notice(unit, "090101");
        // A valid notice still works afterwards, so the bad ones leave notice handling running.
        assertTrue(((Checkable) view(R.id.ctv_mute)).isChecked());
    }

    @Test
    public void writingToAnUnconnectedAddressFails() {
        // An address with no open connection returns false, while the connected unit accepts the
        // same write.
        assertFalse(service.writeCharacteristic("66:55:44:33:22:11", OrderSet.FFF0, OrderSet.FFF1, OrderSet.write_mute));
        assertTrue(service.writeCharacteristic(UNIT, OrderSet.FFF0, OrderSet.FFF1, OrderSet.write_mute));
    }
}
