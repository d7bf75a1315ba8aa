/*
 * Plays sound effects through a fixed pool of channels, each tracked by parallel arrays indexed by
 * channel number. The add and play methods pick a slot whose playing flag is false and call
 * startSound, which resets its counters; setRepeat or setDuration may then change when the channel
 * stops. update, run once per frame, advances each playing slot and restarts or stops it when a
 * pass ends. Sounds this class loads itself are marked for auto-release, so stop and dispose free
 * them.
 */
package unnamed;

import java.io.IOException;

public class SePlayer implements SceneEffect {
    public static SePlayer instance;
    /**
     * This zero-channel player is what dispose installs as instance; building it also assigns
     * instance, which a later constructor call overwrites.
     */
    static SePlayer emptyInstance = new SePlayer(0);

    public SePlayer() {
        this(10);
    }

    SePlayer(int maxSounds) {
        instance = this;
        playing = new boolean[maxSounds];
        sounds = new Script2[maxSounds];
        channels = new Component[maxSounds];
        elapsed = new int[maxSounds];
        autoRelease = new boolean[maxSounds];
        durationLeft = new int[maxSounds];
        repeatCount = new int[maxSounds];
        for (int i = 0; i < maxSounds; i++) {
            channels[i] = Component.getEmpty();
            channels[i].onSize(1, 5);
        }
        capacity = maxSounds;
    }

    /**
     * Copied from the global switch at construction, so later changes to SeResourceList.enabled do
     * not reach an existing player; update clears this copy after an error.
     */
    public boolean enabled = SeResourceList.enabled;
    public int volume = 100;  // SE volume (0-100)
    boolean[] playing;
    Script2[] sounds;
    Component[] channels;
    int[] elapsed;
    boolean[] autoRelease;
    int[] durationLeft;
    int[] repeatCount;
    int capacity;

    // SEをロードして再生する。
    public int loadAndPlay(FileSystem scripts, String fileName) throws IOException {
        byte[] soundData = CharsetConfig.readBytes(scripts, fileName);
        // On iOS the bytes just read are not used, and the clip is opened by file name instead.
        return (Game2.isIOS) ? addSoundNamed(soundData, fileName) : addSoundData(soundData);
    }

    // SE resource identifier から再生。
    public int playByName(String soundName) {
        if (SeResourceList.INSTANCE == null) {
            return -1;
        } else {
            Script2 sound = SeResourceList.INSTANCE.getSound(soundName);
            return addSound(sound);
        }
    }

    // 空いているバッファでSEを再生する。
    public int addSound(Script2 sound) {
        int soundIndex = Base64Codec.indexOfBoolean(playing, 0, capacity, false);

        // A negative index means every channel is busy and is returned unchanged; a non-negative
        // index is returned even when startSound skips a null sound or a disabled player.
        if (soundIndex >= 0) {
            startSound(sound, soundIndex);
        }

        return soundIndex;
    }

    // バイト列からSEを再生する。
    public int addSoundData(byte[] audioData) {
        int soundIndex = Base64Codec.indexOfBoolean(playing, 0, capacity, false);

        if (enabled && soundIndex >= 0) {
            Script2 sound = ScriptLoader.loadScriptBytes(audioData);
            try {
                sound.open(null, true);
            } catch (ErrorCodeException e) {
                // 読み込みエラーは無視する
            }
            startSound(sound, soundIndex);
            // Set after startSound, which clears the flag, so stop will destroy the channel and
            // release this clip.
            autoRelease[soundIndex] = true;
        }

        return soundIndex;
    }

    // iOS用SE
    public int addSoundNamed(byte[] audioData, String audioFilename) {
        int soundIndex = Base64Codec.indexOfBoolean(playing, 0, capacity, false);

        if (enabled && soundIndex >= 0) {
            Script2 sound = ScriptLoader.loadScript("resource:///se/def/" + Base64Codec.replaceFirst(audioFilename, ".mld", ".aac"));
            try {
                sound.open(null, true);
            } catch (ErrorCodeException e) {
                // 読み込みエラーは無視する
            }
            startSound(sound, soundIndex);
            autoRelease[soundIndex] = true;
        }

        return soundIndex;
    }

    // SEチャンネルを停止。
    public void stop(int channel) {
        if (playing[channel]) {
            playing[channel] = false;
            // Sounds handed in through addSound are only marked idle here; they are neither
            // stopped nor released, so shared clips stay loaded.
            if (autoRelease[channel]) {
                try {
                    channels[channel].onDestroy();
                } catch (Exception e) {
                }
                sounds[channel].stop();
                sounds[channel].release();
            }
        }
    }

    // 繰り返し回数を設定。
    public void setRepeat(int channel, int repeatCountValue) {
        // Unlimited duration with a pass count; startSound resets both values, so this must be
        // called after the channel starts.
        durationLeft[channel] = Integer.MAX_VALUE;
        repeatCount[channel] = repeatCountValue;
    }

    @Override
    public void update(GameEngine screen) {
        SeResourceList seList = SeResourceList.INSTANCE;
        if (enabled) {
            try {
                for (int i = 0; i < capacity; i++) {
                    if (playing[i]) {
                        Script2 sound = sounds[i];
                        RuntimeStats.sendMessage(sound, channels[i], elapsed[i], volume);
                        elapsed[i] += Game2.frameInterval;
                        durationLeft[i] -= Game2.frameInterval;
                        // A pass ends once elapsed exceeds the channel's getFlags() value by more
                        // than 300. With the default repeatCount of 1 the count drops to 0 and the
                        // channel stops; after setRepeat(ch, 3) it restarts twice.
                        if (elapsed[i] - channels[i].getFlags() > 300) {
                            repeatCount[i]--;
                            if (repeatCount[i] > 0 && durationLeft[i] > 0) {
                                RuntimeStats.sendMessage(sound, channels[i], 0, volume);
                                // The restart message above already sent position 0, so the next
                                // update continues from one frame in.
                                elapsed[i] = Game2.frameInterval;
                            } else {
                                stop(i);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure turns effects off for this player for good; nothing here sets
                // enabled back to true.
                enabled = false;
                Game2.logDebugException(Messages.lookup(29), e);
            }
        }
    }

    void startSound(Script2 sound, int channel) {
        if (enabled && sound != null && channel >= 0) {
            playing[channel] = true;
            sounds[channel] = sound;
            elapsed[channel] = 0;
            autoRelease[channel] = false;
            durationLeft[channel] = Integer.MAX_VALUE;
            repeatCount[channel] = 1;
        }
    }

    // 再生時間を設定。
    public void setDuration(int channel, int durationValue) {
        // durationLeft counts down by frame time but is checked only when a pass ends, so the pass
        // running when it reaches zero still finishes; until then, repeats are effectively
        // unlimited.
        durationLeft[channel] = durationValue;
        repeatCount[channel] = Integer.MAX_VALUE;
    }

    @Override
    public void dispose() {
        for (int i = 0; i < capacity; i++) {
            // Only auto-released clips are stopped here; other channels keep their playing flag.
            if (playing[i] && autoRelease[i]) stop(i);
        }
        instance = emptyInstance;
    }

    @Override
    public String toString() {
        return "Se";
    }
}
