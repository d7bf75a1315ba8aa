/*
 * Runnable queued by AudioPresenter.seekAndSchedule for the expected end time; under the players
 * lock, it reports completion only while its presenter is playing or paused.
 */
package unnamed;

class CompletionThread2  extends Thread {
    final AudioPresenter presenter;
    CompletionThread2(AudioPresenter player)
    {
        super();
        presenter = player; 
    }
    
    @Override
    public void run()
    {
    	synchronized(AudioPresenter.players)
    	{
    		if (presenter.getState() != 0)
            {
                presenter.onCompletion(presenter.mediaPlayer);
            }
    	}
    }
}
