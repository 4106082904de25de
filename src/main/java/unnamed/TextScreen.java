/*
 * Shows a full-screen page of text chosen by levelIndex, with a title animation or banner image
 * above it and soft keys below. enter loads the current language's lines and builds a new text
 * view, style and view state over the whole screen. It then narrows the viewport and picks a line,
 * image and scroll mode for each level before calling showText. render paints the background and
 * title or banner, advances titleFrame, draws the help header, then the text and soft keys.
 * onKeyDown scrolls the text, or leaves help mode by re-entering, or releases the screen.
 * textView, textSettings, textStyle and helpMode are static, so they outlive any one instance.
 */
package unnamed;

public class TextScreen extends BaseScene {

	
	/**
	 * These are the values for scrollMode. In MODE_SCROLL render wraps titleFrame back, and in
	 * MODE_NORMAL it stops at the last frame.
	 */
	public static byte MODE_NORMAL = 0;
	public static byte MODE_SCROLL = 1;
	byte scrollMode;
	/**
	 * The text area in screen pixels; enter replaces it with the aligned copy and release nulls
	 * it.
	 */
	Bounds viewport;
	/**
	 * Reset to 0 by each enter and advanced at most once per render.
	 */
	int titleFrame = 0;
    public static ScrollingTextView textView;
    public static ViewState textSettings;
    public static ScrollViewStyle textStyle;
    AnimationSet titleAnimation; 
    /**
     * Index 0 is drawn as the help header; indexes 1 to 6 are the page bodies picked through
     * lineIndex.
     */
    String[] lines;
    BitmapHolder bannerImage, overlayImage;
	byte lineIndex = 0;
	/**
	 * Only a levelIndex 0 entry sets these. Other levels read titleY and titleHeight from an
	 * earlier entry, or 0 if there was none.
	 */
	int titleFrameCount, titleWidth, titleHeight, titleX, titleY;
    GameCore game;
	/**
	 * When true, enter loads the title animation and header images, and render draws the header
	 * instead of the title.
	 */
	public static boolean helpMode;
	/**
	 * Fills lines from the string resource chosen by language; any other language leaves lines
	 * unchanged.
	 */
	public void loadLines(int language)
	{
		// Each case sizes the array with countLines before loadStrings fills it, so both calls
		// must use the same resource id.
		switch(language)
		{
		    case 0:
	            lines = new String[game.countLines(16391)]; 
	            game.loadStrings(16391, lines);
	            break;
	            case 1:
	                lines = new String[game.countLines(36864)]; 
	                game.loadStrings(36864, lines);
	            break;
	            case 2:
	            lines = new String[game.countLines(38913)]; 
	            game.loadStrings(38913, lines);
	            break;
			case 3:
	            lines = new String[game.countLines(35840)]; 
	            game.loadStrings(35840, lines);
	            break;
			case 4:
	            lines = new String[game.countLines(38912)]; 
	            game.loadStrings(38912, lines);
	            break;
			case 5:
	            lines = new String[game.countLines(37888)]; 
	            game.loadStrings(37888, lines);
	            break;
			default:
				break;
		}
	}


	/**
	 * Only stores game; all views and images are built later by enter.
	 */
	public TextScreen(GameCore game)
	{
		this.game = game;
	} 


