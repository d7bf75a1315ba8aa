/*
 * Runs the owner's completion callback under the sPlayers lock, but only while its playing flag is
 * set.
 */
package unnamed;

class CompletionThread extends Thread {
	final SoundPlayer owner;
	CompletionThread(SoundPlayer owner){
		this.owner = owner;
	}
	@Override
	public void run(){
		synchronized(SoundPlayer.sPlayers){
			if (owner.self.playing) {
				owner.self.onCompletion(owner.self.mediaPlayer);
			}
		}		
	}
}
