/*
 * Runs a tree-shaped menu whose items are loaded from two resources: a list of labels, and a byte
 * stream giving each item's type and parent index. handleKey takes the type of the selected item's
 * parent and uses it to decide what each key does. A key can move among siblings, open a child,
 * change a global setting on Midlet, or add to a player name through multi-tap digit entry.
 * paintItems uses the same parent type to choose a layout. selectItem recomputes contentHeight for
 * the new group and then calls layout, so most selection changes go through it; isSkipped hides
 * items from navigation, counting and drawing.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Subclasses supply the abstract hooks. onAction handles FIRE on item types not handled here, and
 * onUnhandledKey handles LEFT or RIGHT on items that are neither settings nor in a type-0 group.
 * onSoundToggled runs after the sound flag flips, paintCustom draws group types without a built-in
 * layout, and onItemChanged runs when selectItem finds no height rule.
 */
public abstract class TextEntryMenu {

    /**
     * When true, layout centres the content block vertically; when false, the block sits near the
     * bottom of the screen.
     */
    public boolean centered;
    /**
     * Number of menu entries; valid item indices run from 1 to itemCount inclusive.
     */
    public int itemCount;
    /**
     * Index of the highlighted item. The type of its parent, itemTypes[itemParent[selected]],
     * drives both key handling and painting.
     */
    public int selected;

    /**
     * The item highlighted before the last LEFT or RIGHT move in a type-0 group. During a scroll,
     * paintItem draws its label at prevScrollOffset.
     */
    private int savedIndex = 0;

    /**
     * Type code per item, indexed from 1 to itemCount. Index 0 is never filled, so it stays 0 and
     * serves as the type of the root group that holds top-level items.
     */
    public byte[] itemTypes;
    /**
     * Parent index per item. Siblings share a value, and a value of 0 puts the item in the root
     * group.
     */
    public byte[] itemParent;

    private Midlet midlet;

    public String[] itemLabels;
    public int itemHeight;

    /**
     * Horizontal shift of the current label. Once its magnitude exceeds a quarter of the button
     * width, paintItem switches to clipped, shifted drawing.
     */
    private int scrollOffset = 0;
    private int prevScrollOffset = 0;

    /**
     * Checked on FIRE, so a running scroll is stopped before the press is handled.
     */
    private boolean scrolling = false;

    private Timer timer;

    /**
     * Setting both offsets back to 0 makes the next paintItem use normal centred drawing.
     */
    public final void stopScroll()
    {
        scrolling=false;
        timer.cancel();
        scrollOffset=prevScrollOffset=0;
    }

    /**
     * Indexed by digit plus one, from 1 to 10. Slot 0 stays empty because currentKey 0 means no
     * key is pending.
     */
    private KeyGroup[] groups;
    /**
     * The group whose character is pending, or 0 when nothing is pending.
     */
    private int currentKey;
    /**
     * Position of the pending character within groups[currentKey].chars.
     */
    private int keyPos;

    // characters cycled through by repeated presses of one number key
    private static class KeyGroup {
        /**
         * How many of the five slots take part in the cycle. Slots past size hold empty strings
         * and are never reached, because keyPos wraps to 0 first.
         */
        public int size;
        public String[] chars;

        public KeyGroup(int size, String c0, String c1, String c2, String c3, String c4)
        {
            this.size = size;
            chars=new String[5];
            chars[0]=c0;
            chars[1]=c1;
            chars[2]=c2;
            chars[3]=c3;
            chars[4]=c4;
        }
    }

    public TextEntryMenu(Canvas canvas) {
    }

    /**
     * Time of the last digit press or commit, compared against the timeout by checkTimeout.
     */
    private long lastKeyTime;
    /**
     * Milliseconds after the last press beyond which the pending character is committed, so
     * another press of the same digit starts a new character instead of cycling.
     */
    private int multiTapTimeout = 400;

    /**
     * Index into midlet.menuTexts of the heading that paintTextInput shows.
     */
    private static int titleIndex = 5;

    public static int onTextIndex = 6;
    public static int offTextIndex = 7;

    /**
     * Index into midlet.menuTexts of the heading that paintTitle shows.
     */
    private static int headerIndex = 10;

    /**
     * Longest player name accepted. Once it is reached, commits add nothing and keyPos stops
     * advancing.
     */
    private static int maxTextLength = 8;

