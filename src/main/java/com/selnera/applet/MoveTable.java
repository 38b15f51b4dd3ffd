/*
 * Draws a table of text rows under a shaded header band, with optional highlighted rows,
 * double-buffered through an offscreen image, and reports clicks on rows. Callers set the column x
 * positions and headers, fill rows with one Vector per row whose cells are drawn by toString, and
 * mark highlights; subclasses override onRowSelected and onRowDoubleClicked. The mouse handler
 * maps a click to a row through columnAt, isInHeader and rowAt. The offscreen image is made in
 * addNotify if the canvas already has a size, otherwise on the first update.
 */
package com.selnera.applet;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class MoveTable extends Canvas {

    /**
     * Each element is a Vector of one row's cells; getColumnCount reads only the first row, so
     * every row is expected to have its length.
     */
    Vector rows;
    /**
     * x pixel where each column's text starts, needed for every header and every cell column;
     * columnAt also treats these as column edges.
     */
    int[]  columnX;
    String[] headers;
    int rowHeight;    
    int maxRows = 256;
    /**
     * One flag per row index, fixed at maxRows entries, so setHighlighted takes a row below 256.
     */
    private boolean[] highlighted;
    boolean initialized = false;
    protected Graphics offscreenGraphics;
    protected Image    offscreenImage;
    private Color highlightColor = Color.yellow;
    private Color headerColor = Color.lightGray;
    /**
     * Row of the last accepted click, or -1 after a click that hit no row; together with
     * lastClickTime it detects double clicks.
     */
    private int selectedRow = -1;
    private long lastClickTime; 
    
    public MoveTable() {
        rows      = new Vector();
        setFont( new Font( "Helvetica", Font.PLAIN, 12) );        
        columnX   = new int[0];
        rowHeight = 14;
        addMouseListener(mouseHandler);  
        highlighted = new boolean[maxRows];
    }


    public final void setColumnX(int[] cX) {
        columnX = cX;
    }

    public final void setHeaders(String[] h) {
       headers = h;
    }
      
    public int getRowCount()    {
       return rows.size();
    }

    public int getColumnCount()    {
       if (rows.size()==0)
          return 0;
       return ((Vector)rows.elementAt(0)).size();
    }

    public Object getCell( int i, int j )    {
       return ((Vector)rows.elementAt(i)).elementAt(j);
    }
    
    public final void update(Graphics g) {
       if (!initialized) {
          initOffscreen();
       }
       paintTable(offscreenGraphics);
       // The table is drawn both into the offscreen image and straight onto g.
       paintTable(g);
    }
       
    protected final void initOffscreen() {
       initialized = true;
       offscreenImage = createImage(getSize().width, getSize().height);
       offscreenGraphics = offscreenImage.getGraphics();      
       paintTable(offscreenGraphics);
    }
    
	public final void addNotify() {
		super.addNotify();
		/**
		 * If the size is empty, then the offscreen image will not be
		 * created here. Instead, we create it in the first update.
		 */
		if (getSize().width > 0 && getSize().height > 0) {
			initOffscreen();
		}
	}    
	
	/**
	 * Paints this component. First, the component is completly painted 
	 * on an offscreen object, then the offscreen object is drawn 
	 * (using a single drawImage call) onto the screen. This reduces
	 * flickering caused by frequent repaints. 
	 */
	public final void paint(Graphics g) {
		g.drawImage(offscreenImage, 0, 0, this);
	}    

    public final void paintTable( Graphics g )    {
       int i,j;
       int rowCount    = getRowCount();
       int columnCount = getColumnCount();
       
       g.setColor(getBackground());
       g.fillRect (0, 0, getSize().width, getSize().height);
       // First draw the headers and underline;
       g.setColor(headerColor);
       // With rowHeight 14, the header band is 21 pixels high, header baselines sit at y 14 and
       // the underline at y 21.
       g.fillRect(0, 0, getSize().width, rowHeight + (rowHeight / 2));
       g.setColor(Color.black);
       g.drawLine(0, rowHeight + (rowHeight / 2), getSize().width, rowHeight + (rowHeight / 2));
            
       for( i = 0; i < headers.length; i++ ) {         
          g.drawString( headers[i], columnX[i], rowHeight);
       }
       
       for( i = 0; i < rowCount; i++ ) {
			if (highlighted[i]) {
			   g.setColor(highlightColor);  
			   // Row i's band starts at 14(i + 2) + 2 and its text baseline is 14(i + 3), so row 0
			   // spans 30 to 44 with text on 42.
			   g.fillRect(0, (rowHeight * (i + 2)) + 2, getSize().width, rowHeight);  
			   g.setColor(Color.black);
			}
			
			for( j = 0; j < columnCount; j++ ) {
              g.drawString( getCell( i, j ).toString(), columnX[j], rowHeight * (i + 3) );
			}
       }
    }

    public final void setHighlightColor(Color color) {
      this.highlightColor = color; 
    }
    
    public final void setHeaderColor(Color color) {
      this.headerColor = color;
    }
    
    public final void clearHighlights() {
       resetHighlights();	
    }
    
    public final void resetHighlights() {
       int i;
		for (i = 0; i < maxRows; i++) {
		   highlighted[i] = false;
		}
    }

    public final void setHighlighted(int row, boolean highlight) {
       highlighted[row] = highlight;
    }
    
    public void onRowSelected(int row) {
       // By default don't do anything;       
    }
    
    public void onRowDoubleClicked(int row) {
       // By default don't do anything;
    }
    
    private int columnAt(Point clickedAt) {
      if (columnX.length <= 0) {
         return -1;
      }
      int i;
      for (i = 1; i < columnX.length; i++) {
      	// A click exactly on a boundary belongs to the left column: with columnX {5, 60, 120}, x
      	// 60 gives 0, x 70 gives 1, x 130 gives 2 and x 3 gives -1.
      	if (clickedAt.x >= columnX[i - 1] && clickedAt.x <= columnX[i]) {
      	    return i - 1;
      	}
      }
      if (clickedAt.x >= columnX[columnX.length - 1]){
         return columnX.length - 1;
      }
      return -1;
    }
    
    private int rowAt(Point clickedAt) {
      // Convert y to row;
      if (clickedAt.y >= rowHeight + (rowHeight / 2) + (getRowCount() + 1) * rowHeight) {
        return -1;
      }  
      
      int y = clickedAt.y - rowHeight - (rowHeight / 2);
      // Now convert the offset below the header into a row index;
      int row = y / rowHeight;
      // After removing the header, one more row is subtracted, so y 40 gives (40 - 21) / 14 - 1 =
      // 0, y 76 with 3 rows gives 2, and y 21 to 34 gives -1.
      return row - 1;
    }
    
    private boolean isInHeader(Point clickedAt) {
       if (clickedAt.y < (rowHeight + (rowHeight / 2))) {
          return true;
       }
       return false;         
    }
    
    private MouseAdapter mouseHandler = new MouseAdapter() {
        public final void mouseClicked(MouseEvent e)   {       
          int column = columnAt(e.getPoint());
          if (column < 0) {
            // Clicks that miss a column, the header or the rows clear selectedRow, so the next
            // click counts as a single one.
            selectedRow = -1;
            return;
          }
          if (isInHeader(e.getPoint())) {
             selectedRow = -1;
             return;
          }
          
          int row = rowAt(e.getPoint());
          if (row < 0) {
            selectedRow = -1;
            return;
          }          

          // A second click on the same row within 800 ms counts as a double click; the first click
          // of the pair has already fired onRowSelected.
          if ((row == selectedRow) && ((System.currentTimeMillis() - lastClickTime) < DOUBLE_CLICK_INTERVAL)) {
             onRowDoubleClicked(row);
          }
          else {
             onRowSelected(row);
          }
          // Every accepted click restarts the interval, so a third quick click on the same row
          // fires another double click.
          lastClickTime = System.currentTimeMillis();
          selectedRow = row;          
        }
     };
     
     private static final long DOUBLE_CLICK_INTERVAL = 800; 
}
