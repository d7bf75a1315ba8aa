/*
 * Delays log lines on their way to the chat. When enabled, enqueue stores each line with its delay
 * in a 128-slot ring buffer. update, run with the engine, forwards the oldest lines to ChatManager
 * while isDue allows. When enabled is false, which is how it starts, lines go straight to
 * ChatManager.
 */
package unnamed;

public class LogQueue implements Scene{
	static public LogQueue instance = null;
	private boolean enabled=false;
	private int delay=300;
	private final int capacity=128;
	private String[] messages=new String[capacity];
	private boolean[] flags=new boolean[capacity];
	private int[] timestamps=new int[capacity];
	private int[] levels=new int[capacity];
	private int head=0,tail=0;
	private int lookahead=3;

	private LogQueue()
	{
	}

	/**
	 * The group argument is the per-line delay, which isDue reads back from levels.
	 */
	private void push(String message,int group,boolean flag)
	{
		messages[tail] = message;
		flags[tail] = flag;
		levels[tail] = group;
		tail = (tail+1) % capacity;
	}

	public static LogQueue getInstance()
	{
		if(instance == null){
			instance = new LogQueue();
		}
		return instance;
	}

	private void flushOldest()
	{
		if(size() < 1){
			return;
		}
		ChatManager.instance.addMessage(messages[head],7,flags[head]);
		// Records the tick at which the line was forwarded, so isDue can time later lines against
		// it.
		timestamps[head] = GameEngine.tickCounter;
		head = (head+1) % capacity;
	}

	private boolean isDue()
	{
		// Checks the slot lookahead places behind head; a negative result uses the last slot
		// instead.
		int idx=head-lookahead;
		if(idx < 0){
			idx=capacity-1;
		}
		return timestamps[idx] + levels[idx] < GameEngine.tickCounter;
	}

	private void clearQueue()
	{
		head=0;
		tail=0;
	}

	public int size()
	{
		// Ring size with wraparound, e.g. head 120 and tail 5 give 5 + 128 - 120 = 13.
		return head <= tail? tail-head: tail+capacity-head;
	}

	public void setLookahead(int size)
	{
		// Changing the lookahead drops all pending lines.
		clearQueue();
		lookahead = size;
	}

	public void add(String message,int indentLevel)
	{
		enqueue(message,indentLevel,delay);
	}

	public void enqueue(String message,int indentLevel,int delay)
	{
		boolean isHead=false;
		// Each indent level adds two spaces, and level 0 marks the line as a head line.
		for(int i=0; i < indentLevel; ++i){
			message = "  " + message;
		}
		if(indentLevel==0){
			isHead=true;
		}
		if(enabled){
			push(message,delay,isHead);
		}else{
			ChatManager.instance.addMessage(message,7,isHead);
		}
	}

	@Override
	public void update(GameEngine engine)
	{
		// Drains every due line in one update, not just one.
		while(size() > 0 && isDue()){
			flushOldest();
		}
	}

	@Override
	public void dispose() { }

	public void reset()
	{
		clearQueue();
	}
}
