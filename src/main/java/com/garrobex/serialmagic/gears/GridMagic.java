/*
 * Draws and edits a spreadsheet-like grid of text cells as a custom Android View. Column widths,
 * autosize flags and row heights live in static lists shared by Table, Row and ShapeCell, and
 * every GridMagic instance shares them too. Each cell reads its size from those lists by row and
 * column index, and Table.Reposition lays the cells out left to right and top to bottom. A touch
 * stores its raw screen point; selectRow, or a caller's onClick, later maps that point to a cell
 * using the parent's scroll and the title offset, then scrolls the parent so the cell is visible.
 * onClick opens a PopupWindow holding an EditText, and its dismiss listener writes the text back
 * into the cell; row 0 is the fixed header and column 0 holds the row numbers.
 */
package com.garrobex.serialmagic.gears;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * Class providing basic grid features
 */
public class GridMagic extends View {
	
	/**
	 * Width in pixels per column index. Table's constructor only appends to this list, so it must
	 * be empty before a new Table is built; clearGrid clears it for that reason.
	 */
	public static final ArrayList<Integer> 	m_arColWidth = new ArrayList<Integer>();
	/**
	 * When a column's flag is true, Table.setItem recomputes that column's width and the edited
	 * row's height on every edit.
	 */
	public static final ArrayList<Boolean> 	m_arColAutosize = new ArrayList<Boolean>();
	/**
	 * Height per row index. Row.Reposition and ShapeCell.onDraw look it up by row index, so it
	 * needs an entry for every row the table holds.
	 */
	public static final ArrayList<Integer>	m_arRowHeight = new ArrayList<Integer>();
	public static int 						m_iTitleHeight = 0;		// title bar height offset used for Y-scrolling

	private Paint 							m_BoundsPaint;
    private Table 							m_Table;
	/**
	 * Defaults used only by the one-argument constructor; the counted constructor and clearGrid
	 * overwrite them.
	 */
	private int 							m_iRowNum 	= 2;
	private int 							m_iColNum 	= 3;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN. The value -1 means no touch has happened
	 * yet, and selectRow and onClick return early in that case.
	 */
	private float 							m_LastHitPointX = -1;
	private float 							m_LastHitPointY = -1;
	/**
	 * The cell under edit. The popup's dismiss listener reads these, so onClick refuses to start a
	 * new edit while the popup is showing.
	 */
	private int								m_iEditRow = -1;
	private int								m_iEditCol = -1;
	/**
	 * Set only by the counted constructor. selectRow and onClick use it to read display metrics.
	 */
	private Context							cntxt = null;
	private String							m_strCurrentListname = "";
	
	PopupWindow								pw = null;
	private EditText 						et = null;
	
	/**
	 * Must be assigned by the owner before onClick runs, because onClick calls it to show the soft
	 * keyboard.
	 */
	public InputMethodManager				iMgr = null;
	public SerialMagicGears					mainApp = null;
	
	/**
	 * The table is drawn at (m_iLeft, m_iTop) = (1, 1) inside the view; width and height are the
	 * values handed to measure.
	 */
	private int 							m_iLeft, m_iTop, m_iWidth, m_iHeight;
	private int 							m_displayWidth, m_displayHeight;
	
	
    /**
     * Constructor.
     */
    public GridMagic(Context context) {
        // This constructor does not create m_Table, so onDraw and the other calls need
        // initGridMagic to have run first, as the counted constructor does.
        super(context);
        
        m_iLeft = 1;
        m_iTop 	= 1;
        m_iWidth = 200;
        m_iHeight = 400;
    	// The fixed size goes straight to measure; once a table exists, onMeasure replaces the
    	// result with the table's own size.
    	measure(m_iWidth, m_iHeight);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The display size is read once here. It serves as the minimum view width and as the
		// viewport for the scroll checks in selectRow and onClick.
		m_displayWidth = display.getWidth();
		m_displayHeight = display.getHeight();
    }

    public GridMagic(Context context, int iRowNum, int iColNum) {
        // this(context) runs first so the display size is known before initGridMagic uses
        // m_displayWidth. The counts must be stored before initGridMagic, because it builds the
        // Table from these fields rather than from its parameters.
        this(context);
        m_iRowNum = iRowNum;
        m_iColNum = iColNum;
        initGridMagic(iRowNum,iColNum);
    	// Column 0 is autosized so the index column fits the header text and the row numbers.
    	setColumnAutosize(0);
        cntxt = context;
    }
    
