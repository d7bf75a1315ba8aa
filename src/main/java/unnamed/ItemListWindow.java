/*
 * Shows a list fetched by an asynchronous request as pages of up to ten rows, with a detail panel
 * naming the list and one of its entries. init() shows a waiting box, resets TeikiController and
 * keeps the pending request. paint() polls that request until it is ready, then either fills the
 * window through setList() or shows a message box. setList() builds one option per page and fills
 * page 0. Page changes come back through onEvent(). Each row keeps its list index, so the
 * selection accessors can read the matching arrays of the current ItemShopData.
 */
package unnamed;

public class ItemListWindow extends OptionSelector
    implements SelectionListener
{

    public ItemListWindow()
    {
        lineHeight = UiTheme.font.getLineHeight();
        charWidth = UiTheme.referenceCharWidth();
        labels3 = UiStrings.getStrings(12);
        // The frame and the header row built from labels3[2] go to initWithDecor together with the
        // caption row.
        FramedPanel viewportpanel = new FramedPanel(16, 0);
        viewportpanel.setBounds(19, 4, 12, 16);
        TextLabel2 textelement = new TextLabel2(labels3[2][0], charWidth * 13, lineHeight);
        TextLabel2 textelement1 = new TextLabel2(labels3[2][1], charWidth * 12, lineHeight);
        TextLabel2 textelement2 = new TextLabel2(labels3[2][2], charWidth * 10, lineHeight);
        textelement2.alignment = 96;
        super.initWithDecor(10, 210, viewportpanel, new LinearContainer(new Object[] {
            textelement, textelement1, textelement2
        }, null), 0);
        addListener(this);
        cursorStyle = 0;
        textOffsetY = -14;
        barOffsetY = -14;
        arrowInsetRight = 14;
        labelOffset = -16;
        setEdges(4, 4, 3, 0);
        alwaysPaint = true;
        // Hidden until init() or setList() calls show().
        hidden = true;
        LineShape line = new LineShape(0, 0, 160, 0, UiTheme.colorOliveDark, 1);
        nameLabel = new TextLabel2("", charWidth * 14, lineHeight);
        nameLabel.alignment = 96;
        descLabel = new TextLabel2("", charWidth * 10, lineHeight);
        LinearContainer horizontallayout1 = new LinearContainer(new Object[] {
            labels3[1][0], descLabel
        }, null);
        LinearContainer verticallayout1 = new LinearContainer(new Object[] {
            nameLabel, line, horizontallayout1
        }, new int[] {
            2, 3
        }, 1, 1);
        // The detail panel is a child of this window and is hidden along with it in hide().
        detailPanel = UiMessages.createTextBox(0, 0, verticallayout1, null);
        detailPanel.enabled = false;
        detailPanel.closing = true;
        detailPanel.setAlpha(224);
        add(detailPanel);
        if(!UiTheme.isWideScreen)
        {
            // Centers the list and the detail panel above it as one block, with a gap of
            // -labelOffset (16) between them: top = (H - (dpH + 16 + height)) / 2, and the list
            // starts at top + dpH + 16.
            setPosition((CurrentFrame.getScreenWidth() - width) / 2, (CurrentFrame.getScreenHeight() - height + labelOffset - detailPanel.getHeight()) / 2 + detailPanel.getHeight() - labelOffset);
            detailPanel.setPosition((CurrentFrame.getScreenWidth() - detailPanel.getWidth()) / 2, posY2 + labelOffset - detailPanel.getHeight());
        } else
        {
            // On wide screens the detail panel sits at the top, aligned to the list's left edge,
            // and the list goes 14 pixels below it.
            detailPanel.setPosition((CurrentFrame.getScreenWidth() - width) / 2, 0);
            setPosition((CurrentFrame.getScreenWidth() - width) / 2, detailPanel.getHeight() + 14);
        }
    }

    /**
     * Rebuilds the visible rows for page i from the current list.
     */
    private void populatePage(int i)
    {
        clearItems();
        // Page i covers indices i*10 up to min(i*10+10, count)-1; with 23 entries, page 2 gives
        // j=20 and k clamped from 30 to 23, so three rows.
        int j = i * 10;
        int k = j + 10;
        if(k > list.count)
            k = list.count;
        for(; j < k; j++)
        {
            TextLabel2 textelement = new TextLabel2(list.names[j], charWidth * 12, lineHeight);
            // The second column shows jobInitials when GameEngine.vibrationEnabled is set and
            // jobShortNames otherwise, both indexed by the entry's kind.
            TextLabel2 textelement1 = GameEngine.vibrationEnabled ? new TextLabel2(String.valueOf(BattleConfig.defaults.jobInitials[list.kinds[j]]), charWidth * 4, lineHeight) : new TextLabel2(String.valueOf(BattleConfig.defaults.jobShortNames[list.kinds[j]]), charWidth * 4, lineHeight);
            TextLabel2 textelement2 = new TextLabel2("Lv", charWidth * 2, lineHeight);
            TextLabel2 textelement3 = new TextLabel2(String.valueOf(list.levels[j]), charWidth * 3, lineHeight);
            textelement3.alignment = 4;
            String s = list.descriptions[j];
            // An empty or null description shows the placeholder labels3[3][0].
            if(s == null || s.equals(""))
                s = labels3[3][0];
            TextLabel2 textelement4 = new TextLabel2(s, charWidth * 14, lineHeight);
            textelement4.alignment = 96;
            LinearContainer horizontallayout = new LinearContainer(new Object[] {
                textelement, textelement1, textelement2, textelement3, textelement4
            }, null);
            // The row stores its absolute list index, which selectedIndex() reads back.
            horizontallayout.data = new Integer(j);
            addItem(horizontallayout);
        }

    }

    public void init()
    {
        super.show();
        list = new ItemShopData();
        // The input-locked waiting box stays up until paint() sees the request finish.
        button = UiMessages.createPositionedTextBox(0, 0, labels3[0][0], this, this);
        button.inputLocked = true;
        TeikiController.instance.reset();
        pendingTask = list.requestList();
    }

    public int selectedIndex()
    {
        // Valid only while the selected value is a row built by populatePage, since the cast
        // expects its Integer data.
        return ((Integer)((Element)getValue()).data).intValue();
    }

    public int selectedId()
    {
        return list.ids[selectedIndex()];
    }

    public void setList(ItemShopData data)
    {
        list = data;
        // Shows the list name, and in descLabel the name of the first entry whose id equals
        // list.version; with no match descLabel keeps its earlier text.
        nameLabel.setText(list.name);
        for(int j = 0; j < list.count; j++)
            if(list.ids[j] == list.version)
            {
                descLabel.setText(list.names[j]);
                break;
            }

        detailPanel.refresh();
        int i;
        // Page count rounds up: 23 entries give 22/10+1 = 3 and 10 entries give 1, while an empty
        // list still gets one page.
        if(list.count > 0)
            i = (list.count - 1) / 10 + 1;
        else
            i = 1;
        String as[] = new String[i];
        // Options read like "1/3", "2/3", "3/3".
        for(int k = 0; k < i; k++)
            as[k] = k + 1 + "/" + i;

        setOptions(as);
        populatePage(0);
        super.show();
        listReady = true;
    }

    public void onEvent(Element element, int i, int j)
    {
        if(element == this)
        {
            // Event 10 from this window refills the rows for the page number returned by
            // countNonNull().
            if(i == 10)
                populatePage(countNonNull());
        } else
        if(element == dialog && i == 5)
            hide();
    }

    protected void paint(Canvas2 canvas2)
    {
        // While a request is pending, nothing of the list is painted.
        if(pendingTask != null)
        {
            if(pendingTask.isReady())
            {
                // A result of 0 means the list arrived; 11 picks message labels3[5][0] and any
                // other value labels3[6][0].
                int i = pendingTask.getIntValue();
                pendingTask = null;
                button.hide();
                if(i == 0)
                {
                    // A list needs at least one entry to be shown; a count of 0 shows the
                    // message labels3[4][0] instead.
                    if(list.count > 0)
                    {
                        setList(list);
                        refresh();
                        listReady = true;
                    } else
                    {
                        dialog = UiMessages.createPositionedTextBox(0, 0, labels3[4][0], this, this);
                    }
                } else
                {
                    dialog = UiMessages.createPositionedTextBox(0, 0, i != 11 ? labels3[6][0] : labels3[5][0], this, this);
                }
            }
        } else
        if(listReady)
            super.paint(canvas2);
    }

    public String getSelectedName()
    {
        return list.names[selectedIndex()];
    }

    public String getSelectedDescription()
    {
        String s = list.descriptions[selectedIndex()];
        // Returns null for an empty description instead of the placeholder shown in the row.
        return s != null && !s.equals("") ? s : null;
    }

    public void hide()
    {
        super.hide();
        // Hides the detail panel as well, because it was added as a child.
        detailPanel.startHide();
    }

    private ItemShopData list;
    private DialogBox button;
    private DialogBox dialog;
    private IntValue pendingTask;
    private boolean listReady;
    private int lineHeight;
    private int charWidth;
    private String labels3[][];
    private TextLabel2 nameLabel;
    private TextLabel2 descLabel;
    private DialogBox detailPanel;
}
