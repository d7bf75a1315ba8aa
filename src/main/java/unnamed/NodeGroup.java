/*
 * Ordered list of scene nodes run and drawn in sequence, with a stack of handler scenes that
 * decides which active BaseScene receives input each frame. update walks the nodes in order,
 * registering active BaseScenes as handlers, giving input only to the one on top and dropping
 * those that become inactive; render forwards a pass to nodes that also implement RenderPass.
 * Optional timing adds up per-node milliseconds for a debug report.
 */
package unnamed;

import java.util.Stack;

public class NodeGroup implements Scene, RenderPass {

    protected Scene[] nodes;
    protected int nodeCount;

    /**
     * The top (last element) is the only scene that gets handleEvent; pushHandler puts a scene at
     * the bottom, addHandler on top.
     */
    Stack handlers;
    boolean timingEnabled;
    /**
     * Milliseconds per node since the last reset, one slot per node present when enableTiming ran.
     */
    int[] timings;
    long lastTime;
    int frameCount;
    private int capacity;

    public NodeGroup() {
        handlers = new Stack();
        capacity = 30;
        nodes = new Scene[capacity];
        nodeCount = 0;
    }

    public Scene findByType(Class type) {
        Scene node = null;
        for (int i = 0; i < nodeCount; i++)
            if (type.isAssignableFrom(nodes[i].getClass())) {
                node = nodes[i];
                break;
            }

        return node;
    }

    /**
     * Grows the array if full, then shifts nodes from index one slot right; index must lie between
     * 0 and nodeCount.
     */
    public void insertNode(int index, Scene node) {
        ensureCapacity();
        for (int i = nodeCount - 1; i >= index; i--)
            nodes[i + 1] = nodes[i];

        nodes[index] = node;
        nodeCount++;
    }

    public void pushHandler(BaseScene state) {
        handlers.insertElementAt(state, 0);
    }

    /**
     * Removes only the first identical node, shifting later ones left and clearing the freed last
     * slot; an absent node leaves the list unchanged.
     */
    public void removeNode(Scene node) {
        for (int i = 0; i < nodeCount; i++) {
            if (nodes[i] != node)
                continue;
            for (; i + 1 < nodeCount; i++)
                nodes[i] = nodes[i + 1];

            nodes[i] = null;
            nodeCount--;
            break;
        }
    }

    @Override
    public void update(GameEngine engine) {
        InputState input = InputState.instance;
        if (DebugFlags.showFps && DebugFlags.debugToggleEnabled && timingEnabled && input.isPressed(2)) {
            GameLog.logMessage(timingReport());
            resetTiming();
        }
        // Runs to i == nodeCount so recordTiming can charge the last node before the loop exits.
        for (int i = 0; ; i++) {
            if (timingEnabled)
                recordTiming(engine, i);
            if (i >= nodeCount)
                break;
            if (nodes[i] instanceof BaseScene) {
                BaseScene state = (BaseScene) nodes[i];
                if (state.isActive()) {
                    // A newly active scene is registered this frame and gets input from the next
                    // frame on, and only while it is on top of the stack.
                    if (!handlers.contains(state))
                        handlers.addElement(state);
                    else if (state == handlers.peek())
                        state.handleEvent(engine, input);
                }
                state.update(engine);
                if (!state.isActive())
                    handlers.removeElement(state);
            } else {
                nodes[i].update(engine);
            }
        }
    }

    void recordTiming(GameEngine engine, int index) {
        // Time since the previous call is charged to the node before index; calls at 100 ms and
        // 104 ms add 4 to that node's slot. Time spent in RenderStage or FlushRender nodes is
        // added to engine.startTime, which index 0 resets while counting a new frame.
        int lastIndex = index - 1;
        long timeNow = System.currentTimeMillis();
        if (lastIndex >= 0) {
            long dt = timeNow - lastTime;
            timings[lastIndex] += (int) dt;
            if (nodes[lastIndex] instanceof RenderStage || nodes[lastIndex] instanceof FlushRender)
                engine.startTime += dt;
        } else {
            engine.startTime = 0L;
            frameCount++;
        }
        lastTime = timeNow;
    }

    @Override
    public void render(GameEngine engine, Renderer renderer, int pass) {
        for (int i = 0; i < nodeCount; i++)
            if (nodes[i] instanceof RenderPass)
                ((RenderPass) nodes[i]).render(engine, renderer, pass);

    }

    void addHandler(BaseScene state) {
        handlers.addElement(state);
    }

    @Override
    public void dispose() {
        for (int i = 0; i < nodeCount; i++) {
            nodes[i].dispose();
            nodes[i] = null;
        }

        nodeCount = 0;
        nodes = null;
    }

    public void removeHandler(BaseScene state) {
        handlers.removeElement(state);
    }

    public void destroyNode(Scene node) {
        node.dispose();
        removeNode(node);
    }

    public void addNode(Scene node) {
        insertNode(nodeCount, node);
    }

    public int handlerCount() {
        return handlers.size();
    }

    public void removeHandlerNode(Scene node) {
        handlers.removeElement(node);
    }

    /**
     * Grows by 15 slots at a time: 30, 45, 60.
     */
    void ensureCapacity() {
        if (nodeCount >= capacity) {
            int newCapacity = capacity + 15;
            Scene[] newArray = new Scene[newCapacity];
            System.arraycopy(nodes, 0, newArray, 0, capacity);
            nodes = newArray;
            capacity = newCapacity;
        }
    }

    public void enableTiming() {
        timings = new int[nodeCount];
        timingEnabled = true;
    }

    void resetTiming() {
        for (int i = 0; i < nodeCount; i++)
            timings[i] = 0;

        frameCount = 0;
    }

    /**
     * Averages over frameCount: 50 ms over 10 frames lists 5.0 beside the node's toString, while 4
     * ms over 10 gives 0.4, which is summed into the leftovers line; the last line is the average
     * total per frame.
     */
    String timingReport() {
        float leftovers = 0.0F;
        String report = "";
        long totalMs = 0L;
        for (int i = 0; i < nodeCount; i++) {
            totalMs += timings[i];
            float avgTime = (float) timings[i] / (float) frameCount;
            if (avgTime >= 1.0F)
                report += nodes[i].toString() + " : " + avgTime + "\n";
            else
                leftovers += avgTime;
        }
        report += StringTable.lookup(137) + leftovers + "\n";
        report += StringTable.lookup(138) + (float) totalMs / (float) frameCount + "\n";
        return report;
    }

}
