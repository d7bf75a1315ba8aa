/*
 * Scene that, whenever no battle is active, removes each item of LevelStatus.current whose expiry
 * time in milliseconds has passed. It announces each removal with the item's name, then pauses the
 * next screen if anything was removed.
 */
package unnamed;

public class ItemExpiryRule implements Scene {
    @Override
    public void update(GameEngine e){
        LevelStatus playerObj = LevelStatus.current;
        long curTime = SystemData.instance.timeMillis;
        boolean removed = false;
        if(!Battle.instance.isActive2()){
            for(int i=0;i<playerObj.itemCount;i++){
                if(curTime > playerObj.expireTimes[i]){
                    e.playSoundEffect(GeneralUtil.replaceFirst(StringTable.lookup(116), "$ItemName", playerObj.itemNames[i]),7);
                    playerObj.removeItem(i);
                    // removeItem shifts later items down, so index i is revisited to check the
                    // item that moved into it.
                    i--;
                    removed = true;
                }
            }
            if(removed)
              e.setPaused(e.getNextScreen(),true);
        }
    }
    @Override
    public void dispose(){}
    @Override
    public String toString(){
        return "Kakin";
    }

}
