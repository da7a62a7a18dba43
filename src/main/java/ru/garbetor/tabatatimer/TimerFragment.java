package ru.garbetor.tabatatimer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

/**
 * <p/>
 * Use the {@link TimerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TimerFragment extends Fragment {

    public static final String TAG = "TabataTimer";
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    ImageButton buttonStart;
    ImageButton buttonPause;
    ImageButton buttonStop;
    private ImageButton buttonSound;
    TextView mTimerValue;
    View mView;
    private OnFragmentInteractionListener mListener;

    private final Handler mHandler = new Handler();
    static final long DELAY_MILLIS = 1000;
    private boolean mRunning;
    private final Runnable mUpdateTextRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                // Reposts before updating so the one-second cadence continues. Once mRunning is
                // false, the chain ends even if a post was already queued.
                postDelayed(this, DELAY_MILLIS);
                updateText(mTimer.getTimeMillis());
            }
        }
    };

    private String mParam1;
    private String mParam2;
    private TextView mTextStatus;
    private TextView mTextLeftToDo;
    private SoundPool mSoundPool;
    private int mTimerStopId;
    private int mTimerStartId;
    private int mTimerSwithSoundId;
    private boolean mIsSound;
    private Timer mTimer;
    public static final String IS_SOUND = "isSound";
    public static final int MAX_STREAMS = 1;
    public static final int SOUND_PRIORITY = 1;

    private SharedPreferences mSharedPreferences;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TimerFragment.
     */
    public static TimerFragment newInstance(String param1, String param2) {
        TimerFragment fragment = new TimerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateView();
    }

    public TimerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These are per-activity preferences, the same file that initializeTimer reads.
        mSharedPreferences = this.getActivity().getPreferences(Context.MODE_PRIVATE);
        // Sound is on when nothing has been saved yet.
        mIsSound = mSharedPreferences.getBoolean(IS_SOUND, true);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_timer, container, false);

        buttonStart = (ImageButton) mView.findViewById(R.id.buttonStart);
        buttonPause = (ImageButton) mView.findViewById(R.id.buttonPause);
        buttonStop = (ImageButton) mView.findViewById(R.id.buttonStop);
        buttonSound = (ImageButton) mView.findViewById(R.id.imageButtonSound);
        mTimerValue = ((TextView) mView.findViewById(R.id.timerValue));
        mTextStatus = ((TextView) mView.findViewById(R.id.textStatus));
        mTextLeftToDo = ((TextView) mView.findViewById(R.id.textLeftToDo));
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTimer();
            }
        });

        buttonPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimer.pause();
            }
        });
        buttonStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimer.reset();
            }
        });
        buttonSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsSound = !mIsSound;
                updateStatSound();
            }
        });
        // Relies on mTimer, which onAttach sets before the view is created.
        updateText(mTimer.getTimeMillis());
        updateStatSound();
        return mView;
    }

    private void updateStatSound() {
        // We need an Editor object to make preference changes.
        SharedPreferences.Editor ed = mSharedPreferences.edit();
        ed.putBoolean(IS_SOUND, mIsSound);
        // Writes synchronously, so the setting is saved before the icon changes.
        ed.commit();

        if (mIsSound)
            buttonSound.setBackgroundResource(R.drawable.ic_action_sound_on);
        else
            buttonSound.setBackgroundResource(R.drawable.ic_action_sound_off);
    }

    private void initializeTimer() {
        SharedPreferences sharedPreferences = this.getActivity().getPreferences(Context.MODE_PRIVATE);
        if (mTimer != null) {
            // The settings are stored as strings and parsed here, so a non-numeric value throws
            // NumberFormatException. The arguments are, in order, rounds, rest, work and prepare.
            mTimer.initialize(Integer.parseInt(sharedPreferences.getString("round", "8")),
                    Long.parseLong(sharedPreferences.getString("rest", "10")),
                    Long.parseLong(sharedPreferences.getString("work", "20")),
                    Long.parseLong(sharedPreferences.getString("prepare", "10"))
            );
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // With one stream, a new sound can cut off one that is still playing.
        mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        mTimerSwithSoundId = mSoundPool.load(activity, R.raw.swith, SOUND_PRIORITY);
        mTimerStartId = mSoundPool.load(activity, R.raw.start, SOUND_PRIORITY);
        mTimerStopId = mSoundPool.load(activity, R.raw.stop, SOUND_PRIORITY);

        // Fetches the timer only once, so a timer already set here or through setTimer is kept on
        // reattach, and hooked again as onDetach unhooks it.
        if (mTimer == null) {
            mTimer = mListener.getTimer();
        }
        mTimer.setListener(mTimerListener);
    }

    private void startTimer() {
        if (mTimer != null && !mTimer.isRunning()) {
            // Reloads the settings only from a fresh state, so resuming after a pause or
            // mid-intervals keeps the current progress.
            if (!mTimer.isIntervals() && !mTimer.isPause()) {
                initializeTimer();
            }
            mTimer.start();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onButtonPressed checks for null, so it is a no-op after detach.
        mListener = null;
        // Ends the ticks and unhooks the timer, so neither calls back into the detached fragment,
        // and frees the sounds that onAttach loads.
        mRunning = false;
        removeCallbacks(mUpdateTextRunnable);
        mTimer.setListener(null);
        mSoundPool.release();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);

        Timer getTimer();
    }

    public boolean postDelayed(Runnable action, long delayMillis) {
        return mHandler.postDelayed(action, delayMillis);
    }

    public boolean removeCallbacks(Runnable action) {
        // Always reports true, whether or not anything was queued.
        mHandler.removeCallbacks(action);
        return true;
    }

    protected void updateText(long stopTime) {
        // Splits the value into hour, minute and second fields; for example, 3,725,000 ms shows as
        // 01:02:05.
        Long timeMillisMin = stopTime % TimeUnit.HOURS.toMillis(1);
        Long timeMilliSec = stopTime % TimeUnit.MINUTES.toMillis(1);
        // The whole seconds of the value, which the sound checks below compare against the
        // interval length in seconds.
        Long timeSec = TimeUnit.MILLISECONDS.toSeconds(stopTime);

        mTimerValue.setText(String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(stopTime),
                TimeUnit.MILLISECONDS.toMinutes(timeMillisMin),
                TimeUnit.MILLISECONDS.toSeconds(timeMilliSec)));

        Long timeSecDuration = TimeUnit.MILLISECONDS.toSeconds(mTimer.getDurationIntervalMilSec());
        // interval types: 0 - stop, 1 - prepare, 2 - rest, 3 - work
        switch (mTimer.getDurationType()) {
            case 0:
                // Plays only when the value is exactly 1 whole second.
                if (timeSec == 1)
                    playSound(mTimerStopId);
                break;
            case 1:
                // With a 10 s interval this is true at 8 or 9 whole seconds.
                if (timeSec > timeSecDuration - 3)
                    playSound(mTimerStartId);
                break;
            case 2:
                if (timeSec > timeSecDuration - 3)
                    playSound(mTimerStartId);
                break;
            case 3:
                // With a 20 s interval this is true only at 19 whole seconds.
                if (timeSec > timeSecDuration - 2)
                    playSound(mTimerStopId);
                break;
            default:
                break;
        }
    }

    protected void updateView() {
        // Any failure getting the interval color falls back to a fixed color.
        try {
            mView.setBackgroundColor(mTimer.getDurationIntervalColor());
        } catch (Exception e) {
            mView.setBackgroundColor(Color.parseColor("#d2697a8c"));
        }

        int leftRound = mTimer.getCountRoundL();
        mTextLeftToDo.setText(String.format(getString(R.string.round) + " %d/%d", leftRound, mTimer.getCountRound()));

        String intervalString;
        switch (mTimer.getDurationType()) {
            case 0:
                intervalString = getString(R.string.stop);
                break;
            case 1:
                intervalString = getString(R.string.prepare);
                break;
            case 2:
                intervalString = getString(R.string.rest);
                break;
            case 3:
                intervalString = getString(R.string.work);
                break;
            default:
                intervalString = getString(R.string.stop);
                break;
        }

        mTextStatus.setText(intervalString);
    }

    public void setTimer(Timer timer) {
        // Unhooks the old timer so it stops calling back into this fragment.
        if (mTimer != null)
            mTimer.setListener(null);

        mTimer = timer;
        mTimer.setListener(mTimerListener);
    }

    private final Timer.TimerListener mTimerListener = new Timer.TimerListener() {
        @Override
        public void onStart() {
            mRunning = true;
            // Delays the first tick to the next whole-second boundary of the timer value, which
            // counts up, so later ticks land on second changes; for example, 12,350 ms waits 650 ms.
            // An exact multiple of 1000 would give 0, so a full second is used instead. The abs
            // keeps the delay non-negative for negative values.
            long delayMillis = (DELAY_MILLIS - Math.abs(mTimer.getTimeMillis()) % DELAY_MILLIS) % DELAY_MILLIS;
            if (delayMillis == 0)
                delayMillis = DELAY_MILLIS;
            postDelayed(mUpdateTextRunnable, delayMillis);
        }

        @Override
        public void onPause() {
            mRunning = false;
            removeCallbacks(mUpdateTextRunnable);
        }

        @Override
        public void onReset() {
            // Unlike onStop, a reset also refreshes the background and labels.
            mRunning = false;
            removeCallbacks(mUpdateTextRunnable);
            updateText(mTimer.getTimeMillis());
            updateView();
        }

        @Override
        public void onStop() {
            mRunning = false;
            removeCallbacks(mUpdateTextRunnable);
            updateText(mTimer.getTimeMillis());
        }

        @Override
        public void onNextLevel() {
            // The switch sound plays only while the timer is started; the view is refreshed either
            // way.
            if (mTimer.isStarted()) {
                playSound(mTimerSwithSoundId);
            }
            updateView();
        }
    };

    protected void playSound(int idSound) {
        // Plays at full left and right volume, with no looping and at normal rate.
        if (mIsSound)
            mSoundPool.play(idSound, 1, 1, SOUND_PRIORITY, 0, 1);
    }
}
