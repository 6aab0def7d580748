/*
 * Implements one form element whose `type` picks its role: plain or link text, a title bar,
 * single-line and numeric entry fields, a multi-line text box, a choice group, an icon or
 * animation, a gauge, a segmented selector with optional extra label lines, or a horizontal image
 * strip. paint, setFocus, onKey/onKeyUp, getCommands, isActive and measure each switch on that
 * type, and the static factories set the type together with the state each role reads. Text entry
 * is multi-tap: handleKey maps digit keys through keyTable and keyMap and shares inputMode,
 * tapIndex, lastEditKey and lastEditTime with the painters and the caret-blink handler. Sizes are
 * cached in contentWidth/contentHeight, which start at -2 so the first query runs measure. The
 * static wrapItems/appendWrapped/measureChain trio cuts long text into chained text items that fit
 * the view width, with `pressed` marking the item that ends a row.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class FormItem extends TimedComponent implements CommandListener {
    public String label;
    /**
     * Header lines drawn above a choice group instead of `label`; measure and paintChoices use
     * them only when `label` is empty or null.
     */
    public String[] labelLines = null;
    public StringBuffer text;
    public StringBuffer pendingText;
    /**
     * Title text already truncated to the clip width by paintTitle; setText resets it to null so
     * the next paint truncates again.
     */
    public String cachedText = null;
    public boolean underline = false;
    /**
     * -2 means no icon: paintNumberField draws an icon and sizes the label row around it only when
     * this differs from -2.
     */
    public int imageIndex = -2;
    public Font labelFont = MenuScreen.mainFont;
    public Font textFont = MenuScreen.mainFont;
    /**
     * -2 is the "not measured" marker checked by getContentHeight/getContentWidth; measure
     * overwrites both values.
     */
    public int contentHeight = -2;
    public int contentWidth = -2;
    /**
     * Per-segment texts of a type 9 selector; displayTexts is filled on first paint with a copy in
     * which the main text segment is truncated to the room left by the other segments.
     */
    public StringBuffer[] choiceTexts;
    public StringBuffer[] displayTexts;
    public int[] imageIds = null;
    /**
     * Per-segment kinds for a selector: 0 and 1 are text segments, 2 is an icon segment;
     * paintMultiSelector walks this array to lay out a row.
     */
    public int[] segmentTypes = null;
    public int segmentGap = 0;
    public boolean expanded = false;
    public int foregroundColor = -1;
    public short textMode = 0;
    public boolean compact = false;
    public Font bodyFont = MenuScreen.boldFont;
    public int unfocusedColor = MenuScreen.borderColor;
    public int indent = 0;
    /**
     * Number of text rows the type 16 text box shows; it sets both the drawn box height and how
     * far firstLine scrolls.
     */
    public int visibleRows = 2;
    /**
     * Integer start offset of every wrapped line of a type 16 text box, rebuilt by wrapLines; it
     * holds at least one entry after wrapping, even for empty text.
     */
    public Vector lineOffsets = null;
    public int firstLine = 0;
    /**
     * Line holding the caret in the text box; firstLine is the first row drawn and is kept so that
     * cursorLine stays within firstLine .. firstLine + visibleRows - 1.
     */
    public int cursorLine = 0;
    /**
     * Caret position: an absolute index into text for fields, but a column relative to
     * lineOffsets[cursorLine] for the type 16 text box.
     */
    public int cursorPos = 0;
    /**
     * Caret x in pixels for single-line fields, starting at the 6-pixel left padding and moved by
     * character widths as text is inserted, deleted or traversed.
     */
    public int caretX = 6;
    public boolean caretVisible = true;
    public boolean lastCharVisible = true;
    /**
     * Which character of the current key's list the next multi-tap press produces; it restarts at
     * 0 whenever a different key or a non-character key arrives.
     */
    public int tapIndex = 0;
    /**
     * Key code of the previous keystroke; -9999 means none yet, so the first digit press can never
     * count as a repeat tap.
     */
    public int lastEditKey = -9999;
    public long lastEditTime = -1L;
    public long lastActivityTime = -1L;
    /**
     * Bit set of field options tested with hasFlag; several bits change input mode, masking,
     * layout of the label or whether text can be typed at all.
     */
    public int flags;
    public int contentIndent = 0;
    /**
     * Index into modeLabels: 0 shows "Abc", 1 "abc", 2 "ABC", 3 "123" and 4 "T9"; mode 1 gives
     * lowercase keys, 3 gives digits, 4 opens the system TextBox, and the others give uppercase
     * keys.
     */
    public int inputMode;
    /**
     * -1 after a manual or explicit mode change, 0 when setUpperMode(false) switched to lowercase
     * after a capital; only 0 lets sentence punctuation switch back to capitals.
     */
    public int modeStep;
    /**
     * Maximum text length; setMaxLength keeps it in 1..999, and insertChar and handleKey refuse to
     * grow the text past it.
     */
    public int maxLength = 300;
    public TextBox textBox;
    /**
     * Trailing text drawn after a number field's contents; suffixWidth is how far the row is
     * scrolled left to reveal it, and suffixEndX is where its end landed on the last paint.
     */
    public String suffixText;
    public int suffixWidth;
    public int suffixEndX;
    /**
     * Inner width of the number field box, updated on every paintNumberField and read by the
     * cursor and delete handlers to decide whether the suffix still overflows.
     */
    public int availableWidth;
    /**
     * Selected cell of the type 17 strip; firstVisible is the first cell drawn, adjusted during
     * paint so the selection stays in view.
     */
    public short selectedIndex;
    public boolean disabled = false;
    public String[] items;
    public int selectedIcon;
    public int normalIcon;
    public short firstVisible;
    /**
     * Last strip move: -1 backwards, 1 forwards, 0 none; drawArrow highlights the arrow matching
     * it until clearArrow resets it.
     */
    public short direction = 0;
    public short arrowPad = 1;
    // Multi-tap characters for the keys 0 to 9
    public static final char[][] keyTable = {{'+', '0'},
            {'.', '@', '/', ':', '_', '-', '~', ',', ';', '%', '$', '\\', '?', '!', '=', '[', ']', '&', '*', '\'', '(',
            ')', '1'}, {'a', 'b', 'c', '2', '\u00e5', '\u00e4'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'},
            {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6', '\u00f6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'},
            {'w', 'x', 'y', 'z', '9'}};
    /**
     * Characters produced by the '#' key: getKeyChars returns this single space, so that key never
     * multi-taps.
     */
    public static char[] spaceChars = {' '};
    // Per key: indexes into keyTable for text input ([0], null means all) and for numeric input ([2])
    public static final int[][][] keyMap = {{null, {1}, {1}}, {null, {0, 4, 5, 22}, {22}}, {null, {0, 1, 2, 3}, {3}},
            {null, {0, 1, 2, 3}, {3}}, {null, {0, 1, 2, 3}, {3}}, {null, {0, 1, 2, 3}, {3}}, {null, {0, 1, 2, 3}, {3}},
            {null, {0, 1, 2, 3, 4}, {4}}, {null, {0, 1, 2, 3}, {3}}, {null, {0, 1, 2, 3, 4}, {4}}};
    /**
     * Extra symbols merged with symbolSetExtra by initSymbols and then appended to the characters
     * of key '1'.
     */
    public static char[] symbolChars = {'.', '?', '!', ',', ':', ';', '-', '\'', '"', '/', '(', ')', '+', '*', '=', '\\', '@',
            '&', '%', '<', '>', '#', '\u00b6', '_', '\u00a3', '$', '?', '\u00a5', '\u00a7', '\u00a9', '\u00ae',
            '\u00a4', '[', ']', '{', '}', '^'};
    public static final char[] symbolSet = {'!', '@', '#', '$', '%', '^', '&', '*', '-', '_', '+', '=', '[', ']', '{', '}',
            '|', '\\', ':', '\'', ',', '.', '?', '/', '`', '~', '"', '<', '>', '(', ')', ';', ' '};
    public static final char[] symbolSetExtra = {'!', '@', '#', '$', '%', '^', '&', '*', '-', '_', '+', '=', '[', ']', '{', '}',
            '|', '\\', ':', '\'', ',', '.', '?', '/', '`', '~', '"', '<', '>', '(', ')', ';', ' '};
    /**
     * Mode indicator text drawn at the right of a focused entry field, indexed by inputMode.
     */
    public static final char[][] modeLabels = {{'A', 'b', 'c'}, {'a', 'b', 'c'}, {'A', 'B', 'C'}, {'1', '2', '3'}, {'T', '9'}};
    /**
     * Number of input modes, 5 here; cycleInputMode wraps inputMode to 0 when it reaches this
     * value.
     */
    public static final int modeCount = modeLabels != null ? modeLabels.length : 0;
    public int optionNumber;
    public String[] choiceLabels;
    public int[] choiceIcons;
    /**
     * Checked state per choice of a choice group, indexed like choiceLabels; nothing is checked
     * until handleCommand or setChecked changes it.
     */
    public boolean[] choiceIds;
    /**
     * Highlighted row of a choice group, moved by moveChoice and toggled by handleCommand.
     */
    public int focusedChoice = 0;
    /**
     * defaultAnchor is the anchor passed when drawing the icon frame; anchor positions the text
     * beside it in paintIconText.
     */
    public int defaultAnchor = 1;
    public int anchor = 4;
    public String skinImageName;
    public boolean fitToSize;
    /**
     * Animation state for type 6: frameCount frames laid out in one image, currentFrame is the one
     * drawn, and advanceFrame wraps it back to startFrame once it reaches frameCount -
     * repeatCount.
     */
    public int frameCount = 1;
    public int startFrame = 0;
    public int repeatCount = 0;
    public int currentFrame = 0;
    private boolean playOnce = false;
    private int focusColor = MenuScreen.scrollThumbColor;
    /**
     * Gauge fill in percent; setGauge clamps it to 0..100 unless gaugeLocked is set, in which case
     * the value is left unchanged.
     */
    public short gaugeValue = 0;
    public boolean gaugeLocked = false;
    public boolean selectable = true, focused;
    public String gaugeLabelTop;
    public String gaugeLabelBottom;
    /**
     * Marquee state for an animated selector: updateScroll moves scrollOffset by scrollDirection
     * and reverses direction at the ends.
     */
    private boolean scrollable = false;
    private boolean hideControls = false;
    private int scrollDirection = 1;
    private int scrollOffset = 0;
    /**
     * Static, so the tick count is shared by every FormItem rather than kept per item.
     */
    private static int holdTicks;

    /**
     * Dispatches drawing by type; 0, 10, 11, 12 and any other unlisted type draw as a single text
     * label, and type 18 draws nothing.
     */
    public final void paint(Graphics g, boolean focused) {
        switch (super.type) {
            case 1:
                paintTitle(g, focused);
                return;
            case 2:
                paintTextField(g, focused);
                return;
            case 3:
                paintNumberField(g, focused);
                return;
            case 5:
                paintChoices(g, focused);
                return;
            case 6:
                paintIconText(g, focused);
                return;
            case 8:
                paintGauge(g, focused);
                return;
            case 9:
                paintMultiSelector(g, focused);
                return;
            case 16:
                paintTextBox(g, focused);
                return;
            case 17:
                paintImageStrip(g, focused);
                return;
            case 18:
                return;
            default:
                paintLabel(g, focused);
                return;
        }
    }

    /**
     * Routes the per-type tick: entry fields blink the caret, icons advance a frame, selectors
     * step their marquee and the strip clears its arrow highlight.
     */
    public final void setFocus(boolean focused) {
        switch (super.type) {
            case 2:
            case 3:
            case 16:
                onCaretBlink(focused);
                return;
            case 6:
                advanceFrame(focused);
                return;
            case 9:
                updateScroll(focused);
                return;
            case 17:
                clearArrow(focused);
                break;
            default:
                break;
        }
    }

    public final int getWidth() {
        return getContentWidth();
    }

    /**
     * Measurement is lazy: the first query after construction runs measure, later queries return
     * the cached value until something calls measure again.
     */
    public final int getContentWidth() {
        if (contentWidth == -2) {
            measure();
        }
        return contentWidth;
    }

    public final int getHeight() {
        return getContentHeight();
    }

    public final int getContentHeight() {
        if (contentHeight == -2) {
            measure();
        }
        return contentHeight;
    }

    /**
     * Only entry types 2, 3 and 16 take text keys; choice groups and strips handle navigation, and
     * every other type leaves the key unhandled.
     */
    public final boolean onKey(int key) {
        if (super.type != 2 && super.type != 3 && super.type != 16) {
            if (super.type == 5) {
                return moveChoice(key);
            }
            if (super.type == 17) {
                return moveStrip(key);
            }
            return false;
        }
        return handleKey(key, false);
    }

    /**
     * Same routing as onKey but with keyUp true, which handleKey uses to turn a repeated tap into
     * the key's digit.
     */
    public final boolean onKeyUp(int key) {
        if (super.type != 2 && super.type != 3 && super.type != 16) {
            return false;
        }
        return handleKey(key, true);
    }

    /**
     * A multiple-choice group (style 2) offers okCommand while nothing is checked and
     * secondaryCommand afterwards; other choice styles offer tertiaryCommand, and link types 10,
     * 11 and 12 each get their own menu command.
     */
    public final Command[] getCommands() {
        if (super.type == 5) {
            if (optionNumber == 2) {
                if (firstChecked() < 0) {
                    return new Command[]{MenuScreen.okCommand};
                }
                return new Command[]{MenuScreen.secondaryCommand};
            }
            return new Command[]{MenuScreen.tertiaryCommand};
        }
        if (super.type == 10) {
            return new Command[]{MenuScreen.menuCommandOne};
        }
        if (super.type == 11) {
            return new Command[]{MenuScreen.menuCommandTwo};
        }
        if (super.type == 12) {
            return new Command[]{MenuScreen.menuCommandThree};
        }
        return null;
    }

    public final Command getDefaultCommand() {
        return null;
    }

    /**
     * Titles, entry fields, icons, gauges and strips report false; every other type, including
     * plain text, links, choice groups and selectors, reports true.
     */
    public final boolean isActive() {
        switch (super.type) {
            case 1:
            case 2:
            case 3:
            case 6:
            case 8:
            case 17:
                return false;
            default:
                return true;
        }
    }

    /**
     * A selected selector with extra label lines expands and is remeasured before the layout is
     * notified, so the taller height is in place when the model repositions items.
     */
    public final void onFocusGained(int unused) {
        if (super.selected && super.labels != null) {
            switch (super.type) {
                case 9:
                    expanded = true;
                    measure();
                    super.model.showOverlay(this, false);
                    break;
                default:
                    break;
            }
        }
        notifyLayout();
    }

    /**
     * Disabled items change nothing; a choice group asks the model to scroll the focused row into
     * view, and every other type marks its layout dirty and takes focus.
     */
    private void notifyLayout() {
        if (!super.enabled) {
            return;
        }
        switch (super.type) {
            case 5:
                {
                    // Example: with a 16-pixel label font choicesTop is 2 + 16 + 2 = 20; with
                    // 14-pixel text and focusedChoice 2 the row starts at 20 + 2 * 16 = 52 pixels
                    // below the item top.
                    int choicesTop = 2 + (!TextUtil.isEmpty(label) ? labelFont.getHeight() + 2 : 0);
                    int choiceY = choicesTop + focusedChoice * (textFont.getHeight() + 2);
                    super.model.ensureVisible(super.y + choiceY, super.y + choiceY + textFont.getHeight());
                    return;
                }
            default:
                if (super.enabled) {
                    super.model.markLayoutDirty(this);
                    super.model.focusItem(this);
                }
                return;
        }
    }

    /**
     * Returns true when the command was consumed: choice toggling for choice groups, or launching
     * the link target for link items.
     */
    public final boolean handleCommand(Command command) {
        boolean handled = false;
        if (super.type == 5) {
            if (command == MenuScreen.okCommand || command == MenuScreen.secondaryCommand
                    || command == MenuScreen.tertiaryCommand) {
                // Style 2 toggles the focused choice; other styles act as a radio group, clearing
                // every choice and checking the focused one, while re-selecting an already checked
                // choice leaves it checked.
                if (optionNumber == 2) {
                    choiceIds[focusedChoice] = !choiceIds[focusedChoice];
                } else if (!choiceIds[focusedChoice]) {
                    for (int i = 0; i < choiceIds.length; i++) {
                        choiceIds[i] = false;
                    }
                    choiceIds[focusedChoice] = true;
                }
                handled = true;
            }
        } else if ((super.type == 11 || super.type == 10 || super.type == 12)
                && (command == MenuScreen.menuCommandOne || command == MenuScreen.menuCommandTwo
                        || command == MenuScreen.menuCommandThree)) {
            // For link items the title holds the link target that appendWrapped stored when it
            // created the item.
            String number = super.title;
            if (super.type == 10) {
                if (number.startsWith("HTTP")) {
                    int schemeEnd = number.indexOf(':') + 1;
                    number = number.substring(0, schemeEnd).toLowerCase() + number.substring(schemeEnd);
                }
                if (!number.toLowerCase().startsWith("http")) {
                    number = "http://" + number;
                }
            } else if (super.type == 11) {
                // Example: "+1 (555) 12-3" loses '-', '(', ')' and both spaces to give
                // "tel:+1555123"; indexOf finds only the first '+', so one at position 0 keeps the
                // loop from looking at any later '+'.
                String removeChars = "-()+ ";
                byte[] removeCharsArr = removeChars.getBytes();
                int i = 0;
                // Strips separators; a leading '+' and a trailing character stay
                while (i < removeCharsArr.length) {
                    int pos;
                    if ((pos = number.indexOf((char) removeCharsArr[i])) != -1
                            && ((char) removeCharsArr[i] != '+' || pos != 0) && pos < number.length() - 1) {
                        number = number.substring(0, pos) + number.substring(pos + 1);
                        continue;
                    }
                    i++;
                }
                number = "tel:" + number;
            }
            MobileClient.engine.setNumber(number, super.type);
            handled = true;
        }
        return handled;
    }

    /**
     * Callback of the system TextBox opened by showTextBox: moreCommand copies its contents back,
     * and any command returns to the owning screen and drops the box.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (textBox != null) {
            if (super.type != 2 && super.type != 3 && super.type != 4) {
                if (super.type == 16 && command == MenuScreen.moreCommand) {
                    setInputText(textBox.getString());
                }
            } else if (command == MenuScreen.moreCommand) {
                // Single-line field types get newlines replaced by spaces because their painters
                // show only the line holding the caret.
                setInputText(TextUtil.replaceChar('\n', ' ', textBox.getString()));
            }
            DisplayManager.setScreen(super.model);
            textBox = null;
        }
    }

    /**
     * Plain text type 0 item, not focusable; `pressed` carries breakAfter and marks this item as
     * the last one on its row for measureChain and appendWrapped.
     */
    public static final FormItem createText(MenuScreen model, String text, boolean visibleFlag, boolean breakAfter) {
        FormItem item = new FormItem(model);
        item.enabled = true;
        item.focusable = false;
        item.setText(text);
        item.type = 0;
        item.started = false;
        item.pressed = breakAfter;
        item.visible = visibleFlag;
        return item;
    }

    public static final FormItem createTextItem(MenuScreen model, String text, boolean visibleFlag, boolean breakAfter,
            int foregroundColor, boolean bold, boolean indented) {
        return createStyledText(model, text, 0, visibleFlag, breakAfter, foregroundColor, bold, indented);
    }

    /**
     * Types 10, 11 and 12 become underlined link text with their own fonts; any other itemType
     * yields plain type 0 text without underline.
     */
    public static final FormItem createStyledText(MenuScreen model, String text, int itemType, boolean visible,
            boolean breakAfter, int foregroundColor, boolean bold, boolean indented) {
        FormItem item = createText(model, text, visible, breakAfter);
        // A negative color leaves the screen's default border color in place.
        if (foregroundColor >= 0) {
            item.unfocusedColor = foregroundColor;
        }
        if (indented) {
            // A 19-pixel indent, added to the left padding by paintLabel when the item's weight is
            // 1.
            item.indent = 19;
        }
        item.underline = true;
        switch (itemType) {
            case 10:
                item.type = 10;
                item.textFont = MenuScreen.headingFont;
                break;
            case 11:
                item.type = 11;
                item.textFont = MenuScreen.captionFont;
                break;
            case 12:
                item.type = 12;
                item.textFont = MenuScreen.tinyFont;
                break;
            default:
                item.type = 0;
                item.textFont = MenuScreen.mainFont;
                item.underline = false;
                break;
        }
        if (bold) {
            // ORing 1 adds Font.STYLE_BOLD to the current style while keeping face and size.
            int style = item.textFont.getStyle() | 1;
            item.textFont = Font.getFont(item.textFont.getFace(), style, item.textFont.getSize());
        }
        return item;
    }

    /**
     * Title item, type 1: not enabled and drawn as a centered bar by paintTitle.
     */
    public static final FormItem createLabel(MenuScreen model, String text) {
        FormItem item = new FormItem(model);
        item.enabled = false;
        item.focusable = true;
        item.visible = false;
        item.setText(text);
        item.textFont = MenuScreen.labelFont;
        item.type = 1;
        item.started = false;
        return item;
    }

    /**
     * Builds the type 16 multi-line box; maxLength is set before setInputText so the default text
     * is truncated to the requested length.
     */
    public static final FormItem createTextBox(MenuScreen screen, String label, String defaultText, int flags,
            int maxLength, int visibleRows) {
        FormItem result = new FormItem(screen);
        result.visible = true;
        result.enabled = true;
        result.focusable = true;
        result.label = label;
        result.maxLength = maxLength;
        // setInputText runs while type is still 0, so its wrap step is skipped; the wrap happens
        // below once the type is 16 and lineOffsets exists.
        result.setInputText(defaultText);
        result.type = 16;
        result.start(700);
        screen.setScrollY(250);
        result.inputMode = 4;
        // setFlags recomputes inputMode through cycleInputMode(true), so the mode 4 assigned just
        // above is only a default that the flags may replace.
        result.setFlags(flags);
        result.visibleRows = visibleRows;
        // wrapLines(0) rebuilds the offsets, and the cursor is then reset to the start of the text
        // rather than left at its end.
        result.lineOffsets = new Vector();
        result.wrapLines(0);
        result.firstLine = 0;
        result.cursorPos = 0;
        return result;
    }

    /**
     * Computes the start offset of every display line: it guesses how many characters fit from the
     * width of 'g', then adds whole characters while they fit and the next is not '\n', or removes
     * them while the line is too wide.
     */
    private void wrapLines(int fromLine) {
        int charWidth = textFont.charWidth('g');
        int width = super.model.getViewWidth() - 12;
        // Example: a 240-pixel view leaves 228 pixels after 6 pixels of padding per side; with 'g'
        // 7 pixels wide the first guess is 32 characters.
        int charsFit = width / charWidth;
        String remaining = text.toString();
        int offset = 0;
        // Rewrapping from a later line keeps the offsets before it and continues from that line's
        // start; any other value rebuilds the whole list.
        if (fromLine > 0 && fromLine < lineOffsets.size()) {
            offset = ((Integer) lineOffsets.elementAt(fromLine)).intValue();
            lineOffsets.setSize(fromLine);
            remaining = remaining.substring(offset);
        } else {
            lineOffsets = new Vector();
        }
        // A '\n' stops a line from growing, so it becomes the first character of the next line;
        // moveCursor and handleKey step over it.
        while (!TextUtil.isEmpty(remaining)) {
            lineOffsets.addElement(new Integer(offset));
            String substr;
            if (charsFit < remaining.length()) {
                substr = remaining.substring(0, charsFit);
                remaining = remaining.substring(charsFit);
            } else {
                substr = remaining;
                remaining = "";
            }
            int substrWidth;
            // Only a guess narrower than the width is extended and only a wider one is trimmed,
            // one character at a time.
            if ((substrWidth = textFont.stringWidth(substr)) < width) {
                while (!TextUtil.isEmpty(remaining) && substrWidth + textFont.charWidth(remaining.charAt(0)) < width
                        && remaining.charAt(0) != '\n') {
                    substr = substr + remaining.charAt(0);
                    substrWidth = textFont.stringWidth(substr);
                    if (remaining.length() > 1) {
                        remaining = remaining.substring(1);
                        continue;
                    }
                    remaining = "";
                }
            } else if (substrWidth > width) {
                for (; substrWidth > width; substrWidth = textFont.stringWidth(substr)) {
                    remaining = substr.substring(substr.length() - 1) + remaining;
                    substr = substr.substring(0, substr.length() - 1);
                }
            }
            textFont.stringWidth(substr);
            offset += substr.length();
        }
        if (lineOffsets.size() == 0) {
            lineOffsets.addElement(new Integer(offset));
        }
    }

    /**
     * Puts the caret after the last character: last line, column = text length minus that line's
     * start, and scrolls so up to two earlier lines stay visible.
     */
    private void updateCursorLine() {
        if (text.length() > 0) {
            cursorLine = lineOffsets.size() - 1;
            int offset = ((Integer) lineOffsets.elementAt(lineOffsets.size() - 1)).intValue();
            cursorPos = text.length() - offset;
            // Example: offsets [0, 30, 60] and 75 characters give cursorLine 2, cursorPos 15 and
            // firstLine 0.
            firstLine = cursorLine - 2;
            if (firstLine < 0) {
                firstLine = 0;
                return;
            }
        } else if (text.length() == 0) {
            cursorPos = 0;
            cursorLine = 0;
        }
    }

    /**
     * Draws the type 16 box: label on top, the mode indicator at the right when focused, a rounded
     * frame for visibleRows rows, then the wrapped lines from firstLine clipped to the frame, with
     * the caret as a vertical line.
     */
    private void paintTextBox(Graphics g, boolean focused) {
        g.setColor(MenuScreen.borderColor);
        g.setFont(labelFont);
        g.drawString(label, 6, 2, 20);
        int y = 2 + (labelFont.getHeight() + 2);
        char[] curLabel = null;
        int inputW = 0;
        if (super.visible && focused) {
            curLabel = modeLabels[inputMode];
            inputW = textFont.charsWidth(curLabel, 0, curLabel.length);
        }
        if (super.visible && focused) {
            g.setColor(MenuScreen.focusBorderColor);
            // Anchor 40 is Graphics.RIGHT | BOTTOM, so the indicator's bottom-right corner sits at
            // the top of the text box.
            g.fillRoundRect(g.getClipWidth() - inputW - 2, y - textFont.getHeight(), inputW, textFont.getHeight(), 2, 2);
            g.setColor(MenuScreen.selectionColor);
            g.drawChars(curLabel, 0, curLabel.length, g.getClipWidth() - 2, y, 40);
        }
        g.setFont(textFont);
        int inputH = textFont.getHeight();
        int totalWidth = g.getClipWidth() - 1 - 4;
        // Example: a 14-pixel font with 2 rows gives (14 + 2) * 2 + 2 = 34 pixels of text area
        // inside a 38-pixel frame.
        int boxHeight = (inputH + 2) * visibleRows + 2;
        if (super.visible && focused) {
            g.setColor(MenuScreen.selectionColor);
            g.fillRoundRect(2, y, totalWidth, boxHeight + 4, 2, 2);
            g.setColor(MenuScreen.shadowColor);
            g.drawRoundRect(2, y, totalWidth, boxHeight + 4, 2, 2);
            g.drawRoundRect(1, y - 1, totalWidth + 2, boxHeight + 4 + 2, 2, 2);
        } else {
            g.setColor(MenuScreen.separatorColor);
            g.fillRoundRect(2, y, totalWidth, boxHeight + 4, 2, 2);
            g.setColor(MenuScreen.captionColor);
            g.drawRoundRect(2, y, totalWidth, boxHeight + 4, 2, 2);
        }
        // The caller's clip is saved so the frame clip below can be undone before returning.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.clipRect(6, y + 2, totalWidth + 1, boxHeight);
        int caretPosX = caretX;
        int startY = y;
        if (text != null) {
            g.setColor(MenuScreen.softKeyShadowColor);
            String fullText = text.toString();
            int nextOffset = -1;
            // Draws at most visibleRows lines and never beyond the last wrapped line.
            int visibleLines = Math.min(lineOffsets.size() - firstLine, visibleRows);
            for (int i = firstLine; i < firstLine + visibleLines; i++) {
                int lineStart = ((Integer) lineOffsets.elementAt(i)).intValue();
                // A line ends where the next one starts; the last line runs to the end of the
                // text, and nextOffset is reset after each row so a stale value is never reused.
                if (i + 1 < lineOffsets.size()) {
                    nextOffset = ((Integer) lineOffsets.elementAt(i + 1)).intValue();
                }
                String lineText;
                if (nextOffset > -1 && nextOffset < fullText.length()) {
                    lineText = fullText.substring(lineStart, nextOffset);
                } else {
                    lineText = fullText.substring(lineStart);
                }
                // On the caret's line the text is drawn in pieces: everything before the previous
                // character, everything from the caret on, and the previous character last so it
                // can take its own color.
                int pos = cursorPos;
                if (i == cursorLine) {
                    if (pos >= lineText.length()) {
                        caretPosX = textFont.stringWidth(lineText) + 6;
                    } else {
                        caretPosX = textFont.stringWidth(lineText.substring(0, pos)) + 6;
                    }
                    if (pos - 1 >= 0) {
                        g.drawString(lineText.substring(0, pos - 1), 6, y + 2, 20);
                    }
                    if (pos + 1 <= lineText.length()) {
                        g.drawString(lineText.substring(pos, lineText.length()), 6 + textFont.stringWidth(lineText.substring(0, pos)),
                                y + 2, 20);
                    }
                    // The character just typed is drawn in disabledColor for one second after the
                    // edit, marking the multi-tap character that another press would replace.
                    if (isRecent(System.currentTimeMillis(), false) && focused && !hasFlag(524288)) {
                        g.setColor(MenuScreen.disabledColor);
                    }
                    if (pos - 1 < lineText.length() && pos - 1 >= 0) {
                        int charX = 6 + textFont.stringWidth(lineText.substring(0, pos - 1));
                        g.drawChar(lineText.charAt(pos - 1), charX, y + 2, 20);
                    }
                    g.setColor(MenuScreen.softKeyShadowColor);
                } else {
                    g.drawString(lineText, 6, y + 2, 20);
                }
                y += inputH + 2;
                nextOffset = -1;
            }
        }
        g.setColor(MenuScreen.borderColor);
        if (super.visible && focused && caretVisible) {
            // The caret row is counted from firstLine, each row being the font height plus 2
            // pixels.
            int caretPosY = startY + 2 + (cursorLine - firstLine) * (inputH + 2);
            g.drawLine(caretPosX, caretPosY, caretPosX, caretPosY + textFont.getHeight());
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Single-line field, type 2, with inputMode 4 and no flags, so character keys open the system
     * TextBox until setFlags selects another mode.
     */
    public static final FormItem createTextField(MenuScreen screen, String label, String defaultText) {
        FormItem result = new FormItem(screen);
        result.visible = true;
        result.enabled = true;
        result.focusable = true;
        result.label = label;
        result.setInputText(defaultText);
        result.type = 2;
        result.start(700);
        screen.setScrollY(250);
        // Assigned after setInputText, so the field starts in mode 4 whatever happened before.
        result.inputMode = 4;
        return result;
    }

    /**
     * Calls setInputText a second time after setMaxLength so the default text is cut to the new
     * limit, not the 300 in force during createTextField.
     */
    public static final FormItem createTextFieldWithFlags(MenuScreen model, String label, String defaultText, int flags,
            int maxLength) {
        FormItem item = createTextField(model, label, defaultText);
        item.setFlags(flags);
        item.setMaxLength(maxLength);
        item.setInputText(defaultText);
        return item;
    }

    /**
     * Builds a type 3 field as createNumberField does and adds an icon that paintNumberField draws
     * beside the label.
     */
    public static final FormItem createTextFieldWithImage(MenuScreen model, String label, int imageIndex,
            String defaultText, int flags, int maxLength) {
        FormItem item = createNumberField(model, label, defaultText, flags, maxLength);
        item.imageIndex = imageIndex;
        return item;
    }

    /**
     * Type 3 field drawn by paintNumberField; its text, flags and maximum length are applied in
     * the same order as createTextFieldWithFlags.
     */
    public static final FormItem createNumberField(MenuScreen model, String label, String defaultText, int flags,
            int maxLength) {
        FormItem field = createTextField(model, label, defaultText);
        field.type = 3;
        field.setFlags(flags);
        // A masked field (bit 0x10000) with preset text also gets bit 524288, which makes the
        // first typed key or delete clear the whole text and keeps the text shown as stars.
        if (!TextUtil.isEmpty(defaultText) && (flags & 0x10000) != 0) {
            field.setFlag(524288, true);
        }
        field.setMaxLength(maxLength);
        field.setInputText(defaultText);
        field.enabled = true;
        field.alignment = 0;
        return field;
    }

    /**
     * Selectors return their first segment text; every other type returns the edit buffer.
     */
    public final String getText() {
        if (super.type != 9) {
            return text.toString();
        }
        return choiceTexts[0].toString();
    }

    public final void openTextBox() {
        showTextBox();
    }

    /**
     * Replaces all flag bits at once and then recomputes the starting input mode from them.
     */
    public final void setFlags(int flags) {
        this.flags = flags;
        cycleInputMode(true);
    }

    /**
     * Out-of-range values, including 0 or negatives, become 999; the value actually stored is
     * returned.
     */
    public final int setMaxLength(int maxLength) {
        if (maxLength > 0 && maxLength <= 999) {
            this.maxLength = maxLength;
        } else {
            this.maxLength = 999;
        }
        return this.maxLength;
    }

    /**
     * null yields an empty buffer, so later code can read text.length() without a null check.
     */
    public final void setText(String text) {
        cachedText = null;
        if (text == null) {
            this.text = new StringBuffer();
            return;
        }
        this.text = new StringBuffer(text);
    }

    /**
     * inputText must be non-null, since its length is read first; the caret goes to the end of the
     * text.
     */
    public final void setInputText(String inputText) {
        if (inputText.length() > maxLength) {
            text = new StringBuffer(inputText.substring(0, maxLength));
        } else {
            setText(inputText);
        }
        // Caret x is the left padding plus the pixel width of the whole text.
        caretX = 6 + (text.length() == 0 ? 0 : textFont.stringWidth(text.toString()));
        cursorPos = text.length();
        // Only the multi-line box rewraps and moves its line cursor; single-line fields keep
        // cursorPos as an absolute index.
        if (super.type == 16) {
            wrapLines(0);
            updateCursorLine();
        }
        // The model is asked to redraw this item with the changed-content flag set.
        super.model.showOverlay(this, true);
    }

    /**
     * Style 2 makes a multiple-choice group, style 1 a radio-style group; choiceIcons needs
     * entries [0] (unchecked) and [1] (checked), which measure and paintChoices read.
     */
    public static final FormItem createChoiceGroup(MenuScreen model, String label, int style, String[] choiceLabels,
            int[] choiceIcons) {
        if (choiceLabels == null) {
            throw new IllegalArgumentException("Illegal to create empty ChoiceGroup");
        }
        FormItem choiceGroup = new FormItem(model);
        choiceGroup.visible = true;
        choiceGroup.enabled = true;
        choiceGroup.focusable = true;
        choiceGroup.label = label;
        choiceGroup.optionNumber = style;
        choiceGroup.choiceLabels = choiceLabels;
        choiceGroup.choiceIcons = choiceIcons;
        // One checked flag per choice, all initially false, so firstChecked returns -1 until a
        // choice is picked.
        choiceGroup.choiceIds = new boolean[choiceGroup.choiceLabels.length];
        choiceGroup.type = 5;
        return choiceGroup;
    }

    /**
     * Index of the lowest checked choice, or -1 when none is checked.
     */
    public final int firstChecked() {
        for (int i = 0; i < choiceIds.length; i++) {
            if (choiceIds[i]) {
                return i;
            }
        }
        return -1;
    }

    public final boolean isChecked(int index) {
        return choiceIds[index];
    }

    /**
     * An out-of-range index does not throw: it checks choice 0 instead when no choice is checked
     * yet, and otherwise changes nothing.
     */
    public final void setChecked(int index, boolean checked) {
        if (index >= 0 && index < choiceIds.length) {
            choiceIds[index] = checked;
        } else if (firstChecked() < 0) {
            choiceIds[0] = true;
            return;
        }
    }

    /**
     * Non-focusable icon placed at a fixed x/y, with its text to the right of the icon (anchor 4).
     */
    public static final FormItem createImageItem(MenuScreen model, int imageIndex, String text, int x, int y) {
        FormItem item = new FormItem(model);
        item.visible = false;
        item.enabled = false;
        item.focusable = false;
        item.imageIndex = imageIndex;
        item.setText(text);
        item.type = 6;
        item.dirty = true;
        item.x = x;
        item.y = y;
        item.frameCount = 1;
        item.currentFrame = 0;
        item.anchor = 4;
        item.defaultAnchor = 4;
        return item;
    }

    /**
     * Focusable icon with text centered (anchor 1).
     */
    public static final FormItem createImageItemSimple(MenuScreen model, int imageIndex, String text, boolean enabled) {
        FormItem item = new FormItem(model);
        item.visible = false;
        item.enabled = enabled;
        item.focusable = true;
        item.imageIndex = imageIndex;
        item.setText(text);
        item.type = 6;
        item.anchor = 1;
        item.defaultAnchor = 1;
        return item;
    }

    /**
     * The value becomes both the text anchor and the frame anchor used by paintIconText.
     */
    public final void setAlignment(int alignment) {
        this.anchor = alignment;
        defaultAnchor = alignment;
    }

    /**
     * The label is wrapped into text items only to split it into lines; the first two pieces
     * become the text above and below the bar, and the initial value is not clamped.
     */
    public static final FormItem createGauge(MenuScreen model, short initialValue, String initialLabel) {
        FormItem gauge = new FormItem(model);
        gauge.visible = false;
        gauge.enabled = false;
        gauge.focusable = true;
        gauge.type = 8;
        gauge.alignment = 1;
        gauge.gaugeValue = initialValue;
        FormItem[] labels;
        if ((labels = createItems(model, initialLabel, false, false, -1, false, 0, false)) != null) {
            if (labels.length > 0) {
                gauge.gaugeLabelTop = labels[0].text.toString();
            }
            if (labels.length > 1) {
                gauge.gaugeLabelBottom = labels[1].text.toString();
            }
        }
        return gauge;
    }

    /**
     * A locked gauge keeps its value but still takes new label text; a label that wraps into a
     * single piece leaves the previous bottom line unchanged.
     */
    public final void setGauge(short value, String label) {
        if (!gaugeLocked) {
            this.gaugeValue = value;
            if (this.gaugeValue < 0) {
                this.gaugeValue = 0;
            }
            if (this.gaugeValue > 100) {
                this.gaugeValue = 100;
            }
        }
        FormItem[] labels;
        if (label != null && (labels = createItems(super.model, label, false, false, -1, false, 0, false)) != null) {
            if (labels.length > 0) {
                gaugeLabelTop = labels[0].text.toString();
            }
            if (labels.length > 1) {
                gaugeLabelBottom = labels[1].text.toString();
            }
        }
        super.model.showOverlay(this, false);
    }

    /**
     * One-segment selector: a single text segment, no icon, compact width.
     */
    public static final FormItem createSelector(MenuScreen model, String label) {
        return createMultiSelector(model, new String[]{label}, new int[]{-1}, new int[]{0}, false, true, (short) 0);
    }

    /**
     * Builds the type 9 selector: icons[0] becomes imageIndex, so icons must hold at least one
     * entry; animated selectors get marquee scrolling and start(200).
     */
    public static final FormItem createMultiSelector(MenuScreen model, String[] labels, int[] icons, int[] segmentTypes,
            boolean animated, boolean compact, short textAlignment) {
        FormItem selector = new FormItem(model);
        selector.visible = true;
        selector.enabled = true;
        selector.focusable = true;
        selector.type = 9;
        selector.choiceTexts = new StringBuffer[labels.length];
        selector.displayTexts = null;
        for (int i = 0; i < selector.choiceTexts.length; i++) {
            selector.choiceTexts[i] = new StringBuffer(labels[i]);
        }
        selector.imageIds = icons;
        selector.segmentTypes = segmentTypes;
        selector.segmentGap = 0;
        selector.compact = compact;
        selector.imageIndex = icons[0];
        selector.textMode = textAlignment;
        if (animated) {
            selector.scrollable = animated;
            selector.start(200);
        }
        // A label of "-" hides the selector, and measure then gives it a 5-pixel height that
        // paintMultiSelector draws as a separator line.
        if (selector.choiceTexts[0].toString().equals("-")) {
            selector.visible = false;
        }
        return selector;
    }

    /**
     * Type 17 strip of labelled cells; the two image indexes give the selected and normal cell
     * images, and the cell image width sets the spacing.
     */
    public static final FormItem createTicker(MenuScreen model, String[] items, int selectedItemImageIndex,
            int unselectedItemImageIndex) {
        FormItem result = new FormItem(model);
        result.visible = false;
        result.enabled = false;
        result.focusable = true;
        result.type = 17;
        result.busy = true;
        result.items = items;
        result.selectedIcon = selectedItemImageIndex;
        result.normalIcon = unselectedItemImageIndex;
        result.started = false;
        result.timeout = 800;
        model.setScrollY(250);
        return result;
    }

    /**
     * Fits as many equal-width cells as possible between two arrow margins, scrolls firstVisible
     * so the selection stays in view, then draws each cell image with its label truncated to the
     * cell.
     */
    public final void paintImageStrip(Graphics g, boolean focused) {
        Image itemImage = TextUtil.getIcon(normalIcon);
        Image selectedImage = TextUtil.getIcon(selectedIcon);
        int width = DisplayManager.getCanvasWidth();
        // Arrows are 10 pixels tall and centered on the selected image's height.
        int iconY = (selectedImage.getHeight() - 10) / 2;
        if (!disabled && selectedIndex > 0) {
            drawArrow(g, (short) -1, 0, iconY);
        }
        // Example: a 240-pixel canvas with arrowPad 1 gives pad 6 and 228 usable pixels; 50-pixel
        // cells give 4 visible cells when there are at least 4 items.
        int pad = 5 + arrowPad;
        int availWidth = width - pad * 2;
        int totalItemWidth = itemImage.getWidth();
        int maxItems;
        if ((maxItems = availWidth / totalItemWidth) > items.length) {
            maxItems = items.length;
        }
        // When the selection reaches the last visible cell the window shifts to keep it there:
        // selection 5 with 4 cells gives firstVisible 2.
        if (selectedIndex >= firstVisible + maxItems - 1) {
            firstVisible = (short) (selectedIndex - maxItems + 1);
            if (firstVisible + maxItems > items.length) {
                firstVisible--;
            }
            if (firstVisible > items.length - 1) {
                firstVisible = (short) (items.length - 1);
            }
        }
        // When the selection reaches the first visible cell, one cell to its left is kept in view:
        // selection 2 with firstVisible 2 moves firstVisible to 1.
        if (selectedIndex <= firstVisible) {
            firstVisible = (short) (selectedIndex - 1);
            if (firstVisible < 0) {
                firstVisible = 0;
            }
        }
        // The right arrow appears only while a later item exists, and neither arrow is drawn when
        // the strip is disabled.
        if (!disabled && selectedIndex < items.length - 1) {
            drawArrow(g, (short) 1, pad + availWidth, iconY);
        }
        // The block of cells is centered in the usable width, with lines drawn from the edges up
        // to it.
        int x = pad + (availWidth - maxItems * totalItemWidth) / 2;
        int halfItemWidth = totalItemWidth / 2;
        int baseline = contentHeight - (itemImage.getHeight() - MenuScreen.largeFont.getBaselinePosition()) / 2 + 5;
        int lineY = selectedImage.getHeight() - 1;
        g.drawLine(0, lineY, x, lineY);
        g.setFont(MenuScreen.largeFont);
        for (int i = 0; i < maxItems; i++) {
            // Anchor 65 is Graphics.BASELINE | HCENTER, centering each label under its cell 2
            // pixels right of the cell middle.
            g.drawImage(selectedIndex == firstVisible + i ? selectedImage : itemImage, x, 0, 20);
            g.drawString(MenuScreen.truncateToWidth(MenuScreen.largeFont, items[firstVisible + i], totalItemWidth - 4),
                    x + halfItemWidth + 2, baseline, 65);
            x += totalItemWidth;
        }
        g.drawLine(x, lineY, g.getClipWidth(), lineY);
    }

    /**
     * Fills a 5-wide, 10-tall triangle pointing left for -1 and right otherwise; it is highlighted
     * when it matches the last move and the previous color is restored afterwards.
     */
    public final void drawArrow(Graphics g, short dir, int startX, int startY) {
        int x1 = dir == -1 ? startX : startX + 5;
        int y1 = startY + 5;
        int x2 = dir == -1 ? startX + 5 : startX;
        int y2 = startY;
        int y3 = startY + 10;
        int color = g.getColor();
        if (direction == dir) {
            g.setColor(MenuScreen.scrollThumbColor);
        } else {
            g.setColor(0);
        }
        g.fillTriangle(x1, y1, x2, y2, x2, y3);
        g.setColor(color);
    }

    /**
     * Clears the move highlight only when this item's screen is the current one, and sets started
     * to false once done.
     */
    private void clearArrow(boolean focused) {
        if (direction != 0 && super.model == DisplayManager.getScreen()) {
            direction = 0;
            super.started = false;
            super.model.showOverlay(this, false);
        }
    }

    /**
     * Key -4 moves the selection forward and -3 backward, restarting the deadline and requesting a
     * redraw; both keys count as handled even at the ends, and any other key is not handled.
     */
    public final boolean moveStrip(int key) {
        if (disabled) {
            return false;
        }
        switch (key) {
            case -4:
                if (selectedIndex < items.length - 1) {
                    selectedIndex++;
                    direction = 1;
                    super.started = true;
                    resetDeadline();
                    super.model.showOverlay(this, true);
                }
                break;
            case -3:
                if (selectedIndex > 0) {
                    selectedIndex--;
                    direction = -1;
                    super.started = true;
                    resetDeadline();
                    super.model.showOverlay(this, true);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Draws one line of text; focused items get a highlight bar behind the text in the background
     * color, others use unfocusedColor.
     */
    public final void paintLabel(Graphics g, boolean focused) {
        if (text.length() > 0) {
            int x = 0;
            // Weight 1 shifts the text right by the screen padding plus this item's indent.
            if (super.weight == 1) {
                x = MenuScreen.contentPadding + indent;
            }
            if (super.visible && focused) {
                g.setColor(MenuScreen.scrollThumbColor);
                g.fillRect(x - 1, 0, getWidth() + 2, getHeight());
                g.setColor(MenuScreen.defaultBackgroundColor);
            } else {
                g.setColor(unfocusedColor);
            }
            g.setFont(textFont);
            g.drawString(text.toString(), x, 0, 20);
            // Link items are underlined one pixel above the bottom of the measured height.
            if (underline) {
                int lineX = x + 1;
                int lineLength = getWidth() - 2;
                int lineY = 0 + getHeight() - 1;
                g.drawLine(lineX, lineY, lineX + lineLength, lineY);
            }
        }
    }

    /**
     * Draws a full-width bar with the text centered at the top; the truncated text is computed
     * once and reused until setText clears it.
     */
    public final void paintTitle(Graphics g, boolean focused) {
        if (text.length() > 0) {
            g.setColor(MenuScreen.borderWidth);
            g.fillRect(0, 0, g.getClipWidth(), getHeight());
            g.setColor(MenuScreen.titleColor);
            g.setFont(textFont);
            if (cachedText == null) {
                cachedText = MenuScreen.truncateToWidth(textFont, text.toString(), g.getClipWidth());
            }
            g.drawString(cachedText, g.getClipWidth() / 2, 2, 17);
        }
    }

    /**
     * Inserts at the caret and advances it by one character; a full buffer drops the character
     * silently.
     */
    public final void insertChar(char charToInsert) {
        if (text.length() >= maxLength) {
            return;
        }
        if (cursorPos == text.length()) {
            text.append(charToInsert);
        } else {
            text.insert(cursorPos, charToInsert);
        }
        cursorPos++;
        caretX += textFont.charWidth(charToInsert);
    }

    /**
     * Removes the character before the caret and moves caretX back by its width; returns false
     * when the caret is already at the start.
     */
    public final boolean deleteChar() {
        if (cursorPos > 0) {
            caretX -= textFont.charWidth(text.charAt(--cursorPos));
            text.deleteCharAt(cursorPos);
            int width = text == null ? 0 : textFont.stringWidth(text.toString());
            // If text plus suffix still overflows and the caret is past the visible width, the
            // suffix stays scrolled into view; otherwise the suffix scroll is reset.
            if (!TextUtil.isEmpty(suffixText) && width + textFont.stringWidth(suffixText) + 6 > availableWidth
                    && caretX > availableWidth) {
                suffixWidth = textFont.stringWidth(suffixText) + 6;
            } else {
                suffixWidth = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Moving left from position 0 wraps the caret to the end of the text and may scroll the suffix
     * into view.
     */
    public final void moveCursorLeft() {
        if (cursorPos > 0) {
            caretX -= textFont.charWidth(text.charAt(--cursorPos));
            return;
        }
        if (text != null) {
            cursorPos = text.length();
            int w = text == null ? 0 : textFont.stringWidth(text.toString());
            caretX = 6 + w;
            if (!TextUtil.isEmpty(suffixText) && w + textFont.stringWidth(suffixText) + 6 > availableWidth
                    && caretX > availableWidth) {
                suffixWidth = textFont.stringWidth(suffixText) + 6;
            }
        }
    }

    /**
     * Moving right from the end wraps the caret back to position 0 at the left padding.
     */
    public final void moveCursorRight() {
        if (cursorPos < text.length()) {
            caretX += textFont.charWidth(text.charAt(cursorPos));
            cursorPos++;
            return;
        }
        cursorPos = 0;
        caretX = 6;
    }

    /**
     * With initial true this picks the starting mode from the flags; with false it advances to the
     * next mode the flags allow, wrapping at modeCount.
     */
    public final void cycleInputMode(boolean initial) {
        // Flags 2, 8 or 131072 lock the field to digits; 262144 alternates between digits and the
        // TextBox mode.
        if (!hasFlag(2) && !hasFlag(8) && !hasFlag(131072)) {
            if (hasFlag(262144)) {
                if (!initial && inputMode == 3) {
                    inputMode = 4;
                } else {
                    inputMode = 3;
                }
            } else {
                // Example: with flag 65536 and mode 3, stepping gives 4, skipped, then 0, skipped,
                // and ends on 1.
                if (!initial) {
                    if (++inputMode == modeCount) {
                        inputMode = 0;
                    }
                    // Flags 1, 65536 or 4 exclude modes 0 and 4, and flag 16777216 excludes mode
                    // 4.
                    while ((hasFlag(1) || hasFlag(65536) || hasFlag(4)) && (inputMode == 0 || inputMode == 4)
                            || inputMode == 4 && hasFlag(16777216)) {
                        inputMode++;
                        if (inputMode == modeCount) {
                            inputMode = 0;
                        }
                    }
                    modeStep = -1;
                    return;
                }
                // Flag 1048576 starts in mode 0; restricted fields start lowercase; others start
                // in mode 4 unless 16777216 forbids it.
                if (hasFlag(1048576)) {
                    inputMode = 0;
                } else if (!hasFlag(1) && !hasFlag(65536) && !hasFlag(4)) {
                    inputMode = 4;
                    // Example: with only 16777216 set, stepping from 4 wraps to 0, which is
                    // allowed, so the field starts in mode 0.
                    if (inputMode == 4 && hasFlag(16777216)) {
                        cycleInputMode(false);
                    }
                } else {
                    inputMode = 1;
                }
            }
        } else {
            inputMode = 3;
        }
        modeStep = -1;
    }

    /**
     * Central key handler for entry fields: digit and '#' keys insert characters by multi-tap, '*'
     * cycles the mode, and navigation and delete keys move or edit; returns whether the key was
     * consumed.
     */
    public final boolean handleKey(int key, boolean keyUp) {
        boolean changed = false;
        long now = System.currentTimeMillis();
        int offset = 0;
        int oldCursorPos = cursorPos;
        boolean isTapEvent = false;
        // Reset on every key; only -8 and -5 in single-line fields turn it off, which masks a
        // number field's text again right away.
        lastCharVisible = true;
        if (super.type == 16) {
            oldCursorPos = (offset = ((Integer) lineOffsets.elementAt(cursorLine)).intValue()) + cursorPos;
        }
        // Key codes 48 to 57 ('0' to '9') map to keyTable rows 0 to 9, and '#' (35) gives the
        // space list; other keys give null and take the navigation branches.
        char[] chars = getKeyChars(key - 48, false);
        // A navigation key that arrives within one second of a digit key only ends the multi-tap
        // sequence instead of moving the caret.
        if (lastEditKey - 48 >= 0 && lastEditKey - 48 < keyTable.length && isRecent(now, false)) {
            isTapEvent = true;
        }
        boolean handled;
        // Flag 8388608 makes character keys do nothing; the painters then also hide the mode
        // indicator and caret.
        if (chars != null && !hasFlag(8388608)) {
            // With the replace-all flag set, the first typed character clears the old text before
            // it is inserted.
            if (hasFlag(524288)) {
                setFlag(524288, false);
                cursorPos = 0;
                caretX = 6;
                text.setLength(0);
            }
            int[] activeKeyMap = null;
            // '#' keeps activeKeyMap null, so its single space is always used and keyMap is not
            // indexed with a negative row.
            if (key != 35) {
                if (inputMode == 3) {
                    activeKeyMap = keyMap[key - 48][2];
                } else {
                    // In mode 4 no character is inserted: a copy of the text is handed to
                    // showTextBox and the key is reported handled.
                    if (inputMode == 4) {
                        pendingText = new StringBuffer(text.toString());
                        openTextBox();
                        return true;
                    }
                    // In text modes entry [0] is null, so the whole keyTable row cycles.
                    activeKeyMap = keyMap[key - 48][0];
                }
            }
            // Example: key '2' in lowercase cycles through 6 characters; in digit mode it has 1
            // choice, so it never multi-taps.
            int maxTaps = activeKeyMap != null ? activeKeyMap.length : chars.length;
            handled = true;
            // A repeat is the same key pressed again within one second, or its key-up event.
            if (maxTaps > 1 && lastEditKey == key && (keyUp || isRecent(now, false))) {
                // Same key again: replace the previous character with the next one on the key
                if (super.type != 16) {
                    // Single-line fields delete the character produced by the previous tap.
                    deleteChar();
                } else {
                    if (oldCursorPos - 1 >= 0) {
                        text.deleteCharAt(oldCursorPos - 1);
                    }
                    moveCursor(-3, false);
                    oldCursorPos = offset + cursorPos;
                }
                // On key-up the tapped character is replaced by the key's digit: key '7' maps to
                // keyMap[7][2] = {4}, giving '7'.
                if (keyUp) {
                    tapIndex = 0;
                    maxTaps = (activeKeyMap = keyMap[key - 48][2]).length;
                } else {
                    // Wraps after the last character: with 6 choices, taps produce indexes 0 to 5
                    // and the seventh tap returns to 0.
                    tapIndex++;
                    if (maxTaps == tapIndex) {
                        tapIndex = 0;
                    }
                }
            } else {
                // A new key starts a fresh sequence and may change case for it, based on the
                // character before the caret.
                tapIndex = 0;
                if (text.length() > 0 && oldCursorPos > 0) {
                    // In mode 0 the capital lasts one character: unless the previous character is
                    // sentence punctuation or a space, mode drops to lowercase and the key's
                    // characters are fetched again.
                    if (inputMode == 0) {
                        if (".!?\u00bf\u00a1".indexOf(text.charAt(oldCursorPos - 1)) == -1
                                && " ".indexOf(text.charAt(oldCursorPos - 1)) == -1) {
                            setUpperMode(false);
                            chars = getKeyChars(key - 48, false);
                        }
                    } else if (modeStep == 0 && !hasFlag(589824)
                            && ".!?\u00bf\u00a1".indexOf(text.charAt(oldCursorPos - 1)) > -1) {
                        // Automatic lowercase (modeStep 0) returns to capitals after '.', '!',
                        // '?', '¿' or '¡', except when both bits of 589824 (524288 and 65536) are
                        // set, because hasFlag requires every bit.
                        setUpperMode(true);
                        chars = getKeyChars(key - 48, false);
                    }
                }
            }
            // A full buffer consumes the key without recording it, so lastEditKey and lastEditTime
            // keep their previous values.
            if (text.length() >= maxLength || maxTaps < 1) {
                return true;
            }
            // The text box inserts at the absolute offset, rewraps everything and advances the
            // line cursor with moveCursor(-4, true) so the caret follows a character that wrapped
            // to the next line.
            if (super.type == 16) {
                char inputChar = activeKeyMap != null ? chars[activeKeyMap[tapIndex]] : chars[tapIndex];
                if (text.length() < maxLength) {
                    if (oldCursorPos >= text.length()) {
                        text.append(inputChar);
                    } else {
                        text.insert(oldCursorPos, inputChar);
                    }
                }
                wrapLines(0);
                moveCursor(-4, true);
            } else {
                insertChar(activeKeyMap != null ? chars[activeKeyMap[tapIndex]] : chars[tapIndex]);
            }
            changed = true;
            // The caret is hidden while typing; onCaretBlink makes it blink again only once a
            // second has passed without edits.
            caretVisible = false;
        } else if (super.type != 2 && super.type != 3 && super.type != 4) {
            // This branch serves the type 16 box: delete, horizontal and vertical movement, and
            // mode cycling.
            handled = true;
            tapIndex = 0;
            switch (key) {
                // The cursor is moved back first, then the character at the old absolute position
                // minus one is removed and the text rewrapped; the key counts as unhandled only
                // when the text is empty.
                case -8:
                    moveCursor(-8, false);
                    if (oldCursorPos - 1 >= 0) {
                        text.deleteCharAt(oldCursorPos - 1);
                        handled = true;
                    } else if (text.length() > 0) {
                        handled = true;
                    } else {
                        handled = false;
                    }
                    wrapLines(0);
                    caretVisible = true;
                    break;
                // Within one second of a digit key, left and right only end the multi-tap
                // sequence; otherwise they move by one character across lines.
                case -4:
                    if (isTapEvent) {
                        tapIndex = 0;
                    } else {
                        moveCursor(-4, false);
                    }
                    caretVisible = true;
                    break;
                case -3:
                    if (isTapEvent) {
                        tapIndex = 0;
                    } else {
                        moveCursor(-3, false);
                    }
                    caretVisible = true;
                    break;
                // Down moves one line and scrolls if it leaves the window; at the last line the
                // key is unhandled so focus can leave the box.
                case -2:
                    {
                        cursorLine++;
                        if (cursorLine >= lineOffsets.size()) {
                            cursorLine--;
                            handled = false;
                            break;
                        }
                        if (cursorLine >= firstLine + visibleRows) {
                            firstLine++;
                        }
                        caretVisible = true;
                        int lineEnd;
                        if (cursorLine < lineOffsets.size() - 1) {
                            lineEnd = ((Integer) lineOffsets.elementAt(cursorLine + 1)).intValue();
                        } else {
                            lineEnd = text.length();
                        }
                        int lineStart = ((Integer) lineOffsets.elementAt(cursorLine)).intValue();
                        // The column is clamped to the new line's length: a line spanning offsets
                        // 30 to 45 limits column 20 to 15.
                        if (cursorPos > lineEnd - lineStart) {
                            cursorPos = lineEnd - lineStart;
                        }
                        break;
                    }
                case -1:
                    {
                        cursorLine--;
                        if (cursorLine < 0) {
                            cursorLine++;
                            handled = false;
                            break;
                        }
                        if (firstLine > cursorLine) {
                            firstLine = cursorLine;
                        }
                        caretVisible = true;
                        // The line end is read from the next offset, so an upward move always has
                        // a following line to measure against.
                        int lineEnd = ((Integer) lineOffsets.elementAt(cursorLine + 1)).intValue();
                        int lineStart = ((Integer) lineOffsets.elementAt(cursorLine)).intValue();
                        if (cursorPos > lineEnd - lineStart) {
                            cursorPos = lineEnd - lineStart;
                        }
                        break;
                    }
                // '*' (42) cycles the input mode.
                case 42:
                    cycleInputMode(false);
                    break;
                default:
                    handled = false;
                    break;
            }
            // Consumed navigation restarts the item's deadline.
            if (handled) {
                resetDeadline();
            }
        } else {
            // Single-line field branch for types 2, 3 and 4.
            handled = true;
            tapIndex = 0;
            switch (key) {
                // Delete clears everything when the replace-all flag is set; otherwise it removes
                // one character, and an empty or read-only field leaves the key unhandled.
                case -8:
                    caretVisible = true;
                    lastCharVisible = false;
                    if (text.length() > 0 && !hasFlag(8388608)) {
                        if (hasFlag(524288)) {
                            setFlag(524288, false);
                            cursorPos = 0;
                            caretX = 6;
                            text.setLength(0);
                            changed = true;
                        } else {
                            changed = deleteChar();
                            caretVisible = false;
                        }
                    }
                    handled = changed;
                    break;
                // Key -5 is never consumed, so the container handles it.
                case -5:
                    handled = false;
                    lastCharVisible = false;
                    break;
                // At the end of a field with suffix text, right first scrolls the suffix in by one
                // character width while its end lies beyond the box, and only then wraps the caret
                // to the start.
                case -4:
                    if (isTapEvent) {
                        tapIndex = 0;
                    } else if (!TextUtil.isEmpty(suffixText) && cursorPos >= text.length()) {
                        if (suffixEndX > availableWidth) {
                            suffixWidth += textFont.charWidth(suffixText.charAt(0));
                        } else {
                            suffixWidth = 0;
                            moveCursorRight();
                        }
                    } else {
                        moveCursorRight();
                    }
                    caretVisible = true;
                    resetDeadline();
                    break;
                // Left first scrolls a revealed suffix back out when the caret is near the left
                // edge, clamping the scroll at 0, before moving the caret.
                case -3:
                    if (isTapEvent) {
                        tapIndex = 0;
                    } else if (!TextUtil.isEmpty(suffixText) && suffixWidth > 0 && caretX < suffixWidth + 12) {
                        suffixWidth -= textFont.charWidth(suffixText.charAt(0));
                        if (suffixWidth < 0) {
                            suffixWidth = 0;
                        }
                    } else {
                        moveCursorLeft();
                    }
                    caretVisible = true;
                    resetDeadline();
                    break;
                case 42:
                    cycleInputMode(false);
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        // Stamped for every key that reaches here; isRecent, the 30-second lock and the repeat
        // test all read these values.
        lastEditTime = now;
        lastActivityTime = now;
        lastEditKey = key;
        // The model redraws this item, with the changed flag set only when text was inserted or
        // deleted.
        super.model.showOverlay(this, changed);
        return handled;
    }

    /**
     * Moves the text box caret one step: -3 left, -8 for delete, anything else right, keeping
     * cursorPos relative to lineOffsets[cursorLine] and firstLine in step.
     */
    public final void moveCursor(int key, boolean afterInsert) {
        // After a rewrap shortened the line list, a stale cursorLine is moved to the end of the
        // last line.
        if (cursorLine >= lineOffsets.size()) {
            cursorLine = lineOffsets.size() - 1;
            String content = text.toString();
            cursorPos = content.substring(((Integer) lineOffsets.elementAt(cursorLine)).intValue()).length();
            return;
        }
        int offset = ((Integer) lineOffsets.elementAt(cursorLine)).intValue();
        // Left past column 0, or onto a line's leading '\n', goes to the end of the previous line,
        // or to 0,0 on the first line.
        if (key == -3) {
            cursorPos--;
            boolean newLine = false;
            if (text.length() > offset && cursorPos == 0 && text.toString().charAt(offset) == '\n') {
                newLine = true;
            }
            if (cursorPos < 0 || newLine) {
                cursorLine--;
                if (cursorLine < 0) {
                    cursorLine = 0;
                    cursorPos = 0;
                    firstLine = 0;
                } else {
                    int lineStart = ((Integer) lineOffsets.elementAt(cursorLine)).intValue();
                    cursorPos = ((Integer) lineOffsets.elementAt(cursorLine + 1)).intValue() - lineStart;
                    if (lineStart + cursorPos > text.length()) {
                        cursorPos = text.length() - lineStart;
                    }
                }
            }
            // Scrolling up keeps one line above the caret visible where there is one.
            if (firstLine >= cursorLine) {
                firstLine = cursorLine - 1;
            }
            if (firstLine < 0) {
                firstLine = 0;
            }
        } else if (key == -8) {
            int oldPos = cursorPos;
            cursorPos--;
            if (cursorPos <= 0) {
                cursorLine--;
                if (cursorLine < 0) {
                    cursorLine = 0;
                    cursorPos = 0;
                    firstLine = 0;
                } else {
                    int lineStart = ((Integer) lineOffsets.elementAt(cursorLine)).intValue();
                    cursorPos = ((Integer) lineOffsets.elementAt(cursorLine + 1)).intValue() - lineStart;
                    if (oldPos != 1) {
                        cursorPos--;
                    }
                    if (lineStart + cursorPos > text.length()) {
                        cursorPos = text.length() - lineStart;
                    }
                }
            }
            if (firstLine >= cursorLine) {
                firstLine = cursorLine - 1;
            }
            if (firstLine < 0) {
                firstLine = 0;
            }
        } else {
            // Right steps over a line's leading '\n' and moves to the next line once it passes
            // that line's end offset.
            cursorPos++;
            if (text.length() > offset && cursorPos == 1 && text.toString().charAt(offset) == '\n') {
                cursorPos++;
            }
            if (cursorLine + 1 < lineOffsets.size()) {
                int endOffset = ((Integer) lineOffsets.elementAt(cursorLine + 1)).intValue();
                if (offset + cursorPos > endOffset) {
                    cursorLine++;
                    cursorPos = 0;
                    int newOffset = ((Integer) lineOffsets.elementAt(cursorLine)).intValue();
                    if (afterInsert) {
                        if (text.length() > endOffset) {
                            cursorPos++;
                        }
                    } else if (text.toString().charAt(newOffset) == '\n') {
                        cursorPos++;
                    }
                    // Moving below the window scrolls it by one line.
                    if (cursorLine >= firstLine + visibleRows) {
                        firstLine++;
                    }
                }
            } else {
                // On the last line the column is clamped to the remaining text length.
                String content = text.toString();
                String lineStr = content.substring(((Integer) lineOffsets.elementAt(cursorLine)).intValue());
                if (cursorPos > lineStr.length()) {
                    cursorPos = lineStr.length();
                }
            }
        }
    }

    /**
     * Draws a single-line field: label placement depends on flags, a mode indicator appears when
     * focused, and the text is clipped to the box and shifted left when the caret passes its right
     * edge.
     */
    public final void paintTextField(Graphics g, boolean focused) {
        int y = 2;
        int boxX = 6;
        boolean inlineLabel;
        // By default the label sits above the box; flag 2097152 puts it on the box row to the
        // left; flag 4194304 alone draws no label and moves the mode indicator into the row.
        if (!(inlineLabel = hasFlag(4194304)) && !hasFlag(2097152)) {
            g.setColor(MenuScreen.borderColor);
            g.setFont(labelFont);
            g.drawString(label, 6, 2, 20);
            y = 2 + (labelFont.getHeight() + 2);
            boxX = contentIndent + 2;
        } else if (hasFlag(2097152)) {
            // The box starts after the label text and contentIndent, on a row 2 pixels lower.
            g.setColor(MenuScreen.borderColor);
            g.setFont(labelFont);
            int labelW = labelFont.stringWidth(label);
            g.drawString(label, 6, 5, 20);
            y += 2;
            boxX = 6 + (contentIndent + labelW);
        }
        char[] curLabel = null;
        int inputW = 0;
        // The mode indicator is drawn only for a visible, focused field that accepts typing.
        if (super.visible && focused && !hasFlag(8388608)) {
            curLabel = modeLabels[inputMode];
            if (!inlineLabel) {
                inputW = textFont.charsWidth(curLabel, 0, curLabel.length);
            } else {
                inputW = textFont.stringWidth("ABC");
            }
        }
        if (super.visible && focused && !hasFlag(8388608)) {
            g.setColor(MenuScreen.focusBorderColor);
            if (!inlineLabel) {
                // The indicator sits above the box and may lie above the current clip, so the clip
                // is stretched upward while it is drawn.
                int modeY = y - textFont.getHeight();
                int clipY = g.getClipY();
                if (modeY < clipY) {
                    g.setClip(g.getClipX(), modeY, g.getClipWidth(), g.getClipHeight() - modeY);
                }
                g.fillRoundRect(g.getClipWidth() - inputW - 2, modeY, inputW, textFont.getHeight(), 2, 2);
                g.setColor(MenuScreen.selectionColor);
                g.drawChars(curLabel, 0, curLabel.length, g.getClipWidth() - 2, y, 40);
                if (modeY < clipY) {
                    g.setClip(g.getClipX(), clipY, g.getClipWidth(), g.getClipHeight() + modeY);
                }
            } else {
                // Inline mode draws the indicator inside the row at the right, with Graphics.TOP |
                // RIGHT (24).
                int labelW = textFont.charsWidth(curLabel, 0, curLabel.length);
                g.fillRect(g.getClipWidth() - labelW - 2, y + 2, labelW, textFont.getHeight());
                g.setColor(MenuScreen.selectionColor);
                g.drawChars(curLabel, 0, curLabel.length, g.getClipWidth() - 2, y + 2, 24);
            }
        }
        g.setFont(textFont);
        int inputH = textFont.getHeight();
        // The inline layout shrinks the box by the indicator width so they do not overlap.
        int totalWidth = !inlineLabel ? g.getClipWidth() - 1 - boxX - 2 : g.getClipWidth() - 1 - 4 - inputW - 2;
        if (super.visible && focused) {
            g.setColor(MenuScreen.selectionColor);
            g.fillRoundRect(boxX, y, totalWidth, inputH + 4, 2, 2);
            g.setColor(MenuScreen.shadowColor);
            g.drawRoundRect(boxX, y, totalWidth, inputH + 4, 2, 2);
            g.drawRoundRect(boxX - 1, y - 1, totalWidth + 2, inputH + 4 + 2, 2, 2);
        } else {
            g.setColor(MenuScreen.separatorColor);
            g.fillRoundRect(boxX, y, totalWidth, inputH + 4, 2, 2);
            g.setColor(MenuScreen.captionColor);
            g.drawRoundRect(boxX, y, totalWidth, inputH + 4, 2, 2);
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // Clipping to the box interior and translating by boxX lets the text code below work in
        // box-relative coordinates.
        g.clipRect(boxX + 2, y + 2, totalWidth - 2, inputH);
        g.translate(boxX, 0);
        // Example: with rightLimit 150 and the caret at 170, text is drawn 20 pixels further left
        // and the caret line stays at 150.
        int rightLimit = totalWidth - 2;
        int caretPosX = caretX;
        // Read-only fields (8388608) draw their text in a different color.
        if (hasFlag(8388608)) {
            g.setColor(MenuScreen.softKeyBorderColor);
        } else {
            g.setColor(MenuScreen.softKeyShadowColor);
        }
        if (text != null) {
            String cursorMsg;
            // Masked fields show a '*' for every character except the last, which shows in clear
            // only within a second of typing it while the caret is hidden.
            if (hasFlag(65536) && text.length() > 0) {
                // Password field: characters are masked unless just typed
                StringBuffer secretText = new StringBuffer(text.length());
                for (int i = 0; i < text.length() - 1; i++) {
                    secretText.append('*');
                }
                if (focused && !caretVisible && isRecent(System.currentTimeMillis(), false)) {
                    secretText.append(text.charAt(text.length() - 1));
                } else {
                    secretText.append('*');
                }
                cursorMsg = secretText.toString();
                caretPosX = 6 + textFont.stringWidth(cursorMsg);
            } else {
                cursorMsg = text.toString();
            }
            int linePos = cursorPos;
            // For text containing newlines only the line holding the caret is drawn, and the caret
            // column is measured from that line's start.
            if (cursorMsg.indexOf('\n') > -1) {
                int lineStart = cursorMsg.lastIndexOf('\n', cursorPos - 1) + 1;
                caretPosX = 6 + textFont.stringWidth(cursorMsg.substring(lineStart, cursorPos));
                linePos = cursorPos - lineStart;
                cursorMsg = cursorMsg.substring(lineStart);
            }
            int offset = 0;
            if (caretPosX > rightLimit) {
                offset = caretPosX - rightLimit;
            }
            // Same three-piece drawing as the text box: text before the previous character, text
            // after the caret, then the previous character in its own color.
            if (linePos - 1 >= 0) {
                g.drawString(cursorMsg.substring(0, linePos - 1), 6 - offset, y + 2, 20);
            }
            if (linePos + 1 <= cursorMsg.length()) {
                g.drawString(cursorMsg.substring(linePos, cursorMsg.length()),
                        6 - offset + textFont.stringWidth(cursorMsg.substring(0, linePos)), y + 2, 20);
            }
            if (isRecent(System.currentTimeMillis(), false) && focused && !hasFlag(524288)) {
                g.setColor(MenuScreen.disabledColor);
            }
            if (linePos - 1 < cursorMsg.length() && linePos - 1 >= 0) {
                int charX = 6 + textFont.stringWidth(cursorMsg.substring(0, linePos - 1));
                g.drawChar(cursorMsg.charAt(linePos - 1), charX - offset, y + 2, 20);
            }
            g.setColor(MenuScreen.borderColor);
        }
        // The caret is clamped to the right limit so it stays inside the box while the text
        // scrolls.
        if (super.visible && focused && caretVisible && !hasFlag(8388608)) {
            int caretY = y + 2;
            int caretLineX = caretPosX > rightLimit ? rightLimit : caretPosX;
            g.drawLine(caretLineX, caretY, caretLineX, caretY + textFont.getHeight());
        }
        g.translate(-boxX, 0);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Draws a field with the label and optional icon on one row and the box below; it also records
     * availableWidth and suffixEndX, which the key handlers read, so they use values from the last
     * paint.
     */
    public final void paintNumberField(Graphics g, boolean focused) {
        int boxX = 6;
        int textX = 6;
        // With an icon, the label row is as tall as the taller of the label font and the icon.
        int labelH = imageIndex != -2 ? Math.max(labelFont.getHeight(), TextUtil.getIcon(imageIndex).getHeight())
                : labelFont.getHeight();
        if (label != null) {
            g.setColor(MenuScreen.borderColor);
            g.setFont(labelFont);
            // Anchor 68 is Graphics.BASELINE | LEFT, centering the label's baseline in the row.
            g.drawString(label, 6, 2 + (labelH + labelFont.getBaselinePosition()) / 2, 68);
            textX = 6 + (labelFont.stringWidth(label) + 4 + 0);
            boxX = 2;
        }
        // The icon is drawn right after the label text, vertically centered with Graphics.VCENTER
        // | LEFT (6).
        if (imageIndex != -2) {
            g.drawImage(TextUtil.getIcon(imageIndex), textX, 2 + labelH / 2, 6);
        }
        int y = 2 + (labelH + 2);
        if (super.visible && focused) {
            char[] curLabel = modeLabels[inputMode];
            int inputW = textFont.charsWidth(curLabel, 0, curLabel.length);
            g.setColor(MenuScreen.focusBorderColor);
            g.fillRoundRect(g.getClipWidth() - inputW - boxX, y - textFont.getHeight(), inputW, textFont.getHeight(), 2, 2);
            g.setColor(MenuScreen.selectionColor);
            g.drawChars(curLabel, 0, curLabel.length, g.getClipWidth() - boxX, y, 40);
        }
        // Box width is the clip width minus one and the box margin on both sides.
        availableWidth = g.getClipWidth() - 1 - 2 * boxX;
        g.setFont(textFont);
        int inputH = textFont.getHeight();
        if (super.visible && focused) {
            g.setColor(MenuScreen.selectionColor);
            g.fillRoundRect(boxX, y, g.getClipWidth() - 1 - 2 * boxX, inputH + 4, 2, 2);
            g.setColor(MenuScreen.shadowColor);
            g.drawRoundRect(boxX, y, g.getClipWidth() - 1 - 2 * boxX, inputH + 4, 2, 2);
            g.drawRoundRect(boxX - 1, y - 1, g.getClipWidth() + 1 - 2 * boxX, inputH + 4 + 2, 2, 2);
        } else {
            g.setColor(MenuScreen.separatorColor);
            g.fillRoundRect(boxX, y, g.getClipWidth() - 1 - 2 * boxX, inputH + 4, 2, 2);
            g.setColor(MenuScreen.captionColor);
            g.drawRoundRect(boxX, y, g.getClipWidth() - 1 - 2 * boxX, inputH + 4, 2, 2);
        }
        g.setColor(MenuScreen.borderColor);
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int rightLimit = availableWidth - boxX;
        int caretPosX = caretX;
        if (text != null) {
            String cursorMsg;
            // Masked text shows as all stars when the replace-all flag is set; in clear while
            // focused within three seconds of an edit and lastCharVisible holds; otherwise as all
            // stars.
            if (hasFlag(65536) && text.length() > 0) {
                StringBuffer secretText = new StringBuffer(text.length());
                boolean masked = false;
                if (hasFlag(524288) && text.length() > 0) {
                    for (int i = 0; i < text.length(); i++) {
                        secretText.append('*');
                    }
                    masked = true;
                } else if (focused && isRecent(System.currentTimeMillis(), true) && lastCharVisible) {
                    secretText.append(text);
                } else {
                    for (int i = 0; i < text.length(); i++) {
                        secretText.append('*');
                    }
                    masked = true;
                }
                cursorMsg = secretText.toString();
                // Only the star form changes the width, so the caret is recomputed only for it.
                if (masked) {
                    caretPosX = 6 + textFont.stringWidth(cursorMsg);
                }
            } else {
                cursorMsg = text.toString();
            }
            int linePos = cursorPos;
            if (cursorMsg.indexOf('\n') > -1) {
                int lineStart = cursorMsg.lastIndexOf('\n', cursorPos - 1) + 1;
                caretPosX = 6 + textFont.stringWidth(cursorMsg.substring(lineStart, cursorPos));
                linePos = cursorPos - lineStart;
                cursorMsg = cursorMsg.substring(lineStart);
            }
            int offset = 0;
            if (caretPosX > rightLimit) {
                offset = caretPosX - rightLimit;
            }
            // With the replace-all flag set, the text area is filled in the border color and the
            // text is drawn over it in the background color, up to the shorter of text width and
            // box width.
            if (hasFlag(524288) && super.visible && focused) {
                int highlightWidth = Math.min(g.getClipWidth() - 1 - 2 * boxX, textFont.stringWidth(cursorMsg));
                g.setColor(MenuScreen.borderColor);
                g.fillRect(6, y, highlightWidth, inputH + 4);
                g.setColor(MenuScreen.backgroundColor);
            }
            // Text is clipped to the box with 6 pixels of padding on each side.
            g.clipRect(6, y + 2, g.getClipWidth() - 12, inputH);
            if (linePos - 1 >= 0) {
                g.drawString(cursorMsg.substring(0, linePos - 1), 6 - offset - suffixWidth, y + 2, 20);
            }
            if (linePos + 1 <= cursorMsg.length()) {
                g.drawString(cursorMsg.substring(linePos, cursorMsg.length()),
                        6 - offset - suffixWidth + textFont.stringWidth(cursorMsg.substring(0, linePos)), y + 2, 20);
            }
            if (isRecent(System.currentTimeMillis(), false) && focused && !hasFlag(524288)) {
                g.setColor(MenuScreen.disabledColor);
            }
            if (linePos - 1 < cursorMsg.length() && linePos - 1 >= 0) {
                int charX = 6 - offset - suffixWidth + textFont.stringWidth(cursorMsg.substring(0, linePos - 1));
                g.drawChar(cursorMsg.charAt(linePos - 1), charX, y + 2, 20);
            }
            // The suffix follows the text directly and scrolls with it; suffixEndX stores its
            // right end, which the right key compares with availableWidth.
            if (!TextUtil.isEmpty(suffixText)) {
                if (focused) {
                    g.setColor(MenuScreen.softKeyBorderColor);
                } else {
                    g.setColor(MenuScreen.softKeyShadowColor);
                }
                g.drawString(suffixText, 6 - offset - suffixWidth + textFont.stringWidth(cursorMsg), y + 2, 20);
                suffixEndX = 6 - offset - suffixWidth + textFont.stringWidth(cursorMsg + suffixText);
            }
            g.setColor(MenuScreen.borderColor);
        }
        // The caret is hidden while the replace-all flag is set and shifts left with the suffix
        // scroll.
        if (super.visible && focused && caretVisible && !hasFlag(524288)) {
            int caretY = y + 2;
            int caretLineX = (caretPosX > rightLimit ? rightLimit : caretPosX) - suffixWidth;
            g.drawLine(caretLineX, caretY, caretLineX, caretY + textFont.getHeight());
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Blinks the caret only once a second has passed since the last edit, and applies the same
     * automatic case change handleKey applies, so the case switches even if no further key comes.
     */
    public final void onCaretBlink(boolean focused) {
        if (focused && !isRecent(System.currentTimeMillis(), false)) {
            caretVisible = !caretVisible;
            if (text.length() > 0 && cursorPos > 0) {
                if (inputMode == 0) {
                    if (".!?\u00bf\u00a1".indexOf(text.charAt(cursorPos - 1)) == -1
                            && " ".indexOf(text.charAt(cursorPos - 1)) == -1) {
                        setUpperMode(false);
                    }
                } else if (modeStep == 0 && !hasFlag(589824)
                        && ".!?\u00bf\u00a1".indexOf(text.charAt(cursorPos - 1)) > -1) {
                    setUpperMode(true);
                }
            }
            // Redraw is requested after each blink.
            super.model.showOverlay(this, false);
        }
        // Password contents are locked after 30 seconds without input
        if (hasFlag(65536) && !hasFlag(524288) && text.length() > 0
                && System.currentTimeMillis() - lastActivityTime > 30000L) {
            // A masked field locks after 30 seconds without edits by setting the replace-all flag,
            // whether or not it is focused, so the next key clears the text.
            setFlag(524288, true);
            super.model.showOverlay(this, false);
        }
    }

    /**
     * true selects mode 0 with modeStep -1; false selects lowercase mode 1 with modeStep 0,
     * marking it as automatic so punctuation can bring capitals back.
     */
    public final void setUpperMode(boolean enabled) {
        if (enabled) {
            inputMode = 0;
            modeStep = -1;
            return;
        }
        inputMode = 1;
        modeStep = 0;
    }

    /**
     * True only when every bit of the mask is set, so a mask of several bits requires all of them.
     */
    public final boolean hasFlag(int flag) {
        if ((flags & flag) == flag) {
            return true;
        }
        return false;
    }

    /**
     * Clearing subtracts the mask only when hasFlag sees all its bits, so clearing an unset flag
     * changes nothing.
     */
    public final void setFlag(int flag, boolean enabled) {
        if (enabled) {
            flags |= flag;
        } else if (hasFlag(flag)) {
            flags -= flag;
        }
        // Clearing the replace-all flag restarts the 30-second masking timer.
        if (flag == 524288 && !enabled) {
            lastActivityTime = System.currentTimeMillis();
        }
    }

    /**
     * Digit rows come back as-is only in mode 1; every other mode gets an uppercased copy, which
     * leaves digits and symbols unchanged.
     */
    public final char[] getKeyChars(int keyIndex, boolean unused) {
        if (keyIndex >= 0 && keyIndex < keyTable.length) {
            if (inputMode == 1) {
                return keyTable[keyIndex];
            }
            return toUpperChars(keyTable[keyIndex], false);
        }
        // keyIndex -13 corresponds to '#' and yields the space list; other indexes give null.
        if (keyIndex + 48 == 35) {
            return spaceChars;
        }
        return null;
    }

    /**
     * True while less than 1000 ms, or 3000 ms with the extended flag, have passed since
     * lastEditTime.
     */
    public final boolean isRecent(long timestamp, boolean hasExtendedTimeout) {
        int timeout = 1000;
        if (hasExtendedTimeout) {
            timeout = 3000;
        }
        if (timestamp - lastEditTime < timeout) {
            return true;
        }
        return false;
    }

    /**
     * Returns a new array; its one caller passes false, so every entry is uppercased.
     */
    public static final char[] toUpperChars(char[] chars, boolean uppercaseFirstLetter) {
        int upperCaseCount;
        char[] result = new char[upperCaseCount = chars.length];
        if (uppercaseFirstLetter) {
            upperCaseCount = 1;
        }
        for (int i = 0; i < upperCaseCount; i++) {
            result[i] = Character.toUpperCase(chars[i]);
        }
        return result;
    }

    /**
     * Opens the system TextBox for entry types when neither flag 1 nor 65536 is set; pendingText
     * must already hold the starting text, as handleKey arranges, and the result returns through
     * commandAction.
     */
    public final void showTextBox() {
        if ((super.type == 16 || super.type == 2 || super.type == 3) && !hasFlag(1) && !hasFlag(65536)) {
            // Constraint 2097152 is TextField.INITIAL_CAPS_SENTENCE on the ANY input type.
            textBox = new TextBox(label, pendingText.toString(), maxLength, 2097152);
            textBox.addCommand(MenuScreen.moreCommand);
            textBox.addCommand(MenuScreen.nextCommand);
            textBox.setCommandListener(this);
            DisplayManager.setScreen(new DisplayableWrapper(textBox));
        }
    }

    /**
     * Key -1 moves the highlight up and -2 down; at either end the key is not handled, and a
     * redraw is requested only when the row changed.
     */
    public final boolean moveChoice(int key) {
        boolean moved = false;
        int previousChoice = focusedChoice;
        if (key == -1) {
            if (choiceIds.length > 1 && focusedChoice > 0) {
                focusedChoice--;
                notifyLayout();
                moved = true;
            }
        } else if (key == -2 && choiceIds.length > 1 && focusedChoice < choiceIds.length - 1) {
            focusedChoice++;
            notifyLayout();
            moved = true;
        }
        if (focusedChoice != previousChoice) {
            super.model.showOverlay(this, false);
        }
        return moved;
    }

    /**
     * Draws the header, then one row per choice: its unchecked image, the checked image over it
     * when checked, and the label, with the focused row on a highlight bar.
     */
    public final void paintChoices(Graphics g, boolean focused) {
        Image radioCheckedImage = null;
        Image radioImage = null;
        Image checkedImage = null;
        Image uncheckedImage = null;
        int y = 2;
        g.setColor(MenuScreen.borderColor);
        if (label != null) {
            g.setFont(labelFont);
            g.drawString(label, 6, 2 + labelFont.getBaselinePosition(), 68);
            y = 2 + labelFont.getHeight();
            g.setFont(textFont);
        } else if (labelLines != null) {
            g.setFont(labelFont);
            for (int i = 0; i < labelLines.length; i++) {
                g.drawString(labelLines[i], 6, y + labelFont.getBaselinePosition(), 68);
                y += labelFont.getHeight();
            }
            g.setFont(textFont);
        }
        int iconHeight = 0;
        // Style 1 loads the radio images and style 2 the check images; [1] also sets the icon
        // height used for row size.
        if (optionNumber == 1) {
            radioImage = TextUtil.getIcon(choiceIcons[0]);
            iconHeight = (radioCheckedImage = TextUtil.getIcon(choiceIcons[1])).getHeight();
        }
        if (optionNumber == 2) {
            uncheckedImage = TextUtil.getIcon(choiceIcons[0]);
            iconHeight = (checkedImage = TextUtil.getIcon(choiceIcons[1])).getHeight();
        }
        // Each row is as tall as the larger of text and icon, plus 2 pixels of spacing.
        int height = Math.max(textFont.getHeight(), iconHeight);
        for (int i = 0; i < choiceLabels.length; i++) {
            // The focused row is highlighted only while the item is visible and focused, with its
            // label in the background color.
            if (super.visible && focused && focusedChoice == i) {
                g.setColor(MenuScreen.scrollThumbColor);
                g.fillRect(2, y, g.getClipWidth() - 1 - 4, height + 2);
                g.setColor(MenuScreen.defaultBackgroundColor);
                g.setColor(16777215);
                if (optionNumber == 2) {
                    g.setColor(0);
                    g.drawImage(uncheckedImage, 6, y + 2 + height / 2, 6);
                } else {
                    g.setColor(0);
                    g.drawImage(radioImage, 6, y + 2 + height / 2, 6);
                }
                g.setColor(MenuScreen.defaultBackgroundColor);
                g.drawString(choiceLabels[i], 4 + height, y + (height + textFont.getBaselinePosition()) / 2, 68);
                g.setColor(MenuScreen.borderColor);
            } else {
                g.setColor(16777215);
                if (optionNumber == 2) {
                    g.setColor(0);
                    g.drawImage(uncheckedImage, 6, y + 2 + height / 2, 6);
                } else {
                    g.setColor(0);
                    g.drawImage(radioImage, 6, y + 2 + height / 2, 6);
                }
                g.drawString(choiceLabels[i], 4 + height, y + (height + textFont.getBaselinePosition()) / 2, 68);
            }
            // The checked image is drawn over the unchecked one.
            if (choiceIds[i]) {
                if (optionNumber == 2) {
                    g.drawImage(checkedImage, 6, y + 2 + height / 2, 6);
                } else {
                    g.drawImage(radioCheckedImage, 6, y + 2 + height / 2, 6);
                }
            }
            y += height + 2;
        }
    }

    /**
     * Draws an icon or skin frame with optional text; priority is used as padding by translating
     * the drawing origin.
     */
    public final void paintIconText(Graphics g, boolean focused) {
        int width = getContentWidth();
        int height = getContentHeight();
        if (focused) {
            g.setColor(focusColor);
            g.drawRect(0, 0, width, height);
        }
        int padding;
        // The translation is undone at the end, so the caller's origin is unchanged.
        if ((padding = super.priority) > 0) {
            g.translate(padding, padding);
        }
        // Without a skin name the indexed icon strip is drawn; a skin is scaled to 30 by 30 pixels
        // when fitToSize is set.
        if (TextUtil.isEmpty(skinImageName)) {
            TextUtil.drawIconFrame(imageIndex, g, frameCount, currentFrame, defaultAnchor, -1, -1);
        } else {
            int frameWidth = fitToSize ? 30 : -1;
            int frameHeight = fitToSize ? 30 : -1;
            TextUtil.drawSkinFrame(skinImageName, g, frameCount, currentFrame, defaultAnchor, frameWidth, frameHeight,
                    fitToSize);
        }
        if (text != null && text.length() > 0) {
            int x = 6;
            // Anchor 1 centers the text, 8 right-aligns it, and 4 places it 2 pixels after the
            // icon: a 24-pixel icon gives x = 26.
            if (anchor == 1) {
                x = g.getClipWidth() / 2;
            } else if (anchor == 8) {
                x = g.getClipWidth() - 2;
            } else if (anchor == 4) {
                x = TextUtil.getIcon(imageIndex).getWidth() + 2;
            }
            // The text baseline is centered in the content height, and 0x40 adds Graphics.BASELINE
            // to the anchor.
            int yPos = (height + textFont.getBaselinePosition()) / 2;
            g.setColor(MenuScreen.borderColor);
            g.drawString(text.toString(), x, yPos, anchor | 0x40);
        }
        if (padding > 0) {
            g.translate(-padding, -padding);
        }
    }

    /**
     * Advances one animation frame per tick and requests a redraw.
     */
    public final void advanceFrame(boolean focused) {
        currentFrame++;
        if (playOnce) {
            holdTicks++;
            if (currentFrame >= frameCount - 1) {
                holdTicks++;
                if (repeatCount > 0 && holdTicks * super.timeout < 1000) {
                    currentFrame = frameCount - 1;
                } else {
                    if (repeatCount > 0) {
                        currentFrame = frameCount - 1;
                    } else if (currentFrame > frameCount - 1) {
                        currentFrame = startFrame;
                    }
                    super.started = false;
                }
            }
        } else if (currentFrame == frameCount - repeatCount) {
            // Example: frameCount 8 and repeatCount 2 play frames 0 to 5, since reaching 6 jumps
            // back to startFrame.
            holdTicks = 0;
            currentFrame = startFrame;
        }
        super.model.showOverlay(this, false);
    }

    /**
     * The bar keeps 20 pixels of margin on each side and is 10 pixels tall; the labels are
     * centered on the two lines below it, matching measure's 13 + 2 * font height.
     */
    public final void paintGauge(Graphics g, boolean focused) {
        int width = g.getClipWidth() - 40;
        g.setColor(MenuScreen.backgroundColor);
        g.fillRect(20, 2, width, 10);
        g.setColor(MenuScreen.borderColor);
        g.drawRect(20, 2, width, 10);
        // Example: a 240-pixel clip gives a 200-pixel bar, and value 45 fills 45 * 200 / 100 = 90
        // pixels.
        g.fillRect(20, 2, gaugeValue * width / 100, 10);
        g.setFont(textFont);
        if (gaugeLabelTop != null) {
            int textX = (g.getClipWidth() - textFont.stringWidth(gaugeLabelTop)) / 2;
            g.drawString(gaugeLabelTop, textX, 13, 20);
        }
        if (gaugeLabelBottom != null) {
            int textY = 13 + textFont.getHeight();
            int textX = (g.getClipWidth() - textFont.stringWidth(gaugeLabelBottom)) / 2;
            g.drawString(gaugeLabelBottom, textX, textY, 20);
        }
    }

    /**
     * Collapses an expanded selector and remeasures it, undoing onFocusGained.
     */
    public final void onFocusLost(int unused) {
        if (super.selected && super.labels != null) {
            switch (super.type) {
                case 9:
                    expanded = false;
                    measure();
                    super.model.showOverlay(this, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a selector row of icon and text segments, plus extra label lines when it is expanded
     * or locked; a 5-pixel height means the hidden "-" selector and draws a separator line.
     */
    public final void paintMultiSelector(Graphics g, boolean focused) {
        int height = getContentHeight();
        if (height == 5) {
            // Separator line
            g.setColor(10658466);
            int clipWidth = g.getClipWidth();
            g.drawLine(3, 3, clipWidth - 6, 3);
            return;
        }
        g.setFont(bodyFont);
        int width;
        if ((width = getContentWidth()) > g.getClipWidth()) {
            width = g.getClipWidth();
        }
        int x = 0;
        // displayTexts is built on the first paint and reused afterwards, so later width changes
        // do not retruncate.
        if (displayTexts == null) {
            int textSegment = 0;
            // Chooses the one text segment that will absorb leftover width; type 1 segments
            // replace the choice as the loop meets them.
            for (int i = 0; i < segmentTypes.length; i++) {
                if (segmentTypes[i] == 1) {
                    textSegment = i;
                } else if (segmentTypes[i] == 0 && textSegment == 0) {
                    textSegment = i;
                }
            }
            int leftWidth = 0;
            int rightWidth = 0;
            int iconIndex = 0;
            int textIndex = 0;
            int firstTextIndex = 0;
            int iconGap = 0;
            // Sums the natural width of every other segment to the left and right of the chosen
            // one: icons add their width plus 2 and the gap, text adds its bold width plus 4.
            for (int i = 0; i < segmentTypes.length; i++) {
                if (segmentTypes[i] != 0 && segmentTypes[i] != 1) {
                    if (imageIds != null && imageIds[0] != -1) {
                        if (i > 0) {
                            iconGap = segmentGap;
                        }
                        // Icon widths are read through a separate counter because imageIds holds
                        // entries only for icon segments.
                        int segmentWidth = TextUtil.getIcon(imageIds[iconIndex]).getWidth() + 2 + iconGap;
                        if (i <= textSegment) {
                            leftWidth += segmentWidth;
                        } else if (i > textSegment) {
                            rightWidth += segmentWidth;
                        }
                        iconIndex++;
                    }
                } else {
                    int segmentWidth = MenuScreen.boldFont.stringWidth(choiceTexts[textIndex].toString()) + 4;
                    if (i < textSegment) {
                        leftWidth += segmentWidth;
                    } else if (i > textSegment) {
                        rightWidth += segmentWidth;
                    }
                    if (i == textSegment) {
                        firstTextIndex = textIndex;
                    }
                    textIndex++;
                }
            }
            displayTexts = new StringBuffer[choiceTexts.length];
            for (int i = 0; i < choiceTexts.length; i++) {
                if (i == firstTextIndex) {
                    int available;
                    // Example: a 240-pixel row with 20 pixels of icons on the left and 40 of text
                    // on the right leaves 180 pixels for the main text; no room yields an empty
                    // string.
                    if ((available = width - leftWidth - rightWidth) > 0) {
                        displayTexts[i] = new StringBuffer(MenuScreen.truncateToWidth(textFont, choiceTexts[i].toString(), available));
                    } else {
                        displayTexts[i] = new StringBuffer("");
                    }
                } else {
                    displayTexts[i] = choiceTexts[i];
                }
            }
        }
        // The focused background is a filled rectangle over a one-pixel offset shadow whose
        // direction depends on MenuScreen.isSuppressed().
        if (focused) {
            if (MenuScreen.isSuppressed()) {
                g.setColor(MenuScreen.scrollbarTrackColor);
                g.fillRect(0, 0, width, height);
                g.setColor(MenuScreen.scrollThumbColor);
                g.fillRect(1, 1, width - 1 - 1, height - 1 - 1);
            } else {
                g.setColor(MenuScreen.scrollbarTrackColor);
                g.fillRect(1, 1, width, height);
                g.setColor(MenuScreen.scrollThumbColor);
                g.fillRect(0, 0, width - 1, height - 1);
            }
            g.setColor(MenuScreen.defaultBackgroundColor);
        } else {
            g.setColor(MenuScreen.borderColor);
        }
        // Segments are laid out from x = 2, each advancing x by its width.
        x += 2;
        int fontHeight = bodyFont.getHeight();
        int baseline = bodyFont.getBaselinePosition();
        if (foregroundColor >= 0) {
            g.setColor(foregroundColor);
        }
        int firstTextX = -1;
        int iconHeight = 0;
        int iconIndex = 0;
        int textIndex = 0;
        // Icons are vertically centered on the taller of icon and font; text sits on a baseline 5
        // pixels below the centered position.
        for (int i = 0; i < segmentTypes.length; i++) {
            if (segmentTypes[i] == 2) {
                if (imageIds != null && imageIds[iconIndex] != -1) {
                    Image icon = TextUtil.getIcon(imageIds[iconIndex]);
                    iconHeight = icon.getHeight() > iconHeight ? icon.getHeight() : iconHeight;
                    int iconY;
                    if (iconHeight > fontHeight) {
                        iconY = (2 + iconHeight) / 2;
                    } else {
                        iconY = (2 + fontHeight) / 2;
                    }
                    if (i > 0) {
                        x += segmentGap;
                    }
                    Image image = TextUtil.getIcon(imageIds[iconIndex]);
                    g.drawImage(image, x, iconY, 6);
                    x += image.getWidth() + 2;
                    iconIndex++;
                }
            } else if (segmentTypes[i] == 0 || segmentTypes[i] == 1) {
                // With a nonzero textMode and at most one text, the text is centered on the clip;
                // otherwise it is left-aligned and the first text's x is kept for the label lines.
                if (textMode != 0 && displayTexts.length <= 1) {
                    x = g.getClipWidth() / 2;
                    int textY;
                    if (iconHeight > fontHeight) {
                        textY = (iconHeight + baseline) / 2;
                    } else {
                        textY = (fontHeight + baseline) / 2;
                    }
                    g.drawString(displayTexts[textIndex].toString(), x, textY + 5, 65);
                } else {
                    int textY;
                    if (iconHeight > fontHeight) {
                        textY = (iconHeight + baseline) / 2;
                    } else {
                        textY = (fontHeight + baseline) / 2;
                    }
                    g.drawString(displayTexts[textIndex].toString(), x, textY + 5, 68);
                    if (firstTextX == -1) {
                        firstTextX = x;
                    }
                }
                // x advances by the bold width even when bodyFont is different, matching the
                // widths measure used.
                x += MenuScreen.boldFont.stringWidth(displayTexts[textIndex].toString());
                textIndex++;
            }
        }
        // Label lines start one row below the segment row.
        int labelY;
        if (iconHeight > fontHeight) {
            labelY = iconHeight + (fontHeight + baseline) / 2;
        } else {
            labelY = fontHeight + (fontHeight + baseline) / 2;
        }
        // Extra lines show when the selector is expanded and selected, or whenever it is locked,
        // each truncated to the width right of the first text.
        if (expanded && super.selected && super.labels != null || super.locked) {
            g.setFont(textFont);
            for (int i = 0; i < super.labels.length; i++) {
                String line = super.labels[i];
                g.drawString(MenuScreen.truncateToWidth(textFont, line, g.getClipWidth() - firstTextX), firstTextX,
                        labelY + 5, 68);
                labelY += fontHeight;
            }
        }
    }

    /**
     * Steps the marquee of an animated, focused selector: a 250 ms tick is set once, text that
     * fits the canvas is not scrolled, and otherwise scrollOffset moves back and forth.
     */
    public final void updateScroll(boolean focused) {
        if (scrollable && focused && cachedText != null) {
            // The timeout is changed only once, so the deadline and scroll speed are not reset on
            // every tick.
            if (super.timeout != 250) {
                super.timeout = 250;
                resetDeadline();
                super.model.setScrollY(super.timeout);
            }
            if (MenuScreen.boldFont.stringWidth(text.toString()) < DisplayManager.getCanvasWidth() - 4) {
                this.hideControls = focused;
                scrollDirection = 1;
                scrollOffset = 0;
                return;
            }
            // The first tick after focus arrives restarts the marquee at offset 0 moving forward.
            if (!this.hideControls) {
                scrollDirection = 1;
                scrollOffset = 0;
            }
            // When the offset falls below 0 it restarts forward at 1; once the text from
            // scrollOffset on fits, direction turns to -1.
            scrollOffset += scrollDirection;
            if (scrollOffset < 0) {
                scrollDirection = 1;
                scrollOffset = 1;
            }
            if (MenuScreen.boldFont.stringWidth(text.toString().substring(scrollOffset)) < DisplayManager.getCanvasWidth() - 4) {
                scrollDirection = -1;
            }
            this.hideControls = focused;
            super.model.showOverlay(this, true);
            return;
        }
        // Unfocused or non-scrolling items reset the marquee to its start.
        this.hideControls = focused;
        scrollDirection = 1;
        scrollOffset = 0;
    }

    public FormItem(MenuScreen model) {
        super.model = model;
        // Both times start at construction, so isRecent is true for the first second and the
        // 30-second lock counts from creation.
        lastActivityTime = lastEditTime = System.currentTimeMillis();
    }

    public final void setOwner(MenuScreen model) {
        super.model = model;
    }

    /**
     * Remeasures immediately so the height includes or drops the extra label lines.
     */
    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        measure();
    }

    public final int getItemHeight() {
        return getContentHeight();
    }

    public final int getItemWidth() {
        return getContentWidth();
    }

    public final int getPreferredHeight() {
        return getContentHeight();
    }

    /**
     * Recomputes the cached size for the current type; every type starts at width 320, and
     * priority is finally added to both dimensions as padding.
     */
    public final void measure() {
        contentWidth = 320;
        switch (super.type) {
            case 1:
                contentHeight = textFont.getHeight() + 4;
                break;
            case 2:
            case 3:
                // Example: 16-pixel label and 14-pixel text give 4 + 16 + 14 + 6 = 40; with the
                // label beside the box (2097152) it is 4 + 14 + 6 = 24.
                if (hasFlag(2097152)) {
                    contentHeight = 4 + textFont.getHeight() + 6;
                    break;
                }
                contentHeight = 4 + labelFont.getHeight() + textFont.getHeight() + 6;
                break;
            case 5:
                // Choice rows use the larger of the checked icon and the text height; rows under
                // labelLines use text height only.
                if (TextUtil.isEmpty(label)) {
                    if (labelLines != null) {
                        contentHeight = 2 + labelLines.length * (textFont.getHeight() + 2) + 2
                                + choiceLabels.length * (textFont.getHeight() + 2);
                        break;
                    }
                    contentHeight = 2 + choiceLabels.length
                            * (Math.max(TextUtil.getIcon(choiceIcons[1]).getHeight(), textFont.getHeight()) + 2);
                    break;
                }
                contentHeight = 2 + labelFont.getHeight() + 2 + choiceLabels.length
                        * (Math.max(TextUtil.getIcon(choiceIcons[1]).getHeight(), textFont.getHeight()) + 2);
                break;
            case 6:
                {
                    // A fitted skin is a fixed 30 by 30; otherwise height comes from the image,
                    // and non-focusable icons are one frame wide.
                    if (fitToSize) {
                        contentWidth = 30;
                        contentHeight = 30;
                        break;
                    }
                    Image image;
                    if (TextUtil.isEmpty(skinImageName)) {
                        image = TextUtil.getIcon(imageIndex);
                    } else {
                        image = TextUtil.getSkinImage(skinImageName);
                    }
                    if (image != null) {
                        contentHeight = image.getHeight();
                        if (!super.focusable) {
                            contentWidth = image.getWidth() / frameCount;
                        }
                    }
                    break;
                }
            case 8:
                // Bar and gap take 13 pixels, plus two text lines for the labels.
                contentHeight = 13 + 2 * textFont.getHeight();
                break;
            case 9:
                // A compact selector is as wide as its texts plus 4 pixels each; icons are added
                // after that.
                contentHeight = MenuScreen.boldFont.getHeight() + 2;
                if (compact) {
                    contentWidth = 0;
                    for (int i = 0; i < choiceTexts.length; i++) {
                        contentWidth += MenuScreen.boldFont.stringWidth(choiceTexts[i].toString()) + 4;
                    }
                }
                // Every icon slot is sized from the first icon's image, and any icon at least as
                // tall as the row raises it to icon height plus 2.
                if (imageIds != null && imageIds[0] != -1) {
                    int gap = 0;
                    for (int i = 0; i < imageIds.length; i++) {
                        if (i > 0) {
                            gap = segmentGap;
                        }
                        Image image;
                        int h;
                        if ((h = (image = TextUtil.getIcon(imageIds[0])).getHeight()) >= contentHeight) {
                            contentHeight = h + 2;
                        }
                        contentWidth += image.getWidth() + 2 + gap;
                    }
                }
                // Expanded or locked selectors grow by one bold line per extra label, matching
                // paintMultiSelector.
                if (super.visible && super.selected && super.labels != null && expanded || super.locked) {
                    contentHeight += MenuScreen.boldFont.getHeight() * super.labels.length;
                }
                // A hidden selector becomes a 5-pixel full-width separator.
                if (!super.visible) {
                    contentWidth = 320;
                    contentHeight = 5;
                }
                break;
            case 16:
                // Example: 16-pixel label, 14-pixel text and 2 rows give 4 + 16 + 32 + 8 = 60.
                contentHeight = 4 + labelFont.getHeight() + (textFont.getHeight() + 2) * visibleRows + 4 + 4;
                break;
            case 17:
                {
                    Image image;
                    if ((image = TextUtil.getIcon(selectedIcon)) != null) {
                        contentHeight = image.getHeight();
                    }
                    contentWidth = 320;
                    break;
                }
            default:
                contentHeight = textFont.getHeight();
                contentWidth = textFont.stringWidth(text.toString());
                break;
        }
        contentHeight += super.priority;
        contentWidth += super.priority;
    }

    /**
     * Appends the extra symbol sets to key '1' without duplicating characters already present, so
     * calling it again changes nothing.
     */
    public static final void initSymbols() {
        symbolChars = mergeChars(symbolChars, symbolSetExtra);
        keyTable[1] = mergeChars(keyTable[1], symbolSet);
        keyTable[1] = mergeChars(keyTable[1], symbolChars);
    }

    /**
     * Returns baseChars followed by the characters of additionalChars not found in it, in order,
     * or baseChars itself when nothing is new: {a, b} with {b, c} gives {a, b, c}.
     */
    private static final char[] mergeChars(char[] baseChars, char[] additionalChars) {
        int baseCount = baseChars.length;
        char[] additions = new char[additionalChars.length];
        int additionCount = 0;
        for (int j = 0; j < additionalChars.length; j++) {
            char c = additionalChars[j];
            boolean isUnique = true;
            // Each addition is compared only with the base characters, not with earlier additions.
            for (int i = 0; i < baseCount; i++) {
                if (c == baseChars[i]) {
                    isUnique = false;
                    break;
                }
            }
            if (isUnique) {
                additions[additionCount] = c;
                additionCount++;
            }
        }
        if (additionCount > 0) {
            char[] merged = new char[baseCount + additionCount];
            for (int j = 0; j < baseCount; j++) {
                merged[j] = baseChars[j];
            }
            for (int j = 0; j < additionCount; j++) {
                merged[baseCount + j] = additions[j];
            }
            return merged;
        }
        return baseChars;
    }

    /**
     * Wraps text in the main font to the model's view width.
     */
    public static final FormItem[] createItems(MenuScreen model, String text, boolean visible, boolean breakAfter,
            int foregroundColor, boolean bold, int wrapWidth, boolean indented) {
        return wrapItems(model, text, MenuScreen.mainFont, visible, foregroundColor, breakAfter, bold, indented,
                model.getViewWidth(), false);
    }

    /**
     * Splits text into lines on '\n' and words on ' ', appends each word through appendWrapped,
     * and returns the items as an array, or null for no text.
     */
    public static final FormItem[] wrapItems(MenuScreen model, String text, Font font, boolean visible,
            int foregroundColor, boolean breakAfter, boolean bold, boolean indented, int maxWidth, boolean forceBreak) {
        Vector items = new Vector();
        String[] lines;
        if ((lines = TextUtil.split(text, '\n', false)) == null) {
            return null;
        }
        for (int i = 0; i < lines.length; i++) {
            String[] words;
            // breakAfter is passed only for the last word of each line, so line ends in the source
            // start new rows only when breakAfter is true.
            if ((words = TextUtil.split(lines[i], ' ', true)) != null) {
                for (int wordIndex = 0; wordIndex < words.length; wordIndex++) {
                    appendWrapped(model, items, font, words[wordIndex], visible, foregroundColor,
                            wordIndex == words.length - 1 && breakAfter, bold, indented, 0, false, maxWidth, '\0',
                            forceBreak);
                }
            }
        }
        if (items.size() > 0) {
            FormItem[] result = new FormItem[items.size()];
            items.copyInto(result);
            // The last item's row-end mark is forced to breakAfter whatever the wrapping set.
            result[result.length - 1].pressed = breakAfter;
            return result;
        }
        return null;
    }

    /**
     * Appends text to the growing item list, continuing the current row and splitting the text
     * into pieces that fit maxWidth; returns how many new items were created.
     */
    public static final int appendWrapped(MenuScreen model, Vector items, Font font, String text, boolean visible,
            int foregroundColor, boolean breakAfter, boolean bold, boolean indented, int lastPartWidth,
            boolean forceBreak, int maxWidth, char symbol, boolean strict) {
        String markup = text;
        String linkTarget = "";
        int itemType = 0;
        // These marker characters make the text a link of type 12, 10 or 11 whose target is the
        // text itself.
        if (symbol == '\ue001' || symbol == '\ue002' || symbol == '\ue005') {
            linkTarget = text;
            switch (symbol) {
                case '\ue001':
                    itemType = 12;
                    break;
                case '\ue002':
                    itemType = 10;
                    break;
                case '\ue005':
                    itemType = 11;
                    break;
                default:
                    break;
            }
        }
        int wrappedCount = 0;
        int lineLimit = maxWidth - 1;
        int maxTextWidth = lineLimit - lastPartWidth;
        FormItem currentItem = null;
        int currentWidth = 0;
        // The row so far is measured from the last item back to the previous row end, plus a space
        // before the new text.
        if (items != null && items.size() > 0) {
            currentItem = (FormItem) items.elementAt(items.size() - 1);
            currentWidth = 0 + (measureChain(currentItem, items) + font.stringWidth(" "));
        }
        int textWidth = font.stringWidth(markup);
        // While the text is wider than the room left on the row, a fitting prefix is cut off and
        // the room resets to a full line.
        for (; !TextUtil.isEmpty(markup) && textWidth > maxTextWidth - currentWidth; maxTextWidth = lineLimit,
                textWidth = font.stringWidth(markup)) {
            // Text that would fit a fresh line ends the current row instead of being split.
            if (textWidth < maxTextWidth && currentItem != null && !strict) {
                currentItem.pressed = true;
            } else if (textWidth >= maxTextWidth && currentItem != null && !currentItem.pressed
                    && !currentItem.focusable || strict) {
                // Otherwise the piece continues the current row, so its room shrinks by that row's
                // width.
                maxTextWidth -= currentWidth;
            }
            strict = false;
            String part = markup;
            int partWidth = font.stringWidth(part);
            // Estimate how many characters fit, then shorten until they do
            int percent = 100 - (partWidth - maxTextWidth) * 100 / partWidth;
            // Example: a 300-pixel part with 200 pixels of room gives percent 67; 40 characters
            // give min(26 + 4, 39) = 30, and the prefix then shrinks one character at a time until
            // it fits.
            int length;
            if ((length = Math.min(part.length() * percent / 100 + 4, part.length() - 1)) > 0) {
                do {
                    int end = length;
                    length = end - 1;
                    part = part.substring(0, end);
                } while (length > 0 && font.stringWidth(part) > maxTextWidth);
            }
            // The piece is removed from the text still to place.
            markup = markup.substring(part.length(), markup.length());
            if (!TextUtil.isEmpty(part)) {
                FormItem partItem;
                // Consecutive pieces of the same link target are chained through left and right
                // neighbors.
                if (itemType != 0) {
                    (partItem = createStyledText(model, part, itemType, true, false, foregroundColor, bold, indented)).title = linkTarget;
                    if (currentItem != null && currentItem.type == itemType && currentItem.title.equals(linkTarget)) {
                        currentItem.rightNeighbor = partItem;
                        partItem.leftNeighbor = currentItem;
                    }
                } else {
                    partItem = createTextItem(model, part, visible, false, foregroundColor, bold, indented);
                }
                items.addElement(partItem);
                currentItem = partItem;
                // A row within 8 pixels of the limit is closed when more text remains.
                if ((currentWidth = measureChain(partItem, items)) >= lineLimit - 8 && !TextUtil.isEmpty(markup)) {
                    currentItem.pressed = true;
                    currentWidth = 0;
                }
            } else {
                // When no prefix fits, the current row is ended and the loop retries on a new row.
                currentItem.pressed = true;
                currentWidth = 0;
            }
            forceBreak = false;
            wrappedCount++;
        }
        // The remainder is merged into the last item when both are plain text, or the same link
        // type and target, and the row is still open; otherwise it becomes a new item.
        if (!TextUtil.isEmpty(markup)) {
            if (currentItem != null && !currentItem.pressed && !forceBreak && items.size() > 0
                    && (currentItem.type == 0 && currentItem.type == itemType
                            || currentItem.type == itemType && currentItem.title.equals(linkTarget))) {
                currentItem.text.append(markup);
                if (breakAfter) {
                    currentItem.pressed = breakAfter;
                }
            } else {
                FormItem finalItem;
                if (itemType != 0) {
                    (finalItem = createStyledText(model, markup, itemType, true, false, foregroundColor, bold, indented)).title = linkTarget;
                    if (currentItem != null && currentItem.type == itemType && currentItem.title.equals(linkTarget)) {
                        currentItem.rightNeighbor = finalItem;
                        finalItem.leftNeighbor = currentItem;
                    }
                } else {
                    finalItem = createTextItem(model, markup, visible, breakAfter, foregroundColor, bold, indented);
                }
                wrappedCount++;
                items.addElement(finalItem);
            }
        }
        return wrappedCount;
    }

    /**
     * Returns the width of the item plus every earlier item on its row, walking back until an item
     * with `pressed` set ends the previous row; icon items use their measured width and text items
     * their font width.
     */
    public static final int measureChain(FormItem item, Vector allItems) {
        if (item == null) {
            return 0;
        }
        int width;
        if (item.type == 6) {
            width = 0 + item.getWidth();
        } else {
            width = 0 + item.textFont.stringWidth(item.getText());
        }
        TimedComponent node = item;
        FormItem currentItem = null;
        // With a list, walking starts at its second-to-last element, which assumes the item itself
        // is the last one; without a list the prevItem links are followed.
        if (allItems != null && allItems.size() > 1) {
            currentItem = (FormItem) allItems.elementAt(allItems.size() - 2);
        } else if (node.prevItem != null && node.prevItem instanceof FormItem
                && (node.prevItem.type == 0 || node.prevItem.type == 10 || node.prevItem.type == 12 || node.prevItem.type == 11
                        || node.prevItem.type == 6)) {
            currentItem = (FormItem) node.prevItem;
        }
        int nodeIndex = 0;
        if (allItems != null) {
            nodeIndex = allItems.size() - 2;
        }
        // Sums the widths of the preceding items on the same line
        while (currentItem != null && !currentItem.pressed) {
            // Example: list [A ends row, B 30 px, C 40 px] with C as the item gives 40 + 30 = 70,
            // stopping at A.
            if (currentItem.type == 6) {
                width += currentItem.getWidth();
            } else {
                width += currentItem.textFont.stringWidth(currentItem.getText());
            }
            TimedComponent previous = currentItem;
            if (allItems != null && allItems.size() > 0) {
                if (--nodeIndex >= 0) {
                    currentItem = (FormItem) allItems.elementAt(nodeIndex);
                    continue;
                }
                currentItem = null;
                continue;
            }
            // Only text, link and icon neighbors are followed; any other type ends the walk.
            if (previous.prevItem != null && previous.prevItem instanceof FormItem
                    && (previous.prevItem.type == 0 || previous.prevItem.type == 10 || previous.prevItem.type == 12
                            || previous.prevItem.type == 11 || previous.prevItem.type == 6)) {
                currentItem = (FormItem) previous.prevItem;
                continue;
            }
            currentItem = null;
        }
        return width;
    }

    /**
     * Locks the extra label lines open while focused, remeasures so the height matches, then marks
     * the layout dirty, redraws and takes focus.
     */
    public final void onFocusChanged(boolean focused) {
        if (focused && super.labels != null) {
            super.locked = true;
        } else {
            super.locked = false;
        }
        measure();
        super.model.markLayoutDirty(this);
        super.model.showOverlay(this, true);
        super.model.focusItem(this);
    }
}
