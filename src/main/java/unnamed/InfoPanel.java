/*
 * Holds and draws a five-part item-detail panel: a slot header, a list of menu rows, a footer of
 * bonus lines, a digit grid and a wrapped detail text. setSource fills the panel from an
 * EquipInfo, and setBattle fills it from an ItemStack together with an ItemIndex of resources.
 * reset clears the content. render moves each part's x position toward its target and draws only
 * the parts whose animating flag is still set. The states, rows, names and levels arrays are the
 * shared state that the setters write and the draw helpers read.
 */
package unnamed;

public class InfoPanel
{
    private EquipInfo source;
    private String descriptions[];
    private int count;
    private int visibleCount;
    private int rowCount;
    private ItemIndex resources;
    private ItemStack current = null;
    private String lines[] = null;
    /**
     * Per-slot marker used as the sprite row in the header strip, 12 px per row: -1 marks an
     * unused slot, 3 a slot counted from the item, and 0 a slot taken by a resource.
     */
    private int states[] = new int[8];
    private MenuItem rows[] = new MenuItem[8];
    private String names[] = new String[9];
    private int levels[] = new int[9];
    private int values[] = new int[9];
    private final int width = 113;
    private final int height = 113;
    /**
     * Starting x positions of the five parts. The constructor adds Colors.centeredY to each entry
     * in place, so after construction this array holds the shifted values.
     */
    private int speeds[] = {
        2, 2, 2, 77, 2
    };
    /**
     * Resting positions that end each part's animation. The first three are -113, one panel width
     * to the left; the last two are plus and minus the screen width.
     */
    private final int targets[] = {
        -113, -113, -113, Screen.getScreenWidth(), -Screen.getScreenWidth()
    };
    private int baseY;
    private Texture2 images[];
    private Texture2 barImages[];
    private String labelSets[][];
    /**
     * One flag per part, in render's order: header, rows, footer, digit grid, detail panel. Once
     * finishAnimation clears a flag, render stops drawing that part.
     */
    public boolean animating[];
    private int targetValues[];
    private int currentValues[];
    private int[] codes;
    private String[] texts;

    public InfoPanel(Texture2 images2[], int y)
    {
        baseY = y;
        images = images2;
        barImages = (new Texture2[] {
            images2[4], images2[5], images2[6], images2[7]
        });
        labelSets = Strings.getStrings(9);
        animating = new boolean[speeds.length];
        targetValues = new int[speeds.length];
        currentValues = new int[speeds.length];
        for(int i = 0; i < speeds.length; i++)
        {
            animating[i] = true;
            // Current and target start equal, so render leaves a part still until its target is
            // changed.
            currentValues[i] = targetValues[i] = (speeds[i] += Colors.centeredY);
        }
        Object[] effectTypes = ItemIds.loadEffectTypes();
        codes = (int[])effectTypes[0];
        texts = (String[])effectTypes[1];
    }

    private void drawSlots(int x, int y, int alpha, Canvas2 g)
    {
        int mid = 7;
        g.setTranslation(x, y);
        g.drawTextureRegion(images[1], 0, -11, 0, 10, 59, 10);
        g.setStroke(2);
        g.drawTexture(images[3], 0, 105);
        g.setStroke(0);
        g.setMode(Colors.colorLime);
        g.drawEllipse(0, 0, 113, 104);
        int y1;
        // Draws seven separator rules at y = 13, 26, ... 91 to split the 113-pixel frame into
        // 13-pixel rows.
        for(y1 = 1; y1 <= mid; y1++)
            g.fillRect(1, y1 * 13, 112, y1 * 13);

        for(y1 = 0; y1 < visibleCount; y1++)
        {
            // Row i is placed at y = 1 + 13·i, one pixel below the rule above it.
            rows[y1].posX = 5;
            rows[y1].posY = 1 + 13 * y1;
            rows[y1].setAlpha(alpha);
            rows[y1].draw(g);
        }

    }

