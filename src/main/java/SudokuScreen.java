import javax.microedition.lcdui.Graphics;

public final class SudokuScreen {

    
    public static byte levelGroup;
    private static int selectedCell = 0; 
    private int cooldown; 
    private int state = -1;
    private int keyState;
    private int scrollX;
    private int digitMask;
    private int progress; 
    Sprite[] spriteSets = new Sprite[3]; 
    private static Sprite tempSprite;
    private static int phase;
    private int nextPhase; 
    private int nextMode; 
    private static boolean hasValue; 
    // Made by Assets when the map loads (loadPart 41).
    MenuView levelMenu;
    Sprite background, cursor, openMark, lockMark, padlock, bonusMark, fadeFront, fadeBack, lockIcon;
    byte[] levelOpen = new byte[30], worldOpen = new byte[3];
    int[] worldPos;

    
    public static int currentIndex; 
    public static boolean[] revealed = new boolean[3]; 
    public static boolean hintUsed; 
    public static int chosenNumber = 0; 
    public static boolean dirty; 

    

    public final void onKey(int keyCode, int action) {
        levelMenu.handleKey(keyCode, action);
        switch (action) {
        case 0:
        case 1:
            int bit = 0;
            switch (GameScreen.mapGameAction(keyCode)) {
                case 52:
                    bit = 1;
                    break;
                case 54:
                    bit = 2;
                    break;
                case 50:
                    bit = 4;
                    break;
                case 56:
                    bit = 8;
                    break;
                case 53:
                    bit = 16;
                    break;
            }
            switch (action) {
                case 0:
                    this.keyState |= bit;
                    if (keyCode >= 48 && keyCode <= 57) {
                        this.digitMask |= 1 << keyCode - 48;
                    }
                    // debug keys: '0' unlocks everything, '1' stops here
                    if (Assets.debugMode) {
                    	if (keyCode == 48) {
                    		hintUsed = true;
	                        for (int i = 0; i < 30; i++) levelOpen[i] = 1;
	                        for (int j = 0; j < 3; j++) worldOpen[j] = 1;
                    	}
                    	else if (keyCode == 49) {
                    		return;
                    	}
                    }
                    
                    break;
                default:
                    this.keyState &= ~bit;
                    if (keyCode >= 48 && keyCode <= 57) {
                        this.digitMask &= ~(1 << keyCode - 48);
                    }
                    break;
            }
            break;
        case 3:
            this.state = keyCode;
            break;
    }
        
    }

