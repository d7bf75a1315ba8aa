/*
 * Advances an Actor's animation time each tick from a table of entries, each an id with an
 * optional loop range in time units. The table comes from a file, from the player's animation
 * names, or as ten plain entries. update first pushes frameTime to the sprite. It then bounces or
 * wraps the time inside the current loop range, runs it up to the animation length, or switches to
 * the queued next entry through resetTo. The play, pause, finish and setNext methods prepare the
 * state that update reads.
 */
package unnamed;

public class AnimationController 
{
	public int frameTime;
	public boolean loop;
	public boolean queued;
	/**
	 * Parallel tables indexed by entry: animIds holds each entry's id, and startFrames and
	 * endFrames hold its loop range, with -1 in both meaning no loop range.
	 */
	private int[] animIds;
	private int[] startFrames;
	private int[] endFrames;
	private int current;
	private boolean paused;
	private boolean reverse;
	public Actor sprite;
	public boolean playing;
	/**
	 * Table index that update switches to when a queued change is taken; it starts at 1, or at the
	 * idle animation's index for the player.
	 */
	private int nextIndex;
	private boolean restart;
	public int defaultTime;
	
	public AnimationController(Actor actor, String s, FileSystem fs)
    {
        sprite = actor;
        actor.scripted = true;
        playing = true;
        nextIndex = 1;
        restart = true;
        defaultTime = actor.getAnimationLength();
        if(s != null)
        {
        	loadFrames(s, fs);
        } 
        else if(actor == PlayerActor.instance)
        {
 		   initFromSprite();
 		   // For the player, table index equals animation index (see initFromSprite), so the
 		   // sprite's own index for this name can be used directly.
 		   nextIndex = actor.findAnim("Idle Normal");
 	   } 
        else
        {
        	initDefault();
        }
    }
	
	private void loadFrames(String s, FileSystem fs)
    {
        try
        {
        	String lines[] = MiscUtil.readLines(s, fs);
            int count = lines.length;
            animIds = new int[count];
            startFrames = new int[count];
            endFrames = new int[count];
            
            for(int i = 0; i < lines.length; i++)
            {
                String frameData[] = MiscUtil.split(lines[i], ",");
                animIds[i] = Integer.parseInt(frameData[0]);
                // Each line is "id,start,end", with start and end scaled by 100; for example
                // "3,2,5" gives id 3 and a loop range of 200 to 500. A line with fewer than three
                // fields gets -1 for both bounds.
                if(frameData.length >= 3)
                {
                	startFrames[i] = Integer.parseInt(frameData[1]) * 100;
                    endFrames[i] = Integer.parseInt(frameData[2]) * 100;
                } 
                else
                {
                	startFrames[i] = -1;
                    endFrames[i] = -1;
                }
            }
        }
        catch(Exception exception)
        {
        	// The failure is logged and not rethrown, so the arrays keep whatever state they
        	// reached before it.
        	exception.printStackTrace();
            GameEngine.logMessage(s + " load failed.");
        }
    }
	
	private void initFromSprite()
    {
        String names[] = PlayerActor.instance.animNames;
        int count = names.length;
        animIds = new int[count];
        startFrames = new int[count];
        endFrames = new int[count];
        for(int i = 0; i < count; i++)
        {
        	animIds[i] = i;
            startFrames[i] = -1;
            endFrames[i] = -1;
            EmoTable table = EmoTable.instance;
            // The first EmoTable entry with a matching name supplies the loop range, used as
            // stored without the scaling that loadFrames applies; names with no match keep -1.
            for(int j = 0; j < table.count; j++)
            {
                if(names[i].equals(table.anims[j]))
                {
                	startFrames[i] = table.loopStart[j];
                    endFrames[i] = table.loopEnd[j];
                    break;
                }
            }
        }
    }
	
	private void resetTo(int i)
    {
        sprite.setFrame(i);
        sprite.setProgress(frameTime = 0);
        defaultTime = sprite.getAnimationLength();
        queued = false;
        reverse = false;
        sprite.animationChanged = true;
    }
	
	private void initDefault()
    {
        animIds = new int[10];
        startFrames = new int[10];
        endFrames = new int[10];        
        for(int i = 0; i < 10; i++)
        {
        	animIds[i] = i + 1;
            startFrames[i] = -1;
            endFrames[i] = -1;
        }
    }
	
	public void update()
    {
        // The sprite gets the time from the previous tick before this tick changes it.
        sprite.setProgress(frameTime);
        boolean isLoopFrame = startFrames[current] > -1;
        
        // Going forward, reaching endFrames either turns around (loop true) or jumps back to
        // startFrames (loop false), and going backward mirrors this. For example, with range 200
        // to 500, frameTime 450 and a step of 60, the time reaches 510; loop gives reverse at 500,
        // and no loop gives 200.
        if((playing && isLoopFrame) || (restart && isLoopFrame))
        {
        	if(!reverse)
            {
        		frameTime += GameEngine.frameInterval;
                if(frameTime >= endFrames[current])
                {
                	if(loop)
                    {
                		reverse = true;
                		frameTime = endFrames[current];
                    } 
                	else
                    {
                		frameTime = startFrames[current];
                    }
                }
            } 
        	else
            {
        		frameTime -= GameEngine.frameInterval;
                if(frameTime <= startFrames[current])
                {
                	if(loop)
                    {
                		reverse = false;
                		frameTime = startFrames[current];
                    } 
                	else
                    {
                		frameTime = endFrames[current];
                    }
                }
            }
        } 
        else if(queued)
        {
        	queued = false;
            current = nextIndex;
            restart = true;
            playing = true;
            resetTo(nextIndex);
        } 
        else if(!paused && frameTime < defaultTime)
        {
        	frameTime += GameEngine.frameInterval;
        } 
        else if(paused && frameTime > defaultTime)
        {
        	frameTime -= GameEngine.frameInterval;
            if(frameTime < defaultTime)
            {
            	frameTime = defaultTime;
            }
        } 
        else if(!playing)
        {
        	queued = true;
        } 
        else
        {
        	frameTime = 0;
        }
    }
	
	public void playById(int i)
    {
        // With no entry matching id i, the next entry plays instead. A match also clears restart,
        // so its loop range runs only while playing stays set.
        current = nextIndex;
        for(int j = 0; j < animIds.length; j++)
        {
        	if(animIds[j] != i)
            {
                continue;
            }
        	
        	current = j;
            restart = false;
            break;
        }
        
        resetTo(current);
    }
	
	public void playByName(String s)
    {
        current = sprite.findAnim(s);
        resetTo(current);
    }
	
	public void setPaused(boolean pause)
    {
		// Pausing also sets reverse, and moving defaultTime to 0 makes update rewind the time;
		// unpausing restores the full length.
		reverse = paused = pause;
        if(paused)
        {
            defaultTime = 0;
        } 
        else
        {
            defaultTime = sprite.getAnimationLength();
        }
    }
	
	public void finish()
    {
        playing = false;
        // Entries without a loop range have -1 for both bounds, so only a real range makes the
        // time jump to its end.
        if(endFrames[current] > startFrames[current])
        {
        	frameTime = endFrames[current];
        }
    }
	
	public void setNext(int i)
    {
		// The first entry with id i wins; with no match, nextIndex is left unchanged.
		for(int j = 0; j < animIds.length; j++)
        {
            if(animIds[j] == i)
            {
            	nextIndex = j;
                break;
            }
        }
    }
	
	public void setNextByName(String s)
    {
        nextIndex = sprite.findAnim(s);
    }
}