    private void drawHeader(int x, int y, Canvas2 g)
    {
        g.setTranslation(x, y);
        g.drawTextureRegion(images[1], 0, 1, 0, 20, 59, 10);
        for(int i = 0; i < count; i++)
            g.drawTextureRegion(images[2], 13 * i + 53, 0, 0, 12 * states[i], 13, 12);

    }

    private String findTextByCode(int code)
    {
    	int index = -1;
        int i = 0;
        // Linear search of the effect codes loaded in the constructor; when a code appears more
        // than once, the first match wins.
        do
        {
            if(i >= codes.length)
                break;
            if(codes[i] == code)
            {
                index = i;
                break;
            }
            i++;
        } while(true);
        // An unknown code falls back to the first label with the number appended, so code 42 shows
        // as that label followed by "42".
        return index >= 0 ? texts[index] : labelSets[0][0] + code;
    }

    private void drawFooter(int x, int y, int alpha, Canvas2 g)
    {
        int mid = 8;
        g.setTranslation(x, y);
        g.setStroke(2);
        g.drawTexture(images[3], 0, 118);
        g.setStroke(0);
        g.setMode(Colors.colorLime);
        g.drawEllipse(0, 0, 113, 117);
        int y1;
        for(y1 = 1; y1 <= mid; y1++)
            g.fillRect(1, y1 * 13, 112, y1 * 13);

        g.setMode(Colors.colorWhite);
        // The caption and the "+n" count sit one font height above the frame, on the left and
        // right edges.
        g.drawString(labelSets[1][0], 4, 0 - Colors.font.getHeight());
        g.drawString((new StringBuilder()).append("+").append(rowCount).toString(), 97, 0 - Colors.font.getHeight());
        for(y1 = 0; y1 < rowCount; y1++)
            if(names[y1] != null)
                g.drawString(names[y1], 5, y1 * 13 + 1 + Colors.font.getAscent());

    }

    private void loadNames(EquipInfo info)
    {
        // Reads the source field, not the parameter, so callers assign source first. Both texts
        // are wrapped to a width of 216.
        char chars[] = JobData.toChars(source);
        lines = CharUtil.wrapText(new String(chars), 216);
        descriptions = CharUtil.wrapText(source.description, 216, true);
    }

    private void setEntries(ItemStack entry)
    {
        // The upgrade level decides how many stat lines the footer shows.
        rowCount = entry.upgradeLevel;
        for(int i = 0; i < names.length; i++)
            names[i] = null;

        for(int j = 0; j < rowCount; j++)
            names[j] = (new StringBuilder()).append(findTextByCode(entry.statsA[j])).append(" +").append(entry.statsB[j]).toString();

    }

    private void loadNamesFromParts(EquipInfo info)
    {
        // Concatenates the job names with no separator before wrapping. Like loadNames, it reads
        // the source field.
        String s[] = JobData.toJobNames(source);
        String s1 = new String();
        for(int i = 0; i < s.length; i++)
            s1 = (new StringBuilder()).append(s1).append(s[i]).toString();

        lines = CharUtil.wrapText(new String(s1), 216);
        descriptions = CharUtil.wrapText(source.description, 216, true);
    }

    public void reset()
    {
        current = null;
        source = null;
        lines = null;
        descriptions = null;
        count = 0;
        for(int i = 0; i < states.length; i++)
            states[i] = -1;

        visibleCount = 0;
        for(int j = 0; j < rows.length; j++)
            rows[j] = null;

        rowCount = 0;
        for(int k = 0; k < names.length; k++)
            names[k] = null;

        for(int l = 0; l < levels.length; l++)
            levels[l] = 0;

    }

    public void finishAnimation(int i)
    {
        currentValues[i] = targetValues[i] = targets[i];
        animating[i] = false;
    }

