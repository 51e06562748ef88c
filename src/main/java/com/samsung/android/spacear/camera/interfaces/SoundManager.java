/*
 * Plays and stops sounds by SoundId, with a sample rate given at play time. It also manages audio
 * focus and reports music and audio-recording activity.
 */
package com.samsung.android.spacear.camera.interfaces;

public interface SoundManager {
    void playSound(SoundId soundId, int sampleRate);

    void stopSound(SoundId soundId);

    boolean isMusicActive();

    boolean isAudioRecordingActive();

    void requestAudioFocus();

    void abandonAudioFocus();

    enum SoundId {SINGLE_SHUTTER, RECORDING_START, RECORDING_STOP, SCENE_EDIT_DONE, SCENE_OBJ_PICKING, SCENE_TEXT_EXTRUSION_CHANGE}
}