    /**
     * Must run before any key or paint call, since it builds the item arrays and key groups that
     * both use. Labels are read as one string split into entries. The parents resource gives two
     * bytes per item in item order, type first and then parent index. For a menu that is not
     * centred, top starts at the given height until selectItem calls layout.
     */
    public final void init(Midlet midlet, int height, String labelsPath, String parentsPath, boolean center) {
        this.midlet = midlet;
        // Rows are half a button tall. left centres a button horizontally; for example, screen
        // width 176 and button width 120 give left 28.
        itemHeight = Midlet.buttonHeight / 2;
        left = (Midlet.screenWidth - Midlet.buttonWidth) / 2;
        centered = center;
        if (!center) {
            top = height;
        }

        ResourceReader labels = new ResourceReader(labelsPath);

        ResourceReader parents = new ResourceReader(parentsPath);

        try {
            String labelText = labels.readString();
            itemCount=Collision.countEntries(labelText);
            // Each array gets one extra slot so items are addressed from 1, which leaves slot 0 as
            // the root.
            itemLabels = new String[itemCount+1];
            itemTypes=new byte[itemCount+1];
            itemParent=new byte[itemCount+1];
            for(int i=1;i<=itemCount;i++) {
                itemLabels[i]=Collision.entryAt(labelText, i);
                itemTypes[i]=parents.readByte();
                itemParent[i]=parents.readByte();
            }
            labels.close();
            parents.close();
        } catch (Exception e) {
        }

        // Digit d maps to groups[d+1]. The 0 key gives punctuation and 0, the 1 key gives a space
        // and 1, and keys 2 to 9 give their letters followed by the digit itself.
        groups=new KeyGroup[11];
        groups[1]=new KeyGroup(5, "0", ".", ",", "-", "!");
        groups[2]=new KeyGroup(2, " ", "1", "", "", "");
        groups[3]=new KeyGroup(4, "A", "B", "C", "2", "");
        groups[4]=new KeyGroup(4, "D", "E", "F", "3", "");
        groups[5]=new KeyGroup(4, "G", "H", "I", "4", "");
        groups[6]=new KeyGroup(4, "J", "K", "L", "5", "");
        groups[7]=new KeyGroup(4, "M", "N", "O", "6", "");
        groups[8]=new KeyGroup(5, "P", "Q", "R", "S", "7");
        groups[9]=new KeyGroup(4, "T", "U", "V", "8", "");
        groups[10]=new KeyGroup(5, "W", "X", "Y", "Z", "9");

        currentKey=0;
    }