    /**
     * Setup the text view when transitioning in.
     * Calculate text line count, configure scroll mode.
     */
    public void enter()
    {
    	// The lines resource is chosen by languageIndex, while the layout is chosen by levelIndex.
    	loadLines(GameCore.languageIndex);		
    	
    	titleFrame = 0;
    	
    	// Starts as the whole screen so the text view is built over all of it; the level cases
    	// then narrow it.
    	viewport = new Bounds();        
        viewport.x = 0;
        viewport.y = 0;
        viewport.width = GameCore.screenWidth;
        viewport.height = GameCore.screenHeight;
        
    	// Rebuilt on every enter, so re-entering after help mode starts from a fresh view and
    	// style.
    	textView = new ScrollingTextView(viewport);
        textStyle = new ScrollViewStyle(textView);
        textSettings = new ViewState(textView.renderer);
    	GameCore.setClipRect(textView.renderer, viewport);
    	
    	// Any other levelIndex keeps the full-screen viewport, shows no text and leaves scrollMode
    	// as it was.
    	switch(GameCore.levelIndex) {
	    	
			case 0:
				// titleAnimation is created only in help mode, but it is read in every levelIndex 0 entry,
				// so outside help mode it must still exist from an earlier entry.
				if(helpMode) {
					titleAnimation = new AnimationSet(game);
					titleAnimation.readAnimations(16384, 0);
					titleAnimation.loadSprites(ChannelTables.SPRITE_SHEET_IDS[0]);
				}
				titleWidth = titleAnimation.getAnimWidth(0);
		    	titleHeight = titleAnimation.getAnimHeight(0);
		    	// Centers the title; with screenWidth 240 and titleWidth 100, titleX is 70.
		    	titleX = (GameCore.screenWidth - titleWidth) >> 1;
		    	titleY = 20;
		    	titleFrameCount = titleAnimation.anims[0].frameCount;
		    	
		    	viewport.x = 5;
		        // Places the text below the title. With titleY 20, titleHeight 40 and
		        // textRowHeight 16, the top is 76, and one more row is kept free at the bottom.
		        viewport.y = titleY + titleHeight + GameCore.textRowHeight;
		        viewport.width = GameCore.screenWidth - 10;
		        viewport.height = GameCore.screenHeight - viewport.y - GameCore.textRowHeight;
		        lineIndex = 2;
		        // Loaded once and kept across entries until release, or until leaving help mode
		        // destroys it.
		        if (overlayImage == null)
		        {
		        	overlayImage = new BitmapHolder();
		        	overlayImage.load(2054, null);
		        }
		        if(helpMode) {
		        	if(GameCore.titleImage == null)
			        {
		        		GameCore.titleImage = new BitmapHolder();
		        		GameCore.titleImage.load(2052, null);
			        }
					if (overlayImage == null)
					{
						overlayImage = new BitmapHolder();
						overlayImage.load(2054, null);
					}
			        viewport.x = 5;
			        viewport.y = GameCore.iconSize + GameCore.textRowHeight;
			        viewport.width = GameCore.screenWidth - 10;
			        viewport.height = GameCore.screenHeight - viewport.y - GameCore.textRowHeight;
			        lineIndex = 1;
		        }
		        
		        
				// This must come before showText, which reads viewport.height for the scroll step.
				// The clip is set again so the renderer uses the narrowed area.
				viewport = GameCore.createAlignedRect(viewport.x, viewport.y, viewport.width, viewport.height, 1);
		    	GameCore.setClipRect(textView.renderer, viewport);
		    	
		    	GameCore.setFontIndex(textView.renderer, 1);
				showText(lines[lineIndex], false, 160);
		        scrollMode = MODE_NORMAL;
				break;
			

			// bannerImage is loaded only when null, and release never clears it. So a banner
			// loaded for one of levels 3, 6, 8 or 9 stays in place when this instance later enters
			// another of them.
			case 3:
				viewport.x = 5;
				// Without an earlier levelIndex 0 entry, this gives 0 + 0 + textRowHeight.
				viewport.y = titleY + titleHeight + GameCore.textRowHeight;
				if(bannerImage == null)
				{
					bannerImage = new BitmapHolder();
					bannerImage.load(16386, null);
				}
				viewport.width = GameCore.screenWidth - 10;
				viewport.height = GameCore.screenHeight - viewport.y - GameCore.textRowHeight;
				lineIndex = 3;	
				viewport = GameCore.createAlignedRect(viewport.x, viewport.y, viewport.width, viewport.height, 1);
		    	GameCore.setClipRect(textView.renderer, viewport);
		    	
		    	GameCore.setFontIndex(textView.renderer, 1);
				showText(lines[lineIndex], false, 160);
				scrollMode = MODE_SCROLL;
				break;
			

			case 6:
				viewport.x = 5;
				viewport.y = titleY + titleHeight + GameCore.textRowHeight;
				if(bannerImage == null)
				{
					bannerImage = new BitmapHolder();
					bannerImage.load(16387, null);
				}
				viewport.width = GameCore.screenWidth - 10;
				viewport.height = GameCore.screenHeight - viewport.y - GameCore.textRowHeight;
				lineIndex = 4;	
				viewport = GameCore.createAlignedRect(viewport.x, viewport.y, viewport.width, viewport.height, 1);
		    	GameCore.setClipRect(textView.renderer, viewport);
		    	
		    	GameCore.setFontIndex(textView.renderer, 1);
				showText(lines[lineIndex], false, 160);
				scrollMode = MODE_NORMAL;
				
				break;
				
			case 8:
				viewport.x = 5;
				viewport.y = titleY + titleHeight + GameCore.textRowHeight;
				if(bannerImage == null)
				{
					bannerImage = new BitmapHolder();
					bannerImage.load(16388, null);
				}
				viewport.width = GameCore.screenWidth - 10;
				viewport.height = GameCore.screenHeight - viewport.y - GameCore.textRowHeight;
				lineIndex = 5;	
				viewport = GameCore.createAlignedRect(viewport.x, viewport.y, viewport.width, viewport.height, 1);
		    	GameCore.setClipRect(textView.renderer, viewport);
		    	
		    	GameCore.setFontIndex(textView.renderer, 1);
				showText(lines[lineIndex], false, 160);
				scrollMode = MODE_SCROLL;
				
				break;
				
			// Uses a fixed top of 130 instead of placing the text below the title.
			case 9:
				viewport.x = 5;
				viewport.y = 130;
				if(bannerImage == null)
				{
					bannerImage = new BitmapHolder();
					bannerImage.load(16389, null);
				}
				viewport.width = GameCore.screenWidth - 10;
				viewport.height = GameCore.screenHeight - viewport.y - GameCore.textRowHeight;
				lineIndex = 6;	
				viewport = GameCore.createAlignedRect(viewport.x, viewport.y, viewport.width, viewport.height, 1);
		    	GameCore.setClipRect(textView.renderer, viewport);
		    	
		    	GameCore.setFontIndex(textView.renderer, 1);
				showText(lines[lineIndex], false, 160);
				scrollMode = MODE_SCROLL;
				
				break;

			default:
				break;
    	}
    	
    	// Runs after every load of this entry has finished.
    	ResourceStore.clearCache();
    }

   
    

