package com.quadatix.bookplayer.player;

import java.nio.file.Path;

/**
 * Audio engine abstracted from the technology.
 *
 * TIME IS ALWAYS MILLISECONDS, whatever the engine.
 *
 * Position and duration are always INSIDE a file.
 */
public interface PlayerEngine {

    void setListener(EngineListener listener);

    /** Loads the file, seeks to positionMs and plays or stays paused. */
    void load(Path file, long positionMs, boolean autoPlay);

    void play();

    void pause();

    void seekTo(long positionMs);

    void setSpeed(double speed);

    void setVolume(double volume);

    long getPositionMs();

    long getDurationMs();

    void release();

    /**
     * Callbacks from the engine. onEnded means the natural end of the file; onError means the
     * engine stopped.
     */
    interface EngineListener {
        void onDuration(long durationMs);
        void onEnded();
        void onError(String message);
    }
}