    /**
     * Branch order matters. Text-entry digits are handled first, then the type-23 and type-117
     * groups, and only after that the generic navigation, FIRE, LEFT/RIGHT and delete branches.
     */
    public final void handleKey(int key, int keyCode) {

        int nextSel=selected;
        byte t;

        // t is read once, before any branch changes selected, so every branch acts on the group
        // the press started in.
        t=itemTypes[itemParent[selected]];

        // keyCodes 48 to 57 are Canvas.KEY_NUM0 to KEY_NUM9. In groups of type 8 or 14 they feed
        // multi-tap entry and do nothing else.
        if((t==8 || t==14)&&keyCode>47&&keyCode<58)
        {
            // Checking the timeout first commits a stale pending character, so a late press of the
            // same digit starts fresh rather than cycling.
            checkTimeout();
            // A repeat of the pending digit advances to the next character. For key 2 (group 3,
            // size 4), presses give A, B, C, 2; the fifth press makes keyPos 4, which fails the
            // size test and wraps back to A.
            if(currentKey+47==keyCode)
            {
                if(midlet.playerName.length()<maxTextLength)
                    keyPos++;
                if(keyPos+1>groups[currentKey].size)
                    keyPos=0;
            }
            else
            {
                // A different digit commits the old digit's pending character, then starts a new
                // cycle at position 0.
                if(currentKey!=0)
                    commitChar();
                currentKey=keyCode-47;
                keyPos=0;
            }
            markTime();
            return;
        }

        // In type-23 groups the soft keys select the item one or two places after the current one,
        // the same items whose labels paintPage draws. The type of the newly selected item then
        // picks the action.
        if(t==23)
        {
            if(key==KeyMapper.SOFT_KEY_LEFT)
            {
                selectItem(selected+1);
            }
            else if(key==KeyMapper.SOFT_KEY_RIGHT)
            {
                selectItem(selected+2);
            }
            
            // Type 20 turns sound on, type 21 turns it off. Both save, unmute and then jump to item 2.
            if(itemTypes[selected]==20)
            {
                Midlet.qSoundOn=true;
                Midlet.saveSettings();
                Midlet.muted=false;

                try {
                    midlet.menuScreen.soundPlayer.playMidi("/sounds/musm");
                }
                catch(Exception e)
                {}
                selectItem(2);
            }
            else if(itemTypes[selected]==21)
            {
                Midlet.qSoundOn=false;
                Midlet.saveSettings();
                Midlet.muted=false;
                selectItem(2);
            }
            else if(itemTypes[selected]==2)
            {
                selectItem(itemParent[selected]);
                midlet.exit();
            }
            else if(itemTypes[selected]==10)
            {
                selectItem(itemParent[selected]);
            }
            else if(itemTypes[selected]==3)
            {
                midlet.showMenu((byte)2);
            }

            if((key==KeyMapper.SOFT_KEY_LEFT||key==KeyMapper.SOFT_KEY_RIGHT)&&midlet.gameScreen!=null)
                return;
            return;
        }
        // In type-117 groups only the soft keys act. LEFT checks the current item. RIGHT first
        // advances selected by one without calling selectItem, so contentHeight and top keep their
        // old values.
        if(t==117)
        {
            if(key!=KeyMapper.SOFT_KEY_LEFT)
            {
                if(key!=KeyMapper.SOFT_KEY_RIGHT)
                    return;
                selected++;
            }
            if(itemTypes[selected]==3)
            {
                midlet.showMenu((byte)2);
                return;
            }
            else if(itemTypes[selected]==115)
            {
                selectItem(15);
            }
            return;
        }

        // Up and down move among siblings only outside type-0 groups. In a type-0 group they fall
        // through to the LEFT and RIGHT branches below.
        if (key == KeyMapper.DOWN && t!=0) {
            // Steps forward, wrapping from itemCount to 1, until it finds an item with the same
            // parent that isSkipped does not hide. If there is no other such sibling, it ends back
            // on the current item.
            do {
                nextSel++;
                if (nextSel > itemCount) {
                    nextSel = 1;
                }
            } while (itemParent[nextSel] != itemParent[selected]||isSkipped(nextSel));
            selected = nextSel;

        } else if (key == KeyMapper.UP && t!=0) {
            do {
                nextSel--;
                if (nextSel < 1) {
                    nextSel = itemCount;
                }
            } while (itemParent[nextSel] != itemParent[selected]||isSkipped(nextSel));
            selected = nextSel;

        }
        else if ( key == KeyMapper.FIRE ) {
            // A scroll in progress is stopped before the press is acted on, so the next paint
            // draws without offsets.
            if(scrolling)
                stopScroll();
            // Container types open their first child, the lowest index whose parent is the
            // selected item. If there is no child, the selection does not change.
            if(itemTypes[selected]==0||itemTypes[selected]==9||itemTypes[selected]==7||itemTypes[selected]==6||itemTypes[selected]==23||itemTypes[selected]==8||itemTypes[selected]==14) {
                for(int i=0;i<=itemCount;i++)
                    if(itemParent[i]==selected)
                    {
                        selectItem(i);
                        break;
                    }
            }
            else if(itemTypes[selected]==1) {
                // In a type-8 group the pending character is committed first. The game starts only
                // once the name has at least one character.
                if(t==8)
                {
                    commitChar();
                    if(midlet.playerName.length() > 0)
                    {
                        midlet.startGame();
                        return;
                    }
                }
                else
                    midlet.startGame();
            }
            else if(itemTypes[selected]==2)
                midlet.exit();
            else if(itemTypes[selected]==3) {
                midlet.showMenu((byte) 1);
            }
            else if(itemTypes[selected]==4) {
                String infoStr = "";
                ResourceReader file = new ResourceReader("info.txt");
                try {
                    infoStr = file.readString();
                    file.close();
                } catch (Exception e) {
                }
                Alert alert = new Alert("Info", infoStr, null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                Midlet.display.setCurrent(alert);
            }
            else if(itemTypes[selected]==13)
                midlet.sendRecord();
            else if(itemTypes[selected]==15)
            {
                // The pending character is committed before the record is stored. Item 15 is then
                // selected so that its height and position are recomputed.
                commitChar();
                midlet.addRecord(Midlet.tour.nameAt(Midlet.tour.playerSlot()), Midlet.tour.totalScore);
                selectItem(15);
            }
            else if(itemTypes[selected]==11)
            {
                // toggle sound
                Midlet.qSoundOn=!Midlet.qSoundOn;
                onSoundToggled();
            }
            else if(itemTypes[selected]==10)
            {
                // Back action. A type-6 group saves settings first, and a type-8 group clears the
                // name and any pending key; both then return to the parent.
                if(t==6)
                {
                    // save settings
                    Midlet.saveSettings();
                }
                else if(t==8)
                {
                    midlet.playerName="";
                    keyPos=0;
                    currentKey=0;
                }
                selectItem(itemParent[selected]);
            }
            else if(itemTypes[selected]==19) {
                // Opens the child that matches the current sound state: a type-20 child when sound
                // is on, a type-21 child when it is off. If no child matches, the selection stays
                // put.
                for (int i = 0; i <= itemCount; i++)
                    if (itemParent[i] == selected)
                    {
                        if (Midlet.qSoundOn && ((itemTypes[i] == 20)) || ((!Midlet.qSoundOn) && (itemTypes[i] == 21))) {
                            selectItem(i);
                            break;
                        }
                    }
            }
            else if(itemTypes[selected]==22)
            {
                try {
                    midlet.platformRequest(Midlet.siteUrl);
                }
                catch(Exception e)
                {
                    // fall back to the first child item
                    for (int i = 0; i <= itemCount; i++)
                        if (itemParent[i] == selected)
                        {
                            selectItem(i);
                            break;
                        }
                }
            }
            else if(itemTypes[selected]>=69&&itemTypes[selected]<=75)
            {
                // Opens the first child. If there is no child, selection moves back three indices;
                // for example, item 12 goes to item 9.
                int found=0;
                for(int i=0;i<itemCount+1;i++)
                {
                    if(itemParent[i]==selected)
                    {
                        found=1;
                        selectItem(i);
                        break;
                    }
                }
                if(found==0)
                    selectItem(selected-3);
            }
            else if(itemTypes[selected] == 12)
            {
                // FIRE cycles the speed and sets frameTime from the table. It wraps past
                // maxSpeedIndex to 0; with maxSpeedIndex 3, index 3 becomes 4 % 4 = 0.
                Midlet.speedIndex++;
                Midlet.speedIndex%=(Midlet.maxSpeedIndex+1);
                Midlet.frameTime=Midlet.speedTable[Midlet.speedIndex];
            }
            else if(itemTypes[selected] == 16)
            {
                // Difficulty cycles through 1 to maxDifficulty. The modulo yields 0 after the top
                // value, and that 0 is raised to 1; with maxDifficulty 3, the value 3 becomes 4 %
                // 4 = 0 and then 1.
                Midlet.difficulty++;
                Midlet.difficulty%=Midlet.maxDifficulty+1;
                if(Midlet.difficulty==0)
                    Midlet.difficulty=1;
            }
            else
                onAction();
        } else if ( key == KeyMapper.LEFT || (key==KeyMapper.UP&&t==0)) {
            // LEFT, or UP in a type-0 group, lowers a setting and clamps it at its minimum. In a
            // type-0 group it otherwise moves to the previous visible sibling; all other items go
            // to onUnhandledKey.
            if(itemTypes[selected]==11)
            {
                // toggle sound
                Midlet.qSoundOn=!Midlet.qSoundOn;
                onSoundToggled();
            }
            else if(itemTypes[selected] == 12)
            {
                Midlet.speedIndex--;
                if(Midlet.speedIndex<0)
                    Midlet.speedIndex=0;
                Midlet.frameTime=Midlet.speedTable[Midlet.speedIndex];
            }
            else if(itemTypes[selected] == 16)
            {
                Midlet.difficulty--;
                if(Midlet.difficulty<1)
                    Midlet.difficulty=1;
            }
            else if(t==0)
            {
                // The outgoing item is kept for paintItem, which draws its label at
                // prevScrollOffset during a scroll.
                savedIndex = selected;
                do {
                    nextSel--;
                    if (nextSel < 1) {
                        nextSel = itemCount;
                    }
                } while (itemParent[nextSel] != itemParent[selected]||isSkipped(nextSel));
                selected = nextSel;

            }
            else
                onUnhandledKey(key);
        }
        else if (key == KeyMapper.RIGHT || (key==KeyMapper.DOWN&&t==0) ) {
            // Mirrors the LEFT branch. It raises speed or difficulty, clamped at their maximum, or
            // moves to the next visible sibling.
            if(itemTypes[selected]==11)
            {
                // toggle sound
                Midlet.qSoundOn=!Midlet.qSoundOn;
                onSoundToggled();
            }
            else if(itemTypes[selected] == 12)
            {
                Midlet.speedIndex++;
                if(Midlet.speedIndex>Midlet.maxSpeedIndex)
                    Midlet.speedIndex=Midlet.maxSpeedIndex;
                Midlet.frameTime=Midlet.speedTable[Midlet.speedIndex];
            }
            else if(itemTypes[selected] == 16)
            {
                Midlet.difficulty++;
                if(Midlet.difficulty>Midlet.maxDifficulty)
                    Midlet.difficulty=Midlet.maxDifficulty;
            }
            else if(t==0) {
                savedIndex = selected;
                do {
                    nextSel++;
                    if (nextSel > itemCount) {
                        nextSel = 1;
                    }
                } while (itemParent[nextSel] != itemParent[selected]||isSkipped(nextSel));
                selected = nextSel;
            }
            else
                onUnhandledKey(key);
        }
        else if(key==KeyMapper.SOFT_KEY_RIGHT&&(t==8||t==14))
        {
            // Delete commits the pending character first and then removes the last character, so
            // any pending character is the one deleted. For "AB" with C pending, the name becomes
            // "ABC" and then "AB".
            commitChar();
            if(midlet.playerName.length()==1)
            {
                midlet.playerName="";
                return;
            }
            if(midlet.playerName.length()>1)
                midlet.playerName=midlet.playerName.substring(0, midlet.playerName.length()-1);
        }
    }

    public abstract void onUnhandledKey(int key);
    public abstract void onSoundToggled();

    public int left;
    public int top;
    /**
     * Height of the current group's block, set by selectItem. layout and the bottom-anchored
     * painters measure from top+contentHeight.
     */
    public int contentHeight;

    /**
     * Counts the items in group g that isSkipped leaves visible. Group heights and bottom-anchored
     * layouts are sized from this count.
     */
    public final int countInGroup(int g)
    {
        int r=0;
        for(int i=1;i<=itemCount;i++)
        {
            if(itemParent[i]==g&&!isSkipped(i))
                r++;
        }
        return r;
    }

    public final void paint( Graphics g){
        paintItems(g, false);
    }

    /**
     * Before drawing, a hidden selection is moved to the next visible sibling, so painting can
     * change selected. The parent's type then picks the layout: built-in ones for types 0, 7, 60,
     * 9, 8, 23, 22 and 69 to 79, nothing for type 19, and paintCustom for any other type.
     */
    public final void paintItems(Graphics g, boolean hideMarker )
    {
        int y;
        int t;
        int next;

        if(isSkipped(selected))
        {
            next=selected;
            do {
                next++;
                if (next > itemCount) {
                    next = 1;
                }
            } while (itemParent[next] != itemParent[selected]||isSkipped(next));
            selected=next;
        }

        t=itemTypes[itemParent[selected]];

        if(t == 0 ) {
            // Stacks the visible rows up from the bottom of the content area. With contentHeight
            // 66, itemHeight 20, itemSpacing 2 and 3 rows, y = top+66-66+4 = top+4.
            y = top + contentHeight - (itemHeight+Midlet.itemSpacing) * countInGroup(itemParent[selected]) + Midlet.itemSpacing*2;
            for(int i=1;i<=itemCount;i++)
            {
                if(itemParent[i]==itemParent[selected]&&!isSkipped(i))
                {
                    paintItemAt(g, left, y, i);
                    y += itemHeight + Midlet.itemSpacing;
                }
            }
        }
        else if(t==7)
        {
            paintScores(g);
        }
        else if(t==60)
        {
            paintStandings(g);
        }
        else if(t==9) {
            paintGroupSelect(g);
        }
        else if(t==8) {
            paintTextInput(g);
        }
        else if(t==19) {
            // nothing is drawn for this group type
        }
        else if(t==23)
        {
            paintPage(g);
        }
        else if(t==22)
        {
            paintTitle(g);
        }
        else if(t>=69&&t<=79)
        {
            // Types 69 to 79 share one page: a heading near the top chosen by type, with the
            // selected item drawn as a button at the bottom. Types in that range without a case
            // here show only the button.
            y= top + itemHeight/2;
            if(t==70)
            {
                Midlet.fontRenderer.drawText(g, Midlet.interfaceTexts[Midlet.menuIndex], Midlet.centerX, y, 1, false);
            }
            else if(t==71)
            {
                Midlet.fontRenderer.drawText(g, Midlet.interfaceTexts[Midlet.menuIndex+1], Midlet.centerX,y, Midlet.buttonWidth-Midlet.buttonHeight, 1, false);
            }
            else if(t==72)
            {
                Midlet.fontRenderer.drawText(g, Midlet.interfaceTexts[Midlet.menuIndex+2], Midlet.centerX,y, 1, false);
                // Draws three 20x20 cells from the first columns of the sprite sheet, one per row
                // and 22 px apart, then column 11 in a fourth row at +88.
                for(int i=0;i<3;i++)
                {
                    g.drawRegion(Midlet.spriteSheet, i * 20, 0, 20, 20, 0, left + Midlet.buttonHeight , y+22*(i + 1) - 6, 0);
                }
                g.drawRegion(Midlet.spriteSheet, 11 * 20, 0, 20, 20, 0, left + Midlet.buttonHeight , y+88 - 6, 0);
            }
            else if(t==75)
            {
                Midlet.fontRenderer.drawText(g, Midlet.interfaceTexts[Midlet.menuIndex+3], Midlet.centerX,y, 1, false);
                // Draws two 80-pixel-wide strips starting at cell columns 3 and 7, one row apart.
                g.drawRegion(Midlet.spriteSheet, 3 * 20, 0, 80, 20, 0, left + Midlet.buttonHeight, y+22 - 6, 0);
                g.drawRegion(Midlet.spriteSheet, 7 * 20, 0, 80, 20, 0, left + Midlet.buttonHeight, y+44 - 6, 0);
            }
            else if(t==73)
            {
                Midlet.fontRenderer.drawText(g, Midlet.interfaceTexts[Midlet.menuIndex+4]+" "+Midlet.version, Midlet.centerX,y, Midlet.buttonWidth-Midlet.buttonHeight, 1, false);
            }
            else if(t==74)
            {
                String str = Midlet.interfaceTexts[Midlet.menuIndex+5];
                int a = str.indexOf('|');
                Midlet.fontRenderer.drawText(g, str.substring(0,a), Midlet.centerX,y, Midlet.buttonWidth-Midlet.buttonHeight, 1, false);
            }
            else if(t==69)
            {
                String str = Midlet.interfaceTexts[Midlet.menuIndex+5];
                int a = str.indexOf('|');
                // The part of the string after '|'.
                Midlet.fontRenderer.drawText(g, str.substring(a+1), Midlet.centerX,y, Midlet.buttonWidth-Midlet.buttonHeight, 1, false);
            }
            paintItemAt(g, left, top+contentHeight-itemHeight-2, selected);
        }
        else
            paintCustom(g);
    }
    /**
     * Draws a heading, then eight ranked rows from the tour's sorted arrays with the player's row
     * marked "> ". After that it stacks the group's buttons from the bottom of the content area.
     */
    private void paintStandings(Graphics g)
    {
        // Each row advances 9 plus the font spacing, and the heading adds one extra row. With
        // spacing 2, the first name sits at top+9+22 = top+31.
        int offset=top+9;
        for(int i=0;i<9;i++)
        {
            if(i==0)
            {
                Midlet.fontRenderer.drawText(g, Midlet.interfaceTexts[Midlet.menuIndex + 11], Midlet.centerX, offset, 1, false);
            }
            else
            {
                String name = Midlet.tour.sortedNames[i-1];
                if((i-1)==Midlet.tour.playerRank())
                    name = "> "+name;
                Midlet.fontRenderer.drawText(g,name, Midlet.centerX-65+5,offset, 0, false);
                Midlet.fontRenderer.drawText(g, ""+(Midlet.tour.sortedScores[i-1]), Midlet.centerX+65-5,offset, 2, false);
            }
            offset+=9+Midlet.fontRenderer.spacing;
            if(i==0)
                offset+=9+Midlet.fontRenderer.spacing;
        }
        int y;
        // Uses the same bottom anchoring as type-0 groups but without the added 2*itemSpacing, so
        // each button starts that much higher.
        y = top + contentHeight - (itemHeight+Midlet.itemSpacing) * countInGroup(itemParent[selected]);
            for(int i=1;i<=itemCount;i++)
            {
                if(itemParent[i]==itemParent[selected]&&!isSkipped(i))
                {
                    paintItemAt(g, left, y, i);
                    y += itemHeight + Midlet.itemSpacing;
                }
            }
    }

    /**
     * Draws one row at (x, y). The selected row gets the button image and, when a label is given,
     * an arrow on each side, with the right one mirrored. A null label centres the item text;
     * otherwise the item text goes at the left and the label ends near getRightEdge.
     */
    public final void paintItem(Graphics g, int x, int y, int i, String label)
    {
        if(selected==i) {
            if(label!=null) {
                g.drawRegion(Midlet.arrowImage, 0, 0, Midlet.arrowImage.getWidth(), Midlet.arrowImage.getHeight(), 0, x - 1 - Midlet.arrowImage.getWidth(), y + Midlet.buttonHeight / 2 - Midlet.arrowImage.getHeight() / 2, 0);
                g.drawRegion(Midlet.arrowImage, 0, 0, Midlet.arrowImage.getWidth(), Midlet.arrowImage.getHeight(), Sprite.TRANS_MIRROR, x + Midlet.buttonWidth + 1, y + Midlet.buttonHeight / 2 - Midlet.arrowImage.getHeight() / 2, 0);
            }

            g.drawRegion(Midlet.buttonImage, 0, 0, Midlet.buttonWidth, Midlet.buttonHeight, 0, x, y, 0);
        }

        // While the scroll offset exceeds a quarter of the button width, text is clipped to the
        // row and drawn shifted, and the normal drawing below is skipped. The outgoing label
        // (savedIndex) is drawn too when prevScrollOffset is set.
        if(Math.abs(scrollOffset)-Midlet.buttonWidth/4>0)
        {
            g.setClip(x+3,y,Midlet.screenWidth-2*(x+3),Midlet.buttonHeight);
            if(prevScrollOffset!=0)
                Midlet.fontRenderer.drawText(g,itemLabels[savedIndex], x-prevScrollOffset+Midlet.buttonWidth/2,y+(Midlet.buttonHeight-Midlet.fontRenderer.height)/2, 1, false);
            Midlet.fontRenderer.drawText(g,itemLabels[i], x-scrollOffset+Midlet.buttonWidth/2,y+(Midlet.buttonHeight-Midlet.fontRenderer.height)/2, 1, false);
            g.setClip(0, 0, x, y);
            return;
        }
        // Centres text vertically in the button. With buttonHeight 20 and font height 10, the text
        // starts 5 px down.
        y=y+(Midlet.buttonHeight-Midlet.fontRenderer.height)/2;
        if(label==null)
            Midlet.fontRenderer.drawText(g,itemLabels[i], x+Midlet.buttonWidth/2,y, 1, false);
        else {
            Midlet.fontRenderer.drawText(g,itemLabels[i],x+6,y,0, false);
            Midlet.fontRenderer.drawText(g,label+" ",getRightEdge()-6,y,2, false);
        }
    }

    public final void paintItemAt( Graphics g, int x, int y, int i) {
        paintItem(g, x, y, i, null);
    }

    /**
     * For left 28 and buttonWidth 120 this gives 28+120-10 = 138.
     */
    public final int getRightEdge()
    {
        return left+Midlet.buttonWidth-10;
    }

    public abstract void onAction();
    public abstract void paintCustom( Graphics g );

    /**
     * Shows the selected item's label as the page text. When the softkey image is loaded, it also
     * shows the labels of items selected+1 and selected+2 in the bottom corners, the same items
     * the soft keys select in handleKey.
     */
    public final void paintPage(Graphics g)
    {
        Midlet.fontRenderer.drawText(g, itemLabels[selected],left+Midlet.buttonWidth / 2, top+(Midlet.buttonHeight+Midlet.itemSpacing)-9, 1, false);
        if(Midlet.softkeyImage!=null)
        {
            paintSoftKey(g,2,Midlet.screenHeight-2-Midlet.buttonHeight-3*5,selected+1);
            paintSoftKey(g,Midlet.screenWidth-2-Midlet.softkeyImage.getWidth(),Midlet.screenHeight-2-Midlet.buttonHeight-3*5,selected+2);
        }
    }

    private void paintSoftKey(Graphics g, int x, int y, int item)
    {
        g.drawImage(Midlet.softkeyImage,x,y,0);
        Midlet.fontRenderer.drawText(g,itemLabels[item],x+Midlet.softkeyImage.getWidth()/2,y+(Midlet.buttonHeight-Midlet.fontRenderer.height)/2, 1, false);
    }

    /**
     * Draws five rows of stored records, each row itemHeight apart: an upper-cased name where one
     * exists, plus its score. The selected button goes at the bottom.
     */
    private void paintScores(Graphics g)
    {
        for(int i=0;i<5;i++) {
            String str;
            if(midlet.recordNames[i]!=null) {
                str = "   " + (midlet.recordNames[i].toUpperCase());
                Midlet.fontRenderer.drawText(g,str, left+4, top + itemHeight * i + itemHeight / 2, 0, false);
            }
            str=Long.toString( midlet.recordScores[i] )+"   ";
            if(str!=null)
                Midlet.fontRenderer.drawText(g,str, left + Midlet.buttonWidth - 2, top + itemHeight * i + itemHeight / 2, 2, false);
        }
        paintItemAt(g, left, top + contentHeight - itemHeight-Midlet.itemSpacing, selected);
    }

    private void paintGroupSelect(Graphics g) {
        midlet.updateTitle();
        // Anchored to the screen bottom rather than to top. With screenHeight 208, itemHeight 10
        // and 2 visible items, y = 208-10-15*2 = 168.
        int y = Midlet.screenHeight-itemHeight-(itemHeight+itemHeight/2)*countInGroup(itemParent[selected]);
        Midlet.fontRenderer.drawText(g, midlet.titleText, Midlet.screenWidth / 2, top + 9, Midlet.screenWidth-16, 1, false);

        for(int i=1;i<=itemCount;i++)
        {
            if(itemParent[i]==itemParent[selected]&&!isSkipped(i))
            {
                paintItemAt(g, (Midlet.screenWidth-Midlet.buttonWidth) / 2, y, i);
                y += itemHeight + Midlet.itemSpacing;
            }
        }
    }

    /**
     * Shows the heading and the name so far. While a key is pending and the name has room, the
     * pending character is appended so the user sees it before it is committed. Buttons are
     * stacked from two rows above the bottom of the content area.
     */
    public final void paintTextInput(Graphics g) {
        Midlet.fontRenderer.drawText(g, midlet.menuTexts[titleIndex], left + Midlet.buttonWidth / 2, top + itemHeight / 2, 1, false);
        if(currentKey==0||midlet.playerName.length()>=maxTextLength)
            Midlet.fontRenderer.drawText(g, midlet.playerName, left + Midlet.buttonWidth / 2, top + itemHeight / 2+itemHeight*2, 1, false);
        else
            Midlet.fontRenderer.drawText(g, midlet.playerName+groups[currentKey].chars[keyPos], left + Midlet.buttonWidth / 2, top + itemHeight / 2+itemHeight*2, 1, false);
        g.setColor(40,40,40);
        g.drawRect(left, top + itemHeight / 2+itemHeight*2-4, Midlet.buttonWidth, 17);

        int y = top + contentHeight - itemHeight * 2-Midlet.itemSpacing*2;
        for(int i=1;i<=itemCount;i++)
        {
            if(itemParent[i]==itemParent[selected]&&!isSkipped(i))
            {
                paintItemAt(g, left, y, i);
                y += itemHeight + Midlet.itemSpacing;
            }
        }
    }

    private void markTime()
    {
        lastKeyTime=System.currentTimeMillis();
    }

    /**
     * Commits the pending character only when the last press was more than multiTapTimeout ago.
     * After a timeout no key is pending, even if the name was already full and nothing was added.
     */
    private void checkTimeout()
    {
        if(System.currentTimeMillis()-lastKeyTime>multiTapTimeout) {
            if(currentKey!=0&&midlet.playerName.length()<maxTextLength)
                midlet.playerName=midlet.playerName+ groups[currentKey].chars[keyPos];
            currentKey=0;
            markTime();
        }
    }

    /**
     * Unlike checkTimeout, this commits at once. It is called before starting the game, storing a
     * record and deleting a character, so a pending character is counted. If the name is full, the
     * pending character is dropped.
     */
    public final void commitChar()
    {
        if(currentKey!=0&&midlet.playerName.length()<maxTextLength)
            midlet.playerName=midlet.playerName+ groups[currentKey].chars[keyPos];
        currentKey=0;
        markTime();
    }

    /**
     * Places the content block either centred or bottom-aligned with 19 px below it. With
     * screenHeight 208 and contentHeight 66, top is 71 when centred and 123 otherwise.
     */
    public final void layout() {
        if(centered)
            top=(Midlet.screenHeight-contentHeight)/2;
        else
            top=Midlet.screenHeight-contentHeight-14-5;
    }

    /**
     * A type-13 item that isSkipped hides is stepped over by one index. Index 0 returns early
     * without layout. Item types 69 to 75 get a fixed eight-row height. When no rule matches,
     * onItemChanged receives the requested index, which can differ from selected after that step.
     */
    public final void selectItem(int item)
    {
        selected=item;

        if(itemTypes[selected]==13&&isSkipped(selected))
            selected++;

        if(selected==0)
            return;

        // contentHeight depends on the owning group's type. For example, type 8 with itemHeight 20
        // and itemSpacing 2 gives 20*6+2*6 = 132.
        if(itemTypes[itemParent[selected]]==0)
            contentHeight = (itemHeight+Midlet.itemSpacing) * countInGroup(itemParent[selected]);
        else if(itemTypes[itemParent[selected]]==9)
            contentHeight = itemHeight*6+Midlet.itemSpacing*7;
        else if(itemTypes[itemParent[selected]]==7)
            contentHeight = itemHeight*6+Midlet.itemSpacing*7;
        else if(itemTypes[itemParent[selected]]==6)
            contentHeight = itemHeight*countInGroup(itemParent[selected])+Midlet.itemSpacing*countInGroup(itemParent[selected]);
        else if(itemTypes[itemParent[selected]]==8)
            contentHeight = itemHeight*6+Midlet.itemSpacing*6;
        else if(itemTypes[itemParent[selected]]==14)
            contentHeight = itemHeight*5+Midlet.itemSpacing*6;
        else if(itemTypes[itemParent[selected]]==19)
            contentHeight = (5*(itemHeight+Midlet.itemSpacing));
        else if(itemTypes[itemParent[selected]]==23)
        {
            contentHeight = 5*(itemHeight+Midlet.itemSpacing);
        }
        else if(itemTypes[itemParent[selected]]==22)
        {
            contentHeight = 7*(itemHeight+Midlet.itemSpacing);
        }
        else if(itemTypes[selected]>=69&&itemTypes[selected]<=75&&itemTypes[itemParent[selected]]!=-1)
            contentHeight = 8*(itemHeight+Midlet.itemSpacing);
        else
            onItemChanged(item);
        layout();
    }
    public abstract void onItemChanged(int item);

    /**
     * Joins the heading text to the upper-cased site address with a '~', limited to
     * buttonWidth-10, and draws the selected button at the bottom.
     */
    public final void paintTitle(Graphics g)
    {
        Midlet.fontRenderer.drawText(g, midlet.menuTexts[headerIndex]+"~"+Midlet.siteUrl.toUpperCase(), left + Midlet.buttonWidth / 2, top + itemHeight / 2, Midlet.buttonWidth-10,1, false);

        paintItemAt(g, left, top+contentHeight-itemHeight-Midlet.itemSpacing, selected);

    }

    /**
     * Type 13 is hidden unless the player is online with an open connection. Type 9 is always
     * hidden. Type -31 is hidden unless a saved tour exists, and type 22 is hidden when no site
     * URL is set; all other types are shown.
     */
    public final boolean isSkipped(int item)
    {
        if(itemTypes[item]==13)
        {
            if(!midlet.online)
                return true;
            if(!midlet.connection.isOpen())
                return true;
        }
        if(itemTypes[item]==9)
            return true;
        if(itemTypes[item]==-31)
        {
            if(TourState.hasSave())
                return false;
            return true;
        }
        if(itemTypes[item]==22&&Midlet.siteUrl==null)
            return true;
        return false;
    }
}
