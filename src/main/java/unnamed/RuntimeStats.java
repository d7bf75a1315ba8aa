/*
 * Static helpers for runtime readings and small drawing and lifecycle tasks. They build text
 * reports from MemoryMonitor readings, format a point as comma-separated text, draw text over four
 * one-pixel offset copies to form an outline, reload a component with a script, and reset models.
 * Each reading helper creates a fresh MemoryMonitor and calls getCpuCount before reading its
 * arrays.
 */
package unnamed;

public class RuntimeStats {
	static MemoryMonitor stats = MemoryMonitor.create();

    /**
     * null when the property is not set.
     */
    public static String platform = System.getProperty("microedition.platform"); 

	public static final Size font = Size.empty();

    /**
     * Appends " m<i>:<free/1000>/<100*available/free>" for each index below getCpuCount. Free
     * 50000 with available 100000 gives " m0:50/200".
     */
    static public String memoryReport() {
		MemoryMonitor ms = MemoryMonitor.create();
		int gcs = ms.getCpuCount();
		long[] mfrees = ms.getFreeMemory();
		long[] mtotals = ms.getAvailableMemory();
		String ms_string = "free/rate";
		for (int i = 0; i < gcs; i++) {
			long mrate = 100 * mtotals[i] / mfrees[i];
			ms_string += " m" + i + ":" + (mfrees[i] / 1000) + "/" + mrate;
		}
		return ms_string;
    }

    public static String describePoint(Vector3 p) {
        String xStr = "" + p.getX();
        String yStr = "" + p.getY();
        String zStr = "" + p.getZ();
        return xStr + ", " + yStr + ", " + zStr;
    }

    public static void drawOutlinedText(Canvas2 g, String label, int x, int y) {
        // The (255,255,255) colour goes in as darkColor for the offset copies, and the (0,0,0) one
        // as lightColor for the centre.
        int color = Canvas2.opaqueColor(255, 255, 255);
        int lightColor = Canvas2.opaqueColor(0, 0, 0);
        drawOutlinedTextColors(g, label, x, y, lightColor, color);
    }

    public static void drawOutlinedTextColors(
        Canvas2 g, String label, int x, int y, int lightColor, int darkColor
    ) {
        // y is increased by font.getMinWidth() before any drawing.
        y += font.getMinWidth();

        // outline: draw offset copies around the text
        g.setMode(darkColor);
        for (int i = x - 1; i <= x + 1; i += 2) {
            g.drawString(label, i, y);
        }
        for (int i = y - 1; i <= y + 1; i += 2) {
            g.drawString(label, x, i);
        }

        // The centre copy is drawn last so it lies over the four offset copies.
        g.setMode(lightColor);
        g.drawString(label, x, y);
    }

    /**
     * Proceeds only for msgType 0 with a non-null script. A component that has a parent gets
     * onDestroy first, with exceptions ignored, and then onScript, onSize(4, size) and onCreate
     * run in that order.
     */
    public static void sendMessage(Script2 s, Component c, int msgType, int size) {
        if (msgType != 0) {
            s = null;
        }

        if (s != null) {
            if (c.getParent() != null) {
                try {
                    c.onDestroy();
                } catch (Exception e) {
                    // 例外を無視する。
                }
            }

            c.onScript(s);
            c.onSize(4, size);
            c.onCreate();
        }
    }

 	static public void closeQuietly(Model t) {
	    if (t != null) {
	        t.onReset();
	    }
	}

 	static public void closeAll(Model[] filterModels) {
	    if (filterModels != null) {
	    	for (int i = 0; i < filterModels.length; i++) {
	    		if (filterModels[i] != null) {
	    		    filterModels[i].onReset();
	    		    // Nulls the slot so the array no longer holds the reset model.
	    		    filterModels[i] = null;
	    		}
	    	}
	    }
	}

 	public static long startSeconds() {
		MemoryMonitor ms = MemoryMonitor.create();
		ms.getCpuCount();
		long[] mfrees = ms.getFreeMemory();
		return mfrees[0] / 1000;
	}

	public static long earliestSeconds() {
		MemoryMonitor ms = MemoryMonitor.create();
		ms.getCpuCount();
		long[] mtotals = ms.getTotalMemory();
		return mtotals[0] / 1000;
	}

	public static long latestSeconds() {
		MemoryMonitor ms = MemoryMonitor.create();
		int gcs = ms.getCpuCount();
		long[] mfrees = ms.getFreeMemory();
		// Reads the last entry, at index getCpuCount() - 1.
		return mfrees[gcs - 1] / 1000;
	}
}
