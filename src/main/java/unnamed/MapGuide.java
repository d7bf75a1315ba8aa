/*
 * Decides which NPCs and map areas show the mission-start icon. loadQuestZip starts an
 * asynchronous download of quest/q<n>.zip for the mission after the current one. update polls it,
 * then opens the zip, parses guide.csv into a mission rule group and a global rule group,
 * reapplies icons and chains the archive onto ResourceArchive2. isMissionActive combines those
 * rules with the first guide row's map name and level; loadNpcTable fills the icon table that
 * updateIcons uses for normal icons.
 */
package unnamed;

import java.io.IOException;

public class MapGuide implements Scene {
    public static MapGuide INSTANCE = new MapGuide();
    private int loadedQuest;
    public int missionLevel;
    public String missionMapName;
    public ConditionGroup missionFlags;
    public ConditionGroup globalFlags;
    final String GUIDE_FILE="guide.csv";
    private AsyncFileLoader loader;
    private FileSystem archive;
    private IconTable iconTable;
    public static int startMiColumn;
    // Runs after INSTANCE is built, so the column found by the constructor is replaced here
    static {
        startMiColumn=9;
    }

    public MapGuide(){
        this.loader=null;
        this.missionFlags=null;
        this.globalFlags=null;
        String[][] messages = UiStrings.getStrings( 17);
for (int j = 0; j < messages[0].length; j++) {
            if (messages[0][j].equals("START_MI")) {
                startMiColumn = j;
                break;
            }
        }
        this.archive=null;
        this.resetState();
        iconTable = new IconTable(this);
        // Starting at -1 makes the first loadQuestZip always start a download.
        loadedQuest=-1;
        this.log("MapGuide Instance");
        }


     /**
      * Mission id 0 maps to 5000, so callers adding 1 get 5001, the lowest number
      * ConditionRule.check treats as a mission.
      */
     public static int getCurrentQuest() {
        int ret= QuestManager.INSTANCE.getMissionId();
        if (ret == 0) {
            ret = 5000;
        }
        return ret;
    }

    /**
     * Replaces both groups, so rules from an earlier guide.csv are dropped.
     */
    public void resetState() {
        this.missionMapName="";
        this.missionLevel=0;
        this.missionFlags=new ConditionGroup(this);
        this.globalFlags=new ConditionGroup(this);
    }


    public void applyIconChange(Actor actor) {
        if (this.isMissionActive(actor.prefix)) {
            actor.animName2 ="START_MI";

        }
    }

