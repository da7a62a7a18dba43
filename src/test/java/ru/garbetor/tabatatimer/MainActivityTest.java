/*
 * Drives MainActivity and its TimerFragment under Robolectric, with the main looper's clock moved
 * by hand, and checks screen text, colors, played sounds and saved preferences. Each test builds
 * the activity, presses buttons by id, advances time with idle(), then compares screen() and
 * color(). The traces imply the defaults: 8 rounds, a 10 s prepare, 20 s work and 10 s rest.
 */
package ru.garbetor.tabatatimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity mActivity;

    private void start() {
        // Frames would otherwise move the clock on by themselves, which a device's do not.
        ShadowChoreographer.setPaused(true);
        // When called twice in one test, it builds a second activity on the same preferences file,
        // which is how the saved sound choice is checked.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private TimerFragment fragment() {
        return (TimerFragment) mActivity.getSupportFragmentManager().findFragmentByTag(TimerFragment.TAG);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private String screen() {
        return text(R.id.textStatus) + " " + text(R.id.timerValue) + " " + text(R.id.textLeftToDo);
    }

    private int color() {
        // The interval color is the background of the status text's parent, which must be a plain
        // ColorDrawable for this cast to hold.
        return ((ColorDrawable) ((View) mActivity.findViewById(R.id.textStatus).getParent()).getBackground()).getColor();
    }

    private int soundIcon() {
        return shadowOf(mActivity.findViewById(R.id.imageButtonSound).getBackground()).getCreatedFromResId();
    }

    private ShadowSoundPool sounds() {
        // Reads the fragment's private pool by field name, so renaming that field breaks the sound
        // tests.
        return shadowOf((SoundPool) ReflectionHelpers.getField(fragment(), "mSoundPool"));
    }

    private static void set(SettingsActivity settings, String key, String value) {
        ((EditTextPreference) settings.findPreference(key)).setText(value);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
    }

    private static void idle(long millis) {
        // idleFor moves the clock to its end before it runs what falls due: a millisecond at a time,
        // each post runs when it is due, as on a device.
        for (long i = 0; i < millis; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    @Test
    public void showsTheStoppedTimer() {
        start();
        // Nothing is set up before Start: the fresh Timer has zero rounds and type 0, so the
        // screen reads Stop and 0/0.
        assertEquals("Stop 00:00:00 Round 0/0", screen());
        assertEquals(mActivity.getTimer().getDurationIntervalColor(), color());
        for (int id : new int[]{R.id.buttonStart, R.id.buttonPause, R.id.buttonStop, R.id.imageButtonSound})
            assertTrue(mActivity.findViewById(id).isShown());
    }

    @Test
    public void soundChoiceIsSavedForTheNextStart() {
        start();
        assertEquals(R.drawable.ic_action_sound_on, soundIcon());
        click(R.id.imageButtonSound);
        assertEquals(R.drawable.ic_action_sound_off, soundIcon());
        // The default of true lets this pass only if false was really written.
        assertFalse(mActivity.getPreferences(Context.MODE_PRIVATE).getBoolean(TimerFragment.IS_SOUND, true));
        start();
        assertEquals(R.drawable.ic_action_sound_off, soundIcon());
    }

    @Test
    public void attachingToAnActivityWithoutTheListenerThrows() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ClassCastException e = assertThrows(ClassCastException.class, () -> new TimerFragment().onAttach(activity));
        assertEquals(activity + " must implement OnFragmentInteractionListener", e.getMessage());
    }

    @Test
    public void runsTheWholeWorkoutAndStartsAgain() {
        start();
        Set<Integer> colors = new HashSet<>();
        click(R.id.buttonStart);
        idle(1000);
        assertEquals("Prepare 00:00:01 Round 8/8", screen());
        colors.add(color());
        idle(8000);
        assertEquals("Prepare 00:00:09 Round 8/8", screen());
        idle(1000);
        assertEquals("Work 00:00:00 Round 8/8", screen());
        colors.add(color());
        idle(20000);
        // Rounds left drop only when a work ends: at 30000 ms, which is 10 s prepare plus 20 s
        // work, the count reads 7/8.
        assertEquals("Rest 00:00:00 Round 7/8", screen());
        colors.add(color());
        idle(210000);
        // Seven more rest-and-work pairs of 30 s each take 210000 ms, ending the last work at
        // 240000 ms with no rounds left.
        assertEquals("Stop 00:00:00 Round 0/8", screen());
        colors.add(color());
        assertEquals(4, colors.size());
        click(R.id.buttonStart);
        idle(1000);
        assertEquals("Prepare 00:00:01 Round 8/8", screen());
    }

    @Test
    public void rotationMidWorkoutLeavesTheOldScreenAlone() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = controller.get();
        click(R.id.buttonStart);
        TimerFragment old = fragment();
        // The recreated activity gets its own Timer and a restored fragment; from here the test
        // watches only the old fragment's view.
        controller.recreate();
        // Still ticking or hooked to its timer, the old screen would count on or fail at the switch.
        idle(11000);
        assertEquals("00:00:00", old.mTimerValue.getText().toString());
    }

    @Test
    public void pauseKeepsTheTimeAndStartGoesOn() {
        start();
        click(R.id.buttonPause);
        click(R.id.buttonStart);
        idle(5000);
        // A second Start while running must not restart the interval: 5000 + 17350 = 22350 ms,
        // less the 10000 ms prepare, leaves work at 12350 ms, shown truncated as 00:00:12.
        click(R.id.buttonStart);
        idle(17350);
        click(R.id.buttonPause);
        idle(60000);
        assertEquals("Work 00:00:12 Round 8/8", screen());
        click(R.id.buttonStart);
        // 650 ms more makes 13000 ms; 6999 more gives 19999 ms, still shown as 19, and the last 1
        // ms reaches the 20 s work length and switches to rest.
        idle(650);
        assertEquals("Work 00:00:13 Round 8/8", screen());
        idle(6999);
        assertEquals("Work 00:00:19 Round 8/8", screen());
        idle(1);
        assertEquals("Rest 00:00:00 Round 7/8", screen());
    }

    @Test
    public void stopEndsTheWorkout() {
        start();
        click(R.id.buttonStart);
        idle(45500);
        // At 45500 ms the second work is 5.5 s in, with 7 rounds left; stop restores the count to
        // 8/8 and cancels the pending switch, so 60 s later nothing has moved.
        click(R.id.buttonStop);
        assertEquals("Stop 00:00:00 Round 8/8", screen());
        idle(60000);
        assertEquals("Stop 00:00:00 Round 8/8", screen());
    }

    @Test
    public void playsTheCuesOnlyWithSoundOn() {
        start();
        ShadowSoundPool sounds = sounds();
        click(R.id.buttonStart);
        // Prepare ends at 10000 ms; the start cue first sounds at 8000 ms and again at 9000 ms,
        // and the switch cue sounds at 10000 ms.
        idle(7999);
        assertFalse(sounds.wasResourcePlayed(R.raw.start) || sounds.wasResourcePlayed(R.raw.swith));
        idle(1);
        assertTrue(sounds.wasResourcePlayed(R.raw.start));
        sounds.clearPlayed();
        idle(1000);
        assertTrue(sounds.wasResourcePlayed(R.raw.start));
        idle(1000);
        assertTrue(sounds.wasResourcePlayed(R.raw.swith));
        idle(18000);
        // The stop cue comes at 29000 ms, one second before the first work ends.
        assertFalse(sounds.wasResourcePlayed(R.raw.stop));
        idle(1000);
        assertTrue(sounds.wasResourcePlayed(R.raw.stop));
        click(R.id.imageButtonSound);
        sounds.clearPlayed();
        idle(10000);
        assertFalse(sounds.wasResourcePlayed(R.raw.swith) || sounds.wasResourcePlayed(R.raw.start));
    }

    @Test
    public void setTimerUnhooksTheOldTimer() {
        start();
        Timer old = mActivity.getTimer();
        fragment().setTimer(new Timer());
        click(R.id.buttonStart);
        // Still hooked, the old timer's reset would stop the fragment's ticks.
        old.reset();
        idle(1000);
        // The fragment follows the new timer, whose prepare shows 1 s even after the old timer's
        // reset.
        assertEquals("Prepare 00:00:01 Round 8/8", screen());
    }

    @Test
    public void settingsApplyAtTheNextFreshStart() {
        start();
        RoboMenu menu = new RoboMenu(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        mActivity.onOptionsItemSelected(menu.findMenuItem("Settings"));
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        set(settings, "round", "3");
        set(settings, "work", "5");
        set(settings, "rest", "2");
        set(settings, "prepare", "3");
        click(R.id.buttonStart);
        // Start applies the saved values at once, before any time passes: 3 rounds and a 3 s
        // prepare.
        assertEquals("Prepare 00:00:00 Round 3/3", screen());
        set(settings, "round", "2");
        idle(3000);
        assertEquals("Work 00:00:00 Round 3/3", screen());
        idle(5000);
        assertEquals("Rest 00:00:00 Round 2/3", screen());
        // Two more rest-and-work pairs of 2 + 5 s take 14000 ms, for a total of 22000 ms.
        idle(14000);
        assertEquals("Stop 00:00:00 Round 0/3", screen());
        click(R.id.buttonStart);
        assertEquals("Prepare 00:00:00 Round 2/2", screen());
    }

    @Test
    public void longWorkGetsItsStopCue() {
        start();
        // Writes straight to the file that SettingsActivity edits, storing the value as a string,
        // as an EditTextPreference stores it.
        mActivity.getPreferences(Context.MODE_PRIVATE).edit().putString("work", "90").commit();
        click(R.id.buttonStart);
        idle(98000);
        assertFalse(sounds().wasResourcePlayed(R.raw.stop));
        idle(1000);
        // Prepare 10 s plus 89 s of work is 99000 ms, one second before the 90 s work ends, and
        // only then does the stop cue play.
        assertEquals("Work 00:01:29 Round 8/8", screen());
        assertTrue(sounds().wasResourcePlayed(R.raw.stop));
    }
}
