package unnamed;

import java.io.ByteArrayInputStream;

public class SoftKeys extends Widget {

    public static String leftLabel = "";
    public static String rightLabel = "";
    public static byte mode = 0;
    private static MainCanvas screen;  // Reference to the game screen
    public static BitmapHolder wideImage;  // Button bar image for the wide layout
    public static BitmapHolder narrowImage;   // Button bar image for the narrow layout
    public static BitmapHolder currentImage;  // Currently active image
    public static BitmapHolder labelImage;  // Image for button labels
    public static int[][] wideLayout;    // Layout for the wide screen
    public static int[][] narrowLayout;     // Layout for the narrow screen
    public static int[][] layout;      // Currently active layout
    public static int leftOffset = 89;
    public static int barHeight = 45;
    public static int rightOffset = 78;
    public static int bottomOffset = 34;
    // Regions of the label image: x, y, width, height
    public static int[][] labelLayout = new int[][] {
        {0, 0, 70, 24},     // Select
        {70, 0, 62, 24},    // Menu
        {0, 24, 56, 24},    // Next
        {56, 24, 46, 24},   // Skip
        {102, 24, 31, 24},
        {0, 48, 56, 24},    // Back
        {56, 48, 35, 24},   // No
        {91, 48, 39, 24},   // Yes
    };
    
    static short[][] iconRegions = new short[][] {
        {0, 0, 60, 24},
        {65, 0, 89, 24},
        {160, 0, 87, 24},
        {256, 0, 41, 24},
        {304, 0, 87, 24},
    };
    
    static int[][] buttonLayouts = new int[][] {                                               
        {166, GameCore.screenHeight - 94, 44, 58, 29, 29},
        {153, GameCore.screenHeight - 42, 0, 0, 94, 50},
        {100, GameCore.screenHeight - 40, 87, 58, 29, 29},
        {227, GameCore.screenHeight - 40, 4, 58, 29, 29},
        {146, GameCore.screenHeight - 70, 0, 0, 94, 50},
        {0, GameCore.screenHeight - 30, 100, 24, 82, 15},
        {156, GameCore.screenHeight - 30, 100, 24, 82, 15},
        {118, GameCore.screenHeight - 70, 175, 58, 29, 29},
        {212, GameCore.screenHeight - 70, 130, 58, 29, 29},
    };
    
    /**
     * Create a button with the given touch mode and key code.
     * @param touchMode
     * @param keyCode
     */
    public SoftKeys(MainCanvas gameScreen, byte touchMode, byte keyCode) {
        super(touchMode, keyCode);
        screen = gameScreen;
        loadImages();
    }
    