    public int getScreenHeight() {
    	return m_displayHeight;
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Delegates to the rows, and each cell draws at the bounds set by the last Reposition.
		m_Table.Draw(canvas);		
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Only the raw down point is recorded, for a later selectRow or onClick to map to a cell.
    	// Click detection is left to the superclass, and its result is returned.
    	boolean bRes = super.onTouchEvent(event);
    	switch (event.getAction()) {
	    	case MotionEvent.ACTION_DOWN:
	    		m_LastHitPointX = event.getRawX();
	    		m_LastHitPointY = event.getRawY();
	    		break;
	    	default:
	    		break;
    	}
		return bRes;
    }        
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	if (m_Table != null) {
    		// Measures as the sum of column widths and row heights plus 2 px. For example, three
    		// columns of 75 and two rows of 24 give 227 by 50.
    		setMeasuredDimension(m_Table.GetTableWidth() + 2, m_Table.GetTableHeight() + 2);
    	}
	}
    
    /**
     * Initialize the grid.
     * @param iRowNum
     * @param iColNum
     */
    public void initGridMagic(int iRowNum, int iColNum) {
        // The Table constructor appends to the shared static lists. Reposition must follow so the
        // cells get real positions instead of their default bounds.
        m_Table = new Table(m_iRowNum, m_iColNum);
        m_Table.Reposition(m_iLeft, m_iTop);
        m_Table.SetParent(this);
		m_BoundsPaint = new Paint();
		m_BoundsPaint.setAntiAlias(true);
		m_BoundsPaint.setColor(0xFF000000);
		m_BoundsPaint.setStyle(Paint.Style.STROKE);
		m_BoundsPaint.setStrokeWidth(2f);
		
		// Initialize table for work
		setText(0, 0, "N");	// First col - is a reserved for index
		// The loop runs up to iRowNum inclusive, and setItem ignores indices at or beyond the row
		// count. With a table of 2 rows, row 1 gets "1" and the call for i = 2 does nothing.
		for (int i = 1; i < iRowNum + 1; i++) {
			m_Table.setItem(i, 0, Integer.toString(i));
		}
    
		setMinimumHeight (m_Table.GetTableHeight() + 2);
		// The minimum width is at least the display width plus the column count plus 10. For
		// example, 3 columns of 75 (225) on a 480-pixel display give 480 + 3 + 10 = 493.
		setMinimumWidth (Math.max(m_Table.GetTableWidth(), m_displayWidth) + iColNum + 10);
	}

    public void setTextSize(int iTextSize) {
    	SerialMagicGearsApp.gLogger.putt("setTextSize: %d\n", iTextSize);
        // The text size is static on ShapeCell, so it affects every cell of every grid. Row
        // heights and column widths change only when updateGrid or setItem recompute them.
        ShapeCell.setTextSize(iTextSize);
    }
    
    public int getTextSize() {
    	SerialMagicGearsApp.gLogger.putt("getTextSize: %d\n", ShapeCell.getTextSize());
        return ShapeCell.getTextSize();
    }
    
    public void updateGrid() {
    	// Update positions of grid items
    	m_Table.updateTable();
    	invalidate();
    	((GridMagic.Table) m_Table).m_parent.invalidate();
    }
	/**
	 * Resets to one header row and two columns. The shared static lists must be cleared before
	 * initGridMagic, because the new Table appends its widths, flags and heights to them.
	 */
	public void clearGrid() {
    	m_Table.clear();
    	m_Table.m_iColumnCnt = 0;
    	m_Table.m_iRowCnt = 0;
    	GridMagic.m_arRowHeight.clear();
    	GridMagic.m_arColWidth.clear();
    	GridMagic.m_arColAutosize.clear();
        m_iRowNum = 1;
        m_iColNum = 2;
        m_strCurrentListname = "";
    	measure(m_iWidth, m_iHeight);
        initGridMagic(m_iRowNum,m_iColNum);
    	setColumnAutosize(0);
	}
	
	public void addRow() {
		// Add new row
		Row row = new Row(m_Table.GetRowNumber(), m_Table.GetColumnNumber());
		// The new row's index equals the current row count, and its number label is set before
		// AddRow places it below the last row.
		row.get(0).setText(Integer.toString(m_Table.GetRowNumber()));
		m_Table.AddRow(row);
		// Change row indexes
		m_Table.setItem(m_Table.GetRowNumber() - 1, 0, Integer.toString(m_Table.GetRowNumber() - 1));
        // Resize table
        measure(m_iWidth, m_displayHeight - 77);
        setMinimumWidth (Math.max(m_Table.GetTableWidth(), m_displayWidth) + m_Table.GetColumnNumber() + 10);
        setMinimumHeight(m_displayHeight - 77);
        
        invalidate();
        
        // The parent is cast to a View and scrolled past the bottom of the table so that the new
        // row comes into view.
        ViewParent vp = super.getParent();
        ((View)vp).scrollTo(0, m_Table.GetTableHeight() + 100);
	}
	
	public void deleteRow(int iRow) {
		// iRow must be a valid row index, or the list removal throws IndexOutOfBoundsException.
		// DeleteRow renumbers the rows below it and relays out the table.
		m_Table.DeleteRow(iRow);
        
        measure(m_iWidth, m_displayHeight - 77);
        setMinimumWidth (Math.max(m_Table.GetTableWidth(), m_displayWidth) + m_Table.GetColumnNumber() + 10);
        setMinimumHeight (m_displayHeight - 77);
		
        invalidate();
	}
	
	public void setForeColor(int color) {
		invalidate();
	}
	public void setBackColor(int color) {
		
	}
	
	public void setText(int iRow, int iCol, String strText) {
		// Indices out of range are ignored. When the column has autosize set, its width and this
		// row's height are recomputed and the table is relaid out.
		m_Table.setItem(iRow, iCol, strText);
		// Resize table
		setMinimumHeight (m_displayHeight - 77);
		setMinimumWidth (Math.max(m_Table.GetTableWidth(), m_displayWidth) + m_Table.GetColumnNumber() + 10);
		invalidate();
	}
	
	public String getText(int iRow, int iCol) {
		// Returns an empty string for a cell out of range.
		return m_Table.getItem(iRow, iCol);
	}

	public int findText(String strText, int iCol) {
		// Returns the first data row (index 1 or more) whose text in iCol matches exactly, or -1
		// if none does; the header row is never matched.
		return m_Table.findText(strText, iCol);
	}
	
    /**
     * Obtains a ShapeCell by its (X,Y) coordinates on the grid
     * @param X: absolute X coord. on the grid
     * @param Y: absolute Y coord. on the grid
     * @return
     */
    protected Rect getItemByCoord(float X, float Y) {
    	Rect rc = null;
    	// Get a row
    	int iRow 	= m_Table.getRowByCoord(Y); 
		int iCol 	= m_Table.getColumnByCoord(X);
		rc = m_Table.getItemRect(iRow, iCol); 
    	return rc;
    }
    
	/**
	 * Get Row count.
	 * @return
	 */
	public int getRowCount() {
		// The count includes the header row.
		return m_Table.GetRowNumber();
	}
	
	/**
	 * Set Row count.
	 * @param iRowNum
	 */
	public void setRowCount(int iRowNum) {
		// Resizes the height list against its own size and the row list against the stored row
		// count, then repaints.
		m_Table.SetRowNumber(iRowNum);
		super.invalidate();
	}

	/**
	 * Get row height.
	 * @param iRow
	 * @return
	 */
	public int getRowHeight(int iRow) {
		// An index past the height list returns 0; a negative index throws from the list.
		if (iRow >= m_arRowHeight.size())
			return 0;
		return m_arRowHeight.get(iRow);
		
	}
	
	/**
	 * Get row absolute position IN PIXELS.
	 * @param iRow
	 * @return
	 */
	public int getRowPos(int iRow)
	{
		if (iRow >= m_arRowHeight.size())
			return 0;
		// This is the cell's top edge in view coordinates, as set by the last Reposition.
		Rect rct = m_Table.getItemRect(iRow, 0);
		return rct.top;
	}
	/**
	 * Get Column count.
	 * @return
	 */
	public int getColCount() {
		// The count includes the index column.
		return m_Table.GetColumnNumber();
	}
	
	/**
	 * Set Column count.
	 * @param nNewColumnCnt
	 */
	public void setColCount(int nNewColumnCnt) {
		m_Table.SetColumnNumber(nNewColumnCnt);
		// Cells added by SetColumnNumber start with default bounds, so the table is relaid out
		// before the minimum width is recomputed.
		m_Table.Reposition(m_iLeft, m_iTop);
        setMinimumWidth (Math.max(m_Table.GetTableWidth(), m_displayWidth) + nNewColumnCnt + 10);
        	
		invalidate();
	}

	/**
	 * Set autosize for a column.
	 * @param iColNum
	 */
	public void setColumnAutosize(int iColNum) {
		// Measures the column, marks it autosize and stores its new width; Reposition then shifts
		// the columns to its right.
		m_Table.setColumnAutosize(iColNum);
		m_Table.Reposition(m_iLeft, m_iTop);
	}

	public void setColumnsAutosize(Boolean bAutoSize) {
		// With false, only the flags change (column 0 stays autosize) and widths keep their
		// values. With true, every column's width is recomputed from its widest text.
		m_Table.setColumnsAutosize(bAutoSize);
		m_Table.Reposition(m_iLeft, m_iTop);
	}
	
	/**
	 * Approx. select a table row according to the last touched point.
	 * @param bSelect
	 * @return absolute index of the selected row; '-1' if no row is selected.
	 */
	public int selectRow(boolean bSelect)
	{
		int				iRow = -1;
		if (m_LastHitPointX == -1 || m_LastHitPointY == -1)
			return iRow;

		ViewParent vp = super.getParent();
		int iScrollX 	= ((View)vp).getScrollX();
		int iScrollY 	= ((View)vp).getScrollY();
		// y-scrolling hack
		int rowByCoord = m_Table.getRowByCoord(m_LastHitPointY+iScrollY-m_iTitleHeight);
		m_iEditRow = rowByCoord;
		// Row 0 means either the header or a touch that hit no row, and both cases return -1
		// without selecting.
		if (m_iEditRow == 0)
			return iRow;
		
		// Visibility is judged on column 1, so the table needs at least two columns for
		// getItemRect to return a rect.
		Rect itemRect = m_Table.getItemRect(m_iEditRow, 1); // skip column 0 and edit column 1 on the row
		int iRestScrollX = 0, iRestScrollY = 0;
		// If the cell's right edge passes the viewport's right edge, the view scrolls right by the
		// overflow plus 1. For example, right = 600, display width 480 and scrollX 0 give 121; a
		// cell left of the viewport gives a negative scroll.
		if (itemRect.right > m_displayWidth + iScrollX)  {
			iRestScrollX = itemRect.right - (m_displayWidth + iScrollX) + 1;
		} else 
		if (itemRect.left < iScrollX) {
			iRestScrollX = itemRect.left - iScrollX;
		}
		
		// The same correction is applied vertically against the display height and the current
		// scrollY.
		if (itemRect.bottom > m_displayHeight + iScrollY) {
			iRestScrollY =  itemRect.bottom - (m_displayHeight + iScrollY) + 1;
		} else 
		if (itemRect.top < iScrollY) {
			 iRestScrollY = itemRect.top - iScrollY;
		}
		
		DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)cntxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        int ih = dm.heightPixels;
		// A touch in the bottom 240 px of the display adds extra scroll equal to its distance
		// below that line. For example, with a height of 800 and a touch at y = 700, the extra
		// scroll is 140.
		if (m_LastHitPointY > ih - 240) {	// keyboard height
			iRestScrollY += m_LastHitPointY - (ih - 240);
		}
		// A column of -1 highlights every data cell in the row, and the index cell is always
		// toggled along with them.
		m_Table.SetItemFocused(m_iEditRow, -1, bSelect);
		((View)vp).scrollBy(iRestScrollX, iRestScrollY);
		invalidate();
    	iRow = m_iEditRow;
        return iRow;
	}
	
    public boolean onClick(View view) {
        // Returns true on every path.
        if (pw != null && pw.isShowing()) {
            // If item is being edited, ignore this call
            return true;
        }
        // Is it a click inside the table?
        if (m_LastHitPointX == -1 || m_LastHitPointY == -1)
        	return true;
	 	et = new EditText (getContext());
	 	ViewParent vp = super.getParent();
        int iScrollX = ((View)vp).getScrollX();
        int iScrollY = ((View)vp).getScrollY();
        // Both coordinates are converted to table space: Y adds scrollY and subtracts the title
        // offset, and X adds scrollX.
        m_iEditRow = m_Table.getRowByCoord(m_LastHitPointY+iScrollY-m_iTitleHeight);
		m_iEditCol = m_Table.getColumnByCoord(m_LastHitPointX+iScrollX);
		// The header row, the index column and touches that miss every cell (all mapped to 0) open
		// no editor.
		if (m_iEditRow == 0 || m_iEditCol == 0)
			return true;
		Rect itemRect = m_Table.getItemRect(m_iEditRow, m_iEditCol); 
		int iRestScrollX = 0, iRestScrollY = 0;
		// Same scroll correction as in selectRow, now for the chosen cell: overflow plus 1 to the
		// right or bottom, and a negative offset to the left or top.
		if (itemRect.right > m_displayWidth + iScrollX)  {
			iRestScrollX = itemRect.right - (m_displayWidth + iScrollX) + 1;
		} 
		else 
		if (itemRect.left < iScrollX) {
			iRestScrollX = itemRect.left - iScrollX;
		}
		if (itemRect.bottom > m_displayHeight + iScrollY) {
			iRestScrollY =  itemRect.bottom - (m_displayHeight + iScrollY) + 1;
		} else 
		if (itemRect.top < iScrollY) {
			 iRestScrollY = itemRect.top - iScrollY;
		}
		DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)cntxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        int ih = dm.heightPixels;
		if (m_LastHitPointY > ih - 240) {	// keyboard height
			iRestScrollY += m_LastHitPointY - (ih - 240);
		}
		// The cell stays highlighted while the editor is open; the dismiss listener clears the
		// highlight.
		m_Table.SetItemFocused(m_iEditRow, m_iEditCol, true);
		((View)vp).scrollBy(iRestScrollX, iRestScrollY);
		et.setText(m_Table.getItem(m_iEditRow, m_iEditCol));
		// Tapping the edit box closes the popup, which commits the text through the dismiss
		// listener.
		et.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			        pw.dismiss();
			    }
		});
		et.setOnKeyListener(new OnKeyListener() {

				public boolean onKey(View v, int keyCode, KeyEvent event) {
				    if(keyCode == KeyEvent.KEYCODE_MENU) {
				        pw.dismiss();
				        return true;
				    }
				    return false;
				}
		});
        // The popup is sized to cover the cell plus 1 px and is focusable so that it can receive
        // keyboard input.
        pw = new PopupWindow(et, itemRect.width()+1, itemRect.height()+1, true);
        // Add clickable background
        pw.setBackgroundDrawable(new BitmapDrawable());
        	 
        // Allow touch events outside of the drop down 
        pw.setFocusable(true);
        // With a background drawable set, a touch outside the popup dismisses it, which also
        // commits the edit.
        pw.setOutsideTouchable(true);
        pw.setContentView(et);
        pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
	    pw.setSoftInputMode(255);
	    ColorDrawable dw = new ColorDrawable(0xFF00FF00);
	    pw.setBackgroundDrawable(dw);
	   	// Display the drop down
	   	pw.showAtLocation(view, Gravity.TOP|Gravity.LEFT, itemRect.left - iScrollX, itemRect.top - iScrollY + m_iTitleHeight - iRestScrollY);
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.setBackgroundResource(R.drawable.edit);
        et.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        et.setTextSize(15);			 			            	
        // Show keyboard
        iMgr.showSoftInput(et, InputMethodManager.SHOW_FORCED);
        iMgr.showSoftInputFromInputMethod(et.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED);
        iMgr.toggleSoftInput(0, 0);
	    
        // Enter dismisses the popup, so the text is committed. Returning false still lets the
        // EditText handle the key.
        et.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	SerialMagicGearsApp.gLogger.putt("OnKey: %d\n",keyCode);
            	if (keyCode == KeyEvent.KEYCODE_ENTER) {
            		SerialMagicGearsApp.gLogger.putt("ENTER pressed\n");
                    pw.dismiss();
            	}
                return false;  // do not consume the keypress
            }
        });
	    // Commit the edited text when the popup closes
	    pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			    public void onDismiss() {
			    	// Removes the highlight and stores the text; setItem may widen the column if
			    	// it is autosized. The minimum width is then recomputed and both the view and
			    	// the table's parent are repainted.
			    	m_Table.SetItemFocused(m_iEditRow, m_iEditCol, false);
					SerialMagicGearsApp.gLogger.putt("onDismiss. old table width: %d\n", m_Table.GetTableWidth());
					String strData = et.getText().toString();
					m_Table.setItem(m_iEditRow, m_iEditCol, strData);
					SerialMagicGearsApp.gLogger.putt("onDismiss. new table width: %d\n", m_Table.GetTableWidth());
			    	setMinimumWidth (Math.max(m_Table.GetTableWidth(), m_displayWidth) + m_Table.GetColumnNumber() + 10);
			    	invalidate();
			    	m_Table.m_parent.invalidate();
			    }
		  });
	    return true;
    }

    public String getCurrentListname() {
    	return m_strCurrentListname;
    }
    
	/**
	 * Redefine popup window class at application level.
	 *
	 */
	public class myPopupWindow extends PopupWindow {

		public myPopupWindow(Context context) {
			super(context);
		}
	}
	
    /**
     * Stores information about the table and its content
     */
	   public class Table extends ArrayList<Row> {
		private static final long serialVersionUID = 1L;
		/**
		 * The table is a list of rows with row 0 as the header. This count is kept beside the list
		 * size, and most loops iterate up to it, so it must match the number of rows actually
		 * stored.
		 */
		private int m_iRowCnt = 0;
		private int m_iColumnCnt = 0;
		/**
		 * The owning view, which is repainted after an edit is committed.
		 */
		public View m_parent = null;

		/**
		 * Constructor.
		 * @param iRows
		 * @param iCol
		 */
		public Table(int iRows, int iCol) {
			// iRows includes the header: one fixed header row plus iRows - 1 data rows. For
			// example, Table(2, 3) appends widths [75, 75, 75], flags [false, false, false] and
			// two heights, each equal to the text size.
			int iNewRows = iRows - 1;
			m_iRowCnt = iRows;
			m_iColumnCnt = iCol;
			for (int j = 0; j < iCol; j++) {
				GridMagic.m_arColWidth.add(ShapeCell.DEFAULT_WIDTH);
				GridMagic.m_arColAutosize.add(false);
			}
			// The header row is fixed in every cell, so it uses the header paint and gradient.
			Row rowH = new Row(0, iCol, true);
            add(rowH);
            for (int i = 0; i < iNewRows; i++) {
                // Create a Row
                Row row = new Row(i + 1, iCol);
                // Add to Grid
                add(row);
			}

            for (int i = 0; i < iRows; i++)
			{
				GridMagic.m_arRowHeight.add(ShapeCell.getTextSize());
			}	
		}
		
		/**
		 * Update grid items.
		 */
		public void updateTable() {
			int iPaddSpace = 10;
			int iRowHeight = ShapeCell.getTextSize();
			// Adjust width=cell length + 10 for better view 
			for (int j = 0; j < m_iColumnCnt; j++) {
				// The width comes from the header text only, plus 10 px.
				GridMagic.m_arColWidth.set(j, ((ShapeCell)(((Row)get(0)).get(j))).getTextWidth() + iPaddSpace);
			}
			for (int i = 0; i < m_iRowCnt; i++) {
				GridMagic.m_arRowHeight.set(i, iRowHeight);
			}
			Reposition(m_iLeft, m_iTop);
			// These calls set the minimum size of the enclosing GridMagic view.
			setMinimumHeight (Math.max(m_Table.GetTableHeight(), m_displayHeight));
			setMinimumWidth (Math.max(m_Table.GetTableWidth(), m_displayWidth) + m_iColumnCnt + 10);
		}
		
		/**
		 * Assign the Table to a view
		 * @param par
		 */
		public void SetParent(View par)
		{
			m_parent = par;
		}
		
		public void SetRowNumber(int iNewRowNum)
		{
			// Add or delete row heights
			int iRestRowNum = iNewRowNum - GridMagic.m_arRowHeight.size(); 
			if (iRestRowNum > 0) {	// We need to add new rows
				for (int j = 0; j < iRestRowNum; j++)
				{
					GridMagic.m_arRowHeight.add(ShapeCell.getTextSize());
				}
			} else {
				int iSize = GridMagic.m_arRowHeight.size()-1;
				iRestRowNum = Math.abs(iRestRowNum); 
				for (int j = 0; j < iRestRowNum; j++)
				{
					GridMagic.m_arRowHeight.remove(iSize--);
				}
			}
			
			// Add or delete rows
			if (m_iRowCnt < iNewRowNum) {
				int iRestNum = iNewRowNum - m_iRowCnt;
				for (int i = 0; i < iRestNum; ++i) {
					// New rows are numbered from the current count and keep default bounds until
					// the next Reposition.
					add(new Row(m_iRowCnt + i, m_iColumnCnt));
				}
			} else if (m_iRowCnt > iNewRowNum) {
				// Delete rows
				removeRange(iNewRowNum, m_iRowCnt);
			}
			// Commit row count
			m_iRowCnt = iNewRowNum;
		}
		
		public void SetColumnNumber(int iColNum) {
			// When the width list already has iColNum entries, the method returns without changing
			// any row.
			int iRestColNum = iColNum - GridMagic.m_arColWidth.size();
			if (iRestColNum == 0)
				return;
			if (iRestColNum > 0) {	// We need to add new cols
				for (int j = 0; j < iRestColNum; j++)
				{
					GridMagic.m_arColWidth.add(ShapeCell.DEFAULT_WIDTH);
					// Columns added here always start with autosize on.
					GridMagic.m_arColAutosize.add(true);	// new columns always with autosize 
				}
			} else {
				int iSize = GridMagic.m_arColWidth.size() - 1;
				iRestColNum = Math.abs(iRestColNum); 
				for (int j = 0; j < iRestColNum; j++)
				{
					GridMagic.m_arColWidth.remove(iSize);
					GridMagic.m_arColAutosize.remove(iSize);
					iSize--;
				}
			}
			for (int i = 0; i < m_iRowCnt; ++i) {
				((Row)get(i)).SetColumnNumber(iColNum);
			}
			((Row)get(0)).SetFixed(true);
      	  	m_iColumnCnt = iColNum;
		}

		/**
		 * Triggers an action when a row is added
		 */
		public void AddRow() {
			// The new row is numbered with the current row count.
			Row row = new Row(GetRowNumber(), GetColumnNumber());
			AddRow(row);
		}
		
		public void AddRow(Row row) {
			// Add default height
			GridMagic.m_arRowHeight.add(ShapeCell.getTextSize());
			if (m_iRowCnt > 0) {
				// Reposition items at the new row according to previous ones
				for (int i = 0; i < m_iColumnCnt; i++) {
					// Each bounds rect is copied before being changed, so the previous row's cells
					// keep their own bounds. The new cell spans from the previous bottom for one
					// text size; for example, a bottom of 41 and a text size of 20 give 41 to 61.
					Rect rb = new Rect(((Row)get(m_iRowCnt-1)).get(i).getBounds());
					rb.top = rb.bottom;
					rb.bottom = rb.top + ShapeCell.getTextSize();
					row.get(i).setBounds(rb);
				}
			}
	           // Add the new Row to the Grid
            add(row);
            m_iRowCnt++;
		}

		/**
		 * Triggers an action when a row is deleted
		 */
		public void DeleteRow(int iRow) {
			// Release all cells of the row
			((Row)get(iRow)).clear();
			remove(iRow);
			// The height entry at the same index is removed so that heights stay aligned with the
			// rows.
			GridMagic.m_arRowHeight.remove(iRow);
			// Renumber the rows below the deleted one 
			m_iRowCnt--;
			// Rows below the deleted one shift up by one, so their row index, each cell's row
			// position (used in onDraw to look up the height) and their number label are updated.
			// For example, deleting row 2 of 5 turns old rows 3 and 4 into rows 2 and 3.
			for (int i = iRow; i < m_iRowCnt; i++) {
				// Update row info 
				((Row)get(i)).m_iRow = i;	
				for (int j = 0; j < m_iColumnCnt; j++) {
					((ShapeCell)((Row)get(i)).get(j)).m_iRowPos = i;
				}
				((Row)get(i)).get(0).setText(String.valueOf(i));
			}
			// Relays out the table so the gap left by the deleted row closes.
			Reposition(m_iLeft, m_iTop);
		}
		
		/**
		 * Triggers an action when a column is added
		 */
		public void AddColumn() {
			// Add default width
			GridMagic.m_arColWidth.add(ShapeCell.DEFAULT_WIDTH);
			// The table needs at least one column, because the new cells are placed from the last
			// header cell's right edge.
			GridMagic.m_arColAutosize.add(true);
			
			// Get new cell bounds rect
			Rect rLastCell = new Rect(((Row)get(0)).get(m_iColumnCnt-1).getBounds());
			// Position new item left margin
			rLastCell.left = rLastCell.right;
			// Position new item right margin by default width 
			rLastCell.right = rLastCell.left + ShapeCell.DEFAULT_WIDTH;
			// Add item to each row
			for (int i = 0; i < m_iRowCnt; i++) {
				// Create new item for every row
       			((Row)get(i)).AddItem();
       			// Position new item
    			((Row)get(i)).get(m_iColumnCnt).setBounds(rLastCell);
			}
			// The count rises only after the loop, which uses the old count as the index of the
			// new cell.
			m_iColumnCnt++;
		}
		
		public void Reposition(int iLeft, int iTop)
		{
			// Each row's top is the running sum of the heights above it. For example, heights [24,
			// 24, 30] with a top of 1 put the rows at 1, 25 and 49.
			int iCurPosY = iTop;
			for (int i = 0; i < m_iRowCnt; i++)
			{
				((Row)get(i)).Reposition(iLeft, iCurPosY);
				iCurPosY = iCurPosY+GridMagic.m_arRowHeight.get(i);
			}
		}

		public void SetFixedRows(int iFixedRows) {
			
		}

		public void SetItemFocused(int iRow, int iCol, boolean bFocused) {
			// A row out of range is ignored. The column is checked against the header row's size.
			if (iRow < size()) {
				// select first column on a row 
				((Row)get(iRow)).get(0).setFocused(bFocused);
				if (iCol == -1) {
					for (int j = 1; j < m_iColumnCnt; j++) {	// skip a column with index
						((Row)get(iRow)).get(j).setFocused(bFocused);
					}
				}
				else
				if (iCol < ((Row) get(0)).size()) {
					((Row)get(iRow)).get(iCol).setFocused(bFocused);
				}
			}
		}

		public int GetTableWidth() {
			int iWidth = 0;
			// Returns 0 when the table holds no rows; otherwise sums the widths of the first
			// m_iColumnCnt columns.
			if (size() > 0) {  // Row count > 0
				for (int i = 0; i < m_iColumnCnt; i++) {
					iWidth += GridMagic.m_arColWidth.get(i);
				}
			}
			return iWidth;
		}
		
		public int GetTableHeight() {
			int iHeight = 0;
			// Sums the heights of the first m_iRowCnt rows.
			for (int i = 0; i < m_iRowCnt; i++)	{
				iHeight += GridMagic.m_arRowHeight.get(i); 
			}
			return iHeight;
		}

		public void Draw(Canvas canvas) {
			int iSize = size();
			for (int i = 0; i < iSize; i++) {
				((Row)get(i)).draw(canvas);
			}
		}
		
		public int GetRowNumber() {
			return m_iRowCnt;
		}
		
		public int GetColumnNumber() {
			return m_iColumnCnt;
		}
		
		public Rect getItemRect(int row, int col)
		{
			Rect r = null;
			// Returns null out of range; otherwise it returns the cell's own bounds object, which
			// should not be modified in place.
			if (row >= 0 && row < m_iRowCnt && col >= 0 && col < m_iColumnCnt) {
				r = ((Row)get(row)).get(col).getBounds();
			}
			return r;
		}
		
		public String getItem(int row, int col)
		{
			String str = "";
			// Returns an empty string out of range.
			if (row >= 0 && row < m_iRowCnt && col >= 0 && col < m_iColumnCnt) {
				str = ((Row)get(row)).get(col).getText();
			}
			return str;
		}
		
		/**
		 * Get maximal text width for a column to calc. column size.
		 * @param iCol
		 * @return
		 */
		protected int getColumnMaxTextWidth(int iCol) {
			int iRes = 0;
			for (int i = 0; i < m_iRowCnt; ++i) {
				// Each cell is measured with its own paint, so the header row uses the larger bold
				// header font.
				iRes = Math.max(iRes, ((ShapeCell) ((Row) get(i)).get(iCol)).getTextWidth());
			}
			return iRes;
		}

		/**
		 * Get row text height to adjust row height.
		 * @param iRow
		 * @return
		 */
		protected int getRowMaxTextHeight(int iRow) {
			// The row index is not used; every row gets the text size.
			int iRes = ShapeCell.getTextSize();
			return iRes;
		}
		
		public void setItem(int row, int col, String strText)
		{
			if (row >= 0 && row < m_iRowCnt && col >= 0 && col < m_iColumnCnt) {
				int		iPaddSpace = 10;
				((Row)get(row)).get(col).setText(strText);
				// Adjust width=cell length + 10 for better view (if auto-resize set)
				// Adjust row height to font size
				if (GridMagic.m_arColAutosize.get(col)) {
					int iCurMaxWidth 	= getColumnMaxTextWidth(col) + iPaddSpace;
					int iCurMaxHeight 	= getRowMaxTextHeight(row) + 4;	// Android adds a gap
					GridMagic.m_arColWidth.set(col, iCurMaxWidth);
					GridMagic.m_arRowHeight.set(row, iCurMaxHeight);
					Reposition(m_iLeft, m_iTop);
				}
			}
		}
		
		public int findText(String strText, int iCol) {
			int iRow = -1;
			// Scan list names starting from 1-row (0-row - is a header).
			for (int i = 1; i < m_iRowCnt; i++) {
				if (strText.contentEquals(((Row)get(i)).get(iCol).getText())) {
					iRow = i;
					break;
				}
			}
			return iRow;
		}
		
        public int getRowByCoord(float Y) {
        	int iRow = 0;
        	
			for (int i = 0; i < m_iRowCnt; i++) {
				Rect r = ((Row)get(i)).get(0).getBounds(); 
				// The top edge is inclusive and the bottom edge exclusive, so a Y on a shared
				// border belongs to the lower row. A Y outside every row keeps the result at 0.
				if (r.top <= Y && Y < r.bottom) {
					iRow = i;
					break;
				}
			}
        	return iRow;
        }
        
        public int getColumnByCoord(float X) {
        	int iCol = 0;
        	if (size() > 0) {
        		Row row0 = (Row)get(0);
				// Columns are matched against the header row's cells; an X outside every column
				// yields 0.
				for (int i = 0; i < m_iColumnCnt; i++) {
					Rect r = row0.get(i).getBounds(); 
					if (r.left <= X && X < r.right) {
						iCol = i;
						break;
					}
				}
        	}
        	return iCol;
        }
        
		/**
		 * Set autosize for a column
		 * @param iColNum
		 */
		public void setColumnAutosize(int iColNum) {
			// Does nothing when there are no rows.
			if (m_iRowCnt <= 0)		// do not resize empty column
				return;
			
			int iPaddSpace = 10;
			int iMaxWidth = 0, iWidth = 0;
			String strText;
			for (int i = 0; i < m_iRowCnt; ++i) {
				strText = ((Row)get(i)).get(iColNum).getText();
				// Row 0 is measured with the header paint and the other rows with the normal
				// paint, and each result gets 4 px added.
				iWidth = ShapeCell.getTextWidth(strText, (i==0)) + 4;	// measured by gaps on each side
				if (iMaxWidth < iWidth) {
					iMaxWidth = iWidth;
				}
			}
			// After the loop below, the stored width is the widest text plus 4 plus 10. For
			// example, a widest text of 50 ends as 64.
			GridMagic.m_arColWidth.set(iColNum, iMaxWidth);
			GridMagic.m_arColAutosize.set(iColNum, true);
			
			// Assign max value to all(!) cells
			for (int i = 0; i < m_iRowCnt; ++i) {
				GridMagic.m_arColWidth.set(iColNum, iMaxWidth + iPaddSpace);
			}
		}
		
		/**
		 * Auto-size (or release col. size) for all columns.
		 * @param bAutoSize - TRUE/FALSE
		 */
		public void setColumnsAutosize(Boolean bAutoSize) {
			// Only the flags change here: column 0 keeps autosize and every other column loses it.
			if (!bAutoSize)	{	// release autosize=0 and set
				GridMagic.m_arColAutosize.set(0, true);	// col. 0 - autosize
				for (int i = 1; i < m_iColumnCnt; ++i) {
					GridMagic.m_arColAutosize.set(i, false);
				}
			} else {
				if (m_iRowCnt <= 0)		// do not resize empty column
					return;
				
				int iPaddSpace = 10;
				for (int j = 0; j < m_iColumnCnt; j++) {
					int iMaxWidth = 0, iWidth = 0;
					String strText;
					for (int i = 0; i < m_iRowCnt; ++i) {
						strText =  ((Row)get(i)).get(j).getText();
						iWidth = ShapeCell.getTextWidth( strText, (i==0)) + 4;	// measured by gaps on each side (since fixed header font differs from regular text)
						if (iMaxWidth < iWidth) {
							iMaxWidth = iWidth;
						}
					}
					// Each column becomes its widest measured text plus 4 plus 10, and its flag is
					// set.
					GridMagic.m_arColWidth.set(j, iMaxWidth  + iPaddSpace);
					GridMagic.m_arColAutosize.set(j, true);
				}
			}
		}
	}
	
	/**
	 * One table row, stored as a list of cells whose index 0 is always a fixed index cell. m_iRow
	 * is the index used to look up the row's height, and DeleteRow rewrites it when rows shift.
	 */
	public class Row extends ArrayList<ShapeCell> {
		private static final long serialVersionUID = 1L;
		private int m_iRow = 0;
		protected int m_iLeft = 0;
		protected int m_iTop = 0;
		
	    /**
	     * Creates the index cell only.
	     */
	    public Row(int iRowPos) {
	        m_iRow = iRowPos;
	        ShapeCell cell = new ShapeCell(m_iRow, 0, new RectShape());
	        cell.setFixed(true);
	        add(cell);
	    }
	    
	    /**
	     * Creates a fixed index cell followed by iSize - 1 normal cells.
	     */
	    public Row(int iRowPos, int iSize) {
	        m_iRow = iRowPos;
	        ShapeCell cell = new ShapeCell(m_iRow, 0, new RectShape());
	        cell.setFixed(true);
	        add(cell);
	        for (int i = 1; i < iSize; i++) {
	        	add(new ShapeCell(m_iRow, i, new RectShape()));
	        }
	    }

	    /**
	     * The data cells take bFixed, which makes the header row draw in header style.
	     */
	    public Row(int iRowPos, int iSize, Boolean bFixed) {
	        m_iRow = iRowPos;
	        ShapeCell cell = new ShapeCell(m_iRow, 0, new RectShape());
	        cell.setFixed(true);
	        add(cell);
	        for (int i = 1; i < iSize; i++) {
	        	ShapeCell cell1 = new ShapeCell(m_iRow, i, new RectShape());
	        	cell1.setFixed(bFixed);
	        	add(cell1);
	        }
	    }
	    
	    public void SetColumnNumber(int iColNum) {
			// Grows the row with AddItem or trims it from the end; an equal count leaves it
			// unchanged.
			int iRest = iColNum - size();
			if (iRest > 0) {
				for (int i = 0; i < iRest; ++i) {
					AddItem();
				}
				
			} else {	// Remove some columns
				iRest = Math.abs(iRest);
				for (int i = 0; i < iRest; ++i) {
					remove(size()-1);
				}
			}
		}
	
	    public void AddItem() {
			// The new cell gets column index size(), the position it is added at.
			add(new ShapeCell(m_iRow, size(), new RectShape()));
		}
	    
	    /**
	     * Reposition elements of the row.
	     * @param iLeft
	     * @param iTop
	     */
	    public void Reposition(int iLeft, int iTop)	{
		    int iSize = size();
			int iCurPosX = iLeft;
			m_iLeft = iLeft;
			m_iTop = iTop;
			// First cell - index column 
			ShapeCell cell 	= (ShapeCell) get(0);
			cell.setRect(iCurPosX, iTop, GridMagic.m_arColWidth.get(0), GridMagic.m_arRowHeight.get(m_iRow));
			iCurPosX += GridMagic.m_arColWidth.get(0);						
			for (int i = 1; i < iSize; i++) {
				cell 	= (ShapeCell) get(i);
				cell.setRect(iCurPosX, iTop, GridMagic.m_arColWidth.get(i), GridMagic.m_arRowHeight.get(m_iRow));
				iCurPosX +=  GridMagic.m_arColWidth.get(i);
			}
	    }
	    
	    public int getTop() {
	    	return m_iTop;
	    }
	    /**
	     * Sets the fixed bit for all cells
	     * @param bFixed
	     */
	    public void SetFixed(Boolean bFixed) {
	    	// Each cell recomputes its cached text width, because fixed cells measure with the
	    	// header paint.
	    	int iSize = size();
	    	for (int i = 0; i < iSize; i++) {
	    		((ShapeCell)get(i)).setFixed(bFixed);
	    	}
	    }

	    /**
	     * Call each cell draw method
	     * @param canvas The canvas to render
	     */
	    public void draw(Canvas canvas) {
	    	int iSize = size();
	        for (int i = 0; i < iSize; i++) {
	            ((ShapeCell)get(i)).draw(canvas);
	        }
	    }
	    
	}

	/**
	 * A drawable for one cell that paints its fill, an optional gradient or focus overlay, a
	 * border and clipped text, all in its own local coordinates.
	 */
	public static class ShapeCell extends ShapeDrawable {
		
		public static final int DEFAULT_WIDTH = 75;
		
		/**
		 * These paints are static and shared by all cells. Every ShapeCell constructor recreates
		 * them with default settings, so a color or alignment set on one cell applies to all cells
		 * until the next cell is created.
		 */
		private static Paint m_TextPaint;
		private static Paint m_TextHeaderPaint;
		private static Paint m_FocusedPaint;

		public static int m_iScrollByX = 0;
		public static int m_iScrollByY = 0;
		
		/**
		 * The base text size; the header paint uses this value plus 1.
		 */
		private static int m_iTextSize = 17;
		private Paint m_BorderPaint;
		private GradientDrawable gradHeader, gradCell;
		private boolean 	m_bFocused = false;
		private int	 		m_iTextWidth = 0;
		private String	 	m_strText = "";
		private int			m_iRowPos = 0;
		private int			m_iColPos = 0;
		private Boolean 	m_bFixed;
		private Paint.Align	m_iAlignment;
		
		public ShapeCell(int iRow, int iCol, Shape s) {
			super(s);
			m_iRowPos 	= iRow;
			m_iColPos 	= iCol;
			m_strText 	= "";
			m_bFixed 	= false; 
			m_iAlignment= Paint.Align.LEFT;
			initDefaultBorderPaint();
			initDefaultTextPaint();
			initDefaultFocusedPaint();
			initDefaultTextHeaderPaint();	// for fixed cells
			super.setBounds(0, 0, DEFAULT_WIDTH, getTextSize());
			initHeaderGradient();
			initCellGradient();
			getPaint().setColor(0xFFFFFFFF);
		}

	    // This property is static
		public static final void setTextSize(int iTextSize){
			m_iTextSize = iTextSize;
			// Before any cell has been created the paints are null, and only the size is stored;
			// the paints pick it up when they are created.
			try {
				// Update TextSize values for text paints 
				m_TextHeaderPaint.setTextSize(iTextSize+1);
				m_TextPaint.setTextSize(m_iTextSize);
			}
			catch (NullPointerException e) {}
		}

		public static final int getTextSize() {
			// Return default size
			Paint.FontMetrics fm = m_TextPaint.getFontMetrics();
			// Returns a line height taken from the font metrics rather than the raw point size:
			// |top| + bottom + |descent|. For example, top = -18, bottom = 5 and descent = 4 give
			// 27. A cell must already exist so that the paint is non-null.
			return (int)(Math.abs(fm.top) + fm.bottom + Math.abs(fm.descent));
		}
		
		public void setBorderThickness(int iThickness) {
			m_BorderPaint.setStrokeWidth(iThickness);
		}

		public void setBorderColor(int iColor) {
			m_BorderPaint.setColor(iColor);
		}
	
	    public void setBgColor(int iColor) {
	    	Paint p = this.getPaint();
	    	// Sets this cell's own fill paint, which the superclass draw fills the shape with.
	    	p.setColor(iColor);
	    }
	    
	    public void setFgColor(int iColor) {
	    	// Changes the shared text paint, so every normal cell is affected.
	    	m_TextPaint.setColor(iColor);
	    }
	    
		public void setPosition(int iLeft, int iTop) {
			Rect r = super.getBounds();
			// Moves the cell while keeping its width and height.
			super.setBounds(iLeft, iTop, iLeft + r.width(), iTop + r.height());
		}
		
		public void setRect(int iLeft, int iTop, int iWidth, int iHeight) {
			super.setBounds(iLeft, iTop, iLeft + iWidth, iTop + iHeight);
		}
		
		public void setWidth(int iWidth) {
			Rect r = super.getBounds();
			r.right = r.left + iWidth;
			super.setBounds(r);
		}
		
		public void setHeight(int iHeight) {
			Rect r = super.getBounds();
			r.bottom = r.top + iHeight;
			super.setBounds(r);
		}
		
		public void setText(String strText) {
			m_strText 	= strText;
			// Caches the text width so that onDraw can decide whether to show the overflow
			// gradient.
			m_iTextWidth = this.getTextWidth();
		}
		
		public String getText() {
			return m_strText;
		}
		
		public void setFixed(Boolean bFixed) {
			m_bFixed = bFixed;
			// Fixed and normal cells measure with different paints, so the cached width is
			// recomputed.
			m_iTextWidth = this.getTextWidth();
		}

		public Boolean getFixed() {
			return m_bFixed;
		}
		
		public void setFocused(boolean bFocused) {
			m_bFocused = bFocused;
		}
		
		public void setAlingment(Paint.Align iAlign) {
			m_iAlignment = iAlign;
			// The alignment is applied to the shared text paint, so it changes how every normal
			// cell's text is anchored.
			m_TextPaint.setTextAlign(iAlign);
		}
		
		private void initDefaultBorderPaint() {
			m_BorderPaint = new Paint();
			m_BorderPaint.setAntiAlias(false);
			m_BorderPaint.setColor(0xFF000000);
			m_BorderPaint.setStyle(Paint.Style.STROKE);
			m_BorderPaint.setStrokeWidth(1f);
		}

		private void initDefaultTextPaint() {
			m_TextPaint = new Paint();
			m_TextPaint.setAntiAlias(true);
			m_TextPaint.setColor(0xFF000000);
			m_TextPaint.setStyle(Paint.Style.FILL);
			m_TextPaint.setStrokeWidth(1f);
			m_TextPaint.setTextAlign(m_iAlignment);
			m_TextPaint.setTextSize(m_iTextSize);
		}

		private void initDefaultTextHeaderPaint() {
			m_TextHeaderPaint = new Paint();
			m_TextHeaderPaint.setAntiAlias(true);
			m_TextHeaderPaint.setColor(0xAA000000);
			m_TextHeaderPaint.setStyle(Paint.Style.FILL);
			m_TextHeaderPaint.setStrokeWidth(1f);
			m_TextHeaderPaint.setTextAlign(m_iAlignment);
			m_TextHeaderPaint.setTextSize(m_iTextSize+1);
			m_TextHeaderPaint.setFakeBoldText(true);
		}

		private void initDefaultFocusedPaint() {
			m_FocusedPaint = new Paint();
			m_FocusedPaint.setAntiAlias(false);
			m_FocusedPaint.setColor(0x9900FF00);
			m_FocusedPaint.setStyle(Paint.Style.FILL);
			m_FocusedPaint.setStrokeWidth(1f);
			m_FocusedPaint.setTextAlign(m_iAlignment);
		}

		private void initHeaderGradient() {
			// When shape size changes, need to recalc. position of gradient
			int colors[] = { 0xFFFFFFFF, 0xFF888888, 0xFF888888 };
			gradHeader = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		}

		private void initCellGradient() {
			// When shape size changes, need to recalc. position of gradient
			int colors[] = { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFCCCCCC };
			gradCell = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		}
		
	    public static int getTextWidth(String str, boolean bFixed) {
	    	Rect rt = new Rect();
	    	// An empty string returns 0 without measuring.
	    	if (str.length() > 0) {
	    		if (bFixed)
	    			m_TextHeaderPaint.getTextBounds(str, 0, str.length(), rt);
	    		else
				    m_TextPaint.getTextBounds(str, 0, str.length(), rt);
	    	}
		    return rt.width();
	    }
	    
	    public static int getTextHeight(String str, boolean bFixed) {
	    	Rect rt = new Rect();
	    	if (str.length() > 0) {
	    		if (bFixed)
	    			m_TextHeaderPaint.getTextBounds(str, 0, str.length(), rt);
	    		else
				    m_TextPaint.getTextBounds(str, 0, str.length(), rt);
	    	}
		    return rt.height();
	    }

	    /**
	     * Same measurement as the static version, using this cell's text and fixed flag.
	     */
	    private int getTextWidth() {
		    Rect rt = new Rect();
	    	if (m_strText.length() > 0) {
	    		if (m_bFixed)
					m_TextHeaderPaint.getTextBounds(m_strText, 0, m_strText.length(), rt);
	    		else
				    m_TextPaint.getTextBounds(m_strText, 0, m_strText.length(), rt);
	    	}
		    return rt.width();
	    }
	    
	    private int getTextPos() {
	    	int iResult = 0;
	    	// Returns the X anchor inside the cell, paired with the paint's text alignment: 2 px
	    	// in for LEFT, half the column width for CENTER, and the column width minus 2 for
	    	// RIGHT. For example, CENTER in an 80 px column gives 40.
	    	switch (m_iAlignment) {
	    		case LEFT: 	iResult += 2;
	    					break;
	    		case CENTER: iResult += GridMagic.m_arColWidth.get(m_iColPos)/2 ;
	    					break;
	    		case RIGHT: iResult += GridMagic.m_arColWidth.get(m_iColPos)-2 ;
	    					break;
	    	}
	    	return iResult;
	    }
	    
		@Override
		protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
			// The superclass fills the shape with the cell paint. ShapeDrawable draws with the
			// canvas moved to the cell's bounds, so the coordinates here are relative to the cell.
			super.onDraw(shape, canvas, paint);
			int iShapeWidth	= (int)shape.getWidth();
			// The height comes from the shared row height list, keyed by this cell's row position.
			int iShapeHeight= GridMagic.m_arRowHeight.get(m_iRowPos);
			// Draw bounds 
			Rect borderRect = new Rect(0, 0, iShapeWidth, iShapeHeight);
			if (m_bFixed) {
				// The header gradient is inset 1 px so that it sits inside the border.
				gradHeader.setSize(iShapeWidth-2, iShapeHeight-2);
				gradHeader.setBounds(1, 1, iShapeWidth, iShapeHeight);
				gradHeader.draw(canvas);
			}
			
			// The focus overlay takes priority. Otherwise, a normal cell whose cached text width
			// exceeds its width minus 2 gets the fading gradient.
			if (m_bFocused) {
				canvas.drawRect(borderRect, m_FocusedPaint);
			} else if ( (!m_bFixed)&&(m_strText != "")&&(m_iTextWidth > iShapeWidth-2) )
			{	// Show gradient if text too long.
				gradCell.setSize(iShapeWidth-2, iShapeHeight-2);
				gradCell.setBounds(1, 1, iShapeWidth, iShapeHeight);
				gradCell.draw(canvas);
			}
			// The border is drawn before clipping, and the clip then cuts off any text that runs
			// past the cell.
			canvas.drawRect(borderRect, m_BorderPaint);
	        canvas.clipRect(borderRect);
			
	        if (m_bFixed) {
				Paint.FontMetrics fm = m_TextHeaderPaint.getFontMetrics();
				// The baseline sits at the cell height minus the descent, so descenders end at the
				// bottom edge.
				canvas.drawText(m_strText, getTextPos(), iShapeHeight - fm.descent, m_TextHeaderPaint);
			} else {
				// Draw text below border
			    Paint.FontMetrics fm = m_TextPaint.getFontMetrics();
				canvas.drawText(m_strText, getTextPos(), iShapeHeight - fm.descent, m_TextPaint);
			}
		}
	}
}
