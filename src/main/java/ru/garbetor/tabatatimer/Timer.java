package ru.garbetor.tabatatimer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * The interval engine of a workout: prepare, then work and rest for each round, then stop.
 * It switches intervals itself on the main looper and tells its listener of each change.
 */
public class Timer {

    // interval types: 0 - stop, 1 - prepare, 2 - rest, 3 - work
    private static final int[] INTERVAL_COLORS = {0xFFB0BEC5, 0xFFFFE082, 0xFFA5D6A7, 0xFFEF9A9A};

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Interval lengths in ms, indexed by type.
    private final long[] mDurations = new long[4];
    private TimerListener mListener;
    private int mCountRound;
    private int mCountRoundL;
    private int mType;
    // Time elapsed in the current interval while not running.
    private long mElapsed;
    // Uptime at which the current interval began, while running.
    private long mIntervalStart;
    private boolean mRunning;
    private boolean mPause;
    private boolean mStarted;

    private final Runnable mNextLevelRunnable = new Runnable() {
        @Override
        public void run() {
            mIntervalStart += getDurationIntervalMilSec();
            if (mType == 3) {
                mCountRoundL--;
                mType = mCountRoundL > 0 ? 2 : 0;
            } else {
                mType = 3;
            }
            if (mListener != null)
                mListener.onNextLevel();
            if (mType != 0) {
                mHandler.postAtTime(this, mIntervalStart + getDurationIntervalMilSec());
                return;
            }
            mRunning = false;
            mStarted = false;
            mElapsed = 0;
            if (mListener != null)
                mListener.onStop();
        }
    };

    public interface TimerListener {
        void onStart();

        void onPause();

        void onReset();

        void onStop();

        void onNextLevel();
    }

    public void setListener(TimerListener listener) {
        mListener = listener;
    }

    /**
     * Sets up a workout and enters prepare; the durations are in seconds.
     */
    public void initialize(int rounds, long rest, long work, long prepare) {
        mCountRound = rounds;
        mCountRoundL = rounds;
        mDurations[1] = prepare * 1000;
        mDurations[2] = rest * 1000;
        mDurations[3] = work * 1000;
        mType = 1;
        mElapsed = 0;
        if (mListener != null)
            mListener.onNextLevel();
    }

    public void start() {
        mRunning = true;
        mPause = false;
        mStarted = true;
        mIntervalStart = SystemClock.uptimeMillis() - mElapsed;
        mHandler.postAtTime(mNextLevelRunnable, mIntervalStart + getDurationIntervalMilSec());
        if (mListener != null)
            mListener.onStart();
    }

    public void pause() {
        if (!mRunning)
            return;
        mElapsed = getTimeMillis();
        mRunning = false;
        mPause = true;
        mHandler.removeCallbacks(mNextLevelRunnable);
        if (mListener != null)
            mListener.onPause();
    }

    public void reset() {
        mHandler.removeCallbacks(mNextLevelRunnable);
        mType = 0;
        mElapsed = 0;
        mCountRoundL = mCountRound;
        mRunning = false;
        mPause = false;
        mStarted = false;
        if (mListener != null)
            mListener.onReset();
    }

    /**
     * Time elapsed in the current interval, counting up from 0 to its length.
     */
    public long getTimeMillis() {
        return mRunning ? SystemClock.uptimeMillis() - mIntervalStart : mElapsed;
    }

    public long getDurationIntervalMilSec() {
        return mDurations[mType];
    }

    public int getDurationType() {
        return mType;
    }

    public int getDurationIntervalColor() {
        return INTERVAL_COLORS[mType];
    }

    public int getCountRoundL() {
        return mCountRoundL;
    }

    public int getCountRound() {
        return mCountRound;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public boolean isPause() {
        return mPause;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public boolean isIntervals() {
        return mType != 0;
    }
}
