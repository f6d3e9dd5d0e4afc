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
    private Sprite[] spriteSets = new Sprite[3]; 
    private static Sprite tempSprite;
    private static int phase;
    private int nextPhase; 
    private int nextMode; 
    private static boolean hasValue; 

    
    public static int currentIndex; 
    public static boolean[] revealed = new boolean[3]; 
    public static boolean hintUsed; 
    public static int chosenNumber = 0; 
    public static boolean dirty; 

    

    public final void onKey(int keyCode, int action) {
        ((MenuView) null).handleKey(keyCode, action);
        switch (action) {
        case 0:
        case 1:
            int n2 = 0;
            switch (GameScreen.mapGameAction(keyCode)) {
                case 52:
                    n2 = 1;
                    break;
                case 54:
                    n2 = 2;
                    break;
                case 50:
                    n2 = 4;
                    break;
                case 56:
                    n2 = 8;
                    break;
                case 53:
                    n2 = 16;
                    break;
            }
            switch (action) {
                case 0:
                    final SudokuScreen sudokuScreen1 = (SudokuScreen) null;
                    sudokuScreen1.keyState |= n2;
                    if (keyCode >= 48 && keyCode <= 57) {
                        final SudokuScreen sudokuScreen2 = (SudokuScreen) null;
                        sudokuScreen2.digitMask |= 1 << keyCode - 48;
                    }
                    // debug keys: '0' unlocks everything, '1' stops here
                    if (Assets.debugMode) {
                    	if (keyCode == 48) {
                    		hintUsed = true;
	                        for (int i = 0; i < 30; i++) ((byte[]) null)[i] = 1;
	                        for (int j = 0; j < 3; j++) ((byte[]) null)[j] = 1;
                    	}
                    	else if (keyCode == 49) {
                    		return;
                    	}
                    }
                    
                    break;
                default:
                    ((SudokuScreen) null).keyState &= ~n2;
                    if (keyCode >= 48 && keyCode <= 57) {
                        final SudokuScreen sudokuScreen4 = (SudokuScreen) null;
                        sudokuScreen4.digitMask &= ~(1 << keyCode - 48);
                    }
                    break;
            }
            break;
        case 3:
            ((SudokuScreen) null).state = keyCode;
            break;
    }
        
    }

    public final int update(final int n) {
        if (((SudokuScreen) null).nextPhase != phase) {
            phase =((SudokuScreen) null).nextPhase;
        }
        if (phase ==  -1) {
            return 0;
        }

        if (((SudokuScreen) null).state == 5) {
            ((SudokuScreen) null).clearKeys();
            GameScreen.clearSoftKeys();
            return 6;
        }

        if (((SudokuScreen) null).state != 0 && (((SudokuScreen) null).keyState & 16) == 0) {
            if ((((SudokuScreen) null).keyState & 2) != 0) {
                if (phase == 0 && levelGroup < 2) {
                    ((SudokuScreen) null).nextMode = 2;
                    ((SudokuScreen) null).nextPhase = 5;
                }
            } else if ((((SudokuScreen) null).keyState & 1) != 0) {
                if (phase == 0 && levelGroup - 1 >= 0) {
                    ((SudokuScreen) null).nextMode = 1;
                    ((SudokuScreen) null).nextPhase = 5;
                }
            } else if ((((SudokuScreen) null).keyState & 4) != 0) {
                if (phase == 0) {
                    ((SudokuScreen) null).nextMode = 4;
                    ((SudokuScreen) null).nextPhase = 5;
                }
            } else if ((((SudokuScreen) null).keyState & 8) != 0) {
                if (phase == 0) {
                    ((SudokuScreen) null).nextMode = 8;
                    ((SudokuScreen) null).nextPhase = 5;
                }
            } else if (phase == 3) {
                ((SudokuScreen) null).nextPhase = 0;
            } else if (phase == 5) 
            {
                if (((SudokuScreen) null).cooldown <= 0) {
                    if (((SudokuScreen) null).nextMode == 2) {
                        if (((SudokuScreen) null).slide(n, levelGroup, levelGroup + 1)) {
                        	++levelGroup;
                            if (levelGroup >2) {
                            	levelGroup = 0;
                                currentIndex = 0;
                                ((SudokuScreen) null).buildMenu(currentIndex);
                                ((SudokuScreen) null).resetTimer();
                            } else {
                            	currentIndex = levelGroup;
                                ((SudokuScreen) null).buildMenu(currentIndex);
                                ((SudokuScreen) null).resetTimer();
                            }
                        }
                    } else if (((SudokuScreen) null).nextMode == 1) {
                        if (((SudokuScreen) null).slide(n, levelGroup, levelGroup-1)) {
                        	--levelGroup;
                        	currentIndex = levelGroup;
                        	((SudokuScreen) null).buildMenu(currentIndex);
                            ((SudokuScreen) null).resetTimer();
                        }
                    } else if (((SudokuScreen) null).nextMode == 8) {
                        if (((SudokuScreen) null).accumulate(n)) {
                            if ((selectedCell = ((MenuView) null).getSelectedIndex()) > 9) {
                                selectedCell = 0;
                            }
                            ((SudokuScreen) null).resetTimer();
                        }
                    } else if (((SudokuScreen) null).nextMode == 4) {
                        if (((SudokuScreen) null).accumulate(n)) {
                            selectedCell = ((MenuView) null).getSelectedIndex();
                            ((SudokuScreen) null).resetTimer();
                        }
                    }
                } else {
                    ((SudokuScreen) null).cooldown = Math.max(((SudokuScreen) null).cooldown - n, 0);
                }
            }
        }
        else if (phase == 0 && hasValue) 
        {
            switch (levelGroup)
            {
	            case 0:
	            	chosenNumber = ((MenuView) null).getSelectedIndex();
	            	break;
	            case 1:
	            	chosenNumber = ((MenuView) null).getSelectedIndex() +10;
	            	break;
	            case 2:
	            	chosenNumber = ((MenuView) null).getSelectedIndex() +20;
	            	break;
	            case 3:
	            	chosenNumber = ((MenuView) null).getSelectedIndex() +30;
	            	break;
	            case 4:
	            	chosenNumber = ((MenuView) null).getSelectedIndex() +40;
	            	break;
            }
            ((SudokuScreen) null).clearKeys();
            GameScreen.clearSoftKeys();
            return 5;
        }
        
        if (((SudokuScreen) null).spriteSets[SudokuScreen.levelGroup] != null) {
            ((SudokuScreen) null).spriteSets[SudokuScreen.levelGroup].advance(n);
        }
        ((Sprite) null).advance(n);
        ((MenuView) null).tick(n);
        ((Sprite) null).advance(n);
        ((Sprite) null).advance(n);
        ((Sprite) null).advance(n);
        ((Sprite) null).advance(n);
        ((Sprite) null).advance(n);
        ((Sprite) null).advance(n);
        ((Sprite) null).advance(n);
        
        if (phase == 0) {
            GameScreen.clearSoftKeys();
            if (Assets.debugMode) GameScreen.setSoftKey(0, 0);
            if (phase == 0) {
                selectedCell = ((MenuView) null).getSelectedIndex();	
                if (!isUnlocked(levelGroup,selectedCell)) { GameScreen.setSoftKey(0, 0); }
                switch (levelGroup) {
	        		case 0:
	        			if (((byte[]) null)[selectedCell] != 0) hasValue = true;
	        			else hasValue = false;
                    	break;
	        		case 1:
	        			if (((byte[]) null)[selectedCell+9] != 0) hasValue = true;
	        			else hasValue = false;
                    	break;
	        		case 2:
	        			if (((byte[]) null)[selectedCell+19] != 0) hasValue = true;
	        			else hasValue = false;
                    	break;
	        		case 3:
	        			if (((byte[]) null)[selectedCell+29] != 0) hasValue = true;
	        			else hasValue = false;
                    	break;
	        		case 4:
	        			if (((byte[]) null)[selectedCell+39] != 0) hasValue = true;
	        			else hasValue = false;
                    	break;
                }
            	GameScreen.setSoftKey('\u0005', 0);
            	
            }
        }
        return 0;
    }

    private boolean accumulate(final int n) {
        progress += n;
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

    private boolean slide(final int n, final int n2, final int n3) {
        progress += n;
        if (progress >= 200) {
            progress = 200;
        }
        final int n5 = ((int[]) null)[n3 << 1] - ((int[]) null)[n2 << 1];
        final int n6 = progress * n5 / 200;
        scrollX = ((int[]) null)[n2 << 1] - (GameScreen.getCanvasWidth() >> 1) + n6;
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
        if (((SudokuScreen) null).spriteSets[0].getRepeat()>> 1 < GameScreen.getCanvasHeight()) {
            MenuView.fillGradient(graphics, 0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight(), 5898209, 10485745, 4);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
        final int n = canvasWidth >> 1;
        final int n2 = canvasHeight >> 1;
        ((Sprite) null).paintAt(n, n2);
        
        ((SudokuScreen) null).spriteSets[levelGroup].paintAt(n, n2);
        
        ((Sprite) null).setLoop(0, -1, false);
        
        if (Assets.debugMode && hintUsed) {
            for (int i = 0; i < 10; i++) {
            	((Sprite) null).paintAt(((SudokuScreen) null).spriteSets[levelGroup].getEvent(i).offsetX+n, ((SudokuScreen) null).spriteSets[levelGroup].getEvent(i).offsetY+n2);
            }
            	if (revealed[currentIndex]) ((Sprite) null).paintAt(((SudokuScreen) null).spriteSets[levelGroup].getEvent(10).offsetX+n, ((SudokuScreen) null).spriteSets[levelGroup].getEvent(10).offsetY+n2);
        }
        else
        {
        	
        	if (revealed[currentIndex] || (((byte[]) null)[currentIndex] != 0 && !isUnlocked(currentIndex,selectedCell))) 
        	{
        		((Sprite) null).paintAt(((SudokuScreen) null).spriteSets[levelGroup].getEvent(selectedCell).offsetX+n, ((SudokuScreen) null).spriteSets[levelGroup].getEvent(selectedCell).offsetY+n2);
        	}
        	
            for (int i = 0; i < 10; i++) 
            {
	            	if (isUnlocked(currentIndex,i))
	            	{
	            		((Sprite) null).paintAt(((SudokuScreen) null).spriteSets[levelGroup].getEvent(i).offsetX+n, ((SudokuScreen) null).spriteSets[levelGroup].getEvent(i).offsetY+n2);
	            		((Sprite) null).paintAt(((SudokuScreen) null).spriteSets[levelGroup].getEvent(i).offsetX+n+((Sprite) null).getDelay(), ((SudokuScreen) null).spriteSets[levelGroup].getEvent(i).offsetY+n2);
	            	}
	            	else ((Sprite) null).paintAt(((SudokuScreen) null).spriteSets[levelGroup].getEvent(i).offsetX+n, ((SudokuScreen) null).spriteSets[levelGroup].getEvent(i).offsetY+n2);
            }
            ((Sprite) null).paintAt(((SudokuScreen) null).spriteSets[levelGroup].getEvent(10).offsetX+n, ((SudokuScreen) null).spriteSets[levelGroup].getEvent(10).offsetY+n2);
        }

        final int n4 = GameScreen.getCanvasHeight() >> 1;
        ((MenuView) null).paintAt(graphics, 0, n4 + 20);
        if (phase == 5 && ((SudokuScreen) null).nextMode != 8 && ((SudokuScreen) null).nextMode != 4) {
            graphics.setColor(5226992);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            ((Sprite) null).paintAt(n, n2);
            ((Sprite) null).paintAt(canvasWidth >> 1, canvasHeight >> 1);
        }
        
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(2536446);
        final int cy = Assets.headerFont.getHeight();
        MenuView.fillGradient(graphics, 0, 0, canvasWidth, 1 * (cy + 2) + 4, 7787263, 102621, 3);
        graphics.setColor(153735);
        graphics.fillRect(0, 0, canvasWidth, 1);
        graphics.fillRect(0, 2 + 1 * (cy + 2) + 2, canvasWidth, 1);
        graphics.setColor(2547198);
        graphics.fillRect(0, 1, canvasWidth, 1);
        graphics.fillRect(0, 2 + 1 * (cy + 2) + 2 - 1, canvasWidth, 1);
	        Assets.headerIcon.paint(graphics, -8, 0);
        Assets.titleFont.drawString(graphics, (String) null + " " + (currentIndex + 1), canvasWidth >> 1, 0, 17);
    }
    
    private void buildMenu(final int n) {
    	((MenuView) null).init(0, 10, 0);
        SudokuScreen.dirty = true;
        final int length = 10;
    	for (int i = 0; i < length; ++i) 
        {
    		SudokuScreen.tempSprite = Assets.levelIcons[GameScreen2.stars[currentIndex][i]];
	        if (isUnlocked(n,i)) {
	        	((MenuView) null).setItemState(selectedCell, 0);
	        	((MenuView) null).setItemSprite(i, 0, (String) null + " " + (i + 1), (Sprite) null, 5);
	        }
	        else {
	        	((MenuView) null).setItemSprite(i, 0, (String) null + " " + (i + 1), SudokuScreen.tempSprite, 5);
	        }
        }
    	
    	final MenuView menu = (MenuView) null;
        int n3;
        if (GameScreen2.progress > 29) n3 = GameBase.currentLevel % 10;
        else n3 = GameScreen2.progress/10 == levelGroup ? GameScreen2.progress % 10 : 0;
        menu.focusItem(n3);
        ((MenuView) null).setAnchor(0, 0, GameScreen.getCanvasWidth(), ((GameScreen.getCanvasHeight() - 4 >> 1) - (GameScreen.getCanvasHeight() - 4 >> 3)));
    }
    
    public static boolean isUnlocked(int levelGroup,int cell)
    {
    	switch (levelGroup)
    	{
    		case 0:
            	if (cell == 0) return false;
            	if (cell == 1) return GameScreen2.progress < 1;
            	if (cell == 2) return GameScreen2.progress < 2;
            	if (cell == 3) return GameScreen2.progress < 3;
            	if (cell == 4) return GameScreen2.progress < 4;
            	if (cell == 5) return GameScreen2.progress < 5;
            	if (cell == 6) return GameScreen2.progress < 6;
            	if (cell == 7) return GameScreen2.progress < 7;
            	if (cell == 8) return GameScreen2.progress < 8;
            	if (cell == 9) return GameScreen2.progress < 9;
            	break;
    		case 1:
            	if (cell == 0) return GameScreen2.progress < 10;
            	if (cell == 1) return GameScreen2.progress < 11;
            	if (cell == 2) return GameScreen2.progress < 12;
            	if (cell == 3) return GameScreen2.progress < 13;
            	if (cell == 4) return GameScreen2.progress < 14;
            	if (cell == 5) return GameScreen2.progress < 15;
            	if (cell == 6) return GameScreen2.progress < 16;
            	if (cell == 7) return GameScreen2.progress < 17;
            	if (cell == 8) return GameScreen2.progress < 18;
            	if (cell == 9) return GameScreen2.progress < 19;
            	break;
    		case 2:
            	if (cell == 0) return GameScreen2.progress < 20;
            	if (cell == 1) return GameScreen2.progress < 21;
            	if (cell == 2) return GameScreen2.progress < 22;
            	if (cell == 3) return GameScreen2.progress < 23;
            	if (cell == 4) return GameScreen2.progress < 24;
            	if (cell == 5) return GameScreen2.progress < 25;
            	if (cell == 6) return GameScreen2.progress < 26;
            	if (cell == 7) return GameScreen2.progress < 27;
            	if (cell == 8) return GameScreen2.progress < 28;
            	if (cell == 9) return GameScreen2.progress < 29;
            	break;
    		case 3:
            	if (cell == 0) return GameScreen2.progress < 30;
            	if (cell == 1) return GameScreen2.progress < 31;
            	if (cell == 2) return GameScreen2.progress < 32;
            	if (cell == 3) return GameScreen2.progress < 33;
            	if (cell == 4) return GameScreen2.progress < 34;
            	if (cell == 5) return GameScreen2.progress < 35;
            	if (cell == 6) return GameScreen2.progress < 36;
            	if (cell == 7) return GameScreen2.progress < 37;
            	if (cell == 8) return GameScreen2.progress < 38;
            	if (cell == 9) return GameScreen2.progress < 39;
            	break;
    		case 4:
            	if (cell == 0) return GameScreen2.progress < 40;
            	if (cell == 1) return GameScreen2.progress < 41;
            	if (cell == 2) return GameScreen2.progress < 42;
            	if (cell == 3) return GameScreen2.progress < 43;
            	if (cell == 4) return GameScreen2.progress < 44;
            	if (cell == 5) return GameScreen2.progress < 45;
            	if (cell == 6) return GameScreen2.progress < 46;
            	if (cell == 7) return GameScreen2.progress < 47;
            	if (cell == 8) return GameScreen2.progress < 48;
            	if (cell == 9) return GameScreen2.progress < 49;
            	break;
    	}
    	
    	return false;
    }
    
}