    /**
     * Set the bounds of the buttons based on current mode and game state.
     */
    public static void placeButtons() {
        // Centers the active bar image horizontally and anchors it to the bottom edge;
        // currentImage must already be set by render, or this uses the empty holder from
        // loadImages.
        int centerX = (GameCore.screenWidth - currentImage.getWidth()) / 2;
        int centerY = GameCore.screenHeight - currentImage.getHeight();
        
        // Bar mode, or overlayMode 1, positions the full set of on-screen controls; every other mode
        // only moves buttons 2, 3, 5 and 6 from the layout table.
        if (mode == 1 || GameCore.overlayMode == 1) {
            if (GameCore.overlayMode != 1) {
                
                screen.buttons[0].setBounds(centerX+160, centerY+3, 45, 45);
                screen.buttons[1].setBounds(centerX+145, centerY+55, 72, 36);                
                
                screen.buttons[2].setBounds(centerX+97, centerY+64, 40,40);
                screen.buttons[3].setBounds(centerX+226, centerY+64, 40,40);
                
                
            } else {
               
                // With overlayMode 1 the four direction buttons sit at the screen edges as 40x40
                // squares centered on each side, instead of on the bar.
                screen.buttons[0].setBounds((GameCore.screenWidth >> 1) - 20, 0, 40, 40);
                screen.buttons[1].setBounds( (GameCore.screenWidth >> 1) - 20,  GameCore.screenHeight - 40, 40, 40);
                screen.buttons[2].setBounds( 0,  (GameCore.screenHeight >> 1) - 20, 40, 40);
                screen.buttons[3].setBounds(GameCore.screenWidth - 40, (GameCore.screenHeight>> 1)- 20, 40, 40);
            }
            // Button 4 covers everything above the bar, so a touch anywhere over the play area
            // hits it.
            screen.buttons[4].setBounds(0,0,GameCore.screenWidth,centerY);
            // Left soft key bounds
            screen.buttons[5].setBounds(0, GameCore.screenHeight-25, 45, 23);
            // Right soft key bounds
            screen.buttons[6].setBounds(GameCore.screenWidth - 50, GameCore.screenHeight-25, 50, 23);
            screen.buttons[7].setBounds(centerX+112, centerY+25, 40,40);
            screen.buttons[8].setBounds(centerX+212, centerY+25, 40,40);
    
        } 
        else {
            for (int i = 2; i < 7; i++) {
                if (i != 4) {
                    // Layout rows store x, y, width, height at columns 4, 5, 2, 3, which is why
                    // the arguments are reordered here.
                    screen.buttons[2].setBounds(layout[2][4], layout[2][5], layout[2][2], layout[2][3]);
                    screen.buttons[3].setBounds(layout[3][4], layout[3][5], layout[3][2], layout[3][3]);
                    // The left key is given bounds only outside screens 0 and 2, unless SplashScene.state
                    // is 3 or a select is pending.
                    if (MenuScene.currentScreen != 2 && MenuScene.currentScreen != 0
                            || SplashScene.state == 3 || MenuScene.pendingSelect) {
                        screen.buttons[5].setBounds(0, GameCore.screenHeight - 25, 80, 25);
                    }
                    screen.buttons[6].setBounds(GameCore.screenWidth - 80, GameCore.screenHeight - 25, 80, 25);
                }
            }
        }
    }
    
    /**
     * Unregister the buttons from touch dispatch; outside game mode the last two are kept.
     */
    public static void unregisterButtons() {
        // Only in mode 1 are all buttons unregistered; otherwise the last two stay registered with
        // the dispatcher.
        if (mode == 1) {
            // In game mode, unregister all buttons
            for (int i = 0; i < screen.buttons.length; i++) {
                TouchDispatcher.unregister(screen.buttons[i]);
            }
        } else {
            // In other modes, keep the last two buttons registered
            for (int i = 0; i < screen.buttons.length - 2; i++) {
                TouchDispatcher.unregister(screen.buttons[i]);
            }
        }
    }
    
    /**
     * Draw the button images and labels to the screen.
     * 
     * @param g The graphics context to draw with
     */
    public static void render(Graphics g) {
        // Update the current layout and image based on whether screen is wide enough
        if (screen.wideLayout) {
            layout = wideLayout;
            currentImage = wideImage;
        } else {
            layout = narrowLayout;
            currentImage = narrowImage;
        }
        
        // Draw the rectangle given by layout row 11
        GameCore.renderer.drawRectOrAlpha(g, layout[11][0], layout[11][1], layout[11][2], layout[11][3], 0, true);
        
        // Draw button background unless locked
        if (mode == 1&& !GameCore.keyLocked && GameCore.overlayMode != 9) {
            GameCore.renderer.drawImage(g, currentImage, 
            		(GameCore.renderer.width - currentImage.getWidth()) / 2, 
                    GameCore.renderer.height - currentImage.getHeight(), 0, 0, 
                    currentImage.getWidth(), currentImage.getHeight(), 0, 
                    1);
        }
        
        // Draw button labels
        drawLabels(g);
    }
    
