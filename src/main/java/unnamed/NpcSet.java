package unnamed;

/**
 * Actor registry of up to 40 slots held in parallel arrays, plus the scene nodes. Lookups key on
 * turnCounter, where id 0 means none.
 */
public class NpcSet extends NodeGroup {
    public static NpcSet instance;
    public int count;
    int capacity2;
    public Actor[] npcs;
    public byte[] states;
    public int[] ids;
    public int[] levels;
    public int[] extras;
    public String[] names;
    public String[] titles;
    public String[] labels;
    public byte[] flags;
    public Actor localPlayer;
    
    public NpcSet(final Actor localPlayer) {
        this.capacity2 = 40;
        this.npcs = new Actor[this.capacity2];
        this.states = new byte[this.capacity2];
        this.ids = new int[this.capacity2];
        this.levels = new int[this.capacity2];
        this.extras = new int[this.capacity2];
        this.names = new String[this.capacity2];
        this.titles = new String[this.capacity2];
        this.labels = new String[this.capacity2];
        this.flags = new byte[this.capacity2];
        NpcSet.instance = this;
        this.localPlayer = localPlayer;
    }
    
    public int indexOfNpcId(final int n) {
        for (int i = 0; i < this.count; ++i) {
            if (this.npcs[i].turnCounter == n) {
                return i;
            }
        }
        return -1;
    }
    
    public Actor findNpc(final int n, final boolean b) {
        if (n == 0) {
            return null;
        }
        if (n == this.localPlayer.turnCounter && !b) {
            return this.localPlayer;
        }
        for (int i = 0; i < this.nodeCount; ++i) {
            final Actor actor = (Actor)this.nodes[i];
            if (actor.immortal == b && actor.autoRespawn && actor.turnCounter == n) {
                if (actor.wasHidden) {
                    continue;
                }
                return actor;
            }
        }
        return null;
    }
    
    public Actor findControllingNpc(final Actor controller) {
        int i = 0;
        while (i < this.size()) {
            final Actor value = this.get(i);
            if (value.isAggressive() && value.getParentUnit() == controller) {
                return value;
            }
            else {
                i++;
            }
        }
        // The caller must know that a controlling actor exists; if none matches, this throws.
        throw new RuntimeException();
    }
    
    public void clearAll() {
        GeneralUtil.clearObjects(this.npcs, 0, this.count);
        this.count = 0;
    }
    
    /**
     * Disposes the node before detaching it. removeFromSet detaches without disposing.
     */
    @Override
	public void removeNode(final Scene node) {
        node.dispose();
        super.removeNode(node);
    }
    
    /**
     * Removes actors that were not refreshed at update time n, along with actors whose parent was
     * removed. The index steps back after each removal because the later nodes shift down.
     */
    public void removeLostNpcs(final boolean b, final long n) {
        for (int i = 0; i < this.nodeCount; ++i) {
            final Actor obj = (Actor)this.nodes[i];
            obj.wasHidden = (obj.autoRespawn && obj.immortal == b && obj.lastUpdateTime != n && obj.vehicle == null);
            if (obj.isAggressive() && obj.getParentUnit().wasHidden) {
                obj.wasHidden = true;
            }
            if (obj.wasHidden) {
                System.out.println("NpcSet.remove_net_lost() pc.name:" + obj.displayName);
                this.removeNode((Scene)obj);
                --i;
            }
        }
    }
    
    public int size() {
        return this.nodeCount;
    }
    
    public Actor get(final int n) {
        return (Actor)this.nodes[n];
    }
    
    public Actor findLocalNpc(final int n, final boolean b) {
        if (n == this.localPlayer.turnCounter && !b) {
            return this.localPlayer;
        }
        for (int i = 0; i < this.nodeCount; ++i) {
            final Actor actor = (Actor)this.nodes[i];
            if (actor.immortal == b && actor.turnCounter == n && !actor.wasHidden && actor.mountState == RenderStage.count) {
                return actor;
            }
        }
        return null;
    }
    
    public void removeFromSet(final Scene node) {
        super.removeNode(node);
    }
    
    // The names the field, pet and packet code use for adding and removing actors.
    public void add(final Actor actor) {
        this.addNode(actor);
    }
    
    public void addNpc(final Actor actor) {
        this.addNode(actor);
    }
    
    @Override
    public void dispose() {
        super.dispose();
        NpcSet.instance = null;
    }
    
    /**
     * Each removal shifts the next node into slot 0, so the loop runs until the node count reaches
     * zero.
     */
    public void removeAll() {
        while (this.nodeCount > 0) {
            final Actor value = (Actor)this.nodes[0];
            value.wasHidden = true;
            this.removeNode((Scene)value);
        }
    }
    
    @Override
    public String toString(){
        return "NpcSet";
    }
}
