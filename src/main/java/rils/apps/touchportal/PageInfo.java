/*
 * PageInfo holds the measurements of one button page (its size, the grid of columns and rows,
 * button size, gaps between buttons and a field margin) and works out how far the grid must be
 * shifted to sit centred on the page. Callers fill it through the setters, then call process(),
 * then read getOffsetHorizontal() and getOffsetVertical(). The offsets are only computed in
 * process(), so they keep their old values (0 at first) until it runs. The name, the maximum
 * sizes, the margin and the two flags are stored and returned unchanged by this class.
 */
package rils.apps.touchportal;

public class PageInfo {
    private int width;
    private int height;
    private int columns;    // i.e. number of buttons horizontal
    private int rows;       // i.e. number of buttons vertical
    /**
     * Size of one button along the width, not counting the gap to its neighbour; process()
     * multiplies it by columns.
     */
    private int buttonSizeHorizontalWithoutSpace;
    private int buttonSizeVerticalWithoutSpace;
    /**
     * Gap between two neighbouring buttons; a grid of n columns has n-1 such gaps.
     */
    private int horizontalButtonSpace;
    private int verticalButtonSpace;
    /**
     * Subtracted twice in process(), once for each side, before the leftover space is split.
     */
    private int fieldMargin;
    private int margin;
    private int maxButtonSizeHorizontal;
    private int maxButtonSizeVertical;
    /**
     * Starts as an empty string, so getPageName() gives a non-null value until a caller sets null.
     */
    private String pageName = "";
    private boolean hasMaximizedButtonSize = false;
    private boolean shouldGroupButtons = false;

    // result payload
    private int offsetHorizontal; // for left margin
    /**
     * Both offsets stay 0 until process() runs, and are not updated when a setter changes the
     * inputs later.
     */
    private int offsetVertical;   // for top margin

    public int getButtonSizeHorizontalWithoutSpace() {
        return buttonSizeHorizontalWithoutSpace;
    }

    public int getButtonSizeVerticalWithoutSpace() {
        return buttonSizeVerticalWithoutSpace;
    }

    public int getColumns() {
        return columns;
    }

    public int getFieldMargin() {
        return fieldMargin;
    }

    public int getHeight() {
        return height;
    }

    public int getHorizontalButtonSpace() {
        return horizontalButtonSpace;
    }

    public int getMargin() {
        return margin;
    }

    public int getMaxButtonSizeHorizontal() {
        return maxButtonSizeHorizontal;
    }

    public int getMaxButtonSizeVertical() {
        return maxButtonSizeVertical;
    }

    public int getOffsetHorizontal() {
        return offsetHorizontal;
    }

    public int getOffsetVertical() {
        return offsetVertical;
    }

    public String getPageName() {
        return pageName;
    }

    public int getRows() {
        return rows;
    }

    public int getVerticalButtonSpace() {
        return verticalButtonSpace;
    }

    public int getWidth() {
        return width;
    }

    public boolean hasMaximizedButtonSize() {
        return hasMaximizedButtonSize;
    }

    /**
     * Fills the space left over after the buttons, their gaps and both field margins, and halves
     * it so the grid is centred. Example with width 1000, 4 columns, button 200, gap 20, field
     * margin 10: 800 + 60 = 860, 1000 - 860 - 20 = 120, offset 60. Call it only after all the size
     * setters, and call it again after any of them changes.
     */
    public void process() {
        // for horizontal margins
        int buttonsSumWithoutSpace = this.buttonSizeHorizontalWithoutSpace * this.columns;
        // One gap fewer than buttons, so no gap is counted after the last column.
        int buttonsSpace = this.horizontalButtonSpace * (this.columns-1);
        int buttonsSumWithSpace = buttonsSumWithoutSpace + buttonsSpace;
        int remainder = this.width - buttonsSumWithSpace - 2*this.fieldMargin;
        // The cast truncates toward zero: a remainder of 121 gives 60, and a grid larger than the
        // page gives a negative offset, for example -5 becomes -2.
        this.offsetHorizontal = (int)(remainder*0.5);

        // for vertical margins
        buttonsSumWithoutSpace = this.buttonSizeVerticalWithoutSpace * this.rows;
        // Same count as for columns: rows-1 gaps between the rows.
        buttonsSpace = this.verticalButtonSpace * (this.rows-1);
        buttonsSumWithSpace = buttonsSumWithoutSpace + buttonsSpace;
        remainder = this.height - buttonsSumWithSpace - 2*this.fieldMargin;
        // Truncated the same way as the horizontal offset.
        this.offsetVertical = (int)(remainder*0.5);
    }

    public void setButtonSizeHorizontalWithoutSpace(int buttonSizeHorizontalWithoutSpace) {
        this.buttonSizeHorizontalWithoutSpace = buttonSizeHorizontalWithoutSpace;
    }

    public void setButtonSizeVerticalWithoutSpace(int buttonSizeVerticalWithoutSpace) {
        this.buttonSizeVerticalWithoutSpace = buttonSizeVerticalWithoutSpace;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setFieldMargin(int fieldMargin) {
        this.fieldMargin = fieldMargin;
    }

    public void setHasMaximizedButtonSize(boolean hasMaximizedButtonSize) {
        this.hasMaximizedButtonSize = hasMaximizedButtonSize;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setHorizontalButtonSpace(int horizontalButtonSpace) {
        this.horizontalButtonSpace = horizontalButtonSpace;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setMaxButtonSizeHorizontal(int maxButtonSizeHorizontal) {
        this.maxButtonSizeHorizontal = maxButtonSizeHorizontal;
    }

    public void setMaxButtonSizeVertical(int maxButtonSizeVertical) {
        this.maxButtonSizeVertical = maxButtonSizeVertical;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setShouldGroupButtons(boolean shouldGroupbuttons) {
        this.shouldGroupButtons = shouldGroupbuttons;
    }

    public void setVerticalButtonSpace(int verticalButtonSpace) {
        this.verticalButtonSpace = verticalButtonSpace;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean shouldGroupButtons() {
        return this.shouldGroupButtons;
    }
}