    /**
     * Draw button labels on top of the button images.
     * 
     * @param g The graphics context to draw with
     */
    public static void drawLabels(Graphics g) {
        // Draw yes label
        if (leftLabel.equalsIgnoreCase("Yes")) {
        	// Centers the label region inside the layout cell: for Yes in a cell 80 wide, the x
        	// offset is (80 - 39) / 2 = 20.
        	GameCore.renderer.drawImage(g, labelImage, 
        			layout[5][4] + ((layout[5][2] - labelLayout[7][2]) / 2), 
        		    layout[5][5] + ((layout[5][3] - labelLayout[7][3]) / 2), 
        		    labelLayout[7][0], labelLayout[7][1], 
        		    labelLayout[7][2], labelLayout[7][3], 
        		    0, 1);
        }

        // Draw select button
        if (leftLabel.equalsIgnoreCase("Select")) {
            GameCore.renderer.drawImage(g, labelImage, 
            		layout[5][4] + ((layout[5][2] - labelLayout[0][2]) / 2), 
                    layout[5][5] + ((layout[5][3] - labelLayout[0][3]) / 2), 
                    labelLayout[0][0], labelLayout[0][1], 
                    labelLayout[0][2], labelLayout[0][3], 
                    0, 1);
        }
        
        // Draw next button
        if (leftLabel.equalsIgnoreCase("Next")) {
            GameCore.renderer.drawImage(g, labelImage, 
            		layout[5][4] + ((layout[5][2] - labelLayout[2][2]) / 2), 
                    layout[5][5] + ((layout[5][3] - labelLayout[2][3]) / 2), 
                    labelLayout[2][0], labelLayout[2][1], 
                    labelLayout[2][2], labelLayout[2][3], 
                    0, 1);
        }
        
        // Draw pause button in game
        if (leftLabel.equalsIgnoreCase("Pause")) {
			GameCore.renderer.drawImage(g, GameScreen.pauseImage, 10 , GameCore.screenHeight - GameScreen.pauseImage.height, 0, 0, GameScreen.pauseImage.width, GameScreen.pauseImage.height, 0, 1);
        }
        
        // Draw camera button
        if (rightLabel == "Camera") {
            GameCore.renderer.drawImage(g, GameScreen.arrowImageAlt, GameCore.screenWidth - 35, GameCore.screenHeight - GameScreen.arrowImageAlt.height, 0, 0, GameScreen.arrowImageAlt.width, GameScreen.arrowImageAlt.height, 0, 1);
        }
        
        // Labels for the right key are centered in layout row 6; labels for the left key use row
        // 5.
        if (rightLabel.equalsIgnoreCase("No")) {
        	GameCore.renderer.drawImage(g, labelImage, 
        			layout[6][4] + ((layout[6][2] - labelLayout[6][2]) / 2), 
        		    layout[6][5] + ((layout[6][3] - labelLayout[6][3]) / 2), 
        		    labelLayout[6][0], labelLayout[6][1], 
        		    labelLayout[6][2], labelLayout[6][3], 
        		    0, 1);
        }
        if (rightLabel.equalsIgnoreCase("Menu")) {
        	GameCore.renderer.drawImage(g, labelImage, 
        			layout[6][4] + ((layout[6][2] - labelLayout[1][2]) / 2), 
        		    layout[6][5] + ((layout[6][3] - labelLayout[1][3]) / 2), 
        		    labelLayout[1][0], labelLayout[1][1], 
        		    labelLayout[1][2], labelLayout[1][3], 
        		    0, 1);
        }
        if (rightLabel.equalsIgnoreCase("Skip")) {
        	GameCore.renderer.drawImage(g, labelImage, 
        			layout[6][4] + ((layout[6][2] - labelLayout[3][2]) / 2), 
        		    layout[6][5] + ((layout[6][3] - labelLayout[3][3]) / 2), 
        		    labelLayout[3][0], labelLayout[3][1], 
        		    labelLayout[3][2], labelLayout[3][3], 
        		    0, 1);
        }
        if (rightLabel.equalsIgnoreCase("Back")) {
        	GameCore.renderer.drawImage(g, labelImage, 
        			layout[6][4] + ((layout[6][2] - labelLayout[5][2]) / 2), 
        		    layout[6][5] + ((layout[6][3] - labelLayout[5][3]) / 2), 
        		    labelLayout[5][0], labelLayout[5][1], 
        		    labelLayout[5][2], labelLayout[5][3], 
        		    0, 1);
        }
        // Reset both labels
        leftLabel = "";
        // Both labels are cleared after each draw, so callers must set them again every frame for
        // them to stay visible.
        rightLabel = "";
        
    }
    