    public final int update(final int dt) {
        if (this.nextPhase != phase) {
            phase =this.nextPhase;
        }
        if (phase ==  -1) {
            return 0;
        }

        if (this.state == 5) {
            this.clearKeys();
            GameScreen.clearSoftKeys();
            return 6;
        }

        if (this.state != 0 && (this.keyState & 16) == 0) {
            if ((this.keyState & 2) != 0) {
                if (phase == 0 && levelGroup < 2) {
                    this.nextMode = 2;
                    this.nextPhase = 5;
                }
            } else if ((this.keyState & 1) != 0) {
                if (phase == 0 && levelGroup - 1 >= 0) {
                    this.nextMode = 1;
                    this.nextPhase = 5;
                }
            } else if ((this.keyState & 4) != 0) {
                if (phase == 0) {
                    this.nextMode = 4;
                    this.nextPhase = 5;
                }
            } else if ((this.keyState & 8) != 0) {
                if (phase == 0) {
                    this.nextMode = 8;
                    this.nextPhase = 5;
                }
            } else if (phase == 3) {
                this.nextPhase = 0;
            } else if (phase == 5) 
            {
                if (this.cooldown <= 0) {
                    if (this.nextMode == 2) {
                        if (this.slide(dt, levelGroup, levelGroup + 1)) {
                        	++levelGroup;
                            if (levelGroup >2) {
                            	levelGroup = 0;
                                currentIndex = 0;
                                this.buildMenu(currentIndex);
                                this.resetTimer();
                            } else {
                            	currentIndex = levelGroup;
                                this.buildMenu(currentIndex);
                                this.resetTimer();
                            }
                        }
                    } else if (this.nextMode == 1) {
                        if (this.slide(dt, levelGroup, levelGroup-1)) {
                        	--levelGroup;
                        	currentIndex = levelGroup;
                        	this.buildMenu(currentIndex);
                            this.resetTimer();
                        }
                    } else if (this.nextMode == 8) {
                        if (this.accumulate(dt)) {
                            if ((selectedCell = levelMenu.getFocusIndex()) > 9) {
                                selectedCell = 0;
                            }
                            this.resetTimer();
                        }
                    } else if (this.nextMode == 4) {
                        if (this.accumulate(dt)) {
                            selectedCell = levelMenu.getFocusIndex();
                            this.resetTimer();
                        }
                    }
                } else {
                    this.cooldown = Math.max(this.cooldown - dt, 0);
                }
            }
        }
        else if (phase == 0 && hasValue) 
        {
            switch (levelGroup)
            {
	            case 0:
	            	chosenNumber = levelMenu.getFocusIndex();
	            	break;
	            case 1:
	            	chosenNumber = levelMenu.getFocusIndex() +10;
	            	break;
	            case 2:
	            	chosenNumber = levelMenu.getFocusIndex() +20;
	            	break;
	            case 3:
	            	chosenNumber = levelMenu.getFocusIndex() +30;
	            	break;
	            case 4:
	            	chosenNumber = levelMenu.getFocusIndex() +40;
	            	break;
            }
            this.clearKeys();
            GameScreen.clearSoftKeys();
            return 5;
        }
        
        if (this.spriteSets[SudokuScreen.levelGroup] != null) {
            this.spriteSets[SudokuScreen.levelGroup].advance(dt);
        }
        background.advance(dt);
        levelMenu.tick(dt);
        cursor.advance(dt);
        openMark.advance(dt);
        lockMark.advance(dt);
        padlock.advance(dt);
        bonusMark.advance(dt);
        fadeFront.advance(dt);
        fadeBack.advance(dt);
        
        if (phase == 0) {
            GameScreen.clearSoftKeys();
            if (Assets.debugMode) GameScreen.setSoftKey(0, 0);
            if (phase == 0) {
                selectedCell = levelMenu.getFocusIndex();	
                if (!isLocked(levelGroup,selectedCell)) { GameScreen.setSoftKey(0, 0); }
                switch (levelGroup) {
	        		case 0:
	        			if (levelOpen[selectedCell] != 0) hasValue = true;
	        			else hasValue = false;
                    	break;
	        		case 1:
	        			if (levelOpen[selectedCell+10] != 0) hasValue = true;
	        			else hasValue = false;
                    	break;
	        		case 2:
	        			if (levelOpen[selectedCell+20] != 0) hasValue = true;
	        			else hasValue = false;
                    	break;
	        		case 3:
	        			if (levelOpen[selectedCell+30] != 0) hasValue = true;
	        			else hasValue = false;
                    	break;
	        		case 4:
	        			if (levelOpen[selectedCell+40] != 0) hasValue = true;
	        			else hasValue = false;
                    	break;
                }
            	GameScreen.setSoftKey('\u0005', 0);
            	
            }
        }
        return 0;
    }

    private boolean accumulate(final int dt) {
        progress += dt;
        if (progress >= 200) {
            progress = 200;
        }
        if (progress == 200) {
            progress = 0;
            return true;
        }
        return false;
    }

    private void resetTimer() {
        cooldown = 100;
        nextPhase = 0;
    }