    public void loadMissionData(FileSystem fs) {
        try {
        int nameCol=-1;
        int levelCol=-1;
        int missionFlagCol=-1;
        int missionChangeCol=-1;
        int globalFlagCol=-1;
        int globalChangeCol=-1;
        int locationCol=-1;
        resetState();
        // Without guide.csv the reset state stands: empty map name, level 0 and empty groups.
        if (!fs.exists(GUIDE_FILE)){
            System.out.println("MapGuide setMissionIcon():Not exist guide.csv");
        }else{
            this.log("setMissionData");
            CsvReader reader = new CsvReader(fs,GUIDE_FILE);
            // Moves to the first data row; the map name and level come from it alone, and columns
            // whose header is absent keep index -1.
            reader.nextRow();

            for(int i=0;i<reader.headers.length;i++){
                if(reader.headers[i].equals("start"))
                    nameCol =i;
                else if(reader.headers[i].equals("lv"))
                    levelCol =i;
                else if(reader.headers[i].equals("quest")) {
                    // the quest column is not used
                }
                else if(reader.headers[i].equals("gloval"))
                    globalFlagCol =i;
                else if(reader.headers[i].equals("missionflg"))
                    missionFlagCol =i;
                else if(reader.headers[i].equals("change"))
                    missionChangeCol =i;
                else if(reader.headers[i].equals("location"))
                    locationCol =i;
                else if(reader.headers[i].equals("gchange"))
                    globalChangeCol =i;
            }
            try {
                this.missionMapName=reader.getField(nameCol);
                this.missionLevel=reader.getIntAt(levelCol,0);
                // Each row may add one global rule with no location and one mission rule; an
                // ArrayIndexOutOfBoundsException ends the loop but keeps the rules already added.
                for(int i=0;i<reader.rowCount;i++){
        try {
                String globalFlagStr = reader.getField(globalFlagCol);
                if (!globalFlagStr.equals("")) {
                    this.globalFlags.addCondition(globalFlagStr, reader.getField(globalChangeCol), "");
                }

                String missionFlagStr = reader.getField(missionFlagCol);
                if (!missionFlagStr.equals("")) {
                    this.missionFlags.addCondition(missionFlagStr, reader.getField(missionChangeCol), reader.getField(locationCol));
                }
            reader.nextRow();
        }catch(ArrayIndexOutOfBoundsException e){
               System.out.println("guide.csv file readerr ");
            e.printStackTrace();
            break;
        }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (DebugFlags.showFps) {
                }
                GameLog.logError("guide.csv read err ", e);

            }


        }

        }catch (IOException e){
            e.printStackTrace();
        }
    }

    public void loadNpcTable(FileSystem fileSystem ,  String loadFile) {
        try {
            CsvReader reader=new CsvReader(fileSystem , loadFile, StreamUtils.fallbackCharset);
            System.out.println("MapGuide setOrigMapData NpcNums:"+reader.rowCount);

          // Sized to the row count, which add relies on because the table cannot grow.
          iconTable=new IconTable(this, reader.rowCount);

            while(reader.nextRow()){
                        this.iconTable.add(   reader.getText("識別名"),
                            reader.getString("アイコン種別" , "")
                    );

        }


    }catch(IOException e){
            e.printStackTrace();
        }
    }

    public void log(String logStr) {
        System.out.println("MapGuide Log:" + logStr);
    }

    @Override
    public void update(GameEngine engine) {
        // The loader is cleared in finally, so a finished download is processed once even if
        // processing fails.
        if(this.loader!=null){
            if(this.loader.isDone()) {
                try {
              this.archive=new ZipArchive(this.loader.getData());
              this.loadMissionData(this.archive);
              System.out.println("MapGuide:" + this.missionMapName);
              this.updateIcons();
              GameEngine.runGcIfAllowed();
              this.archive=ResourceArchive2.instance.chain(this.archive);
            } catch(IOException e) {
              e.printStackTrace();
            } catch(Exception e) {
                    e.printStackTrace();
                }finally{
                    this.loader =null;
                }
        }}
    }

    public void reload() {
        this.loadQuestZip();
    }


    /**
     * If the next mission is active, a map is flagged when any mission rule passes its location
     * gate and conditions and carries that map id. Otherwise the guide's map, with PlayerActor
     * level2 at or above missionLevel, is flagged when every global rule holds. Failing that, a
     * map is still flagged when the global rules do not all hold but every one carries that map
     * id.
     */
    public boolean isMissionActive(String mapId) {
    boolean checkFlag=true;
    boolean ret=false;
        if (isQuestArchiveLoaded()) {
            ret = this.missionFlags.anySatisfied(mapId);
        } else {
            if(missionMapName==null)return false;
            checkFlag=false;
            if(this.missionMapName.equals(mapId)&& PlayerActor.instance.level2 >=missionLevel){
                checkFlag=this.globalFlags.allSatisfied();

                System.out.println("MapGuide:check:"+checkFlag);
            }
            if (!checkFlag) {
            if( !this.globalFlags.allSatisfied()){
                checkFlag=this.globalFlags.matchesAll(mapId);
            }
        }

            ret=checkFlag;

        }
    return ret;
    }

    @Override
    public void dispose() {
        this.log("onDispose");
      this.loader=null;
      this.archive=null;
    }

   public void loadQuestZip() {
    // Skips the download when this mission number was already requested; a new loader replaces any
    // pending one.
    if ( loadedQuest != getCurrentQuest() + 1) {

          loader = null;
          this.loader = new AsyncFileLoader();
          loadedQuest = (getCurrentQuest() + 1);
          System.out.println("MapGuide:MissionDataLoadStart :quest/q" + loadedQuest + ".zip");
          this.loader.startLoad("quest/q" + loadedQuest + ".zip", true);
    }else{
    this.log("Always Download archives :"+loadedQuest+".zip");
    }
    }

    /**
     * True when QuestManager reports the mission after the current one as active, the same test
     * ConditionRule.check uses.
     */
    public boolean isQuestArchiveLoaded() {
        return QuestManager.INSTANCE.isMissionActive(getCurrentQuest() + 1);
    }

    public void updateIcons() {
        this.log("IconChange Try missionStartNpcOfMapID:"+missionMapName);
        for (int j = 0; j < NpcSet.instance.size(); j++) {
            Actor actor= NpcSet.instance.get(j);
            if (actor.animName2!=null) {
                //変更割り出し
                String atype=!actor.animName2.equals("START_MI")?actor.animName2:"";
                // A START_MI icon is cleared to an empty default first, so an NPC no longer on a
                // mission falls back to its table icon or to an empty one.
                actor.animName2=this.iconTable.lookup(actor.prefix,atype);

                applyIconChange(actor);
            }
        }


        for (int j = 0; j < MapArea.instance.areaCount; j++) {
            if (this.isMissionActive(Integer.toString(MapArea.instance.targetMaps[j]))) {
                System.out.println("MapIconChange id:"+MapArea.instance.targetMaps[j]);
                // The area's flag becomes the START_MI column index.
                MapArea.instance.flags[j] = startMiColumn;
            }
        }
    }
    @Override
    public String toString(){
        return "MapGuide:";
    }

}