    /**
     * Load all required images for button styling.
     */
    public void loadImages() {
        // Create current image holder if missing
        if (currentImage == null) {
            currentImage = new BitmapHolder();
        }
        // Load dim image if not already loaded
        if (narrowImage == null) {
            narrowImage = new BitmapHolder();
            narrowImage.load(1031, null);
        }
        if (narrowLayout == null) {
        	narrowLayout = parseLayout(1033, 6);
        }
        // Load label image if not already loaded
        if (labelImage == null) {
            labelImage = new BitmapHolder();
            labelImage.load(1024, null);
        }
        // Load pause image if not already loaded
        if (GameScreen.pauseImage == null) {
			GameScreen.pauseImage = new BitmapHolder();
			GameScreen.pauseImage.load(43008, null);
		}

        if (wideLayout == null) {
        	wideLayout = parseLayout(1032, 6);
        }
        // Load normal image if not already loaded
        if (wideImage == null) {
            wideImage = new BitmapHolder();
            wideImage.load(1031, null);
        }
        
    }
    
    /**
     * Set the bounds for this widget.
     * 
     * @param x Left edge of the widget
     * @param y Top edge of the widget
     * @param width Width of the widget
     * @param height Height of the widget
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Setting bounds also registers the widget for touch and turns input on, so any call to
        // setBounds makes the widget touchable again.
        TouchDispatcher.register(this);  // Register with input system
        InputQueue.setEnabled(true);
        TouchDispatcher.not(true);
        InputQueue.invert(true);
    }
    
   

    
    /**
     * Reads comma-separated integers from the resource resourceId into rows of n columns, making two
     * passes over the same bytes.
     */
    public int[][] parseLayout(int  resourceId, int n) {
  	  StringBuffer tempStr =  new StringBuffer();
  	char readChar;  // Character read from file
  	int row, col;
  	
  	byte[] data = ResourceStore.getBytes(resourceId);  // Get resource data as bytes
      ByteArrayInputStream buffer = new ByteArrayInputStream(data);  // Create byte stream
			readChar = (char) buffer.read();  // Read first character
			int commaCount = 0;
			
			// The resource must contain a '$' end marker, so this first pass counts commas only to
			// size the array before any value is parsed.
			while (readChar != '$') {
			  if (readChar == ',') {
			    commaCount++;
			  }
			  readChar = (char) buffer.read();
			}
	// Each row holds n values and every value, including the last before '$', must end with a
	// comma; a count not divisible by n drops the trailing partial row. With 12 commas and n = 6
	// the result is 2 rows of 6.
	int[][] ctrlLayout = new int[commaCount/n][n];
    col = 0;
    row = 0;
    
    // The bytes are fetched and streamed again because the first pass consumed the stream;
    // ByteArrayInputStream cannot rewind without mark and reset.
    data = ResourceStore.getBytes(resourceId);  // Get resource data as bytes
    buffer = new ByteArrayInputStream(data);  // Create byte stream
	readChar = (char) buffer.read();  // Read first character
  
  while (readChar != '$') {  // Loop until end marker
    if (readChar == ',') {  // Handle comma (value separator)
		// Text after the last comma and before '$' is never stored, which is why the format ends
		// each value with a comma.
		ctrlLayout[row][col] = GameCanvas.parseInt(tempStr.toString().trim(), 0);  // Parse as int
		tempStr.delete(0, tempStr.length());  // Clear string buffer
      col++;  // Move to next column
      
      // Column wraps after n values, so row-major order in the file maps directly onto
      // ctrlLayout[row][col].
      if (col == n) {  // If reached column limit
        row++;  // Move to next row
        col = 0;  // Reset column
      }
    } else {
      tempStr.append(readChar);  // Add character to current value
    }
    
    readChar = (char) buffer.read();  // Read next character
  }
  
  
  return ctrlLayout;
  }
}
