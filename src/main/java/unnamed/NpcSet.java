/*
 * Keeps live actors as nodes of a NodeGroup and looks them up by id, the actor's turnCounter.
 * Lookups that are not immortal answer the local player directly. removeLostNpcs sweeps out actors
 * that were not refreshed at a given update time, and removeNode disposes each actor before
 * unlinking it, while removeFromSet only unlinks. The constructor registers the set as the static
 * instance, which dispose clears. Beside the nodes sits a 40-slot block of parallel arrays filled
 * up to count, used by indexOfNpcId and clearAll.
 */
package unnamed;

public class NpcSet extends NodeGroup {
    public static NpcSet instance;
    /**
     * Number of filled slots in the parallel arrays, kept apart from nodeCount.
     */
    public int count;
    /**
     * Fixed at 40 by the constructor; nothing here grows the arrays.
     */
    int capacity;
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
        this.capacity = 40;
        this.npcs = new Actor[this.capacity];
        this.states = new byte[this.capacity];
        this.ids = new int[this.capacity];
        this.levels = new int[this.capacity];
        this.extras = new int[this.capacity];
        this.names = new String[this.capacity];
        this.titles = new String[this.capacity];
        this.labels = new String[this.capacity];
        this.flags = new byte[this.capacity];
        NpcSet.instance = this;
        this.localPlayer = localPlayer;
    }
    
    /**
     * Searches the parallel npcs array, not the nodes, and returns the slot or -1.
     */
    public int indexOfNpcId(final int id) {
        for (int i = 0; i < this.count; ++i) {
            if (this.npcs[i].turnCounter == id) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Id 0 never matches. Only actors with autoRespawn set and the requested immortal flag
     * qualify, and a hidden match is skipped while the search goes on.
     */
    public Actor findNpc(final int id, final boolean immortal) {
        if (id == 0) {
            return null;
        }
        if (id == this.localPlayer.turnCounter && !immortal) {
            return this.localPlayer;
        }
        for (int i = 0; i < this.nodeCount; ++i) {
            final Actor actor = (Actor)this.nodes[i];
            if (actor.immortal == immortal && actor.autoRespawn && actor.turnCounter == id) {
                if (actor.wasHidden) {
                    continue;
                }
                return actor;
            }
        }
        return null;
    }
    
    /**
     * Returns the first aggressive actor whose parent unit is controller. It throws
     * RuntimeException rather than returning null, so callers must know that one exists.
     */
    public Actor findControllingNpc(final Actor controller) {
        int i = 0;
        while (i < this.size()) {
            final Actor actor = this.get(i);
            if (actor.isAggressive() && actor.getParentUnit() == controller) {
                return actor;
            }
            else {
                i++;
            }
        }
        throw new RuntimeException();
    }
    
    public void clearAll() {
        // Clears only the npcs slots up to count; the nodes are untouched.
        GeneralUtil.clearObjects(this.npcs, 0, this.count);
        this.count = 0;
    }
    
    @Override
	public void removeNode(final Scene node) {
        // The actor is disposed before the base removal; removeFromSet is the variant that skips
        // dispose.
        node.dispose();
        super.removeNode(node);
    }
    
    /**
     * Removes actors that were not refreshed at updateTime, along with actors whose parent was
     * removed. The index steps back after each removal because the later nodes shift down.
     */
    public void removeLostNpcs(final boolean immortal, final long updateTime) {
        for (int i = 0; i < this.nodeCount; ++i) {
            final Actor actor = (Actor)this.nodes[i];
            // An actor is marked hidden when it auto-respawns, has the requested immortal flag,
            // was not refreshed at updateTime and rides no vehicle; an aggressive actor is also
            // marked when its parent is hidden.
            actor.wasHidden = (actor.autoRespawn && actor.immortal == immortal && actor.lastUpdateTime != updateTime && actor.vehicle == null);
            if (actor.isAggressive() && actor.getParentUnit().wasHidden) {
                actor.wasHidden = true;
            }
            if (actor.wasHidden) {
                System.out.println("NpcSet.remove_net_lost() pc.name:" + actor.displayName);
                this.removeNode(actor);
                --i;
            }
        }
    }
    
    public int size() {
        return this.nodeCount;
    }
    
    public Actor get(final int index) {
        return (Actor)this.nodes[index];
    }
    
    /**
     * Unlike findNpc, this accepts id 0 and actors without autoRespawn, but it requires mountState
     * to equal RenderStage.count.
     */
    public Actor findLocalNpc(final int id, final boolean immortal) {
        if (id == this.localPlayer.turnCounter && !immortal) {
            return this.localPlayer;
        }
        for (int i = 0; i < this.nodeCount; ++i) {
            final Actor actor = (Actor)this.nodes[i];
            if (actor.immortal == immortal && actor.turnCounter == id && !actor.wasHidden && actor.mountState == RenderStage.count) {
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
    
    public void removeAll() {
        // Always takes node 0 and marks it hidden before disposal, so the loop depends on
        // removeNode lowering nodeCount.
        while (this.nodeCount > 0) {
            final Actor actor = (Actor)this.nodes[0];
            actor.wasHidden = true;
            this.removeNode(actor);
        }
    }
    
    @Override
    public String toString(){
        return "NpcSet";
    }
}