    void showText(String text, boolean withArrows, int textFlags) {
        // Fills textSettings from the renderer first, so the fields not set below keep their
        // current values.
        textView.renderer.copySettings(textSettings);
		// Applies the text settings to the renderer before the text style is copied from
		// the view.
		textSettings.fontIndex = 1;
		textSettings.textColor = -1;
		textSettings.backColor = 0xFF000000;
        textView.renderer.setSettings(textSettings);
        // textStyle starts from the view's current style before the overrides below.
        textView.copyStyleTo(textStyle);
		textStyle.textFlags = textFlags;
        if (withArrows)
        {
            textStyle.leftArrow = -77;
            textStyle.rightArrow = -76;
            textStyle.upArrow = -79;
            textStyle.downArrow = -78;
            textStyle.horizontalBar = false;
            textStyle.verticalBar = false;
            textStyle.arrowLayout = 6;
            textStyle.activeArrowColor = 0;
            textStyle.inactiveArrowColor = 0;
            textStyle.scrollStepY = viewport.height;
        }
        else
        {
            // Without arrows, arrowLayout -1 is used in place of the arrow setup.
            textStyle.arrowLayout = -1;
            textStyle.activeArrowColor = 0;
            textStyle.inactiveArrowColor = 0;
        }
        // Both bars and the scroll step are set the same way whichever branch ran.
        textStyle.horizontalBar = false;
        textStyle.verticalBar = false;
        textStyle.scrollStepY = viewport.height;
        textView.setStyle(textStyle);
        textView.setString(text);
        // setString and open both receive the same text, in that order, before the overflow test.
        textView.open(text.getBytes(), null);
        // When the text does not overflow the view, different textFlags are set before the style is
        // applied again.
        if (!textView.canScroll(2))
        {
			// textFlags 162 replaces the caller's value only when canScroll(2) is false, and the
			// style is applied again so the change takes effect.
			textStyle.textFlags = 162;				
        }
         textStyle.scrollStepY = viewport.height;
		textView.setStyle(textStyle);
    }