    private boolean slide(final int dt, final int from, final int to) {
        progress += dt;
        if (progress >= 200) {
            progress = 200;
        }
        final int distance = worldPos[to << 1] - worldPos[from << 1];
        final int offset = progress * distance / 200;
        scrollX = worldPos[from << 1] - (GameScreen.getCanvasWidth() >> 1) + offset;
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX + GameScreen.getCanvasWidth() > spriteSets[levelGroup].getDelay()) {
            scrollX = spriteSets[levelGroup].getDelay() - GameScreen.getCanvasWidth();
        }
        if (progress == 200) {
            progress = 0;
            return true;
        }
        return false;
    }

    private void clearKeys() {
        state = -1;
        keyState = 0;
    }

    public final void paint(final Graphics graphics) {
        if (phase == -1) {
            return;
        }
        final int canvasWidth = GameScreen.getCanvasWidth();
        final int canvasHeight = GameScreen.getCanvasHeight();
        if (this.spriteSets[0].getRepeat()>> 1 < GameScreen.getCanvasHeight()) {
            MenuView.fillGradient(graphics, 0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight(), 5898209, 10485745, 4);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
        final int centerX = canvasWidth >> 1;
        final int centerY = canvasHeight >> 1;
        background.paintAt(centerX, centerY);
        
        this.spriteSets[levelGroup].paintAt(centerX, centerY);
        
        fadeFront.setLoop(0, -1, false);
        
        if (Assets.debugMode && hintUsed) {
            for (int i = 0; i < 10; i++) {
            	openMark.paintAt(this.spriteSets[levelGroup].getFrameRect(i).x+centerX, this.spriteSets[levelGroup].getFrameRect(i).y+centerY);
            }
            	if (revealed[currentIndex]) bonusMark.paintAt(this.spriteSets[levelGroup].getFrameRect(10).x+centerX, this.spriteSets[levelGroup].getFrameRect(10).y+centerY);
        }
        else
        {
        	
        	if (revealed[currentIndex] || (worldOpen[currentIndex] != 0 && !isLocked(currentIndex,selectedCell))) 
        	{
        		cursor.paintAt(this.spriteSets[levelGroup].getFrameRect(selectedCell).x+centerX, this.spriteSets[levelGroup].getFrameRect(selectedCell).y+centerY);
        	}
        	
            for (int i = 0; i < 10; i++) 
            {
	            	if (isLocked(currentIndex,i))
	            	{
	            		lockMark.paintAt(this.spriteSets[levelGroup].getFrameRect(i).x+centerX, this.spriteSets[levelGroup].getFrameRect(i).y+centerY);
	            		padlock.paintAt(this.spriteSets[levelGroup].getFrameRect(i).x+centerX+lockMark.getDelay(), this.spriteSets[levelGroup].getFrameRect(i).y+centerY);
	            	}
	            	else openMark.paintAt(this.spriteSets[levelGroup].getFrameRect(i).x+centerX, this.spriteSets[levelGroup].getFrameRect(i).y+centerY);
            }
            bonusMark.paintAt(this.spriteSets[levelGroup].getFrameRect(10).x+centerX, this.spriteSets[levelGroup].getFrameRect(10).y+centerY);
        }

        final int middleY = GameScreen.getCanvasHeight() >> 1;
        levelMenu.paintAt(graphics, 0, middleY + 20);
        if (phase == 5 && this.nextMode != 8 && this.nextMode != 4) {
            graphics.setColor(5226992);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            fadeBack.paintAt(centerX, centerY);
            fadeFront.paintAt(canvasWidth >> 1, canvasHeight >> 1);
        }
        
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(2536446);
        final int cy = Assets.mediumFont.getHeight();
        MenuView.fillGradient(graphics, 0, 0, canvasWidth, 1 * (cy + 2) + 4, 7787263, 102621, 3);
        graphics.setColor(153735);
        graphics.fillRect(0, 0, canvasWidth, 1);
        graphics.fillRect(0, 2 + 1 * (cy + 2) + 2, canvasWidth, 1);
        graphics.setColor(2547198);
        graphics.fillRect(0, 1, canvasWidth, 1);
        graphics.fillRect(0, 2 + 1 * (cy + 2) + 2 - 1, canvasWidth, 1);
	        Assets.titleImage.draw(graphics, -8, 0);
        Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(54) + " " + (currentIndex + 1), canvasWidth >> 1, 0, 17);
    }
    
    void buildMenu(final int world) {
    	levelMenu.init(0, 10, 0);
        SudokuScreen.dirty = true;
        final int length = 10;
    	for (int i = 0; i < length; ++i) 
        {
    		SudokuScreen.tempSprite = Assets.tabImages[GameScreen2.levelRatings[currentIndex][i]];
	        if (isLocked(world,i)) {
	        	levelMenu.setItemState(i, 0);
	        	levelMenu.setItemSprite(i, 0, GameScreen.readStringResource(55) + " " + (i + 1), lockIcon, 5);
	        }
	        else {
	        	levelMenu.setItemSprite(i, 0, GameScreen.readStringResource(55) + " " + (i + 1), SudokuScreen.tempSprite, 5);
	        }
        }
    	
        int focus;
        if (GameScreen2.highestLevel > 29) focus = GameBase.currentLevel % 10;
        else focus = GameScreen2.highestLevel/10 == levelGroup ? GameScreen2.highestLevel % 10 : 0;
        levelMenu.focusItem(focus);
        levelMenu.setAnchor(0, 0, GameScreen.getCanvasWidth(), ((GameScreen.getCanvasHeight() - 4 >> 1) - (GameScreen.getCanvasHeight() - 4 >> 3)));
    }
    
    public static boolean isLocked(int levelGroup,int cell)
    {
    	switch (levelGroup)
    	{
    		case 0:
            	if (cell == 0) return false;
            	if (cell == 1) return GameScreen2.highestLevel < 1;
            	if (cell == 2) return GameScreen2.highestLevel < 2;
            	if (cell == 3) return GameScreen2.highestLevel < 3;
            	if (cell == 4) return GameScreen2.highestLevel < 4;
            	if (cell == 5) return GameScreen2.highestLevel < 5;
            	if (cell == 6) return GameScreen2.highestLevel < 6;
            	if (cell == 7) return GameScreen2.highestLevel < 7;
            	if (cell == 8) return GameScreen2.highestLevel < 8;
            	if (cell == 9) return GameScreen2.highestLevel < 9;
            	break;
    		case 1:
            	if (cell == 0) return GameScreen2.highestLevel < 10;
            	if (cell == 1) return GameScreen2.highestLevel < 11;
            	if (cell == 2) return GameScreen2.highestLevel < 12;
            	if (cell == 3) return GameScreen2.highestLevel < 13;
            	if (cell == 4) return GameScreen2.highestLevel < 14;
            	if (cell == 5) return GameScreen2.highestLevel < 15;
            	if (cell == 6) return GameScreen2.highestLevel < 16;
            	if (cell == 7) return GameScreen2.highestLevel < 17;
            	if (cell == 8) return GameScreen2.highestLevel < 18;
            	if (cell == 9) return GameScreen2.highestLevel < 19;
            	break;
    		case 2:
            	if (cell == 0) return GameScreen2.highestLevel < 20;
            	if (cell == 1) return GameScreen2.highestLevel < 21;
            	if (cell == 2) return GameScreen2.highestLevel < 22;
            	if (cell == 3) return GameScreen2.highestLevel < 23;
            	if (cell == 4) return GameScreen2.highestLevel < 24;
            	if (cell == 5) return GameScreen2.highestLevel < 25;
            	if (cell == 6) return GameScreen2.highestLevel < 26;
            	if (cell == 7) return GameScreen2.highestLevel < 27;
            	if (cell == 8) return GameScreen2.highestLevel < 28;
            	if (cell == 9) return GameScreen2.highestLevel < 29;
            	break;
    		case 3:
            	if (cell == 0) return GameScreen2.highestLevel < 30;
            	if (cell == 1) return GameScreen2.highestLevel < 31;
            	if (cell == 2) return GameScreen2.highestLevel < 32;
            	if (cell == 3) return GameScreen2.highestLevel < 33;
            	if (cell == 4) return GameScreen2.highestLevel < 34;
            	if (cell == 5) return GameScreen2.highestLevel < 35;
            	if (cell == 6) return GameScreen2.highestLevel < 36;
            	if (cell == 7) return GameScreen2.highestLevel < 37;
            	if (cell == 8) return GameScreen2.highestLevel < 38;
            	if (cell == 9) return GameScreen2.highestLevel < 39;
            	break;
    		case 4:
            	if (cell == 0) return GameScreen2.highestLevel < 40;
            	if (cell == 1) return GameScreen2.highestLevel < 41;
            	if (cell == 2) return GameScreen2.highestLevel < 42;
            	if (cell == 3) return GameScreen2.highestLevel < 43;
            	if (cell == 4) return GameScreen2.highestLevel < 44;
            	if (cell == 5) return GameScreen2.highestLevel < 45;
            	if (cell == 6) return GameScreen2.highestLevel < 46;
            	if (cell == 7) return GameScreen2.highestLevel < 47;
            	if (cell == 8) return GameScreen2.highestLevel < 48;
            	if (cell == 9) return GameScreen2.highestLevel < 49;
            	break;
    	}
    	
    	return false;
    }
    
}