    public void setSource(EquipInfo equip2)
    {
        // source must be assigned before either loader runs, because both loaders read the field.
        current = null;
        source = equip2;
        if(Game2.isQvga)
            loadNames(source);
        else
            loadNamesFromParts(source);
        BattleSlotUtil.measureDelta(source, false, levels);
        for(int i = 0; i < rows.length; i++)
            rows[i] = null;

        visibleCount = 0;
        count = equip2.extraA;
        for(int i = 0; i < states.length; i++)
            states[i] = -1;

        // The first extraA slots are marked 3 and the rest stay -1.
        for(int j = 0; j < count; j++)
            states[j] = 3;

    }

    public void setBattleData(ItemStack slot)
    {
        count = slot.getTotal();
        for(int i = 0; i < states.length; i++)
            states[i] = -1;

        // Every counted slot starts as 3. The resource loop below then overwrites a consecutive
        // run of them with 0.
        for(int i = 0; i < count; i++)
            states[i] = 3;

        for(int i = 0; i < rows.length; i++)
            rows[i] = null;

        // Resource rows are built only when setBattle has supplied an ItemIndex.
        if(resources != null)
        {
            visibleCount = slot.subIds.length;
            int j = Colors.referenceCharWidth() * 16 + 10 + 1;
            int k = 0;
            int l = 0;
            for(int i1 = 0; i1 < visibleCount; i1++)
            {
                int j1 = resources.indexOf(slot.subIds[i1]);
                MenuItem2 img = IconCache.getMenuIcon(resources.subKinds[j1]);
                MenuItem item = new MenuItem(img, resources.names[j1], null, j);
                rows[l] = item;
                // Each resource claims resources.kinds[j1] consecutive slots; for example, kinds 2
                // and then 1 set states[0..1] and then states[2] to 0.
                for(int k1 = 0; k1 < resources.kinds[j1]; k1++)
                    states[k + k1] = 0;

                k += resources.kinds[j1];
                l++;
                // At most 8 rows are kept, matching the size of rows.
                if(l >= 8)
                    break;
            }

        }
    }

    public void setBattle(ItemStack slot, ItemIndex entry)
    {
        current = slot;
        if(current != null)
        {
            source = (EquipInfo)slot.item;
            resources = entry;
            if(Game2.isQvga)
                loadNames(source);
            else
                loadNamesFromParts(source);
            // Deltas and names are refreshed after loading. resources is assigned above because
            // setBattleData reads it.
            BattleSlotUtil.measureDelta(current, false, levels);
            setBattleData(current);
            setEntries(current);
        }
    }

    public void render(Canvas2 g, int alpha)
    {
        for(int i = 0; i < currentValues.length; i++)
            if(currentValues[i] != targetValues[i])
            {
                // Eases two thirds of the remaining gap per frame, with Java truncation. From 80
                // toward -113 the position goes -48, -91, -105, -110, -112, and then snaps to -113
                // because it is within 1.
                currentValues[i] += ((targetValues[i] - currentValues[i]) * 2) / 3;
                int j = currentValues[i] - targetValues[i];
                if(j < 0)
                    j = -j;
                if(j <= 1)
                    currentValues[i] = targetValues[i];
                // Reaching the resting target ends the part's animation, so it is no longer drawn.
                if(currentValues[i] == targets[i])
                    finishAnimation(i);
            }

        if(animating[0])
            drawHeader(currentValues[1], baseY + 2, g);
        if(animating[1])
            drawSlots(currentValues[1], baseY + 27, alpha, g);
        if(animating[2])
            drawFooter(currentValues[2], baseY + 14, alpha, g);
        if(animating[3])
        {
            // Without a source the grid is drawn with no deltas.
            int deltas[] = source == null ? null : levels;

            PopupRenderer.drawDigitGrid(values, deltas, false, currentValues[3], baseY + 134, images[0], g, alpha);
        }
        if(animating[4])
        {
            // With no source the detail panel is drawn with rarity -1 and class 0.
            int rarity = -1;
            int playerClass = 0;
            if(source != null)
            {
                rarity = source.minRank;
                playerClass = source.classBits;
            }
            PopupRenderer.drawDetailPanel(rarity, playerClass, lines, descriptions, currentValues[4], baseY + 158, barImages, g, alpha);
        }
    }
}
