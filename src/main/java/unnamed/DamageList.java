/*
 * Keeps a fixed pool of 32 floating number slots, each tied to an actor, shown for 1500 time units
 * and then freed. The constructor draws two sets of eleven outlined labels, the digits 0 to 9 and
 * MISS, one set per fill colour. spawn() claims the first free slot; update() draws every active
 * slot above its actor with a short hop, advances its timer and frees it when done; clearAll()
 * empties the pool. All per-slot data lives in parallel arrays indexed by slot.
 */
package unnamed;

public class DamageList implements Scene {

    public static DamageList instance = new DamageList();
    private final int capacity;
    /**
     * inUse marks which of the 32 indexes are live; a slot is freed by clearing inUse and its
     * source together.
     */
    private boolean[] inUse;
    private int[] elapsed;
    private int[] durations;
    private int[] amounts;
    private Texture2[][] sprites;
    private Actor[] sources;
    private int[] kinds;
    private Texture2[] normalSprites;
    private Texture2[] missSprites;

    private DamageList() {
        capacity = 32;
        inUse = new boolean[32];
        elapsed = new int[32];
        durations = new int[32];
        amounts = new int[32];
        sprites = new Texture2[32][];
        sources = new Actor[32];
        kinds = new int[32];
        Texture2[][] grids = new Texture2[2][];
        // k is the outline colour and k + 1 the background colour, which later becomes
        // transparent; j fills normal labels and i fills MISS.
        int k = Canvas2.colorById(0);
        int j = Canvas2.colorById(4);
        int i = Canvas2.colorById(10);
        Size font = Size.forIndex(1896940032);
        normalSprites = new Texture2[11];
        missSprites = new Texture2[11];
        grids[0] = normalSprites;
        grids[1] = missSprites;
        for (int gridIndex = 0; gridIndex < grids.length; gridIndex++) {
            Texture2[] row = grids[gridIndex];
            for (int index = 0; index < 11; index++) {
                String label;
                if (index < 10) {
                    label = String.valueOf(index);
                }
                else {
                    label = "MISS";
                }
                // Each character gets half the font height in width, plus a 2-pixel margin; with a
                // height of 12 a digit is 8 wide, MISS is 26, and each texture is 14 high.
                int w = font.getDefaultHeight() / 2 * label.length() + 2;
                int mode = k + 1;
                Texture2 texture = Texture2.create(w, font.getDefaultHeight() + 2);
                row[index] = texture;
                if (DojaIoUtil.debugLog != null)
                    DojaIoUtil.debugLog.addElement(new Object[] { "g_buf", texture });
                Canvas2 g = texture.getCanvas();
                if (DojaIoUtil.debugLog != null)
                    DojaIoUtil.debugLog.addElement(new Object[] { "g", g });
                g.setMode(mode);
                g.strokeRect(0, 0, 100, 100);
                g.setSize(font);
                g.setTranslation(1, 1 + font.getMinWidth());
                g.setMode(k);
                // outline in four directions, then the coloured label on top
                g.drawString(label, -1, 0);
                g.drawString(label, 1, 0);
                g.drawString(label, 0, 1);
                g.drawString(label, 0, -1);
                if (row == normalSprites)
                    g.setMode(j);
                else
                    g.setMode(i);
                g.drawString(label, 0, 0);
                g.end();
                // Pixels still in the background colour become see-through, leaving only the
                // outline and the label.
                texture.setTransparentColor(mode);
                texture.setTransparent(true);
            }
        }
    }

    /**
     * Returns the claimed slot, or -1 when the pool is full, when the actor's mountState differs
     * from RenderStage.count, or when an exception is logged.
     */
    public int spawn(int amount, Actor parent) {
        int index = 0;
        int result = -1;
        try {
            if (parent != null && parent.mountState != RenderStage.count)
                return result;
            for (; index < 32; index++) {
                if (inUse[index])
                    continue;
                // Non-negative amounts use kind 1 and the normal labels; negative amounts use kind
                // 0 and the MISS labels and are stored as their absolute value.
                if (amount >= 0) {
                    kinds[index] = 1;
                    sprites[index] = normalSprites;
                }
                else {
                    kinds[index] = 0;
                    sprites[index] = missSprites;
                }
                elapsed[index] = 0;
                durations[index] = 1500;
                // Math.abs leaves Integer.MIN_VALUE unchanged, so that amount stays 0x80000000,
                // which update() draws as a layer instead of a number.
                amounts[index] = Math.abs(amount);
                // A null actor is accepted here, but update() frees the slot on its next pass.
                sources[index] = parent;
                inUse[index] = true;
                return index;
            }
        } catch (Exception e) {
            GameLog.printError("damage", e);
        }
        return result;
    }

    void clearAll() {
        for (int i = 0; i < 32; i++) {
            sources[i] = null;
            inUse[i] = false;
        }
    }

    @Override
    public void update(GameEngine game) {
        Canvas2 g = game.currentLayer;
        for (int i = 0; i < 32; i++) {
            try {
                if (!inUse[i])
                    continue;
                Texture2[] grid = sprites[i];
                if (sources[i] == null) {
                    inUse[i] = false;
                    continue;
                }
                int ax = sources[i].screenX;
                // The label sits 2.5 label heights above the actor's screen point.
                int ay = (int) (sources[i].screenY - 2.5D * grid[0].getTexHeight());
                // For the first 500 units the label rises and falls on a sine arc of up to 12
                // pixels: at 250 the angle is 90 degrees and the lift is the full 12.
                if (elapsed[i] < 500) {
                    float r = MathUtil.sinDegrees(elapsed[i] * 180 / 500);
                    ay -= (int) (12.0F * r);
                }
                if (amounts[i] == 0x80000000)
                    GameEngine.instance.drawLayer(ax + 16, ay + 11, g);
                else
                    GameEngine.instance.drawSprite(amounts[i], kinds[i], ax + 16, ay + 11, g);
                // Time advances by frameInterval per call, so 1500 units is 30 calls at an
                // interval of 50.
                elapsed[i] += GameEngine.frameInterval;
                if (elapsed[i] >= durations[i]) {
                    inUse[i] = false;
                    sources[i] = null;
                }
            } catch (Exception e) {
                // Errors are caught per slot, so one failing slot does not stop the others from
                // drawing.
                GameLog.printError("dam_act_err", e);
            }
        }

    }

    @Override
    public void dispose() {
        clearAll();
    }

    @Override
    public String toString() {
        return "DamageList";
    }
}
