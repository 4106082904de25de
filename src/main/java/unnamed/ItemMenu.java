/*
 * Lays out, scrolls and draws a list menu and a level select view from a pool of item slots
 * (items) and one record per screen row (rows). initLists allocates the pools. setRowData then
 * measures and packs one row's labels into the pool. After layoutList or setListRect has sized
 * listRect, setRowItems places each visible slot in items, itemPoints and MainCanvas.slotX/slotY.
 * drawRow reads visibleIndexes, itemPoints and the row's selection to draw item text, title, hint,
 * soft keys and side markers. nextItem/prevItem and nextOption/prevOption move the selection in
 * vertical and horizontal mode, and the fonts and marker hit edges are static, so every instance
 * shares them.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;

public class ItemMenu
{

    /**
     * Length of items, set by initLists; setRowItems rejects counts above it and destroy walks it.
     */
    public int itemCapacity;
    /**
     * Length of rows, set by initLists; setRowItems and setRowData ignore rows outside
     * 0..rowCount-1 once past their first access.
     */
    public int rowCount;
    /**
     * Number of laid-out slots. In vertical mode it is the item count capped at maxVisible less
     * the -1 entries; in horizontal mode it is fixed at 2. drawRow draws at most this many slots.
     */
    public int visibleCount;
    /**
     * Resource 2050, drawn centred under GameCore.titleImage in drawLevelSelect; its width also
     * recentres every selectRegions x.
     */
    BitmapHolder titleImage;
    /**
     * Sheet that drawLevelSelect cuts level pieces and the bobbing marker from, using
     * selectRegions.
     */
    BitmapHolder selectImage;
    /**
     * Chosen through footerIds[GameCore.levelIndex] in loadImages and drawn above the bottom text
     * band in drawLevelSelect when the screen is taller than 176.
     */
    public BitmapHolder footerImage;
    /**
     * Drawn in drawRow on row 2 while GameCore.unlockedLevel is 0, at the same spot for each item
     * drawn.
     */
    public BitmapHolder arrowImage;
    /**
     * Loaded from resource 2055 on first use by drawSideMarkers or loadImages; its height also
     * sets the bottom band in drawLevelSelect.
     */
    public BitmapHolder markerImage;
    
    
    /**
     * Drawn centred at the top of row 0 only, and only when non-null.
     */
    public BitmapHolder cornerImage;
    /**
     * Null until loadImages runs, and drawLevelSelect indexes it without a check.
     */
    int selectRegions[][];
    /**
     * Indexed by GameCore.levelIndex in loadImages to choose the footer image resource, so levelIndex
     * must stay in 0..9.
     */
    public int footerIds[]={
        0x3c00,0x3c00,0x3c00,
        0x3c01,0x3c01,0x3c01,
        0x3c02,0x3c02,
        0x3c03,0x3c03};
    /**
     * Cycles 0..4 in drawSideMarkers; markerFrame/2 is 1 only for ticks 2 and 3, which shifts the
     * side markers for those two frames.
     */
    short markerFrame = 0;
    /**
     * Cycles 0,1 in drawLevelSelect, giving marker offsets of 0, +1, 0, -1 pixels as bobDirection
     * flips.
     */
    int bobOffset = 0;
    /**
     * Flips between -1 and 1 every second drawLevelSelect call, so the marker offset
     * bobOffset*bobDirection bobs the selection marker.
     */
    int bobDirection = -1;
    int layoutState = 0;
    
    /**
     * Static edges of the last drawn side markers, set by drawSideMarkers and shared across all
     * instances.
     */
    public static int hitLeft;
    /**
     * hitTop lies 10 pixels above the markers' top, and hitRight lies 15 pixels left of the right
     * marker's outer piece.
     */
    public static int hitTop;
    public static int hitRight;

    /**
     * Font of the row title and of header sizing; creating an ItemMenu, setFonts or initLists
     * changes all four fonts for every instance.
     */
    public static byte fontStyle;
    /**
     * Font of the item labels: setRowData measures item widths with it, drawRow draws items in it
     * and it sets the line pitch in setRowItems and layoutList.
     */
    public static byte titleFont;
    /**
     * Font of the hint text, used both to measure it in setRowData and to draw it in drawRow.
     */
    public static byte itemFont;
    public static byte hintFont;

    /**
     * Pool of itemCapacity item slots; a labelIndex of -1 means no item and -2 means no label
     * index.
     */
    public ReadBuffer items[];
    /**
     * Per-row records holding title and hint labels, selection, item count, soft keys and the next
     * and parent screens.
     */
    public DecodeState rows[];

    /**
     * Maps each on-screen slot to an item index, -1 for an empty slot; drawRow stops at the first
     * -1.
     */
    public int visibleIndexes[];
    /**
     * Draw position of each slot k, read by drawRow for item visibleIndexes[k].
     */
    public Point itemPoints[];

    /**
     * Recomputed by updateHeader after each list resize; layoutTitle places the title from its y.
     */
    public Bounds headerRect;
    /**
     * Area the vertical list is centred in; reset copies the whole screen into it until layoutList
     * or setListRect narrows it.
     */
    public Bounds listRect;
    public Point titlePoint;
    public Point hintPoint;

    public int layoutMode;
    // 0 = vertical
    // 1 = horizontal

    public int pendingIndex;
    public int arrowColor;

    public int backColor;
    /**
     * Selected item colour; dimColor colours the other items and the hint.
     */
    public int highlightColor;
    public int dimColor;

    public long frameTime;

    /**
     * Floor on listRect.height in layoutList and setListRect, applied after the screen-space cap,
     * so it wins when they conflict.
     */
    public int minHeight;
    public int paddingExtra;
    /**
     * Capped at 11 because initLists sizes visibleIndexes and itemPoints to 11 entries.
     */
    public int maxVisible;

    /**
     * Sets the defaults, including the shared static fonts. reset skips the still-null pools, so
     * initLists must run before any row is set or drawn.
     */
    public ItemMenu()
    {
        fontStyle = 0;
        titleFont = 0;
        itemFont = 1;
        hintFont = 1;
        layoutMode = 0;
        pendingIndex = -1;
        arrowColor = -1;
        backColor = 0xff000000;
        highlightColor = 0xffff0000;
        dimColor = 0xffffffff;
        frameTime = 0;
        minHeight = 0;
        paddingExtra = 0;
        maxVisible = 11;
        reset();
    }

    /**
     * Draws one half of markerImage, whose width holds two side-by-side pieces; srcX selects the
     * left or right half.
     */
    private void drawPart(Graphics g, int baseX, int baseY, int srcX, int frame)
    {
        GameCore.renderer.drawImage(g, markerImage, baseX, baseY, srcX, 0, markerImage.width >> 1, markerImage.height, frame, 1);
    }

    public void setFonts(byte style, byte title, byte item, byte hint)
    {
        fontStyle = style;
        titleFont = title;
        itemFont = item;
        hintFont = hint;
    }
        

    /**
     * Positions the items of one row after setRowData has packed them. fillVisible restarts the
     * window at item 0. itemCount is overwritten with count before the argument checks, so it
     * changes even when the method then returns early.
     */
    public void setRowItems(int row, int indices[], int count)
    {
        fillVisible();
        rows[row].itemCount = count;
        if (count > maxVisible)
            count = maxVisible;
                
        if (row < 0 || row >= rowCount || count <= 0 || count > itemCapacity)
            return;

        int h = GameCore.painter.getFontHeight(titleFont);
        // Rounds the font height up to an even value so later halving stays exact; with h=14 the
        // gap is 3 and the pitch is 17.
        if(h%2!=0) h++;
        int gap = h>>2;
        
        // Only -1 entries within the capped count are counted; setRowData skips these when
        // packing, so subtracting them matches the packed item count.
        int nulls = 0;
        if (indices != null)
        {
            for (int i = 0; i < count; i++)
            {
                if (indices[i] == -1)
                    nulls++;
            }
        }

        count -= nulls;
        rows[row].itemCount -= nulls;

        int xOff,yOff;
        
        switch (layoutMode)
        {
        case 0:
            visibleCount = count;
            xOff = listRect.x + 0;
            // Centres a block of visibleCount*(h+gap)-gap pixels in listRect. Example: listRect
            // y=40, height 200, h=14, gap=3, 5 items gives a block of 82, so yOff = 40+100-41 =
            // 99, and the later rows fall at 116, 133 and so on.
            yOff = listRect.y + (listRect.height>>1) + (-(visibleCount*(h+gap)-gap)>>1);
            MainCanvas.slotY=null;
            // MainCanvas receives a new array sized to visibleCount on each vertical layout,
            // filled with the same rows as the items.
            MainCanvas.slotY=new int[visibleCount];
            for (int slot = 0; slot < visibleCount; slot++)
            {
                items[slot].x = xOff;
                items[slot].y = yOff;
                
                // slotX is a quarter of the screen width, whatever xOff is.
                MainCanvas.slotX=GameCore.screenWidth>>2;
                MainCanvas.slotY[slot]=items[slot].y;
                        

                itemPoints[slot].x = items[slot].x;
                itemPoints[slot].y = items[slot].y;

                yOff += h + gap;
            }
            // Vertical mode ends here, so layoutHorizontal runs only for mode 1.
            return;

        case 1:
            visibleCount = 2;
            xOff = (GameCore.screenWidth>>2) + listRect.x;
            // (h+gap-gap) reduces to h, so one line of text is centred in listRect.
            yOff = listRect.y + (-(h+gap-gap)>>1) + (listRect.height>>1);
            // Every item shares one row; the x set here is replaced by layoutHorizontal for the
            // two slots starting at the selected item.
            for (int slot = 0; slot < count; slot++)
            {
                items[slot].x = xOff;
                items[slot].y = yOff;

                itemPoints[slot].x = items[slot].x;
                itemPoints[slot].y = items[slot].y;
            }

            layoutHorizontal(row);
            break;
        }
    }

    /**
     * Fills the row's title, hint, soft keys and screen links, and packs the non -1 item indices into the
     * front of items in order.
     */
    public void setRowData(int rowIndex, int itemIndices[], int nextScreens[], int titleIndex, int hintIndex, int count, int nextScreen, int parentScreen, int leftKey, int rightKey)
    {
        if (rowIndex < 0 || rowIndex >= rowCount)
            return;

        // Clears the window and every item slot before refilling, so nothing from a previously
        // shown row survives.
        clearVisible();
        for (int i = 0; i < itemCapacity; i++)
            items[i].reset();

        byte bytes[] = null;

        rows[rowIndex].titleLabel = titleIndex;
        // Both -1 and -2 mean no label index; a titleLabel of -2 makes drawRow use customTitle
        // instead.
        if (titleIndex != -1 && titleIndex != -2)
        {
            bytes = GameCore.labels[titleIndex].getBytes(StandardCharsets.ISO_8859_1);
            // The title is measured with fontStyle and the hint with itemFont, the same fonts
            // drawRow draws them in.
            rows[rowIndex].titleWidth = GameCore.painter.measureText(bytes, fontStyle);
            bytes = null;
        }

        rows[rowIndex].hintLabel = hintIndex;
        if (hintIndex != -1 && hintIndex != -2)
        {
            bytes = GameCore.labels[hintIndex].getBytes(StandardCharsets.ISO_8859_1);
            rows[rowIndex].hintWidth = GameCore.painter.measureText(bytes, itemFont);
            bytes = null;
        }

        rows[rowIndex].leftKey = leftKey;
        rows[rowIndex].rightKey = rightKey;

        // A selection kept from an earlier call survives only while it is in 0..count-1; otherwise
        // it returns to the first item.
        if(rows[rowIndex].selected<0||rows[rowIndex].selected>=count)
            rows[rowIndex].selected=0;
        
        
        // layoutTitle needs titleWidth, set just above, and headerRect from the last list sizing.
        if (titleIndex != -1 && titleIndex != -2)
            layoutTitle(rowIndex);
        else
            titlePoint.reset();

        int nulls = 0;
        if (itemIndices != null)
        {
            int j = 0;
            // Packs labels forward, skipping -1. Example: itemIndices {5,-1,7}, count 3 gives
            // items[0]=label 5 with nextScreens[0], items[1]=label 7 with nextScreens[2], and
            // itemCount 2.
            for (int i = 0; i < count; i++)
            {
                if (itemIndices[i] != -1)
                {
                    items[j].labelIndex = itemIndices[i];
                    items[j].textWidth = GameCore.painter.measureText(GameCore.labels[itemIndices[i]].getBytes(StandardCharsets.ISO_8859_1), titleFont);

                    // A next screen is paired with the original position i, not the packed position j,
                    // so nextScreens line up with itemIndices.
                    if (nextScreens != null && i < nextScreens.length)
                        items[j].target = nextScreens[i];

                    j++;
                    // j is held at the last slot, so any further entries overwrite
                    // items[items.length-1] rather than run past the array.
                    if (j >= items.length)
                        j = items.length - 1;
                } else
                {
                    nulls++;
                }
            }

        } else
        {
            // Without indices every slot becomes -2, which drawRow treats as an empty list unless
            // customText is set.
            for (int k = itemCapacity - 1; k >= 0; k--)
                items[k].labelIndex = -2;

        }
        if (itemIndices != null)
            rows[rowIndex].itemCount = count - nulls;
        else
            rows[rowIndex].itemCount = 0;

        // defaultTarget is the fallback next screen when the selected item has no target of its
        // own.
        rows[rowIndex].defaultTarget = nextScreen;
        rows[rowIndex].parentScreen = parentScreen;
    }
    
    /**
     * Row 6 or variant 4 draws the full-screen background view instead of the list; rowIndex -1
     * draws nothing.
     */
    public void drawRow(Graphics g, int rowIndex, int variant)
    {
        if(rowIndex==6||variant==4)
        {
            // GameCore.titleImage is loaded from resource 2052 the first time any branch of
            // drawRow needs it, and the cache is cleared after each such load.
            if (GameCore.titleImage == null)
            {
                GameCore.titleImage = new BitmapHolder();
                GameCore.titleImage.load(2052, null);
                ResourceStore.clearCache();

            }

            drawLevelSelect(g, rowIndex);
        }
        else if (rowIndex != -1)
        {
        if (cornerImage != null && rowIndex == 0)
        {
            // Shift binds looser than minus, so x is (screenWidth - width) >> 1, which centres the
            // image; the same pattern centres the other images here.
            GameCore.renderer.drawImage(g, cornerImage, GameCore.screenWidth - cornerImage.width >> 1, 0, 0, 0, cornerImage.width, cornerImage.height, 0, 0);
        }
        GameCore.setFontIndex(GameCore.painter, titleFont);
        GameCore.setClipRect(GameCore.painter, GameCore.screenRect);
        int charHeight = GameCore.painter.getFontHeight(titleFont);
        GameCore.gapX = rows[rowIndex].selected;
        int visEnd = visibleCount;
        // A first slot with -2 and no customText marks a row filled without indices, so no item
        // text and no side markers are drawn.
        if (items[0].labelIndex == -2 && items[0].customText == null)
            visEnd = 0;

        if (charHeight % 2 != 0)
            charHeight++;

        int selectedSlot = 0;
        // Drawing stops at the first -1 in visibleIndexes or at the first item with labelIndex -1.
        for (int k = 0; k < visEnd && visibleIndexes[k] != -1; k++)
        {
            if (items[visibleIndexes[k]].labelIndex == -1)
                break;
            int idx = visibleIndexes[k];
            // selectedSlot keeps the slot of the selected item, so the markers below frame it.
            if (rows[rowIndex].selected == idx)
            {
                selectedSlot = k;
                GameCore.setFontAndColor(GameCore.painter,titleFont,highlightColor);
            }
            else
                GameCore.setFontAndColor(GameCore.painter, titleFont, dimColor);

            byte bytes0[] = null;
            

            if (bytes0 == null)
            {
                // -2 with customText draws that text; any real label index draws the label's
                // ISO-8859-1 bytes.
                if (items[idx].labelIndex == -2 && items[idx].customText != null)
                {
                    GameCore.painter.drawString(g, itemPoints[k].x, itemPoints[k].y, (items[idx].customText).toString(), 0, 32);
                } else
                if (items[idx].labelIndex != -1 && items[idx].labelIndex != -2)
                {
                    byte labelBytes[] = GameCore.labels[items[idx].labelIndex].getBytes(StandardCharsets.ISO_8859_1);
                    if(GameCore.unlockedLevel==0)
                    {
                    if (rowIndex == 2)
                    {
                        // x is two arrow widths left of where label 20 starts when centred in font
                        // 0; y centres the arrow on slot 1's row using iconSize.
                        GameCore.renderer.drawImage(g, arrowImage, (GameCore.screenWidth-GameCore.painter.measureText(GameCore.labels[20].getBytes(StandardCharsets.ISO_8859_1), 0) >> 1) - arrowImage.width * 2,
                                itemPoints[1].y+(GameCore.iconSize-arrowImage.height>>1), 0, 0, arrowImage.width, arrowImage.height, 0, 1);
                    }
                   }
                    

                    GameCore.painter.drawBytes(g, itemPoints[k].x, itemPoints[k].y, labelBytes, 0, 32);
                }
            }
        }

        if (visEnd > 0)
        {
            // The markers frame the selected item's label on the row of selectedSlot, 5 pixels
            // lower. If the selected item is outside the window, selectedSlot stays 0.
            drawSideMarkers(g, GameCore.labels[items[rows[rowIndex].selected].labelIndex], itemPoints[selectedSlot].y+5, 1, true);
        }

        // -1 draws no title and -2 draws customTitle on the title bar when set. A label index
        // draws that label on every row but row 0, which skips the title bar.
        if (rows[rowIndex].titleLabel != -1)
        {
            GameCore.setFontAndColor(GameCore.painter, fontStyle, 0xff000000);
            if (rows[rowIndex].titleLabel == -2)
            {
                if (rows[rowIndex].customTitle != null)
                {
                    if (GameCore.titleImage == null)
                    {
                        GameCore.titleImage = new BitmapHolder();
                        GameCore.titleImage.load(2052, null);
                        ResourceStore.clearCache();

                    }
                    GameCore.renderer.drawImage(g, GameCore.titleImage, GameCore.screenWidth - GameCore.titleImage.width >> 1, 0, 0, 0, GameCore.titleImage.width, GameCore.titleImage.height, 0, 1);
                    // Precedence makes y (titleImage.height - iconSize) >> 1, centring an
                    // icon-sized line in the title bar.
                    GameCore.painter.drawString(g, 0, GameCore.titleImage.height-GameCore.iconSize>>1, rows[rowIndex].customTitle.toString(), 0, 32);
                }
            } else
            {
                if (GameCore.titleImage == null)
                {
                    GameCore.titleImage = new BitmapHolder();
                    GameCore.titleImage.load(2052, null);
                    ResourceStore.clearCache();

                }
                if (rowIndex!=0)
                {
                    GameCore.renderer.drawImage(g, GameCore.titleImage, GameCore.screenWidth - GameCore.titleImage.width >> 1, 0, 0, 0, GameCore.titleImage.width, GameCore.titleImage.height, 0, 1);
                    GameCore.painter.drawString(g, 0, GameCore.titleImage.height-GameCore.iconSize>>1, GameCore.labels[rows[rowIndex].titleLabel], 0, 32);
                }
            }
        }
        // -1 shows no hint, -2 draws GameCore.panel in its place, and a label index draws that
        // label in itemFont.
        if (rows[rowIndex].hintLabel == -1)
            ;
        else
        if (rows[rowIndex].hintLabel == -2)
        {
            GameCore.panel.draw(g);
        } else
        {
            GameCore.setFontAndColor(GameCore.painter, itemFont, dimColor);
            GameCore.painter.drawString(g, 0,0,GameCore.labels[rows[rowIndex].hintLabel] , 0, 34);
        }
        }
        // Soft keys are drawn on every screen except screen 0; row -1 has none.
        if(MenuScene.currentScreen!=0 && rowIndex != -1)
        GameCore.drawSoftKeys(rows[rowIndex].leftKey, rows[rowIndex].rightKey, g);
    }
    
    /**
     * Draws a two-piece marker on each side of centred text and records the hit edges. Screens 132
     * pixels wide or narrower return at once, leaving the hit edges from the last drawn call.
     */
    public void drawSideMarkers( Graphics g, String text, int y,int font, boolean highlighted)
    {
        if (GameCore.screenWidth<=132) return;
        if(markerImage==null)
        {
        markerImage = new BitmapHolder();
                    markerImage.load(2055, null);
                    ResourceStore.clearCache();
        }
        
        // With a 20-pixel-wide marker, ticks 2 and 3 give leftShift 0 and rightShift 9, and the
        // other ticks give 11 and 2, so the halves slide apart and together.
        int leftShift = markerFrame/2== 1? 0 : (markerImage.width >> 1) + 1;
        int rightShift = markerFrame/2== 1? (markerImage.width >> 1) - 1 : 2;
        
        // Highlighted markers use frame 2 on the left and frame 0 on the right; unhighlighted ones
        // use the reverse.
        int leftFrame = !highlighted? 0 : 2;
        // Left marker x is the text's left edge minus three marker widths, pulled 10 pixels inward
        // on screen 6 or when overlayMode is 4.
        int x = (GameCore.screenWidth - GameCore.painter.measureText(text.getBytes(StandardCharsets.ISO_8859_1), font) >> 1) - (markerImage.width ) * 3;
                if(!GameScreen.paused&&(MenuScene.currentScreen == 6||GameCore.overlayMode==4)) x+=10;
        int markerY = y + (GameCore.painter.getFontHeight((byte)font) - markerImage.height >> 1);
        hitLeft = x - 15;
        hitTop = markerY - 10;
        
        
            drawPart(g, x - leftShift, markerY, 0, leftFrame);
            drawPart(g, x - rightShift, markerY, markerImage.width >> 1, leftFrame);
            // The right marker sits three marker widths past the text's right edge, less half a
            // width.
            int rightX = (GameCore.screenWidth + GameCore.painter.measureText(text.getBytes(StandardCharsets.ISO_8859_1), font) >> 1) + (markerImage.width)*3 - (markerImage.width>> 1) ;
            if(!GameScreen.paused&&(MenuScene.currentScreen == 6||GameCore.overlayMode==4))rightX-=10;
            
        int  rightFrame=highlighted?0:2;

           
            drawPart(g, rightX + rightShift, markerY, markerImage.width >> 1, rightFrame);
            drawPart(g, rightX + leftShift, markerY, 0, rightFrame);
            hitRight = rightX + rightShift-15;
             if(markerFrame++ == 4)
                            markerFrame = 0;
    }
    
    /**
     * Returns parentScreen unchanged; -1 means the row has no parent screen.
     */
    public int getParentScreen(int row)
    {
        if (rows[row].parentScreen != -1)
            return rows[row].parentScreen;
        return -1;
    }

    /**
     * Loads what drawLevelSelect reads without null checks, so it must run first; the footer
     * depends on GameCore.levelIndex at call time.
     */
    public void loadImages()
    {
        if(markerImage==null)
        {
        markerImage = new BitmapHolder();
                    markerImage.load(2055, null);
        }
        // Each selectRegions row holds six values: source x, y, width, height, then destination x, y;
        // drawLevelSelect uses rows 10 and up and row 20.
        selectRegions = parseTable(2059, 6);
        titleImage = new BitmapHolder();
        titleImage.load(2050, null);
        selectImage = new BitmapHolder();
        selectImage.load(2051, null);
        footerImage = new BitmapHolder();
        footerImage.load(footerIds[GameCore.levelIndex], null);
        ResourceStore.clearCache();
    }

    /**
     * markerImage and selectRegions are kept, so a later drawSideMarkers call still has its image.
     */
    public void releaseImages()
    {
        titleImage = null;
        selectImage = null;
        footerImage = null;
        ResourceStore.clearCache();
    }

    /**
     * Returns a new Bounds filled by copyFrom rather than listRect itself.
     */
    public Bounds getListRect()
    {
        Bounds r = new Bounds();
        r.copyFrom(listRect);
        return r;
    }

    /**
     * Values other than 0 and 1 are ignored.
     */
    public void setLayoutMode(int mode)
    {
        if (mode < 2 && mode >= 0)
            layoutMode = mode;
    }

    public void setMinHeight(int h)
    {
        minHeight = h;
    }

    /**
     * Sizes listRect for count lines, centres it vertically, clips the panel to it and rebuilds
     * headerRect.
     */
    public void layoutList(int count)
    {
        listRect.reset();

        if(count>maxVisible)
            count=maxVisible;

        int h = GameCore.painter.getFontHeight(titleFont);
        if (h % 2 != 0)
            h++;
        int gap = h >> 2;

        int titleH = GameCore.painter.getFontHeight(fontStyle);
        if (titleH % 2 != 0)
            titleH--;

        // The header reserves an even-rounded-down title height plus paddingExtra plus two
        // fontStyle heights.
        int headerHeight = titleH + (paddingExtra + (GameCore.painter.getFontHeight(fontStyle) << 1));

        if (headerHeight % 2 != 0)
            headerHeight--;

        listRect.x = 0;
        listRect.width = GameCore.screenWidth;
        // Height is count lines plus gaps plus one extra line; with h=14, gap=3 and 5 items this
        // is 12 + 14 + 70 = 96.
        listRect.height = (count - 1) * gap + (h + count * h);

        if (listRect.height > GameCore.screenHeight - headerHeight)
            listRect.height = GameCore.screenHeight - headerHeight;

        if (listRect.height < minHeight)
            listRect.height = minHeight;

        // Forced even so the centring below splits the spare space exactly.
        if (listRect.height % 2 != 0)
            listRect.height--;

        listRect.y = GameCore.screenHeight - listRect.height >> 1;
        Bounds r = new Bounds();
        r.copyFrom(listRect);
        // The panel clip is inset 5 pixels on the left of the list area.
        r.x += 5;
        r.width -= 5;
        GameCore.setClipRect(GameCore.panel.renderer, r);
        updateHeader();
    }

    public void setMaxVisible(int n)
    {
        // Larger values are ignored; values of 11 or less, including zero or negative ones, are
        // taken.
        if (n <= 11)
            maxVisible = n;
    }

    /**
     * Lays the visible items out side by side from the selected item, separated by gaps of one
     * eighth of the screen width and centred as a group.
     */
    public void layoutHorizontal(int rowIndex)
    {
        // Example: screen 240, two items 40 and 60 wide: gap 30, total 130, x starts at 55, and
        // the items land at 55 and 125.
        switch (layoutMode)
        {            
        case 1:
            int w = GameCore.screenWidth;
            int len = 0;
            int idx = rows[rowIndex].selected;
            // Reads items from the selected one onward, so selected+visibleCount must not go past
            // itemCapacity.
            for (int i = 0; i < visibleCount; i++)
                len += items[idx + i].textWidth;

            int gap = 0;
            if (visibleCount > 1)
                gap = w >> 3;

            int total = !(visibleCount > 1)? len : len + (visibleCount - 1) * gap;
            
                int x =  (w - total) >> 1 ;
                

                for (int j = 0; j < visibleCount; j++)
                {
                    int item = idx + j;
                    items[item].x = x;
                    itemPoints[j].x = x;
                    // Each step advances by the width of the current item and the gap.
                    int measured = idx + j;
                    if (measured >= 0)
                        x += items[measured].textWidth + gap;
                }

                return;
        }
    }

    /**
     * Centres the title across the screen, or starts it at 0 when wider. Example: w=240, tw=100
     * gives x 70. y is half the even-rounded font height below headerRect.y.
     */
    public void layoutTitle(int rowIndex)
    {
        titlePoint.reset();

        int w = GameCore.screenWidth;
        int tw = rows[rowIndex].titleWidth;
        
        
        
        int max = (0 + w);
        // Both branches reduce to the larger of tw and w.
        int startX = tw - max>0? w+tw - max:w;
        
        int startY = 0;
        
        startX = (startX - tw) >> 1;
        int h = GameCore.painter.getFontHeight(fontStyle);
        if (h % 2 != 0)
            h++;
        startY = h >> 1;
        titlePoint.x = startX;
        titlePoint.y = headerRect.y + startY;
    }

    /**
     * Moves the selection down in vertical mode and wraps past the last item to the first.
     * panel.scrollBy(2) runs in either mode.
     */
    public void nextItem(int rowIndex)
    {
        if (layoutMode == 0)
        {
            if (rows[rowIndex].selected < rows[rowIndex].itemCount - 1)
            {
                rows[rowIndex].selected++;
                if (rows[rowIndex].selected > visibleIndexes[visibleCount - 1])
                {
                    // The window is moved so it ends on the new selection. Example: visibleCount
                    // 5, window 0..4, selection 4 to 5 gives a window of 1..5, with slots past
                    // itemCount set to -1.
                    int first = rows[rowIndex].selected - (visibleCount - 1);
                    for (int slot = 0; slot < maxVisible; slot++)
                        if (first + slot < rows[rowIndex].itemCount)
                            visibleIndexes[slot] = first + slot;
                        else
                            visibleIndexes[slot] = -1;

                }
            } else
            {
                // Wrapping to the first item restores the window 0,1,2… through fillVisible.
                rows[rowIndex].selected = 0;
                if (rows[rowIndex].itemCount > 0)
                    fillVisible();
            }
        }
        GameCore.panel.scrollBy(2);
    }

    /**
     * Moves the selection up in vertical mode and wraps from the first item to the last when there
     * are at least two; panel.scrollBy(1) runs in either mode.
     */
    public void prevItem(int rowIndex)
    {
        if (layoutMode == 0)
        {
            if (rows[rowIndex].selected > 0)
            {
                rows[rowIndex].selected--;
                if (rows[rowIndex].selected < visibleIndexes[0])
                {
                    // The window now starts at the new selection.
                    int first = rows[rowIndex].selected;
                    for (int slot = 0; slot < maxVisible; slot++)
                        if (first + slot < rows[rowIndex].itemCount)
                            visibleIndexes[slot] = first + slot;
                        else
                            visibleIndexes[slot] = -1;

                }
            } else
            if (rows[rowIndex].itemCount > 1)
            {
                rows[rowIndex].selected = rows[rowIndex].itemCount - 1;
                if (rows[rowIndex].selected > visibleCount - 1)
                {
                    int index = rows[rowIndex].selected;
                    // The backward fill ends the visible window on the last item.
                    for (int slot = visibleCount - 1; slot >= 0; slot--)
                    {
                        visibleIndexes[slot] = index;
                        index--;
                    }

                }
            }
        }
        GameCore.panel.scrollBy(1);
    }

    /**
     * Horizontal-mode selection change, wrapping at both ends; positions are not recomputed here.
     */
    public void nextOption(int rowIndex)
    {
        if (layoutMode == 1)
        {
            if (rows[rowIndex].selected < rows[rowIndex].itemCount - 1)
                rows[rowIndex].selected++;
            else
                rows[rowIndex].selected = 0;
        }
    }

    /**
     * With zero or one item, the selection stays at 0.
     */
    public void prevOption(int rowIndex)
    {
        if (layoutMode == 1)
        {
            if (rows[rowIndex].selected > 0)
                rows[rowIndex].selected--;
            else
            if (rows[rowIndex].itemCount > 1)
                rows[rowIndex].selected = rows[rowIndex].itemCount - 1;
        }
    }

    /**
     * True when the selected item has its own next screen or the row has a fallback one.
     */
    public boolean hasNextScreen(int rowIndex)
    {
        return items[rows[rowIndex].selected].target != -1 || rows[rowIndex].defaultTarget != -1;
    }

    public boolean hasParentScreen(int rowIndex)
    {
        return rows[rowIndex].parentScreen != -1;
    }

    /**
     * The selected item's next screen is returned before the row's own; -1 when neither is set.
     */
    public int getNextScreen(int rowIndex)
    {
        if (items[rows[rowIndex].selected].target != -1)
            return items[rows[rowIndex].selected].target;
        if (rows[rowIndex].defaultTarget != -1)
            return rows[rowIndex].defaultTarget;
        else
            return -1;
    }
    
    /**
     * Draws the level select view: selectImage pieces taken from selectRegions for each unlocked
     * level, the current level drawn on top, and the bobbing marker.
     */
    public void drawLevelSelect(Graphics g, int rowIndex)
    {
         // Content starts 20 pixels below the title bar on screens under 480 tall, and 70 pixels
         // below otherwise.
         int top;
         if(GameCore.screenHeight<480)
             top=20;
         else
             top=70;
        // Clears the whole screen to black before drawing.
        GameCore.renderer.drawRectOrAlpha(g, 0, 0, GameCore.screenWidth, GameCore.screenHeight, 0xff000000, true);
        GameCore.renderer.drawImage(g, GameCore.titleImage, GameCore.screenWidth - GameCore.titleImage.width >> 1, 0, 0, 0, GameCore.titleImage.width, GameCore.titleImage.height, 0, 1);
         GameCore.setFontAndColor(GameCore.painter, 0, 0xff000000);
         
         
         GameCore.painter.drawString(g,0, GameCore.titleImage.height-GameCore.iconSize>>1, GameCore.labels[31], 0, 32);
         
         GameCore.renderer.drawImage(g, titleImage, GameCore.screenWidth - titleImage.width >> 1, GameCore.titleImage.height+top, 0, 0, titleImage.width, titleImage.height, 0, 0);

        // selectRegions rows 10 and up hold the images of levels that are not selected, so
        // unlockedLevel must stay below 10.
        for(int i=0;i<=GameCore.unlockedLevel;i++)
        {
            // Example: unlockedLevel 2 with level 1 selected draws regions 10 and 12 here, then
            // region 1 on top below.
            if(i!=rows[rowIndex].selected)
        GameCore.renderer.drawImage(g, selectImage, (selectRegions[i+10][4]-(titleImage.width - GameCore.screenWidth>>1)), selectRegions[i+10][5]+GameCore.titleImage.height+top, selectRegions[i+10][0], selectRegions[i+10][1], selectRegions[i+10][2], selectRegions[i+10][3],0, 1);
        }
        
        // Destination x is shifted by half the width difference between titleImage and the screen,
        // so the pieces line up with the centred titleImage.
        GameCore.renderer.drawImage(g, selectImage, (selectRegions[rows[rowIndex].selected][4]-(titleImage.width - GameCore.screenWidth>>1)), selectRegions[rows[rowIndex].selected][5]+GameCore.titleImage.height+top, selectRegions[rows[rowIndex].selected][0], selectRegions[rows[rowIndex].selected][1], selectRegions[rows[rowIndex].selected][2], selectRegions[rows[rowIndex].selected][3],0, 1);

        // Region 20 is centred across the selected piece, its bottom at the piece's vertical
        // middle, then moved by the bob offset.
        GameCore.renderer.drawImage(g, selectImage, (selectRegions[rows[rowIndex].selected][4]+(selectRegions[rows[rowIndex].selected][2]-selectRegions[20][2]>>1)-(titleImage.width - GameCore.screenWidth>>1)),
                selectRegions[rows[rowIndex].selected][5]+(selectRegions[rows[rowIndex].selected][3]>>1)-selectRegions[20][3]-bobOffset*bobDirection+GameCore.titleImage.height+top, selectRegions[20][0], selectRegions[20][1], selectRegions[20][2], selectRegions[20][3],0, 1);
        
        if(GameCore.screenHeight>176)
        GameCore.renderer.drawImage(g, footerImage, GameCore.screenWidth - footerImage.width >> 1, GameCore.screenHeight-footerImage.height -GameCore.textRowHeight-markerImage.height -2, 0, 0, footerImage.width, footerImage.height, 0, 1);
        
                // A black band two text rows tall covers the bottom, where the level label and
                // markers are drawn.
                GameCore.renderer.drawRectOrAlpha(g, 0, GameCore.screenHeight-GameCore.textRowHeight-markerImage.height, GameCore.screenWidth, GameCore.textRowHeight*2, 0xff000000, true);

        String label=GameCore.labels[items[rows[rowIndex].selected].labelIndex];
        GameCore.setFontAndColor(GameCore.painter, 1, 0xffffffff);
        // Markers appear only once more than one level is unlocked.
        if(GameCore.unlockedLevel>0)
        drawSideMarkers(g, label,GameCore.titleImage.height+top+titleImage.height+10, 1, false);
         GameCore.painter.drawString(g,0, GameCore.titleImage.height+top+titleImage.height+10, label, 0, 32);
       
        // bob the selection marker up and down every other frame
        if(bobOffset++ == 1)
        {
            bobOffset = 0;
            bobDirection*=-1;
        }
        
    }

    /**
     * The header begins two fontStyle heights plus paddingExtra above the list and ends at the
     * list's bottom. Example: font 12, padding 0, list y 100 and height 96 give y 76 and height
     * 120.
     */
    public void updateHeader()
    {
        headerRect.reset();

        int h = (GameCore.painter.getFontHeight(fontStyle) << 1) + paddingExtra;
        headerRect.x = 0;
        headerRect.width = GameCore.screenWidth;
        headerRect.y = listRect.y - h;
        headerRect.height = h + listRect.height;
    }

    public void resetMinHeight()
    {
        minHeight = 0;
    }

    /**
     * Empties the window: every slot and its point become -1, and visibleCount becomes 0.
     */
    void clearVisible()
    {
        for (int i = maxVisible - 1; i >= 0; i--)
        {
            visibleIndexes[i] = -1;
            itemPoints[i].set(-1, -1);
        }

        visibleCount = 0;
    }

    /**
     * Sets the window to 0,1,2… for up to maxVisible slots; slots past itemCapacity keep their old
     * values.
     */
    void fillVisible()
    {
        for (int i = 0; i < maxVisible && i < itemCapacity; i++)
            visibleIndexes[i] = i;
    }

    /**
     * Like layoutList but keeps the caller's x, width and height. The height is capped to leave
     * room for three unrounded fontStyle heights plus paddingExtra, then raised to minHeight and
     * recentred.
     */
    public void setListRect(Bounds r)
    {
        listRect.reset();
        listRect.copyFrom(r);
        int h = GameCore.painter.getFontHeight(fontStyle);
        int reserved = h + (paddingExtra + (h << 1));
        if (listRect.height > GameCore.screenHeight - reserved)
            listRect.height = GameCore.screenHeight - reserved;

        if (listRect.height < minHeight)
            listRect.height = minHeight;

        listRect.y = GameCore.screenHeight - listRect.height >> 1;
        Bounds clip = new Bounds();
        clip.copyFrom(listRect);
        clip.x += 5;
        clip.width -= 5;
        GameCore.setClipRect(GameCore.panel.renderer, clip);
        updateHeader();
    }

    /**
     * Drops the pools, rects and points; reset and initLists accept the nulls, but every other
     * method needs initLists again first.
     */
    public void destroy()
    {
        if (headerRect != null)
            headerRect = null;
        if (listRect != null)
            listRect = null;
        if (visibleIndexes != null)
            visibleIndexes = null;
        if (itemPoints != null)
        {
            for (int i = maxVisible - 1; i >= 0; i--)
                itemPoints[i] = null;

            itemPoints = null;
        }
        if (items != null)
        {
            for (int i = itemCapacity - 1; i >= 0; i--)
                if (items[i] != null)
                    items[i] = null;

            items = null;
        }
        if (rows != null)
        {
            for (int i = rowCount - 1; i >= 0; i--)
                if (rows[i] != null)
                    rows[i] = null;

            rows = null;
        }
        if (titlePoint != null)
            titlePoint = null;
        if (hintPoint != null)
            hintPoint = null;
    }

    public void setColors(int index, int arrow, int back, int highlight, int dim)
    {
        pendingIndex = index;
        arrowColor = arrow;
        backColor = back;
        highlightColor = highlight;
        dimColor = dim;
    }

    /**
     * Zero for either size returns without changes. Fonts, padding and some colours are reset,
     * while highlightColor, dimColor and layoutMode keep their values.
     */
    public void initLists(int itemCap, int rowCap)
    {
        if (itemCap == 0 || rowCap == 0)
            return;
        destroy();
        minHeight = 0;
        paddingExtra = 0;

        fontStyle = 0;
        titleFont = 0;
        itemFont = 1;
        hintFont = 1;

        pendingIndex = -1;
        arrowColor = -1;
        backColor = 0xff000000;
        
        headerRect = new Bounds();
        listRect = new Bounds();
        titlePoint = new Point();
        hintPoint = new Point();
        maxVisible = 11;
        // Window and point arrays always get 11 entries here, whatever maxVisible was before.
        visibleIndexes = new int[maxVisible];
        itemPoints = new Point[maxVisible];
        for (int i = maxVisible - 1; i >= 0; i--)
            itemPoints[i] = new Point();

        itemCapacity = itemCap;
        items = new ReadBuffer[itemCapacity];
        int i;
        for (i = itemCapacity - 1; i >= 0; i--)
            items[i] = new ReadBuffer(this);

        rowCount = rowCap;
        rows = new DecodeState[rowCount];
        for (i = rowCount - 1; i >= 0; i--)
            rows[i] = new DecodeState(this);

        reset();
    }
    /**
     * Parses a comma-separated integer table that ends with '$' into rows of the given number of columns. Values
     * not followed by a comma are dropped, and the row count is commas/columns.
     */
    public int[][] parseTable(int num, int columns)
    {
        StringBuffer buf = new StringBuffer();

        byte[] data = ResourceStore.getBytes(num);
        ByteArrayInputStream bais =  new ByteArrayInputStream (data);
        char c = (char) bais.read();
        int commas = 0;
        // first pass: count the comma-separated values up to the '$' terminator
        while (c!=36)
        {
            if(c==44) commas+=1;
            
            c = (char) bais.read();
            
        }
        
        int [] dims=new int[2];
        dims[0]=commas/columns;
        dims[1]=columns;
        
        // Builds an int[commas/columns][columns] array.
        int t[][] = (int[][]) Array.newInstance(int.class, dims);
        
        // Second pass over a fresh stream of the same resource fills the table.
        data = ResourceStore.getBytes(num);
        bais =  new ByteArrayInputStream (data);
        c = (char) bais.read();
        int i = 0;
        int j = 0;
        while (c!=36)
        {
            if(c==44)
            {
               // Example: "1,2,3,4,5,6,$" with 6 columns gives one row, while "1,2,3,4,5,6$" has
               // only 5 commas, giving zero rows. Text is trimmed before parsing, so spaces and
               // line breaks are dropped.
               t[i][j]=GameCanvas.parseInt(buf.toString().trim(),0);
               buf.delete(0,buf.length());
               
               j+=1;
               
               if(j==columns)
               {
                   
                   j=0;
                   i+=1;
               }
               
            }else
            {
              buf.append((char)c);
            }
            c = (char) bais.read();
            
        }
        return t;
    }

    /**
     * Returns to an empty state: listRect becomes the whole screen, the window is cleared and
     * every item and row record is reset, skipping pools not yet allocated.
     */
    public void reset()
    {
        frameTime = 0;
        if (titlePoint != null)
            titlePoint.reset();
        if (hintPoint != null)
            hintPoint.reset();
        if (listRect != null)
            listRect.copyFrom(GameCore.screenRect);
        if (visibleIndexes != null)
            clearVisible();
        visibleCount = 0;
        if (items != null)
        {
            for (int i = itemCapacity - 1; i >= 0; i--)
                items[i].reset();

        }
        if (rows != null)
            for (int i = rowCount - 1; i >= 0; i--)
                rows[i].reset();
    }
    
}