    /**
     * Render the text view to the screen.
     * @param g Graphics to render to
     */
    public void render(Graphics g) {
        GameCore.renderer.fill(g, 0xFF000000);	
    		
		switch(GameCore.levelIndex) {
			case 0:
				// Drawing here needs titleAnimation to exist, even when helpMode was false during
				// enter.
				if(!helpMode)
					titleAnimation.drawFrame(g, false, 0, titleFrame, titleX, titleY, 1);
				break;
			
			case 3:
			case 6:
			case 8:
			case 9:
				if(!helpMode)
					GameCore.renderer.drawImage(g, bannerImage, 0, 20, 0, 0, bannerImage.getWidth(), bannerImage.getHeight(), 0, 1);	
				break;

			default:
				break;
		}
		// In scroll mode the title frame wraps back when it reaches the end; levelIndex 8 and 9
		// wrap to 3 and 5 frames from the end instead of 0.
		if (scrollMode == MODE_SCROLL)
		{
			// With titleFrameCount 10, frames run 0 to 9. After that, level 8 repeats 7 to 9,
			// level 9 repeats 5 to 9 and other levels restart at 0. In normal mode the frame stays
			// at 9.
			if (titleFrame < titleFrameCount - 1)
			{
				titleFrame ++;
			}
			else
			{
				if (GameCore.levelIndex == 8)
				{
					titleFrame = titleFrameCount - 3;
				}
				else if (GameCore.levelIndex == 9)
				{
					titleFrame = titleFrameCount - 5;
				}
				else titleFrame = 0;
			}
		}
		else if (titleFrame < titleFrameCount - 1)
		{
			titleFrame ++;
		}		
        
		// The header image is centered at the top and lines[0] is drawn over it with font 0. Font
		// 1 is then restored for the text view.
		if(helpMode)
		{
	    	GameCore.setFontIndex(GameCore.painter, 0);
			GameCore.renderer.drawImage(g, GameCore.titleImage, (GameCore.screenWidth - GameCore.titleImage.width)>>1, 0, 0, 0, GameCore.titleImage.width, GameCore.titleImage.height, 0, 1);	
			GameCore.painter.drawString(g, 0 , (GameCore.titleImage.height - GameCore.iconSize) >> 1 , lines[0], 0,  32);
	    	GameCore.setFontIndex(GameCore.painter, 1);
		}
		
        textView.draw(g);

        // The second soft key is drawn only while canScroll(2) holds, the same test the keys use.
        GameCore.drawSoftKeys(5, -1, g);
        if (textView.canScroll(2))
        {
        	GameCore.drawSoftKeys(-1, 4, g);
        }
    }

	/**
	 * Handle key events.
	 */
	@Override
	public void onKeyDown(int key)
	{

		// Keys 21 and 27 scroll by 2 while the text can scroll, and leave the page once it cannot.
		switch (key)
		{
		    case 21:
		    case 27:
				if (textView.canScroll(2))
				{
					textView.scrollBy(2);
				}
				else {
					// helpMode is cleared before enter, so enter builds the normal layout, and the
					// overlay is destroyed first.
					if(helpMode) {
						helpMode = false;
						textView.scrollBy(0);
				        if (overlayImage != null)
				        {
				            overlayImage.destroy();
				            overlayImage = null;
				            ResourceStore.clearCache();
				        }
				        enter();
					}
					else if(GameCore.levelIndex == 9) {
						this.release();
						GameScreen.paused = false;
						
						changeScene(2, true);
					}
					else {
						// Other levels reset pageIndex and state to 0, make the game visible,
						// release this screen, reload the logo if needed and clear overlayMode.
						GameCore.pageIndex = 0;
						GameCore.state = 0;
						game.visible = true;
						this.release();
						if (GameCore.showLogo) {
							game.logoImage = new BitmapHolder();
							game.logoImage.load(5121, null);
						}
						GameCore.overlayMode = 0;
					}
				}
				break;
		    // Key 29 acts only while the text can scroll, and then runs the same exit steps that
		    // keys 21 and 27 run when it cannot.
		    case 29:
				if (textView.canScroll(2))
				{
					if(helpMode) {
						helpMode = false;
						textView.scrollBy(0);
				        if (overlayImage != null)
				        {
				            overlayImage.destroy();
				            overlayImage = null;
				            ResourceStore.clearCache();
				        }
				        enter();
					}
					else if(GameCore.levelIndex == 9) {
						this.release();
						GameScreen.paused = false;
						
						changeScene(2, true);
						
					}
					else {
						GameCore.pageIndex = 0;
						GameCore.state = 0;
						game.visible = true;
						this.release();
						if (GameCore.showLogo) {
							game.logoImage = new BitmapHolder();
							game.logoImage.load(5121, null);
						}
						GameCore.overlayMode = 0;
					}
				}
				break;
		    default:
				break;
		}

	}
    
   
   
    
    /**
     * Release all resources used by this view.
     */
    public void release() {
        // bannerImage, textStyle and textSettings are left as they are; only the overlay, lines,
        // viewport, text view and animation data are released.
        if (overlayImage != null)
        {
            overlayImage.destroy();
            overlayImage = null;
        }
        lines = null;
        
        
        viewport = null;
		
        // textView is static, so this also clears the view for any other reference through the
        // class.
        if (textView != null) {
            textView.destroy();
            textView = null;
        }
        // titleAnimation is not set to null here, so a later enter in levelIndex 0 outside help mode reuses
        // the unloaded instance.
        if(titleAnimation != null)
        {
        	// Unloads the animation and releases its sprites.
        	titleAnimation.unload();
        	titleAnimation.releaseSprites();
        }
        
        
       
    }

}
