/*
 * Plays one sound through an Android MediaPlayer and shares up to four playing sounds through the
 * static players array, which every public entry point also locks on. onScript loads a
 * TempFileSound and prepares the player. onKey claims a slot by fixed port or by priority,
 * evicting other presenters through onDestroy, and then starts or re-seeks. onSize sets
 * attributes. End of playback arrives both from MediaPlayer's callback and from a
 * CompletionThread2 task posted on DojaSystem.handler for the expected end time. Both paths reach
 * onCompletion, which loops sounds longer than 10 seconds and otherwise frees the slot.
 */
package unnamed;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioPresenter
    extends Component implements MediaPlayer.OnCompletionListener
{

    /**
     * Receives onEvent(this, code, 0). Code 1 follows a start, 2 follows a stop or precedes a
     * restart, and 3 follows the release of a sound that finished without looping.
     */
    Callback listener = null;

    // 最後に再生したのがfixedPortか非fixedPortかを示す。
    private static boolean usesFixedPort;

    // ポート番号
    private int port;
    /**
     * Static, so it gates every instance; onKey returns at once while it is false.
     */
    private static boolean active = true;

    /**
     * State values are exclusive and state holds one at a time. getState keeps only
     * playingFlag|pausedFlag (0x08|0x10 = 0x18), so it returns 0 in every other state.
     */
    private final int idleFlag = 0x0001;
    private final int loadedFlag = 0x0002;
    private final int preparedFlag = 0x0004;
    private final int playingFlag = 0x0008;
    private final int pausedFlag = 0x0010;
    private final int stoppedFlag = 0x0020;

    private int state = idleFlag;

    /**
     * Duration in milliseconds, read after prepare; seekAndSchedule uses it to time the completion
     * task, and onCompletion uses it to decide whether to loop.
     */
    private int totalTime;

    // 音声再生完了を処理するタスク
    private CompletionThread2 completionTask = null;

    /** ******** 属性変数群 ************ */
    private static final int PRIORITY = 1;
    private static final int REPEATS = 2;
    private static final int VOLUME = 4;
    private static final int XJAM = 6;

    /**
     * Indexed by the PRIORITY, REPEATS, VOLUME and XJAM constants; initAttributes sets priority 5
     * and volume 100, and the others start at 0.
     */
    private int[] attributes = new int[7];

    /**
     * Overwritten by initAttributes in every constructor, so it holds the most recently created
     * presenter.
     */
    public static AudioPresenter instance;

    /** ******* 制御データ **************** */
    private TempFileSound sound = null;
    /**
     * Package-visible so CompletionThread2 can hand it to onCompletion; null before the first
     * prepare and after releasePlayer.
     */
    MediaPlayer mediaPlayer = null;

    // 再生中のプレゼンタ。排他制御のロックとしても使用する。
    static AudioPresenter[] players = new AudioPresenter[4];

    /**
     * Fixed-port presenter: port must be 0 to 3 and becomes its own index in players; anything
     * else throws IllegalArgumentException.
     */
    public AudioPresenter(int port)
    {
        super();

        synchronized (AudioPresenter.players)
        {
            if (port < 0 || 4 <= port)
            {
                throw new IllegalArgumentException("Invalid port number");
            }

            this.port = port;
            initAttributes();
        }

    }

    /**
     * Unnamed presenter (port -1): when played it is placed in players by priority instead of at a
     * fixed index.
     */
    public AudioPresenter()
    {
        logDebug("PortSiteisinai");
        this.port = -1; // ノーポート
        initAttributes();
    }

    private void initAttributes()
    {
        attributes[PRIORITY] = 5;
        attributes[VOLUME] = 100;
        instance = this;
    }

    /**
     * Throws NullPointerException until onScript has set a sound.
     */
    public String getSoundName()
    {
        return sound.soundName;
    }

    public int getState()
    {
        // 再生中・一時停止中のビットのみ
        return state & 0x18;
    }

    /**
     * Replaces any existing player with a new one, prepared synchronously from the temp file of
     * sound. Exceptions at each step are printed and skipped, so the later steps still run. When
     * all steps succeed, state ends at preparedFlag with the callbacks, volume and totalTime set.
     */
    private void prepareSoundPlayer2()
    {
        logDebug("prepareSoundPlayer()");

        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        FileInputStream fis = null;
        FileDescriptor fd = null;

        try
        {

            fis = new FileInputStream(sound.getFile());
            fd = fis.getFD();
        }
        catch (FileNotFoundException fne)
        {
            logError("FileNotFoundError");
            fne.printStackTrace();
        }
        catch (IOException ioe)
        {
            logError("IOError");
            ioe.printStackTrace();
        }

        mediaPlayer = new MediaPlayer();
        try
        {

            mediaPlayer.setDataSource(fd);
            // The descriptor is only needed until setDataSource returns, so the stream is closed
            // right after it.
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (IllegalArgumentException e1)
        {
            e1.printStackTrace();
        }
        catch (IllegalStateException e1)
        {
            e1.printStackTrace();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        try
        {
            mediaPlayer.prepare();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Completion goes to onCompletion; errors go to PresenterErrorListener, which only logs
        // them.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(new PresenterErrorListener(this));

        applyVolume();
        totalTime = mediaPlayer.getDuration();
        logDebug("totalTime:" + totalTime);
        state = preparedFlag; // prepare完了フラグを立てる
    }

    private void logError(String msg)
    {

        Log.e("AndroidAudioPresenter2", "AndroidAudiPresenter2:" + msg);
    }

    private void logDebug(String msg)
    {

        Log.d("AndroidAudioPresenter2", "AndroidAudiPresenter2:" + msg);
    }

    /**
     * Seeks to location (ms) and reposts the single completionTask for the remaining time,
     * removing any earlier posting so only one is pending. Example: totalTime 8000 and location
     * 3000 make it run 5000 ms from now.
     */
    private void seekAndSchedule(int location)
    {
        mediaPlayer.seekTo(location);
        if (completionTask == null)
        {
            completionTask = new CompletionThread2(this);
        }
        DojaSystem.handler.removeCallbacks(completionTask);
        // 再生完了タスクをキューに登録
        DojaSystem.handler.postAtTime(completionTask, SystemClock.uptimeMillis() + totalTime - location);
    }

    /**
     * Every shown caller holds the players lock. An unnamed presenter is removed by shifting later
     * slots left, so occupied slots stay at the front: [A, this, C, D] becomes [A, C, D, null]. If
     * it is not found, the array is unchanged.
     */
    private void releasePlayer()
    {
        // Cleared before release so no completion callback reaches this presenter after its player
        // is gone.
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.release();
        mediaPlayer = null;
        state = idleFlag;
        if (port < 0)
        {
            // 無名ポートの場合
            int i;
            for (i = 0; i < players.length; i++)
            {
                if (players[i] == this)
                {
                    break;
                }
            }

            if (i < players.length)
            {
                if (i < players.length - 1)
                {
                    System.arraycopy(players, i + 1, players, i, players.length - 1 - i);
                }
                players[players.length - 1] = null;
            }
        }
        else
        {
            players[port] = null;
        }

        // Removes the pending end-of-playback task so it cannot fire for the released player.
        DojaSystem.handler.removeCallbacks(completionTask);
    }

    @Override
    public void onCreate()
    {
        // Starts playback from position 0.
        onKey(0);
    }

    /**
     * Plays from location in milliseconds. While playing or paused, it reports events 2 and 1,
     * re-seeks and reschedules, and keeps its slot. In any other state it claims a slot, prepares
     * a player if none exists, seeks, starts, sets playingFlag and reports event 1. If no slot can
     * be claimed, it returns without playing.
     */
    @Override
    public void onKey(int location)
    {
        synchronized (players)
        {
            if (!active)
            {
                return;
            }
            logDebug("Play!!");
            switch (state)
            {
            case pausedFlag:
            case playingFlag:
                if (listener != null)
                {
                    listener.onEvent(this, 2, 0);
                    listener.onEvent(this, 1, 0);
                }
                seekAndSchedule(location);
                logDebug("Started totalTime:" + totalTime + "  ,soundName:" + sound.soundName);
                break;

            default:

                // Keeps fixed-port and unnamed presenters from sharing players: when this kind
                // differs from the kind played last, every registered presenter is stopped. The
                // loop runs downward because stopping an unnamed presenter shifts later slots
                // left.
                if (port == -1 && usesFixedPort || port >= 0 && !usesFixedPort)
                {
                    for (int i = players.length - 1; i >= 0; i--)
                    {
                        if (players[i] != null)
                        {
                            players[i].onDestroy();
                        }
                    }
                }

                usesFixedPort = port >= 0;
                if (port < 0)
                {
                    // 無名ポート

                    boolean registered = false;

                    // Scans in slot order and skips occupants with a higher priority value. It
                    // takes the first empty slot, or inserts before the first occupant whose value
                    // is equal or lower, evicting the last slot. Example: priorities [7,5,3,2] and
                    // this at 5 give [7,this,5,3], and the presenter at 2 is stopped. If all four
                    // slots hold higher values, nothing plays.
                    for (int i = 0; i < players.length; i++)
                    {
                        if (players[i] == null)
                        {
                            players[i] = this;
                            registered = true;
                            break;
                        }

                        if (attributes[PRIORITY] < players[i].attributes[PRIORITY])
                        {
                            continue;
                        }

                        logDebug("I:" + i + ",this.attribute[PRIORITY]:" + attributes[PRIORITY] + ",audioPresenter[i].attribute[PRIORITY]:"
                            + players[i].attributes[PRIORITY] + "getSoundNames[i]:" + players[i].getSoundName());

                        // 到達時の段階で、audioPresenter配列の最後尾は無条件につぶれる
                        if (players[players.length - 1] != null)
                        {
                            // Stopped before the shift; otherwise arraycopy would overwrite its
                            // slot and drop it while it still played.
                            players[players.length - 1].onDestroy();
                        }

                        System.arraycopy(players, i, players, i + 1, players.length - 1 - i);

                        players[i] = this;
                        registered = true;
                        break;
                    }

                    if (!registered)
                    {
                        break;
                    }
                }
                else
                {
                    // A fixed port is taken unless its occupant has a higher priority value; on a
                    // tie the occupant is stopped and replaced.
                    if (players[port] != null && this.attributes[PRIORITY] < players[port].attributes[PRIORITY])
                    {
                        break;
                    }

                    if (players[port] != null)
                    {
                        players[port].onDestroy();
                    }

                    players[port] = this;
                }
                // Null after releasePlayer, so replaying after a stop or completion re-prepares
                // from the sound already set. onScript must have set one.
                if (mediaPlayer == null)
                {
                    prepareSoundPlayer2();
                }
                seekAndSchedule(location);
                mediaPlayer.start();
                state = playingFlag;
                if (listener != null)
                {
                    listener.onEvent(this, 1, 0);
                }
            }
        }
    }

    /**
     * Attribute setter keyed by the constants. REPEATS accepts 0 or 1, VOLUME 0 to 100 (applied at
     * once), PRIORITY 1 to 10, and XJAM -1 or more; invalid values throw IllegalArgumentException.
     * XJAM is ignored entirely while playing or paused, and unknown keys are ignored.
     */
    @Override
    public void onSize(int i, int l)
    {
        synchronized (players)
        {
            switch (i)
            {
            case REPEATS:
                if (l != 0 && l != 1)
                {
                    throw new IllegalArgumentException("Invalid attribute value");
                }
                attributes[REPEATS] = l;
                break;

            case VOLUME:
                if (l < 0 || l > 100)
                {
                    throw new IllegalArgumentException("Invalid attribute value");
                }

                attributes[VOLUME] = l;

                applyVolume();
                break;

            case XJAM:
                if (getState() != 0)
                {
                    break;
                }

                if (l < -1)
                {
                    throw new IllegalArgumentException("Invalid attribute value");
                }

                attributes[XJAM] = l;
                break;

            case PRIORITY:
                if (1 > l || l > 10)
                {
                    throw new IllegalArgumentException("Invalid attribute value");
                }
                attributes[PRIORITY] = l;
                break;
            }

        }
    }

    /**
     * Maps volume 0 to 100 onto a 0.0 to 1.0 gain for both channels (for example 40 gives 0.4).
     * Without a player, the value takes effect at the next prepare.
     */
    private void applyVolume()
    {

        if (mediaPlayer != null)
        {
            float volumeRate = attributes[VOLUME] / 100f;
            mediaPlayer.setVolume(volumeRate, volumeRate);
        }
    }

    /**
     * Sets s as this presenter's sound. It is refused while playing or paused, and s must be a
     * loaded TempFileSound. Every failure, including these checks, is caught and logged, so the
     * caller sees no exception and the earlier sound stays.
     */
    @Override
    public void onScript(Script2 s)
    {// setSoundと等しい。

        synchronized (players)
        {

            logDebug("setSound");
            try
            {
                // getState yields 0, 8 or 16, so a value above idleFlag means playing or paused.
                if (getState() > idleFlag)
                {
                    throw new StatusException(1);
                }

                if (s == null)
                {
                    throw new NullPointerException();
                }

                if (!(s instanceof TempFileSound))
                {
                    throw new StatusException(4);
                }

                if (!((TempFileSound) s).isLoaded())
                {
                    throw new StatusException(1);
                }
                this.sound = (TempFileSound) s;

                // idleからloadedに移ったら
                state = loadedFlag;

                prepareSoundPlayer2();

            }
            catch (Exception e)
            {
                logError("setSound Error:" + e.getMessage());
            }
        }

    }

    /**
     * Acts only while playing or paused: it stops, frees the slot and the player, then reports
     * event 2. In any other state it does nothing.
     */
    @Override
    public void onDestroy()
    {
        synchronized (players)
        {
            if (getState() != 0)
            {
                mediaPlayer.stop();

                // Short-lived: releasePlayer resets state to idleFlag.
                state = stoppedFlag;
                releasePlayer();

                if (listener != null)
                {
                    listener.onEvent(this, 2, 0);
                }
            }
        }
    }

    /**
     * Current playback position in milliseconds while playing or paused, otherwise 0.
     */
    @Override
    public int getFlags()
    {
        synchronized (players)
        {
            return (getState() > idleFlag) ? mediaPlayer.getCurrentPosition() : 0;
        }
    }

    /**
     * Reached from MediaPlayer and from CompletionThread2. Once a non-looping sound has been
     * released, the state check turns a second call into a no-op. Sounds longer than 10000 ms
     * restart from 0 and reschedule; shorter ones free their slot and report event 3.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        synchronized (players)
        {
            if (getState() != 0)
            {
                // 10秒を超える曲は先頭からループ再生する
                if (totalTime > 10000)
                {
                    seekAndSchedule(0);
                    mediaPlayer.start();
                }
                else
                {
                    releasePlayer();

                    // 再生完了をリスナーに通知
                    if (listener != null) listener.onEvent(this, 3, 0);
                }
            }
        }
    }
}
