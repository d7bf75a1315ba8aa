/*
 * Plays a SoundData through an Android MediaPlayer, with up to four players kept in the static
 * sPlayers table, whose monitor the state-changing entry points hold. onScript attaches data and
 * prepares the player, onKey starts at a millisecond offset or seeks when already playing, onSize
 * sets attributes, and onDestroy stops and frees the slot. scheduleFrom seeks and posts a
 * CompletionThread on DojaSystem.handler for the next eligible cue or the sound's end;
 * onCompletion jumps to a cue of the same group, restarts up to the repeat count, or releases the
 * player.
 */
package unnamed;

import android.media.MediaPlayer;
import android.os.SystemClock;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SoundPlayer extends Component implements MediaPlayer.OnCompletionListener
{
    private static final int MAX_PLAYERS = 4;
    
    /**
     * Slot table shared by all players and the lock for their state changes; portless players stay
     * packed at the front in descending priority, ported ones sit at their own index.
     */
    static SoundPlayer[] sPlayers = new SoundPlayer[MAX_PLAYERS];
    
    /**
     * While false, onKey returns at once, so nothing new starts until resumeAll.
     */
    private static boolean sEnabled = true;
    
    // 直近に再生を始めたプレーヤーがポート指定のものならtrue
    private static boolean sPlaybackAllowed = false;
    
    private int port;
    
    /**
     * Created once by scheduleFrom and reused, so removeCallbacks can cancel the previously posted
     * run.
     */
    private CompletionThread progressTask = null;
    MediaPlayer mediaPlayer = null;
    private SoundData dataSource = null;
    private int duration;
    
    // 属性値 (1:優先度, 2:ステレオ, 4:音量, 6:リピート回数)
    private int[] attributes = new int[7];
    
    /**
     * The five cue arrays run parallel, one element per data entry, and are all null when the data
     * has no entries.
     */
    private int[] cuePoints;
    private int[] cueGroups;
    /**
     * True marks a cue scheduleFrom may stop at; onCompletion jumps only to cues where it is
     * false.
     */
    private boolean[] cueDone;
    private int[] cueLimits;
    /**
     * How many times onCompletion has jumped to each cue in the current pass; cleared when
     * playback restarts from the beginning.
     */
    private int[] cuePlayed;
    
    private boolean paused;
    
    private Callback listener = null;
    SoundPlayer self;
    
    /**
     * Index of the cue the pending task waits for, or -1 when it waits for the end of the sound.
     */
    private int currentCue = -1;
    private int loopCount = 0;
    boolean playing;
    
    protected SoundPlayer(int port)
    {
        synchronized(sPlayers)
        {
            if (0 <= port && port < MAX_PLAYERS)
            {
                this.port = port;
            }
            else
            {
                throw new IllegalArgumentException("Invalid port number");
            }
            
            initAttributes();
            
        }
    }
    
    protected SoundPlayer()
    {
        port = -1;
        initAttributes();
    }
    
    /**
     * 指定位置へシークし、次に到達するキュー位置(キューがなければ音の終端)で<br>
     * タスクが実行されるように予約する。
     */
    private void scheduleFrom(int offset)
    {
        int timerDelay = -1;
        // Offsets wrap by the duration, e.g. 3500 with a 3000 ms sound seeks to 500; a zero
        // duration seeks to 0 instead of dividing by zero.
        int seekPosition = (duration > 0 ? (offset % duration) : 0);
        mediaPlayer.seekTo(seekPosition);
        currentCue = -1;

        // キューの処理
        if (cuePoints != null)
        {
            // 最小のキューを見つけだす
            int minCueIndex = -1;
            // Example: eligible cues at 1000, 400 and 2000 with offset 500 pick 1000, since 400 is
            // not after the offset, giving a delay of 500.
            int minCuePoint = Integer.MAX_VALUE;
            for (int i = 0; i < cuePoints.length; i++)
            {
                // キューは→　<br>
                // 有効フラグが立ってる<br>
                // かつ<br>
                // 「再生回数が登録回数より小さくなければならない　もしくは　登録回数が0の場合<br>
                // かつ<br>
                // 現在の位置よりも大きく<br>
                // かつ<br>
                // 最小のキュー
            	boolean isEnableCue = cueDone[i];
            	// A limit of zero or less means unlimited; otherwise the cue counts only while
            	// cuePlayed is below it.
            	boolean isDoesntTakeALimit = cueLimits[i] <= 0;
            	boolean isNumberOfPlayBackLessThanWhatLimitedCue = cuePlayed[i] < cueLimits[i];
            	boolean isOffsetLessThanCuePoint = offset < cuePoints[i];
            	boolean isIminimalCuePoint =  cuePoints[i] < minCuePoint;
                if (isEnableCue && (isDoesntTakeALimit || isNumberOfPlayBackLessThanWhatLimitedCue) && isOffsetLessThanCuePoint && isIminimalCuePoint)
                {
                    minCueIndex = i;
                    minCuePoint = cuePoints[i];
                }
            }
            if (minCueIndex >= 0) {
                currentCue = minCueIndex;
                timerDelay = cuePoints[minCueIndex] - offset;
            }
        }

        // キューが存在しなかった場合(timerDelay < 0)
        if (timerDelay < 0)
        {
            // 音の終端で実行する
            timerDelay = duration - offset;
        }

        // タイマーを再びセットする
        if (progressTask == null)
        {
            progressTask = new CompletionThread(this);
        }
        // Cancelling first makes a reschedule replace the pending run instead of adding one; with
        // no cue, offset 500 and duration 3000 fire 2500 ms later.
        DojaSystem.handler.removeCallbacks(progressTask);
        DojaSystem.handler.postAtTime(progressTask,
            SystemClock.uptimeMillis() + timerDelay);
    }
    
    /**
     * すべてのプレーヤーを停止し、以降の再生を無効にする。
     */
    public static void pauseAll()
    {
        synchronized (sPlayers)
        {
            // Walking from the last slot stays correct while a released portless player shifts
            // later entries forward; onDestroy only stops players that are playing.
            for (int i = sPlayers.length - 1; i >= 0; i--)
            {
                if (sPlayers[i] != null)
                    sPlayers[i].onDestroy();
            }
            sEnabled = false;
        }
    }

    /**
     * 再生を再び有効にする。
     */
    public static void resumeAll()
    {
        synchronized (sPlayers)
        {
            sEnabled = true;
        }
    }
    
    private void initAttributes()
    {
        attributes[ 1 ] = 5;
        attributes[ 4 ] = 100;
        this.self = this;
    }
    
    /**
     * Each step below catches and prints its own exceptions, so later steps still run after an
     * earlier one fails.
     */
    private void prepareDataSource()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        FileInputStream fis = null;
        FileDescriptor fd = null;
        try
        {
			fis = new FileInputStream(dataSource.getTempFile());
			fd = fis.getFD();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		mediaPlayer = new MediaPlayer();
		
		try
		{
			mediaPlayer.setDataSource(fd);
			if (fis != null)
			{
				try
				{
					// The stream is closed once MediaPlayer has the descriptor, and only when
					// setDataSource did not throw.
					fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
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
		
		// Completion of the sound is delivered to onCompletion of this object.
		mediaPlayer.setOnCompletionListener(this);
		// The new MediaPlayer starts with its own volume, so the stored attributes[4] is applied
		// again.
		applyVolume();
        
		// Cue arrays are rebuilt when the data has entries and cleared when it has none.
		duration = mediaPlayer.getDuration();
        
        int numCues = dataSource.getEntryCount();
        if (numCues > 0) {
            cuePoints = new int[numCues];
            cueGroups = new int[numCues];
            cueDone = new boolean[numCues];
            cueLimits = new int[numCues];
            cuePlayed = new int[numCues];
        
            // copyEntries fills four arrays; cuePlayed keeps the zeros of a new array.
            dataSource.copyEntries(cuePoints, cueGroups, cueDone, cueLimits);
        } else {
            cuePoints = null;
            cueGroups = null;
            cueDone = null;
            cueLimits = null;
            cuePlayed = null;
        }
    }
    /**
     * Needs a non-null mediaPlayer; the listener is detached before release. Releasing portless B
     * from [A, B, C, D] leaves [A, C, D, null]; a ported player clears its own slot.
     */
    private void releasePlayer() 
    {
    	int playerIndex = -1;
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.release();
        mediaPlayer = null;
        playing = false;
        
        if (port < 0)
        {
        	for (int i = 0; i < sPlayers.length; i++)
        	{
        		if (sPlayers[i] == this)
        		{
        			playerIndex = i;
        			break;
        		}
        	}
            
            if(playerIndex >= 0){
            	if (playerIndex < sPlayers.length-1)
            	{
            		//後ろを詰めて
            		System.arraycopy(sPlayers, playerIndex + 1, sPlayers, playerIndex, sPlayers.length-1-playerIndex);
            	}
            	//最後を空に
            	sPlayers[sPlayers.length-1]=null;
            }
        }
        else
        {
            sPlayers[port] = null;
        }
        
        //スケジューラから排除する
		DojaSystem.handler.removeCallbacks(progressTask);
    }

	private void applyVolume()
	{
        if (mediaPlayer != null)
        {
        	// Volume 0 to 100 maps to 0.0 to 1.0 on both channels, e.g. 40 gives 0.4.
        	float leftVolume = attributes[4] / 100f;
        	float rightVolume = attributes[4] / 100f;
        	
        	mediaPlayer .setVolume(leftVolume, rightVolume);
        }
	}

	private void checkDataSource()
	{
		if (dataSource == null)
        {
        }
		// Unprepared data throws StatusException(1), which also stops onKey, onDestroy and
		// getFlags.
		if (!dataSource.isPrepared())
        {
            throw new StatusException(1);
        }
	}
	
	// ---- implements Component ----
	
	public @Override void onCreate()
	{
		onKey(0);
	}
    
	/**
	 * key is the millisecond offset to start or seek to; when already playing, the listener gets
	 * events 2 then 1 and only the position moves.
	 */
	public @Override void onKey(int key)
	{
        synchronized (sPlayers)
        {
            if (!sEnabled)
            {
                return;
            }
            checkDataSource();
            
            if (playing)
            {
                if (listener != null)
                {
                    listener.onEvent(this, 2, 0);
                    listener.onEvent(this, 1, 0);
                }
                // 再生中の音を指定位置へ移す
                scheduleFrom(key);
                
            }
            else
            {
                // ポート指定の有無が前回と異なる場合は全プレーヤーを停止する
                if ((port == -1 && sPlaybackAllowed) ||
                        (port >= 0 && !sPlaybackAllowed)) {
                    // A change between ported and portless playback since the last start stops
                    // every player, from the back as in pauseAll.
                    for (int i = sPlayers.length - 1; i >= 0; i--) {
                        if(sPlayers[i] != null)
                        	sPlayers[i].onDestroy();
                    }
                }

                // ポート指定で再生するときにtrueにする
                sPlaybackAllowed = port >= 0;
                
                /* 優先度に応じて登録位置を決める */
                if (port < 0)
                {
                	boolean isRequestOnFront = false;
                	for (int i = 0; i < sPlayers.length; i++)
                	{
                		if (sPlayers[i] == null)
                    	{
                    		//空きに登録する
                    		sPlayers[i] = this;
                    		isRequestOnFront = true;
                    		break;
                    	}
                    	// Example: priorities [8, 5, 3, empty] and a new priority 5 stop at index
                    	// 1, giving [8, new, 5, 3]; equal priority goes ahead, and if four
                    	// occupied slots all outrank it nothing starts.
                    	if (this.attributes[ 1 ] >= sPlayers[i].attributes[ 1 ])
                    	{
                    		//後ろへずらして挿入する
                    		if (sPlayers[ sPlayers.length - 1 ] != null)
                        	{
                        		// The last entry is stopped first because the shift overwrites it.
                        		sPlayers[ sPlayers.length - 1 ].onDestroy();
                        	}
                    		System.arraycopy(sPlayers, i, sPlayers, i+1, sPlayers.length- 1-i);
                    		sPlayers[i] = this;
                    		isRequestOnFront = true;
                    		break;
                    	}
                	}
                	if(!isRequestOnFront){
                		//何もしないで終了させる
                		return;
                	}
                }
                else
                {
                	// A fixed slot is taken when empty or when the occupant's priority is not
                	// higher, stopping the occupant; otherwise nothing starts.
                	if (sPlayers[port] == null || this.attributes[ 1 ] >= sPlayers[port].attributes[ 1 ])
                	{
                		if (sPlayers[port] != null)
                        {
                            sPlayers[port].onDestroy();
                        }
                		sPlayers[port] = this;
                	}
                	else
                	{
                		//何もしないで終了させる
                		return;
                	}
                }
                
                // 音を鳴らすためにsetupする
                if (mediaPlayer == null)
                {
                    // releasePlayer nulls mediaPlayer, so a player that stopped or finished
                    // prepares again here; after onScript the prepared player is reused.
                    prepareDataSource();
                }
                scheduleFrom(key);
                mediaPlayer.start();

                playing = true;
                paused = false;
                loopCount = 0;
                if (listener != null)
                {
                    listener.onEvent(this, 1, 0);
                }
            }
        }
	}
    
	/**
	 * Ids other than 1, 2, 4 and 6 are ignored; out-of-range values throw
	 * IllegalArgumentException.
	 */
	public @Override void onSize(int attribute, int value)
	{
        synchronized (sPlayers)
        {
            switch (attribute)
            {
            case 1: // 優先度
                if (1 > value || value > 10)
                {
                    throw new IllegalArgumentException("Invalid attribute value");
                }
                // 優先順位はどんなときでも変更可
                attributes[1] = value;
                break;
                
            case 2: // ステレオ
                if (value != 0 && value != 1)
                {
                    throw new IllegalArgumentException("Invalid attribute value");
                }
                attributes[2] = value;
                break;
                
            case 4: // 音量
                if (value < 0 || value > 100)
                {
                    throw new IllegalArgumentException("Invalid attribute value");
                }
                attributes[4] = value;
                applyVolume();
                break;
                
            case 6: // リピート回数
                // The repeat count changes only while stopped; a change during playback is dropped
                // without an error.
                if (!playing) 
                {
                    // -1 means endless repeats, since onCompletion stops only when the count is 0
                    // or more; the default 0 plays once and 2 plays three times.
                    if (value < -1)
                    {
                        throw new IllegalArgumentException("Invalid attribute value");
                    }
                    attributes[6] = value;
                }
                break;
                
            default:
                break;
            }
        }
	}
    
	/**
	 * Checks run in order: playing, null, type, prepared; the player is then rebuilt at once for
	 * the new data.
	 */
	public @Override void onScript(Script2 script)
	{
        synchronized (sPlayers)
        {
            if (playing)
            {
                throw new StatusException(1);
            }

            if (script == null)
            {
                throw new NullPointerException();
            }

            if (!(script instanceof SoundData))
            {
                throw new StatusException(4);
            }

            if (!((SoundData)script).isPrepared())
            {
                throw new StatusException(1);
            }

            dataSource = (SoundData)script;
            prepareDataSource();
        }
	}
    
	public @Override void onDestroy()
	{
        synchronized (sPlayers)
        {
            
            // Runs before the playing check, so unprepared data throws even when nothing plays.
            checkDataSource();
            
            if (playing)
            {
                mediaPlayer.stop();
                releasePlayer();
                if (listener != null)
                {
                    listener.onEvent(this, 2, 0);
                }
            }
        }
    }
    
    // ---- extended ----
    
	public @Override int getFlags()
	{
        synchronized (sPlayers)
        {
            checkDataSource();

            int res = 0;
            
            if (playing)
            {
                // Position in milliseconds while playing; 0 when stopped.
                res = mediaPlayer.getCurrentPosition();
            }
            
            return res;
        }
	}

    @Override
    public Node getParent()
    {
        return dataSource;
    }
	
	@Override
	public void onCompletion(MediaPlayer player)
	{
        synchronized (sPlayers) 
        {
	        if (this.playing)
	        {
	            // 次に再生する位置を見つける
	            int nextOffset = -1;
	            if (currentCue >= 0)
	            {
	            	// Picks the first cue in array order sharing currentCue's group, with cueDone
	            	// false and under its limit; a group-mate at 800 with limit 2 is jumped to
	            	// twice, then skipped.
	            	for (int i = 0; i < cuePoints.length; i++)
	                {
	                	//条件：同じグループ, 有効フラグなし, 再生回数が上限未満(上限0以下は無制限)
	                    if (cueGroups[i] == cueGroups[currentCue] && !cueDone[i]
	                        && (cueLimits[i] <= 0 || cuePlayed[i] < cueLimits[i]))
	                    {
	                        nextOffset = cuePoints[i];
	                        cuePlayed[i]++;
	                        break;
	                    }
	                }
	                if (nextOffset >= 0)
	                {
	                    scheduleFrom( nextOffset);
	                    mediaPlayer.start();
	                    // Returning here skips the repeat count, so cue jumps never use up
	                    // repeats.
	                    return;
	                }
	            }
	            
	            // 繰り返し回数を超えていた場合
	            if (attributes[ 6 ] >= 0 
	            		&& loopCount >= attributes[6])
	            {
	                // 再生終了時のコールバックを送る
	                releasePlayer();
	                if (listener != null)
	                {
	                    listener.onEvent(this, 3, 0);
	                }
	            } 
	            else
	            {
	                // 先頭からもう一度再生する
	                currentCue = -1;
	                // Cue limits count per pass, so each restart clears the play counts.
	                if (cuePlayed != null) {
	                    for (int i = 0; i < cuePlayed.length; i++) {
	                        cuePlayed[i] = 0;
	                    }
	                }
	                scheduleFrom(0);
	                mediaPlayer.start();
	                
	                // Trace for repeat 2: completions see loopCount 0 and 1 and restart, the third
	                // sees 2 and ends.
	                loopCount++;
	                if (listener != null)
	                {
	                    listener.onEvent(this, 7, loopCount);
	                }
	            }
	        }
        }
    }
}
